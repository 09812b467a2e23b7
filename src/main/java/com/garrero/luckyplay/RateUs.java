package com.garrero.luckyplay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RateUs extends CordovaPlugin {
   @Override
   protected void pluginInitialize() {
      super.pluginInitialize();
   }

   @Override
   public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
      if(action.equals("openRateUs")) {
         // The listing is built from the running app's own package name, so it always points at
         // the installed build.
         final String appPackageName = cordova.getActivity().getApplicationContext().getPackageName();
         Uri uri = Uri.parse("market://details?id=" + appPackageName);
         Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
         goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
         goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

         Context context = cordova.getActivity().getApplicationContext();

               try {
                  if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
                     // Google Play is available
                     goToMarket.setPackage("com.android.vending");
                     context.startActivity(goToMarket);
                  } else {
                     Uri uriInInternet = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                     Intent goToInternetIntent = new Intent(Intent.ACTION_VIEW, uriInInternet);
                     goToInternetIntent.setPackage("com.android.vending");
                     goToInternetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context.startActivity(goToInternetIntent);
                     // Google Play is actually not available
                  }
               } catch(ActivityNotFoundException anfe) {
                  Intent goToInternetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                  goToInternetIntent.setPackage("com.android.vending");
                  goToInternetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(goToInternetIntent);
               }

         Log.d("RateUs", "--^^^^ cordova RateUs!!! ");
      }
      return true;
   }
}
