package com.zallevia.pp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int a01=0x7f020000;
        public static final int a02=0x7f020001;
        public static final int a03=0x7f020002;
        public static final int a04=0x7f020003;
        public static final int a05=0x7f020004;
        public static final int a06=0x7f020005;
        public static final int a07=0x7f020006;
        public static final int a08=0x7f020007;
        public static final int a09=0x7f020008;
        public static final int a10=0x7f020009;
        public static final int a11=0x7f02000a;
        public static final int a12=0x7f02000b;
        public static final int a13=0x7f02000c;
        public static final int a14=0x7f02000d;
        public static final int a15=0x7f02000e;
        public static final int a16=0x7f02000f;
        public static final int a17=0x7f020010;
        public static final int a18=0x7f020011;
        public static final int icon=0x7f020012;
        public static final int s=0x7f020013;
    }
    public static final class id {
        public static final int app=0x7f050000;
        public static final int appIcon=0x7f050001;
        public static final int description=0x7f050005;
        public static final int notification=0x7f050003;
        public static final int progress_bar=0x7f050006;
        public static final int progress_text=0x7f050002;
        public static final int title=0x7f050004;
    }
    public static final class layout {
        public static final int download_notification=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
