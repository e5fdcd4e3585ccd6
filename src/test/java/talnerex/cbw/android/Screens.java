package talnerex.cbw.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: wait for background work while the main looper runs, read and picture screens. */
public class Screens {

    /** Robolectric's spinner calls onItemSelected inside setSelection, before the spinner has a
     *  child; Android calls it after layout (the irrigation row's listener reads child 0). It is
     *  set for every test in robolectric.properties: set for one test class only, it leaked into
     *  the classes run after it in the same JVM, whose spinners then failed. */
    @Implements(AbsSpinner.class)
    public static class LaidOutSpinner extends ShadowAdapterView {
    }

    /**
     * Runs the main looper, its clock following real time as a phone's does (so timers such as a
     * device's next poll come due), until the condition holds; fails after the timeout.
     */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Sets the screen up and draws it before its background fetch starts, as with a unit on the
     * network: the fetch fills the list behind the drawn adapter off the UI thread and hands it to
     * a new adapter only when it is done.
     */
    public static <T extends Activity> ActivityController<T> setupBeforeFetch(ActivityController<T> screen) {
        List<Runnable> fetch = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        screen.setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetch.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        return screen;
    }

    /** No fetch is running: the progress dialog that a screen shows while it loads, if any, is dismissed. */
    public static boolean loaded() {
        Dialog d = ShadowDialog.getLatestDialog();
        return !(d instanceof ProgressDialog && d.isShowing());
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity's window into target/screens/NAME.png (needs native graphics). */
    public static File png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
