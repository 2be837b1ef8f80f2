// Stand-in for the Kingdee Cosmic platform (kd.bos): the server's time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    /**
     * Reads this JVM's clock, not the platform server's time.
     */
    public static Date now() {
        return new Date();
    }
}
