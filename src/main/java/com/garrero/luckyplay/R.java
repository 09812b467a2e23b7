package com.garrero.luckyplay;

public final class R {
   private R() {
   }

   public static final class bool {
      public static int fb_hybrid_app_events = 2130968581;

      private bool() {
      }
   }

   public static final class color {
      public static int cdv_splashscreen_background = 2131034161;

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_cdv_splashscreen = 2131165319;

      private drawable() {
      }
   }

   public static final class layout {
      public static int activity_splash_screen = 2131427356;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int splash = 2131558401;

      private mipmap() {
      }
   }

   public static final class string {
      public static int activity_name = 2131689499;
      public static int app_name = 2131689501;
      public static int billing_key_param = 2131689502;
      public static int branch_key = 2131689503;
      public static int fb_app_id = 2131689549;
      public static int fb_app_name = 2131689550;
      public static int ironsource_app_key = 2131689551;
      public static int launcher_name = 2131689552;
      public static int swrve_api_key = 2131689581;
      public static int swrve_app_id = 2131689582;
      public static int uri_scheme = 2131689583;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_App_SplashScreen = 2131755291;

      private style() {
      }
   }

   public static final class xml {
      public static int config = 2131886081;
      public static int localnotification_provider_paths = 2131886083;
      public static int network_security_config = 2131886084;

      private xml() {
      }
   }
}
