// Stand-in for the host platform's Log.
package kd.bos.logging;

public interface Log {
    void error(Object message);

    void error(String message, Throwable t);

    void info(String message);
}
