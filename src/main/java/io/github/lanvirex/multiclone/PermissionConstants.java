/*
 * Keeps the custom control permission name in a nested holder; its value equals
 * AppConstants.PERMISSION_CONTROL.
 */
package io.github.lanvirex.multiclone;

/**
 * 权限相关常量。
 */
public final class PermissionConstants {

    /** 控制用的自定义权限名。 */
    public static final class Permission {
        public static final String PERMISSION_CONTROL = "io.github.lanvirex.multiclone.permission.CONTROL";
    }
}
