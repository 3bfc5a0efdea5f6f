package com.example.photosynthesis;

public final class R {
    private R() {}
    public static final class array {
        private array() {}

        public static int ph_quips_error = 2130771968;

        public static int ph_quips_happy = 2130771969;

        public static int ph_quips_paused = 2130771970;

        public static int ph_quips_sleep = 2130771971;

        public static int ph_quips_wait = 2130771972;

        public static int ph_quips_work = 2130771973;
    }
    public static final class color {
        private color() {}

        public static int black = 2130968578;

        public static int purple_200 = 2130968583;

        public static int purple_500 = 2130968584;

        public static int purple_700 = 2130968585;

        public static int teal_200 = 2130968586;

        public static int teal_700 = 2130968587;

        public static int white = 2130968590;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131099655;

        public static int ic_launcher_foreground = 2131099656;

        public static int ic_launcher_monochrome = 2131099657;

        public static int ic_phosy_bg = 2131099658;

        public static int ic_phosy_fg = 2131099659;

        public static int ic_phosys_bg = 2131099660;

        public static int ic_phosys_fg = 2131099661;

        public static int ic_tile_p = 2131099662;

        public static int ic_tile_sync = 2131099663;

        public static int widget_bg = 2131099677;

        public static int widget_btn = 2131099678;

        public static int widget_bubble = 2131099679;

        public static int widget_chip_err = 2131099680;

        public static int widget_chip_idle = 2131099681;

        public static int widget_chip_ok = 2131099682;

        public static int widget_chip_run = 2131099683;

        public static int widget_chip_warn = 2131099684;
    }
    public static final class font {
        private font() {}

        public static int outfit = 2131165184;
    }
    public static final class id {
        private id() {}

        public static int w_fails = 2131230840;

        public static int w_last = 2131230841;

        public static int w_nas = 2131230842;

        public static int w_pause = 2131230843;

        public static int w_phosys = 2131230844;

        public static int w_quip = 2131230845;

        public static int w_root = 2131230846;

        public static int w_status = 2131230847;

        public static int w_sync = 2131230848;
    }
    public static final class layout {
        private layout() {}

        public static int widget_large = 2131361801;

        public static int widget_small = 2131361802;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;

        public static int ic_launcher_round = 2131427329;
    }
    public static final class plurals {
        private plurals() {}

        public static int anon_days = 2131492864;
    }
    public static final class string {
        private string() {}

        public static int anon_btn = 2131558403;

        public static int anon_close = 2131558404;

        public static int anon_level = 2131558405;

        public static int anon_save = 2131558406;

        public static int anon_share = 2131558407;

        public static int anon_share_fail = 2131558408;

        public static int anon_std = 2131558409;

        public static int anon_std_hint = 2131558410;

        public static int anon_strong = 2131558411;

        public static int anon_strong_hint = 2131558412;

        public static int anon_title = 2131558413;

        public static int anon_warn = 2131558414;

        public static int anon_working = 2131558415;

        public static int app_name = 2131558416;

        public static int c_cancel = 2131558417;

        public static int c_min = 2131558418;

        public static int c_need_confirm = 2131558419;

        public static int c_pct = 2131558420;

        public static int c_px = 2131558421;

        public static int c_removed_n = 2131558422;

        public static int c_settings = 2131558423;

        public static int danger_title = 2131558433;

        public static int dates_check_btn = 2131558434;

        public static int dates_error = 2131558435;

        public static int dates_fix_btn = 2131558436;

        public static int dates_fixed = 2131558437;

        public static int dates_fixing = 2131558438;

        public static int dates_intro = 2131558439;

        public static int dates_progress = 2131558440;

        public static int dates_report = 2131558441;

        public static int dates_running = 2131558442;

        public static int dates_title = 2131558443;

        public static int dp_back_hint = 2131558446;

        public static int dp_back_safe = 2131558447;

        public static int dp_deleting = 2131558448;

        public static int dp_desc = 2131558449;

        public static int dp_enable = 2131558450;

        public static int dp_lost = 2131558451;

        public static int dp_state_expert = 2131558452;

        public static int dp_state_safe = 2131558453;

        public static int dp_title = 2131558454;

        public static int dp_warn_check = 2131558455;

        public static int dp_warn_ok = 2131558456;

        public static int dp_warn_text = 2131558457;

        public static int dp_warn_title = 2131558458;

        public static int dp_warn_wait = 2131558459;

        public static int ec_delete = 2131558461;

        public static int ec_found = 2131558462;

        public static int ec_intro = 2131558463;

        public static int ec_none = 2131558464;

        public static int ec_search = 2131558465;

        public static int ec_title = 2131558466;

        public static int eng_ar_mode = 2131558467;

        public static int eng_ar_notfound_code = 2131558468;

        public static int eng_ar_orig_absent = 2131558469;

        public static int eng_ar_orig_missing = 2131558470;

        public static int eng_busy = 2131558471;

        public static int eng_cannot_reach = 2131558472;

        public static int eng_cert_valid_until = 2131558473;

        public static int eng_chk_absent = 2131558474;

        public static int eng_chk_both_down = 2131558475;

        public static int eng_chk_code = 2131558476;

        public static int eng_chk_diff = 2131558477;

        public static int eng_chk_error = 2131558478;

        public static int eng_chk_nosize = 2131558479;

        public static int eng_chk_unreadable = 2131558480;

        public static int eng_clean_done = 2131558481;

        public static int eng_clean_failed = 2131558482;

        public static int eng_clean_none = 2131558483;

        public static int eng_code_413 = 2131558484;

        public static int eng_code_423 = 2131558485;

        public static int eng_code_507 = 2131558486;

        public static int eng_code_denied = 2131558487;

        public static int eng_code_notfound = 2131558488;

        public static int eng_code_refused = 2131558489;

        public static int eng_code_temp = 2131558490;

        public static int eng_cond_battery = 2131558491;

        public static int eng_cond_mobile = 2131558492;

        public static int eng_cond_no_net = 2131558493;

        public static int eng_cond_not_plugged = 2131558494;

        public static int eng_conn_lost_state = 2131558495;

        public static int eng_connected = 2131558496;

        public static int eng_connected_secondary = 2131558497;

        public static int eng_dl_create_failed = 2131558498;

        public static int eng_dl_empty = 2131558499;

        public static int eng_dl_failed = 2131558500;

        public static int eng_dl_incomplete = 2131558501;

        public static int eng_dl_notfound_code = 2131558502;

        public static int eng_dl_orig_missing = 2131558503;

        public static int eng_dl_restored = 2131558504;

        public static int eng_done = 2131558505;

        public static int eng_dr_empty = 2131558506;

        public static int eng_dr_failed = 2131558507;

        public static int eng_dr_notfound = 2131558508;

        public static int eng_error_msg = 2131558509;

        public static int eng_error_word = 2131558510;

        public static int eng_gps_warn = 2131558511;

        public static int eng_impossible = 2131558512;

        public static int eng_kind_continue = 2131558513;

        public static int eng_kind_manual = 2131558514;

        public static int eng_kind_net = 2131558515;

        public static int eng_kind_periodic = 2131558516;

        public static int eng_kind_photo = 2131558517;

        public static int eng_lap_end = 2131558518;

        public static int eng_lap_fmt = 2131558519;

        public static int eng_lap_moves = 2131558520;

        public static int eng_lap_receive = 2131558521;

        public static int eng_lap_reduced_removals = 2131558522;

        public static int eng_lap_reduced_shared = 2131558523;

        public static int eng_lap_remote_del = 2131558524;

        public static int eng_lap_rules = 2131558525;

        public static int eng_lap_thumbs = 2131558526;

        public static int eng_lap_thumbs_clean = 2131558527;

        public static int eng_lap_trash = 2131558528;

        public static int eng_lap_withdrawals = 2131558529;

        public static int eng_lock_message = 2131558530;

        public static int eng_lock_text = 2131558531;

        public static int eng_lock_title = 2131558532;

        public static int eng_log_addr_ok = 2131558533;

        public static int eng_log_big_file = 2131558534;

        public static int eng_log_conn_lost = 2131558535;

        public static int eng_log_d_download = 2131558536;

        public static int eng_log_d_fresh = 2131558537;

        public static int eng_log_d_reused = 2131558538;

        public static int eng_log_d_thumb = 2131558539;

        public static int eng_log_d_upload = 2131558540;

        public static int eng_log_folder_forgotten = 2131558541;

