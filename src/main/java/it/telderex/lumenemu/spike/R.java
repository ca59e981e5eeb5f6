package it.telderex.lumenemu.spike;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int rom_copy_completed_title = 0x7f020001;
        public static int rom_direct_access_denied = 0x7f020002;
        public static int rom_direct_access_message = 0x7f020003;
        public static int rom_direct_access_settings = 0x7f020004;
        public static int rom_direct_access_title = 0x7f020005;
        public static int rom_direct_checking = 0x7f020006;
        public static int rom_direct_reading = 0x7f020007;
        public static int rom_direct_settings_description = 0x7f020008;
        public static int rom_direct_unavailable_description = 0x7f020009;
        public static int rom_folder_already_in_use = 0x7f02000a;
        public static int rom_folder_choose = 0x7f02000b;
        public static int rom_folder_reselection_message = 0x7f02000c;
        public static int rom_folder_reselection_title = 0x7f02000d;
        public static int rom_move_action = 0x7f02000e;
        public static int rom_move_already_present = 0x7f02000f;
        public static int rom_move_at_least = 0x7f020010;
        public static int rom_move_calculating = 0x7f020011;
        public static int rom_move_cancel = 0x7f020012;
        public static int rom_move_cancel_permanently = 0x7f020013;
        public static int rom_move_cancel_permanently_message = 0x7f020014;
        public static int rom_move_cancellation_pending_message = 0x7f020015;
        public static int rom_move_cancelled_permanently = 0x7f020016;
        public static int rom_move_cancelling_message = 0x7f020017;
        public static int rom_move_cancelling_title = 0x7f020018;
        public static int rom_move_checking = 0x7f020019;
        public static int rom_move_choose_games = 0x7f02001a;
        public static int rom_move_choose_title = 0x7f02001b;
        public static int rom_move_close = 0x7f02001c;
        public static int rom_move_complete = 0x7f02001d;
        public static int rom_move_completed_title = 0x7f02001e;
        public static int rom_move_confirm_title = 0x7f02001f;
        public static int rom_move_confirmation_body = 0x7f020020;
        public static int rom_move_confirmation_summary = 0x7f020021;
        public static int rom_move_continue = 0x7f020022;
        public static int rom_move_copy_action = 0x7f020023;
        public static int rom_move_copy_complete = 0x7f020024;
        public static int rom_move_delete_sources = 0x7f020025;
        public static int rom_move_delete_sources_details = 0x7f020026;
        public static int rom_move_finalizing_message = 0x7f020027;
        public static int rom_move_finding = 0x7f020028;
        public static int rom_move_incomplete_details_action = 0x7f020029;
        public static int rom_move_incomplete_message = 0x7f02002a;
        public static int rom_move_incomplete_more = 0x7f02002b;
        public static int rom_move_incomplete_summary = 0x7f02002c;
        public static int rom_move_incomplete_title = 0x7f02002d;
        public static int rom_move_interrupted_message = 0x7f02002e;
        public static int rom_move_keep_transfer = 0x7f02002f;
        public static int rom_move_later = 0x7f020030;
        public static int rom_move_no_games = 0x7f020031;
        public static int rom_move_no_new_games_message = 0x7f020032;
        public static int rom_move_not_enough_space = 0x7f020033;
        public static int rom_move_nothing_new_message = 0x7f020034;
        public static int rom_move_nothing_new_title = 0x7f020035;
        public static int rom_move_other_storage = 0x7f020036;
        public static int rom_move_pending_action = 0x7f020037;
        public static int rom_move_pending_message = 0x7f020038;
        public static int rom_move_pending_private_message = 0x7f020039;
        public static int rom_move_pending_title = 0x7f02003a;
        public static int rom_move_picker_description = 0x7f02003b;
        public static int rom_move_preparing = 0x7f02003c;
        public static int rom_move_progress_message = 0x7f02003d;
        public static int rom_move_progress_title = 0x7f02003e;
        public static int rom_move_reading = 0x7f02003f;
        public static int rom_move_resume = 0x7f020040;
        public static int rom_move_resumed_complete_message = 0x7f020041;
        public static int rom_move_resuming = 0x7f020042;
        public static int rom_move_settings_description = 0x7f020043;
        public static int rom_move_space_copy = 0x7f020044;
        public static int rom_move_space_progressive = 0x7f020045;
        public static int rom_move_stopping = 0x7f020046;
        public static int rom_move_transfer_complete = 0x7f020047;
        public static int rom_move_unavailable_description = 0x7f020048;
        public static int rom_move_unknown_sizes = 0x7f020049;
        public static int rom_move_verify = 0x7f02004a;
        public static int rom_move_verify_details = 0x7f02004b;
        public static int rom_move_verifying_message = 0x7f02004c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_artwork = 0x7f010001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lumen = 0x7f030000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f040000;
    }
}
