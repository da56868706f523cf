package kd.bos.dataentity.resource;

/** 平台替身：多语言资源，给出原文。 */
public class ResManager {

    /**
     * Returns the text as given, while the platform looks it up by resource id for the current
     * language.
     */
    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}
