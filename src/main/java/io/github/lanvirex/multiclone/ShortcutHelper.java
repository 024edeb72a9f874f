/*
 * Manages pinned launcher shortcuts for clones through ShortcutManager, keyed by clone user id and
 * package. A shortcut id starts in the default form "mc_<user>_<hash>". Once a pin request is
 * accepted, the id in use is saved in the "clones" preferences under "sid_<user>_<hash>".
 * getShortcutId prefers that saved id, so pinning, updating, checking, replacing, describing and
 * removing all address the same shortcut. Shortcuts open TrampolineActivity with the user and
 * package as extras, and failures are swallowed and reported as false, null or a message.
 */
package io.github.lanvirex.multiclone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import java.util.Collections;
import java.util.List;

final class ShortcutHelper {

    private static final String PREFS = "clones";
    private static final String ID_PREFIX = "sid_";

    private ShortcutHelper() {}

    /** 为分身构造桌面快捷方式，带应用图标，点击走 TrampolineActivity。 */
    private static ShortcutInfo buildShortcutInfo(Context c, String shortcutId, int user, String pkg, String label) {
        // Combines the shortened label, the full label, a rendered icon and the trampoline intent;
        // the id passed in decides which existing shortcut this one replaces or updates.
        return new ShortcutInfo.Builder(c, shortcutId)
                .setShortLabel(shortLabel(label))
                .setLongLabel(label)
                .setIcon(Icon.createWithBitmap(loadIcon(c, pkg)))
                .setIntent(buildLaunchIntent(c, user, pkg))
                .setLongLived(true)
                .build();
    }

    /** 请求固定快捷方式。返回系统是否接受了请求。 */
    static boolean requestPin(Context c, int user, String pkg, String label) {
        return requestPinWithIntent(c, user, pkg, label, null);
    }