        public static int eng_log_folder_renamed = 2131558542;

        public static int eng_log_gone_asked = 2131558543;

        public static int eng_log_gone_forgotten = 2131558544;

        public static int eng_log_mkcol_refused = 2131558545;

        public static int eng_log_move_recognized = 2131558546;

        public static int eng_log_net_blocked = 2131558547;

        public static int eng_log_net_change = 2131558548;

        public static int eng_log_net_error = 2131558549;

        public static int eng_log_net_ignored = 2131558550;

        public static int eng_log_net_none = 2131558551;

        public static int eng_log_no_addr = 2131558552;

        public static int eng_log_no_addr_both = 2131558553;

        public static int eng_log_pregen = 2131558554;

        public static int eng_log_reduced_postponed = 2131558555;

        public static int eng_log_scan = 2131558556;

        public static int eng_log_scan_deferred = 2131558557;

        public static int eng_log_speed = 2131558558;

        public static int eng_log_thumbs_put = 2131558559;

        public static int eng_log_upload_done = 2131558560;

        public static int eng_log_upload_progress = 2131558561;

        public static int eng_log_upload_stopped = 2131558562;

        public static int eng_log_w_down = 2131558563;

        public static int eng_log_w_end = 2131558564;

        public static int eng_log_w_failhere = 2131558565;

        public static int eng_log_w_ignored = 2131558566;

        public static int eng_log_w_interrupted = 2131558567;

        public static int eng_log_w_noperm = 2131558568;

        public static int eng_log_w_start = 2131558569;

        public static int eng_mkcol_failed = 2131558570;

        public static int eng_nas_restored = 2131558571;

        public static int eng_nas_unreachable = 2131559819;

        public static int eng_net_error_reason = 2131558572;

        public static int eng_net_error_word = 2131558573;

        public static int eng_no_detail = 2131558574;

        public static int eng_no_device_name = 2131558575;

        public static int eng_nothing_new = 2131558576;

        public static int eng_ok = 2131558577;

        public static int eng_part_autoremoved = 2131558578;

        public static int eng_part_heavy = 2131558579;

        public static int eng_part_moved = 2131558580;

        public static int eng_part_received = 2131558581;

        public static int eng_part_recognized = 2131558582;

        public static int eng_part_remote_deleted = 2131558583;

        public static int eng_part_rename_ask = 2131558584;

        public static int eng_part_retired = 2131558585;

        public static int eng_part_trashed = 2131558586;

        public static int eng_paused_nas = 2131558587;

        public static int eng_paused_since = 2131558588;

        public static int eng_paused_until = 2131558589;

        public static int eng_perm_text = 2131558590;

        public static int eng_pg_already = 2131558591;

        public static int eng_pg_battery = 2131558592;

        public static int eng_pg_battery_low = 2131558593;

        public static int eng_pg_cleaned = 2131558594;

        public static int eng_pg_disabled = 2131558595;

        public static int eng_pg_heavy_hot = 2131558596;

        public static int eng_pg_heavy_power = 2131558597;

        public static int eng_pg_hot = 2131558598;

        public static int eng_pg_left = 2131558599;

        public static int eng_pg_noperm = 2131558600;

        public static int eng_pg_nothing = 2131558601;

        public static int eng_pg_postponed = 2131558602;

        public static int eng_pg_prepared = 2131558603;

        public static int eng_pg_ready = 2131558604;

        public static int eng_pg_reserve = 2131558605;

        public static int eng_pg_stop_done = 2131558606;

        public static int eng_pg_stop_full = 2131558607;

        public static int eng_pg_stop_guard = 2131558608;

        public static int eng_pg_stop_limit = 2131558609;

        public static int eng_pg_stop_nas = 2131558610;

        public static int eng_pg_stop_time = 2131558611;

        public static int eng_pg_thermal = 2131558612;

        public static int eng_pg_unreadable = 2131558613;

        public static int eng_postponed = 2131558614;

        public static int eng_postponed_power = 2131558615;

        public static int eng_prog_clean = 2131558616;

        public static int eng_prog_deposit = 2131558617;

        public static int eng_prog_orphans = 2131558618;

        public static int eng_prog_pregen = 2131558619;

        public static int eng_prog_publish = 2131558620;

        public static int eng_prog_receive_check = 2131558621;

        public static int eng_prog_reduced = 2131558622;

        public static int eng_prog_reduced_publish = 2131558623;

        public static int eng_prog_relocate = 2131558624;

        public static int eng_prog_remote_del = 2131558625;

        public static int eng_prog_thumb = 2131558626;

        public static int eng_prog_thumb_reduced = 2131558627;

        public static int eng_prog_trash = 2131558628;

        public static int eng_prog_upload = 2131558629;

        public static int eng_prog_verify = 2131558630;

        public static int eng_ready = 2131558631;

        public static int eng_rep_errors = 2131558632;

        public static int eng_rep_none = 2131558633;

        public static int eng_rep_summary = 2131558634;

        public static int eng_rep_unlinked = 2131558635;

        public static int eng_retry = 2131558636;

        public static int eng_sent_failed = 2131558637;

        public static int eng_state_net_error = 2131558638;

        public static int eng_state_unreachable = 2131558639;

        public static int eng_syncing = 2131558640;

        public static int eng_tag_bilan = 2131558641;

        public static int eng_tag_echec = 2131558642;

        public static int eng_tag_envoi = 2131558643;

        public static int eng_tag_error = 2131558644;

        public static int eng_tag_move = 2131558645;

        public static int eng_tag_phases = 2131558646;

        public static int eng_tag_postponed = 2131558647;

        public static int eng_tag_protection = 2131558648;

        public static int eng_tag_reception = 2131558649;

        public static int eng_tag_vignettes = 2131558650;

        public static int eng_test_401 = 2131558651;

        public static int eng_test_403 = 2131558652;

        public static int eng_test_404 = 2131558653;

        public static int eng_test_badaddr = 2131558654;

        public static int eng_test_cert_changed = 2131558655;

        public static int eng_test_cert_unknown = 2131558656;

        public static int eng_test_ok = 2131558657;

        public static int eng_test_other = 2131558658;

        public static int eng_test_scheme = 2131558659;

        public static int eng_test_secure_failed = 2131558660;

        public static int eng_test_unreachable = 2131558661;

        public static int eng_unknown_error = 2131558662;

        public static int eng_vpn_open = 2131558663;

        public static int eng_vpn_openvpn_android = 2131558664;

        public static int eng_vpn_unreachable = 2131558665;

        public static int eng_waiting = 2131558666;

        public static int eng_waiting_msg = 2131558667;

        public static int eng_waiting_msg_both = 2131558668;

        public static int eng_waiting_nonet = 2131558669;

        public static int eng_waiting_nonet_wifi = 2131558670;

        public static int eng_why_android = 2131558671;

        public static int eng_why_gone_deleted = 2131558672;

        public static int eng_why_net = 2131558673;

        public static int eng_why_queue = 2131558674;

        public static int eng_why_remote_rule = 2131558675;

        public static int eng_why_user = 2131558676;

        public static int ex_gone_delay = 2131558677;

        public static int ex_gone_delay_hint = 2131558678;

        public static int ex_gone_ignored = 2131558679;

        public static int ex_gone_ignored_btn = 2131558680;

        public static int ex_sec_clean = 2131558681;

        public static int ex_sec_conn = 2131558682;

        public static int ex_sec_diag = 2131558683;

        public static int ex_sec_share = 2131558684;

        public static int ex_tq_btn = 2131558685;

        public static int ex_tq_confirm = 2131558686;

        public static int ex_tq_done = 2131558687;

        public static int ex_tq_text = 2131558688;

        public static int ex_tq_title = 2131558689;

        public static int faq_back = 2131558699;

        public static int faq_clear = 2131559820;

        public static int faq_d_camera_n = 2131558700;

        public static int faq_d_dcim = 2131558701;

        public static int faq_d_dcim_n = 2131558702;

        public static int faq_d_general = 2131558703;

        public static int faq_d_general_n = 2131558704;

        public static int faq_d_original = 2131558705;

        public static int faq_d_original_d = 2131558706;

        public static int faq_d_phone_a = 2131558707;

        public static int faq_d_pictures = 2131558708;

        public static int faq_d_pictures_n = 2131558709;

        public static int faq_d_push_note = 2131558710;

        public static int faq_d_reduced = 2131558711;

