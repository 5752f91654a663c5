/*
 * Maps each boolean setting name to a fixed integer identifier, held as public static final int
 * fields that other code reads by name. The 23 values fill the range 2131034112 to 2131034134 with
 * no value repeated, so each identifier names exactly one setting.
 */
package com.ralralio.common;

public final class BoolResources
{
    public static final int abc_action_bar_embed_tabs_pre_jb = 2131034112;
    public static final int abc_action_bar_expanded_action_views_exclusive = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034117;
    public static final int abc_config_allowActionMenuItemTextWithIcon = 2131034116;
    public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131034115;
    public static final int abc_split_action_bar_is_narrow = 2131034114;
    /**
     * Fields from here on get their values in the static block below, not in the declaration, so
     * they are not compile-time constants: they can't be used as case labels, and each read loads
     * the field from this class instead of a copied literal.
     */
    public static final int allow_auto_subscribe;
    public static final int cloud_sync_enabled;
    public static final int email_as_login;
    public static final int enable_create_account;
    public static final int enable_page_preview;
    public static final int has_account_page;
    public static final int home_with_title;
    public static final int is_warehouse;
    public static final int large_screen_profile;
    public static final int lib_banner_visible;
    public static final int mod_nubookcode;
    public static final int remember_last_page;
    public static final int share_document;
    public static final int show_publication_time;
    public static final int store_banner_visible;
    public static final int store_dyn_tab_ind;
    public static final int store_enable_sort;

    /**
     * Runs once, when the class is first initialized and before other classes can read these
     * fields; each blank final above must be assigned exactly once here or the class won't
     * compile.
     */
    static
    {
        allow_auto_subscribe = 2131034119;
        cloud_sync_enabled = 2131034124;
        email_as_login = 2131034122;
        enable_create_account = 2131034121;
        enable_page_preview = 2131034133;
        has_account_page = 2131034126;
        home_with_title = 2131034128;
        is_warehouse = 2131034125;
        large_screen_profile = 2131034134;
        lib_banner_visible = 2131034130;
        mod_nubookcode = 2131034118;
        remember_last_page = 2131034127;
        share_document = 2131034123;
        show_publication_time = 2131034129;
        store_banner_visible = 2131034131;
        store_dyn_tab_ind = 2131034132;
        store_enable_sort = 2131034120;
    }
}
