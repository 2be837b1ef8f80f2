// Stand-in for the Kingdee Cosmic platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** The message with each {} replaced by the next argument. */
    default void info(String format, Object... args) {
        if (isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            info(sb.append(format.substring(from)).toString());
        }
    }

    void warn(String message);

    void warn(String message, Throwable t);

    default void warn(Throwable t) {
        warn(String.valueOf(t), t);
    }

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void debug(String message);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
