/*
 * Helps the user add a target app to this module's LSPosed scope. showScopeHint checks two
 * timestamps in the "mc_settings" preferences to decide whether to show a dialog, and it records
 * the time whenever it shows one. The dialog's positive button calls openLsposedManager, which
 * tries more and more generic ways to open the manager and ends with a toast. Each method needs an
 * Activity to start activities and show UI, and no state is kept beyond those preferences.
 */
package io.github.lanvirex.multiclone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * LSPosed 作用域相关的提示与跳转。
 */
final class LocationHook {

    private LocationHook() {}

    /**
     * 打开 LSPosed 管理器：依次尝试模块设置相关的 action，都失败再直接启动管理器，
     * 仍不行就提示用户手动打开。
     */
    static void openLsposedManager(Activity activity) {
        // The actions are tried in array order, and the first startActivity call that does not
        // throw ends the method.
        String[] actions = {
                "org.lsposed.manager.action.SHOW_MODULE_SETTINGS",
                "org.lsposed.manager.action.SHOW_MODULE"
        };
        for (String action : actions) {
            try {
                Intent i = new Intent(action);
                i.setPackage("org.lsposed.manager");
                // Tells the manager which module's settings page to open.
                i.putExtra("module_package_name",
                        AppConstants.PACKAGE_NAME);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                return;
            } catch (Throwable ignored) { /* try next */ }
        }
        try {
            // This fallback, the manager's normal launcher entry, runs only when both actions
            // failed; a null launch intent falls through to the toast.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage("org.lsposed.manager");
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launch);
                return;
            }
        } catch (Throwable ignored) { }
        Toast.makeText(activity, "没找到 LSPosed 管理器，请手动打开它再勾作用域",
                Toast.LENGTH_LONG).show();
    }

    /**
     * 轻提示「把目标 App 也勾进 LSPosed 作用域」。设一天一次冷却，避免反复打扰。
     * pkg 为空时用「目标应用」字样。
     */
    static void showScopeHint(Activity activity, String pkg) {
        SharedPreferences sp =
                activity.getSharedPreferences("mc_settings", Activity.MODE_PRIVATE);
        // Both timestamps default to 0 when missing, so on a fresh install both time checks pass.
        long appLocAt = sp.getLong("apploc_at", 0);
        if (System.currentTimeMillis() - appLocAt < 600000) return;        // 10 分钟内有过 apploc_at 记录就不提示
        long last = sp.getLong("scope_hint_at", 0);
        if (System.currentTimeMillis() - last < 86400000L) return;        // 一天最多提醒一次
        // The time is written before the dialog is built, so pressing 稍后 or dismissing the dialog
        // still starts the one-day cooldown.
        sp.edit().putLong("scope_hint_at", System.currentTimeMillis()).apply();

        // A null or empty pkg uses the generic wording; otherwise appLabel resolves a display
        // name.
        String name = (pkg == null || pkg.length() == 0) ? "目标应用" : appLabel(activity, pkg);
        new AlertDialog.Builder(activity)
                .setTitle("还差一步：把「" + name + "」勾进 LSPosed 作用域")
                .setMessage("系统侧只能改「系统给出的位置」。像高德、百度这种自带定位的应用，"
                        + "会自己读 WiFi、基站去服务器算坐标，必须让模块进到它自己的进程里才能改。\n\n"
                        + "1. 点下面的按钮打开 LSPosed\n"
                        + "2. 模块 → 应用多开分身 → 作用域\n"
                        + "3. 勾选「" + name + "」（系统框架保持勾选）\n"
                        + "4. 重启手机，或软重启一次")
                .setPositiveButton("打开 LSPosed", (d, w) -> openLsposedManager(activity))
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Looks up the installed app's label; if the lookup throws, for example because the package is
     * not visible, the raw package name is shown instead.
     */
    private static String appLabel(Activity activity, String pkg) {
        try {
            return activity.getPackageManager().getApplicationLabel(
                    activity.getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable t) {
            return pkg;
        }
    }

}
