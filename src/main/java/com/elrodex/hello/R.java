package com.elrodex.hello;

/** The subset of the R class Android normally generates at build time. */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int button = 0x7f030001;
        public static final int hello = 0x7f030002;
        public static final int subtitle = 0x7f030003;
    }
    public static final class layout {
        public static final int main = 0x7f020000;
    }
    public static final class id {
        public static final int button = 0x7f010000;
        public static final int info = 0x7f010001;
        public static final int subtitle = 0x7f010002;
        public static final int title = 0x7f010003;
    }
}
