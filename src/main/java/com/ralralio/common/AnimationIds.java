package com.ralralio.common;

/**
 * Animation ids, valued from the aapt-generated R.
 */
public final class AnimationIds {
	public static final int slide_left_in = R.anim.slide_left_in;
	public static final int slide_left_out = R.anim.slide_left_out;
	public static final int slide_right_in = R.anim.slide_right_in;
	public static final int slide_right_out = R.anim.slide_right_out;
}
