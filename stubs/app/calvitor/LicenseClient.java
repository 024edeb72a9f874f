/*
 * STAND-IN for the remote licence server's client library, which no package registry serves.
 * It holds only the members LicenseManager calls. The licence server cannot be reached here, so
 * verifyLicense always refuses: no card is ever granted. hashDefault is a real SHA-256 of its
 * input. The notice text is read from the file named by the system property
 * "multiclone.notice.file"; without it getAnnouncement throws, as an unreachable server would.
 */
package app.calvitor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public final class LicenseClient {

    /** Code the stand-in gives every refusal: the server's "verification failed". */
    public static final int CODE_REFUSED = 403;

    private LicenseClient() {}

    /** Result of one verification request, with the fields LicenseManager reads. */
    public static final class VerifyResult {
        public boolean licensed;
        public int code;
        public String message;
        public boolean singleMode;
        public int count;
        public long expireMillis;
    }

    /** Update check result; the stand-in never reports an update. */
    public static final class UpdateInfo {
    }

    /** SHA-256 of the UTF-8 input, as lower-case hex. */
    public static String hashDefault(String raw) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Always refuses: the licence server is not available to this build. */
    public static VerifyResult verifyLicense(String card, String machineId) {
        VerifyResult r = new VerifyResult();
        r.licensed = false;
        r.code = CODE_REFUSED;
        r.message = "授权服务器拒绝了这张卡密";
        return r;
    }

    public static String getAnnouncement() throws Exception {
        String file = System.getProperty("multiclone.notice.file");
        if (file == null || file.isEmpty()) throw new IllegalStateException("没有配置公告来源");
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /** No update is ever reported. */
    public static UpdateInfo getUpdateInfo() {
        return null;
    }
}
