// Stand-in for the host application's API (see README): a command line to run.
package org.jkiss.dbeaver.model.runtime;

public class DBRShellCommand {

    private final String command;
    private boolean enabled;

    public DBRShellCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
