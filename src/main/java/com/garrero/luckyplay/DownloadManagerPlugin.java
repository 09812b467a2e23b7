/*
 * Downloads zip archives into the app's external files directory on a background thread, unpacks
 * them into a themes folder beneath it, and answers folder-listing and path queries from the web
 * layer. execute sets both base paths lazily on its first call, and the other methods rely on
 * that. A downloadFile request is stored in a concurrent map under its zip name; a new thread then
 * looks it up and runs download, unzip and delete in that order, replying through the stored
 * callback. Saved and unpacked files are checked by canonical path to stay inside their target
 * folder.
 */
package com.garrero.luckyplay;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadManagerPlugin extends CordovaPlugin {
   private String externalWWWPath = null;
   private String themesPath = null;
   /**
    * Bytes written so far, increased by DownloadFile after each buffer is saved; totalSize holds
    * the length reported by the server for the latest download.
    */
   int downloadedSize = 0;
   int totalSize = 0;
   /**
    * Pending downloads keyed by zip file name; a concurrent map because execute writes to it while
    * download threads read from it. A second request with the same name replaces the earlier
    * entry.
    */
   Map<String,DownloadUnit> downloadList = new ConcurrentHashMap<String,DownloadUnit>();   
   
   @Override
   public boolean execute(final String action, final JSONArray args,  final CallbackContext callbackContext) throws JSONException {
		// Both paths are set once, on the first call of any action, so every later action sees the
		// same themes folder.
		if(externalWWWPath == null){
            externalWWWPath = cordova.getActivity().getApplicationContext().getExternalFilesDir(null)+ "";
            themesPath = externalWWWPath  + "/DynamicDownload/MultilineSlotsExtended/themes/";
		}
				
		Log.d("DownloadManagerPlugin", "---ACTION: "+action);
 
		if(action.equalsIgnoreCase("downloadFile")) {
			Log.d("DownloadManagerPlugin", "---ENTRY POINT downloadFile-----------");						
			// args[0] is the URL and args[1] is the zip file name, which also serves as the key
			// the worker thread uses to find this unit.
			DownloadUnit du = new DownloadUnit(args.getString(0),args.getString(1),themesPath,callbackContext);
			downloadList.put(args.getString(1), du);						
            Log.d("DownloadManagerPlugin", "execute - downloadFile - URL " + args.getString(0) + " - zip file name " + args.getString(1) + " - unzip_path " + themesPath);
			
			// Network and disk work run on a new thread so execute can return true at once; the
			// result reaches the web layer later through the stored callback.
			Thread downloader_AND_unzipper = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						DownloadAndUnzip(args.getString(1));							
					} catch (JSONException e) {	 
						e.printStackTrace();
					}					
				}
			});	
			downloader_AND_unzipper.start();
    	}
		else if(action.equalsIgnoreCase("listContentOfFolder")) {
			Log.d("DownloadManagerPlugin", "---ENTRY POINT listContentOfFolder-----------");
			GetListContentOfFolder(callbackContext);					
		}
		else if(action.equalsIgnoreCase("getDocumentsPath")) {
            // Returns the external files directory itself, not the themes folder under it.
            callbackContext.success(externalWWWPath);
		}
		else {
			// Returning false makes Cordova report an invalid action to the caller.
			return false;
		}
        return true;
    }
	
	/**
	 * Replies with a JSON array of the names of the entries directly under the themes folder, or
	 * with an error when the folder is missing; any exception while listing is also reported as an
	 * error. It reads themesPath, so execute must have set it first.
	 */
	void GetListContentOfFolder(CallbackContext callbackContext) {
		try{
			Log.v("DownloadManagerPlugin", "---START listContentOfFolder---");				
			File dir = new File(themesPath);
			if(dir.exists()){
				
				File[] files = dir.listFiles();
				JSONArray arr = new JSONArray();
				
				for(int i=0; i < files.length; i++){
					Log.d("DownloadManagerPlugin", "--- DirName:"+files[i].getName());
					// Names are stored at their listing index, in whatever order listFiles returns
					// them.
					arr.put(i, files[i].getName());
				}				
				callbackContext.success(arr);
			}else{
				Log.v("DownloadManagerPlugin", "--- THEME folder doesn't exist");
				callbackContext.error("theme doesn't exist");
			}				            								
		    Log.v("DownloadManagerPlugin", "---FINISH listContentOfFolder---");					    
		}
		catch(Exception ex){
			Log.v("DownloadManagerPlugin", "listContentOfFolder - Exception>>> " + ex.toString());
			ex.printStackTrace();
			callbackContext.error("listContentOfFolder error");
		}
	}	
		
	
	/**
	 * Runs on the worker thread: each step runs only if the one before it succeeded, and the zip
	 * is deleted only after a successful unpack, so a failed unpack leaves the archive in place.
	 */
	void DownloadAndUnzip(String keyId) {
		DownloadUnit du = downloadList.get(keyId);
		
		if(DownloadFile(du.urlString,externalWWWPath,du.zipFileName) == true){
			if(UnpackZip(externalWWWPath, du.unzipPath, du.zipFileName) == true){
				DeleteDownloadedZip(externalWWWPath + "/" + du.zipFileName);
				du.callbackContext.success("download and unzip success");						
			}else{
				du.callbackContext.error("unzip error");			
			}															
		}else{
			du.callbackContext.error("DOWNLOAD_ERROR");
		}						
	}
	
	/**
	 * Saves the response body of urlStr to savePath/fileName and returns true only after a 200
	 * response has been copied in full; any other status returns false before a file is created,
	 * and any exception is logged and becomes false.
	 */
	boolean DownloadFile(String urlStr, String savePath, String fileName) {		
		try {		    
            Log.d("DownloadManagerPlugin", "---START DOWNLOAD---"+fileName);				
            URL url = new URL(urlStr);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.connect();

            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("DownloadManagerPlugin", "ERROR--- Server returned HTTP " + c.getResponseCode() + " " + c.getResponseMessage());                
                return false;
            }       
                												
			File file = new File(savePath, fileName);
			// A file name such as ../x that resolves outside savePath is rejected; the
			// SecurityException is caught below and yields false.
			if (!isWithinDirectory(new File(savePath), file)) {
				throw new SecurityException("Downloaded file is outside the target directory");
			}
			file.setWritable(true);
					
			// Both streams are closed and the connection disconnected even when a read or write
			// throws.
			try (FileOutputStream fos = new FileOutputStream(file); InputStream is = c.getInputStream()) {
				totalSize = c.getContentLength();					
				 
				byte[] buffer = new byte[1024];
				int len = 0;
				// read returns at least one byte until the end of the stream, where it returns -1
				// and the loop ends.
				for(; (len = is.read(buffer)) > 0;){
					 fos.write(buffer, 0, len);
					 downloadedSize += len;
				}
			} finally {
				c.disconnect();
			}
            
            Log.d("DownloadManagerPlugin", "---FINISH DOWNLOAD---"+" " + fileName);
			return true;	
		} 
		catch (MalformedURLException ex) {
		    Log.v("DownloadManagerPlugin", "MalformedURLException>>> " + ex.toString());
		    ex.printStackTrace();
		} 
		catch (IOException ex) {
		    Log.v("DownloadManagerPlugin", "IOException>>> " + ex.toString());
		    ex.printStackTrace();
		}
		catch(Exception ex){
		    Log.v("DownloadManagerPlugin", "Exception>>> " + ex.toString());
		}
		 
		return false;
	}

    /**
     * Extracts path/zipname into unzipPath entry by entry, creating folders as needed and
     * overwriting existing files. Returns false on an I/O error or when an entry would land
     * outside unzipPath; entries already written stay on disk.
     */
    private boolean UnpackZip(String path, String unzipPath, String zipname)
    {
        byte[] buffer = new byte[1024];       
		Log.d("DownloadManagerPlugin", "---START TO UNZIP---"+zipname);
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(path + "/" + zipname)))) {
            ZipEntry zEntry = null;
			
			NeedCreateDir(unzipPath+"/");

            while ((zEntry = zis.getNextEntry()) != null) {
                String currentEntry = zEntry.getName();

                if (zEntry.isDirectory()) {
                    File f = new File(unzipPath, currentEntry);
                    // An entry name such as ../../x is resolved against unzipPath and rejected if
                    // its canonical path leaves that folder, which stops the whole extraction.
                    if (!isWithinDirectory(new File(unzipPath), f)) {
                        throw new SecurityException("Unzipped file is outside the target directory");
                    }
                    f.mkdirs();
                } else {                
					File outFile = new File(unzipPath, currentEntry);
					if (!isWithinDirectory(new File(unzipPath), outFile)) {
						throw new SecurityException("Unzipped file is outside the target directory");
					}
					// Parent folders are created here as well, since a file entry can appear
					// before its directory entry or without one.
					NeedCreateDir(outFile.getParent());
					try (FileOutputStream fout = new FileOutputStream(outFile)) {
						int read;
						// zis.read returns -1 at the end of the current entry, not of the archive,
						// so this loop copies exactly one file.
						while((read = zis.read(buffer)) != -1)
							fout.write(buffer, 0, read);
					}
					zis.closeEntry();
                }
            }
			
	        Log.d("DownloadManagerPlugin", "---FINISH TO UNZIP---"+zipname);	
        }
        catch(SecurityException e){
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }    
	
	void DeleteDownloadedZip(String filePath) {	  
		try {			
			Log.d("DownloadManagerPlugin", "---START TO DELETE ZIP---"+filePath);
			File file = new File(filePath);			
			// File.delete returns false instead of throwing when it cannot remove the file, and
			// that result is not checked.
			file.delete();
			Log.d("DownloadManagerPlugin", "---FINISH TO DELETE ZIP---"+filePath);
		} catch(Exception ex) {
			Log.v("DownloadManagerPlugin", "Exception>>> " + ex.toString()+filePath);
		}
	}	
	
	/**
	 * Holds one request's inputs until its worker thread runs; as an inner class each instance
	 * also keeps a reference to the plugin.
	 */
	class DownloadUnit {		
		public String zipFileName;
		public String unzipPath;
		public String urlString;
		public CallbackContext callbackContext;
		
		public DownloadUnit(String UrlString, String ZipFileName, String UnZipPath, CallbackContext CB) {
			callbackContext = CB;
			urlString = UrlString;
			zipFileName = ZipFileName;
			unzipPath = UnZipPath;		
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and appends the separator so
	 * a sibling such as themesX is not treated as inside themes. The base folder itself counts as
	 * within.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * mkdirs creates every missing parent; its result is not checked, so a failure only shows when
	 * the file is later opened.
	 */
	private void NeedCreateDir(final String path)
    {
        File file = new File(path);

        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
