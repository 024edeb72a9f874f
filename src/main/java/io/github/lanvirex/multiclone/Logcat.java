/*
 * Reads the device log once (logcat -d, through ShellUtils' root shell) and keeps the lines that
 * contain any of the given keys.
 */
package io.github.lanvirex.multiclone;

/**
 * 系统日志过滤。
 */
final class Logcat {

    private Logcat() {}

    /** 返回包含任一关键字的日志行（按原顺序，换行分隔）；没有匹配时返回空串。 */
    static String filterLogs(String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String line : ShellUtils.runShell("logcat -d").split("\n")) {
            for (String key : keys) {
                if (line.contains(key)) {
                    sb.append(line).append('\n');
                    break;
                }
            }
        }
        return sb.toString().trim();
    }
}
