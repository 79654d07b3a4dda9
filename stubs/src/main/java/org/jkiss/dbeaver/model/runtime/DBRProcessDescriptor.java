// Stand-in for the host application's API (see README): runs a command line as a process.
package org.jkiss.dbeaver.model.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jkiss.dbeaver.DBException;

public class DBRProcessDescriptor {

    private final DBRShellCommand command;
    private Process process;

    public DBRProcessDescriptor(DBRShellCommand command) {
        this.command = command;
    }

    public String getName() {
        return command.getCommand();
    }

    public void execute() throws DBException {
        try {
            process = new ProcessBuilder(command.getCommand().trim().split("\\s+")).start();
        } catch (IOException e) {
            throw new DBException("Can't start '" + getName() + "'", e);
        }
    }

    public boolean isRunning() {
        return process.isAlive();
    }

    public String dumpErrors() throws IOException {
        return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public String dumpOutput() throws IOException {
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public void terminate() {
        process.destroy();
    }

    public int getExitValue() {
        return process.exitValue();
    }
}
