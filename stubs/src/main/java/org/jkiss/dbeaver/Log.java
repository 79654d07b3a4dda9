// Stand-in for the host application's API (see README): a logger over java.util.logging.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    private Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Throwable error) {
        log(Level.FINE, message, error);
    }

    public void warn(String message, Throwable error) {
        log(Level.WARNING, message, error);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    private void log(Level level, Object message, Throwable error) {
        if (message instanceof Throwable) {
            error = (Throwable) message;
        }
        logger.log(level, String.valueOf(message), error);
    }
}
