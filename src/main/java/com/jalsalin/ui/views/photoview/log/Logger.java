/*
 * Logging contract split by level: verbose, info, debug, warn and error each take a tag and a
 * message, have an overload that adds a Throwable, and return an int.
 */
package com.jalsalin.ui.views.photoview.log;

// A facade for better logging
public interface Logger {

    public int v(String tag, String msg);

    public int v(String tag, String msg, Throwable tr);

    public int i(String tag, String msg);

    public int i(String tag, String msg, Throwable tr);

    public int d(String tag, String msg);

    public int d(String tag, String msg, Throwable tr);

    public int w(String tag, String msg);

    public int w(String tag, String msg, Throwable tr);

    public int e(String tag, String msg);

    public int e(String tag, String msg, Throwable tr);
}