    /**
     * 请求固定快捷方式，可带一个固定成功后回调的 PendingIntent；请求被接受时记下快捷方式 id。
     */
    static boolean requestPinWithIntent(Context c, int user, String pkg, String label,
                                        android.app.PendingIntent callback) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null || !sm.isRequestPinShortcutSupported()) return false;
            // Reuses a previously saved id if one exists, so a repeated request targets the same
            // shortcut.
            String id = getShortcutId(c, user, pkg);
            ShortcutInfo info = buildShortcutInfo(c, id, user, pkg, label);
            // A true result means the system accepted the request, not that the user confirmed the
            // pin; the optional callback is passed on as its IntentSender.
            boolean ok = sm.requestPinShortcut(info, callback == null ? null : callback.getIntentSender());
            if (ok) {
                // The id is stored only after an accepted request, so later calls resolve to it.
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(prefKey(user, pkg), id)
                        .apply();
            }
            return ok;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 取应用图标，转成 Bitmap 用于 Icon.createWithBitmap。 */
    private static Bitmap loadIcon(Context c, String pkg) {
        Drawable d;
        try {
            d = c.getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable t) {
            // Falls back to the system default activity icon when the package's icon cannot be
            // loaded, for example when the package is not installed.
            d = c.getPackageManager().getDefaultActivityIcon();
        }
        // Every drawable is drawn into a 192 by 192 ARGB_8888 bitmap and scaled to fill those
        // bounds.
        int size = 192;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, size, size);
        d.draw(canvas);
        return bmp;
    }

    static String getUserShortcutPrefix(int user) {
        return "mc_" + user;
    }

    static String buildShortcutId(int user, String pkg) {
        // User 10 gives "mc_10_" followed by the hex hash of the package name.
        return "mc_" + user + "_" + hashPackage(pkg);
    }

    /**
     * Returns the saved id when it is non-empty, otherwise the computed default.
     */
    static String getShortcutId(Context c, int user, String pkg) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = sp.getString(prefKey(user, pkg), null);
        if (saved != null && saved.length() > 0) return saved;
        return buildShortcutId(user, pkg);
    }

    /**
     * 分身改名后刷新桌面快捷方式名字/图标。
     *
     * <p>成功返回 null，否则返回失败原因。</p>
     */
    static String updateShortcut(Context c, int user, String pkg, String label) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) return "系统没有 ShortcutManager";
            String id = getShortcutId(c, user, pkg);
            ShortcutInfo info = buildShortcutInfo(c, id, user, pkg, label);
            try {
                // Replaces all of this app's dynamic shortcuts with this single one; any exception
                // here is ignored so the update below still runs.
                sm.setDynamicShortcuts(Collections.singletonList(info));
            } catch (Throwable ignored) { }
            // updateShortcuts changes an existing shortcut with this id, including a pinned one,
            // and returns false when the system rate-limits the call.
            boolean ok = sm.updateShortcuts(Collections.singletonList(info));
            if (!ok) return "桌面拒绝了这次更新（updateShortcuts 返回 false）";
            return null;
        } catch (Throwable t) {
            // An exception becomes "ClassName：message", or just the class name when the message is
            // null.
            return t.getClass().getSimpleName() +
                    (t.getMessage() == null ? "" : "：" + t.getMessage());
        }
    }

    private static String prefKey(int user, String pkg) {
        // The "sid_" prefix keeps stored keys distinct from the "mc_" shortcut ids they hold.
        return ID_PREFIX + user + "_" + hashPackage(pkg);
    }

    /**
     * 判断某个 user+pkg 的快捷方式是否已经在桌面上被固定。
     */
    static boolean isPinned(Context c, int user, String pkg) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) return false;
            String targetId = getShortcutId(c, user, pkg);
            // Only the current id from getShortcutId is matched, so a shortcut pinned under an
            // earlier id does not count.
            for (ShortcutInfo s : sm.getPinnedShortcuts()) {
                if (targetId.equals(s.getId())) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * 用带时间戳的新 id 重新请求固定快捷方式；请求被接受后记下新 id，并停用旧 id。
     */
    static boolean replaceShortcut(Context c, int user, String pkg, String label) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null || !sm.isRequestPinShortcutSupported()) return false;
            String old = getShortcutId(c, user, pkg);
            // 新 id 带时间戳，与旧 id 区分
            String fresh = "mc_" + user + "_" + hashPackage(pkg) + "_" + (System.currentTimeMillis() % 100000L);
            ShortcutInfo info = buildShortcutInfo(c, fresh, user, pkg, label);
            // On rejection nothing is saved, so the old id stays current.
            if (!sm.requestPinShortcut(info, null)) return false;
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(prefKey(user, pkg), fresh).apply();
            try {
                // The old id is disabled only after the new one is saved, and a failure here is
                // ignored so the method still returns true.
                sm.disableShortcuts(Collections.singletonList(old), "已换成新图标");
            } catch (Throwable ignored) { }
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // removeLongLivedShortcuts exists only from Android R, hence the version
                    // check.
                    sm.removeLongLivedShortcuts(Collections.singletonList(old));
                }
            } catch (Throwable ignored) { }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 返回快捷方式状态的可读说明，用于诊断。 */
    static String describeShortcuts(Context c, int user, String pkg) {
        StringBuilder sb = new StringBuilder();
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            boolean supported = sm != null && sm.isRequestPinShortcutSupported();
            sb.append("支持固定快捷方式：").append(supported).append('\n');
            String sid = getShortcutId(c, user, pkg);
            sb.append("当前快捷方式 id：").append(sid).append('\n');
            // Without a ShortcutManager the report stops after the id line.
            if (sm == null) return sb.toString();
            List<ShortcutInfo> pinned = sm.getPinnedShortcuts();
            sb.append("已固定的快捷方式：").append(pinned.size()).append(" 个\n");
            for (ShortcutInfo s : pinned) {
                sb.append("· ").append(s.getId())
                        .append("  短名=").append(s.getShortLabel())
                        .append("  长名=").append(s.getLongLabel())
                        .append('\n');
            }
        } catch (Throwable t) {
            sb.append("读取失败：").append(t.getClass().getSimpleName())
                    .append(t.getMessage() == null ? "" : "：" + t.getMessage());
        }
        return sb.toString();
    }

    /** 删除快捷方式：停用本地记录的 id 并清掉记录。 */
    static void removeShortcut(Context c, int user, String pkg) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) return;
            String id = getShortcutId(c, user, pkg);
            // Uses the same R check as replaceShortcut; any exception in these steps skips the
            // rest, including clearing the stored id.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                sm.removeLongLivedShortcuts(Collections.singletonList(id));
            }
            sm.disableShortcuts(Collections.singletonList(id), "分身已删除");
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(prefKey(user, pkg))
                    .apply();
        } catch (Throwable ignored) {}
    }

    private static Intent buildLaunchIntent(Context c, int user, String pkg) {
        // The explicit component plus ACTION_VIEW make the shortcut open TrampolineActivity, which
        // receives the user and package under EXTRA_USER and EXTRA_PKG.
        return new Intent(c, TrampolineActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(AppConstants.EXTRA_USER, user)
                .putExtra(AppConstants.EXTRA_PKG, pkg);
    }

    private static String hashPackage(String pkg) {
        if (pkg == null || pkg.isEmpty()) return "0";
        // A negative hash code prints as unsigned hex, so the result is 1 to 8 lowercase hex
        // digits; null or empty gives "0".
        return Integer.toHexString(pkg.hashCode());
    }

    private static String shortLabel(String label) {
        // A null label becomes "分身"; otherwise the label is trimmed and cut to its first 10
        // characters, so a 14-character name keeps 10.
        if (label == null) return "分身";
        label = label.trim();
        if (label.length() > 10) label = label.substring(0, 10);
        return label;
    }

    /** 是否支持创建固定桌面快捷方式。 */
    static boolean isPinSupported(Context c) {
        ShortcutManager sm = c.getSystemService(ShortcutManager.class);
        // The same check the pin methods run before they request a pin.
        return sm != null && sm.isRequestPinShortcutSupported();
    }
}
