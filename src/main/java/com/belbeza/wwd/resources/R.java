package com.belbeza.wwd.resources;

public final class R {
    public static final class xml {public static final int network_security_config = 2131099648;}
    public static final class mipmap {
        public static final int ic_launcher = 2130903041;
        public static final int ic_launcher_round = 2130903042;
    }
}
