/*
 * Checks that the browser and rate plugins start the expected intents, reading them from
 * Robolectric's record of started activities instead of opening anything. One test opens a URL
 * through a chooser. The other two cover the store app and the web fallback by registering, or
 * not, an activity that handles market links in the shadow package manager. No test waits for a
 * plugin result.
 */
package com.garrero.luckyplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class IntentPluginsTest {
   @Test
   public void openInBrowserStartsChooserForUrl() throws Exception {
      MainActivity activity = MainActivityTest.launch();
      MainActivityTest.plugins(activity).getPlugin("OpenInBrowser")
            .execute("OpenInBrowser", new JSONArray().put("https://example.com/promo"), new MainActivityTest.Answer());
      // The chooser is read from the activity's shadow, while the rate tests read from the
      // application's.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      // The chooser carries the real view intent as its EXTRA_INTENT extra.
      Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("https://example.com/promo", view.getDataString());
      assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }

   @Test
   public void openRateUsStartsStoreForThisApp() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      ShadowPackageManager packages = shadowOf(app.getPackageManager());
      // Registers a store activity whose filter accepts VIEW with the market scheme, so a market
      // link resolves and RateUs picks the store app.
      ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
      packages.addActivityIfNotPresent(store);
      IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
      market.addCategory(Intent.CATEGORY_DEFAULT);
      market.addDataScheme("market");
      packages.addIntentFilterForActivity(store, market);

      PluginManager plugins = MainActivityTest.plugins(MainActivityTest.launch());
      plugins.getPlugin("RateUs").execute("openRateUs", new JSONArray(), new MainActivityTest.Answer());
      Intent started = shadowOf(app).getNextStartedActivity();
      // The market link is built from this app's package name, and the intent is pinned to the
      // store package.
      assertEquals("market://details?id=com.garrero.luckyplay", started.getDataString());
      assertEquals("com.android.vending", started.getPackage());
   }

   @Test
   public void openRateUsFallsBackToStoreWebPage() throws Exception {
      // With no market handler registered here, RateUs falls back to the store's web page.
      PluginManager plugins = MainActivityTest.plugins(MainActivityTest.launch());
      plugins.getPlugin("RateUs").execute("openRateUs", new JSONArray(), new MainActivityTest.Answer());
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals("https://play.google.com/store/apps/details?id=com.garrero.luckyplay", started.getDataString());
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }
}
