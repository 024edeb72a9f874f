package io.github.lanvirex.multiclone.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.robv.android.xposed.XC_MethodHook;

import io.github.lanvirex.multiclone.stub.StandInFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CoreTest {

    static final List<String> calls = new ArrayList<>();

    /** A method of the hooked process. */
    public static final class Target {
        public String greet(String name) {
            calls.add("original:" + name);
            return "hello " + name;
        }

        public int count() {
            calls.add("count");
            return 1;
        }
    }

    private final StandInFramework framework = new StandInFramework();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() {
        calls.clear();
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        Core.attach(framework);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    @Test
    public void attachLogsFrameworkVersion() {
        assertTrue(out.toString(), out.toString().contains("[MultiClone] libxposed 100 · StandInFramework 1.0"));
    }

    @Test
    public void infoAndLogGoThroughFramework() {
        assertEquals("StandInFramework 1.0 · API 100", Core.info());
        Core.log("模块已加载");
        assertTrue(out.toString().contains("模块已加载"));
    }

    @Test
    public void beforeAndAfterRunAroundOriginal() throws Exception {
        Method greet = Target.class.getMethod("greet", String.class);
        Object unhook = Core.hook(greet, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                calls.add("before:" + p.args[0]);
                p.args[0] = "Ann";
            }

            @Override protected void afterHookedMethod(MethodHookParam p) {
                calls.add("after:" + p.getResult());
                p.setResult(p.getResult() + "!");
            }
        });
        assertNotNull(unhook);
        // a second callback joins the first without a second framework hook, and a throwing one is logged
        Core.hook(greet, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                throw new IllegalStateException("boom");
            }
        });
        assertEquals("hello Ann!", framework.call(greet, new Target(), "Bob"));
        assertEquals(List.of("before:Bob", "original:Ann", "after:hello Ann"), calls);
        assertTrue(out.toString().contains("before 回调异常"));
    }

    @Test
    public void resultSetBeforeSkipsOriginal() throws Exception {
        Method count = Target.class.getMethod("count");
        Core.hook(count, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                p.setResult(42);
            }
        });
        assertEquals(42, framework.call(count, new Target()));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void nonMethodMembersAreNotHooked() throws Exception {
        assertNull(Core.hook(CoreTest.class.getDeclaredField("calls"), new XC_MethodHook() {}));
    }
}
