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

import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

    /**
     * Forgets what the previous test's app left in static fields, so that the app Robolectric creates
     * next starts as in a new process: the singletons bound to the old app (its databases, settings
     * and mode), JobIntentService's enqueuers (bound to the old app's JobScheduler) and the cached
     * conversations (bound to the old app's threads). Robolectric
     * keeps static fields from test to test. Call it in @Before of a test class marked
     * {@code @LazyApplication(LazyLoad.ON)} (org.robolectric.annotation.experimental), before the
     * first getApplication().
     */
    public static void forgetPreviousApp() {
        String[][] singletons = {
                { "com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper", "_instance" },
                { "com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper", "_instance" },
                { "com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper", "_instance" },
                { "com.tm.mms.TeleMessageClientApp.utils.CommonUtils", "_instance" },
                { "com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings", "instance" } };
        try {
            for (String[] singleton : singletons) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                Object instance = field.get(null);
                if (instance instanceof net.sqlcipher.database.SQLiteOpenHelper) {
                    ((net.sqlcipher.database.SQLiteOpenHelper) instance).close();
                }
                field.set(null, null);
            }
            Field enqueuers = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            Method resetConversations = Class.forName("com.tm.mms.TeleMessageClientApp.data.Conversation$Cache")
                    .getDeclaredMethod("resetCache");
            resetConversations.setAccessible(true);
            resetConversations.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** A push of this "Type" as Firebase hands it to the app's TMFcmListenerService (normal priority). */
    public static void push(String type) {
        Robolectric.buildService(TMFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage(Collections.singletonMap("Type", type), RemoteMessage.PRIORITY_NORMAL));
    }

    /**
     * Runs the jobs of this JobService waiting in the JobScheduler (Robolectric only records them), as
     * Android does when their time comes: each leaves the pending list, and a new service is created
     * and started with the job's parameters. Returns the started services.
     */
    public static <T extends JobService> List<T> runScheduledJobs(Class<T> serviceClass) {
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<T> started = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(serviceClass.getName())) {
                continue;
            }
            scheduler.cancel(job.getId());
            T service = Robolectric.buildService(serviceClass).create().get();
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, job.getId()),
                    ClassParameter.from(PersistableBundle.class, job.getExtras()),
                    ClassParameter.from(Bundle.class, job.getTransientExtras()),
                    ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                    ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
            service.onStartJob(params);
            started.add(service);
        }
        return started;
    }
}
