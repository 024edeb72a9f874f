/*
 * Drives ActivateActivity under Robolectric through its licence screen: the machine code and its
 * copy button, activating a card against the licence server, the status line for each stored
 * licence state, the notice card with its offline cache, the unbind and buy dialogs, the back
 * button, and the licence state broadcast to SystemSideStub. Every test opens the screen through
 * open(), which waits until the notice fetch has finished, so later assertions see a settled
 * screen. The notice source is the multiclone.notice.file system property, and tearDown clears it
 * so each test starts with no notice available.
 */
package io.github.lanvirex.multiclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.calvitor.LicenseManager;

import io.github.lanvirex.multiclone.stub.SystemSideStub;

import org.junit.After;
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

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("multiclone.notice.file");
    }

    private ActivateActivity open(String tip) {
        Intent i = new Intent(app, ActivateActivity.class);
        // open(null) leaves out the tip extra; a tip is put before the status text, as
        // statusTextFollowsLicenceState shows.
        if (tip != null) i.putExtra("tip", tip);
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class, i).setup().get();
        TextView refresh = a.findViewById(R.id.btn_ann_refresh);
        Apps.await(() -> refresh.getVisibility() == android.view.View.VISIBLE); // notice fetch done
        return a;
    }

    private static String text(ActivateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Presses a button on the newest alert dialog, then idles the main looper so the click's
     * posted work, such as a toast or a follow-up dialog, has run.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates the typed card and waits for the server's answer. */
    private static void activate(ActivateActivity a, String card) {
        ((EditText) a.findViewById(R.id.et_card)).setText(card);
        TextView button = a.findViewById(R.id.btn_activate);
        button.performClick();
        // The activate button is disabled while the server call runs, so waiting for it to be
        // enabled again means the answer has arrived.
        Apps.await(button::isEnabled);
    }

    @Test
    public void machineCodeShownAndCopyable() {
        ActivateActivity a = open(null);
        String code = text(a, R.id.tv_machine);
        // The machine code is 64 lowercase hex characters.
        assertTrue(code, code.matches("[0-9a-f]{64}"));
        assertEquals(code, LicenseManager.getMachineId(app)); // stable once made
        a.findViewById(R.id.btn_unbind).performClick();
        // The unbind dialog's neutral button copies the machine code to the clipboard.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(code, clip());
    }

    @Test
    public void activateWithCardShowsServerRefusalAndPrefillsIt() {
        ActivateActivity a = open(null);
        activate(a, "  CARD-1234  ");
        assertEquals("授权服务器拒绝了这张卡密", text(a, R.id.tv_status));
        assertEquals("激活", text(a, R.id.btn_activate));
        assertFalse(a.isFinishing());
        assertFalse(LicenseManager.hasCard(app)); // a refused card is never saved as active
        // A freshly opened screen refills the card field with the trimmed card, so the typed card
        // is kept even though activation was refused.
        assertEquals("CARD-1234", text(open(null), R.id.et_card));
    }

    @Test
    public void activateWithBlankCardOnlyWarns() {
        ActivateActivity a = open(null);
        // With an empty card field the click only shows a toast and the button stays enabled;
        // LicenseManager.activate repeats the check and rejects a blank card through its callback.
        a.findViewById(R.id.btn_activate).performClick();
        assertEquals("先粘贴卡密", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btn_activate).isEnabled());
        String[] msg = new String[1];
        LicenseManager.activate(app, "   ", (ok, m) -> msg[0] = m);
        Apps.await(() -> msg[0] != null);
        assertEquals("卡密不能为空", msg[0]);
    }

    @Test
    public void statusTextFollowsLicenceState() {
        assertEquals("还没有激活，粘贴卡密后点「激活」。", text(open(null), R.id.tv_status));
        assertEquals("卡密已停用\n请输入卡密重新激活。", text(open("卡密已停用"), R.id.tv_status));
        // A stored card with no stored state gives the expired-login message.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putString("card", "C").apply();
        assertEquals("登录已过期或断网太久，请点「激活」重新校验一次。", text(open(null), R.id.tv_status));
        // With STATE_BANNED stored, the banned text wins even though a card is still stored.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putInt("state", LicenseManager.STATE_BANNED).apply();
        assertTrue(text(open(null), R.id.tv_status).startsWith("卡密已被封禁或停用，所有分身已暂停"));
    }

    @Test
    public void noticeFetchedCachedRefreshedAndOpened() throws Exception {
        File f = File.createTempFile("notice", ".txt");
        // Surrounding spaces in the notice file are trimmed on display.
        Files.write(f.toPath(), "  春节期间正常发卡  ".getBytes(StandardCharsets.UTF_8));
        System.setProperty("multiclone.notice.file", f.getPath());
        ActivateActivity a = open(null);
        assertEquals("春节期间正常发卡", text(a, R.id.tv_announce));
        // Tapping the notice card opens the full text in a dialog.
        a.findViewById(R.id.ann_card).performClick();
        assertTrue(Apps.dialogText().contains("春节期间正常发卡"));

        System.clearProperty("multiclone.notice.file"); // offline now
        a.findViewById(R.id.btn_ann_refresh).performClick();
        // The loading text is set synchronously on click, before the fetch finishes.
        assertEquals("正在拉取公告…", text(a, R.id.tv_announce));
        // With the source gone the refresh fails and falls back to the cached text plus an offline
        // marker line.
        Apps.await(() -> text(a, R.id.tv_announce).endsWith("（离线缓存）"));
        assertEquals("春节期间正常发卡\n（离线缓存）", text(a, R.id.tv_announce));
    }

    @Test
    public void noticeWithoutCacheShowsRetryHint() {
        // With no cached notice and no source, the retry hint is shown instead.
        assertEquals("公告拉取失败，点右上角「刷新」重试", text(open(null), R.id.tv_announce));
    }

    @Test
    public void unbindDialogCopiesCardAndConfirmShowsRefusal() throws Exception {
        ActivateActivity a = open(null);
        a.findViewById(R.id.btn_unbind).performClick();
        // With the card field still empty, confirming shows a toast instead of copying.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("还没有卡密", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_card)).setText("CARD-9");
        a.findViewById(R.id.btn_unbind).performClick();
        // The dialog shows the card typed in the field, and its positive button copies that card.
        assertTrue(Apps.dialogText().contains("卡密：\nCARD-9"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CARD-9", clip());

        // the confirmation has no caller in the app; it is run directly
        java.lang.reflect.Method confirm = ActivateActivity.class.getDeclaredMethod("confirmUnbind");
        // confirmUnbind is private, so it is opened up for reflection.
        confirm.setAccessible(true);
        confirm.invoke(a);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("把卡密发给作者，后台解绑后再用同一张卡激活即可", text(a, R.id.tv_status));
    }

    @Test
    public void buyDialogOpensOrCopiesLink() {
        ActivateActivity a = open(null);
        a.findViewById(R.id.tv_buy).performClick();
        // The buy dialog's neutral button copies the shop link; its positive button opens the link
        // with ACTION_VIEW.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://shop.example/item", clip());
        a.findViewById(R.id.tv_buy).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/item", view.getDataString());
    }

    @Test
    public void backWhileLockedLeavesTheApp() {
        ActivateActivity locked = open("卡密已到期");
        // With a tip extra, back warns with a toast before finishing; without one it finishes
        // silently.
        locked.findViewById(R.id.btn_back).performClick();
        assertEquals("请先激活卡密", ShadowToast.getTextOfLatestToast());
        assertTrue(locked.isFinishing());

        // Clears earlier toasts so the zero count below covers only the second screen.
        ShadowToast.reset();
        ActivateActivity free = open(null);
        free.findViewById(R.id.btn_back).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(free.isFinishing());
    }

    @Test
    public void licenceStateReachesTheSystemSide() {
        SystemSideStub system = SystemSideStub.register(app);
        LicenseManager.clearLicense(app);
        // Idling delivers the licence broadcast to the registered SystemSideStub, which records
        // the state in its licensed field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, system.licensed);
    }
}
