/*
 * Downloads one remote file per call to a given local path on a background thread and reports the
 * outcome on the main thread. downloadFile builds an AsyncDownloader and starts it on the shared
 * thread pool. doInBackground returns true at once if the target file exists. Otherwise it fetches
 * the file with HTTP Basic credentials and streams it to disk, deleting the file on cancellation,
 * error or a length mismatch. onPostExecute then posts onDownloadFinished or onDownloadFailed with
 * the remote URL and local path, if the weakly held listener is still reachable.
 */
package com.garlano.magmanager.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.garlano.magmanager.model.Issue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file to a local storage. A simple implementation.
 * 
 */
public class SimpleDownloader {
	/**
	 * Both callbacks return the remote URL and the local path, so one listener can tell concurrent
	 * downloads apart.
	 */
	public static interface SimpleDownloaderListener {
		public void onDownloadFinished(String urlToFile, String localURL);
		public void onDownloadFailed(String urlToFile, String localURL);
	}
	
	private static SimpleDownloader instance = null;
	
	/**
	 * Returns the instance of SimpleDownloader (singleton)
	 */
	public static SimpleDownloader instance() {
		if (instance == null) {
			instance = new SimpleDownloader();
		}
		return instance;
	}
	
	/*===============================================================
	 * 
	 * 	PUBLIC METHODS
	 * 
	 ===============================================================*/
	
	public void downloadFile(Context context, String urlString, String localURL, Issue relatedIssue, SimpleDownloaderListener dListener) {
		//Create an instance of the AsyncDownloader and start it
		final AsyncDownloader downloader = new AsyncDownloader(context, urlString, localURL, dListener);
		// THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of waiting in line
		// on AsyncTask's default serial executor.
		downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	
	/*===============================================================
	 * 
	 * 	PRIVATE CLASSES
	 * 
	 ===============================================================*/
	
	
	/**
	 * 
	 * Asynchronous download manager
	 *
	 */
    private class AsyncDownloader extends AsyncTask<Void, Integer, Boolean> {
    	/**
    	 * Held weakly so a pending download does not keep the listener alive; if nothing else
    	 * references the listener, it can be collected and no callback arrives.
    	 */
    	WeakReference<SimpleDownloaderListener> listener = null;
    	
    	String remoteURL = null;
    	String fullPath = null;
        
        OutputStream output = null;
        InputStream input = null;
        
        public AsyncDownloader(Context context, String urlToFile, String fullPath, SimpleDownloaderListener listener) {
        	this.remoteURL = urlToFile;
        	this.fullPath = fullPath;
        	this.listener = new WeakReference<SimpleDownloaderListener>(listener);
        }
        
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            int totalLogGoal = 1024 * 1024;
        	long total = 0;
        	
        	try {
        		File f = new File(this.fullPath);
        		
        		//if the file already exists, everything's good!
        		if (f.exists()) {
        			// An existing file is accepted with no request and no length check.
        			return true;
        		}
        		
	            URL url = new URL(this.remoteURL);
	            URLConnection conexion = url.openConnection();

            
            	String username = TargetSettingsUtils.CONTENT_USERNAME;
            	String password = TargetSettingsUtils.CONTENT_PASSWORD;
            	String credentials = username + ":" + password;
            	
            	// NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot
            	// contain.
            	conexion.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            	
                // total is still 0 here, so the expected length is just the server's
                // Content-Length, or -1 when the server sends none.
                int lenghtOfFile = conexion.getContentLength() + (int)total;

                // A path with no parent directory makes getParentFile return null; the exception
                // lands in the catch below and the download fails.
                f.getParentFile().mkdirs();
                f.createNewFile();
                
                input = new BufferedInputStream(conexion.getInputStream());
                output = new BufferedOutputStream(new FileOutputStream(f, total == 0?false:true));
                
                byte data[] = new byte[1024];

                int count;
                // Reads up to 1024 bytes at a time and checks for cancellation after each read, so
                // a cancel takes effect at the next chunk.
                while ((count = input.read(data)) != -1) {
                	//abort the download
                	if (this.isCancelled()) {
                		output.flush();
                		output.close();
                		input.close();
                		// a partial file would pass for a whole one next time
                		f.delete();
                		return false;
                	}
                	
                    total += count;
                    if (total >= totalLogGoal) {
                    	totalLogGoal += 1024*1024;
                    }
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                    	// For example, a length of 5,242,880 with 2,621,440 bytes read gives 50;
                    	// total is a long, so total * 100 does not overflow. Skipped when the
                    	// length is unknown (-1) or zero.
                    	publishProgress((int) (total * 100 / lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }
                
                output.flush();
                output.close();
                input.close();
                
                //if the given lenght of the file is different than the actual size, the file is possibly damaged. Discard and delete it.
                if (lenghtOfFile >= 0 && f.length() != lenghtOfFile) {
                	f.delete();
                	return false;
                }
                
            } catch (Exception e) {
            	// Any failure closes whichever streams were opened, deletes the partial file and
            	// reports the download as failed.
            	e.printStackTrace();
                try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
					    try {
					        output.flush();
					    } finally {
					        output.close();
					    }
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	            // f is scoped inside the try, so the path is reopened here to delete whatever was
	            // written.
	            new File(this.fullPath).delete();
	            e.printStackTrace();
	            return false;
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
        	Log.i("", "onPostExecute");
        	// onPostExecute already runs on the main thread, so posting to the main looper only
        	// delays the callback to a later turn of the message loop.
        	Handler handler = new Handler(Looper.getMainLooper());
        	handler.post(new Runnable() {
        		public void run() {
		            // When the task is cancelled, AsyncTask calls onCancelled instead of
		            // onPostExecute, so neither callback fires for a cancelled download.
		            if (listener != null && listener.get() != null) {
		            	if (result) {
		            		listener.get().onDownloadFinished(remoteURL, fullPath);
		            	} else {
		            		listener.get().onDownloadFailed(remoteURL, fullPath);
		            	}
		            }
        		}
        	});
        }
    }
}
