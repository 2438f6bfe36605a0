// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void error(String message, Throwable t);
}
