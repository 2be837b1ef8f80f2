// Replacement for the supply-chain common library (kd.scm.common): text of exceptions and operation errors.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The operation's messages, one per line. */
    public static String getErrorInfoDetails(List<OperateErrorInfo> errorInfos) {
        StringBuilder sb = new StringBuilder();
        if (errorInfos != null) {
            for (OperateErrorInfo info : errorInfos) {
                sb.append(info.getMessage()).append('\n');
            }
        }
        return sb.toString().trim();
    }
}
