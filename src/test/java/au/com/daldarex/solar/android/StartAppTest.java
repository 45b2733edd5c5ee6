/*
 * Plays the launcher's part in a loop, until no further activity is requested. Each pass takes the
 * next activity intent the app asked for and builds that activity if its class lies in the app's
 * package. It then runs the main looper briefly and starts any services queued meanwhile. The last
 * activity that did not finish is the one whose screen is reported. Every step goes into a list of
 * lines, written out at the end with the visible texts and either a PNG of the window or the
 * reason there is none.
 */
package au.com.daldarex.solar.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): plays Android's part in starting the app. It starts the activity of
 * the launcher intent, follows what that activity starts (MainActivity redirects to AppActivity),
 * starts the services the app asks for, lets the main looper run, and writes what the screen
 * shows to BUILD_DIR/start-app/screen.txt, and the window to screen.png when Robolectric's
 * NATIVE graphics renders here. It checks nothing beyond the start itself.
 *
 * <pre>mvn -B test -Dtest=StartAppTest</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> report = new ArrayList<String>();
        Activity top = null;

        // Null when the app declares no launcher activity; the loop is then skipped, and
        // screen.txt holds no screen section.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : null;
            // Implicit intents and classes outside the app's package are only noted, so
            // Class.forName is tried only on the app's own classes.
            if (name == null || !name.startsWith(app.getPackageName())) {
                report.add("asked for (not started, no such app here): " + next);
            } else {
                report.add("start activity " + name);
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup();
                idle(Duration.ofMillis(500));
                // A finishing activity, such as one that only redirects, is not kept, so top ends
                // as the last activity that stayed open.
                if (!controller.get().isFinishing()) {
                    top = controller.get();
                }
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each request
            // is handled once; services the current activity started are run before the next
            // activity is built.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            startServices(report);
        }
        // A longer final idle lets delayed work of the last activity run, and the services it
        // starts meanwhile are then started too.
        idle(Duration.ofSeconds(1));
        startServices(report);

        // robolectric.properties lies in BUILD_DIR/test-classes
        File dir = new File(new File(StartAppTest.class.getClassLoader().getResource("robolectric.properties").toURI())
                .getParentFile().getParentFile(), "start-app");
        dir.mkdirs();
        PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8");
        for (String line : report) {
            out.println(line);
        }
        if (top != null) {
            out.println("screen of " + top.getClass().getName() + ":");
            View root = top.getWindow().getDecorView();
            for (String text : visibleTexts(root, new ArrayList<String>())) {
                out.println("  " + text);
            }
            // writePng catches its own failures, so a window that cannot be drawn leaves a line in
            // screen.txt instead of failing the test.
            writePng(root, new File(dir, "screen.png"), out);
        }
        out.close();
        System.out.println("start-app: wrote " + new File(dir, "screen.txt"));
    }

    private static void idle(Duration duration) {
        // idleFor moves the main looper's clock forward by the duration and runs what falls due in
        // it, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Starts each service the app asked Android to start, as Android would. */
    private static void startServices(List<String> report) throws Exception {
        Intent intent;
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The queue is polled again after each start, so services started by the services started
        // here are handled in the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith(pkg)) {
                report.add("asked for (not started, no such app here): " + intent);
                continue;
            }
            report.add("start service " + intent.getComponent().getClassName());
            Service service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).get();
            // An IntentService hands the intent to its own worker looper, kept in its private
            // mServiceLooper field; idling that looper lets the work finish before the next
            // service starts.
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            idle(Duration.ofMillis(100));
        }
    }

    /** The texts a user sees: shown views inside the window, including a showcase's hint. */
    private static List<String> visibleTexts(View view, List<String> texts) {
        // Returning early skips the whole subtree, since a view that is hidden or wholly
        // off-screen cannot show visible children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) {
            // A showcase draws its title and text through a private drawer rather than through
            // child views, so both are read by reflection; a missing one prints as null.
            Object drawer = ReflectionHelpers.getField(view, "textDrawer");
            texts.add("[hint] " + ReflectionHelpers.getField(drawer, "titleString") + ": "
                    + ReflectionHelpers.getField(drawer, "textString"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so texts are listed in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void writePng(View root, File file, PrintWriter out) {
        try {
            // createBitmap throws when the window has zero width or height, and native drawing may
            // fail with an Error; catching Throwable covers both.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            OutputStream png = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            out.println("window drawn to " + file.getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } catch (Throwable t) {
            out.println("no PNG: " + t);
        }
    }
}
