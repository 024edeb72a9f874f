/*
 * STAND-IN for the app's system-side module (a hook inside Android's system server that creates
 * users and installs apps into them), which cannot run here. It answers the control broadcasts
 * that ModuleBridge sends, keeping its clone users in memory: list, create, install, batch (with a
 * progress broadcast per step) and licstate. Replies go out as ACTION_RESULT with the caller's
 * request id. The user limit comes from the system property "multiclone.max.users" (default 8),
 * as a device's user limit would. Like the system side, it refuses create, install and batch unless
 * the app's last licstate report said licensed, and then opens ActivateActivity with the extra tip.
 */
package io.github.lanvirex.multiclone.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.github.lanvirex.multiclone.ActivateActivity;
import io.github.lanvirex.multiclone.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SystemSideStub extends BroadcastReceiver {

    private final Map<Integer, String> names = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> packages = new LinkedHashMap<>();
    private int nextUser = 10;
    /** Last licence state the app reported, null before any. */
    public Boolean licensed;

    /** Registers a new stand-in for the control action, as the system server does at boot. */
    public static SystemSideStub register(Context c) {
        SystemSideStub s = new SystemSideStub();
        c.getApplicationContext().registerReceiver(s, new IntentFilter(AppConstants.ACTION),
                AppConstants.PERMISSION_CONTROL, null, Context.RECEIVER_EXPORTED);
        return s;
    }

    @Override
    public void onReceive(Context c, Intent in) {
        String op = in.getStringExtra(AppConstants.EXTRA_OP);
        String pkg = in.getStringExtra(AppConstants.EXTRA_PKG);
        String label = in.getStringExtra(AppConstants.EXTRA_LABEL);
        int user = in.getIntExtra(AppConstants.EXTRA_USER, -1);
        Intent out = new Intent(AppConstants.ACTION_RESULT)
                .putExtra(AppConstants.EXTRA_REQUEST, in.getStringExtra(AppConstants.EXTRA_REQUEST));
        try {
            JSONObject r = new JSONObject();
            if (!Boolean.TRUE.equals(licensed)
                    && Arrays.asList(AppConstants.OP_CREATE, AppConstants.OP_INSTALL, AppConstants.OP_BATCH).contains(op)) {
                String tip = "授权无效，所有分身已暂停";
                r.put("error", tip);
                c.startActivity(new Intent(c, ActivateActivity.class).putExtra("tip", tip)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (AppConstants.OP_LIST.equals(op)) {
                r.put("ver", AppConstants.SUPPORTED_VERSION);
                JSONArray users = new JSONArray();
                for (Map.Entry<Integer, String> e : names.entrySet()) {
                    users.put(new JSONObject().put("user", e.getKey()).put("name", e.getValue())
                            .put("pkgs", new JSONArray(packages.get(e.getKey()))));
                }
                r.put("users", users);
            } else if (AppConstants.OP_CREATE.equals(op)) {
                int id = createUser(label);
                if (id < 0) r.put("error", limitError());
                else r.put("user", id);
            } else if (AppConstants.OP_INSTALL.equals(op)) {
                if (!names.containsKey(user)) {
                    r.put("error", "没有用户 #" + user);
                } else {
                    packages.get(user).add(pkg);
                    r.put("user", user).put("pkg", pkg);
                }
            } else if (AppConstants.OP_BATCH.equals(op)) {
                int count = in.getIntExtra(AppConstants.EXTRA_COUNT, 1);
                boolean numbered = in.getBooleanExtra(AppConstants.EXTRA_NUMBERED, false);
                JSONArray users = new JSONArray();
                JSONArray errors = new JSONArray();
                for (int i = 0; i < count; i++) {
                    String name = numbered ? label + (i + 1) : label;
                    int id = createUser(name);
                    if (id < 0) {
                        errors.put("「" + name + "」" + limitError());
                    } else {
                        packages.get(id).add(pkg);
                        users.put(new JSONObject().put("user", id).put("name", name));
                    }
                    c.sendBroadcast(new Intent(AppConstants.ACTION_PROGRESS)
                            .putExtra("done", i + 1).putExtra("total", count).putExtra("name", name),
                            AppConstants.PERMISSION_CONTROL);
                }
                r.put("users", users).put("errors", errors);
            } else if (AppConstants.OP_LICENSE_STATE.equals(op)) {
                licensed = in.getBooleanExtra(AppConstants.EXTRA_LICENSE, false);
            } else {
                out.putExtra(AppConstants.EXTRA_ERROR, "不支持的操作：" + op);
            }
            if (!out.hasExtra(AppConstants.EXTRA_ERROR)) out.putExtra(AppConstants.EXTRA_RESULT, r.toString());
        } catch (Exception e) {
            out.putExtra(AppConstants.EXTRA_ERROR, e.toString());
        }
        if (in.hasExtra(AppConstants.EXTRA_REQUEST)) c.sendBroadcast(out, AppConstants.PERMISSION_CONTROL);
    }

    private int createUser(String name) {
        if (names.size() >= Integer.getInteger("multiclone.max.users", 8)) return -1;
        int id = nextUser++;
        names.put(id, name);
        packages.put(id, new LinkedHashSet<>());
        return id;
    }

    private static String limitError() {
        return "建用户失败：Cannot add more profiles（已达上限）";
    }
}
