package com.tm.mms.TeleMessageClientApp;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The work queued for the app's JobIntentServices. Robolectric's JobScheduler keeps a queued job
 * but drops its work, so this shadow (robolectric.properties names it for every test) keeps each work item,
 * and {@link #run} hands them to the service as Android would when the job starts.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<JobWorkItem> sWork = new ArrayList<>();
    private static final List<String> sServices = new ArrayList<>();
    /** The test (its ActivityThread) the work was queued in; an earlier test's work is dropped. */
    private static Object sTest;

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (sWork) {
            forgetEarlierTests();
            sWork.add(work);
            sServices.add(job.getService().getClassName());
        }
        return super.enqueue(job, work);
    }

    private static void forgetEarlierTests() {
        if (sTest != RuntimeEnvironment.getActivityThread()) {
            sWork.clear();
            sServices.clear();
            sTest = RuntimeEnvironment.getActivityThread();
        }
    }

    /** Runs the work queued so far for the service, oldest first, on a new instance of it; returns how many. */
    public static int run(Class<? extends JobIntentService> service) {
        List<Intent> intents = new ArrayList<>();
        synchronized (sWork) {
            forgetEarlierTests();
            Iterator<JobWorkItem> work = sWork.iterator();
            Iterator<String> services = sServices.iterator();
            while (work.hasNext()) {
                JobWorkItem item = work.next();
                if (services.next().equals(service.getName())) {
                    intents.add(item.getIntent());
                    work.remove();
                    services.remove();
                }
            }
        }
        try {
            Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            JobIntentService instance = Robolectric.buildService(service).create().get();
            for (Intent intent : intents) {
                onHandleWork.invoke(instance, intent);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return intents.size();
    }
}
