// Stand-in for the host application's API (see README): a job that runs in the background.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IStatus;

public abstract class AbstractJob {

    private final Thread thread;

    protected AbstractJob(String name) {
        this.thread = new Thread(() -> run(new DBRProgressMonitor()), name);
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);

    public void schedule() {
        thread.start();
    }

    public void join() throws InterruptedException {
        thread.join();
    }
}
