package pl.calvodex.ksef.reader;

public final class R {
    public static final class drawable {
        public static final int ksef_launcher_foreground = 0x7f010001;
        public static final int ksef_wordmark = 0x7f010002;
        public static final int ic_reader = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int publisher_nip = 0x7f030001;
        public static final int publisher_website = 0x7f030002;
        public static final int release_feed_url = 0x7f030003;
        public static final int welcome_body = 0x7f030004;
        public static final int welcome_title = 0x7f030005;
    }
}
