// Stand-in for the host application's API (see README): a registered auth model.
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.access.DBAAuthModel;

public class DBPAuthModelDescriptor {

    private final DBAAuthModel<?> instance;

    public DBPAuthModelDescriptor(DBAAuthModel<?> instance) {
        this.instance = instance;
    }

    public DBAAuthModel<?> getInstance() {
        return instance;
    }
}
