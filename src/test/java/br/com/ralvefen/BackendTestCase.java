/*
 * Gives each test a fresh stub backend and a clean slate of static singletons, then lets tests
 * wait for asynchronous answers. waitFor polls a condition while running the main looper's queued
 * tasks, which is where Volley delivers results under Robolectric. stallBackend lets a test hold
 * the backend and observe what happens while no answer comes.
 */
package br.com.ralvefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.BrandWebService;
import br.com.ralvefen.stub.StubBackend;

import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the stub backend on the port of the app's base URL for each test, and waits for Volley's
 * answers by idling the main looper.
 */
public abstract class BackendTestCase {

    protected StubBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = StubBackend.start(8765);
        // The web service singletons hold the application of the test that created them, and the
        // screens of earlier tests must not hear this test's Facebook session through the static
        // active session and broadcast manager.
        clearStatic(AppUserWebService.class, "sharedInstance");
        clearStatic(AuthWebService.class, "sharedInstance");
        clearStatic(BrandWebService.class, "sharedInstance");
        clearStatic(Session.class, "activeSession");
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and a renamed field
        // fails the setup with NoSuchFieldException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver is how reflection sets a static field.
        f.set(null, null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Holds the backend's requests for five seconds, as a slow network would. The flag turns false
     * when it answers again.
     */
    protected AtomicBoolean stallBackend() throws Exception {
        AtomicBoolean stalled = new AtomicBoolean(true);
        // The latch lets this method return only after the thread owns the backend's monitor, so
        // the hold is in place before the caller acts.
        CountDownLatch holding = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (backend) {
                holding.countDown();
                try {
                    // An interrupt ends the sleep early and still clears the flag.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                stalled.set(false);
            }
        }).start();
        holding.await();
        return stalled;
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test after ten seconds; between checks the main looper is drained so
            // posted responses run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
