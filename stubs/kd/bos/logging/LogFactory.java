// Stand-in for the host platform's LogFactory, handing on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void error(Object message) {
                if (message instanceof Throwable) {
                    logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
                } else {
                    logger.severe(String.valueOf(message));
                }
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }
        };
    }
}
