package lyde.sik.puzzle.reiq;

public final class R {
    public static final class array {
        public static final int difficulty=0x7f060000;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int primaryTextColor=0x7f010001;
        public static final int secondaryTextColor=0x7f010002;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int splash=0x7f020001;
    }
    public static final class id {
        public static final int ad=0x7f080000;
        public static final int gallery=0x7f080001;
        public static final int switcher=0x7f080002;
        public static final int puzzle=0x7f080003;
        public static final int splash=0x7f080004;
        public static final int preferences=0x7f080005;
        public static final int more_games=0x7f080006;
        public static final int homepage=0x7f080007;
    }
    public static final class layout {
        public static final int mainmenu=0x7f030000;
        public static final int puzzle=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050004;
        public static final int menu_preferences=0x7f050000;
        public static final int preferences_preserve_ratio_off=0x7f050001;
        public static final int preferences_preserve_ratio_on=0x7f050002;
        public static final int preferences_preserve_ratio_title=0x7f050003;
        public static final int select_puzzles=0x7f050005;
        public static final int puzzle=0x7f050006;
        public static final int save_image_prompt=0x7f050007;
        public static final int yes=0x7f050008;
        public static final int no=0x7f050009;
        public static final int image_saved=0x7f05000a;
        public static final int select_difficulty=0x7f05000b;
        public static final int puzzle_solved=0x7f05000c;
        public static final int puzzle_ready=0x7f05000d;
        public static final int more_games=0x7f05000e;
        public static final int homepage=0x7f05000f;
        public static final int no_sd=0x7f050010;
    }
    public static final class styleable {
        public static final int[] Gallery={
            android.R.attr.galleryItemBackground
        };
        public static final int Gallery_android_galleryItemBackground=0;
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
