// Replacement for the supply-chain common library (kd.scm.common): the number of a JD API for a platform that
// speaks JD's interface; JD's own numbers serve them all here.
package kd.scm.common.helper.apiconnector.api.parser;

public class JdApiParser {

    public static String getJdApiNumber(String platform, String jdApiNumber) {
        return jdApiNumber;
    }
}
