package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A Logger that logs message ids. The ids and their levels are held for a message catalog that
 * is not part of this code, so a record carries only the id (as its message) and the arguments
 * (as its parameters).
 */
public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        super(name, null);
    }

    /**
     * The JeusLogger registered under name, registering a new one if there is none. If a plain
     * Logger already holds the name, the new one is left unregistered and logs through it.
     */
    public static JeusLogger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        while (true) {
            Logger existing = manager.getLogger(name);
            if (existing instanceof JeusLogger)
                return (JeusLogger) existing;
            JeusLogger logger = new JeusLogger(name);
            if (existing != null) {
                logger.setParent(existing);
                return logger;
            }
            if (manager.addLogger(logger))
                return logger;
            // another thread registered the name first: look again
        }
    }

    public static JeusLogger getLogger(Class<?> c) {
        return getLogger(c.getName());
    }

    /**
     * Logs id with args as parameters; a trailing Throwable also becomes the record's thrown.
     */
    public void log(Level level, int id, Object... args) {
        if (!isLoggable(level))
            return;
        LogRecord record = new LogRecord(level, String.valueOf(id));
        record.setLoggerName(getName());
        if (args != null && args.length > 0) {
            record.setParameters(args);
            Object last = args[args.length - 1];
            if (last instanceof Throwable)
                record.setThrown((Throwable) last);
        }
        // the caller, not this method, is the source
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(JeusLogger.class.getName())) {
                record.setSourceClassName(e.getClassName());
                record.setSourceMethodName(e.getMethodName());
                break;
            }
        }
        log(record);
    }
}
