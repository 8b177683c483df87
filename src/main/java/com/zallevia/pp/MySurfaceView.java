/*
 * The photo carousel: PHOTO_COUNT boards around the vertical axis through (0, 0, CENTER_Z). A
 * sideways drag turns it; a tap picks the photo nearest the viewer under the finger, and a thread
 * that runs while Constant.threadWork is true turns the carousel until that photo stands at 0°.
 */
package com.zallevia.pp;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.MotionEvent;

public class MySurfaceView extends GLSurfaceView {
	private static final float TOUCH_SCALE_FACTOR = 180.0f / 320;//角度缩放比例
	private static final float TAP_SLOP = 10;//移动不超过该距离视为点击
	private static final float ROTATE_STEP = 2;//线程每步转动的角度

	float screenWidth;//屏幕宽
	float screenHeight;//屏幕高
	float ratio;//屏幕长宽比
	volatile float yAngle = 0;//整个转盘当前转动的角度
	volatile int selectedIndex = -1;//选中照片的索引，-1为没有选中
	final SceneRenderer mRenderer;
	private float mPreviousX;
	private float mDownX, mDownY;

	public MySurfaceView(Context context) {
		super(context);
		mRenderer = new SceneRenderer();
		setRenderer(mRenderer);
	}

	/** the angle of photo i, in 0..360 */
	float photoAngle(int i) {
		float angle = (i * Constant.PHOTO_ANGLE_SPAN + yAngle) % 360;
		return angle < 0 ? angle + 360 : angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			yAngle += (x - mPreviousX) * TOUCH_SCALE_FACTOR;
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(x - mDownX) < TAP_SLOP && Math.abs(y - mDownY) < TAP_SLOP) {
				pick(x, y);
			}
			break;
		}
		mPreviousX = x;
		return true;
	}

	/** picks the photo nearest the viewer whose projected board holds the touch point */
	private void pick(float x, float y) {
		//把触控点映射到近平面上
		float nearX = (x / screenWidth * 2 - 1) * ratio;
		float nearY = 1 - y / screenHeight * 2;
		ArrayList<CandidateDis> candidates = new ArrayList<CandidateDis>();
		for (int i = 0; i < Constant.PHOTO_COUNT; i++) {
			float angle = photoAngle(i);
			float span = Math.abs(angle - 270);
			candidates.add(new CandidateDis(Math.min(span, 360 - span), angle, i));
		}
		Collections.sort(candidates);
		selectedIndex = -1;
		for (CandidateDis candidate : candidates) {
			if (candidate.isInXRange(nearX, nearY)) {
				selectedIndex = candidate.index;
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		new RotateThread().start();
	}

	/** turns the carousel a step at a time until the picked photo stands at 0° */
	class RotateThread extends Thread {
		@Override
		public void run() {
			while (Constant.threadWork) {
				int index = selectedIndex;
				if (index >= 0) {
					float angle = photoAngle(index);
					float toZero = angle > 180 ? 360 - angle : -angle;
					yAngle += Math.max(-ROTATE_STEP, Math.min(ROTATE_STEP, toZero));
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	class SceneRenderer implements GLSurfaceView.Renderer {
		final Board board = new Board();
		final int[] textureIds = new int[Constant.PHOTO_COUNT];

		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			for (int i = 0; i < Constant.PHOTO_COUNT; i++) {
				gl.glPushMatrix();
				gl.glTranslatef(0, 0, Constant.CENTER_Z);
				gl.glRotatef(photoAngle(i), 0, 1, 0);
				board.drawSelf(gl, textureIds[i]);
				gl.glPopMatrix();
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glFrustumf(-ratio, ratio, -1, 1, Constant.NEAR, 1000);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glGenTextures(Constant.PHOTO_COUNT, textureIds, 0);
			for (int i = 0; i < Constant.PHOTO_COUNT; i++) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a01 + i);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				bitmap.recycle();
			}
		}
	}
}
