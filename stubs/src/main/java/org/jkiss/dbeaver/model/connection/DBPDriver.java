// Stand-in for the host application's API (see README): a database driver with its parameters.
package org.jkiss.dbeaver.model.connection;

import java.util.Map;

public class DBPDriver {

    private final String id;
    private final Map<String, ?> driverParameters;

    public DBPDriver(String id, Map<String, ?> driverParameters) {
        this.id = id;
        this.driverParameters = driverParameters;
    }

    public String getId() {
        return id;
    }

    public Object getDriverParameter(String name) {
        return driverParameters.get(name);
    }
}
