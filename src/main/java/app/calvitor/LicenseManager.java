/*
 * Keeps a card-key license in the private "license" preferences file and decides from those stored
 * fields whether use is allowed. activate, checkLicense and verifyLicense (and forceCheck and
 * verifyInBackground through them) send the card and a hashed machine id to LicenseClient on a new
 * thread. On success they store the expiry and billing fields and mark the state ACTIVE; on
 * rejection applyResult turns the server's code and message into a STATE_* value. isBlocked,
 * isRecentlyVerified and getStatusMessage only read stored fields, so they answer offline. State
 * changes are broadcast to one other package, and callbacks are posted to the main looper through
 * deliver.
 */
package app.calvitor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 卡密授权：输入卡密 → 带机器码向服务端校验（到期、封禁、不存在等）。
 *   - hasCard(): 本机是否有卡密记录（与状态解耦，封禁/未找到时也为 true）
 *   - isRecentlyVerified(): 最近 3 天内完成过一次有效校验
 *   - isBlocked(): 卡密不可用（封禁/不存在/授权校验失败/到期）
 *   - getState(): 最近一次校验的分类状态，供文案区分（STATE_NOT_FOUND=卡密不存在 / STATE_SUSPENDED=到期 / STATE_BANNED=封禁）
 * 卡密、到期、最近成功校验时间、最近一次状态存本机。
 */
public final class LicenseManager {

    /** 是否启用授权校验。 */
    public static boolean isEnabled() { return true; }

    /**
     * Static-only holder; never instantiated.
     */
    private LicenseManager() {}

    /**
     * All keys share this one file; clearLicense removes card, end, last_ok, state and last_input,
     * while last_msg, by_count, remain, last_check and machine stay.
     */
    private static final String PREFS = "license";
    private static final String K_CARD = "card";
    private static final String K_END = "end";
    private static final String K_LAST_OK = "last_ok";
    /**
     * Only applyResult stamps this and forceCheck zeroes it; the success branches leave it
     * unchanged.
     */
    private static final String K_LAST_CHECK = "last_check";
    private static final String K_STATE = "state";
    /** 最近一次校验的原始提示文本（服务端 msg），用于状态页显示以便排查 */
    private static final String K_LAST_MSG = "last_msg";

    /** 最近一次校验的分类状态，用于区分文案（与 isBlocked 并存） */
    public static final int STATE_NONE = 0;             // 未激活（尚无卡密）
    public static final int STATE_ACTIVE = 1;           // 正常
    public static final int STATE_SUSPENDED = 2;        // 卡密已到期或被暂停
    public static final int STATE_NOT_FOUND = 3;        // 卡密不存在（可能已被删除/输错）
    public static final int STATE_VERIFY_FAILED = 4;    // 授权校验未通过
    public static final int STATE_BANNED = 5;           // 卡密已被封禁或停用
    /**
     * isBlocked returns false for this state before it reaches the local expiry check.
     */
    public static final int STATE_NETWORK_ERROR = 6;    // 服务器暂时无响应（不拦截使用）

    /** 校验缓存时长（秒） */
    public static final int CHECK_INTERVAL_SECONDS = 300;

    /** 宽限接管窗口：3 天 */
    private static final long GRACE_MS = 3L * 24L * 3600L * 1000L;
    /** 校验缓存：5 分钟内不重复请求服务端 */
    private static final long CHECK_INTERVAL_MS = 5L * 60L * 1000L;

    /**
     * Looked up again on every call; MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** 最近一次校验是否为服务器无响应（不拦截使用） */
    public static boolean isNetworkError(Context c) {
        return getState(c) == STATE_NETWORK_ERROR;
    }

    /** 是否已激活过（取决于本地是否有卡密记录，与校验状态无关） */
    public static boolean hasCard(Context c) { return getCard(c).length() > 0; }

    /** 当前是否「不可用」。 */
    public static boolean isBlocked(Context c) {
        // The four server-rejection states block no matter what the dates are. NETWORK_ERROR
        // returns false before the date test, so it is not blocked even past K_END. For NONE and
        // ACTIVE only the stored end decides: end 1000 and now 1001 gives true, while end 0 (never
        // written) never expires locally.
        int st = getState(c);
        if (st == STATE_NOT_FOUND) return true;
        if (st == STATE_VERIFY_FAILED) return true;   // 授权校验未通过
        if (st == STATE_SUSPENDED) return true;
        if (st == STATE_BANNED) return true;
        if (st == STATE_NETWORK_ERROR) return false;   // 服务器故障不阻止使用
        // 本地时间到期检测：无需服务端即可判定
        long end = getEndTime(c);
        return end > 0 && System.currentTimeMillis() > end;
    }

