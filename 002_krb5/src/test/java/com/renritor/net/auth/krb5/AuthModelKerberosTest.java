package com.renritor.net.auth.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.junit.jupiter.api.Test;

class AuthModelKerberosTest {

    final AuthModelKerberos model = new AuthModelKerberos();

    static DBPConnectionConfiguration config(String user, String... authProperties) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName("db1");
        configuration.setUserName(user);
        for (int i = 0; i < authProperties.length; i += 2) {
            configuration.setAuthProperty(authProperties[i], authProperties[i + 1]);
        }
        return configuration;
    }

    static DBPDataSourceContainer container(DBPConnectionConfiguration configuration) {
        return new DBPDataSourceContainer(new DBPDriver("generic", Map.of()), configuration, null);
    }

    @Test
    void settingsPersist() {
        DBPConnectionConfiguration configuration = config("alice@EXAMPLE.COM", "krb5.kdc_server", "kdc.example.com",
            "krb5.use_keytab", "true", "krb5.keytab_path", "/keytabs/${host}-${user}.keytab", "krb5.kdc_over_tcp", "true");
        AuthModelKerberosCredentials credentials = model.loadCredentials(container(configuration), configuration);
        assertEquals("EXAMPLE.COM", credentials.getKrbRealmName());
        assertEquals("/keytabs/db1-alice@EXAMPLE.COM.keytab", credentials.getKeytabPath());

        DBPConnectionConfiguration saved = config(null);
        model.saveCredentials(container(saved), saved, credentials);
        AuthModelKerberosCredentials loaded = model.loadCredentials(container(saved), saved);
        assertEquals("alice@EXAMPLE.COM", loaded.getKrbUserName());
        assertEquals("alice@EXAMPLE.COM", loaded.getUserName());
        assertEquals("EXAMPLE.COM", loaded.getKrbRealmName());
        assertEquals("kdc.example.com", loaded.getKdcServer());
        assertTrue(loaded.isUseKeytab() && loaded.isForceTcp());
        assertEquals("/keytabs/db1-alice@EXAMPLE.COM.keytab", loaded.getKeytabPath());

        DBPConnectionConfiguration withRealm = config("bob", "krb5.realm", "EXAMPLE.COM");
        assertEquals("bob@EXAMPLE.COM", model.loadCredentials(container(withRealm), withRealm).getKrbUserName());
    }
}
