package io.github.lanvirex.multiclone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPickerActivityTest {

    @Test
    public void launcherShowsAppList() {
        Apps.addLauncherApp(RuntimeEnvironment.getApplication(), "com.tencent.mm", "微信");
        AppPickerActivity a = Robolectric.setupActivity(AppPickerActivity.class);
        ListView list = a.findViewById(R.id.list);
        Apps.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("微信", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }
}
