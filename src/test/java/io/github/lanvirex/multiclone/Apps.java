/*
 * Helpers shared by the Robolectric tests: adding launchable apps to the shadow package manager,
 * reading all text in the newest dialog, and waiting for background work by idling the main looper
 * until a condition holds.
 */
package io.github.lanvirex.multiclone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Test helpers: installs launchable apps into Robolectric's package manager, waits for workers. */
final class Apps {

    private Apps() {}

    static void addLauncherApp(Context c, String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        // Registering for the MAIN and LAUNCHER intent makes the app show up in queries for
        // launchable activities.
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** All text shown in a view tree (a dialog's title, message, custom views and buttons). */
    static String texts(View v) {
        // TextViews, buttons included, end the walk with their text and a newline; other views
        // contribute only what their descendants hold.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String dialogText() {
        return texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Runs the main looper until the condition holds, letting worker threads post back. */
    static void await(BooleanSupplier done) {
        // Fails after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs what workers have posted, and the short sleep gives them time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