        public static int faq_d_reduced_d = 2131558712;

        public static int faq_d_tablet_b = 2131558713;

        public static int faq_d_thumb = 2131558714;

        public static int faq_d_thumb_d = 2131558715;

        public static int faq_guide_intro = 2131558716;

        public static int faq_guide_more = 2131558717;

        public static int faq_guide_title = 2131558718;

        public static int faq_guide_tutorial = 2131558719;

        public static int faq_no_match = 2131558720;

        public static int faq_privacy_title = 2131558721;

        public static int faq_search = 2131558722;

        public static int faq_title = 2131558723;

        public static int gal_all = 2131558724;

        public static int gal_all_devices = 2131558725;

        public static int gal_all_folders = 2131558726;

        public static int gal_apply_existing = 2131558727;

        public static int gal_apply_existing_reduced = 2131558728;

        public static int gal_apply_note = 2131558729;

        public static int gal_auto_warn_all = 2131558730;

        public static int gal_auto_warn_named = 2131558731;

        public static int gal_back = 2131558732;

        public static int gal_badge_nas_only = 2131558733;

        public static int gal_badge_reduced = 2131558734;

        public static int gal_badge_to_remove = 2131558735;

        public static int gal_badge_trashed_elsewhere = 2131558736;

        public static int gal_batch_confirm = 2131558737;

        public static int gal_cancel = 2131558738;

        public static int gal_cancelled_before_end = 2131558739;

        public static int gal_close = 2131558740;

        public static int gal_confirm = 2131558741;

        public static int gal_counts = 2131558742;

        public static int gal_del_cancelled_none_deleted = 2131558743;

        public static int gal_del_cancelled_none_removed = 2131558744;

        public static int gal_del_cancelled_ready = 2131558745;

        public static int gal_del_cancelled_remote = 2131558746;

        public static int gal_del_done_orig_kept = 2131558747;

        public static int gal_del_interrupted_n = 2131558748;

        public static int gal_del_interrupted_ready_n = 2131558749;

        public static int gal_delete_everywhere = 2131558750;

        public static int gal_delete_everywhere_dots = 2131558751;

        public static int gal_delete_from_phone = 2131558752;

        public static int gal_delete_nas_body = 2131558753;

        public static int gal_delete_nas_title = 2131558754;

        public static int gal_deleted_everywhere_n = 2131558755;

        public static int gal_download_original = 2131558756;

        public static int gal_download_originals_n = 2131558757;

        public static int gal_dupes_cancelled = 2131558758;

        public static int gal_dupes_deleted = 2131558759;

        public static int gal_empty_del_body = 2131558760;

        public static int gal_empty_del_btn = 2131558761;

        public static int gal_empty_del_done = 2131558762;

        public static int gal_empty_del_title = 2131558763;

        public static int gal_empty_folder = 2131558764;

        public static int gal_f_android10 = 2131558765;

        public static int gal_f_diag = 2131558766;

        public static int gal_f_need_permission = 2131558767;

        public static int gal_f_published = 2131558768;

        public static int gal_f_read_error = 2131558769;

        public static int gal_failures = 2131558770;

        public static int gal_fav_chip = 2131558771;

        public static int gal_folder_delete_empty = 2131558772;

        public static int gal_folder_fav_btn = 2131558773;

        public static int gal_folder_fav_cancelled = 2131558774;

        public static int gal_folder_fav_done = 2131558775;

        public static int gal_folder_fav_none = 2131558776;

        public static int gal_folder_is = 2131558777;

        public static int gal_folder_menu_empty = 2131558778;

        public static int gal_folder_menu_n = 2131558779;

        public static int gal_folder_rule_btn = 2131558780;

        public static int gal_folder_rule_share_btn = 2131558781;

        public static int gal_folder_select = 2131558782;

        public static int gal_folder_title = 2131558783;

        public static int gal_folder_trash_btn = 2131558784;

        public static int gal_grant_permission = 2131558785;

        public static int gal_invert = 2131558786;

        public static int gal_keep = 2131558787;

        public static int gal_keep_n = 2131558788;

        public static int gal_keep_reduced = 2131558789;

        public static int gal_kept_phone_only_n = 2131558790;

        public static int gal_kind_originals = 2131558791;

        public static int gal_kind_reduced = 2131558792;

        public static int gal_legend = 2131558793;

        public static int gal_legend_nas = 2131558794;

        public static int gal_loading = 2131558795;

        public static int gal_local_only_done = 2131558796;

        public static int gal_mode_inherit = 2131558797;

        public static int gal_mode_local = 2131558798;

        public static int gal_mode_nas_delete = 2131558799;

        public static int gal_mode_nas_reduce = 2131558800;

        public static int gal_mode_shared = 2131558801;

        public static int gal_nas_date_hint = 2131558802;

        public static int gal_nas_folder_is = 2131558803;

        public static int gal_nas_only_body = 2131558804;

        public static int gal_nas_only_dots = 2131558805;

        public static int gal_nas_only_title = 2131558806;

        public static int gal_nas_read_error = 2131558807;

        public static int gal_needs_android11 = 2131558808;

        public static int gal_no_device_chosen = 2131558809;

        public static int gal_no_file_here = 2131558810;

        public static int gal_no_nas_only_files = 2131558811;

        public static int gal_no_other_device = 2131558812;

        public static int gal_no_photo = 2131558813;

        public static int gal_none = 2131558814;

        public static int gal_not_on_device = 2131558815;

        public static int gal_not_sent_yet = 2131558816;

        public static int gal_on_nas_no = 2131558817;

        public static int gal_on_nas_yes = 2131558818;

        public static int gal_oom = 2131558819;

        public static int gal_phone_only = 2131558820;

        public static int gal_queued_to_trash = 2131558821;

        public static int gal_reading_nas = 2131558822;

        public static int gal_ready_n = 2131558823;

        public static int gal_reduced_info = 2131558824;

        public static int gal_reduced_prefix = 2131558825;

        public static int gal_reduced_progress = 2131558826;

        public static int gal_reduced_removed_n = 2131558827;

        public static int gal_reduced_size_title = 2131558828;

        public static int gal_remove = 2131558829;

        public static int gal_remove_confirm_body = 2131558830;

        public static int gal_remove_confirm_title = 2131558831;

        public static int gal_remove_here = 2131558832;

        public static int gal_remove_n = 2131558833;

        public static int gal_removed_from_phone = 2131558834;

        public static int gal_removed_orig_on_nas = 2131558835;

        public static int gal_removed_other_device = 2131558836;

        public static int gal_restore_original = 2131558837;

        public static int gal_restore_originals = 2131558838;

        public static int gal_restore_reduced = 2131558839;

        public static int gal_restore_reduced_one = 2131558840;

        public static int gal_rule_applied = 2131558841;

        public static int gal_rule_cleaned = 2131558842;

        public static int gal_rule_inherited = 2131558843;

        public static int gal_rule_leftovers = 2131558844;

        public static int gal_rule_none = 2131558845;

        public static int gal_rule_own = 2131558846;

        public static int gal_rule_redone = 2131558847;

        public static int gal_rule_same = 2131558848;

        public static int gal_rule_saved = 2131558849;

        public static int gal_rule_skipped = 2131558850;

        public static int gal_rule_sync_hint = 2131558851;

        public static int gal_save = 2131558852;

        public static int gal_select_all = 2131558853;

        public static int gal_select_n = 2131558854;

        public static int gal_selected_n_m = 2131558855;

        public static int gal_share_folder = 2131558856;

        public static int gal_shared = 2131558857;

        public static int gal_shared_with = 2131558858;

        public static int gal_side_general = 2131558859;

        public static int gal_sort = 2131558860;

        public static int gal_sort_date = 2131558861;

        public static int gal_sort_name = 2131558862;

        public static int gal_sort_size = 2131558863;

        public static int gal_st_local = 2131558864;

        public static int gal_st_nas_delete = 2131558865;

        public static int gal_st_nas_reduce = 2131558866;

        public static int gal_st_ready = 2131558867;

        public static int gal_st_shared = 2131558868;

        public static int gal_status_updated_n = 2131558869;

        public static int gal_subfolders_included = 2131558870;

        public static int gal_sync_btn = 2131558871;

        public static int gal_sync_started = 2131558872;

        public static int gal_tab_all = 2131558873;

        public static int gal_tab_local = 2131558874;

        public static int gal_tab_nas_only = 2131558875;

