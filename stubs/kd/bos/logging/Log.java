// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void error(String msg, Object... args);

    default void error(Throwable e) { error(String.valueOf(e), e); }
}
