// Stand-in for the host application's API (see README): a project with its auth profiles and secret storage.
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.secret.DBSSecretController;

public class DBPProject {

    private final DBPDataSourceRegistry dataSourceRegistry = new DBPDataSourceRegistry();
    private final DBSSecretController secretController = new DBSSecretController();
    private final boolean useSecretStorage;

    public DBPProject(boolean useSecretStorage) {
        this.useSecretStorage = useSecretStorage;
    }

    public DBPDataSourceRegistry getDataSourceRegistry() {
        return dataSourceRegistry;
    }

    public boolean isUseSecretStorage() {
        return useSecretStorage;
    }

    public DBSSecretController getSecretController() {
        return secretController;
    }
}