        public static int gal_tab_on_nas = 2131558876;

        public static int gal_tab_to_send = 2131558877;

        public static int gal_this_folder = 2131558878;

        public static int gal_tick_all = 2131558879;

        public static int gal_title_count = 2131558880;

        public static int gal_to_trash = 2131558881;

        public static int gal_trash_body = 2131558882;

        public static int gal_trash_title = 2131558883;

        public static int gal_trashed_elsewhere_n = 2131558884;

        public static int gal_untick_all = 2131558885;

        public static int gal_v_actions = 2131558886;

        public static int gal_v_check = 2131558887;

        public static int gal_v_checked = 2131558888;

        public static int gal_v_download_failed = 2131558889;

        public static int gal_v_download_play = 2131558890;

        public static int gal_v_downloading_video = 2131558891;

        public static int gal_v_full_unavailable = 2131558892;

        public static int gal_v_hint = 2131558893;

        public static int gal_v_loading = 2131558894;

        public static int gal_v_loading_full = 2131558895;

        public static int gal_v_no_video_app = 2131558896;

        public static int gal_v_on_nas = 2131558897;

        public static int gal_v_play = 2131558898;

        public static int gal_verify_body = 2131558899;

        public static int gal_verify_dots = 2131558900;

        public static int gal_verify_title = 2131558901;

        public static int gal_video_reduce_warn = 2131558902;

        public static int gal_when_minute = 2131558903;

        public static int gal_when_next_sync = 2131558904;

        public static int gal_withdraw_ask = 2131558905;

        public static int gal_withdraw_auto = 2131558906;

        public static int gal_withdraw_keep = 2131558907;

        public static int gal_withdraw_not_pushed = 2131558908;

        public static int gal_withdraw_removed_many = 2131558909;

        public static int gal_withdraw_removed_one = 2131558910;

        public static int gone_cancel = 2131558911;

        public static int gone_conf_text = 2131558912;

        public static int gone_conf_title = 2131558913;

        public static int gone_conf_yes = 2131558914;

        public static int gone_del_nas = 2131558915;

        public static int gone_del_partial = 2131558916;

        public static int gone_del_text = 2131558917;

        public static int gone_del_title = 2131558918;

        public static int gone_deleted = 2131558919;

        public static int gone_done_deleted = 2131558920;

        public static int gone_done_keep = 2131558921;

        public static int gone_ignore = 2131558922;

        public static int gone_keep_nas = 2131558923;

        public static int gone_later = 2131558924;

        public static int gone_moved = 2131558925;

        public static int gone_nas_unreachable = 2131558926;

        public static int gone_pick_text = 2131558927;

        public static int gone_pick_title = 2131558928;

        public static int gone_rename_text = 2131558929;

        public static int gone_rename_title = 2131558930;

        public static int gone_rename_yes = 2131558931;

        public static int gone_restore = 2131558932;

        public static int gone_suggested = 2131558933;

        public static int gone_text = 2131558934;

        public static int gone_title = 2131558935;

        public static int h_auto_off = 2131558936;

        public static int h_auto_on = 2131558937;

        public static int h_failed_n = 2131558938;

        public static int h_gallery = 2131558939;

        public static int h_guide = 2131558940;

        public static int h_interrupt = 2131558941;

        public static int h_interrupted = 2131558942;

        public static int h_keep = 2131558943;

        public static int h_last_auto = 2131558944;

        public static int h_nas_down = 2131558945;

        public static int h_pause_btn = 2131558946;

        public static int h_paused_line = 2131558947;

        public static int h_paused_until = 2131558948;

        public static int h_perm_denied = 2131558949;

        public static int h_pregen = 2131558950;

        public static int h_ready = 2131558951;

        public static int h_remove_here = 2131558952;

        public static int h_resume_btn = 2131558953;

        public static int h_resumed = 2131558954;

        public static int h_running = 2131558955;

        public static int h_searching = 2131558956;

        public static int h_sync_now = 2131558957;

        public static int h_trash = 2131558958;

        public static int h_wd_cancel = 2131558959;

        public static int h_wd_done = 2131558960;

        public static int h_wd_text = 2131558961;

        public static int info_btn = 2131558964;

        public static int info_camera = 2131558965;

        public static int info_date = 2131558966;

        public static int info_date_nas = 2131558967;

        public static int info_dims = 2131558968;

        public static int info_duration = 2131558969;

        public static int info_folder = 2131558970;

        public static int info_gps = 2131558971;

        public static int info_loading = 2131558972;

        public static int info_name = 2131558973;

        public static int info_no = 2131558974;

        public static int info_size = 2131558975;

        public static int info_source = 2131558976;

        public static int info_src_nas = 2131558977;

        public static int info_src_phone = 2131558978;

        public static int info_taken = 2131558979;

        public static int info_title = 2131558980;

        public static int info_yes = 2131558981;

        public static int job_delred_queued = 2131558982;

        public static int job_done = 2131558983;

        public static int job_local_queued = 2131558984;

        public static int job_nasonly_queued = 2131558985;

        public static int job_notif_delred = 2131558986;

        public static int job_notif_local = 2131558987;

        public static int job_notif_orig = 2131558988;

        public static int job_notif_trdel = 2131558989;

        public static int job_notif_trrestore = 2131558990;

        public static int job_queued_orig = 2131558991;

        public static int job_queued_trdel = 2131558992;

        public static int job_queued_trrestore = 2131558993;

        public static int l10_dialog_title = 2131558994;

        public static int l10_locked_text = 2131558995;

        public static int l10_locked_title = 2131558996;

        public static int l10_ok = 2131558997;

        public static int l10_over = 2131558998;

        public static int l10_valid_until = 2131558999;

        public static int l10_warn = 2131559000;

        public static int l12_nav_home = 2131559001;

        public static int l5_beta_code = 2131559002;

        public static int l5_beta_hint = 2131559003;

        public static int l5_beta_in = 2131559004;

        public static int l5_beta_ok = 2131559005;

        public static int l5_cancel = 2131559006;

        public static int l5_details = 2131559007;

        public static int l5_details_hint = 2131559008;

        public static int l5_fb_btn = 2131559009;

        public static int l5_fb_card = 2131559010;

        public static int l5_fb_hint = 2131559011;

        public static int l5_fb_log = 2131559012;

        public static int l5_fb_notsent = 2131559013;

        public static int l5_fb_ph = 2131559014;

        public static int l5_fb_send = 2131559015;

        public static int l5_fb_sending = 2131559016;

        public static int l5_fb_sent = 2131559017;

        public static int l5_fb_title = 2131559018;

        public static int l5_kind_bug = 2131559019;

        public static int l5_kind_idea = 2131559020;

        public static int l5_kind_question = 2131559021;

        public static int l5_misc = 2131559022;

        public static int l5_msg_ok = 2131559023;

        public static int l5_news_empty = 2131559024;

        public static int l5_news_later = 2131559025;

        public static int l5_news_now = 2131559026;

        public static int l5_news_phosys = 2131559027;

        public static int l5_news_searching = 2131559028;

        public static int l5_news_title = 2131559029;

        public static int l5_news_title_none = 2131559030;

        public static int l5_news_uptodate = 2131559031;

        public static int l5_notif_channel = 2131559032;

        public static int l5_notif_t1 = 2131559033;

        public static int l5_notif_t2 = 2131559034;

        public static int l5_notif_t3 = 2131559035;

        public static int l5_notif_x1 = 2131559036;

        public static int l5_notif_x2 = 2131559037;

        public static int l5_notif_x3 = 2131559038;

        public static int l5_upd_check = 2131559039;

        public static int l5_upd_checking = 2131559040;

        public static int l5_upd_error = 2131559041;

        public static int l5_upd_found = 2131559042;

        public static int l5_upd_go = 2131559043;

        public static int l5_upd_install = 2131559044;

        public static int l5_upd_news_see = 2131559045;

        public static int l5_upd_none = 2131559046;

        public static int l5_upd_ready = 2131559047;

        public static int l5_upd_unreach = 2131559048;

        public static int leave_discard = 2131559049;

        public static int leave_save = 2131559050;

        public static int leave_stay = 2131559051;

        public static int leave_text = 2131559052;

        public static int leave_title = 2131559053;

        public static int ln_hint = 2131559054;

        public static int ln_open = 2131559055;

        public static int lnk_all_ok = 2131559056;

        public static int lnk_analyze_fail = 2131559057;

