/*
 * Test helper. The constructor starts a StubServer, points the settings at it and loads the target
 * settings; startStore builds IStorieActivity and waits for its grid to fill; stop drains
 * background work, then tears down the activity and the server. finishBackgroundWork and waitUntil
 * poll real threads and the paused main looper within a 10 s budget and fail the test through
 * assertTrue once it runs out. grid, titles and issue read the store's grid adapter.
 */
package com.garlano.host;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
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
        // The adapter fills only after the server's answer is handled on the main looper, which
        // waitUntil advances in 20 ms steps.
        waitUntil(() -> grid().getAdapter().getCount() > 0);
        return activity;
    }

    public void stop() {
        // Draining comes first, so pending callbacks run while the activity and the server still
        // exist.
        finishBackgroundWork();
        if (controller != null) {
            // Null when startStore was never called, as in tests that build their own activity.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Lets the work that a test started end and runs its callbacks, so that none of them runs in
     * the next test: the app's background tasks (downloads, requests, unzipping) and the events of
     * its own threads (the reader's GL thread, cross-selling), until a round starts nothing new.
     */
    public static void finishBackgroundWork() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor; the cast exposes its active
        // count, task count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // One 10 s deadline covers all rounds together, not each round.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // getTaskCount only grows as tasks are submitted, so an unchanged value at the end
                // of a round shows that no callback started a new task.
                long tasks = pool.getTaskCount();
                while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                    assertTrue("background tasks still running", System.currentTimeMillis() < end);
                    Thread.sleep(10);
                }
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    Looper looper = thread instanceof HandlerThread ? ((HandlerThread) thread).getLooper() : null;
                    CountDownLatch ran = new CountDownLatch(1);
                    // Only HandlerThreads expose a looper. The main looper is skipped because it
                    // is drained with idle() below. post returns false once a looper has quit, and
                    // then there is nothing to wait for.
                    if (looper != null && looper != Looper.getMainLooper() && new Handler(looper).post(ran::countDown)) {
                        // a thread that an uncaught exception ends never runs the marker
                        while (!ran.await(20, TimeUnit.MILLISECONDS) && thread.isAlive()) {
                            // The marker runs only after everything queued ahead of it, so its run
                            // shows the thread has caught up.
                            assertTrue("thread " + thread.getName() + " still busy", System.currentTimeMillis() < end);
                        }
                    }
                }
                // Read before idling, because after idle() the looper is always idle.
                boolean mainHadWork = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                // Finishes only when the main looper had nothing to run and no task was submitted
                // during the round. For example, a task whose main-thread callback submits another
                // task changes getTaskCount, so a second round waits for that task.
                if (!mainHadWork && pool.getTaskCount() == tasks) {
                    return;
                }
                assertTrue("background work does not end", System.currentTimeMillis() < end);
            }
        } catch (InterruptedException e) {
            // Rethrown unchecked, so stop() and the tests need no throws clause for it.
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 20 ms and runs whatever falls due, then sleeps
            // 20 ms of real time so other threads make progress; the condition is checked between
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public GridView grid() {
        // Needs startStore first, because activity is null until then.
        return (GridView) activity.findViewById(R.id.magazine_store_grid_view);
    }

    public List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            titles.add(((Issue) grid().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    public Issue issue(String title) {
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Issue issue = (Issue) grid().getAdapter().getItem(i);
            // Returns the first issue with that title, or null when no issue has it.
            if (issue.getTitle().equals(title)) {
                return issue;
            }
        }
        return null;
    }
}
