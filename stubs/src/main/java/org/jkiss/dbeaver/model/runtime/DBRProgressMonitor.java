// Stand-in for the host application's API (see README): the progress of a task; it logs each step.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.Log;

public class DBRProgressMonitor {

    private static final Log log = Log.getLog(DBRProgressMonitor.class);

    public void subTask(String name) {
        log.debug(name);
    }

    public boolean isCanceled() {
        return false;
    }
}
