// Replacement for the supply-chain common library (kd.scm.common): called members only. Keeps the trace of an
// exception (here: the log, with its stack).
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SRMStoreExceptionTraceHelper {
    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    public static void saveExceptionData(Throwable throwable) {
        log.error("SRM exception trace", throwable);
    }

    public static void saveWarnData(Throwable throwable) {
        log.warn("SRM warning trace", throwable);
    }
}
