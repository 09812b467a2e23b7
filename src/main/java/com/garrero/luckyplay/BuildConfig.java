package com.garrero.luckyplay;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.garrero.luckyplay";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String FLAVOR = "luckyplaycasino";
   public static final int VERSION_CODE = 126141;
   public static final String VERSION_NAME = "5.9.2";
}
