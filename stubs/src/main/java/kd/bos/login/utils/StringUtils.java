// Stand-in for the Kingdee Cosmic platform (kd.bos): the login module's string helpers, the same as the data entity's.
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