        public static int lnk_analyzed = 2131559058;

        public static int lnk_b_analyze = 2131559059;

        public static int lnk_b_delete_all = 2131559060;

        public static int lnk_b_delete_phone = 2131559061;

        public static int lnk_b_export = 2131559062;

        public static int lnk_b_link_files = 2131559063;

        public static int lnk_b_link_versions = 2131559064;

        public static int lnk_b_reanalyze = 2131559065;

        public static int lnk_b_resend = 2131559066;

        public static int lnk_b_restore = 2131559067;

        public static int lnk_b_review = 2131559068;

        public static int lnk_back = 2131559069;

        public static int lnk_bat = 2131559070;

        public static int lnk_bat_plugged = 2131559071;

        public static int lnk_bat_q = 2131559072;

        public static int lnk_c_delete_all = 2131559073;

        public static int lnk_c_delete_phone = 2131559074;

        public static int lnk_compare = 2131559075;

        public static int lnk_d_found = 2131559076;

        public static int lnk_d_missing = 2131559077;

        public static int lnk_d_orphans = 2131559078;

        public static int lnk_d_reduced = 2131559079;

        public static int lnk_d_relink = 2131559080;

        public static int lnk_exp_counts = 2131559081;

        public static int lnk_exp_expected = 2131559082;

        public static int lnk_exp_fail = 2131559083;

        public static int lnk_exp_found = 2131559084;

        public static int lnk_exp_in_trash = 2131559085;

        public static int lnk_exp_missing = 2131559086;

        public static int lnk_exp_no_file = 2131559087;

        public static int lnk_exp_original = 2131559088;

        public static int lnk_exp_orphans = 2131559089;

        public static int lnk_exp_reduced = 2131559090;

        public static int lnk_exp_relink = 2131559091;

        public static int lnk_exp_saved = 2131559092;

        public static int lnk_exp_title = 2131559093;

        public static int lnk_f_attempts = 2131559094;

        public static int lnk_f_clear = 2131559095;

        public static int lnk_f_clear_btn = 2131559096;

        public static int lnk_f_clear_text = 2131559097;

        public static int lnk_f_clear_title = 2131559098;

        public static int lnk_f_folder = 2131559099;

        public static int lnk_f_intro = 2131559100;

        public static int lnk_f_keep_btn = 2131559101;

        public static int lnk_f_keep_text = 2131559102;

        public static int lnk_f_keep_title = 2131559103;

        public static int lnk_f_nas_down = 2131559104;

        public static int lnk_f_none = 2131559105;

        public static int lnk_f_retry = 2131559106;

        public static int lnk_f_started = 2131559107;

        public static int lnk_f_title = 2131559108;

        public static int lnk_f_yes = 2131559109;

        public static int lnk_h_missing = 2131559110;

        public static int lnk_h_orphans = 2131559111;

        public static int lnk_h_reduced = 2131559112;

        public static int lnk_hdr_dev = 2131559113;

        public static int lnk_hdr_settings = 2131559114;

        public static int lnk_intro = 2131559115;

        public static int lnk_l_all = 2131559116;

        public static int lnk_l_empty_day = 2131559117;

        public static int lnk_l_empty_filter = 2131559118;

        public static int lnk_l_empty_none = 2131559119;

        public static int lnk_l_errors = 2131559120;

        public static int lnk_l_hide_head = 2131559121;

        public static int lnk_l_none = 2131559122;

        public static int lnk_l_refresh = 2131559123;

        public static int lnk_l_search = 2131559124;

        public static int lnk_l_show_head = 2131559125;

        public static int lnk_l_shown = 2131559126;

        public static int lnk_l_title = 2131559127;

        public static int lnk_l_today = 2131559128;

        public static int lnk_l_warns = 2131559129;

        public static int lnk_log_analyze = 2131559130;

        public static int lnk_log_deleted_all = 2131559131;

        public static int lnk_log_linked = 2131559132;

        public static int lnk_log_orph_deleted = 2131559133;

        public static int lnk_log_relinked = 2131559134;

        public static int lnk_log_resend = 2131559135;

        public static int lnk_log_restored = 2131559136;

        public static int lnk_main_dev = 2131559137;

        public static int lnk_msg_cancel_some = 2131559138;

        public static int lnk_msg_deleted_all = 2131559139;

        public static int lnk_msg_failures = 2131559140;

        public static int lnk_msg_linked = 2131559141;

        public static int lnk_msg_orph_cancel = 2131559142;

        public static int lnk_msg_orph_deleted = 2131559143;

        public static int lnk_msg_relinked = 2131559144;

        public static int lnk_msg_resend = 2131559145;

        public static int lnk_msg_restored = 2131559146;

        public static int lnk_name_err = 2131559147;

        public static int lnk_nas_down = 2131559148;

        public static int lnk_nas_empty = 2131559149;

        public static int lnk_nas_primary = 2131559150;

        public static int lnk_nas_secondary = 2131559151;

        public static int lnk_nas_untested = 2131559152;

        public static int lnk_net_mobile = 2131559153;

        public static int lnk_net_none = 2131559154;

        public static int lnk_net_other = 2131559155;

        public static int lnk_net_q = 2131559156;

        public static int lnk_net_unknown = 2131559157;

        public static int lnk_no = 2131559158;

        public static int lnk_read_nas = 2131559159;

        public static int lnk_read_phone = 2131559160;

        public static int lnk_rv_all_folders = 2131559161;

        public static int lnk_rv_all_years = 2131559162;

        public static int lnk_rv_btn_n = 2131559163;

        public static int lnk_rv_by_name = 2131559164;

        public static int lnk_rv_check_shown = 2131559165;

        public static int lnk_rv_close = 2131559166;

        public static int lnk_rv_confirm_title = 2131559167;

        public static int lnk_rv_counts = 2131559168;

        public static int lnk_rv_folder = 2131559169;

        public static int lnk_rv_folder_x = 2131559170;

        public static int lnk_rv_oldest = 2131559171;

        public static int lnk_rv_only_trash = 2131559172;

        public static int lnk_rv_recent = 2131559173;

        public static int lnk_rv_sort = 2131559174;

        public static int lnk_rv_trash_badge = 2131559175;

        public static int lnk_rv_uncheck_shown = 2131559176;

        public static int lnk_rv_year = 2131559177;

        public static int lnk_rv_year_x = 2131559178;

        public static int lnk_s_found = 2131559179;

        public static int lnk_s_missing = 2131559180;

        public static int lnk_s_orphans = 2131559181;

        public static int lnk_s_reduced = 2131559182;

        public static int lnk_s_relink = 2131559183;

        public static int lnk_snapshot = 2131559184;

        public static int lnk_sum = 2131559185;

        public static int lnk_sum_none = 2131559186;

        public static int lnk_sz_b = 2131559187;

        public static int lnk_sz_gb = 2131559188;

        public static int lnk_sz_kb = 2131559189;

        public static int lnk_sz_mb = 2131559190;

        public static int lnk_t_missing = 2131559191;

        public static int lnk_t_orphans = 2131559192;

        public static int lnk_t_reduced = 2131559193;

        public static int lnk_title = 2131559194;

        public static int lnk_x_fail = 2131559195;

        public static int lnk_x_no_file = 2131559196;

        public static int lnk_x_saved = 2131559197;

        public static int lnk_yes = 2131559198;

        public static int log_d_move = 2131559199;

        public static int log_d_reduced = 2131559200;

        public static int log_d_share = 2131559201;

        public static int log_d_share_del = 2131559202;

        public static int log_d_trash = 2131559203;

        public static int log_level_reverted = 2131559204;

        public static int mem_channel = 2131559272;

        public static int mem_chosen = 2131559273;

        public static int mem_later = 2131559274;

        public static int mem_none = 2131559275;

        public static int mem_notif_title = 2131559276;

        public static int mem_see = 2131559277;

        public static int mem_setting_n = 2131559278;

        public static int mem_setting_off = 2131559279;

        public static int mem_setting_text = 2131559280;

        public static int mem_setting_title = 2131559281;

        public static int mem_summary = 2131559282;

        public static int mem_title = 2131559283;

        public static int mem_today = 2131559284;

        public static int mem_year = 2131559285;

        public static int mig_error = 2131559286;

        public static int nasdir_btn = 2131559287;

        public static int nasdir_fail = 2131559288;

        public static int nasdir_hint = 2131559289;

        public static int nasdir_new = 2131559290;

