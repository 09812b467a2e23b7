/*
 * Cordova plugin whose only member is a stored callback context.
 */
package com.garrero.luckyplay;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

public class BranchPlugin extends CordovaPlugin {
   private CallbackContext _cb;
}
