package com.valrefen.logger;

/**
 * Forwards to another logger, or drops everything when there is none, so callers can always
 * hold a non-null logger.
 */
public class LogShim extends Logger {

    private Logger logger;

    public LogShim(final Logger logger) {
        super(LogLevel.VERBOSE);
        this.logger = logger;
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean willLog(final LogLevel level) {
        return logger != null && logger.willLog(level);
    }

    @Override
    public void log(final LogLevel level, final String message) {
        if (logger != null) {
            logger.log(level, message);
        }
    }

    @Override
    protected void printLog(final LogLevel level, final String message) {
        log(level, message);
    }
}
