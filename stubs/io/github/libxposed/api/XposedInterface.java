/*
 * STAND-IN for io.github.libxposed.api.XposedInterface, the modern Xposed framework API, which no
 * package registry serves here. It holds only the members that xposed/Core calls; the framework
 * that implements it is stubs' io.github.lanvirex.multiclone.stub.StandInFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    int getApiVersion();

    String getFrameworkName();

    String getFrameworkVersion();

    void log(int priority, String tag, String msg);

    HookBuilder hook(Executable origin);

    /** One call of a hooked executable, as a hooker sees it. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        /** Runs the rest of the chain, and at its end the original, with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    /** Intercepts calls of a hooked executable. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** Configures and installs one hook. */
    interface HookBuilder {
        HookBuilder setPriority(int priority);

        void intercept(Hooker hooker);
    }
}
