package com.fenneza.app.common.logger;

/**
 * Logging front end: hands each line to its LogNode, which prints to android.util.Log.
 */
public class Log {
    private static LogNode mLogNode = new LogNode() {
        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            if (tr != null) msg = msg + "\n" + android.util.Log.getStackTraceString(tr);
            android.util.Log.println(priority, tag, msg);
        }
    };

    public static void d(String tag, String msg) {
        mLogNode.println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        mLogNode.println(android.util.Log.INFO, tag, msg, null);
    }
}
