/*
 * Robolectric tests that drive the Lorlador facade against an OfferServer stub listening on
 * OfferServer.PORT. A fresh stub is started before each test and stopped after it, and
 * TestSupport.reset clears the shared state first. Answers arrive through listeners, so each test
 * hands a Recorder to the call and blocks in await until a callback writes a result. The tests
 * cover the start-up prompt, spending, giving, the ad account, online parameters and the update
 * check.
 */
package com.lorlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.zallevia.dlad.JyfOfferActivity;
import com.zallevia.dlad.JyfOfferHelpService;
import com.sun.net.httpserver.HttpServer;
import com.zallevia.pp.Sample11_8_Activity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.OfferServer;

@RunWith(RobolectricTestRunner.class)
public class LorladorTest {

	/**
	 * The key under which the tests place balances in the stub server's maps.
	 */
	private static final String DEVICE = TestSupport.DEVICE;

	private OfferServer server;
	private Application app;

	/** takes each listener's answer */
	static final class Recorder implements SpendMoneyListener, GiveMoneyListener, GetADAcountListener,
			GetUpdateMessageListener, GetOnlineParamsListener, GetTotalMoneyListener {
		/**
		 * volatile so that a write made on a callback thread is seen by the polling loop in await.
		 */
		volatile String result;

		/**
		 * Each success stores "ok:" plus the number and each failure stores "failed", so one
		 * string carries both the outcome and the value.
		 */
		public void getTotalMoneySuccessed(String currencyName, long total) { result = "ok:" + total; }
		public void getTotalMoneyFailed(String message) { result = "failed"; }

		public void spendMoneySuccess(long total) { result = "ok:" + total; }
		public void spendMoneyFailed(String message) { result = "failed"; }
		public void giveMoneySuccess(long total) { result = "ok:" + total; }
		public void giveMoneyFailed(String message) { result = "failed"; }
		public void getADAcountSuccessed(String currency, long money) { result = "ok:" + money; }
		public void getADAcountFailed(String message) { result = "failed"; }
		public void getGetUpdateMessageSuccessed(String path, String info) { result = "ok:" + path; }
		public void getGetUpdateMessageFailed(String message) { result = "failed"; }
		public void onParamsReturn(String value) { result = "ok:" + value; }

		/**
		 * Waits at most 20 seconds, then clears result so that the next call on the same Recorder
		 * waits for a fresh answer.
		 */
		String await() throws InterruptedException {
			TestSupport.runUntil(() -> result != null, 20000);
			String answer = result;
			result = null;
			return answer;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		server = OfferServer.start(OfferServer.PORT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void startApp() throws InterruptedException {
		Robolectric.buildActivity(Sample11_8_Activity.class).setup();
	}

	/**
	 * Start-up counts as answered once a currency name has arrived and the stored "isOpen" value
	 * matches the expected one.
	 */
	private boolean startAnswered(String isOpen) {
		return !Lorlador.currencyName.isEmpty()
				&& isOpen.equals(app.getSharedPreferences(PreferenceStore.NAME, 0).getString("isOpen", ""));
	}

	@Test
	public void appStartPromptsWithTheTotalAndItsButtonOpensTheOfferWall() throws Exception {
		startApp();
		// Starting the app starts the help service first.
		assertEquals(JyfOfferHelpService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		TestSupport.runUntil(() -> startAnswered("yes"), 20000);
		TestSupport.settle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The prompt's message ends with the current total, 0 points.
		assertTrue(shadowOf(prompt).getMessage().toString().endsWith("您目前的积分为：0"));

		// The prompt's positive button must open the offer activity.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertEquals(JyfOfferActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appStartShowsNoPromptWhenClosedOrOverTenPoints() throws Exception {
		// When the server answers "no" for isOpen, no prompt is shown.
		server.params.put("isOpen", "no");
		startApp();
		TestSupport.runUntil(() -> startAnswered("no"), 20000);
		TestSupport.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the total answers first, then the parameter: 20 points keep the prompt away
		Lorlador.currencyName = "";
		server.params.put("isOpen", "yes");
		server.points.put(DEVICE, 20L);
		// While this monitor is held the test waits for totalPoints to reach 20, so the 20-point
		// total arrives before the isOpen parameter is answered.
		synchronized (server.params) {
			startApp();
			TestSupport.runUntil(() -> Lorlador.totalPoints == 20, 20000);
			TestSupport.settle();
		}
		TestSupport.runUntil(() -> startAnswered("yes"), 20000);
		TestSupport.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void spendTakesPointsOffAndFailsBeyondTheTotalWhileGiveAddsThem() throws Exception {
		Lorlador.initLorladorContext(app, "test-app");
		server.points.put(DEVICE, 30L);
		Recorder recorder = new Recorder();

		Lorlador.spendMoney(10, recorder);
		assertEquals("ok:20", recorder.await());
		// 50 is more than the remaining 20, so the spend fails and the server balance stays at 20.
		Lorlador.spendMoney(50, recorder);
		assertEquals("failed", recorder.await());
		assertEquals(20L, (long) server.points.get(DEVICE));

		Lorlador.giveMoney(5, recorder);
		// 20 plus 5 gives 25, and Lorlador.totalPoints must show the same value.
		assertEquals("ok:25", recorder.await());
		assertEquals(25L, Lorlador.totalPoints);
	}

	@Test
	public void anUnreadableBalanceFailsTheTotalAndTheSpend() throws Exception {
		Lorlador.initLorladorContext(app, "test-app");
		server.stop();
		// This replacement server answers every path with status 1 but a balance that is not a
		// number; both the total and the spend must then report failure.
		HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", OfferServer.PORT), 0);
		broken.createContext("/", exchange -> {
			byte[] body = "{\"status\":\"1\",\"user_account\":\"n/a\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		broken.start();
		try {
			Recorder recorder = new Recorder();
			Lorlador.getTotalMoney(recorder);
			assertEquals("failed", recorder.await());
			Lorlador.spendMoney(10, recorder);
			assertEquals("failed", recorder.await());
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void adAccountGivesThePointsEarnedFromOffers() throws Exception {
		Lorlador.initLorladorContext(app, "test-app");
		server.adPoints.put(DEVICE, 40L);
		Recorder recorder = new Recorder();
		Lorlador.getAdAccount(recorder);
		assertEquals("ok:40", recorder.await());
		assertEquals(40L, Lorlador.adPoints);
	}

	@Test
	public void onlineParamComesFromTheServerElseTheStoredValueElseTheDefault() throws Exception {
		Lorlador.initLorladorContext(app, "test-app");
		server.params.put("color", "red");
		Recorder recorder = new Recorder();
		Lorlador.getOnlineParams("color", recorder, "blue");
		assertEquals("ok:red", recorder.await());

		// With the server gone, "color" still answers the value fetched earlier, and "size", which
		// was never fetched, answers its default.
		server.stop();
		Lorlador.getOnlineParams("color", recorder, "blue");
		assertEquals("ok:red", recorder.await());
		assertEquals("M", Lorlador.getOnlineParamsSync("size", "M"));
	}

	@Test
	public void checkUpdateFindsANewerVersionAndNoneWhenCurrent() throws Exception {
		Lorlador.initLorladorContext(app, "test-app");
		Recorder recorder = new Recorder();
		Lorlador.checkUpdate(recorder);
		// The stub offers no newer version by default, so the check fails; after newestVersion is
		// set to 2 it answers the path of update-2.apk.
		assertEquals("failed", recorder.await());

		server.newestVersion = 2;
		Lorlador.checkUpdate(recorder);
		assertEquals("ok:http://localhost:8765/files/update-2.apk", recorder.await());
	}
}
