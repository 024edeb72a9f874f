/*
 * Adapts legacy XC_MethodHook callbacks to the libxposed interception API. attach() stores the
 * framework interface that hook(), info() and log() all read. hook() appends callbacks to a shared
 * concurrent map keyed by Executable and sets up dispatch() as the interceptor on first
 * registration. dispatch() builds a MethodHookParam from the chain, runs the before callbacks,
 * calls the original unless a result or throwable was already set, then runs the after callbacks;
 * a throwable left on the param is thrown to the caller.
 */
package io.github.lanvirex.multiclone.xposed;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridges legacy XC_MethodHook callbacks onto the libxposed API.
 * Every hooked Executable maps to the list of callbacks registered for it;
 * the framework hook itself is installed only once per Executable.
 */
public final class Core {

    private Core() {}

    // Callbacks registered per hooked method
    private static final ConcurrentHashMap<Executable, List<XC_MethodHook>> MAP =
            new ConcurrentHashMap<>();

    // Framework interface, set once by attach()
    private static volatile XposedInterface IFACE;

    /**
     * Must run before hook(): a first registration made while the interface is still null is
     * dropped and returns null.
     */
    public static void attach(XposedInterface iface) {
        IFACE = iface;
        log("[MultiClone] "  +
                "libxposed " + iface.getApiVersion() +
                " · " + iface.getFrameworkName() +
                " " + iface.getFrameworkVersion());
    }

    /*
     * Single interceptor for every hooked Executable: runs the registered
     * before callbacks, the original method and then the after callbacks.
     */
    private static Object dispatch(XposedInterface.Chain chain) throws Throwable {
        Executable   member = chain.getExecutable();
        // Null when no callbacks are recorded for this member; the original then runs with no
        // callbacks.
        List<XC_MethodHook> list = MAP.get(member);

        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method     = member;
        param.thisObject = chain.getThisObject();
        try {
            // If reading the arguments throws, an empty array is used, so proceed later receives
            // no arguments.
            param.args = chain.getArgs().toArray();
        } catch (Throwable t) {
            param.args = new Object[0];
        }

        // before 回调
        if (list != null) {
            // Each pass copies the list anew, so a callback registered while before callbacks run
            // is included in the after pass of the same call.
            for (XC_MethodHook cb : snapshot(list)) {
                try {
                    cb.callBefore(param);
                } catch (Throwable t) {
                    log("before 回调异常 " + member + " : " + t);
                }
            }
        }

        // 被 before 短路了，直接返回伪结果或抛出设定的异常（不调原方法）
        if (param.isResultSet()) {
            return param.getResultOrThrowable();
        }

        // 调原逻辑
        Object res = null;
        Throwable thrown = null;
        try {
            res = chain.proceed(param.args);
        } catch (Throwable t) {
            thrown = t;
        }
        // Rereading from the chain overwrites any thisObject a before callback assigned.
        param.thisObject = chain.getThisObject();
        // After callbacks see the original's return value or throwable and may replace it;
        // getResultOrThrowable then returns or throws the last one set.
        if (thrown != null) param.setThrowable(thrown); else param.setResult(res);

        // after 回调
        if (list != null) {
            for (XC_MethodHook cb : snapshot(list)) {
                try {
                    cb.callAfter(param);
                } catch (Throwable t) {
                    log("after 回调异常 " + member + " : " + t);
                }
            }
        }

        return param.getResultOrThrowable();
    }

    /*
     * Registers a callback for the member; the framework hook is installed
     * on the first registration only. Returns an Unhook for the callback,
     * or null when the member cannot be hooked.
     */
    public static Object hook(Member member, XC_MethodHook callback) {
        // Non-Executable members such as fields, or a null callback, yield null without
        // registering anything.
        if (!(member instanceof Executable) || callback == null) return null;
        Executable exec = (Executable) member;

        try {
            exec.setAccessible(true);
        } catch (Throwable ignore) {}

        // firstTime marks the registration that must also install the framework interceptor; later
        // callbacks only join the list.
        boolean firstTime    = false;
        List<XC_MethodHook> callbacks = MAP.get(exec);
        if (callbacks == null) {
            // putIfAbsent lets only one of several threads registering at once count as first.
            List<XC_MethodHook> fresh = new ArrayList<>();
            callbacks = MAP.putIfAbsent(exec, fresh);
            if (callbacks == null) {
                callbacks = fresh;
                firstTime = true;
            }
        }
        // Locked because dispatch copies this list from other threads through snapshot().
        synchronized (callbacks) {
            callbacks.add(callback);
        }

        if (!firstTime) return callback.new Unhook(null);

        try {
            if (IFACE == null) {
                log("框架没准备好，先记下 " + exec);
                // Removing the entry lets a later hook() call after attach() count as first and
                // install the interceptor.
                MAP.remove(exec);
                return null;
            }

            // All hooked Executables share dispatch, which finds its callbacks in MAP through
            // chain.getExecutable().
            IFACE.hook(exec)
                    .setPriority(50)
                    .intercept(Core::dispatch);
        } catch (Throwable t) {
            log("hook 失败 " + exec + " : " + t);
            // As above, a later registration then counts as first and tries again.
            MAP.remove(exec);
            return null;
        }
        return callback.new Unhook(null);
    }

    public static String info() {
        XposedInterface i = IFACE;
        // Empty both before attach() and when the interface throws.
        if (i == null) return "";
        try {
            return i.getFrameworkName()
                    + " " + i.getFrameworkVersion()
                    + " · API " + i.getApiVersion();
        } catch (Throwable t) { return ""; }
    }

    /*
     * Logs through the framework when attached, otherwise to logcat.
     */
    public static void log(String m) {
        try {
            XposedInterface i = IFACE;
            if (i != null) {
                // If the framework log call throws, control falls through to logcat.
                i.log(Log.INFO, null, m);
                return;
            }
        } catch (Throwable ignore) {}
        try { Log.i("MultiClone", m); } catch (Throwable ignore) {}
    }

    /*
     * Copies the callback list under its lock so it can be iterated safely.
     */
    private static List<XC_MethodHook> snapshot(List<XC_MethodHook> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
