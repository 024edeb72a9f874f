/*
 * Runs shell commands as root through su and turns their raw output into a status. launchClone
 * validates its input, starts the target user and waits for it, then fires one launcher event with
 * monkey. It classifies monkey's combined output by substring and returns null on success or a
 * readable message otherwise. runShell is the single place that spawns a process, and abbreviate
 * shortens long output before it goes into messages.
 */
package io.github.lanvirex.multiclone;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 通过 su 执行 shell 命令的助手。
 */
public final class ShellUtils {

    private ShellUtils() {}

    /**
     * 用 {@code am start-user -w} 等待分身开机，再 {@code monkey} 启动 App 主入口。
     * 成功返回 null，否则返回可读的失败原因。
     */
    public static String launchClone(int userId, String pkg) {
        // User ids of zero or below are refused, so the primary user is never targeted here.
        if (userId <= 0 || pkg == null || pkg.isEmpty()) return "分区或包名无效";
        // 包名会拼进 root shell 命令，只允许合法包名字符
        if (!pkg.matches("[A-Za-z0-9_.]+")) return "分区或包名无效";
        // The output of this step is not inspected; only the later monkey output decides the
        // result.
        runShell("am start-user -w " + userId + " 2>&1");
        String out = runShell("monkey --user " + userId + " -p " + pkg
                + " -c android.intent.category.LAUNCHER 1 2>&1");
        // Crash markers are checked before the "Events injected" success marker, so a crash report
        // is returned even when an event was injected.
        if (out.contains("// CRASH") || out.contains("NOT RESPONDING")) {
            return "已经启动了，但应用立刻崩溃：\n" + abbreviate(out, 1400);
        }
        if (out.contains("No activities found")) {
            return "分区 #" + userId + " 里找不到「" + pkg + "」的可启动入口";
        }
        if (out.contains("Permission Denial") || out.contains("SecurityException")) {
            return "系统拒绝启动：\n" + abbreviate(out, 700);
        }
        if (out.contains("Events injected")) return null;
        return "启动命令没有生效，系统原话：\n" + abbreviate(out, 900);
    }

    /**
     * Trims first, then cuts: 1500 characters with max 1400 become the first 1400 plus "…", and
     * null yields an empty string.
     */
    public static String abbreviate(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    /**
     * Stderr is merged into stdout and the stream is read to its end before waitFor, so a full
     * pipe cannot stall the child. The exit code is ignored, and a failure to spawn returns the
     * "shell 执行失败" text instead of throwing. The process is destroyed at the end, which also
     * closes its streams.
     */
    public static String runShell(String cmd) {
        Process p = null;
        try {
            p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            p.waitFor();
            return sb.toString().trim();
        } catch (Throwable t) {
            return "shell 执行失败：" + t;
        } finally {
            if (p != null) p.destroy();
        }
    }
}
