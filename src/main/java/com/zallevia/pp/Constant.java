/*
 * Shared scene constants, with PHOTO_ANGLE_SPAN equal to 360 / PHOTO_COUNT; threadWork is set in
 * onResume and cleared in onPause.
 */
package com.zallevia.pp;

public class Constant {
	public static final int PHOTO_COUNT = 14;//照片的数量
	public static boolean threadWork;
	public static final float PHOTO_ANGLE_SPAN = 25.714285f;//每张照片相对于屏幕中心的夹角
	public static final float CENTER_Z = -80;
	public static final float NEAR = 6.5f;
	
}
