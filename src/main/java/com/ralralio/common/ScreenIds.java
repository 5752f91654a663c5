/*
 * Ten named int constants from 2131558400 to 2131558409, rising by one in the names' alphabetical
 * order, above the IntegerIds and LayoutIds ranges.
 */
package com.ralralio.common;

public final class ScreenIds {
	public static final int book_viewer_balloon = 2131558400;
	public static final int book_viewer_drawing = 2131558401;
	public static final int book_viewer_normal = 2131558402;
	public static final int book_viewer_search = 2131558403;
	public static final int book_viewer_text_selection = 2131558404;
	public static final int library_fragment = 2131558405;
	public static final int pending_downloads = 2131558406;
	public static final int purchase_history = 2131558407;
	public static final int store_inapp_fragment = 2131558408;
	/**
	 * web_browser ends the run at 2131558409, nine steps past the first.
	 */
	public static final int web_browser = 2131558409;
}
