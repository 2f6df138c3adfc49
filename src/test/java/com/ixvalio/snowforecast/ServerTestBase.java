/*
 * Gives each test class one API server on a free port and points the app at it. The server starts
 * once before the class and stops after it. Before each test, the app's singletons are reset and
 * the apiHost and stagingHost settings are written with the server's port. waitFor lets tests
 * block on asynchronous work by driving the Robolectric main looper in step with real time.
 */
package com.ixvalio.snowforecast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Starts the stand-in API server from stubs/ for a test class and points the app's address
 * setting at it before each test.
 */
public abstract class ServerTestBase {

    /**
     * Shared by every test of a class; port() gives the port chosen at start.
     */
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server take any free port.
        server = ApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws ReflectiveOperationException {
        // Each test has a new Application: the singletons must not keep the last one's state.
        for (Class<?> type : new Class<?>[] {AppPreferences.class, managers.DownloadManager.class}) {
            // Setting the private static instance field to null drops the instance the previous
            // test built.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // commit writes synchronously, so both hosts point at the server's port before the test
        // builds any screen.
        PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext()).edit()
                .putString("apiHost", "localhost:" + server.port())
                .putString("stagingHost", "localhost:" + server.port())
                .commit();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds, its clock going on
     * with the real one.
     */
    public static void waitFor(BooleanSupplier condition) {
        // If the condition is still false after ten seconds of real time, the AssertionError fails
        // the calling test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper's clock on by 20 ms and then sleeps 20 ms of real time,
            // so delayed posts and background threads both get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs the tasks already due once the condition holds, so the UI updates it
        // caused are applied before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
