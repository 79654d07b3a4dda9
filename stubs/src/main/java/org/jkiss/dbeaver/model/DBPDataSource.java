// Stand-in for the host application's API (see README): an open data source.
package org.jkiss.dbeaver.model;

public class DBPDataSource {

    private final DBPDataSourceContainer container;

    public DBPDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    public DBPDataSourceContainer getContainer() {
        return container;
    }
}
