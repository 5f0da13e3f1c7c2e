package com.caldevik.guokereader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared by the job tests: the app runs as under Robolectric's paused main looper, so network and
 * worker-thread answers arrive only while a test idles the main looper.
 */
public abstract class AppTest {

    @Before
    public void pauseChoreographer() {
        // CircularProgressView animates forever; frames then run only as the clock advances.
        ShadowChoreographer.setPaused(true);
        if (System.getenv("APP_LOG") != null) {
            ShadowLog.stream = System.out;
        }
    }

    /** Idles the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(2);
            // Advancing the clock also runs the frames that release the views' layout barriers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
