// Stand-in for the host application's API (see README): the connection's variables.
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DataSourceVariableResolver {

    private final DBPConnectionConfiguration configuration;

    public DataSourceVariableResolver(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    public String get(String name) {
        switch (name) {
            case "host": return configuration.getHostName();
            case "port": return configuration.getHostPort();
            case "database": return configuration.getDatabaseName();
            case "user": return configuration.getUserName();
            // Other names give null here; DBeaver's resolver also knows variables such as
            // password.
            default: return null;
        }
    }
}
