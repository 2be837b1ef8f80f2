// Replacement for the supply-chain common library (kd.scm.common): called members only.
package kd.scm.common.util;

public class DateUtil {

    /** The date in the pattern (e.g. yyyy-MM-dd); null gives null. */
    public static String date2str(java.util.Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** The text read in the pattern; blank or unreadable gives null. */
    public static java.util.Date string2date(String text, String pattern) {
        try {
            return text == null || text.trim().isEmpty() ? null : new java.text.SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