        public static int nasdir_ok = 2131559291;

        public static int nasdir_same = 2131559292;

        public static int nasdir_title = 2131559293;

        public static int nasdir_trash_fail = 2131559294;

        public static int p_12h = 2131559297;

        public static int p_1h = 2131559298;

        public static int p_24h = 2131559299;

        public static int p_30m = 2131559300;

        public static int p_3h = 2131559301;

        public static int p_custom = 2131559302;

        public static int p_custom_btn = 2131559303;

        public static int p_text = 2131559304;

        public static int p_title = 2131559305;

        public static int pr_7days = 2131559306;

        public static int pr_calendar = 2131559307;

        public static int pr_error = 2131559308;

        public static int pr_folder_btn = 2131559309;

        public static int pr_found = 2131559310;

        public static int pr_from = 2131559311;

        public static int pr_hours = 2131559312;

        public static int pr_hours_bad = 2131559313;

        public static int pr_intro = 2131559314;

        public static int pr_loading = 2131559315;

        public static int pr_no_perm = 2131559316;

        public static int pr_none = 2131559317;

        public static int pr_note = 2131559318;

        public static int pr_ok = 2131559319;

        public static int pr_period_one = 2131559320;

        public static int pr_period_range = 2131559321;

        public static int pr_phone_unreadable = 2131559322;

        public static int pr_refresh = 2131559323;

        public static int pr_title = 2131559324;

        public static int pr_to = 2131559325;

        public static int pr_today = 2131559326;

        public static int pr_yesterday = 2131559327;

        public static int ra_btn = 2131559328;

        public static int ra_confirm_text = 2131559329;

        public static int ra_confirm_title = 2131559330;

        public static int ra_desc = 2131559331;

        public static int ra_title = 2131559332;

        public static int ready_keep = 2131559335;

        public static int ready_kept_n = 2131559336;

        public static int ready_remove = 2131559337;

        public static int ready_review_body = 2131559338;

        public static int ready_review_btn = 2131559339;

        public static int ready_review_title = 2131559340;

        public static int ren_done = 2131559341;

        public static int ren_done_slow = 2131559342;

        public static int restore_done = 2131559343;

        public static int restore_errors = 2131559344;

        public static int restore_go = 2131559345;

        public static int restore_hot = 2131559346;

        public static int restore_log_resume = 2131559347;

        public static int restore_log_wait = 2131559348;

        public static int restore_metered_text = 2131559349;

        public static int restore_metered_title = 2131559350;

        public static int restore_nonas = 2131559351;

        public static int restore_notif = 2131559352;

        public static int restore_partial = 2131559353;

        public static int restore_queued = 2131559354;

        public static int restore_running = 2131559355;

        public static int restore_starting = 2131559356;

        public static int restore_stop = 2131559357;

        public static int restore_stopped = 2131559358;

        public static int restore_waiting = 2131559359;

        public static int restore_waiting_bat = 2131559360;

        public static int restore_widget = 2131559361;

        public static int rev_back = 2131559362;

        public static int rev_folder_now = 2131559363;

        public static int rev_folder_row = 2131559364;

        public static int rev_folders_title = 2131559365;

        public static int review_body = 2131559366;

        public static int review_btn = 2131559367;

        public static int review_defer = 2131559368;

        public static int review_empty = 2131559369;

        public static int review_exp_elsewhere = 2131559370;

        public static int review_exp_kept = 2131559371;

        public static int review_exp_nas = 2131559372;

        public static int review_exp_reset = 2131559373;

        public static int review_exp_text = 2131559374;

        public static int review_exp_title = 2131559375;

        public static int review_hint = 2131559376;

        public static int review_keep = 2131559377;

        public static int review_kept_n = 2131559378;

        public static int review_none_elsewhere = 2131559379;

        public static int review_title = 2131559380;

        public static int review_trash = 2131559381;

        public static int review_trash_body = 2131559382;

        public static int review_trash_title = 2131559383;

        public static int review_trash_yes = 2131559384;

        public static int rule_log_inherited = 2131559385;

        public static int rule_log_none = 2131559386;

        public static int rule_log_own = 2131559387;

        public static int s_allow_media = 2131559388;

        public static int s_android_settings = 2131559389;

        public static int s_approve = 2131559390;

        public static int s_auto = 2131559391;

        public static int s_auto_hint = 2131559392;

        public static int s_auto_title = 2131559393;

        public static int s_back = 2131559394;

        public static int s_base_url_ph = 2131559821;

        public static int s_bat20 = 2131559395;

        public static int s_bg_allow = 2131559396;

        public static int s_bg_ok = 2131559397;

        public static int s_bg_warn = 2131559398;

        public static int s_cert_approved = 2131559399;

        public static int s_cert_compare = 2131559400;

        public static int s_cert_fp = 2131559401;

        public static int s_cert_title = 2131559402;

        public static int s_charging = 2131559403;

        public static int s_dark = 2131559404;

        public static int s_delay = 2131559405;

        public static int s_delete_received = 2131559406;

        public static int s_deleting = 2131559407;

        public static int s_device_hint = 2131559408;

        public static int s_device_name = 2131559409;

        public static int s_dot_checking = 2131559410;

        public static int s_dot_error = 2131559411;

        public static int s_dot_modified = 2131559412;

        public static int s_dot_none = 2131559413;

        public static int s_expert_corner = 2131559414;

        public static int s_folder_nav = 2131559415;

        public static int s_folders = 2131559416;

        public static int s_folders_hint = 2131559417;

        public static int s_forget_cert = 2131559418;

        public static int s_full_url_hint = 2131559822;

        public static int s_gal_display = 2131559419;

        public static int s_hide = 2131559420;

        public static int s_jpeg = 2131559421;

        public static int s_keep_files = 2131559422;

        public static int s_lang_auto = 2131559423;

        public static int s_lang_experimental = 2131559424;

        public static int s_lang_hint = 2131559425;

        public static int s_light = 2131559426;

        public static int s_log_level_1 = 2131559427;

        public static int s_log_level_2 = 2131559428;

        public static int s_log_level_3 = 2131559429;

        public static int s_log_level_4 = 2131559430;

        public static int s_log_level_hint = 2131559431;

        public static int s_log_level_title = 2131559432;

        public static int s_max_side = 2131559433;

        public static int s_mode = 2131559434;

        public static int s_mode_expert = 2131559435;

        public static int s_mode_expert_desc = 2131559436;

        public static int s_mode_simple = 2131559437;

        public static int s_mode_simple_desc = 2131559438;

        public static int s_nas_conn = 2131559439;

        public static int s_nas_unreachable = 2131559440;

        public static int s_notif = 2131559441;

        public static int s_password = 2131559442;

        public static int s_pwd_change = 2131559443;

        public static int s_quiet = 2131559444;

        public static int s_quiet_clear = 2131559445;

        public static int s_quiet_from = 2131559446;

        public static int s_quiet_hint = 2131559447;

        public static int s_quiet_to = 2131559448;

        public static int s_recv = 2131559449;

        public static int s_recv_check = 2131559450;

        public static int s_recv_resumed = 2131559451;

        public static int s_recv_stopped = 2131559452;

        public static int s_reduce_auto = 2131559453;

        public static int s_reduce_note = 2131559454;

        public static int s_reduce_off = 2131559455;

        public static int s_reduce_on = 2131559456;

        public static int s_reduced = 2131559457;

        public static int s_refuse = 2131559458;

        public static int s_show = 2131559459;

        public static int s_stop_body = 2131559460;

        public static int s_stop_deleted = 2131559461;

        public static int s_stop_done_all = 2131559462;

        public static int s_stop_kept = 2131559463;

        public static int s_stop_partial = 2131559464;

        public static int s_stop_title = 2131559465;

        public static int s_sync_https_needed = 2131559466;

        public static int s_sync_lvl0 = 2131559467;

        public static int s_sync_lvl0_name = 2131559468;

        public static int s_sync_lvl1 = 2131559469;

        public static int s_sync_lvl1_name = 2131559470;

        public static int s_sync_lvl2 = 2131559471;

        public static int s_sync_lvl2_name = 2131559472;

        public static int s_sync_lvl3 = 2131559473;

        public static int s_sync_lvl3_name = 2131559474;

        public static int s_test_btn = 2131559475;

        public static int s_testing = 2131559476;

        public static int s_url = 2131559477;

        public static int s_user = 2131559478;

