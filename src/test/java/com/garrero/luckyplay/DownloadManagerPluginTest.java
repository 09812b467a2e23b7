/*
 * Tests the download plugin against a local HTTP server that answers each request from an
 * in-memory map of paths to bytes. It answers 404 for any path not in the map. Each test launches
 * the activity, takes the plugin from its plugin manager and builds zip archives in memory. It
 * then calls plugin actions through a queue-backed callback that waits for one result. The checks
 * cover unzipping into the themes folder under the external files directory, removing the zip, and
 * the messages for a missing download, an entry climbing out with "..", and a truncated archive.
 * They also cover theme listing and the documents path.
 */
package com.garrero.luckyplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerPluginTest {
   /**
    * Maps request paths such as "/classic.zip" to response bodies; download fills it before the
    * request, and any path left out answers 404.
    */
   private final Map<String, byte[]> served = new HashMap<>();
   private HttpServer server;
   private CordovaPlugin plugin;
   private File files;
   private File themes;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system pick a free port, and download reads the bound port back through
      // getAddress.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         byte[] body = served.get(exchange.getRequestURI().getPath());
         // A length of -1 tells HttpServer there is no body, so a missing path gives an empty 404
         // that the plugin reports as DOWNLOAD_ERROR.
         exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
         }
      });
      server.start();
      MainActivity activity = MainActivityTest.launch();
      plugin = MainActivityTest.plugins(activity).getPlugin("DownloadManagerPlugin");
      files = activity.getExternalFilesDir(null);
      // Folder the plugin is expected to unzip into, relative to the external files directory.
      themes = new File(files, "DynamicDownload/MultilineSlotsExtended/themes");
   }

   @After
   public void tearDown() {
      // Stops at once without waiting for open exchanges.
      server.stop(0);
   }

   /**
    * Names ending in "/" become directory entries with no data, and every other entry holds its
    * own name as UTF-8 text, so no file is empty.
    */
   private static byte[] zip(String... entries) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         for (String name : entries) {
            zip.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) zip.write(name.getBytes("UTF-8"));
            zip.closeEntry();
         }
      }
      return bytes.toByteArray();
   }

   private PluginResult call(String action, Object... args) throws Exception {
      MainActivityTest.Answer answer = new MainActivityTest.Answer();
      // The varargs become the JSON argument list the plugin reads by index, and execute must
      // return true to accept the action.
      assertTrue(plugin.execute(action, new JSONArray(args), answer));
      // Blocks until the plugin answers or Answer gives up and returns null.
      return answer.next();
   }

   private PluginResult download(String zipName, byte[] body) throws Exception {
      // A null body leaves the path unmapped so the server answers 404; a non-null body replaces
      // any earlier one under the same name.
      if (body != null) served.put("/" + zipName, body);
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + zipName;
      // The zip name is also the file name the plugin saves under the external files directory.
      return call("downloadFile", url, zipName);
   }

   @Test
   public void downloadFileUnzipsIntoThemesAndDeletesTheZip() throws Exception {
      // "classic/sounds/" has no directory entry of its own, so the plugin has to create missing
      // parent folders while unzipping.
      PluginResult result = download("classic.zip",
            zip("classic/", "classic/reels.txt", "classic/bonus/", "classic/bonus/wheel.txt", "classic/sounds/spin.txt"));
      assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
      assertEquals("download and unzip success", result.getStrMessage());
      assertTrue(new File(themes, "classic/reels.txt").isFile());
      assertTrue(new File(themes, "classic/bonus/wheel.txt").isFile());
      assertTrue(new File(themes, "classic/sounds/spin.txt").isFile());
      // After a successful unzip, the downloaded zip must be gone from the files directory.
      assertFalse(new File(files, "classic.zip").exists());
   }

   @Test
   public void downloadFileAnswersErrors() throws Exception {
      PluginResult missing = download("missing.zip", null);
      assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
      assertEquals("DOWNLOAD_ERROR", missing.getStrMessage());

      // Resolved naively, "../evil.txt" would land one level above themes; the plugin must answer
      // "unzip error" and write nothing there.
      PluginResult climbing = download("evil.zip", zip("../evil.txt"));
      assertEquals(PluginResult.Status.ERROR.ordinal(), climbing.getStatus());
      assertEquals("unzip error", climbing.getStrMessage());
      assertFalse(new File(themes.getParentFile(), "evil.txt").exists());
   }

   @Test
   public void downloadFileRetriesOverZipLeftByUnzipError() throws Exception {
      byte[] whole = zip("classic/", "classic/reels.txt");
      // Keeping only the first third drops the central directory at the end of the archive, so
      // unzipping fails.
      byte[] cut = Arrays.copyOf(whole, whole.length / 3);
      assertEquals("unzip error", download("classic.zip", cut).getStrMessage());
      // A second failing attempt shows that a zip left by the first failure doesn't block a new
      // download of the same name.
      assertEquals("unzip error", download("classic.zip", cut).getStrMessage());
      File left = new File(files, "classic.zip");
      // The leftover zip must stay writable by its owner so the next download can overwrite it.
      assertTrue(Files.getPosixFilePermissions(left.toPath()).contains(PosixFilePermission.OWNER_WRITE));
      assertEquals("download and unzip success", download("classic.zip", whole).getStrMessage());
      assertTrue(new File(themes, "classic/reels.txt").isFile());
   }

   @Test
   public void listContentOfFolderAnswersThemeNames() throws Exception {
      // Before any download the themes folder doesn't exist, so the listing answers an error.
      PluginResult none = call("listContentOfFolder");
      assertEquals(PluginResult.Status.ERROR.ordinal(), none.getStatus());
      assertEquals("theme doesn't exist", none.getStrMessage());

      download("classic.zip", zip("classic/", "classic/reels.txt"));
      download("fruit.zip", zip("fruit/", "fruit/reels.txt"));
      // The message is JSON array text holding the top folder names under themes.
      JSONArray names = new JSONArray(call("listContentOfFolder").getMessage());
      assertEquals(2, names.length());
      // Matches each name as a quoted substring, so the listing order doesn't matter.
      assertTrue(names.toString().contains("\"classic\"") && names.toString().contains("\"fruit\""));
   }

   @Test
   public void getDocumentsPathAnswersExternalFilesDir() throws Exception {
      // The documents path is the same external files directory that setUp read.
      assertEquals(files.toString(), call("getDocumentsPath").getStrMessage());
   }
}
