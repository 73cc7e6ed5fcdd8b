/*
 * Launches the app under Robolectric from a plain JUnit entry point and reports what its first
 * screen shows. start reads the Application class name from the manifest and, if that class loads,
 * runs the nested Screen class through JUnitCore so it gets the Robolectric runner. Screen.show
 * may bring up the messaging server and sign a user in. It then starts the launcher activity and
 * follows one hand-off to a next activity. Finally it prints the view tree, draws the window into
 * a bitmap and stops the server after the PNG is written.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;

import messagingserver.MessagingServer;

import org.w3c.dom.Element;

/**
 * Starts the app as Android would: Robolectric creates the Application that the manifest names, then
 * this resolves the manifest's MAIN/LAUNCHER activity, starts it, prints what the screen shows (each
 * visible view: class, id name, text) and writes a PNG of the window to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 * Signed in, for a try: mvn -q test -Dtest=StartApp -Dstart.user=+15550001111 starts the messaging server
 * stand-in, points the app at it (base_url), seeds that user's signed-in state behind the activation check as the
 * tests do, and has the server deliver one message to it before the launcher starts.
 */
public class StartApp {

    @Test
    public void start() throws Throwable {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        // A leading dot makes the name relative to the manifest package, e.g. ".App" in package
        // "com.x" becomes "com.x.App".
        String name = ((Element) manifest.getElementsByTagName("application").item(0)).getAttribute("android:name");
        if (name.startsWith(".")) {
            name = manifest.getAttribute("package") + name;
        }
        try {
            // Loading the class first lets the run end with a message instead of a Robolectric
            // error when the Application class is absent.
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("Could not start: the Application " + name + " is not in the build yet.");
            return;
        }
        // Screen needs RobolectricTestRunner, so it runs as its own JUnit run; only the first
        // failure of that run is rethrown, making this test fail with it.
        Result result = JUnitCore.runClasses(Screen.class);
        if (!result.wasSuccessful()) {
            throw result.getFailures().get(0).getException();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            // With start.user unset or empty, no server is started and the launcher starts signed
            // out.
            String user = System.getProperty("start.user", "");
            MessagingServer server = null;
            if (!user.isEmpty()) {
                server = TestSupport.startServer();
                TestSupport.signIn(server, user, "try");
                server.sendMessage("+15550002222", user, "Hello from the messaging server stand-in");
                // The push and the scheduled CommunicateWithServerService jobs make the app fetch
                // its inbox. waitFor then blocks until the server's first message for the user is
                // confirmed, so the launcher starts with that message delivered.
                TestSupport.push("Get Inbox");
                TestSupport.runScheduledJobs(CommunicateWithServerService.class);
                // The lambda needs an effectively final variable, and server is assigned twice, so
                // a copy is taken.
                MessagingServer delivered = server;
                TestSupport.waitFor(() -> delivered.messagesFor(user).get(0).isConfirmed());
                System.out.println("Signed in as " + user + " at " + server.baseUrl());
            }

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // When several activities declare MAIN/LAUNCHER, only the first match is started.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty()) {
                System.out.println("Could not start: the manifest has no MAIN/LAUNCHER activity yet.");
                return;
            }
            String name = found.get(0).activityInfo.name;
            Class<? extends Activity> activityClass;
            try {
                activityClass = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Could not start: the launcher " + name + " is not in the build yet.");
                return;
            }
            launcher.setClassName(app, name);
            // setup takes the activity through create, start, resume and becoming visible, so its
            // views exist and are laid out before they are read.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            Activity shown = activity;
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            // A launcher that finishes itself after starting another activity is passed over, and
            // the started activity is built and shown instead. Only one such hop is followed.
            if (activity.isFinishing() && next != null) {
                System.out.println(name + " handed on to " + next.getComponent().getClassName());
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
            System.out.println("Screen: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
            View root = shown.getWindow().getDecorView();
            print(root, "  ");

            // When the decor view has no measured size, 480 by 800 is used, since createBitmap
            // rejects a zero width or height.
            int width = root.getWidth() > 0 ? root.getWidth() : 480;
            int height = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved to " + png.getAbsolutePath());
            if (server != null) {
                server.stop();
            }
        }

        private static void print(View view, String indent) {
            // Invisible and gone views are skipped together with their whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (RuntimeException e) {
                    // getResourceEntryName throws for ids that don't come from resources, such as
                    // generated ones, so the numeric id is printed instead.
                    line.append(" #").append(view.getId());
                }
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