        public static int s_video_ask = 2131559479;

        public static int s_video_default = 2131559480;

        public static int s_video_hint = 2131559481;

        public static int s_video_none = 2131559482;

        public static int s_video_pick = 2131559483;

        public static int s_video_pick_title = 2131559484;

        public static int s_video_side = 2131559485;

        public static int s_vpn_android = 2131559486;

        public static int s_vpn_hint = 2131559487;

        public static int s_vpn_title = 2131559488;

        public static int s_when = 2131559489;

        public static int sel_more = 2131559490;

        public static int set_sec_look = 2131559492;

        public static int set_sec_recv = 2131559493;

        public static int set_sec_sync = 2131559494;

        public static int shr_files = 2131559495;

        public static int shr_from_label = 2131559496;

        public static int shr_intro = 2131559497;

        public static int shr_mine_title = 2131559498;

        public static int shr_none_mine = 2131559499;

        public static int shr_none_recv = 2131559500;

        public static int shr_open = 2131559501;

        public static int shr_recv_title = 2131559502;

        public static int shr_root_label = 2131559503;

        public static int shr_rule = 2131559504;

        public static int shr_tab = 2131559505;

        public static int shr_to = 2131559506;

        public static int shr_to_all = 2131559507;

        public static int sp_eta = 2131559509;

        public static int sync_start = 2131559515;

        public static int sync_stop = 2131559516;

        public static int sync_stop_short = 2131559517;

        public static int sync_stopped = 2131559518;

        public static int todo_copies = 2131559521;

        public static int todo_failures = 2131559522;

        public static int todo_later = 2131559523;

        public static int todo_n_copies = 2131559524;

        public static int todo_n_failures = 2131559525;

        public static int todo_n_ready = 2131559526;

        public static int todo_n_trashed = 2131559527;

        public static int todo_notif = 2131559528;

        public static int todo_ready = 2131559529;

        public static int todo_see = 2131559530;

        public static int todo_title = 2131559531;

        public static int todo_trashed = 2131559532;

        public static int trash_all = 2131559535;

        public static int trash_confirm_many = 2131559536;

        public static int trash_confirm_one = 2131559537;

        public static int trash_confirm_title = 2131559538;

        public static int trash_dates_fmt = 2131559539;

        public static int trash_dates_unknown = 2131559540;

        public static int trash_dates_unreadable = 2131559541;

        public static int trash_delete = 2131559542;

        public static int trash_delete_forever = 2131559543;

        public static int trash_empty = 2131559544;

        public static int trash_err_code = 2131559545;

        public static int trash_err_create_reduced = 2131559546;

        public static int trash_err_create_video = 2131559547;

        public static int trash_err_empty = 2131559548;

        public static int trash_err_exists_dest = 2131559549;

        public static int trash_err_exists_nas = 2131559550;

        public static int trash_err_generic = 2131559551;

        public static int trash_err_gone = 2131559552;

        public static int trash_err_incomplete = 2131559553;

        public static int trash_err_missing = 2131559554;

        public static int trash_err_unreachable = 2131559555;

        public static int trash_err_video_convert = 2131559556;

        public static int trash_err_video_empty = 2131559557;

        public static int trash_file_unreadable = 2131559558;

        public static int trash_info = 2131559559;

        public static int trash_invert = 2131559560;

        public static int trash_item_info = 2131559561;

        public static int trash_loading = 2131559562;

        public static int trash_none = 2131559563;

        public static int trash_other_device = 2131559564;

        public static int trash_purge_btn = 2131559565;

        public static int trash_purge_done = 2131559566;

        public static int trash_purge_error = 2131559567;

        public static int trash_purge_failed = 2131559568;

        public static int trash_purge_none = 2131559569;

        public static int trash_purge_searching = 2131559570;

        public static int trash_read_fail = 2131559571;

        public static int trash_receiving = 2131559572;

        public static int trash_restore = 2131559573;

        public static int trash_selected = 2131559574;

        public static int trash_title = 2131559575;

        public static int ui_addr2_host = 2131559576;

        public static int ui_addr2_https = 2131559577;

        public static int ui_addr2_intro = 2131559578;

        public static int ui_addr2_none = 2131559579;

        public static int ui_addr2_port = 2131559580;

        public static int ui_addr2_result = 2131559581;

        public static int ui_addr2_title = 2131559582;

        public static int ui_addr_active = 2131559583;

        public static int ui_addr_primary = 2131559584;

        public static int ui_addr_secondary = 2131559585;

        public static int ui_analyze = 2131559586;

        public static int ui_and_n_more = 2131559587;

        public static int ui_apply = 2131559588;

        public static int ui_back_settings = 2131559589;

        public static int ui_chan_progress = 2131559590;

        public static int ui_chan_quiet_progress = 2131559591;

        public static int ui_chan_quiet_result = 2131559592;

        public static int ui_chan_result = 2131559593;

        public static int ui_clean_btn = 2131559594;

        public static int ui_cleaning = 2131559595;

        public static int ui_connected = 2131559596;

        public static int ui_connected_secondary = 2131559597;

        public static int ui_count_favs = 2131559598;

        public static int ui_counting = 2131559599;

        public static int ui_delete = 2131559600;

        public static int ui_dup_cancelled = 2131559601;

        public static int ui_dup_done_ok = 2131559602;

        public static int ui_dup_removed = 2131559603;

        public static int ui_dup_text = 2131559604;

        public static int ui_dup_title = 2131559605;

        public static int ui_dups_btn = 2131559606;

        public static int ui_dups_found = 2131559607;

        public static int ui_dups_intro = 2131559608;

        public static int ui_expert_blocked = 2131559609;

        public static int ui_expert_intro = 2131559610;

        public static int ui_expert_title = 2131559611;

        public static int ui_failed_msg = 2131559612;

        public static int ui_fav_apply_btn = 2131559613;

        public static int ui_fav_apply_text = 2131559614;

        public static int ui_fav_apply_title = 2131559615;

        public static int ui_fav_cancelled = 2131559616;

        public static int ui_fav_done = 2131559617;

        public static int ui_fav_nothing = 2131559618;

        public static int ui_favs_text = 2131559619;

        public static int ui_favs_title = 2131559620;

        public static int ui_later_check = 2131559621;

        public static int ui_later_note = 2131559622;

        public static int ui_links_text = 2131559623;

        public static int ui_links_title = 2131559624;

        public static int ui_log_copied = 2131559625;

        public static int ui_log_copy_btn = 2131559626;

        public static int ui_log_download = 2131559627;

        public static int ui_log_intro = 2131559628;

        public static int ui_log_no_app = 2131559629;

        public static int ui_log_open_btn = 2131559630;

        public static int ui_log_open_with = 2131559631;

        public static int ui_log_sending = 2131559632;

        public static int ui_log_title = 2131559633;

        public static int ui_nasonly_text = 2131559634;

        public static int ui_nasonly_title = 2131559635;

        public static int ui_net_events = 2131559636;

        public static int ui_net_none = 2131559637;

        public static int ui_no_dups = 2131559638;

        public static int ui_no_response = 2131559639;

        public static int ui_pregen_check = 2131559640;

        public static int ui_pregen_last = 2131559641;

        public static int ui_pregen_none = 2131559642;

        public static int ui_pregen_note = 2131559643;

        public static int ui_pregen_ready = 2131559644;

        public static int ui_push_intro = 2131559645;

        public static int ui_push_reset_btn = 2131559646;

        public static int ui_push_title = 2131559647;

        public static int ui_rdel_check = 2131559648;

        public static int ui_rdel_text = 2131559649;

        public static int ui_rdel_title = 2131559650;

        public static int ui_recent_none = 2131559651;

        public static int ui_recent_title = 2131559652;

        public static int ui_repub_btn = 2131559653;

        public static int ui_repub_intro = 2131559654;

        public static int ui_reset_btn = 2131559655;

        public static int ui_reset_cancelled = 2131559656;

        public static int ui_reset_done = 2131559657;

        public static int ui_reset_removed = 2131559658;

        public static int ui_reset_running = 2131559659;

        public static int ui_reset_text = 2131559660;

        public static int ui_reset_title = 2131559661;

        public static int ui_responds = 2131559662;

        public static int ui_search_failed = 2131559663;

        public static int ui_searching = 2131559664;

        public static int ui_searching_short = 2131559665;

        public static int ui_show_all = 2131559666;

        public static int ui_stats_thumbs = 2131559667;

