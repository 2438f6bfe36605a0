// Stand-in for the host platform: loggers writing to stderr.
package kd.bos.logging;

/**
 * Loggers print to stderr, each argument replacing the next {} in turn.
 */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                String text = format;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("INFO " + cls.getSimpleName() + ": " + text);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + message + " " + t);
            }
        };
    }
}
