package kd.bos.logging;

/** 平台替身：按类取日志。 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
