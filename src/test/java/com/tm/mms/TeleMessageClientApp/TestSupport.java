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
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsFragmentBase;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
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
     * and mode) and JobIntentService's enqueuers (bound to the old app's JobScheduler). Robolectric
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's request threads work; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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
     * Runs the jobs scheduled for this JobService as Android would (ShadowJobScheduler only records
     * them): each pending job is taken off the scheduler, a new service gets onStartJob with its
     * parameters, and the job's work is waited for until the service ends it (onStartJob returns
     * false, or jobFinished is called). Returns the services that ran.
     */
    public static <T extends JobService> List<T> runScheduledJobs(Class<T> serviceClass) {
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<T> started = new ArrayList<>();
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
            T service = Robolectric.buildService(serviceClass).create().get();
            if (service.onStartJob(params)) {
                // a job's requests may wait between their tries (TMRequest: 5 s)
                waitFor(() -> shadowOf(service).getIsJobFinished(), 60000);
            }
            started.add(service);
        }
        return started;
    }

    /** The app's singletons made on first use that keep state: open databases, queues, settings. */
    private static final String[] SINGLETONS = {
            "data.database.TMMsgDatabaseHelper", "data.database.TMDatabaseHelper",
            "data.database.TMNonSecureDatabaseHelper", "server.comunication.TaskHandlerManager",
            "server.comunication.CommunicateWithServerHandleManager", "server.comunication.ServerTimeManager",
            "server.comunication.TMUpdateVersionManager", "server.network.TMNetworkManager",
            "server.settings.ServerSettings", "utils.CommonUtils", "utils.TMCredentialsStore",
            "data.ThreadsStorage", "data.GroupStorage", "data.PriorityStorage", "data.splitmsg.SplitMsgStorage",
            "ui.TmContacts", "utils.ContactInfoCache", "data.ContactsGroupsDataManager", "ui.ShowDialogsHandler",
            "messagingstate.DefaultMessagingManager", "multimedia.TmAudioMediaPlayer" };

    /** The app's caches made when their class loads. */
    private static final String[] CACHES = {
            "data.Conversation$Cache", "data.ContactCapability$Cache", "data.Contact$ContactsCache",
            "transaction.MessagingNotification", "utils.ServerContactsCache" };

    /**
     * Ends the app's process after a test. Robolectric keeps static fields from one test to the
     * next in the same JVM, while Android starts each run of the app with none: the app's
     * databases are closed, its singletons dropped and its caches emptied, so that the next test's
     * app starts as a new process would. Call it in @After of tests that run the app's work.
     * The event bus loses every subscriber (screens a test leaves open, managers), so that no
     * event of a later test, nor one still queued on its background thread, reaches them and
     * remakes a singleton bound to this app. Work the app still does on its own threads (a
     * conversation's mark-as-read) is let finish first, for the same reason: it would otherwise
     * make the singletons again, bound to this app's databases, for the next test.
     */
    @SuppressWarnings("unchecked")
    public static void endProcess() {
        awaitAppThreads();
        ContactsFragmentBase.resetFlags();
        try {
            EventBus bus = EventBus.getDefault();
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            List<Object> registered;
            synchronized (bus) {
                registered = new ArrayList<>(((Map<Object, ?>) subscribers.get(bus)).keySet());
            }
            for (Object subscriber : registered) {
                bus.unregister(subscriber);
            }
            bus.removeAllStickyEvents();
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName("com.tm.mms.TeleMessageClientApp." + name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        if (field.get(null) instanceof SQLiteOpenHelper) {
                            ((SQLiteOpenHelper) field.get(null)).close();
                        }
                        field.set(null, null);
                    }
                }
            }
            for (String name : CACHES) {
                Class<?> type = Class.forName("com.tm.mms.TeleMessageClientApp." + name);
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    if (!Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Object value = field.get(null);
                    if (value != null && field.getType() == type) {
                        for (Field held : type.getDeclaredFields()) {
                            held.setAccessible(true);
                            clear(Modifier.isStatic(held.getModifiers()) ? null : held.get(value));
                        }
                    } else {
                        clear(value);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, up to 5 s, until no other thread runs the app's code. */
    private static void awaitAppThreads() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && appThreadRunning()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.tm.mms.TeleMessageClientApp.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clear(Object value) {
        if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        }
    }
}
