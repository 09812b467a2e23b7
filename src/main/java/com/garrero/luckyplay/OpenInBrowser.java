/*
 * Cordova plugin that opens the URL in args[0] through an app chooser, letting the user pick which
 * installed app views the link.
 */
package com.garrero.luckyplay;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenInBrowser extends CordovaPlugin {
   @Override
   protected void pluginInitialize() {
      super.pluginInitialize();
   }

   @Override
   public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
      if(action.equals("OpenInBrowser")) {
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(0)));
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         Intent chooser = Intent.createChooser(intent, "Choose an app to open the link");
         cordova.getActivity().startActivity(chooser);
         Log.d("OpenInBrowser", "--^^^^ cordova OpenInBrowser!!! ");
      }
      // True is returned for every action, so an unknown action never gets Cordova's
      // invalid-action error, and no callback is sent.
      return true;
   }
}
