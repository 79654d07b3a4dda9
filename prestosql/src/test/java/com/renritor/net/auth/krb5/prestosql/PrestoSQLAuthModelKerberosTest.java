/*
 * Checks the Presto driver properties that the Kerberos model adds after a password login to a
 * local KDC. The same configuration is run three times: plain, with JKS settings added, and with
 * the service name and cache file removed.
 */
package com.renritor.net.auth.krb5.prestosql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.Test;
import stubs.LocalKdc;

class PrestoSQLAuthModelKerberosTest {

    @Test
    void prestoPropertiesAfterKerberosConnect() throws Exception {
        File workDir = Files.createTempDirectory("kdc").toFile();
        LocalKdc.start(workDir, "EXAMPLE.COM", 0).createPrincipal("alice", "alice-secret");
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUserName("alice");
        configuration.setUserPassword("alice-secret");
        // Each entry is set separately, so Map.of's unspecified iteration order does not matter.
        Map.of("krb5.realm", "EXAMPLE.COM", "krb5.kdc_server", "localhost", "krb5.conf.path", new File(workDir, "krb5.conf").getPath(),
            "krb5.kinit_cache_file", "/tmp/alice.ccache", "SERVICE_NAME", "presto").forEach(configuration::setAuthProperty);
        DBPDataSource dataSource = new DBPDataSource(new DBPDataSourceContainer(new DBPDriver("presto", Map.of()), configuration, null));
        PrestoSQLAuthModelKerberos model = new PrestoSQLAuthModelKerberos();

        Properties props = new Properties();
        model.initAuthentication(new DBRProgressMonitor(), dataSource, configuration, props);
        // The principal is the connection user, and the remote service name comes from
        // SERVICE_NAME. The cache path comes from krb5.kinit_cache_file. SSL is on and hostname
        // canonicalisation is off.
        assertEquals(Map.of("user", "alice", "password", "alice-secret", "SSL", "true", "KerberosRemoteServiceName", "presto",
            "KerberosPrincipal", "alice", "KerberosCredentialCachePath", "/tmp/alice.ccache", "KerberosUseCanonicalHostname", "false"), props);

        configuration.setAuthProperty("USE_SSL_JKS", "true");
        configuration.setAuthProperty("SSL_JKS_PATH", "/etc/presto.jks");
        configuration.setAuthProperty("SSL_JKS_PASSWORD", "changeit");
        // Runs again into the same props; the JKS settings add a key store path and password.
        model.initAuthentication(new DBRProgressMonitor(), dataSource, configuration, props);
        assertEquals("/etc/presto.jks", props.get("SSLKeyStorePath"));
        assertEquals("changeit", props.get("SSLKeyStorePassword"));

        configuration.setAuthProperty("SERVICE_NAME", null);
        configuration.setAuthProperty("krb5.kinit_cache_file", null);
        // A fresh Properties is needed because the earlier one still holds the removed keys.
        Properties bare = new Properties();
        model.initAuthentication(new DBRProgressMonitor(), dataSource, configuration, bare);
        assertFalse(bare.containsKey("KerberosRemoteServiceName") || bare.containsKey("KerberosCredentialCachePath"));
        // The principal does not depend on the removed settings.
        assertEquals("alice", bare.get("KerberosPrincipal"));
    }
}
