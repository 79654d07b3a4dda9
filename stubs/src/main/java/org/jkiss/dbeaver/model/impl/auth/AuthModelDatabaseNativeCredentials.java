// Stand-in for the host application's API (see README): a database user name and password.
package org.jkiss.dbeaver.model.impl.auth;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.utils.CommonUtils;

public class AuthModelDatabaseNativeCredentials implements DBAAuthCredentials {

    private String userName;
    private String userPassword;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    @Override
    public boolean isComplete() {
        return !CommonUtils.isEmpty(userName);
    }
}
