package com.evdazo.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 0x7f040003;
        public static int surface = 0x7f04000e;
        public static int primary = 0x7f04000a;
        public static int primary_dark = 0x7f04000b;
        public static int accent = 0x7f040000;
        public static int soft_blue = 0x7f04000c;
        public static int soft_green = 0x7f04000d;
        public static int premium = 0x7f040009;
        public static int text_primary = 0x7f04000f;
        public static int text_secondary = 0x7f040010;
        public static int border = 0x7f040004;
        public static int error = 0x7f040005;
        public static int ic_launcher_background = 0x7f040006;

        private color() {
        }
    }

    public static final class dimen {
        public static int screen_padding = 0x7f050018;
        public static int card_radius = 0x7f050001;
        public static int card_padding = 0x7f050000;
        public static int section_gap = 0x7f050019;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_logo = 0x7f060000;
        public static int bg_card = 0x7f060003;
        public static int bg_button_primary = 0x7f060001;
        public static int bg_button_secondary = 0x7f060002;
        public static int ic_nav_learn = 0x7f060005;
        public static int ic_nav_translate = 0x7f060007;
        public static int ic_nav_my = 0x7f060006;
        public static int ic_launcher_monochrome = 0x7f060004;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {
        }
    }

    public static final class id {
        public static int main_container = 0x7f07004c;
        public static int nav_learn_item = 0x7f070052;
        public static int nav_learn_icon = 0x7f070051;
        public static int nav_learn_label = 0x7f070053;
        public static int nav_translate_item = 0x7f070058;
        public static int nav_translate_icon = 0x7f070057;
        public static int nav_translate_label = 0x7f070059;
        public static int nav_my_item = 0x7f070055;
        public static int nav_my_icon = 0x7f070054;
        public static int nav_my_label = 0x7f070056;
        public static int home_review_count = 0x7f070038;
        public static int home_plan = 0x7f070035;
        public static int home_training = 0x7f070039;
        public static int home_continue = 0x7f070032;
        public static int home_review = 0x7f070037;
        public static int home_quota = 0x7f070036;
        public static int home_membership = 0x7f070034;
        public static int home_courses = 0x7f070033;
        public static int learning_example_audio = 0x7f070041;
        public static int review_example_audio = 0x7f070068;
        public static int learning_status = 0x7f070046;
        public static int learning_zh = 0x7f070049;
        public static int learning_ru = 0x7f070045;
        public static int learning_transliteration = 0x7f070047;
        public static int learning_audio = 0x7f07003e;
        public static int learning_example_ru = 0x7f070042;
        public static int learning_example_zh = 0x7f070043;
        public static int learning_complete = 0x7f07003f;
        public static int learning_course = 0x7f070040;
        public static int learning_next = 0x7f070044;
        public static int learning_voice_settings = 0x7f070048;
        public static int review_progress = 0x7f07006c;
        public static int review_show_answer = 0x7f07006e;
        public static int review_grades = 0x7f07006a;
        public static int review_zh = 0x7f070070;
        public static int review_ru = 0x7f07006d;
        public static int review_example = 0x7f070067;
        public static int review_again = 0x7f070064;
        public static int review_audio = 0x7f070065;
        public static int review_easy = 0x7f070066;
        public static int review_good = 0x7f070069;
        public static int review_hard = 0x7f07006b;
        public static int review_voice_settings = 0x7f07006f;
        public static int translation_source_label = 0x7f0700a1;
        public static int translation_input = 0x7f07009c;
        public static int translation_mic = 0x7f07009e;
        public static int translation_submit = 0x7f0700a5;
        public static int translation_speak_source = 0x7f0700a3;
        public static int translation_target_label = 0x7f0700a7;
        public static int translation_result = 0x7f0700a0;
        public static int translation_status = 0x7f0700a4;
        public static int translation_copy = 0x7f07009b;
        public static int translation_input_clear = 0x7f07009d;
        public static int translation_paste = 0x7f07009f;
        public static int translation_speak = 0x7f0700a2;
        public static int translation_swap = 0x7f0700a6;
        public static int my_paywall = 0x7f07004e;
        public static int my_quota = 0x7f07004f;
        public static int my_membership = 0x7f07004d;
        public static int my_settings = 0x7f070050;
        public static int seekbar_speech_rate = 0x7f070073;
        public static int text_speech_rate = 0x7f070089;
        public static int radio_voice_male = 0x7f070061;
        public static int radio_voice_female = 0x7f070060;
        public static int radiogroup_voice_gender = 0x7f070062;
        public static int text_app_version = 0x7f070084;
        public static int training_progress = 0x7f070096;
        public static int training_action = 0x7f07008d;
        public static int training_audio = 0x7f07008e;
        public static int training_hint = 0x7f07008f;
        public static int training_input = 0x7f070090;
        public static int training_mode_dictation = 0x7f070091;
        public static int training_mode_scenario = 0x7f070092;
        public static int training_mode_speech = 0x7f070093;
        public static int training_next = 0x7f070094;
        public static int training_options = 0x7f070095;
        public static int training_prompt = 0x7f070097;
        public static int training_result = 0x7f070098;
        public static int training_target = 0x7f070099;
        public static int training_voice_settings = 0x7f07009a;
        public static int text_purchase_status = 0x7f070088;
        public static int text_current_membership = 0x7f070085;
        public static int text_debug_payment_notice = 0x7f070086;
        public static int text_paywall_reason = 0x7f070087;
        public static int text_voice_status = 0x7f07008a;
        public static int button_buy_advanced = 0x7f070028;
        public static int button_buy_basic = 0x7f070029;
        public static int button_buy_premium = 0x7f07002a;
        public static int button_expire_debug_membership = 0x7f07002b;
        public static int button_restore_purchases = 0x7f07002c;
        public static int button_test_speech = 0x7f07002d;
        public static int plan_items = 0x7f07005e;
        public static int plan_summary = 0x7f07005f;
        public static int voice_wave_language = 0x7f0700b0;
        public static int voice_wave_cancel = 0x7f0700ad;
        public static int voice_wave_finish = 0x7f0700ae;
        public static int voice_wave_hint = 0x7f0700af;
        public static int voice_wave_view = 0x7f0700b1;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f090001;
        public static int bottom_nav = 0x7f090007;
        public static int fragment_learn = 0x7f09000a;
        public static int fragment_translate = 0x7f09000c;
        public static int fragment_my = 0x7f09000b;
        public static int activity_learning = 0x7f090000;
        public static int activity_paywall = 0x7f090002;
        public static int activity_plan = 0x7f090003;
        public static int activity_review = 0x7f090004;
        public static int activity_settings = 0x7f090005;
        public static int activity_training = 0x7f090006;
        public static int dialog_voice_wave = 0x7f090009;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_EvdaZo = 0x7f0c0005;

        private style() {
        }
    }
}
