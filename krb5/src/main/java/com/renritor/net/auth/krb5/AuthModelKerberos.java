/*
 * Reads, stores and applies the Kerberos settings of a database connection, then obtains a
 * Kerberos login before the connection is opened. loadCredentials and saveCredentials map the
 * connection's auth properties to an AuthModelKerberosCredentials and back. initAuthentication
 * then calls initKerberos, which checks the settings and sets process-wide JVM system properties.
 * Unless the user relies on their own kinit cache, it fetches a TGT with Kerby into a temporary
 * cache file. It then either writes a JAAS config file naming that cache or logs a Subject in
 * directly. endAuthentication clears most of those system properties afterwards.
 */
package com.renritor.net.auth.krb5;

import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DataSourceVariableResolver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Kerberos implementation of AuthModelDatabaseNative
 */
public class AuthModelKerberos extends AuthModelDatabaseNative<AuthModelKerberosCredentials> {

    /**
     * Standard JVM property names; System.setProperty makes every value set under them visible to
     * the whole process, not just this connection.
     */
    private static final String JAVA_SECURITY_KRB5_CONF = "java.security.krb5.conf"; //$NON-NLS-1$
    private static final String JAVA_SECURITY_AUTH_LOGIN_CONFIG = "java.security.auth.login.config"; //$NON-NLS-1$
    private static final String JAVA_SECURITY_KRB5_REALM = "java.security.krb5.realm"; //$NON-NLS-1$
    private static final String JAVA_SECURITY_KRB5_KDC = "java.security.krb5.kdc"; //$NON-NLS-1$
    /**
     * Turn on the JDK's Kerberos and JGSS debug tracing; set only when the debug flag is on.
     */
    private static final String JAVA_SECURITY_KRB5_DEBUG = "sun.security.krb5.debug"; //$NON-NLS-1$
    private static final String JAVA_SECURITY_JGSS_DEBUG = "sun.security.jgss.debug"; //$NON-NLS-1$
    /**
     * Set to false in initKerberos, so the GSS layer may obtain credentials through the JAAS login
     * configuration rather than only from the calling Subject.
     */
    private static final String JAVA_SECURITY_AUTH_USESUBJECTCREDSONLY = "javax.security.auth.useSubjectCredsOnly"; //$NON-NLS-1$

    private static final Log log = Log.getLog(AuthModelKerberos.class);

    @Override
    public AuthModelKerberosCredentials createCredentials() {
        return new AuthModelKerberosCredentials();
    }

    /**
     * Builds credentials from the stored auth properties, filling gaps between the Kerberos user,
     * the database user and the realm so that later steps get a full principal where one can be
     * inferred.
     */
    @Override
    public AuthModelKerberosCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        AuthModelKerberosCredentials credentials = super.loadCredentials(dataSource, configuration);
        // Held in a local, not set at once, because it may still be derived from a user name below
        // before setKrbRealmName stores it.
        String realmName = CommonUtils.toString(configuration.getAuthProperty(AuthModelKerberosConstants.REALM));
        credentials.setKdcServer(CommonUtils.toString(configuration.getAuthProperty(AuthModelKerberosConstants.KDC_SERVER)));
        credentials.setKrbUserName(CommonUtils.toString(configuration.getAuthProperty(AuthModelKerberosConstants.KRB5_USER)));

