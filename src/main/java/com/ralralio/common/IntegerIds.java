/*
 * Ten named int constants, each a distinct value from 2131230720 to 2131230729, not assigned in
 * the names' order.
 */
package com.ralralio.common;

public final class IntegerIds {
	public static final int abc_max_action_buttons = 2131230720;
	public static final int embedded_store_type = 2131230721;
	/**
	 * hotspot_display holds 2131230728 though it sorts third, so a value cannot be inferred from a
	 * name's position.
	 */
	public static final int hotspot_display = 2131230728;
	public static final int login_type = 2131230724;
	public static final int navigation_ui = 2131230726;
	public static final int pndwnld_reminder = 2131230725;
	public static final int publication_type = 2131230722;
	public static final int store_banner_source = 2131230729;
	public static final int store_category_display = 2131230723;
	public static final int super_categories = 2131230727;
}