    /** 最近一次校验分类状态（STATE_*）。 */
    public static int getState(Context c) { return prefs(c).getInt(K_STATE, STATE_NONE); }

    /** 面向用户的状态提示：区分「卡密不存在」「封禁」「校验未通过」「到期」与服务器无响应 */
    public static String getStatusMessage(Context c) {
        // getState is read again for each branch; only VERIFY_FAILED and NETWORK_ERROR embed the
        // stored server text, and only when it is non-empty.
        if (getState(c) == STATE_NOT_FOUND) return "卡密不存在（可能已被删除或输错），所有分身已暂停";
        if (getState(c) == STATE_BANNED) return "卡密已被封禁或停用，所有分身已暂停";
        if (getState(c) == STATE_VERIFY_FAILED) {
            String msg = prefs(c).getString(K_LAST_MSG, "");
            return (msg != null && msg.length() != 0 ? msg : "授权校验未通过") + "，所有分身已暂停";
        }
        // 服务器故障：不拦截，仅提示
        if (getState(c) == STATE_NETWORK_ERROR) {
            String msg = prefs(c).getString(K_LAST_MSG, "");
            return "服务器暂时没响应" + (msg != null && msg.length() != 0 ? "（" + msg + "）" : "") + "，稍后会自动重试，不影响使用";
        }
        // Reached for NONE, ACTIVE and SUSPENDED. The expiry text is chosen when the state is
        // SUSPENDED or the stored end has passed; otherwise the generic text is shown, e.g. ACTIVE
        // with end 0 gives 授权不可用.
        if (getState(c) != STATE_SUSPENDED && (getEndTime(c) <= 0 || System.currentTimeMillis() <= getEndTime(c)))
            return "授权不可用，请重新激活";
        return "卡密已到期，所有分身已暂停，请续费后继续使用";
    }

    /** 激活成功后把状态置为 ACTIVE，并广播当前授权状态。 */
    private static void markActivated(Context c) {
        // Removing K_LAST_MSG drops the previous rejection text that getStatusMessage and
        // getDebugInfo would otherwise show.
        prefs(c).edit().putInt(K_STATE, STATE_ACTIVE).remove(K_LAST_MSG).apply();
        broadcastLicenseState(c);
    }

    /**
     * 向分身应用广播当前授权状态（激活/撤销/校验结果变化时调用），
     * 带包名走显式广播，并要求接收方持有对应广播权限。
     */
    public static void broadcastLicenseState(Context c) {
        // Catching Throwable makes the broadcast best-effort, so the worker threads that call it
        // keep running if sending fails.
        try {
            android.content.Intent i = new android.content.Intent(
                    io.github.lanvirex.multiclone.AppConstants.ACTION);
            // setPackage limits delivery to that package, and the permission argument means only
            // receivers holding it get the intent.
            i.setPackage(io.github.lanvirex.multiclone.AppConstants.PACKAGE_NAME);
            i.putExtra("op", "licstate");
            // lic is isRecentlyVerified, so receivers see false for a missing card, any blocking
            // state, a passed end, or a last success more than three days old.
            i.putExtra("lic", isRecentlyVerified(c));
            c.sendBroadcast(i, io.github.lanvirex.multiclone.AppConstants.PERMISSION_CONTROL);
        } catch (Throwable ignored) { }
    }

    public static String getCard(Context c) { return prefs(c).getString(K_CARD, ""); }
    /** 最近一次尝试激活用的卡密（无论成败都会记） */
    public static String getLastInput(Context c) {
        // The null check means callers always get a string, never null.
        String s = prefs(c).getString("last_input", "");
        return s == null ? "" : s;
    }

