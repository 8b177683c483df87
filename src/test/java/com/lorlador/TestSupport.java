package com.lorlador;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the client's threads work, and gives each test a fresh client: its
 * singletons would otherwise keep the previous test's context.
 */
public final class TestSupport {

	public static void runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** runs the main looper for a while, so that posts still under way are delivered */
	public static void settle() throws InterruptedException {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void reset() throws Exception {
		setStatic(PointsManager.class, "instance", null);
		setStatic(DownloadReporter.class, "instance", null);
		setStatic(RequestSigner.class, "reported", false);
		Lorlador.totalPoints = 0;
		Lorlador.currencyName = "";
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
