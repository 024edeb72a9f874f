/*
 * Checks ShortcutHelper against Robolectric's shortcut manager: pinning through
 * TrampolineActivity, renaming, replacing under a new id, removal, behaviour without pin support,
 * and the two ways a tapped shortcut's trampoline can end. Each test starts with no pinned
 * shortcuts, and pinned() asserts that exactly one exists.
 */
package io.github.lanvirex.multiclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    private static final String PKG = "com.tencent.mm";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShortcutManager sm = app.getSystemService(ShortcutManager.class);

    private ShortcutInfo pinned() {
        List<ShortcutInfo> all = sm.getPinnedShortcuts();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void pinWithCallbackBuildsTrampolineShortcut() {
        PendingIntent cb = PendingIntent.getBroadcast(app, 0, new Intent("pinned"), PendingIntent.FLAG_IMMUTABLE);
        // Pins through the variant that takes a callback PendingIntent; the shortcut's intent
        // targets the trampoline with the user and package as extras.
        assertTrue(ShortcutHelper.requestPinWithIntent(app, 10, PKG, "  微信工作号分身第一个号  ", cb));
        ShortcutInfo s = pinned();
        // A first pin uses the id that buildShortcutId derives.
        assertEquals(ShortcutHelper.buildShortcutId(10, PKG), s.getId());
        assertEquals("微信工作号分身第一个", s.getShortLabel().toString()); // trimmed, first 10 chars
        assertEquals(TrampolineActivity.class.getName(), s.getIntent().getComponent().getClassName());
        assertEquals(10, s.getIntent().getIntExtra(AppConstants.EXTRA_USER, -1));
        assertEquals(PKG, s.getIntent().getStringExtra(AppConstants.EXTRA_PKG));
    }

    @Test
    public void updateRenamesPinnedShortcut() {
        ShortcutHelper.requestPin(app, 10, PKG, "微信");
        // updateShortcut returns null when the rename succeeds, and the long label takes the new
        // name.
        assertNull(ShortcutHelper.updateShortcut(app, 10, PKG, "工作微信"));
        assertEquals("工作微信", pinned().getLongLabel().toString());
    }

    @Test
    public void isPinnedMatchesOnlyTheCurrentId() {
        assertFalse(ShortcutHelper.isPinned(app, 10, PKG));
        ShortcutHelper.requestPin(app, 10, PKG, "微信");
        assertTrue(ShortcutHelper.isPinned(app, 10, PKG));
        // The id includes the user, so the same package under user 11 is not pinned.
        assertFalse(ShortcutHelper.isPinned(app, 11, PKG));
    }

    @Test
    public void replacePinsUnderNewIdAndDescribeReportsIt() {
        ShortcutHelper.requestPin(app, 10, PKG, "微信");
        String old = ShortcutHelper.getShortcutId(app, 10, PKG);
        assertTrue(ShortcutHelper.replaceShortcut(app, 10, PKG, "微信"));
        String fresh = ShortcutHelper.getShortcutId(app, 10, PKG);
        assertNotEquals(old, fresh);
        // Replacing keeps the old id as a prefix with an underscore suffix, and stores the new id
        // so getShortcutId returns it.
        assertTrue(fresh.startsWith(old + "_"));
        assertTrue(ShortcutHelper.isPinned(app, 10, PKG));
        String d = ShortcutHelper.describeShortcuts(app, 10, PKG);
        // describeShortcuts starts with pin support and the current id, then lists each shortcut
        // with its short and long labels.
        assertTrue(d, d.startsWith("支持固定快捷方式：true\n当前快捷方式 id：" + fresh + "\n"));
        assertTrue(d, d.contains("· " + fresh + "  短名=微信  长名=微信"));
    }

    @Test
    public void removeForgetsTheSavedId() {
        assertTrue(ShortcutHelper.replaceShortcut(app, 10, PKG, "微信"));
        ShortcutHelper.removeShortcut(app, 10, PKG);
        // After removal, getShortcutId falls back to the derived id.
        assertEquals(ShortcutHelper.buildShortcutId(10, PKG), ShortcutHelper.getShortcutId(app, 10, PKG));
        assertFalse(ShortcutHelper.isPinned(app, 10, PKG));
    }

    @Test
    public void withoutPinSupportNothingIsPinned() {
        assertTrue(ShortcutHelper.isPinSupported(app));
        // Turning off pin support makes both pin paths return false without pinning anything.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        assertFalse(ShortcutHelper.isPinSupported(app));
        assertFalse(ShortcutHelper.requestPin(app, 10, PKG, "微信"));
        assertFalse(ShortcutHelper.replaceShortcut(app, 10, PKG, "微信"));
        assertTrue(sm.getPinnedShortcuts().isEmpty());
    }

    @Test
    public void tappingShortcutLaunchesCloneThroughShell() {
        ShortcutHelper.requestPin(app, 10, PKG, "微信");
        // Launches the trampoline with the pinned shortcut's own intent, as a tap would.
        TrampolineActivity a = Robolectric.buildActivity(TrampolineActivity.class, pinned().getIntent()).setup().get();
        Apps.await(a::isFinishing);
        assertEquals(0, ShadowToast.shownToastCount()); // monkey reported the injected launch
    }

    @Test
    public void trampolineToastsWhenLaunchCannotStart() {
        Intent noPkg = new Intent(app, TrampolineActivity.class).putExtra(AppConstants.EXTRA_USER, 10);
        // Without a package the trampoline shows a toast and finishes inside onCreate, so no
        // waiting is needed.
        assertTrue(Robolectric.buildActivity(TrampolineActivity.class, noPkg).setup().get().isFinishing());
        assertEquals("快捷方式缺少分身信息", ShadowToast.getTextOfLatestToast());

        // A package name with a semicolon passes the extras check, but launchClone rejects it on
        // the worker thread, so the test waits for finish before checking the toast.
        Intent badPkg = new Intent(noPkg).putExtra(AppConstants.EXTRA_PKG, "com.x;reboot");
        TrampolineActivity a = Robolectric.buildActivity(TrampolineActivity.class, badPkg).setup().get();
        Apps.await(a::isFinishing);
        assertEquals("分区或包名无效", ShadowToast.getTextOfLatestToast());
    }
}