    /** 取/生成本机机器码：ANDROID_ID 混 FINGERPRINT 后取哈希，生成后存本地。 */
    public static String getMachineId(Context c) {
        // Computed once and cached under "machine", so later changes to ANDROID_ID or the
        // fingerprint do not alter it; clearLicense leaves it in place.
        SharedPreferences sp = prefs(c);
        String mid = sp.getString("machine", "");
        if (mid == null || mid.length() == 0) {
            String androidId = "";
            // If reading ANDROID_ID throws or returns null, an empty string is used, so the hash
            // then depends on the dot plus the build fingerprint alone.
            try {
                androidId = android.provider.Settings.Secure.getString(c.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) { }
            String raw = (androidId == null ? "" : androidId) + "." + android.os.Build.FINGERPRINT;
            mid = LicenseClient.hashDefault(raw);
            sp.edit().putString("machine", mid).apply();
        }
        return mid;
    }

    /** 到期时间戳（毫秒，0=未激活）。 */
    public static long getEndTime(Context c) { return prefs(c).getLong(K_END, 0); }

    /** K_BY_COUNT：该卡密是否按次数计费。 */
    private static final String K_BY_COUNT = "by_count";
    /** K_REMAIN：单次模式下的剩余可用次数。 */
    private static final String K_REMAIN = "remain";
    /** 是否按次数计费。 */
    public static boolean isByCount(Context c) { return prefs(c).getBoolean(K_BY_COUNT, false); }
    /** 剩余可用次数（仅按次数计费时有效；按天卡为 0）。 */
    public static int getRemain(Context c) { return prefs(c).getInt(K_REMAIN, 0); }

    /** 到期时间格式化显示（按天计费→到期时间；按次数计费→剩余次数）。 */
    public static String formatExpiry(Context c) {
        // By-count cards report the remaining count even when an end time is stored; for time
        // cards an end of 0 shows 未激活, otherwise the device's local time format is used.
        if (isByCount(c))
            return "按次数计费（剩余 " + getRemain(c) + " 次）";
        long end = getEndTime(c);
        if (end <= 0) return "未激活";
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(end));
    }

    /** 最近 3 天内是否完成过一次有效校验 */
    public static boolean isRecentlyVerified(Context c) {
        // Needs a card, no blocking state, an unpassed end and a success within GRACE_MS. A lastOk
        // of three days plus 1 ms ago gives false, and lastOk 0 gives false because now is far
        // beyond the window.
        if (!hasCard(c)) return false;
        // 封禁直接不算；到期也不算
        if (isBlocked(c)) return false;
        long now = System.currentTimeMillis();
        long end = getEndTime(c);
        // isBlocked skips its date test for NETWORK_ERROR, so this repeat still fails a passed end
        // in that state.
        if (end > 0 && now > end) return false;
        long lastOk = prefs(c).getLong(K_LAST_OK, 0);
        return (now - lastOk) <= GRACE_MS;
    }

    /** 静默校验一次，不回调任何提示。无卡密直接返回。 */
    public static void verifyInBackground(Context c) { verifyLicense(c, null); }

    /** 清除本地授权。 */
    public static void clearLicense(Context c) {
        prefs(c).edit().remove(K_CARD).remove(K_END).remove(K_LAST_OK).remove(K_STATE).remove("last_input").apply();
        broadcastLicenseState(c);
    }

    /** 激活：带卡密+机器码请求校验，成功后本地记录卡密、到期与计费模式。 */
    public static void activate(final Context c, final String cardInput, final ResultCallback cb) {
        // Null or blank input fails at once through deliver, and no thread is started.
        final String card = cardInput == null ? "" : cardInput.trim();
        if (card.length() == 0) { deliver(cb, false, "卡密不能为空"); return; }
        // 记住用户输入的卡密（无论成败）
        prefs(c).edit().putString("last_input", card).apply();
        new Thread(new Runnable() { @Override public void run() {
            try {
                String mid = getMachineId(c);
                LicenseClient.VerifyResult r = LicenseClient.verifyLicense(card, mid);
                if (!r.licensed) {
                    // 与当前卡密相同时记录分类状态/提示，供状态页区分文案
                    if (card.equals(getCard(c))) applyResult(c, r.code, r.message);
                    deliver(cb, false, r.message != null && r.message.length() > 0 ? r.message : "激活失败");
                    return;
                }
                // 记录卡密 + 到期 + 计费模式，置为已激活
                markActivated(c);
                SharedPreferences.Editor ep = prefs(c).edit()
                        .putString(K_CARD, card)
                        .putLong(K_LAST_OK, System.currentTimeMillis())
                        .putBoolean(K_BY_COUNT, r.singleMode)
                        .putInt(K_REMAIN, r.count);
                // K_END is written only for a positive expiry, so a result with 0 keeps any end
                // time stored earlier.
                if (r.expireMillis > 0) ep.putLong(K_END, r.expireMillis);
                ep.apply();
                deliver(cb, true, "激活成功，到期：" + formatExpiry(c));
            } catch (Throwable t) {
                // Exceptions, including network failures from LicenseClient, leave every stored
                // field unchanged.
                deliver(cb, false, "网络异常：" + t.getClass().getSimpleName()
                        + (t.getMessage() == null ? "" : "（" + t.getMessage() + "）"));
            }
        }}).start();
    }

