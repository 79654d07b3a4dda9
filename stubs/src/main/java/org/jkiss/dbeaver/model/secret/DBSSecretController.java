// Stand-in for the host application's API (see README): a project's secret storage, kept in memory.
package org.jkiss.dbeaver.model.secret;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.app.DBPProject;

public class DBSSecretController {

    private final Map<String, String> secrets = new HashMap<>();

    public static DBSSecretController getProjectSecretController(DBPProject project) {
        return project.getSecretController();
    }

    public String getSecret(String key) {
        return secrets.get(key);
    }

    public void setSecret(String key, String value) {
        secrets.put(key, value);
    }
}
