// Stand-in for the Kingdee Cosmic platform (kd.bos): localised texts; here the text itself, with its arguments
// ({0} or %s placeholders).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return description.contains("{0}") ? java.text.MessageFormat.format(description, args)
                : String.format(description, args);
    }
}
