/*
 * STAND-IN for the Xposed framework (LSPosed) that loads xposed/Core inside the system server,
 * which cannot run here. hook() records hookers per executable; call() runs a hooked method
 * through them in priority order, and the chain's last proceed calls the real method by
 * reflection. log() prints to standard output.
 */
package io.github.lanvirex.multiclone.stub;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInFramework implements XposedInterface {

    private static final class Entry {
        final int priority;
        final Hooker hooker;

        Entry(int priority, Hooker hooker) {
            this.priority = priority;
            this.hooker = hooker;
        }
    }

    private final Map<Executable, List<Entry>> hooks = new ConcurrentHashMap<>();

    /**
     * These fixed values differ from a real framework, which reports its own API level, name and
     * version; CoreTest's checks expect exactly 100, StandInFramework and 1.0.
     */
    @Override public int getApiVersion() { return 100; }

    @Override public String getFrameworkName() { return "StandInFramework"; }

    @Override public String getFrameworkVersion() { return "1.0"; }

    @Override public void log(int priority, String tag, String msg) {
        System.out.println("[xposed] " + (tag == null ? "" : tag + ": ") + msg);
    }

    @Override public HookBuilder hook(final Executable origin) {
        return new HookBuilder() {
            private int priority;

            @Override public HookBuilder setPriority(int p) {
                priority = p;
                return this;
            }

            @Override public void intercept(Hooker hooker) {
                List<Entry> list = hooks.computeIfAbsent(origin, k -> new ArrayList<>());
                synchronized (list) {
                    list.add(new Entry(priority, hooker));
                    list.sort((a, b) -> Integer.compare(b.priority, a.priority));
                }
            }
        };
    }

    /** Calls a method or constructor as the hooked process would, through its hookers. */
    public Object call(Executable exec, Object thisObject, Object... args) throws Throwable {
        List<Entry> list = hooks.get(exec);
        List<Entry> copy = new ArrayList<>();
        if (list != null) {
            synchronized (list) {
                copy.addAll(list);
            }
        }
        return new ChainImpl(exec, thisObject, copy, 0, args).proceed(args);
    }

    private static final class ChainImpl implements Chain {
        private final Executable exec;
        private final Object thisObject;
        private final List<Entry> entries;
        private final int index;
        private final Object[] args;

        ChainImpl(Executable exec, Object thisObject, List<Entry> entries, int index, Object[] args) {
            this.exec = exec;
            this.thisObject = thisObject;
            this.entries = entries;
            this.index = index;
            this.args = args;
        }

        @Override public Executable getExecutable() { return exec; }

        @Override public Object getThisObject() { return thisObject; }

        @Override public List<Object> getArgs() { return Arrays.asList(args); }

        @Override public Object proceed(Object[] newArgs) throws Throwable {
            if (index < entries.size()) {
                ChainImpl next = new ChainImpl(exec, thisObject, entries, index + 1, newArgs);
                return entries.get(index).hooker.intercept(next);
            }
            try {
                exec.setAccessible(true);
                if (exec instanceof Method) return ((Method) exec).invoke(thisObject, newArgs);
                return ((Constructor<?>) exec).newInstance(newArgs);
            } catch (InvocationTargetException e) {
                // The original's own exception reaches the hookers and the caller unwrapped.
                throw e.getCause();
            }
        }
    }
}
