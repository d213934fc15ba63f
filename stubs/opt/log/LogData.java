package opt.log;

/**
 * Stand-in for the opt.log logging library, which no registry serves: one log call as the
 * OmLogger subclass receives it.
 */
public class LogData {
    public Object tag;
    public String threadName;
    public String str;
    public Throwable ex;
}
