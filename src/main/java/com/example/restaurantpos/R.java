package com.example.restaurantpos;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034176;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_sale_inactive = 2131165305;
        public static int ic_sale_active = 2131165304;
        public static int ic_tickets_active = 2131165308;
        public static int ic_tickets_inactive = 2131165309;
        public static int ic_settings_inactive = 2131165307;
        public static int ic_settings_active = 2131165306;
        public static int ic_reports_inactive = 2131165303;
        public static int ic_reports_active = 2131165302;
        public static int ic_logout_active = 2131165300;
        public static int ic_cart_active = 2131165298;
        public static int ic_logout_inactive = 2131165301;
        public static int ic_cart_inactive = 2131165299;

        public static int lab_cart = 2131165310;
        public static int lab_floor = 2131165311;
        public static int lab_logout = 2131165312;
        public static int lab_menu = 2131165313;
        public static int lab_pos = 2131165314;
        public static int lab_reports = 2131165315;
        public static int lab_sale = 2131165316;
        public static int lab_settings = 2131165317;
        public static int lab_tickets = 2131165318;
        public static int lab_users = 2131165319;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_RestaurantPOS = 2131624205;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
