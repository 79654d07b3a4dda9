/*
 * Tests Kerberos auth against a local KDC for realm EXAMPLE.COM, started once per class in a temp
 * directory, holding principal alice with a password and an exported keytab. The connect helper
 * fills in the realm and the krb5.conf path, then runs initAuthentication. It then logs in through
 * the JAAS entry the model installed, checks the principal, runs endAuthentication, and checks
 * that two JVM-wide system properties are cleared. The other tests vary the configuration to cover
 * password, keytab, ticket-cache and error paths.
 */
package com.renritor.net.auth.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.LocalKdc;

class AuthModelKerberosTest {

    /**
     * Static so the one KDC and its files serve every test.
     */
    static File workDir;
    static SimpleKdcServer kdc;

    /**
     * JUnit creates a new test instance per test method, so each test gets its own model.
     */
    final AuthModelKerberos model = new AuthModelKerberos();

    @BeforeAll
    static void startKdc() throws Exception {
        workDir = Files.createTempDirectory("kdc").toFile();
        // Port 0 picks a free port. connect points every configuration at krb5.conf in this
        // directory.
        kdc = LocalKdc.start(workDir, "EXAMPLE.COM", 0);
        kdc.createPrincipal("alice", "alice-secret");
        // The keytab name matches the "${user}.keytab" pattern used with user alice in
        // tgtByPasswordOrKeytab.
        kdc.exportPrincipal("alice", new File(workDir, "alice.keytab"));
    }

    /**
     * Connects as the host does, then logs in through the JAAS entry that the model installed.
     */
    static Properties connect(AuthModelKerberos model, DBPConnectionConfiguration configuration) throws Exception {
        // Only a missing realm is defaulted. An empty string counts as set, which lets a test
        // leave the realm to the user name.
        if (configuration.getAuthProperty("krb5.realm") == null) {
            configuration.setAuthProperty("krb5.realm", "EXAMPLE.COM");
        }
        configuration.setAuthProperty("krb5.conf.path", new File(workDir, "krb5.conf").getPath());
        DBPDataSource dataSource = new DBPDataSource(container(configuration));
        Properties connProperties = new Properties();
        model.initAuthentication(new DBRProgressMonitor(), dataSource, configuration, connProperties);
        // The entry name must match the one the model registered. A successful login proves the
        // settings reach a working ticket.
        LoginContext login = new LoginContext("Krb5ConnectorContext");
        login.login();
        assertEquals(new KerberosPrincipal("alice@EXAMPLE.COM"), login.getSubject().getPrincipals().iterator().next());
        model.endAuthentication(dataSource.getContainer(), configuration, connProperties);
        // Both properties are checked after endAuthentication, so the model must clear what it set
        // globally.
        assertNull(System.getProperty("java.security.auth.login.config"));
        assertNull(System.getProperty("java.security.krb5.kdc"));
        return connProperties;
    }

    /**
     * user may be null, as in the save/load round trip.
     */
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

        // The saved configuration has no user, so the loaded user name must come from the saved
        // credentials.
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

    @Test
    void tgtByPasswordOrKeytab() throws Exception {
        DBPConnectionConfiguration configuration = config("alice", "krb5.kdc_server", "localhost");
        configuration.setUserPassword("alice-secret");
        // With a password, the driver still gets the plain user and password.
        assertEquals(Map.of("user", "alice", "password", "alice-secret"), connect(model, configuration));

        DBPConnectionConfiguration keytab = config("alice", "krb5.kdc_server", "localhost", "krb5.kdc_over_tcp", "true",
            "krb5.use_keytab", "true", "krb5.keytab_path", new File(workDir, "${user}.keytab").getPath());
        // With a keytab, no password goes to the driver. The path resolves to
        // workDir/alice.keytab, and the request uses TCP.
        assertEquals(Map.of("user", "alice"), connect(model, keytab));

        // No realm set: it comes from the user name, and the principal alice gains it.
        DBPConnectionConfiguration otherPrincipal = config("dbuser@EXAMPLE.COM", "krb5.realm", "", "krb5.user", "alice", "krb5.kdc_server", "localhost");
        otherPrincipal.setUserPassword("alice-secret");
        // The driver's user stays the connection user even though the Kerberos principal is alice.
        assertEquals(Map.of("user", "dbuser@EXAMPLE.COM", "password", "alice-secret"), connect(model, otherPrincipal));
    }

    @Test
    void kinitUsesExistingCache() throws Exception {
        File cache = new File(workDir, "alice.ccache");
        KrbClient client = kdc.getKrbClient();
        // Gets a ticket for alice straight from the KDC and stores it in a cache file. The model
        // then authenticates from that cache with no password set.
        client.storeTicket(client.requestTgt("alice@EXAMPLE.COM", "alice-secret"), cache);
        connect(model, config("alice", "krb5.kdc_server", "localhost", "krb5.use_kinit", "true", "krb5.kinit_cache_file", cache.getPath()));
    }

    @Test
    void connectErrors() {
        DBPConnectionConfiguration wrongPassword = config("alice", "krb5.kdc_server", "localhost");
        wrongPassword.setUserPassword("wrong");
        // A wrong password fails at the KDC as DBCException.
        assertThrows(DBCException.class, () -> connect(model, wrongPassword));
        DBException noKdc = assertThrows(DBException.class, () -> connect(model, config("alice")));
        assertEquals("KDC Server must be specified", noKdc.getMessage());
        // A keytab requested without a path is rejected before contacting the KDC.
        DBException noKeytab = assertThrows(DBException.class, () -> connect(model, config("alice", "krb5.kdc_server", "localhost", "krb5.use_keytab", "true")));
        assertEquals("Keytab must be provided.", noKeytab.getMessage());
    }
}
