package com.belbeza.unity;

public final class R {
    public static final class mipmap {
        public static final int app_icon = 0x7f030000;
    }
    public static final class drawable {
        public static final int ic_gcm_notification = 0x7f020085;
    }
}
