package com.elnonia.share;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int denied_response = 2131755011;

        private raw() {
        }
    }

    public static final class string {
        public static final int deep_link_scheme = 2131820718;
        public static final int deep_link_web = 2131820719;

        private string() {
        }
    }
}
