package com.selvetix.serial;

public final class R {
    private R() {}
    public static final class layout {
        public static int activity_book_serial = 2131427356;
        public static int activity_booking = 2131427357;
        public static int activity_booking_mobile = 2131427358;
        public static int activity_booking_name = 2131427359;
        public static int activity_booking_success = 2131427360;
        public static int activity_login = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_my_serials = 2131427363;
        public static int activity_otp_verify = 2131427364;
        public static int activity_phone_entry = 2131427365;
        public static int activity_pin_login = 2131427366;
        public static int activity_pin_setup = 2131427367;
        public static int activity_profile_setup = 2131427368;
        public static int activity_register = 2131427369;
        public static int activity_splash = 2131427370;
        public static int item_doctor = 2131427389;
        public static int item_serial = 2131427390;

        private layout() {}
    }

    public static final class id {
        public static int btnBack = 2131230820;
        public static int btnBook = 2131230821;
        public static int btnBookSerial = 2131230822;
        public static int btnComplete = 2131230823;
        public static int btnConfirm = 2131230824;
        public static int btnDone = 2131230825;
        public static int btnLogin = 2131230826;
        public static int btnLogout = 2131230827;
        public static int btnMySerials = 2131230828;
        public static int btnNext = 2131230829;
        public static int btnRegister = 2131230830;
        public static int btnSendOtp = 2131230831;
        public static int btnVerify = 2131230832;
        public static int etAddress = 2131230916;
        public static int etName = 2131230917;
        public static int etOtp = 2131230918;
        public static int etPatientMobile = 2131230919;
        public static int etPatientName = 2131230920;
        public static int etPhone = 2131230921;
        public static int etPin = 2131230922;
        public static int etPinConfirm = 2131230923;
        public static int etSearch = 2131230924;
        public static int layoutForm = 2131230979;
        public static int layoutOtp = 2131230980;
        public static int layoutSuccess = 2131230981;
        public static int progressBar = 2131231104;
        public static int rowTime = 2131231117;
        public static int rvDoctors = 2131231119;
        public static int rvSerials = 2131231120;
        public static int tvBooked = 2131231231;
        public static int tvCurrentSerial = 2131231232;
        public static int tvDate = 2131231233;
        public static int tvDoctorName = 2131231234;
        public static int tvEmpty = 2131231235;
        public static int tvLogin = 2131231236;
        public static int tvOtpInfo = 2131231237;
        public static int tvPatientName = 2131231238;
        public static int tvPhoneInfo = 2131231239;
        public static int tvRegister = 2131231240;
        public static int tvResend = 2131231241;
        public static int tvSerialNo = 2131231242;
        public static int tvSuccessDate = 2131231243;
        public static int tvSuccessDoc = 2131231244;
        public static int tvSuccessName = 2131231245;
        public static int tvSuccessTime = 2131231246;
        public static int tvTime = 2131231247;
        public static int tvWelcome = 2131231248;

        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034897;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_PadmaSerial = 2131755128;
        public static int Theme_SerialApp = 2131755637;
        public static int Theme_SerialApp_NoActionBar = 2131755638;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
