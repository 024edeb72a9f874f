/*
 * Runs the app's launcher screen in Robolectric with SystemSideStub registered, waits until the
 * app list has loaded, then prints the visible view tree, one line per view with its id and text.
 */
package io.github.lanvirex.multiclone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.lanvirex.multiclone.stub.SystemSideStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): does the host's part only. It registers the system-side
 * stand-in, starts the launcher activity through Robolectric and prints the visible screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        SystemSideStub.register(RuntimeEnvironment.getApplication());
        AppPickerActivity a = Robolectric.setupActivity(AppPickerActivity.class);
        // The empty view keeps its loading text until the app list has been read.
        Apps.await(() -> !"正在读取应用列表…".contentEquals(((TextView) a.findViewById(R.id.empty)).getText()));
        print(a.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // Hidden views and everything below them are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without a positive id get no id entry.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
