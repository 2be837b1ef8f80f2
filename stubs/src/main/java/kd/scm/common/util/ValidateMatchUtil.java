// Replacement for the supply-chain common library (kd.scm.common): checks of phone numbers.
package kd.scm.common.util;

public class ValidateMatchUtil {

    /** A fixed-line number: area code 0xx(x), an optional hyphen, 7 or 8 digits. */
    public static boolean isTel(String text) {
        return text != null && text.matches("0\\d{2,3}-?\\d{7,8}");
    }

    /** A mainland mobile number: 11 digits starting 13 to 19. */
    public static boolean isMobileExact(String text) {
        return text != null && text.matches("1[3-9]\\d{9}");
    }
}