        public static int ui_stats_timings = 2131559668;

        public static int ui_stats_title = 2131559669;

        public static int ui_task_delayed = 2131559670;

        public static int ui_task_new = 2131559671;

        public static int ui_task_none = 2131559672;

        public static int ui_task_periodic = 2131559673;

        public static int ui_tasks = 2131559674;

        public static int ui_test_btn = 2131559675;

        public static int ui_test_note = 2131559676;

        public static int ui_test_primary = 2131559677;

        public static int ui_test_running = 2131559678;

        public static int ui_test_secondary = 2131559679;

        public static int ui_tether = 2131559680;

        public static int ui_tether_hint = 2131559681;

        public static int ui_thumbs_intro = 2131559682;

        public static int ui_thumbs_title = 2131559683;

        public static int ui_uploading = 2131559684;

        public static int ui_version = 2131559685;

        public static int ui_version_unknown = 2131559686;

        public static int ui_view_log = 2131559687;

        public static int ui_w_active = 2131559688;

        public static int ui_w_already = 2131559689;

        public static int ui_w_auto_disabled = 2131559690;

        public static int ui_w_auto_off = 2131559691;

        public static int ui_w_fail_many = 2131559692;

        public static int ui_w_fail_one = 2131559693;

        public static int ui_w_failed_many = 2131559694;

        public static int ui_w_failed_one = 2131559695;

        public static int ui_w_last = 2131559696;

        public static int ui_w_last_none = 2131559697;

        public static int ui_w_nas_down = 2131559698;

        public static int ui_w_nas_err = 2131559699;

        public static int ui_w_nas_none = 2131559700;

        public static int ui_w_nas_ok = 2131559701;

        public static int ui_w_no_fail = 2131559702;

        public static int ui_w_pause = 2131559703;

        public static int ui_w_pause_until = 2131559704;

        public static int ui_w_paused_until = 2131559705;

        public static int ui_w_resume = 2131559706;

        public static int ui_w_running = 2131559707;

        public static int ui_w_sync = 2131559708;

        public static int ui_w_sync_busy = 2131559709;

        public static int ui_w_uptodate = 2131559710;

        public static int ui_wait_retry = 2131559711;

        public static int undo_cancel = 2131559712;

        public static int undo_pending = 2131559713;

        public static int undo_save = 2131559714;

        public static int v3_close = 2131559715;

        public static int v3_count = 2131559716;

        public static int v3_empty = 2131559717;

        public static int v3_found = 2131559718;

        public static int v3_installed = 2131559719;

        public static int v3_lot = 2131559720;

        public static int v3_open = 2131559721;

        public static int v3_search = 2131559722;

        public static int v3_settings = 2131559723;

        public static int v3_test = 2131559724;

        public static int v3_title = 2131559725;

        public static int w0_allow = 2131559726;

        public static int w0_grant = 2131559823;

        public static int w0_intro = 2131559727;

        public static int w0_later = 2131559728;

        public static int w0_localnet = 2131559729;

        public static int w0_ok = 2131559730;

        public static int w0_title = 2131559731;

        public static int w0_why = 2131559732;

        public static int w1_cert_expired_msg = 2131559824;

        public static int w1_cert_text = 2131559825;

        public static int w1_cert_title = 2131559826;

        public static int w1_cert_trust = 2131559827;

        public static int w1_cert_untrusted = 2131559828;

        public static int w1_connected = 2131559829;

        public static int w1_creds_saved = 2131559830;

        public static int w1_help = 2131559733;

        public static int w1_help_text = 2131559831;

        public static int w1_help_title = 2131559734;

        public static int w1_hide = 2131559832;

        public static int w1_intro = 2131559735;

        public static int w1_ok = 2131559736;

        public static int w1_password = 2131559833;

        public static int w1_password_saved = 2131559834;

        public static int w1_pwd_saved = 2131559737;

        public static int w1_show = 2131559835;

        public static int w1_test = 2131559836;

        public static int w1_title = 2131559738;

        public static int w1_unreachable = 2131559837;

        public static int w1_url = 2131559838;

        public static int w1_user = 2131559839;

        public static int w2_folders = 2131559739;

        public static int w2_folders_hint = 2131559740;

        public static int w2_grant = 2131559840;

        public static int w2_intro = 2131559741;

        public static int w2_name = 2131559841;

        public static int w2_name_hint = 2131559842;

        public static int w2_need_perm = 2131559742;

        public static int w2_title = 2131559743;

        public static int w3_battery = 2131559744;

        public static int w3_battery_title = 2131559745;

        public static int w3_everywhere = 2131559746;

        public static int w3_fix = 2131559843;

        public static int w3_intro = 2131559747;

        public static int w3_more = 2131559748;

        public static int w3_off = 2131559749;

        public static int w3_title = 2131559750;

        public static int w3_wifi = 2131559751;

        public static int w4_change = 2131559752;

        public static int w4_expert = 2131559753;

        public static int w4_expert_d = 2131559754;

        public static int w4_intro = 2131559755;

        public static int w4_simple = 2131559756;

        public static int w4_simple_d = 2131559757;

        public static int w4_title = 2131559758;

        public static int w5_home = 2131559759;

        public static int w5_intro = 2131559760;

        public static int w5_no_nas = 2131559761;

        public static int w5_no_perm = 2131559762;

        public static int w5_outro = 2131559763;

        public static int w5_sync = 2131559764;

        public static int w5_title = 2131559765;

        public static int w_back = 2131559766;

        public static int w_cancel = 2131559844;

        public static int w_done = 2131559845;

        public static int w_next = 2131559767;

        public static int w_ok = 2131559846;

        public static int w_relaunch = 2131559768;

        public static int w_say_0 = 2131559769;

        public static int w_say_1 = 2131559770;

        public static int w_say_2 = 2131559771;

        public static int w_say_3 = 2131559772;

        public static int w_say_4 = 2131559773;

        public static int w_say_5 = 2131559774;

        public static int w_say_nas_err = 2131559775;

        public static int w_say_nas_ok = 2131559776;

        public static int w_say_nas_wait = 2131559777;

        public static int w_skip = 2131559778;

        public static int w_step_of = 2131559779;

        public static int w_sync_now = 2131559847;

        public static int widget_large_desc = 2131559780;

        public static int widget_small_desc = 2131559781;

        public static int wipe_all_user = 2131559782;

        public static int wipe_btn = 2131559783;

        public static int wipe_checking = 2131559784;

        public static int wipe_close = 2131559785;

        public static int wipe_confirm_app = 2131559786;

        public static int wipe_confirm_perm = 2131559787;

        public static int wipe_confirm_title = 2131559788;

        public static int wipe_confirm_trash = 2131559789;

        public static int wipe_continue = 2131559790;

        public static int wipe_counts = 2131559791;

        public static int wipe_counts_failed = 2131559792;

        public static int wipe_counts_loading = 2131559793;

        public static int wipe_desc = 2131559794;

        public static int wipe_done_perm = 2131559795;

        public static int wipe_done_title = 2131559796;

        public static int wipe_done_trash = 2131559797;

        public static int wipe_errors = 2131559798;

        public static int wipe_mode_perm = 2131559799;

        public static int wipe_mode_title = 2131559800;

        public static int wipe_mode_trash = 2131559801;

        public static int wipe_no_device = 2131559802;

        public static int wipe_opt_intro = 2131559803;

        public static int wipe_opt_title = 2131559804;

        public static int wipe_pwd_bad = 2131559805;

        public static int wipe_pwd_label = 2131559806;

        public static int wipe_pwd_nas_bad = 2131559807;

        public static int wipe_run = 2131559808;

        public static int wipe_running = 2131559809;

        public static int wipe_shares = 2131559810;

        public static int wipe_stopping = 2131559811;

        public static int wipe_summary = 2131559812;

        public static int wipe_title = 2131559813;

        public static int wipe_valid_msg = 2131559814;

        public static int wipe_valid_title = 2131559815;

        public static int wipe_word = 2131559816;

        public static int wipe_word_label = 2131559817;

        public static int wipe_working = 2131559818;
    }
    public static final class style {
        private style() {}

        public static int Theme_Photosynthesis = 2131623945;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;

        public static int data_extraction_rules = 2131755009;

        public static int file_paths = 2131755010;

        public static int update_paths = 2131755011;

        public static int widget_large_info = 2131755012;

        public static int widget_small_info = 2131755013;
    }
}
