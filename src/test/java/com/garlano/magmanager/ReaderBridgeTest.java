/*
 * Checks the static bridge the reader calls into the app: page moves become broadcasts, and
 * screenshots are saved or shared through the media store. setUp starts the store so that an
 * activity exists for toasts and started activities. FullPhotoLibrary replaces the media store
 * provider to show what both screenshot calls do when an insert returns no Uri.
 */
package com.garlano.magmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;

import com.garlano.host.StoreHarness;
import com.garlano.utils.lib.GarlanoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calls the reader makes into the app through GarlanoUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBridgeTest {

    private StoreHarness store;

    @Before
    public void setUp() throws Exception {
        store = new StoreHarness();
        store.startStore();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    private Intent lastBroadcast() {
        // Reads broadcasts from the application shadow, where the last entry is the newest; an
        // empty list throws.
        java.util.List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void aPageMoveFromTheReaderThreadIsBroadcastOnTheMainThread() throws Exception {
        // The count taken before the call lets the next assertion show that the background call
        // has sent nothing yet.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        Thread reader = new Thread(() -> GarlanoUtils.didMoveToBookPageWithGUID("page-7"));
        reader.start();
        // join makes sure the reader thread's call has returned before the broadcasts are counted.
        reader.join();
        // nothing is sent from the reader's thread
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // Idling the main looper runs the posted send, which gives a didMoveToPage broadcast
        // carrying the GUID as pageGuid.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("didMoveToPage", lastBroadcast().getAction());
        assertEquals("page-7", lastBroadcast().getStringExtra("pageGuid"));
    }

    @Test
    public void screenshotsAreSavedOrSharedOnlyWhenThePhotoLibraryStoresThem() throws Exception {
        File missing = new File(store.activity.getCacheDir(), "missing.png");
        // A path with no file behind it shows the access-error toast instead of sharing.
        GarlanoUtils.shareScreenImageByEmail(missing.getAbsolutePath());
        assertEquals("Image file doenst exist or can't be accessed", ShadowToast.getTextOfLatestToast());

        // A cover image from the stub server folder serves as a real file, resolved against the
        // working directory.
        String screenshot = new File("stubs/server/magmanager/covers/1.png").getAbsolutePath();
        GarlanoUtils.saveImagePathToPhotoLibrary(screenshot);
        assertEquals("The screenshot was saved to the photo library", ShadowToast.getTextOfLatestToast());
        GarlanoUtils.shareScreenImageByEmail(screenshot);
        // Sharing a stored image starts a chooser intent from the activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(store.activity).getNextStartedActivity().getAction());

        // a photo library that stores nothing: neither call says otherwise
        Robolectric.setupContentProvider(FullPhotoLibrary.class, MediaStore.AUTHORITY);
        // Resetting means the next check cannot pass on an earlier toast with the same text.
        ShadowToast.reset();
        GarlanoUtils.saveImagePathToPhotoLibrary(screenshot);
        assertEquals("Image file doenst exist or can't be accessed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        GarlanoUtils.shareScreenImageByEmail(screenshot);
        assertEquals("Image file doenst exist or can't be accessed", ShadowToast.getTextOfLatestToast());
        // No activity is started when the image cannot be stored.
        assertNull(shadowOf(store.activity).getNextStartedActivity());
    }

    /** A photo library with no room left: it takes no image. */
    public static class FullPhotoLibrary extends ContentProvider {
        /**
         * onCreate returns true so the provider is set up; insert returns null, meaning no image
         * was taken, and the other calls do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }
}
