/*
 * Tests MySurfaceView inside Sample11_8_Activity under Robolectric. Each test first resets the
 * client, then drives either the view's renderer with a Mockito GL10 or the view itself with
 * synthetic touch events. A photo's position is read from the y-axis angle its glRotatef call gets
 * in one frame, so a drag shows as a change in those angles.
 */
package com.zallevia.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorlador.TestSupport;

import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MySurfaceViewTest {

	private ActivityController<Sample11_8_Activity> controller;
	private MySurfaceView view;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		controller = Robolectric.buildActivity(Sample11_8_Activity.class).setup();
		view = (MySurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tapNear(float nearX, float nearY) {
		// Maps near-plane x from [-ratio, ratio] and y from [1, -1] to pixels. For example, nearX
		// 0 and nearY 0 give the screen centre, and nearY 0.98 gives a y of 1% of the height from
		// the top.
		float x = (nearX / view.ratio + 1) / 2 * view.screenWidth;
		float y = (1 - nearY) / 2 * view.screenHeight;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private List<Float> drawnAngles(GL10 gl) {
		// Clears the calls recorded so far, so the count of PHOTO_COUNT rotations (one per photo)
		// covers this frame alone.
		reset(gl);
		view.mRenderer.onDrawFrame(gl);
		ArgumentCaptor<Float> angles = ArgumentCaptor.forClass(Float.class);
		verify(gl, times(Constant.PHOTO_COUNT)).glRotatef(angles.capture(), eq(0f), eq(1f), eq(0f));
		return angles.getAllValues();
	}

	@Test
	public void rendererDrawsEachPhotoWithItsOwnTextureAndADragTurnsThem() {
		GL10 gl = mock(GL10.class);
		// Gives each generated texture the id 100 + i. The mock would otherwise leave every id at
		// 0, and the distinct-bind check could not tell the photos apart.
		doAnswer(call -> {
			int[] ids = call.getArgument(1);
			for (int i = 0; i < ids.length; i++) {
				ids[i] = 100 + i;
			}
			return null;
		}).when(gl).glGenTextures(eq(Constant.PHOTO_COUNT), any(int[].class), eq(0));
		view.mRenderer.onSurfaceCreated(gl, null);
		view.mRenderer.onSurfaceChanged(gl, (int) view.screenWidth, (int) view.screenHeight);
		verify(gl).glFrustumf(-view.ratio, view.ratio, -1, 1, Constant.NEAR, 1000);

		List<Float> before = drawnAngles(gl);
		verify(gl, times(Constant.PHOTO_COUNT)).glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
		ArgumentCaptor<Integer> textures = ArgumentCaptor.forClass(Integer.class);
		// Only the last frame's bindings are captured, since drawnAngles reset the mock before
		// drawing.
		verify(gl, atLeastOnce()).glBindTexture(eq(GL10.GL_TEXTURE_2D), textures.capture());
		assertEquals(Constant.PHOTO_COUNT, new HashSet<Integer>(textures.getAllValues()).size());
		assertEquals(Constant.PHOTO_ANGLE_SPAN, before.get(1) - before.get(0), 0.001f);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 164, 100);
		touch(MotionEvent.ACTION_UP, 164, 100);
		List<Float> after = drawnAngles(gl);
		// A 64-pixel horizontal drag turns the carousel 64 × 180 / 320 = 36 degrees, and a drag
		// leaves no photo selected.
		assertEquals(before.get(0) + 64 * 180f / 320, after.get(0), 0.001f);
		assertEquals(-1, view.selectedIndex);
	}

	@Test
	public void tapPicksTheNearestPhotoUnderTheFingerAndEmptySpaceNone() {
		// photos 10 and 11 stand nearest 270°; only 11 projects onto x = 0.3, and so does 12 behind it
		tapNear(0.3f, 0);
		assertEquals(11, view.selectedIndex);

		tapNear(0, 0.98f);
		assertEquals(-1, view.selectedIndex);
	}

	@Test
	public void threadBringsThePickedPhotoToZeroOnlyWhileThreadWork() throws Exception {
		controller.pause();
		view.selectedIndex = 11;
		float angle = view.photoAngle(11);
		assertNotEquals(0, angle, 0f);
		// Resuming only the view must leave the photo where it is. The photo reaches angle 0 only
		// after the activity itself is resumed.
		view.onResume();
		Thread.sleep(200);
		assertEquals(angle, view.photoAngle(11), 0f);

		controller.resume();
		TestSupport.runUntil(() -> view.photoAngle(11) == 0, 10000);
		controller.pause();
	}
}
