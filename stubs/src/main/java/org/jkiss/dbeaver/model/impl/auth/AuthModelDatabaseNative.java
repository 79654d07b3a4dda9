// Stand-in for the host application's API (see README): the native model that hands the database user and password to the driver.
package org.jkiss.dbeaver.model.impl.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AuthModelDatabaseNative<CREDENTIALS extends AuthModelDatabaseNativeCredentials> implements DBAAuthModel<CREDENTIALS> {

    @SuppressWarnings("unchecked")
    @Override
    public CREDENTIALS createCredentials() {
        return (CREDENTIALS) new AuthModelDatabaseNativeCredentials();
    }

    @Override
    public CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        CREDENTIALS credentials = createCredentials();
        loadCredentials(dataSource, configuration, credentials);
        return credentials;
    }

    protected void loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        credentials.setUserName(configuration.getUserName());
        credentials.setUserPassword(configuration.getUserPassword());
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        configuration.setUserName(credentials.getUserName());
        configuration.setUserPassword(credentials.getUserPassword());
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, CREDENTIALS credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBException {
        DBPDataSourceContainer container = dataSource.getContainer();
        if (isUserNameNeeded(container) && !CommonUtils.isEmpty(credentials.getUserName())) {
            connProperties.put("user", credentials.getUserName());
        }
        if (isUserPasswordNeeded(container) && !CommonUtils.isEmpty(credentials.getUserPassword())) {
            connProperties.put("password", credentials.getUserPassword());
        }
        return credentials;
    }

    protected boolean isUserNameNeeded(DBPDataSourceContainer dataSourceContainer) {
        return true;
    }

    protected boolean isUserPasswordNeeded(DBPDataSourceContainer dataSourceContainer) {
        return true;
    }

    @Override
    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {
    }

    @Override
    public void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) throws DBException {
    }
}
