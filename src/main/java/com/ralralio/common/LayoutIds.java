/*
 * Ninety-four named int constants whose values run one by one from 2130903040 to 2130903133, in
 * the same alphabetical order as the names, so every value is distinct and none falls in the
 * ranges used by IntegerIds or ScreenIds. Each is a public static final int with a constant
 * initializer, so the compiler copies the value into any class that reads it, and the distinct
 * values let callers use them as switch case labels.
 */
package com.ralralio.common;

/**
 * Being final, the class cannot be subclassed; it declares no constructor, so the compiler
 * supplies a public one, though there is no instance state to hold.
 */
public final class LayoutIds {
	/**
	 * The run starts here: abc_action_bar_decor is 2130903040, and each following name adds one,
	 * so abc_simple_decor, the twenty-fourth entry, is 2130903063.
	 */
	public static final int abc_action_bar_decor = 2130903040;
	public static final int abc_action_bar_decor_include = 2130903041;
	public static final int abc_action_bar_decor_overlay = 2130903042;
	public static final int abc_action_bar_home = 2130903043;
	public static final int abc_action_bar_tab = 2130903044;
	public static final int abc_action_bar_tabbar = 2130903045;
	public static final int abc_action_bar_title_item = 2130903046;
	public static final int abc_action_bar_view_list_nav_layout = 2130903047;
	public static final int abc_action_menu_item_layout = 2130903048;
	public static final int abc_action_menu_layout = 2130903049;
	public static final int abc_action_mode_bar = 2130903050;
	public static final int abc_action_mode_close_item = 2130903051;
	public static final int abc_activity_chooser_view = 2130903052;
	public static final int abc_activity_chooser_view_include = 2130903053;
	public static final int abc_activity_chooser_view_list_item = 2130903054;
	public static final int abc_expanded_menu_layout = 2130903055;
	public static final int abc_list_menu_item_checkbox = 2130903056;
	public static final int abc_list_menu_item_icon = 2130903057;
	public static final int abc_list_menu_item_layout = 2130903058;
	public static final int abc_list_menu_item_radio = 2130903059;
	public static final int abc_popup_menu_item_layout = 2130903060;
	public static final int abc_search_dropdown_item_icons_2line = 2130903061;
	public static final int abc_search_view = 2130903062;
	public static final int abc_simple_decor = 2130903063;
	/**
	 * The account group follows with no gap in values: account is 2130903064, one past
	 * abc_simple_decor.
	 */
	public static final int account = 2130903064;
	public static final int account_create = 2130903065;
	public static final int account_fragment = 2130903066;
	public static final int account_info_basic = 2130903067;
	public static final int account_info_editable = 2130903068;
	public static final int account_info_readonly = 2130903069;
	public static final int app_info_view = 2130903070;
	public static final int audio_controller = 2130903071;
	public static final int book_info = 2130903072;
	public static final int book_info_cell = 2130903073;
	public static final int book_info_form_queued = 2130903074;
	public static final int book_info_head = 2130903075;
	public static final int book_info_update = 2130903076;
	public static final int book_simple_list_head = 2130903077;
	public static final int book_simple_list_item = 2130903078;
	/**
	 * book_viewer is 2130903079 here and has no numeric tie to the ScreenIds book_viewer_* values,
	 * which start at 2131558400.
	 */
	public static final int book_viewer = 2130903079;
	public static final int bookmark_menu = 2130903080;
	public static final int bookmark_menu_cell = 2130903081;
	public static final int bundle_info_view = 2130903082;
	public static final int categories_menu = 2130903083;
	public static final int categories_menu_cell = 2130903084;
	public static final int categories_menu_root = 2130903085;
	public static final int dialog_login = 2130903086;
	public static final int dialog_login_email = 2130903087;
	public static final int dialog_reset_password = 2130903088;
	public static final int drawer_list_item = 2130903089;
	public static final int drawer_list_item_account = 2130903090;
	public static final int drawer_list_section_item = 2130903091;
	public static final int generic_player = 2130903092;
	public static final int home_with_drawer = 2130903093;
	public static final int library_banner = 2130903094;
	public static final int library_listview = 2130903095;
	public static final int library_listview_cell = 2130903096;
	public static final int list_separator = 2130903097;
	public static final int magazine_issue = 2130903098;
	public static final int magazine_issue_cell = 2130903099;
	public static final int movie_controller = 2130903100;
	public static final int pending_download_cell = 2130903101;
	/**
	 * pending_downloads here is 2130903102, while ScreenIds.pending_downloads is 2131558406, so
	 * the same field name carries different values and references must keep the class qualifier.
	 */
	public static final int pending_downloads = 2130903102;
	public static final int popover_layout_right = 2130903103;
	public static final int popover_layout_top = 2130903104;
	public static final int pref_item_checkable = 2130903105;
	public static final int pref_item_checkable_subtitle = 2130903106;
	public static final int pref_item_disclosure = 2130903107;
	public static final int pref_item_fontsize = 2130903108;
	public static final int pref_item_radio = 2130903109;
	public static final int pref_item_slider = 2130903110;
	public static final int preferences_menu = 2130903111;
	/**
	 * purchase_history likewise differs from ScreenIds.purchase_history (2131558407); statically
	 * importing both names would leave the bare name ambiguous.
	 */
	public static final int purchase_history = 2130903112;
	public static final int purchase_history_cell = 2130903113;
	public static final int search_panel = 2130903114;
	public static final int search_result_cell = 2130903115;
	public static final int small_reverse_progress = 2130903116;
	public static final int store_banner = 2130903117;
	public static final int store_cat_view = 2130903118;
	public static final int store_cat_view_mag = 2130903119;
	public static final int store_cell = 2130903120;
	public static final int store_listview = 2130903121;
	public static final int store_mag_view = 2130903122;
	public static final int store_main_view = 2130903123;
	public static final int store_section_bar = 2130903124;
	public static final int store_section_title = 2130903125;
	/**
	 * Inserting an entry mid-list while keeping the one-step run would shift every later value,
	 * and callers compiled against the old numbers would keep the inlined old ones until
	 * recompiled.
	 */
	public static final int support_simple_spinner_dropdown_item = 2130903126;
	public static final int text_balloon = 2130903127;
	public static final int toc_menu = 2130903128;
	public static final int toc_menu_cell = 2130903129;
	public static final int ui_blocking_progress = 2130903130;
	public static final int updates_details = 2130903131;
	public static final int viewer_thumb_browser = 2130903132;
	/**
	 * The run ends at 2130903133, which is 2130903040 plus 93, so the 94 entries skip no number.
	 */
	public static final int viewer_widgets = 2130903133;
}
