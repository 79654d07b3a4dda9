// Stand-in for the host application's API (see README): runtime helpers.
package org.jkiss.dbeaver.utils;

public class RuntimeUtils {

    public static void pause(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
