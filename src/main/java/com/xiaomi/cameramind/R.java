package com.xiaomi.cameramind;

public final class R {
    public static final class color {
        public static final int black=0x7f010000;
        public static final int purple_200=0x7f010001;
        public static final int purple_500=0x7f010002;
        public static final int purple_700=0x7f010003;
        public static final int teal_200=0x7f010004;
        public static final int teal_700=0x7f010005;
        public static final int white=0x7f010006;
    }
    public static final class drawable {
        public static final int ic_launcher_background=0x7f020001;
        public static final int ic_launcher_foreground=0x7f020002;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
        public static final int ic_launcher_round=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class xml {
        public static final int backup_rules=0x7f050000;
        public static final int data_extraction_rules=0x7f050001;
    }
}
