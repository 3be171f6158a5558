package com.garlano.magmanager;

import android.content.Intent;
import android.os.Looper;

import com.garlano.host.StoreHarness;
import com.garlano.utils.lib.GarlanoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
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
        java.util.List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void aPageMoveFromTheReaderThreadIsBroadcastOnTheMainThread() throws Exception {
        Thread reader = new Thread(() -> GarlanoUtils.didMoveToBookPageWithGUID("page-7"));
        reader.start();
        reader.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("didMoveToPage", lastBroadcast().getAction());
        assertEquals("page-7", lastBroadcast().getStringExtra("pageGuid"));
    }

    @Test
    public void screenshotsAreSavedOrSharedOnlyWhenTheFileExists() throws Exception {
        File missing = new File(store.activity.getCacheDir(), "missing.png");
        GarlanoUtils.shareScreenImageByEmail(missing.getAbsolutePath());
        assertEquals("Image file doenst exist or can't be accessed", ShadowToast.getTextOfLatestToast());

        GarlanoUtils.saveImagePathToPhotoLibrary(new File("stubs/server/magmanager/covers/1.png").getAbsolutePath());
        assertEquals("The screenshot was saved to the photo library", ShadowToast.getTextOfLatestToast());
    }
}
