/*
 * Keeps static references captured by init(KidsBookReader) and uses them to drive the book reader.
 * Starting a book or returning to the presentation layer sets the window's keep-screen-on flag and
 * the GL view's input settings, queues a native call through the view and then messages the shared
 * handler. Page-change and stop-reading calls also only message that handler; their InUIThread
 * counterparts send broadcasts under the constants below. Screenshots are inserted into the media
 * store, and the outcome is shown in one reused Toast. init must run first, since most methods
 * dereference fields it sets.
 */
package com.garlano.utils.lib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.garlano.kidsbookreader.KidsBookReader;
import com.garlano.kidsbookreader.KidsGLSurfaceView;
import com.garlano.kidsbookreader.KidsRenderer;
import com.garlano.utils.camera.GarlanoCameraUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GarlanoUtils {
	/**
	 * Action names and the extra key of the broadcasts sent below; receivers must register for
	 * these exact strings.
	 */
	public static final String BROADCAST_DID_MOVE_TO_PAGE_ACTION      = "didMoveToPage";
	public static final String BROADCAST_STOP_READING_CURRENT_BOOK_ACTION = "stopReadingCurrentBook";
	public static final String BROADCAST_DID_MOVE_TO_PAGE_GUID_KEY    = "pageGuid";
	
	private static String TAG = "GarlanoUtils";

	/**
	 * Taken from Cocos2dxActivity.getContext() rather than from init's argument; used for
	 * broadcasts, external storage, the share chooser and the package name.
	 */
	private static Context mContext;
	private static ContentResolver cResolver = null;
    /**
     * A single Toast shared by every screenshot path; each path sets new text before calling show.
     */
    private static Toast pMessageToDisplay = null;
	private static int screenOrientation = -1;
	
	/**
	 * Weak references, so these statics do not keep the activity or view alive; get() can return
	 * null once they are collected, which the methods below check.
	 */
	private static WeakReference<KidsGLSurfaceView> glViewWeakReference = null;
	private static WeakReference<Cocos2dxActivity> cocosActivityWeakReference = null;
	private static GarlanoHandler mHandler;
	
	@SuppressLint("ShowToast")
	public static void init(KidsBookReader context) {
		cResolver = context.getContentResolver();
		
		pMessageToDisplay = Toast.makeText(context, "The screenshot was saved to the photo library", Toast.LENGTH_LONG);
		
		mContext = Cocos2dxActivity.getContext();
		cocosActivityWeakReference = new WeakReference<Cocos2dxActivity>(context);
		
		glViewWeakReference = new WeakReference<KidsGLSurfaceView>(context.getGLSurfaceView());
		
		screenOrientation = getScreenOrientation(context.getWindowManager().getDefaultDisplay());

		GarlanoCameraUtils.init(context);
		
		// Created only once, so a repeated init keeps sending messages to the same handler.
		if (mHandler == null) {
			mHandler = new GarlanoHandler();
		}
	}

	public static void startReadingBookWithBookPath(final String newBookPath, final String langCode, final String[] sampleKeys, final String[] sampleValues)
	{
		// glViewWeakReference is null until init runs, so this dereference requires init to have
		// been called.
		final KidsGLSurfaceView cocos2dxGLSurfaceView = GarlanoUtils.getGlViewWeakReference().get();
		
		if(cocosActivityWeakReference.get() != null) {
			cocosActivityWeakReference.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		if (cocos2dxGLSurfaceView != null) {
			cocos2dxGLSurfaceView.setCaptureTouchEvents(true);
			cocos2dxGLSurfaceView.setCanExitApp(false);
			cocos2dxGLSurfaceView.showEditText();
			// The native call goes through the view's queueEvent rather than running on the
			// caller's thread, and the message is sent only after it returns. If the view is gone,
			// nothing is queued and no message is sent, though the screen flag has already
			// changed.
			cocos2dxGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					Log.i(TAG, "Calling native changebookpath");
					nativeStartReadingBookWithPath(newBookPath, langCode, sampleKeys, sampleValues);

					// notify the UI thread that the book was started
					Message msg = new Message();
					// The what codes sent from this class are 1 after a book starts, 2 after the
					// presentation layer, 3 to stop reading and 4 for a page move, with the GUID
					// in obj.
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			});
		}
	}

	public static void resetToPresentationLayer()
	{
		final KidsGLSurfaceView cocos2dxGLSurfaceView = GarlanoUtils.getGlViewWeakReference().get();
		
		if(cocosActivityWeakReference.get() != null) {
			cocosActivityWeakReference.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		if (cocos2dxGLSurfaceView != null) {
			cocos2dxGLSurfaceView.setCaptureTouchEvents(false);
			cocos2dxGLSurfaceView.setCanExitApp(true);
			cocos2dxGLSurfaceView.hideEditText();
			cocos2dxGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeDisplayPresentationLayerWithPath("presentationlayer");

					// notify the UI thread that the presentation layer is shown
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			});
		}
	}

	private static native void			nativeStartReadingBookWithPath(String bookPath, String langCode, String[] sampleKeys, String[] sampleValues);
	private static native void			nativeDisplayPresentationLayerWithPath(String presentationLayerPath);
	
	public static void onBookPathChangeIsComplete(boolean learningLayerMode) {
		KidsGLSurfaceView cocos2dxGLSurfaceView = GarlanoUtils.getGlViewWeakReference().get();
		
		if (cocos2dxGLSurfaceView != null) {
			// Color.parseColor reads #AARRGGBB, so learning-layer mode gets opaque black and other
			// modes a fully transparent background.
			cocos2dxGLSurfaceView.setBackgroundColor(Color.parseColor(learningLayerMode?"#ff000000":"#00000000"));
		}
		
		//the background becomes transparent only on non-learning layer-mode
		KidsRenderer.bTransparentBackground = !learningLayerMode;
	}
	
	public static String getSoundExternalWritingPath() {
		// getExternalFilesDir returns null when external storage is unavailable, and this method
		// then returns null instead of a path.
		File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		return dir!=null?dir.getAbsolutePath():null;
	}

	public static WeakReference<Cocos2dxActivity> getCocosActivityWeakReference() {
		return cocosActivityWeakReference;
	}

	
	public static void saveImagePathToPhotoLibrary(String imagePathString)
	{
		try
		{
			Log.i(TAG, "saving image (saveImagePathToPhotoLibrary)");

			// A non-null content URI from the media store counts as saved; the finally block shows
			// the toast on every path, including after an exception.
			if (saveToPhotoLibraryFromImagePath(imagePathString) != null)
			{
				pMessageToDisplay.setText("The screenshot was saved to the photo library");
			} else
			{
				pMessageToDisplay.setText("Image file doenst exist or can't be accessed");
			}
		} catch(Exception e)
		{
            pMessageToDisplay.setText("Unknown error: " + e.getLocalizedMessage());
            e.printStackTrace();
		} finally
        {
			Log.i(TAG, "Finished!");

            pMessageToDisplay.show();
        }
	}
	
	public static void shareScreenImageByEmail(String imagePathString)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this screenshot");
		
		String imageSaved = null;

		File imageFile = new File(imagePathString);
		// Only an existing, readable file is inserted; otherwise the toast reports it and no
		// chooser opens.
		if(imageFile.exists() && imageFile.canRead())
		{
			try
			{
				imageSaved = GarlanoUtils.saveToPhotoLibraryFromImagePath(imagePathString);
			} 
			catch (Exception e)
			{
				e.printStackTrace();

				pMessageToDisplay.setText("Error " + e.getLocalizedMessage());
				pMessageToDisplay.show();
				return;
			}
		} else
        {
        	pMessageToDisplay.setText("Image file doenst exist or can't be accessed");
			pMessageToDisplay.show();
        	return;
        }

		// imageSaved holds the content URI string returned by the media store insert, or null
		// when nothing was stored.
		if (imageSaved == null)
		{
			pMessageToDisplay.setText("Image file doenst exist or can't be accessed");
			pMessageToDisplay.show();
			return;
		}
		Uri screenshotUri = Uri.parse(imageSaved);
		intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		intent.setType("image/png");
		
		mContext.startActivity(Intent.createChooser(intent, "Send email..."));
	}
	
	private static String saveToPhotoLibraryFromImagePath(String imagePathString)
	{
		String url = null;
		try
		{
			// insertImage copies the file into the media store and returns its content URI string,
			// or null on failure; a FileNotFoundException skips the scanner and leaves url null.
			url = MediaStore.Images.Media.insertImage(cResolver, imagePathString, "teste", "teste");
			
			//Give the image to scan and refresh the photo gallery
			new GarlanoSingleMediaScanner(mContext, url);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return url;
	}
	
	// 3 = square, 1 = portrait, 2 = landscape
	private static int getScreenOrientation(Display display) {
        int orientation;

        // Compares the raw display width and height: equal sizes give square, 800 by 1280 gives
        // portrait and 1280 by 800 gives landscape.
        if (display.getWidth() == display.getHeight())
        {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else
        {
            if (display.getWidth() < display.getHeight())
            {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else
            {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        
        return orientation;
	}

	/**
	 * Sends the GUID to the handler in msg.obj under code 4 and returns at once. This method sends
	 * no broadcast; didMoveToBookPageWithGUIDInUIThread does, on whatever thread calls it.
	 */
	public static void didMoveToBookPageWithGUID(String pageGuid)
	{
		// post it to the UI THREAD:
		Message msg = new Message();
		msg.what = 4;
		msg.obj = pageGuid;
		
		mHandler.sendMessage(msg);
	}
	
	public static void didMoveToBookPageWithGUIDInUIThread(String pageGuid)
	{
		Intent didMoveToPageIntent = new Intent(BROADCAST_DID_MOVE_TO_PAGE_ACTION);
		didMoveToPageIntent.putExtra(BROADCAST_DID_MOVE_TO_PAGE_GUID_KEY, pageGuid);
		// Broadcast it so anyone who wants to can listen:
		GarlanoUtils.mContext.sendBroadcast(didMoveToPageIntent);
	}
	
	/**
	 * Like the page-move path, this only sends code 3 to the handler;
	 * stopReadingCurrentBookInUIThread sends the broadcast.
	 */
	public static void stopReadingCurrentBook() {
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);
	}
	
	public static void stopReadingCurrentBookInUIThread() {
		Intent stopReadingCurrentBookIntent = new Intent(BROADCAST_STOP_READING_CURRENT_BOOK_ACTION);
		// Broadcast it so anyone who wants to can listen:
		mContext.sendBroadcast(stopReadingCurrentBookIntent);
	}
	
	public static WeakReference<KidsGLSurfaceView> getGlViewWeakReference() {
		return glViewWeakReference;
	}

	public static void setGlViewWeakReference(
			WeakReference<KidsGLSurfaceView> glViewWeakReference) {
		GarlanoUtils.glViewWeakReference = glViewWeakReference;
	}
	
	private static void sendBroadcastWithName(String broadcastName)
	{
		Intent newIntent = new Intent(broadcastName);
		mContext.sendBroadcast(newIntent);
	}
	
	public static String getBundleID() {
		return mContext.getApplicationContext().getPackageName();
	}

	/**
	 * Forward the activity's pause and resume to GarlanoCameraUtils, so the hosting activity must
	 * call these from its own lifecycle methods.
	 */
	public static void OnPause() {
		GarlanoCameraUtils.ProcessAppOnPause();
	}

	public static void OnResume() {
		GarlanoCameraUtils.ProcessAppOnResume();
	}
}