        // If no Kerberos user is stored, fall back to the database user; if no database user is
        // stored, reuse the Kerberos user, so one name serves both.
        if (CommonUtils.isEmpty(credentials.getKrbUserName())) {
            credentials.setKrbUserName(configuration.getUserName());
        }
        if (CommonUtils.isEmpty(configuration.getUserName())) {
            credentials.setUserName(credentials.getKrbUserName());
        }
        String krbUserName = credentials.getKrbUserName();
        if (!CommonUtils.isEmpty(krbUserName)) {
            String userName = credentials.getUserName();
            if (CommonUtils.isEmpty(realmName)) {
                // Let's try to get realm name from user name
                if (krbUserName.contains("@")) { //$NON-NLS-1$
                    realmName = krbUserName.substring(krbUserName.lastIndexOf('@') + 1);
                } else if (userName.contains("@")) { //$NON-NLS-1$
                    realmName = userName.substring(userName.lastIndexOf('@') + 1);
                }
            } else {
                if (!krbUserName.contains("@")) { //$NON-NLS-1$
                    krbUserName += "@" + realmName; //$NON-NLS-1$
                    credentials.setKrbUserName(krbUserName);
                }
            }
        }
        credentials.setKrbRealmName(realmName);

        credentials.setUseKeytab(CommonUtils.getBoolean(
            configuration.getAuthProperty(AuthModelKerberosConstants.USE_KEYTAB), false));
        credentials.setForceTcp(CommonUtils.getBoolean(
            configuration.getAuthProperty(AuthModelKerberosConstants.KRB5_KDC_OVER_TCP), false));
        // Variables in the keytab path are expanded against this data source and configuration
        // when loaded, not when used.
        credentials.setKeytabPath(GeneralUtils.replaceVariables(
            CommonUtils.toString(configuration.getAuthProperty(AuthModelKerberosConstants.KEYTAB_PATH)),
            new DataSourceVariableResolver(dataSource, configuration)));

        credentials.setUseKinit(CommonUtils.getBoolean(
            configuration.getAuthProperty(AuthModelKerberosConstants.USE_KINIT), false));
        // The kinit cache path and the krb5.conf path are taken as stored, with no variable
        // expansion.
        credentials.setCacheFilePath(
            configuration.getAuthProperty(AuthModelKerberosConstants.USE_KEY_CACHE_FILE));

        credentials.setKrb5ConfPath(
            configuration.getAuthProperty(AuthModelKerberosConstants.USE_CUSTOM_CONFIG_PATH));
        credentials.setServiceName(
            configuration.getAuthProperty(AuthModelKerberosConstants.SERVICE_NAME));
        credentials.setUseSslJks(CommonUtils.getBoolean(
            configuration.getAuthProperty(AuthModelKerberosConstants.USE_SSL_JKS), false));
        credentials.setSslJksPath(
            configuration.getAuthProperty(AuthModelKerberosConstants.SSL_JKS_PATH));
        credentials.setSslJksPassword(
            configuration.getAuthProperty(AuthModelKerberosConstants.SSL_JKS_PASSWORD));

        // A missing debug property reads as false.
        credentials.setShowDebugInfo(
            CommonUtils.getBoolean(
                configuration.getAuthProperty(AuthModelKerberosConstants.KRB5_DEBUG)));

