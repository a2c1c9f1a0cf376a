package jp.co.mellerel.book.html;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int btn_back=0x7f020001;
        public static final int clear=0x7f020002;
        public static final int i_menuico0=0x7f020003;
        public static final int i_menuico1=0x7f020004;
        public static final int i_menuico2=0x7f020005;
        public static final int i_menuico3=0x7f020006;
        public static final int i_menuico4=0x7f020007;
        public static final int ic_menu_back=0x7f020008;
        public static final int ic_menu_forward=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int menuico0=0x7f02000b;
        public static final int menuico1=0x7f02000c;
        public static final int menuico2=0x7f02000d;
        public static final int menuico3=0x7f02000e;
        public static final int menuico4=0x7f02000f;
        public static final int open=0x7f020010;
        public static final int shadow1=0x7f020011;
        public static final int shadow2=0x7f020012;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
}
