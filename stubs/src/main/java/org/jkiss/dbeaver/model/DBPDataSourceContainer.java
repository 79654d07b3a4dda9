// Stand-in for the host application's API (see README): a connection: its driver, configuration and project.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * A class with a fixed driver, configuration and project in this stub, unlike DBeaver, where
 * DBPDataSourceContainer is an interface.
 */
public class DBPDataSourceContainer {

    private final DBPDriver driver;
    private final DBPConnectionConfiguration connectionConfiguration;
    private final DBPProject project;
    private boolean savePassword;

    public DBPDataSourceContainer(DBPDriver driver, DBPConnectionConfiguration connectionConfiguration, DBPProject project) {
        this.driver = driver;
        this.connectionConfiguration = connectionConfiguration;
        this.project = project;
    }

    public DBPDriver getDriver() {
        return driver;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public DBPProject getProject() {
        return project;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }
}
