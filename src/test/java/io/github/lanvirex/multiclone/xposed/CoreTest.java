/*
 * Exercises Core against StandInFramework and checks the order of effects, not just return values.
 * setUp clears the shared calls list, sends System.out into a buffer so log lines can be searched,
 * and attaches Core to a fresh framework before each test. Hooks are registered through Core.hook
 * with legacy XC_MethodHook callbacks, and hooked methods run through framework.call, the only
 * path that passes through hookers. tearDown restores the real System.out.
 */
package io.github.lanvirex.multiclone.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.robv.android.xposed.XC_MethodHook;

import io.github.lanvirex.multiclone.stub.StandInFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreTest {

    /**
     * Static so the nested Target can record into it without a test instance; it outlives each
     * test instance, so setUp clears it.
     */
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

        public int size() {
            calls.add("size");
            return 1;
        }
    }

    /** Loaded anew by each test class loader, so every copy is a method not hooked yet. */
    public static final class Fresh {
        public int value() {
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
        // Swapped before attach so the version line that attach logs is captured for
        // attachLogsFrameworkVersion.
        System.setOut(new PrintStream(out, true));
        // Each test gets a new framework, so hookers recorded with an earlier test's framework
        // never run here.
        Core.attach(framework);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    @Test
    public void attachLogsFrameworkVersion() {
        // The first argument makes a failure print the whole captured output.
        assertTrue(out.toString(), out.toString().contains("[MultiClone] libxposed 100 · StandInFramework 1.0"));
    }

    @Test
    public void infoAndLogGoThroughFramework() {
        assertEquals("StandInFramework 1.0 · API 100", Core.info());
        Core.log("模块已加载");
        assertTrue(out.toString().contains("模块已加载"));
    }

    @Test
    public void beforeAndAfterRunAroundOriginal() throws Throwable {
        Method greet = Target.class.getMethod("greet", String.class);
        Object unhook = Core.hook(greet, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                calls.add("before:" + p.args[0]);
                // Replacing args[0] changes what the original receives, so it records original:Ann
                // rather than Bob.
                p.args[0] = "Ann";
            }

            @Override protected void afterHookedMethod(MethodHookParam p) {
                calls.add("after:" + p.getResult());
                // The original returns hello Ann, so the result becomes hello Ann!.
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
        // Expected trace: Bob goes in, the first before records it and swaps in Ann, the throwing
        // before is logged without stopping the call, greet returns hello Ann, and after appends
        // the exclamation mark.
        assertEquals("hello Ann!", framework.call(greet, new Target(), "Bob"));
        assertEquals(List.of("before:Bob", "original:Ann", "after:hello Ann"), calls);
        assertTrue(out.toString().contains("before 回调异常"));
    }

    @Test
    public void resultSetBeforeSkipsOriginal() throws Throwable {
        Method count = Target.class.getMethod("count");
        Core.hook(count, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                p.setResult(42);
            }
        });
        // 42 is boxed to an Integer, which equals the Integer that setResult stored.
        assertEquals(42, framework.call(count, new Target()));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void throwableSetBeforeIsThrownToCaller() throws Throwable {
        Method size = Target.class.getMethod("size");
        Core.hook(size, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                p.setThrowable(new SecurityException("refused"));
            }
        });
        try {
            framework.call(size, new Target());
            // An AssertionError from fail is not a SecurityException, so it passes the catch and
            // fails the test.
            fail("the throwable was not thrown");
        } catch (SecurityException e) {
            assertEquals("refused", e.getMessage());
        }
        assertTrue(calls.isEmpty());
    }

    @Test
    public void concurrentFirstRegistrationsKeepEveryCallback() throws Throwable {
        // Four threads race to make the first registration on a method nothing has hooked, 300
        // times over; the test needs all four callbacks to run on the single call that follows.
        final int threads = 4;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        URL classes = Fresh.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            for (int round = 0; round < 300; round++) {
                // A null parent stops delegation to the test's own loader, so each round defines a
                // new Fresh class with a new value method.
                Class<?> fresh = new URLClassLoader(new URL[] {classes}, null).loadClass(Fresh.class.getName());
                final Method value = fresh.getMethod("value");
                final AtomicInteger ran = new AtomicInteger();
                // Releases all four threads together so their hook calls overlap as much as
                // possible.
                final CyclicBarrier start = new CyclicBarrier(threads);
                List<Future<?>> done = new ArrayList<>();
                for (int i = 0; i < threads; i++) {
                    done.add(pool.submit(() -> {
                        start.await();
                        return Core.hook(value, new XC_MethodHook() {
                            @Override protected void beforeHookedMethod(MethodHookParam p) {
                                ran.incrementAndGet();
                            }
                        });
                    }));
                }
                // Waits for every registration before the call, and rethrows any failure inside
                // Core.hook wrapped in an ExecutionException.
                for (Future<?> f : done) f.get();
                framework.call(value, fresh.getConstructor().newInstance());
                // Each of the four callbacks increments once on the single call, so anything below
                // 4 means a registration was lost.
                assertEquals("round " + round, threads, ran.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void nonMethodMembersAreNotHooked() throws Exception {
        // A Field is a Member but not an Executable, and Core is expected to answer null rather
        // than throw.
        assertNull(Core.hook(CoreTest.class.getDeclaredField("calls"), new XC_MethodHook() {}));
    }
}
