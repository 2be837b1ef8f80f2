// Stand-in for the Kingdee Cosmic platform (kd.bos): localised texts; here the text itself, with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return String.format(description, args);
    }
}
