/*
 * The switch is on only when the JVM system property occ.enableBalModel equals true, ignoring
 * case; unset means off.
 */
package kd.occ.ocbase.common.util;

public class SysParamsUtil {

    /** 是否启用新余额模型 */
    public static boolean isEnableBalModel() {
        return Boolean.getBoolean("occ.enableBalModel");
    }
}
