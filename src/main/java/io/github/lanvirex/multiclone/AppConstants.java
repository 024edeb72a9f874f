/*
 * Holds the string and number constants that the rest of the app shares for intents, the control
 * permission, package and user-type names, and defaults, so both sides of an intent exchange use
 * the same keys. It is a holder of static final fields with no state or behavior. The values are
 * compile-time constants, so they are inlined at each use site, and a changed value only reaches
 * code that is recompiled against it.
 */
package io.github.lanvirex.multiclone;

/**
 * 应用级别常量：Intent action、extra key、操作名、权限名、默认值等。
 */
public final class AppConstants {

    /**
     * The private constructor keeps the class a pure namespace that is never instantiated.
     */
    private AppConstants() {}

    // ===== Intent action / 权限 =====
    public static final String ACTION = "io.github.lanvirex.multiclone.action.CONTROL";
    public static final String ACTION_RESULT = "io.github.lanvirex.multiclone.action.RESULT";
    public static final String ACTION_PROGRESS = "io.github.lanvirex.multiclone.action.PROGRESS";
    /**
     * Holds the same string as PermissionConstants.Permission.PERMISSION_CONTROL, so a change to
     * one has to be mirrored in the other or code using them will disagree.
     */
    public static final String PERMISSION_CONTROL = "io.github.lanvirex.multiclone.permission.CONTROL";

    // ===== Intent extra key =====
    public static final String EXTRA_OP = "op";
    public static final String EXTRA_LABEL = "label";
    /**
     * ShortcutHelper puts the clone user id under this key, and the package name under EXTRA_PKG,
     * in the intent that a desktop shortcut fires.
     */
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_PKG = "pkg";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_REQUEST = "req";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_NUMBERED = "numbered";
    public static final String EXTRA_LICENSE = "lic";
    public static final String EXTRA_REUSE_USER = "reuse_user";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_LOC_ON = "loc_on";
    public static final String EXTRA_LOC_JSON = "locjson";
    public static final String EXTRA_LOG_LINE = "logline";

    // ===== 操作名 =====
    public static final String OP_LIST = "list";
    public static final String OP_CREATE = "create";
    public static final String OP_INSTALL = "install";
    public static final String OP_DELETE = "delete";
    public static final String OP_LAUNCH = "launch";
    public static final String OP_RENAME = "rename";
    public static final String OP_BATCH = "batch";
    public static final String OP_WIPE = "wipe";
    public static final String OP_DIAG = "diag";
    public static final String OP_LICENSE_STATE = "licstate";
    public static final String OP_STOP_ALL = "stopall";
    public static final String OP_SET_LOCATION = "setloc";
    public static final String OP_LOCATION_DUMP = "locdump";
    public static final String OP_MODULE_USER = "moduleuser";
    public static final String OP_HIDE_ALL = "hideall";
    public static final String OP_RESTORE = "restore";
    public static final String OP_REFRESH_HOME = "refreshhome";

    // ===== 通用常量 =====
    public static final String PREFIX_MC = "MC-";
    /**
     * LocationHook sends this as the module_package_name extra so the LSPosed manager opens this
     * module's page, so it must match the app's real package.
     */
    public static final String PACKAGE_NAME = "io.github.lanvirex.multiclone";
    /**
     * Android user-type identifiers for clone and managed profiles, compared as exact strings.
     */
    public static final String USER_TYPE_CLONE = "android.os.usertype.profile.CLONE";
    public static final String USER_TYPE_MANAGED = "android.os.usertype.profile.MANAGED";
    public static final String SUPPORTED_VERSION = "4.4.4";

    // ===== 数值常量 =====
    public static final int RETRY_COUNT = 5;
    public static final int BUFFER_SIZE = 128;
    public static final int TIMEOUT_SECONDS = 200;
}
