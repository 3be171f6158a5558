package com.pelsanix.ar;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.garlano.kidsbookreader.KidsBookReader;

import java.lang.ref.WeakReference;

public class PelsanixARUnlockViewWrapper {

    public interface PelsanixARUnlockViewWrapperListener {
        void trackableFound();
    }

    static PelsanixARUnlockViewWrapper instance = null;
    private WeakReference<PelsanixARUnlockViewWrapperListener> listener = null;

    public static PelsanixARUnlockViewWrapper instance() {
        if (instance == null) {
            instance = new PelsanixARUnlockViewWrapper();
        }
        return instance;
    }

    /**
     * Keeps only a weak reference, so the wrapper never keeps the listener alive. A collected
     * listener gets no callback.
     */
    public void startTracking(final RectF relativeRect, final String xmlFilePath, final PelsanixARUnlockViewWrapperListener listener) {
        this.listener = new WeakReference<PelsanixARUnlockViewWrapperListener>(listener);

        KidsBookReader.runOnGLThreadStatic(new Runnable() {
            @Override
            public void run() {
                // Passes left and bottom as origin and top minus bottom as height. Example: left
                // 0.1, right 0.5, bottom 0.3, top 0.9 gives x 0.1, y 0.3, width 0.4, height 0.6.
                nativeStartTracking(relativeRect.left, relativeRect.bottom, relativeRect.right - relativeRect.left, relativeRect.top - relativeRect.bottom, xmlFilePath);
            }
        });
    }

    public void stopTracking() {
        KidsBookReader.runOnGLThreadStatic(new Runnable() {
            @Override
            public void run() {
                nativeStopTracking();
            }
        });
    }

    /**
     * Called from native code. Delivers the callback on the main thread, not the caller's thread.
     */
    public static void onTrackableFoundOnNative() {
        if (instance != null && instance.listener != null && instance.listener.get() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // the listener may have been collected since the check above
                    PelsanixARUnlockViewWrapperListener foundListener = instance.listener.get();
                    if (foundListener != null) {
                        foundListener.trackableFound();
                    }
                }
            });
        }
    }

    private static native void nativeStartTracking(float x, float y, float width, float height, String xmlFilePath);
    private static native void nativeStopTracking();

}
