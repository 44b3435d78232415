package net.evrorex.etube;

/** Application resource ids. Mirrors what aapt generates from res/. */
public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int teal_200 = 2131034857;
        public static int white = 2131034863;
        public static int purple_200 = 2131034842;
        public static int teal_700 = 2131034858;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689504;

        public static int nothing_playing = 2131689749;
        public static int tuning = 2131689809;
        public static int tuning_strength = 2131689813;

        public static int if_hint = 2131689568;
        public static int intermediate_frequency = 2131689572;
        public static int modulation_depth = 2131689671;
        public static int frequency = 2131689565;
        public static int stream_url = 2131689796;

        public static int radio_setup = 2131689762;
        public static int carrier_footer = 2131689524;
        public static int carrier_now = 2131689525;
        public static int modulation_footer = 2131689672;
        public static int tuning_off = 2131689812;

        public static int no_stations_yet = 2131689742;

        public static int below_if = 2131689508;
        public static int below_format = 2131689507;
        public static int above_format = 2131689499;
        public static int above_if = 2131689500;

        public static int delete = 2131689536;
        public static int save = 2131689776;
        public static int cancel = 2131689523;
        public static int edit = 2131689550;
        public static int done = 2131689548;
        public static int ready = 2131689765;

        public static int reset_done_message = 2131689771;
        public static int reset_message = 2131689774;
        public static int reset_title = 2131689775;
        public static int reset_failed_message = 2131689773;

        public static int reset_failed = 2131689772;
        public static int not_on_dial = 2131689747;
        public static int reset = 2131689769;

        public static int no_wifi = 2131689745;
        public static int no_wifi_message = 2131689746;
        public static int tab_info = 2131689799;
        public static int tab_settings = 2131689801;
        public static int dial_not_detected = 2131689545;

        public static int dial = 2131689544;
        public static int device = 2131689542;
        public static int dial_position = 2131689546;
        public static int dial_position_hint = 2131689547;
        public static int station_number = 2131689792;

        public static int achieved_value = 2131689501;
        public static int add_station = 2131689502;
        public static int assign_success = 2131689506;
        public static int between_stations = 2131689509;
        public static int connecting = 2131689532;
        public static int custom = 2131689533;
        public static int demo = 2131689537;
        public static int demo_knob_caption = 2131689538;
        public static int demo_reset_done = 2131689539;
        public static int demo_reset_message = 2131689540;
        public static int demo_tuning_knob = 2131689541;
        public static int device_name = 2131689543;
        public static int edit_station = 2131689551;
        public static int end_demo = 2131689552;
        public static int error_generic = 2131689554;
        public static int error_no_dial = 2131689556;
        public static int error_rejected = 2131689557;
        public static int error_too_close = 2131689558;
        public static int error_unreachable = 2131689559;
        public static int factory_reset = 2131689563;
        public static int firmware_update = 2131689564;
        public static int if_range = 2131689569;
        public static int loading_stations = 2131689574;
        public static int model_firmware_format = 2131689670;
        public static int name = 2131689735;
        public static int no_network = 2131689737;
        public static int no_network_message = 2131689738;
        public static int no_radios = 2131689739;
        public static int no_radios_message = 2131689740;
        public static int no_results_search = 2131689741;
        public static int no_tuning_dial = 2131689743;
        public static int no_tuning_dial_message = 2131689744;
        public static int now_playing = 2131689750;
        public static int ok = 2131689751;
        public static int preset_fallback = 2131689757;
        public static int privacy_policy = 2131689758;
        public static int radio_browser_credit = 2131689759;
        public static int radio_browser_description = 2131689760;
        public static int radio_browser_link = 2131689761;
        public static int remove_from_dial = 2131689766;
        public static int rename = 2131689767;
        public static int rename_radio = 2131689768;
        public static int reset_complete = 2131689770;
        public static int saved_on_radio = 2131689777;
        public static int search_min_chars = 2131689779;
        public static int search_stations = 2131689780;
        public static int searching_message = 2131689782;
        public static int searching_radios = 2131689783;
        public static int station_search = 2131689793;
        public static int stations = 2131689794;
        public static int tab_radios = 2131689800;
        public static int terms_of_use = 2131689803;
        public static int try_demo = 2131689806;
        public static int tune_down = 2131689807;
        public static int tune_up = 2131689808;
        public static int tuning_empty_explanation = 2131689810;
        public static int tuning_instruction = 2131689811;
        public static int unassign_success = 2131689814;
        public static int unknown_model = 2131689815;
        public static int update = 2131689816;
        public static int update_confirm = 2131689817;
        public static int update_failed = 2131689818;
        public static int update_failed_message = 2131689819;
        public static int update_to = 2131689820;
        public static int updating_firmware = 2131689821;
        public static int version_format = 2131689822;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {}
    }

    public static final class style {
        public static int Theme_ETube = 2131755564;

        private style() {}
    }

    private R() {}
}
