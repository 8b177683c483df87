package com.zallevia.pp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lorlador.Lorlador;
import com.lorlador.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.OfferServer;

/**
 * The start: the stand-in offer server, then Sample11_8_Activity under Robolectric, and what its
 * screen shows once the server's answers are in. Left out of the default test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		OfferServer server = OfferServer.start(OfferServer.PORT);
		try {
			Robolectric.buildActivity(Sample11_8_Activity.class).setup();
			TestSupport.runUntil(() -> !Lorlador.currencyName.isEmpty() && RuntimeEnvironment.getApplication()
					.getSharedPreferences("lorlador", 0).contains("isOpen"), 20000);
			TestSupport.settle();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			if (prompt != null && prompt.isShowing()) {
				System.out.println("The screen shows the prompt: " + shadowOf(prompt).getMessage()
						+ " [" + prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
			} else {
				System.out.println("The screen shows the photo carousel; no prompt shows.");
			}
		} finally {
			server.stop();
		}
	}
}
