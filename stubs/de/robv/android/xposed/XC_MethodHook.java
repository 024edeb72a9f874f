/*
 * STAND-IN for de.robv.android.xposed.XC_MethodHook, the legacy Xposed callback type, which no
 * package registry serves here. It holds only what xposed/Core uses: the before/after callbacks,
 * MethodHookParam (result or throwable) and Unhook. Hooks override beforeHookedMethod / afterHookedMethod.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public void callBefore(MethodHookParam param) throws Throwable {
        beforeHookedMethod(param);
    }

    public void callAfter(MethodHookParam param) throws Throwable {
        afterHookedMethod(param);
    }

    /** The state of one hooked call; a result or throwable set before the original skips it. */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        private boolean resultSet;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.resultSet = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        /** Makes the hooked call throw t instead of returning. */
        public void setThrowable(Throwable t) {
            this.throwable = t;
            this.result = null;
            this.resultSet = true;
        }

        public Object getResultOrThrowable() throws Throwable {
            if (throwable != null) throw throwable;
            return result;
        }

        public boolean isResultSet() {
            return resultSet;
        }
    }

    /** Handle of a registered callback. */
    public class Unhook {
        private final Member hookMethod;

        public Unhook(Member hookMethod) {
            this.hookMethod = hookMethod;
        }
    }
}