        return credentials;
    }

    /**
     * Writes every Kerberos field back as an auth property, with booleans as "true"/"false"
     * strings that loadCredentials parses back with getBoolean. The realm and user saved are the
     * possibly derived values, so a reload gives the same principal.
     */
    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, AuthModelKerberosCredentials credentials) {
        configuration.setAuthProperty(AuthModelKerberosConstants.KDC_SERVER, credentials.getKdcServer());
        configuration.setAuthProperty(AuthModelKerberosConstants.KRB5_USER, credentials.getKrbUserName());
        configuration.setAuthProperty(AuthModelKerberosConstants.REALM, credentials.getKrbRealmName());
        configuration.setAuthProperty(AuthModelKerberosConstants.USE_KEYTAB, String.valueOf(credentials.isUseKeytab()));
        configuration.setAuthProperty(AuthModelKerberosConstants.KRB5_KDC_OVER_TCP, String.valueOf(credentials.isForceTcp()));
        configuration.setAuthProperty(AuthModelKerberosConstants.KEYTAB_PATH, credentials.getKeytabPath());
        configuration.setAuthProperty(AuthModelKerberosConstants.USE_KINIT, String.valueOf(credentials.isUseKinit()));
        configuration.setAuthProperty(AuthModelKerberosConstants.USE_KEY_CACHE_FILE, credentials.getCacheFilePath());
        configuration.setAuthProperty(AuthModelKerberosConstants.USE_CUSTOM_CONFIG_PATH, credentials.getKrb5ConfPath());
        configuration.setAuthProperty(AuthModelKerberosConstants.SERVICE_NAME, credentials.getServiceName());
        configuration.setAuthProperty(AuthModelKerberosConstants.USE_SSL_JKS, String.valueOf(credentials.isUseSslJks()));
        configuration.setAuthProperty(AuthModelKerberosConstants.SSL_JKS_PATH, credentials.getSslJksPath());
        configuration.setAuthProperty(AuthModelKerberosConstants.SSL_JKS_PASSWORD, credentials.getSslJksPassword());
        super.saveCredentials(dataSource, configuration,credentials);
    }

    /**
     * Runs the Kerberos setup first, so system properties, the ticket cache and the JAAS config or
     * Subject exist before the superclass continues with the connection properties.
     */
    @Override
    public Object initAuthentication(
        DBRProgressMonitor monitor,
        DBPDataSource dataSource,
        AuthModelKerberosCredentials credentials,
        DBPConnectionConfiguration configuration,
        Properties connProperties) throws DBException {
        try {
            initKerberos(monitor, dataSource, credentials);
        } catch (IOException e) {
            // IOException from temp files, the JAAS file or the Subject login is rethrown as a
            // DBCException, the type this method declares.
            throw new DBCException("IO error", e);
        }

        return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
    }

    /**
     * Driver parameter that decides whether the user name goes to the database; absent means true.
     * The password check below works the same way.
     */
    protected boolean isUserNameNeeded(DBPDataSourceContainer dataSourceContainer) {
        return CommonUtils.getBoolean(dataSourceContainer.getDriver().getDriverParameter(AuthModelKerberosConstants.PARAM_SEND_USER_TO_DATABASE), true);
    }

    protected boolean isUserPasswordNeeded(DBPDataSourceContainer dataSourceContainer) {
        return CommonUtils.getBoolean(dataSourceContainer.getDriver().getDriverParameter(AuthModelKerberosConstants.PARAM_SEND_PASSWORD_TO_DATABASE), true);
    }

    /**
     * Clears the login config, realm, KDC and krb5.conf properties that initKerberos may have set.
     * The debug and useSubjectCredsOnly properties are left as they are.
     */
    @Override
    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {
        System.clearProperty(JAVA_SECURITY_AUTH_LOGIN_CONFIG);
        System.clearProperty(JAVA_SECURITY_KRB5_REALM);
        System.clearProperty(JAVA_SECURITY_KRB5_KDC);
        System.clearProperty(JAVA_SECURITY_KRB5_CONF);

        super.endAuthentication(dataSource, configuration, connProperties);
    }

    /**
     * Checks the settings, prepares the ticket cache, sets JVM properties, gets a TGT unless kinit
     * mode is on, then publishes it via a JAAS file or a Subject. In kinit mode (useKinit true) a
     * missing user, realm or KDC is allowed, because the existing ticket cache supplies them.
     */
    private void initKerberos(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelKerberosCredentials credentials) throws IOException, DBCException {
        final boolean useAuthSubject = isUseAuthSubject(dataSource.getContainer());
        final boolean credsOptional = credentials.isUseKinit();
        if (CommonUtils.isEmpty(credentials.getKrbUserName()) && !credsOptional) {
            throw new DBCException("Can't determine Kerberos user");
        }
        if (CommonUtils.isEmpty(credentials.getKrbRealmName()) && !credsOptional) {
            throw new DBCException("Realm must be specified or provided with Kerberos username");
        }
        monitor.subTask("Initialize Kerberos configuration");

        String username = credentials.getUserName();

        File ticketCacheFile = null;
        // Without kinit mode, a fresh "krb5-*.ccache" file in the "krb5" temp folder receives the
        // TGT from callKinit and is deleted on JVM exit. In kinit mode, the user's cache path is
        // used if given; otherwise ticketCacheFile stays null and no ticketCache option is
        // written.
        Path tempDir = DBWorkbench.getPlatform().getTempFolder(monitor, "krb5"); //$NON-NLS-1$
        if (!credentials.isUseKinit()) {
            Path credentialCacheFile = Files.createTempFile(tempDir, "krb5-", ".ccache");
            credentialCacheFile.toFile().deleteOnExit();
            ticketCacheFile = credentialCacheFile.toFile();
        } else if (!CommonUtils.isEmpty(credentials.getCacheFilePath())) {
            ticketCacheFile = new File(credentials.getCacheFilePath());
        }

        if (CommonUtils.isEmpty(username) && !credsOptional) {
            throw new DBCException("Empty user name");
        }

        // Init Kerberos config
        String realm = credentials.getKrbRealmName();
        String kdcServer = credentials.getKdcServer();
        String krb5User = credentials.getKrbUserName();
        // This repeats the derivation in loadCredentials, so credentials built any other way still
        // get a realm and a qualified principal.
        if (CommonUtils.isEmpty(krb5User)) {
            krb5User = username;
        }

        if (CommonUtils.isEmpty(realm)) {
            if (!CommonUtils.isEmpty(krb5User) && krb5User.contains("@")) { //$NON-NLS-1$
                realm = krb5User.substring(krb5User.lastIndexOf('@') + 1);
            } else if (!CommonUtils.isEmpty(username) && username.contains("@")) { //$NON-NLS-1$
                realm = username.substring(username.lastIndexOf('@') + 1);
            } else if (!credsOptional) {
                throw new DBCException("Realm must be specified or provided with Kerberos username");
            }
        } else {
            // Principal has no realm part: append the configured realm
            if (!CommonUtils.isEmpty(krb5User) && !krb5User.contains("@")) { //$NON-NLS-1$
                krb5User = krb5User + "@" + realm;//$NON-NLS-1$
            }
        }

        // The KDC is required only outside kinit mode; when empty in kinit mode the KDC property
        // is not set at all.
        if (!CommonUtils.isEmpty(kdcServer)) {
            System.setProperty(JAVA_SECURITY_KRB5_KDC, kdcServer);
        } else if (!credsOptional) {
            throw new DBCException("KDC Server must be specified");
        }
        if (!CommonUtils.isEmpty(realm)) {
            System.setProperty(JAVA_SECURITY_KRB5_REALM, realm);
        }

        // Keytab mode needs a path, since callKinit opens it as a File.
        String keytabPath = credentials.isUseKeytab() ? credentials.getKeytabPath() : null;
        if (credentials.isUseKeytab() && CommonUtils.isEmpty(keytabPath)) {
            throw new DBCException("Keytab must be provided.");
        }

        if (credentials.isShowDebugInfo()) {
            System.setProperty(JAVA_SECURITY_KRB5_DEBUG, "true");
            System.setProperty(JAVA_SECURITY_JGSS_DEBUG, "true");
        }
        // Set on every call, whichever login path follows.
        System.setProperty(JAVA_SECURITY_AUTH_USESUBJECTCREDSONLY, String.valueOf(false));

        if (credentials.isShowDebugInfo()) {
            log.debug("KRB5: Setting kerberos properties");
        }

        // Points the JDK at a custom krb5.conf when one is given; callKinit reads the same path
        // for Kerby.
        if (!CommonUtils.isEmpty(credentials.getKrb5ConfPath())) {
            System.setProperty(JAVA_SECURITY_KRB5_CONF, credentials.getKrb5ConfPath());
        }

        // The TGT has to be in the cache file before the JAAS file or the Subject login refers to
        // it, so this runs first.
        if (!credentials.isUseKinit()) {
            callKinit(credentials, ticketCacheFile);
        }

        // isUseAuthSubject is false here, so this JAAS-file branch is taken unless a subclass
        // overrides it.
        if (!useAuthSubject) {
            Path jaasFile = createJaasFile(tempDir, dataSource, credentials, ticketCacheFile, krb5User, realm);
            jaasFile.toFile().deleteOnExit();

            String jaasConfigPath = jaasFile.toAbsolutePath().toString();
            System.setProperty(JAVA_SECURITY_AUTH_LOGIN_CONFIG, jaasConfigPath);

            // JAAS caches the loaded configuration; refresh makes it reread the file whose path
            // was just set.
            Configuration config = Configuration.getConfiguration();
            config.refresh();
        } else {
            // The Subject is kept on the credentials so later code can reach the logged-in
            // principal and tickets.
            Subject subject = authenticateSubject(dataSource, credentials, ticketCacheFile, krb5User, realm);
            credentials.setAuthSubject(subject);
        }

        if (!CommonUtils.isEmpty(credentials.getCacheFilePath())) {
        }
    }

    /**
     * Selects the in-process Subject login instead of a JAAS config file; this class returns
     * false.
     */
    protected boolean isUseAuthSubject(DBPDataSourceContainer dataSource) {
        return false;
    }

    /**
     * Gets a TGT with the Kerby client and writes it to ticketCacheFile, using the keytab when
     * keytab mode is on and the password otherwise.
     */
    private void callKinit(AuthModelKerberosCredentials credentials, File ticketCacheFile) throws DBCException {
        KrbClient client = null;
        try {
            // A conf path that doesn't exist still yields a client, just with an empty KrbConfig;
            // a null path gives the default KrbClient.
            if (credentials.getKrb5ConfPath() != null) {
                KrbConfig config = new KrbConfig();
                File configFile = new File(credentials.getKrb5ConfPath());
                if (configFile.exists()) {
                    config.addKrb5Config(configFile);
                }
                client = new KrbClient(config);
            }
            if (client == null) {
                client = new KrbClient();
            }
        } catch (Exception e) {
            // Any failure while building the client falls back to an empty config instead of
            // failing the login.
            log.warn("Kerberos config was ignored, using empty config", e);
            client = new KrbClient(new KrbConfig());
        }

        try {
            // Realm and KDC host set here come from the credentials and are applied to the client
            // before init.
            client.setKdcRealm(credentials.getKrbRealmName());
            client.setKdcHost(credentials.getKdcServer());
            // Force-TCP disables UDP and enables TCP; otherwise the client's own transport
            // settings apply.
            if (credentials.isForceTcp()) {
                client.setAllowUdp(false);
                client.setAllowTcp(true);
            }
            client.init();

            final TgtTicket tgt;
            if (credentials.isUseKeytab()) {
                tgt = client.requestTgt(credentials.getKrbUserName(),
                    new File(credentials.getKeytabPath()));
            } else {
                // A null password is sent as an empty string.
                tgt = client.requestTgt(credentials.getKrbUserName(),
                    CommonUtils.notEmpty(credentials.getUserPassword()));
            }
            // Kerberos errors from init, the TGT request or the store become a DBCException.
            client.storeTicket(tgt, ticketCacheFile);
        } catch (KrbException e) {
            throw new DBCException("KerberosException", e);
        }
    }

    private Path createJaasFile(Path tempDir, DBPDataSource dataSource, AuthModelKerberosCredentials credentials, File ticketCacheFile, String krb5User, String realm) throws IOException {
        boolean krb5Debug = credentials.isShowDebugInfo();
        String loginModuleName = getLoginModuleName(dataSource, credentials);

        // Created in the same temp folder as the ticket cache; initKerberos marks it for deletion
        // on exit.
        Path jaasFile = Files.createTempFile(tempDir, "jaas-", ".conf");
        try (Writer fw = Files.newBufferedWriter(jaasFile)) {
            fw.write(loginModuleName);
            fw.write(" {\n");
            fw.write("  com.sun.security.auth.module.Krb5LoginModule required\n");
            fw.write("  doNotPrompt=true\n");
            fw.write("  useTicketCache=true\n");
            fw.write("  refreshKrb5Config=true\n");
            fw.write("  renewTGT=true\n");

            // Empty principal or realm lines are left out, so in kinit mode the login module takes
            // them from the cache.
            if (!CommonUtils.isEmpty(krb5User)) {
                fw.write(String.format("  principal=\"%s\"\n", krb5User));
            }
            if (!CommonUtils.isEmpty(realm)) {
                fw.write(String.format("  realm=\"%s\"\n", realm));
            }
            if (ticketCacheFile != null) {
                // Backslashes become forward slashes so Windows paths are not read as escape
                // sequences inside the quoted value.
                fw.write(String.format("  ticketCache=\"%s\"\n", ticketCacheFile.getAbsolutePath().replace("\\", "/")));
            }

            // The ';' ends the login module options and "};" closes the entry; both are required
            // by the JAAS file syntax.
            fw.write("  debug=" + krb5Debug + ";\n");
            fw.write("};\n");
            fw.flush();
        }
        return jaasFile;
    }

    /**
     * Logs a new Subject in through Krb5LoginModule directly, with options that mirror the JAAS
     * file except renewTGT. Login and commit fill the Subject with the principal and tickets from
     * the cache.
     */
    private Subject authenticateSubject(DBPDataSource dataSource, AuthModelKerberosCredentials credentials, File ticketCacheFile, String krb5User, String realm) throws IOException {
        Krb5LoginModule krb5Module = new Krb5LoginModule();
        Map<String, Object> sharedState = new HashMap<>();
        Map<String, Object> options = new HashMap<>();
        if (credentials.isShowDebugInfo()) {
            options.put("debug", "true");
        }
        // doNotPrompt lets the module run with the null callback handler passed below, since it
        // never asks for input.
        options.put("doNotPrompt", "true");
        options.put("useTicketCache", "true");
        options.put("refreshKrb5Config", "true");

        if (ticketCacheFile != null) {
            options.put("ticketCache", ticketCacheFile.getAbsolutePath().replace("\\", "/"));
        }
        // A principal is set only when both user and realm are known; a bare user is qualified
        // with the realm.
        if (!CommonUtils.isEmpty(krb5User) && !CommonUtils.isEmpty(realm)) {
            options.put("principal", krb5User.contains("@") ? krb5User : krb5User + "@" + realm);
        }

        Subject specificSubject = new Subject();
        // initialize must come before login, and commit only after a successful login, for the
        // Subject to be filled.
        krb5Module.initialize(specificSubject, null, sharedState, options);
        boolean retLogin;
        try {
            retLogin = krb5Module.login();
            krb5Module.commit();
        } catch (LoginException e) {
            throw new IOException("Kerberos adaptor couldn't retrieve credentials (TGT) from the cache", e);
        }
        // A false result from login is treated as a failure, like a LoginException.
        if (!retLogin) {
            throw new IOException("Kerberos adaptor couldn't retrieve credentials (TGT) from the cache");
        }
        return specificSubject;
    }

    /**
     * Name of the JAAS entry written to the config file, taken from the driver parameter, or
     * "Krb5ConnectorContext" when the driver sets none.
     */
    protected String getLoginModuleName(DBPDataSource dataSource, AuthModelKerberosCredentials credentials) {
        return CommonUtils.toString(
            dataSource.getContainer().getDriver().getDriverParameter(AuthModelKerberosConstants.PARAM_KRB5_LOGIN_MODULE),
            AuthModelKerberosConstants.DEFAULT_LOGIN_MODULE_NAME);
    }
}
