package opt.log;

/**
 * Stand-in for the opt.log logging library, which no registry serves. The app installs one
 * subclass as logger; every level reaches it as a LogData with the calling thread's name.
 */
public abstract class OmLogger {
    public static OmLogger logger;

    protected abstract void info(LogData logData);

    protected abstract void debug(LogData logData);

    protected abstract void trace(LogData logData);

    protected abstract void warn(LogData logData);

    protected abstract void error(LogData logData);

    protected abstract void fatal(LogData logData);

    private static LogData data(Object tag, String str, Throwable ex) {
        LogData logData = new LogData();
        logData.tag = tag;
        logData.threadName = "[" + Thread.currentThread().getName() + "] ";
        logData.str = str;
        logData.ex = ex;
        return logData;
    }

    public void info(String str) {
        info(data("OmLogger", str, null));
    }

    public void info(Object tag, String str) {
        info(data(tag, str, null));
    }

    public void debug(Object tag, String str) {
        debug(data(tag, str, null));
    }

    public void debug(Object tag, String str, Throwable ex) {
        debug(data(tag, str, ex));
    }

    public void trace(Object tag, String str) {
        trace(data(tag, str, null));
    }

    public void warn(Object tag, String str) {
        warn(data(tag, str, null));
    }

    public void error(Object tag, String str) {
        error(data(tag, str, null));
    }

    public void fatal(Object tag, String str) {
        fatal(data(tag, str, null));
    }
}
