// Stand-in of the host platform: resource texts, each the text given.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key and project are ignored here and the text comes back as given, whereas the platform
     * looks the text up by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
