/*
 * Stand-in for the console service link, a bound service of another app (not on this machine).
 * It counts as bound once the app has bound it.
 */
package com.fennolor.consolelink;

import android.content.Context;

public class ConsoleLink {
    private static final ConsoleLink instance = new ConsoleLink();
    private boolean bound;

    public static ConsoleLink getInstance() {
        return instance;
    }

    public synchronized void bind(Context context) {
        bound = context != null;
    }

    public synchronized boolean isBound() {
        return bound;
    }
}
