package com.valsator.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_banner = 2131034112;
        public static int app_icon = 2131034113;
        public static int vr_splash = 2131034212;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131427328;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131623936;
        public static int uvc_device_filter = 2131623937;

        private xml() {
        }
    }
}
