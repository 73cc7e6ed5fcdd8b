package com.tm.mms.TeleMessageClientApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import messagingserver.MessagingServer;

/**
 * Shared set-up of the job tests: the messaging server stand-in reached through the app's own
 * base_url setting, a signed-in user seeded behind the activation check, and waiting for the app's
 * background work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server stand-in and points the app at it, as TeleMessageApp does with base_url. */
    public static MessagingServer startServer() {
        MessagingServer server = MessagingServer.start();
        PrefManager.setStringPref(context(), R.string.base_url, server.baseUrl());
        Definitions.setBaseUrl(server.baseUrl());
        return server;
    }

    /** The state a successful activation leaves (BillingManager.signinSucceed), for a user the server knows. */
    public static void signIn(MessagingServer server, String number, String password) {
        server.addUser(number, password);
        new BillingManager(context()).signinSucceed(number, password);
        PrefManager.setStringPref(context(), R.string.my_phone_number, number);
    }

    /** Runs the main looper until the condition holds, while the app's request threads work; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
