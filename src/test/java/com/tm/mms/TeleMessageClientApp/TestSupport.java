package com.tm.mms.TeleMessageClientApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

    /**
     * Runs the jobs scheduled for this JobService as Android would (ShadowJobScheduler only records
     * them): each pending job is taken off the scheduler and a new service gets onStartJob with its
     * parameters. Returns how many jobs ran.
     */
    public static int runScheduledJobs(Class<? extends JobService> serviceClass) {
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int ran = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(serviceClass.getName())) {
                continue;
            }
            scheduler.cancel(job.getId());
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                    ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                    ClassParameter.from(Network.class, null));
            Robolectric.buildService(serviceClass).create().get().onStartJob(params);
            ran++;
        }
        return ran;
    }
}
