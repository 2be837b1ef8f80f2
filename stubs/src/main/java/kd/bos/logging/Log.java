// Stand-in for the Kingdee Cosmic platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void debug(String message);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
