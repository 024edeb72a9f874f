/*
 * Drives AppPickerActivity under Robolectric with two launcher apps installed: the app list and
 * its search, the new-clone dialog with its count limits and the system-side version check, batch
 * creation with its progress dialog, install mode for an existing user, and the error paths for a
 * timed-out, unlicensed or failing system side. Most tests register SystemSideStub to answer
 * ModuleBridge broadcasts, and its licensed field decides whether creation is allowed. startCreate
 * taps the first app and submits the new-clone dialog, after which the version check runs. One
 * test sets multiclone.max.users to cap the user count, and tearDown clears it.
 */
package io.github.lanvirex.multiclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.github.lanvirex.multiclone.stub.SystemSideStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppPickerActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Apps.addLauncherApp(app, "com.tencent.mm", "微信");
        Apps.addLauncherApp(app, "com.eg.android.AlipayGphone", "支付宝");
    }

    @After
    public void tearDown() {
        System.clearProperty("multiclone.max.users");
    }

    private AppPickerActivity open(Intent intent) {
        AppPickerActivity a = Robolectric.buildActivity(AppPickerActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.list);
        // open() waits until the adapter has rows, since the list is filled after setup returns.
        Apps.await(() -> list.getAdapter().getCount() > 0);
        return a;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first app and fills the new-clone dialog. */
    private AppPickerActivity startCreate(String count, boolean numbering) {
        AppPickerActivity a = open(new Intent(app, AppPickerActivity.class));
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The name field is prefilled with the app label followed by the clone suffix.
        assertEquals("微信 分身", ((EditText) d.findViewById(R.id.dlg_name)).getText().toString());
        ((EditText) d.findViewById(R.id.dlg_count)).setText(count);
        ((CheckBox) d.findViewById(R.id.dlg_numbering)).setChecked(numbering);
        click(AlertDialog.BUTTON_POSITIVE);
        return a;
    }

    @Test
    public void launcherShowsAppList() {
        AppPickerActivity a = open(new Intent(app, AppPickerActivity.class));
        ListView list = a.findViewById(R.id.list);
        // sorted by Chinese collation; the app's own launcher entry is left out
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("微信", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("com.tencent.mm", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void searchMatchesLabelOrPackageAndShowsEmptyHint() {
        AppPickerActivity a = open(new Intent(app, AppPickerActivity.class));
        ListView list = a.findViewById(R.id.list);
        EditText search = a.findViewById(R.id.search);
        // The query is trimmed and matched against labels; the next query matches a package name
        // instead.
        search.setText(" 支付 ");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("tencent");
        assertEquals("com.tencent.mm", ((AppPickerActivity.AppEntry) list.getAdapter().getItem(0)).packageName);
        search.setText("nothing");
        TextView empty = a.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("没有匹配的应用", empty.getText().toString());
    }

    @Test
    public void createDialogClampsCountAndChecksVersion() {
        SystemSideStub.register(app);
        // A count of 50 is cut to 20, and with numbering on the names run from 分身1 to 分身20.
        startCreate("50", true);
        assertEquals("将创建 20 个（自动编号），建好就装应用", ShadowToast.getTextOfLatestToast());
        assertTrue(Apps.dialogText().contains("名字：微信 分身1 … 微信 分身20"));
        click(AlertDialog.BUTTON_NEGATIVE);
        // A count of 0 is raised to 1, and without numbering every clone gets the same name.
        startCreate("0", false);
        assertEquals("将创建 1 个（同名），建好就装应用", ShadowToast.getTextOfLatestToast());
        assertTrue(Apps.dialogText().contains("将创建 1 个「微信 分身」分身"));
    }

    @Test
    public void olderSystemSideAsksForReboot() {
        // No stub here: this receiver answers every request with only a version field, which the
        // picker reports as an outdated system side that needs a reboot.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent in) {
                c.sendBroadcast(new Intent(AppConstants.ACTION_RESULT)
                        .putExtra(AppConstants.EXTRA_REQUEST, in.getStringExtra(AppConstants.EXTRA_REQUEST))
                        .putExtra(AppConstants.EXTRA_RESULT, "{\"ver\":\"4.4.3\"}"));
            }
        }, new IntentFilter(AppConstants.ACTION), Context.RECEIVER_EXPORTED);
        startCreate("1", false);
        String text = Apps.dialogText();
        assertTrue(text, text.contains("请先重启手机") && text.contains("系统侧还是 v4.4.3"));
    }

    @Test
    public void silentSystemSideTimesOut() {
        // With nothing registered to answer, the request stays pending until the main looper's
        // clock is advanced by TIMEOUT_SECONDS, which fires ModuleBridge's timeout.
        startCreate("1", false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // still checking
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConstants.TIMEOUT_SECONDS));
        String text = Apps.dialogText();
        assertTrue(text, text.contains("模块不可用") && text.contains("200 秒内没有响应"));
    }

    @Test
    public void batchCreatesClonesWithProgressAndSavesThem() {
        SystemSideStub.register(app).licensed = true;
        startCreate("3", true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (ShadowAlertDialog.getLatestAlertDialog() == confirm) shadowOf(Looper.getMainLooper()).runOneTask();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView cancel = progress.findViewById(R.id.prog_cancel);
        assertFalse(cancel.isEnabled());
        assertEquals("创建 3 个「微信 分身」", ((TextView) progress.findViewById(R.id.prog_title)).getText().toString());
        TextView stage = progress.findViewById(R.id.prog_stage);
        while (!stage.getText().toString().startsWith("第 1/3")) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("33%", ((TextView) progress.findViewById(R.id.prog_percent)).getText().toString());
        assertEquals("已用 0 秒", ((TextView) progress.findViewById(R.id.prog_time)).getText().toString());
        assertEquals("刚完成：微信 分身1", ((TextView) progress.findViewById(R.id.prog_detail)).getText().toString());
        // Running the rest finishes the batch, closes the progress dialog and opens the summary.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        String text = Apps.dialogText();
        assertTrue(text, text.contains("成功 3 个，失败 0 个") && text.contains("#12  微信 分身3"));
        SharedPreferences prefs = app.getSharedPreferences("clones", Context.MODE_PRIVATE);
        // The stub handed out users 10, 11 and 12; each clone's package and name are saved under
        // keys ending in its user.
        assertEquals("com.tencent.mm", prefs.getString("pkg_10", null));
        assertEquals("微信 分身2", prefs.getString("name_11", null));
        // The default of true means this passes only if pinned_12 was written as false.
        assertFalse(prefs.getBoolean("pinned_12", true));
    }

    @Test
    public void failedBatchShowsFilteredSystemLog() throws Exception {
        // The log file holds one unrelated line and one profile-limit line; the failure dialog is
        // expected to show only the latter.
        Files.write(new File(System.getenv("MULTICLONE_LOGCAT")).toPath(),
                ("12-25 10:00:01 I ActivityManager: unrelated\n"
                        + "12-25 10:00:02 W UserManagerService: Cannot add more profiles of type clone\n")
                        .getBytes(StandardCharsets.UTF_8));
        // Caps users at 1, so of the two requested clones one succeeds and one fails.
        System.setProperty("multiclone.max.users", "1");
        SystemSideStub.register(app).licensed = true;
        startCreate("2", false);
        click(AlertDialog.BUTTON_POSITIVE);
        Apps.await(() -> Apps.dialogText().contains("—— 系统日志 ——"));
        String text = Apps.dialogText();
        assertTrue(text, text.contains("成功 1 个，失败 1 个") && text.contains("Cannot add more profiles（已达上限）"));
        assertTrue(text.contains("UserManagerService: Cannot add more profiles of type clone"));
        assertFalse(text.contains("unrelated"));
    }

    @Test
    public void installModeInstallsAndUpdatesPinnedShortcut() {
        SystemSideStub.register(app).licensed = true;
        JSONObject[] created = new JSONObject[1];
        // Creates a user directly through the bridge and pins a shortcut for it under an old name.
        ModuleBridge.request(app, "create", null, "我的分身", -1, (r, e) -> created[0] = r);
        Apps.await(() -> created[0] != null);
        int user = created[0].optInt("user");
        assertTrue(ShortcutHelper.requestPin(app, user, "com.tencent.mm", "旧名"));
        SharedPreferences prefs = app.getSharedPreferences("clones", Context.MODE_PRIVATE);
        prefs.edit().putString("name_" + user, "我的分身").putBoolean("pinned_" + user, true).apply();

        // A user extra switches the picker into install mode for that user.
        AppPickerActivity a = open(new Intent(app, AppPickerActivity.class).putExtra("user", user));
        assertEquals("装进空间 #" + user, ((TextView) a.findViewById(R.id.picker_title)).getText().toString());
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(0);
        click(AlertDialog.BUTTON_POSITIVE);
        Apps.await(a::isFinishing);
        assertEquals("com.tencent.mm", prefs.getString("pkg_" + user, null));
        // After the install, the pinned shortcut's label follows the saved name, not the name it
        // was pinned with.
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("我的分身", pinned.getLongLabel().toString());
    }

    @Test
    public void unlicensedBatchIsRefusedAndOpensLicenceScreen() {
        SystemSideStub.register(app);
        startCreate("2", false);
        click(AlertDialog.BUTTON_POSITIVE);
        Apps.await(() -> Apps.dialogText().contains("创建失败"));
        assertTrue(Apps.dialogText().contains("授权无效，所有分身已暂停"));
        // A refused batch also starts the licence screen with the refusal as its tip.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("授权无效，所有分身已暂停", started.getStringExtra("tip"));
        JSONObject[] list = new JSONObject[1];
        // The list op reports no users, so the refused batch created nothing.
        ModuleBridge.query(app, "list", null, null, -1, (r, e) -> list[0] = r);
        Apps.await(() -> list[0] != null);
        assertEquals(0, list[0].optJSONArray("users").length());
    }

    @Test
    public void installIntoUnknownUserShowsError() {
        SystemSideStub.register(app).licensed = true;
        // User 99 was never created in the stub.
        AppPickerActivity a = open(new Intent(app, AppPickerActivity.class).putExtra("user", 99));
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(0);
        click(AlertDialog.BUTTON_POSITIVE);
        String text = Apps.dialogText();
        assertTrue(text, text.contains("安装失败") && text.contains("没有用户 #99"));
        // An install error keeps the picker open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void systemSideErrorReachesCallback() {
        SystemSideStub.register(app);
        String[] error = new String[1];
        // result starts non-null, so the null check proves the callback overwrote it.
        JSONObject[] result = {new JSONObject()};
        ModuleBridge.request(app, "bogus", null, null, -1, (r, e) -> { result[0] = r; error[0] = e; });
        Apps.await(() -> error[0] != null);
        assertNull(result[0]);
        assertEquals("不支持的操作：bogus", error[0]);
    }
}
