package corp.bagshitter.balance;

public final class R {
    private R() {}

    public static final class drawable {
        public static int connected_scale = 0x7f040000;
        public static int ic_launcher = 0x7f040007;
        public static int robot_thumb = 0x7f040015;
        public static int robot_wave = 0x7f040016;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class style {
        public static int Theme_Balance = 0x7f09000a;

        private style() {}
    }
}
