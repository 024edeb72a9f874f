/*
 * Talks to the system-side module by broadcast. Each call sends AppConstants.ACTION with the op,
 * its arguments and a fresh request id under PERMISSION_CONTROL, then waits for ACTION_RESULT with
 * the same id. The reply's JSON text (or its error) reaches the callback on the main thread; with
 * no reply within TIMEOUT_SECONDS the callback gets a null result and an error text.
 */
package io.github.lanvirex.multiclone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * 与系统侧模块通信：发控制广播，等带同一请求号的结果广播。
 */
final class ModuleBridge {

    /** 结果回调，在主线程调用；result 为 null 时 error 说明原因。 */
    interface Callback {
        /**
         * Called at most once per send; result is non-null only when the reply had no error extra
         * and its result text parsed.
         */
        void onResult(JSONObject result, String error);
    }

    private ModuleBridge() {}

    /**
     * Sends with count 0 and numbered false; only requestBatch passes other values for those
     * extras.
     */
    static void query(Context c, String op, String pkg, String label, int user, Callback cb) {
        send(c, op, pkg, label, user, 0, false, cb);
    }

    static void request(Context c, String op, String pkg, String label, int user, Callback cb) {
        send(c, op, pkg, label, user, 0, false, cb);
    }

    /**
     * count and numbered go out unchanged as EXTRA_COUNT and EXTRA_NUMBERED.
     */
    static void requestBatch(Context c, String op, String pkg, String label, int user,
                             int count, boolean numbered, Callback cb) {
        send(c, op, pkg, label, user, count, numbered, cb);
    }

    private static void send(Context ctx, String op, String pkg, String label, int user,
                             int count, boolean numbered, final Callback cb) {
        // Registering and unregistering both go through this application context, so the pair
        // always matches whatever ctx was.
        final Context c = ctx.getApplicationContext();
        // Every call registers its own receiver for the same result action, so this random id is
        // what lets each receiver pick out its own reply.
        final String req = UUID.randomUUID().toString();
        final Handler main = new Handler(Looper.getMainLooper());
        // Single-element arrays let the anonymous classes share mutable state: the timeout and the
        // receiver share answered, and receiver[0] lets the timeout reach a receiver built after
        // it.
        final boolean[] answered = {false};
        final BroadcastReceiver[] receiver = new BroadcastReceiver[1];
        final Runnable timeout = new Runnable() {
            @Override public void run() {
                // finish() returns true only for whichever of timeout or reply comes first, so a
                // late reply after a timeout is dropped.
                if (finish(c, receiver[0], answered)) {
                    cb.onResult(null, "系统侧模块 " + AppConstants.TIMEOUT_SECONDS + " 秒内没有响应");
                }
            }
        };
        receiver[0] = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Replies for other requests are ignored, and this receiver stays registered.
                if (!req.equals(intent.getStringExtra(AppConstants.EXTRA_REQUEST))) return;
                if (!finish(c, this, answered)) return;
                main.removeCallbacks(timeout);
                String error = intent.getStringExtra(AppConstants.EXTRA_ERROR);
                JSONObject result = null;
                if (error == null) {
                    try {
                        // A malformed result text throws here and is turned into an error, leaving
                        // result null.
                        result = new JSONObject(intent.getStringExtra(AppConstants.EXTRA_RESULT));
                    } catch (Throwable t) {
                        error = "系统侧返回的结果无法解析：" + t.getMessage();
                    }
                }
                cb.onResult(result, error);
            }
        };
        IntentFilter filter = new IntentFilter(AppConstants.ACTION_RESULT);
        // Passing main as the handler runs onReceive on the main thread, the same thread as the
        // timeout, so only one thread touches the answered flag; the permission limits which
        // senders can deliver the reply.
        c.registerReceiver(receiver[0], filter, AppConstants.PERMISSION_CONTROL, main,
                Context.RECEIVER_EXPORTED);
        main.postDelayed(timeout, AppConstants.TIMEOUT_SECONDS * 1000L);

        Intent i = new Intent(AppConstants.ACTION)
                .putExtra(AppConstants.EXTRA_OP, op)
                .putExtra(AppConstants.EXTRA_PKG, pkg)
                .putExtra(AppConstants.EXTRA_LABEL, label)
                .putExtra(AppConstants.EXTRA_USER, user)
                .putExtra(AppConstants.EXTRA_COUNT, count)
                .putExtra(AppConstants.EXTRA_NUMBERED, numbered)
                .putExtra(AppConstants.EXTRA_REQUEST, req);
        // The receiver is registered before sending, so a reply that arrives at once is not
        // missed; the permission here limits which receivers get the request.
        c.sendBroadcast(i, AppConstants.PERMISSION_CONTROL);
    }

    /** 只有第一次（结果或超时）返回 true，并注销接收器。 */
    private static boolean finish(Context c, BroadcastReceiver r, boolean[] answered) {
        if (answered[0]) return false;
        answered[0] = true;
        // Unregister errors are swallowed so the caller still gets its single callback.
        try {
            c.unregisterReceiver(r);
        } catch (Throwable ignored) {
        }
        return true;
    }
}
