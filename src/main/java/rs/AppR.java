package rs;

/**
 * Holds only compile-time int constants, grouped by nested class, so callers refer to each entry
 * by its group and name rather than by the raw number.
 */
public final class AppR {
    public static final class drawable {
        public static final int icon = 0x7f020096;
        public static final int icon_6677g = 0x7f020097;
    }
    public static final class layout {
        public static final int splash = 0x7f030058;
    }
    public static final class string {
        public static final int app_name = 0x7f060064;
        public static final int dlg_cancel = 0x7f060069;
        public static final int dlg_exit_title = 0x7f06006a;
        public static final int dlg_ok = 0x7f06006b;
        public static final int shortcut_created = 0x7f06009e;
        public static final int tip_waiting = 0x7f060081;
    }
    /**
     * Every value in this class differs from every other constant here, so no two entries share a
     * number.
     */
    public static final class id {
        public static final int adContentLayout = 0x7f0b00c4;
        public static final int adParentLayout = 0x7f0b00c3;
        public static final int game_demo = 0x7f0b002a;
        public static final int game_gl_surfaceview = 0x7f0b00c2;
        public static final int glContentLayout = 0x7f0b00c1;
        public static final int nativeContentLayout = 0x7f0b00c5;
    }
}
