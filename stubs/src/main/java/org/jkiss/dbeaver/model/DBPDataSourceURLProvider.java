// Stand-in for the host application's API (see README): a model that makes the connection URL.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;

public interface DBPDataSourceURLProvider {

    String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo);
}
