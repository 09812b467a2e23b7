/*
 * Holds helpers that the other tests share. launch builds the activity through create, start and
 * resume with Robolectric. plugins reads CordovaActivity's private appView field by reflection to
 * reach the plugin manager. Answer collects the results that plugins send. The class's own test
 * checks that each plugin named in the config loads as its class.
 */
package com.garrero.luckyplay;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   static MainActivity launch() {
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   static PluginManager plugins(MainActivity activity) throws Exception {
      // appView isn't exposed, so reflection reaches it; the activity must already be set up by
      // launch for the field to hold a web view.
      Field appView = CordovaActivity.class.getDeclaredField("appView");
      appView.setAccessible(true);
      return ((CordovaWebView) appView.get(activity)).getPluginManager();
   }

   /** Takes the answers a plugin sends to the page. */
   static class Answer extends CallbackContext {
      final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

      Answer() {
         // Uses callback id "test" and a null web view; nothing reaches a page because
         // sendPluginResult is overridden.
         super("test", null);
      }

      @Override
      public void sendPluginResult(PluginResult result) {
         // The unbounded queue never blocks add, so results sent from worker threads wait here
         // until next takes them.
         results.add(result);
      }

      PluginResult next() throws InterruptedException {
         // Returns null if no result arrives within 20 seconds.
         return results.poll(20, TimeUnit.SECONDS);
      }
   }

   @Test
   public void startsWithEachPluginFromConfig() throws Exception {
      PluginManager plugins = plugins(launch());
      assertTrue(plugins.getPlugin("DownloadManagerPlugin") instanceof DownloadManagerPlugin);
      assertTrue(plugins.getPlugin("OpenInBrowser") instanceof OpenInBrowser);
      assertTrue(plugins.getPlugin("RateUs") instanceof RateUs);
      // The activity's setup must already have loaded each of these four plugins from the config.
      assertTrue(plugins.getPlugin("BranchPlugin") instanceof BranchPlugin);
   }
}
