// Replacement for the supply-chain common library (kd.scm.common): called members only.
package kd.scm.common.util;

public class CommonUtil {
}
