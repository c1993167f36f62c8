/*
 * Writes "{}"-patterned messages to logcat under a tag taken from one class. Every public method
 * ends in log, which filters by level, fills the pattern through format, appends any stack trace
 * and prints one entry. The many aliases only choose a level and an argument order. Verbose and
 * debug output depends on the tag's loggable setting, while info, warn and error always print.
 */
package logging;

import android.util.Log;

/**
 * The app's logger: one per class, writing to logcat under the class's simple name. Messages use
 * "{}" placeholders. The one-argument forms take the value first and the pattern second, as the
 * callers write them; the short names are the same levels under the names some callers use.
 */
public final class Logger2 {
    public final String tag;

    public Logger2(String tag) {
        // Tags longer than 23 characters are cut to their first 23. Log.isLoggable does not accept
        // longer tags on older platform versions, and log calls it every time.
        this.tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    /** Fills each "{}" of the pattern with the next value, in order. */
    public static String format(String pattern, Object... args) {
        // A null pattern prints the values as a list. format(null, 1, "a") gives "[1, a]", and a
        // null array gives "null".
        if (pattern == null) {
            return String.valueOf(args == null ? null : java.util.Arrays.asList(args));
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        // The loop stops when either the values or the placeholders run out. "a={} b={}" with the
        // single value 5 gives "a=5 b={}", while a surplus value is dropped. A null value prints
        // as "null".
        while (args != null && i < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            sb.append(pattern, from, at).append(args[i++]);
            from = at + 2;
        }
        // Copies the text after the last filled placeholder, so unfilled "{}" stay in the output
        // as written.
        return sb.append(pattern.substring(from)).toString();
    }

    public final void log(int priority, Throwable error, String pattern, Object... args) {
        // Verbose and debug messages are dropped unless the tag is loggable at that level. Info
        // and above skip the check and always print. The check comes before formatting, so a
        // dropped message builds no string.
        if (!Log.isLoggable(tag, priority) && priority < Log.INFO) {
            return;
        }
        String message = format(pattern, args);
        if (error != null) {
            // The stack trace goes on a new line of the same logcat entry.
            message += '\n' + Log.getStackTraceString(error);
        }
        // The message is already filled in, so any "%" or other format characters in it print as
        // they are.
        Log.println(priority, tag, message);
    }

    /**
     * This asks the same tag setting that gates debug output in log, so callers can skip building
     * costly values.
     */
    public final boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public final boolean isTraceEnabled() {
        return Log.isLoggable(tag, Log.VERBOSE);
    }

    /**
     * k is isDebugEnabled under another name.
     */
    public final boolean k() {

        return isDebugEnabled();
    }

    // trace
    public final void trace(String message) { log(Log.VERBOSE, null, message); }
    /**
     * The value comes first and the pattern second. Java picks this form over the varargs one
     * whenever the second argument is a String, so trace("id={}", "abc") logs "abc". With a
     * non-String second argument, the varargs form is used.
     */
    public final void trace(Object value, String pattern) { log(Log.VERBOSE, null, pattern, value); }
    public final void trace(String pattern, Object... args) { log(Log.VERBOSE, null, pattern, args); }
    public final void traceValue(Object value, String pattern) { trace(value, pattern); }
    public final void tracePair(String pattern, Object first, Object second) { trace(pattern, first, second); }
    /**
     * u, verbose and traceValue all lead to the value-first trace form.
     */
    public final void u(Object value, String pattern) { trace(value, pattern); }
    public final void verbose(String message) { trace(message); }
    public final void verbose(Object value, String pattern) { trace(value, pattern); }
    public final void verbosePair(String pattern, Object first, Object second) { trace(pattern, first, second); }

    // debug
    public final void debug(String message) { log(Log.DEBUG, null, message); }
    /**
     * Value-first, like trace above it. debug("x={}", someString) uses someString as the pattern.
     */
    public final void debug(Object value, String pattern) { log(Log.DEBUG, null, pattern, value); }
    public final void debug(String pattern, Object... args) { log(Log.DEBUG, null, pattern, args); }
    /**
     * Chosen over varargs for debug("text", exception). The message is printed as it is, with the
     * stack trace after it, and any "{}" stays unfilled.
     */
    public final void debug(String message, Throwable error) { log(Log.DEBUG, error, message); }
    public final void debugText(String message) { debug(message); }
    public final void debugValue(Object value, String pattern) { debug(value, pattern); }
    public final void debugArg(Object value, String pattern) { debug(value, pattern); }
    public final void debugWith(Object value, String pattern) { debug(value, pattern); }
    /**
     * The boolean is boxed and fills the placeholder as "true" or "false".
     */
    public final void debugFlag(boolean value, String pattern) { debug(value, pattern); }
    public final void debugArgs(String pattern, Object... args) { debug(pattern, args); }
    public final void debugFormat(String pattern, Object... args) { debug(pattern, args); }
    public final void debugPair(String pattern, Object first, Object second) { debug(pattern, first, second); }
    public final void debugAll(String pattern, Object... args) { debug(pattern, args); }
    /**
     * c, h, j, r, o and z are debug forms under short names, keeping the argument orders of the
     * longer forms they call.
     */
    public final void c(Object value, String pattern) { debug(value, pattern); }
    public final void h(String pattern, Object... args) { debug(pattern, args); }
    public final void j(String pattern, Object first, Object second) { debug(pattern, first, second); }
    public final void r(String pattern, Object first, Object second) { debug(pattern, first, second); }
    public final void o(String message) { debug(message); }
    public final void z(String message) { debug(message); }
    /**
     * Passes a null pattern, so the values print as a list. D(1, "x") logs "[1, x]" at debug
     * level.
     */
    public final void D(Object... values) { debug(null, values); }

    // info
    public final void info(String message) { log(Log.INFO, null, message); }
    /**
     * Value-first, like its trace and debug counterparts.
     */
    public final void info(Object value, String pattern) { log(Log.INFO, null, pattern, value); }
    public final void info(String pattern, Object... args) { log(Log.INFO, null, pattern, args); }
    public final void infoText(String message) { info(message); }
    public final void infoMsg(String message) { info(message); }
    public final void infoArg(Object value, String pattern) { info(value, pattern); }
    public final void infoWith(Object value, String pattern) { info(value, pattern); }
    public final void infoArgs(String pattern, Object... args) { info(pattern, args); }
    public final void infoFormat(String pattern, Object... args) { info(pattern, args); }
    public final void notice(String message) { info(message); }
    public final void logMessage(String message) { info(message); }
    public final void logValue(Object value, String pattern) { info(value, pattern); }
    public final void logFormatted(Object value, String pattern) { info(value, pattern); }
    /**
     * t, g and b are info forms under short names.
     */
    public final void t(String message) { info(message); }
    public final void g(Object value, String pattern) { info(value, pattern); }
    public final void b(String pattern, Object first, Object second) { info(pattern, first, second); }

    // warn
    public final void warn(String message) { log(Log.WARN, null, message); }
    /**
     * Value-first, like the other levels.
     */
    public final void warn(Object value, String pattern) { log(Log.WARN, null, pattern, value); }
    public final void warn(String message, Throwable error) { log(Log.WARN, error, message); }
    public final void warn(String pattern, Object... args) { log(Log.WARN, null, pattern, args); }
    public final void warnFormat(Object value, String pattern) { warn(value, pattern); }
    /**
     * With no pattern, the two values print as a list, "[first, second]".
     */
    public final void warnPair(Object first, Object second) { warn(null, first, second); }
    public final void warnThrowable(String message, Throwable error) { warn(message, error); }
    public final void warnException(String message, Throwable error) { warn(message, error); }
    /**
     * A and v are warn forms under short names.
     */
    public final void A(String message, Throwable error) { warn(message, error); }
    public final void v(String message) { warn(message); }

    // error
    public final void error(String message) { log(Log.ERROR, null, message); }
    /**
     * Value-first, like the other levels.
     */
    public final void error(Object value, String pattern) { log(Log.ERROR, null, pattern, value); }
    public final void error(String message, Throwable error) { log(Log.ERROR, error, message); }
    public final void error(String pattern, Object... args) { log(Log.ERROR, null, pattern, args); }
    public final void errorFormat(String pattern, Object... args) { error(pattern, args); }
    public final void logError(String message, Throwable error) { error(message, error); }
    /**
     * s and m are error forms under short names.
     */
    public final void s(String message, Throwable error) { error(message, error); }
    public final void m(String message) { error(message); }
}