    /**
     * 后台校验：本地已有卡密→带卡密+机器码查服务端。
     *   - 联网失败：只回调失败，不改本地状态
     *   - 服务端说未授权：记录分类状态与原文；不清数据（用户可复用或重新激活）。
     * 校验缓存 5 分钟内不重复请求。
     */
    public static void checkLicense(final Context c, final ResultCallback cb) {
        final String card = getCard(c);
        if (card.length() == 0) { deliver(cb, false, "还没激活"); return; }
        // 节流：缓存窗口内且最近校验有效，直接放行
        long last = prefs(c).getLong(K_LAST_CHECK, 0);
        // Both conditions must hold, within five minutes of the last stamped check and still
        // recently verified; then no request is made and success is reported.
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS && isRecentlyVerified(c)) {
            deliver(cb, true, "刚校验过，稍后再查");
            return;
        }
        new Thread(new Runnable() { @Override public void run() {
            try {
                String mid = getMachineId(c);
                LicenseClient.VerifyResult r = LicenseClient.verifyLicense(card, mid);
                if (!r.licensed) {
                    // 记录最近一次分类状态，供状态页区分文案
                    applyResult(c, r.code, r.message);
                    deliver(cb, false, r.message != null && r.message.length() > 0 ? r.message : "校验失败");
                    return;
                }
                markActivated(c);
                SharedPreferences.Editor ep = prefs(c).edit()
                        .putLong(K_LAST_OK, System.currentTimeMillis())
                        .putBoolean(K_BY_COUNT, r.singleMode)
                        .putInt(K_REMAIN, r.count);
                if (r.expireMillis > 0) ep.putLong(K_END, r.expireMillis);
                ep.apply();
                deliver(cb, true, "到期：" + formatExpiry(c));
            } catch (Throwable t) {
                deliver(cb, false, "网络异常：" + t.getMessage());
            }
        }}).start();
    }

    /**
     * A null callback is allowed (verifyInBackground passes one). Otherwise the result is posted
     * to the main looper, so callbacks may touch UI.
     */
    private static void deliver(final ResultCallback cb, final boolean ok, final String msg) {
        if (cb == null) return;
        mainHandler.post(new Runnable() { @Override public void run() { cb.done(ok, msg); } });
    }

    /**
     * Bound to the main looper when the class initializes, so it can be used from any thread.
     */
    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public interface ResultCallback { void done(boolean success, String message); }
    public interface MessageCallback { void done(String text); }
    /**
     * Any failure gives the callback an empty string instead of an error; unlike fetchInfo, cb is
     * used without a null check, so it must be non-null.
     */
    public static void fetchText(final MessageCallback cb) {
        new Thread(new Runnable() { @Override public void run() {
            String t = "";
            try { t = LicenseClient.getAnnouncement(); } catch (Throwable ignored) {}
            final String fin = t;
            mainHandler.post(new Runnable() { @Override public void run() { cb.done(fin); } });
        }}).start();
    }
    public interface StatusCallback { void done(LicenseClient.UpdateInfo info); }
    /**
     * On failure the callback receives null; a null callback is skipped.
     */
    public static void fetchInfo(final StatusCallback cb) {
        new Thread(new Runnable() { @Override public void run() {
            LicenseClient.UpdateInfo info = null;
            try { info = LicenseClient.getUpdateInfo(); } catch (Throwable ignored) {}
            final LicenseClient.UpdateInfo fin = info;
            mainHandler.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(fin); } });
        }}).start();
    }

    /** 丢弃缓存 + 立即重新校验。逻辑复用 checkLicense。 */
    public static void forceCheck(final Context c, final ResultCallback cb) {
        // With K_LAST_CHECK set to 0, now minus last exceeds the window, so checkLicense always
        // starts a request when a card exists.
        prefs(c).edit().putLong(K_LAST_CHECK, 0).apply();   // 清缓存，强制真实校验
        checkLicense(c, cb);
    }

    /**
     * 授权校验：
     *   - 尚无卡密 → 视为合法（未激活不联网）
     *   - 有卡密 → 用缓存/联网查一次；联网失败时回调失败，但不改本地状态
     *   仅在服务端明确拒绝（未授权/封禁/到期）时记录不可用状态。
     */
    public static void verifyLicense(final Context c, final ResultCallback cb) {
        final String card = getCard(c);
        // Unlike checkLicense, having no card counts as success here, and success messages are
        // empty.
        if (card.length() == 0) { deliver(cb, true, ""); return; }   // 未激活不联网、不拦
        long last = prefs(c).getLong(K_LAST_CHECK, 0);
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS && isRecentlyVerified(c)) {
            deliver(cb, true, "");
            return;
        }
        new Thread(new Runnable() { @Override public void run() {
            try {
                String mid = getMachineId(c);
                // The card is read again inside the thread rather than taken from the captured
                // value.
                LicenseClient.VerifyResult r = LicenseClient.verifyLicense(getCard(c), mid);
                if (!r.licensed) {
                    applyResult(c, r.code, r.message);   // 服务端明确拒绝 → 拦
                    deliver(cb, false, r.message != null && r.message.length() > 0 ? r.message : "授权已失效");
                    return;
                }
                markActivated(c);
                SharedPreferences.Editor ep = prefs(c).edit()
                        .putLong(K_LAST_OK, System.currentTimeMillis())
                        .putBoolean(K_BY_COUNT, r.singleMode)
                        .putInt(K_REMAIN, r.count);
                if (r.expireMillis > 0) ep.putLong(K_END, r.expireMillis);
                ep.apply();
                deliver(cb, true, "");
            } catch (Throwable t) {
                // 联网失败：保持原状态
                deliver(cb, false, "网络异常：" + t.getMessage());
            }
        }}).start();
    }

    /**
     * 解绑换机请求：不联网，固定回调失败并提示——
     * 把卡密发给作者，后台解绑后，再用同一张卡重新激活即可。
     */
    public static void requestUnbind(final Context c, final ResultCallback cb) {
        // Makes no network call; the callback always gets false with the instruction text.
        deliver(cb, false, "把卡密发给作者，后台解绑后再用同一张卡激活即可");
    }

    /** 调试：返回内部状态字符串。 */
    public static String getDebugInfo(Context c) {
        SharedPreferences sp = prefs(c);
        long lastOk = sp.getLong(K_LAST_OK, 0);
        long end = getEndTime(c);
        String msg = sp.getString(K_LAST_MSG, "");
        // Dates use the short MM-dd format. A by-count card with no end shows 次数卡, and the server
        // text is appended only when non-empty.
        return "state=" + getState(c)
                + " · 到期=" + (end > 0 ? new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(end)) : (isByCount(c) ? "次数卡" : "—"))
                + " · 上次成功=" + (lastOk > 0 ? new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(lastOk)) : "—")
                + (msg != null && msg.length() > 0 ? " · 原文=" + msg : "");
    }

    /** 根据服务端返回码+msg 分类。
     * 网络/服务器故障 → NETWORK_ERROR（不阻塞使用，仅提示）；
     * 码 117 → SUSPENDED；不存在 → NOT_FOUND；其余未分类的失败按「校验未通过」兜底。 */
    private static int classifyError(int code, String msg) {
        // Order matters: busy or timeout words and codes -1 and 429 are checked first. So code 117
        // with msg 超时 gives NETWORK_ERROR, code 0 with msg 无效 gives NOT_FOUND, and code 0 with msg
        // 拒绝 falls through to VERIFY_FAILED.
        String m = msg == null ? "" : msg;
        // 接口故障/限流信号 → 请稍后再试
        if (m.contains("频繁") || m.contains("稍后") || m.contains("稍候")
                || m.contains("繁忙") || m.contains("超时") || m.contains("限流")
                || m.contains("timeout") || m.contains("过多")
                || code == -1 || code == 429) return STATE_NETWORK_ERROR;
        // 服务端明确拒绝 → 不可用
        if (code == 117) return STATE_SUSPENDED;
        if (code == 116 || m.contains("不存在") || m.contains("未找到") || m.contains("无效")) return STATE_NOT_FOUND;
        return STATE_VERIFY_FAILED;                   // 其余业务拒绝
    }

    /**
     * 根据服务端返回码与原始 msg 分类，记录状态 + 原文 + 校验时间，并广播。
     */
    private static void applyResult(Context c, int code, String msg) {
        // Both branches write the same fields (state plus the message, with null stored as empty);
        // only the state value differs.
        int state = classifyError(code, msg);
        SharedPreferences.Editor e;
        if (state == STATE_NETWORK_ERROR) {
            // 网络故障：不拦截，记录提示供 UI 显示，不清本地缓存
            e = prefs(c).edit().putInt(K_STATE, STATE_NETWORK_ERROR).putString(K_LAST_MSG, msg == null ? "" : msg);
        } else {
            e = prefs(c).edit().putInt(K_STATE, state).putString(K_LAST_MSG, msg == null ? "" : msg);
        }
        // This timestamp is the one the five-minute throttle in checkLicense and verifyLicense
        // compares against.
        e.putLong(K_LAST_CHECK, System.currentTimeMillis()).apply();
        broadcastLicenseState(c);
    }
}
