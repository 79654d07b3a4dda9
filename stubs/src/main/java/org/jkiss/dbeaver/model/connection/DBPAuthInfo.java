// Stand-in for the host application's API (see README): a user name and password that the user entered.
package org.jkiss.dbeaver.model.connection;

public class DBPAuthInfo {

    private final String userName;
    private final String userPassword;

    public DBPAuthInfo(String userName, String userPassword) {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }
}
