/*
 * Builds the PrestoSQL JDBC driver properties for a Kerberos login: the parent's Kerberos setup
 * runs first, then the user name, optional credential cache path, service name and keystore
 * settings are read from the connection's auth properties and written under the driver's property
 * keys, with SSL always switched on.
 */
package com.renritor.net.auth.krb5.prestosql;

import com.renritor.net.auth.krb5.AuthModelKerberos;
import com.renritor.net.auth.krb5.AuthModelKerberosConstants;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Kerberos authentication for PrestoSQL
 */
public class PrestoSQLAuthModelKerberos extends AuthModelKerberos {

    @Override
    public void initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) throws DBException {
        // The parent runs before the keys below are written, so any same-named key it set is
        // overwritten here.
        super.initAuthentication(monitor, dataSource, configuration, connProperties);

        String krb5User = configuration.getUserName();
        String ccPath = configuration.getAuthProperty(AuthModelKerberosConstants.USE_KEY_CACHE_FILE);
        String serviceName = configuration.getAuthProperty(AuthModelKerberosConstants.SERVICE_NAME);
        String sslJksPath = configuration.getAuthProperty(AuthModelKerberosConstants.SSL_JKS_PATH);
        String sslJksPassword = configuration.getAuthProperty(AuthModelKerberosConstants.SSL_JKS_PASSWORD);
        // An absent flag reads as false, so the keystore settings are skipped.
        boolean useSslJKS = CommonUtils.getBoolean(configuration.getAuthProperty(AuthModelKerberosConstants.USE_SSL_JKS), false);

        // Only with the Kerberos debug setting on: this is a JVM-wide system property, so it
        // affects every Kerberos exchange in the process, not only this connection.
        if (CommonUtils.getBoolean(configuration.getAuthProperty(AuthModelKerberosConstants.KRB5_DEBUG))) {
            System.setProperty("sun.security.krb5.debug", "true");
        }

        // The same user name also becomes the Kerberos principal below; a null name makes
        // Properties.setProperty throw NullPointerException.
        connProperties.setProperty("user", krb5User);
        // SSL is forced on whether or not a keystore is supplied.
        connProperties.setProperty("SSL", "true");

        if (useSslJKS) {
            connProperties.setProperty("SSLKeyStorePath", sslJksPath);
            connProperties.setProperty("SSLKeyStorePassword", sslJksPassword);
        }

        // A null or empty service name leaves the key unset rather than sending an empty value.
        if (!CommonUtils.isEmpty(serviceName)) {
            connProperties.setProperty("KerberosRemoteServiceName", serviceName);
        }
        connProperties.setProperty("KerberosPrincipal", krb5User);
        // The credential cache path is likewise passed only when non-empty.
        if (!CommonUtils.isEmpty(ccPath)) {
            connProperties.setProperty("KerberosCredentialCachePath", ccPath);
        }
        connProperties.setProperty("KerberosUseCanonicalHostname", "false");
    }
}
