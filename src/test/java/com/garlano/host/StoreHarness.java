package com.garlano.host;

import android.os.Looper;
import android.widget.GridView;

import com.garlano.istorie.activities.IStorieActivity;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.util.TargetSettingsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the istorie store as its launcher does, against the local stand-in server, and waits
 * for the background work that the store does.
 */
public class StoreHarness {

    public final StubServer server;
    public ActivityController<IStorieActivity> controller;
    public IStorieActivity activity;

    public StoreHarness() throws Exception {
        server = new StubServer(StubServer.defaultRoot(), 0);
        server.pointSettingsHere();
        TargetSettingsUtils.loadSettingsFromResources(RuntimeEnvironment.getApplication());
    }

    public IStorieActivity startStore() throws InterruptedException {
        controller = Robolectric.buildActivity(IStorieActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> grid().getAdapter().getCount() > 0);
        return activity;
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public GridView grid() {
        return (GridView) activity.findViewById(R.id.magazine_store_grid_view);
    }

    public Issue issue(String title) {
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Issue issue = (Issue) grid().getAdapter().getItem(i);
            if (issue.getTitle().equals(title)) {
                return issue;
            }
        }
        return null;
    }
}
