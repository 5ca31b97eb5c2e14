package com.bravorix.youtubenomad;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165328;
        public static int ic_launcher_bg = 2131165329;
        public static int ic_launcher_fg = 2131165330;
        public static int ic_tab_download = 2131165339;
        public static int ic_tab_history = 2131165340;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class style {
        private style() {}
        public static int Theme_YoutubeNomad = 2131886708;
        public static int Widget_YoutubeNomad_Button = 2131887207;
        public static int Widget_YoutubeNomad_Chip = 2131887208;
    }

    public static final class color {
        private color() {}
        public static int yn_bg = 2131034885;
        public static int yn_card = 2131034886;
        public static int yn_chip_bg = 2131034887;
        public static int yn_muted = 2131034888;
        public static int yn_nav = 2131034889;
        public static int yn_on = 2131034890;
        public static int yn_red = 2131034891;
        public static int yn_red_dark = 2131034892;
        public static int yn_surface = 2131034893;
        public static int yn_white = 2131034894;
    }

    public static final class id {
        private id() {}
        public static int clear = 2131230821;
        public static int clearHistory = 2131230822;
        public static int downloadTab = 2131230859;
        public static int go = 2131230901;
        public static int goPlaylist = 2131230902;
        public static int hQuality = 2131230908;
        public static int hResult = 2131230909;
        public static int hTitle = 2131230910;
        public static int hWhen = 2131230911;
        public static int historyEmpty = 2131230915;
        public static int historyList = 2131230916;
        public static int historyTab = 2131230917;
        public static int nav = 2131231004;
        public static int paste = 2131231044;
        public static int progress = 2131231053;
        public static int q1080 = 2131231056;
        public static int q480 = 2131231057;
        public static int q720 = 2131231058;
        public static int qmp3 = 2131231059;
        public static int quality = 2131231060;
        public static int status = 2131231123;
        public static int tab_download = 2131231129;
        public static int tab_history = 2131231130;
        public static int title = 2131231161;
        public static int update = 2131231183;
        public static int url = 2131231184;
        public static int urlLayout = 2131231185;
        public static int xLink = 2131231199;
    }

    public static final class layout {
        private layout() {}
        public static int history_item = 2131427372;
        public static int main = 2131427380;
        public static int tab_download = 2131427437;
        public static int tab_history = 2131427438;
    }

    public static final class menu {
        private menu() {}
        public static int bottom = 2131558400;
    }
}
