/*
 * Holds named int constants with no methods, listed in name order rather than by value. Related
 * names share a prefix such as abc_, appinfo_, book_, delete_, drm_, error_, label_, price_,
 * size_unit_, sort_by_, status_, token_ or url_. Such groups often take consecutive values, so
 * sorting a group's values is the quickest way to check it.
 */
package com.ralralio.common;

/**
 * Every field is a static final int set from a literal, which makes it a compile-time constant
 * that Java copies into each class reading it. After changing a value, recompile every class that
 * uses it, or those classes keep the old number.
 */
public final class StringIds {

    /**
     * The abc_ entries fill 2131361792 to 2131361804 with no gaps, the lowest values in the table.
     * Their value order differs from the listing: abc_action_mode_done is 2131361792 though listed
     * fourth, and the three entries listed before it take 2131361793 to 2131361795.
     */
    public static final int abc_action_bar_home_description = 2131361793;
    public static final int abc_action_bar_up_description = 2131361794;
    public static final int abc_action_menu_overflow_description = 2131361795;
    public static final int abc_action_mode_done = 2131361792;
    public static final int abc_activity_chooser_view_see_all = 2131361802;
    public static final int abc_activitychooserview_choose_application = 2131361801;
    public static final int abc_searchview_description_clear = 2131361798;
    public static final int abc_searchview_description_query = 2131361797;
    public static final int abc_searchview_description_search = 2131361796;
    public static final int abc_searchview_description_submit = 2131361799;
    public static final int abc_searchview_description_voice = 2131361800;
    public static final int abc_shareactionprovider_share_with = 2131361804;
    public static final int abc_shareactionprovider_share_with_application = 2131361803;
    /**
     * about_app and about_store are consecutive at 2131361833 and 2131361834. about_url, at
     * 2131361830, sits in the lower block shared with the url_ entries, app_name, appinfo_,
     * home_label, store_label, store_web_url and login_message.
     */
    public static final int about_app = 2131361833;
    public static final int about_store = 2131361834;
    public static final int about_url = 2131361830;
    public static final int accent_sensitive = 2131361832;
    /**
     * Values here do not follow name order: acquisition_date is 2131361835, just below account at
     * 2131361836.
     */
    public static final int account = 2131361836;
    public static final int account_created = 2131361837;
    public static final int account_created_login_failed = 2131361838;
    public static final int acquisition_date = 2131361835;
    public static final int add = 2131361839;
    public static final int add_bookmark = 2131361840;
    public static final int adjustments = 2131361841;
    public static final int animated = 2131361842;
    public static final int animated_once = 2131361843;
    public static final int annotations = 2131361844;
    public static final int app_name = 2131361818;
    public static final int app_not_available = 2131361831;
    /**
     * app_storeid 2131361815, login_prefix 2131361816 and fixed_store_password 2131361817 come
     * right after the url_ block in value, though their names are listed far apart.
     */
    public static final int app_storeid = 2131361815;
    public static final int app_version = 2131361845;
    public static final int appinfo_address = 2131361820;
    public static final int appinfo_copyright = 2131361825;
    public static final int appinfo_map_address = 2131361821;
    public static final int appinfo_slogan = 2131361819;
    public static final int appinfo_url_1 = 2131361822;
    public static final int appinfo_url_2 = 2131361823;
    public static final int appinfo_version = 2131361824;
    public static final int archive_doc_before_update = 2131361846;
    public static final int archiving = 2131361847;
    public static final int article = 2131361848;
    public static final int author = 2131361849;
    public static final int auto_remove = 2131361850;
    public static final int back_to_book = 2131361851;
    public static final int black = 2131361852;
    public static final int blue = 2131361853;
    public static final int book_download_queued = 2131361854;
    /**
     * The installed and updated groups share one layout: the -ing form comes first in value,
     * followed by the base name, list_many, list_one, many and one, each one higher. For example,
     * book_installing 2131361855 runs through book_installed_one 2131361860, and book_updating
     * 2131361861 runs through book_updated_one 2131361866.
     */
    public static final int book_installed = 2131361856;
    public static final int book_installed_list_many = 2131361857;
    public static final int book_installed_list_one = 2131361858;
    public static final int book_installed_many = 2131361859;
    public static final int book_installed_one = 2131361860;
    public static final int book_installing = 2131361855;
    public static final int book_updated = 2131361862;
    public static final int book_updated_list_many = 2131361863;
    public static final int book_updated_list_one = 2131361864;
    public static final int book_updated_many = 2131361865;
    public static final int book_updated_one = 2131361866;
    public static final int book_updating = 2131361861;
    public static final int bookmarks = 2131361867;
    public static final int bundle_not_available = 2131361868;
    public static final int cancel = 2131361869;
    public static final int cancel_submission = 2131361870;
    public static final int cannot_open = 2131361871;
    public static final int case_sensitive = 2131361872;
    public static final int categories = 2131361873;
    /**
     * From close at 2131361874, values run consecutively through content, copy, cover_page, create
     * and create_account up to 2131361879. Then color, collecting_data, confirm_password_not_match
     * and confirm_cancel_form_sending take 2131361880 to 2131361883, so the listing order here
     * does not match value order.
     */
    public static final int close = 2131361874;
    public static final int collecting_data = 2131361881;
    public static final int color = 2131361880;
    public static final int confirm_cancel_form_sending = 2131361883;
    public static final int confirm_password_not_match = 2131361882;
    public static final int connect = 2131361884;
    public static final int content = 2131361875;
    public static final int continue_ = 2131361885;
    public static final int copy = 2131361876;
    public static final int corrector = 2131361886;
    public static final int cover_page = 2131361877;
    public static final int create = 2131361878;
    public static final int create_account = 2131361879;
    public static final int date = 2131361887;
    /**
     * For graphic annotations the page entry is one below the book entry, at 2131361888 and
     * 2131361889. delete_ballon_annot takes 2131361890, followed by its page variant at 2131361891
     * and its book variant at 2131361892. delete_all, delete_all_book and delete_all_page run
     * 2131361896 to 2131361898.
     */
    public static final int delete = 2131361895;
    public static final int delete_all = 2131361896;
    public static final int delete_all_book = 2131361897;
    public static final int delete_all_page = 2131361898;
    public static final int delete_ballon_annot = 2131361890;
    public static final int delete_ballon_annot_book = 2131361892;
    public static final int delete_ballon_annot_page = 2131361891;
    public static final int delete_book_confirm = 2131361893;
    public static final int delete_form_confirm = 2131361894;
    public static final int delete_graphic_annot_book = 2131361889;
    public static final int delete_graphic_annot_page = 2131361888;
    public static final int delete_publication = 2131361899;
    public static final int description = 2131361900;
    public static final int disable_sleep_mode = 2131361901;
    public static final int disconnect = 2131361902;
    public static final int done = 2131361903;
    public static final int double_page = 2131361904;
    public static final int download = 2131361905;
    public static final int download_all = 2131361907;
    public static final int download_started = 2131361908;
    public static final int downloaded = 2131361909;
    public static final int downloading = 2131361910;
    public static final int downloads = 2131361906;
    public static final int drawer_close = 2131361911;
    public static final int drawer_open = 2131361912;
    /**
     * The drm_ entries run consecutively from 2131361913 to 2131361920 in listed order, with
     * message before title in both the about_expire and expired pairs.
     */
    public static final int drm_about_expire_message = 2131361913;
    public static final int drm_about_expire_title = 2131361914;
    public static final int drm_bad_access = 2131361915;
    public static final int drm_bad_key = 2131361916;
    public static final int drm_book_expired = 2131361917;
    public static final int drm_expired_message = 2131361918;
    public static final int drm_expired_title = 2131361919;
    public static final int drm_unsupported = 2131361920;
    public static final int edit = 2131361921;
    public static final int email = 2131361922;
    public static final int empty_purchase_history = 2131361923;
    public static final int enter_token = 2131361924;
    public static final int entire_catalog = 2131361925;
    public static final int eraser = 2131361926;
    /**
     * error and the error_ entries cover 2131361927 to 2131361936. The one exception to listed
     * order is error_loading_image at 2131361932, which sits below error_loading_document at
     * 2131361933.
     */
    public static final int error = 2131361927;
    public static final int error_download_book = 2131361928;
    public static final int error_download_update = 2131361929;
    public static final int error_dropped_connection = 2131361930;
    public static final int error_install_book = 2131361931;
    public static final int error_loading_document = 2131361933;
    public static final int error_loading_image = 2131361932;
    public static final int error_no_internet = 2131361934;
    public static final int error_purchase_failed = 2131361935;
    public static final int error_update_book = 2131361936;
    public static final int expiration = 2131361937;
    public static final int field_required = 2131361939;
    public static final int file_format = 2131361938;
    public static final int file_size = 2131361940;
    public static final int fit_to_width = 2131361941;
    public static final int fixed_store_password = 2131361817;
    public static final int follow_device = 2131361942;
    public static final int font = 2131361943;
    public static final int form_submit_error_details = 2131361944;
    public static final int full_screen = 2131361945;
    public static final int get_books = 2131361946;
    public static final int go_back = 2131361947;
    public static final int go_forward = 2131361948;
    public static final int graphic_annot = 2131361949;
    public static final int green = 2131361950;
    public static final int highlight = 2131361951;
    public static final int home_label = 2131361826;
    public static final int identification = 2131361952;
    public static final int install = 2131361953;
    public static final int internet_required = 2131361954;
    /**
     * invalid_login_email and invalid_login_msg are 2131361956 and 2131361957, and their
     * _fixed_pass variants follow in the same order at 2131361958 and 2131361959.
     */
    public static final int invalid_login = 2131361955;
    public static final int invalid_login_email = 2131361956;
    public static final int invalid_login_email_fixed_pass = 2131361958;
    public static final int invalid_login_msg = 2131361957;
    public static final int invalid_login_msg_fixed_pass = 2131361959;
    public static final int justify_paragraphs = 2131361960;
    /**
     * The label_ entries are consecutive in listed order, from 2131361961 to 2131361967.
     */
    public static final int label_email = 2131361961;
    public static final int label_first_name = 2131361962;
    public static final int label_last_name = 2131361963;
    public static final int label_password = 2131361964;
    public static final int label_password_confirm = 2131361965;
    public static final int label_title = 2131361966;
    public static final int label_username = 2131361967;
    public static final int landscape = 2131361968;
    public static final int large = 2131361969;
    public static final int last_sync = 2131361970;
    public static final int last_update = 2131361971;
    public static final int library = 2131361972;
    public static final int line_spacing = 2131361973;
    public static final int line_width = 2131361974;
    public static final int link_highlight = 2131361975;
    public static final int loading = 2131361976;
    public static final int lock_orientation = 2131361977;
    /**
     * login_message 2131361829 and login_prefix 2131361816 belong to the low block near the url_
     * entries. login_password, login_title and login_username sit at 2131361978 to 2131361980.
     */
    public static final int login_message = 2131361829;
    public static final int login_password = 2131361978;
    public static final int login_prefix = 2131361816;
    public static final int login_title = 2131361979;
    public static final int login_username = 2131361980;
    public static final int make_your_choice = 2131361981;
    public static final int mandatory = 2131361982;
    public static final int margin = 2131361983;
    public static final int marker = 2131361984;
    public static final int medium = 2131361985;
    public static final int move = 2131361986;
    /**
     * n_pages is 2131361996 and n_results is 2131361997, both higher than the new_account, next
     * and no entries listed after them. The count-style entries are spread apart: no_result is
     * 2131361991 and one_result is 2131361999.
     */
    public static final int n_pages = 2131361996;
    public static final int n_results = 2131361997;
    public static final int new_account = 2131361989;
    public static final int next = 2131361987;
    public static final int next_bookmark = 2131361988;
    public static final int no = 2131361990;
    public static final int no_issue_found = 2131361993;
    public static final int no_publication_found = 2131361994;
    public static final int no_result = 2131361991;
    public static final int none = 2131361992;
    public static final int notice_invalid_page = 2131361995;
    public static final int ok = 2131361998;
    public static final int one_result = 2131361999;
    public static final int open = 2131362000;
    public static final int open_chrome = 2131362001;
    public static final int open_first_page = 2131362003;
    public static final int open_url_with = 2131362002;
    public static final int options = 2131362004;
    public static final int page = 2131362005;
    public static final int page_mode = 2131362006;
    public static final int page_number = 2131362007;
    public static final int paired_values = 2131362008;
    public static final int pause = 2131362009;
    public static final int pencil = 2131362010;
    public static final int pend_downl = 2131362011;
    public static final int pending_downloads = 2131362012;
    public static final int pink = 2131362014;
    public static final int play = 2131362013;
    public static final int portrait = 2131362015;
    public static final int powered_by = 2131362016;
    public static final int preferences = 2131362017;
    public static final int press_again_to_exit = 2131362018;
    public static final int previous = 2131362020;
    public static final int previous_bookmark = 2131362019;
    /**
     * The price_ entries come in _at and _free pairs with consecutive values, for 001, exp, per
     * and xxx in turn, spanning 2131362021 to 2131362028.
     */
    public static final int price_001_at = 2131362021;
    public static final int price_001_free = 2131362022;
    public static final int price_exp_at = 2131362023;
    public static final int price_exp_free = 2131362024;
    public static final int price_per_at = 2131362025;
    public static final int price_per_free = 2131362026;
    public static final int price_xxx_at = 2131362027;
    public static final int price_xxx_free = 2131362028;
    public static final int prioritize_link = 2131362029;
    public static final int publication = 2131362030;
    public static final int publication_date = 2131362031;
    public static final int publications = 2131362032;
    public static final int publisher = 2131362033;
    public static final int purchase_history = 2131362034;
    public static final int purchased_on = 2131362036;
    public static final int purchases = 2131362035;
    public static final int reading_orientation = 2131362037;
    public static final int red = 2131362038;
    public static final int refresh = 2131362039;
    public static final int remind_me = 2131362040;
    public static final int remove_bookmark = 2131362041;
    public static final int remove_highlight = 2131362042;
    public static final int rent_for = 2131362043;
    public static final int rent_until = 2131362044;
    public static final int rental_ended = 2131362045;
    public static final int requesting_download = 2131362046;
    /**
     * resend_password 2131362047 is one below resend_passwd_msg 2131362048. reset_password
     * 2131362049 comes before the reset_passwd_ entries, whose values 2131362050 to 2131362055 do
     * not follow their name order.
     */
    public static final int resend_passwd_msg = 2131362048;
    public static final int resend_password = 2131362047;
    public static final int reset_passwd_email_required = 2131362052;
    public static final int reset_passwd_email_sent = 2131362050;
    public static final int reset_passwd_input_required = 2131362051;
    public static final int reset_passwd_msg = 2131362053;
    public static final int reset_passwd_msg_email = 2131362054;
    public static final int reset_passwd_title = 2131362055;
    public static final int reset_password = 2131362049;
    public static final int retry = 2131362056;
    /**
     * Every search entry, from search to search_web, is consecutive in listed order from
     * 2131362057 to 2131362065.
     */
    public static final int search = 2131362057;
    public static final int search_categories = 2131362058;
    public static final int search_for = 2131362059;
    public static final int search_hint = 2131362060;
    public static final int search_mode_annot = 2131362061;
    public static final int search_mode_article = 2131362062;
    public static final int search_mode_text = 2131362063;
    public static final int search_results = 2131362064;
    public static final int search_web = 2131362065;
    public static final int send = 2131362066;
    public static final int share = 2131362067;
    public static final int show_lock = 2131362068;
    public static final int show_more = 2131362069;
    public static final int signature = 2131362070;
    /**
     * single_page is listed by name among the s entries, but its value 2131362083 falls between
     * stop 2131362082 and status 2131362084.
     */
    public static final int single_page = 2131362083;
    /**
     * The size_unit_ values rise in the order bytes, kb, mo, gb, tb, from 2131362071 to
     * 2131362075, while the name listing puts gb before kb.
     */
    public static final int size_unit_bytes = 2131362071;
    public static final int size_unit_gb = 2131362074;
    public static final int size_unit_kb = 2131362072;
    public static final int size_unit_mo = 2131362073;
    public static final int size_unit_tb = 2131362075;
    public static final int small = 2131362076;
    public static final int sold_by = 2131362077;
    public static final int sort = 2131362078;
    /**
     * sort and the three sort_by_ entries are consecutive, 2131362078 to 2131362081.
     */
    public static final int sort_by_author = 2131362079;
    public static final int sort_by_date = 2131362080;
    public static final int sort_by_title = 2131362081;
    /**
     * status and status_last_open are 2131362084 and 2131362085. status_submited_on at 2131362086
     * sits below status_submit_failed_on and status_submit_queued_on in value, though it is listed
     * after them. status_unopened closes the group at 2131362089.
     */
    public static final int status = 2131362084;
    public static final int status_last_open = 2131362085;
    public static final int status_submit_failed_on = 2131362087;
    public static final int status_submit_queued_on = 2131362088;
    public static final int status_submited_on = 2131362086;
    public static final int status_unopened = 2131362089;
    public static final int stop = 2131362082;
    public static final int store_label = 2131361827;
    public static final int store_web_url = 2131361828;
    public static final int submit = 2131362090;
    public static final int subscribe = 2131362091;
    public static final int subscription_until = 2131362092;
    public static final int success = 2131362093;
    /**
     * The sync_ values are not in name order: sync_done_message 2131362094, sync_notes 2131362095,
     * sync_title 2131362096, sync_message 2131362097.
     */
    public static final int sync_done_message = 2131362094;
    public static final int sync_message = 2131362097;
    public static final int sync_notes = 2131362095;
    public static final int sync_title = 2131362096;
    public static final int text = 2131362098;
    public static final int text_annot = 2131362099;
    /**
     * Each token_ state pairs with a _message entry one value higher: invalid at 2131362100 and
     * 2131362101, expired at 2131362102 and 2131362103, not_available at 2131362105 and
     * 2131362106. token_validating at 2131362104 sits between the expired and not_available pairs,
     * and token_prompt comes last at 2131362107.
     */
    public static final int token_expired = 2131362102;
    public static final int token_expired_message = 2131362103;
    public static final int token_invalid = 2131362100;
    public static final int token_invalid_message = 2131362101;
    public static final int token_not_available = 2131362105;
    public static final int token_not_available_message = 2131362106;
    public static final int token_prompt = 2131362107;
    public static final int token_validating = 2131362104;
    public static final int touch_to_insert = 2131362108;
    public static final int touch_to_retry = 2131362109;
    public static final int typo_adjust = 2131362110;
    /**
     * unlock_orientation 2131362111 is below updates_installed 2131362112, unknown_network_error
     * 2131362113 and updates_available 2131362114, so these four are in a different value order
     * from the listing.
     */
    public static final int unknown_network_error = 2131362113;
    public static final int unlock_orientation = 2131362111;
    public static final int updates_available = 2131362114;
    public static final int updates_installed = 2131362112;
    /**
     * Each url_ base has _beta and _dev variants with consecutive values, e.g. url_ralralio_server
     * 2131361805, _beta 2131361806, _dev 2131361807. Keep all three in step when adding one.
     */
    public static final int url_account_notif = 2131361808;
    public static final int url_account_notif_beta = 2131361809;
    public static final int url_account_notif_dev = 2131361810;
    public static final int url_ralralio_server = 2131361805;
    public static final int url_ralralio_server_beta = 2131361806;
    public static final int url_ralralio_server_dev = 2131361807;
    /**
     * url_resend_password, at 2131361814, has no _beta or _dev variant and takes the value right
     * after the url_stat_server triple.
     */
    public static final int url_resend_password = 2131361814;
    public static final int url_stat_server = 2131361811;
    public static final int url_stat_server_beta = 2131361812;
    public static final int url_stat_server_dev = 2131361813;
    /**
     * From validate at 2131362115 to your_password_has_been_sent at 2131362124, the values are
     * consecutive in listed order, and that last entry holds the highest value in the table.
     */
    public static final int validate = 2131362115;
    public static final int version = 2131362116;
    public static final int warning_dev_build = 2131362117;
    public static final int welcome_to_ralralio = 2131362118;
    public static final int white = 2131362119;
    public static final int whole_word_only = 2131362120;
    public static final int x_large = 2131362121;
    public static final int yellow = 2131362122;
    public static final int yes = 2131362123;
    public static final int your_password_has_been_sent = 2131362124;
}
