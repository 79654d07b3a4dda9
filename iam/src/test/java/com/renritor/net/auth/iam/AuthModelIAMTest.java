/*
 * Tests the IAM auth models (plain, RDS, Redshift, simple) as a host would call them, against a
 * local AWS stub server started once for the class. The config helper builds a fixed connection
 * plus alternating auth property pairs. The connect helper runs initAuthentication and then
 * endAuthentication on one Properties object and returns what remains. The stub's address is
 * published through a JVM-wide system property, so every test shares it. One test also replaces
 * System.in for the whole JVM.
 */
package com.renritor.net.auth.iam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.AwsServer;

class AuthModelIAMTest {

    /**
     * Arguments are key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException at i +
     * 1. The fixed host, port and user are what the token assertions look for, e.g.
     * "db.example.com:5439/?DBUser=dbuser".
     */
    static DBPConnectionConfiguration config(String... authProperties) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName("db.example.com");
        configuration.setHostPort("5439");
        configuration.setDatabaseName("app");
        configuration.setUserName("dbuser");
        for (int i = 0; i < authProperties.length; i += 2) {
            configuration.setAuthProperty(authProperties[i], authProperties[i + 1]);
        }
        return configuration;
    }

    /**
     * The project has secret storage off. Because endAuthentication runs on the same Properties,
     * the result shows what the model leaves for the driver after cleanup.
     */
    static Properties connect(DBAAuthModel<?> model, String driverId, DBPConnectionConfiguration configuration) throws DBException {
        DBPDataSource dataSource = new DBPDataSource(new DBPDataSourceContainer(new DBPDriver(driverId, Map.of()), configuration, new DBPProject(false)));
        Properties connProperties = new Properties();
        model.initAuthentication(new DBRProgressMonitor(), dataSource, configuration, connProperties);
        model.endAuthentication(dataSource.getContainer(), configuration, connProperties);
        return connProperties;
    }

    /**
     * Port 0 lets the stub pick a free port, which is read back from its address. The secret JSON
     * holds an escaped quote, so the password is s3cr"et, which rdsLoginFromSecret uses to check
     * JSON unescaping.
     */
    @BeforeAll
    static void startAwsServer() throws Exception {
        Properties secrets = new Properties();
        secrets.setProperty("db-login", "{\"username\":\"app\",\"password\":\"s3cr\\\"et\"}");
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + AwsServer.start(0, secrets).getAddress().getPort());
    }

    /**
     * Alternating pairs: region, access key, secret key.
     */
    static final String[] KEYS = {"iam.region", "eu-west-1", "iam.aws_access_key", "AKIAEXAMPLE", "iam.aws_secret_key", "secret"};

    @Test
    void iamKeysGiveTokenAsPassword() throws DBException {
        // The user stays the configured one, and the password becomes a presigned token. Slashes
        // in the credential scope are URL-encoded as %2F, so the access key and region appear as
        // "AKIAEXAMPLE%2F" and "%2Feu-west-1%2Frds-db%2F".
        Properties props = connect(new AuthModelIAM(), "postgres", config(KEYS));
        assertEquals("dbuser", props.get("user"));
        String token = (String) props.get("password");
        assertTrue(token.startsWith("db.example.com:5439/?DBUser=dbuser&Action=connect&"), token);
        assertTrue(token.contains("X-Amz-Credential=AKIAEXAMPLE%2F") && token.contains("%2Feu-west-1%2Frds-db%2F"), token);

        // Without keys the model refuses before any AWS call.
        DBCException error = assertThrows(DBCException.class, () -> connect(new AuthModelIAM(), "postgres", config()));
        assertEquals("AWS access key and secret key must be specified", error.getMessage());

        // No iam.region is set here. The region comes from the host label just before "rds",
        // eu-west-1 in mydb.abc123xyz.eu-west-1.rds.amazonaws.com.
        String rdsHostToken = (String) connect(new AuthModelIAM(), "postgres", rdsHostWithoutRegion()).get("password");
        assertTrue(rdsHostToken.contains("%2Feu-west-1%2Frds-db%2F"), rdsHostToken);
    }

    static DBPConnectionConfiguration rdsHostWithoutRegion() {
        DBPConnectionConfiguration configuration = config("iam.aws_access_key", "AKIAEXAMPLE", "iam.aws_secret_key", "secret");
        configuration.setHostName("mydb.abc123xyz.eu-west-1.rds.amazonaws.com");
        return configuration;
    }

    @Test
    void rdsTokenForConfiguredUser() throws DBException {
        String token = (String) connect(new AuthModelIAMRDS(), "mysql", config(KEYS)).get("password");
        assertTrue(token.startsWith("db.example.com:5439/?DBUser=dbuser&Action=connect&"), token);
        assertTrue(token.contains("X-Amz-Credential=AKIAEXAMPLE%2F"), token);

        String rdsHostToken = (String) connect(new AuthModelIAMRDS(), "mysql", rdsHostWithoutRegion()).get("password");
        assertTrue(rdsHostToken.contains("%2Feu-west-1%2Frds-db%2F"), rdsHostToken);
    }

    @Test
    void rdsConfiguredPasswordWins() throws DBException {
        // A password already stored on the connection is sent as-is instead of a generated token.
        DBPConnectionConfiguration configuration = config(KEYS);
        configuration.setUserPassword("stored");
        assertEquals("stored", connect(new AuthModelIAMRDS(), "mysql", configuration).get("password"));
    }

    @Test
    void rdsWithoutKeysAndNoAnswerAtPrompt() {
        // An empty stdin gives end of input at once, so a prompt for keys gets no answer and the
        // missing-keys error follows.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        DBCException error = assertThrows(DBCException.class, () -> connect(new AuthModelIAMRDS(), "mysql", config("iam.region", "eu-west-1")));
        assertEquals("AWS access key and secret key must be specified", error.getMessage());
    }

    @Test
    void redshiftGetsKeysAndUrl() throws DBException {
        // Exact map equality shows Redshift gets the keys as AccessKeyID/SecretAccessKey and no
        // password at all.
        Properties props = connect(new AuthModelIAMRedshift(), "redshift", config(KEYS));
        assertEquals(Map.of("user", "dbuser", "AccessKeyID", "AKIAEXAMPLE", "SecretAccessKey", "secret"), props);

        DBPConnectionConfiguration session = config(KEYS);
        // A session token adds SessionToken. The URL is built from host, port and database alone,
        // which is why a null driver is accepted.
        session.setAuthProperty("iam.aws_session_token", "token");
        assertEquals("token", connect(new AuthModelIAMRedshift(), "redshift", session).get("SessionToken"));
        assertEquals("jdbc:redshift:iam://db.example.com:5439/app", new AuthModelIAMRedshift().getConnectionURL(null, session));
    }

    @Test
    void simpleHandsCredentialsToAthenaOnly() throws DBException {
        // For Athena the keys are joined as "access,secret" for a provider class. Any other driver
        // id, postgres here, gets no properties.
        Properties props = connect(new AuthModelIAMSimple(), "aws_athena", config(KEYS));
        assertEquals("AKIAEXAMPLE,secret", props.get("AwsCredentialsProviderArguments"));
        assertNotNull(props.get("AwsCredentialsProviderClass"));
        assertTrue(connect(new AuthModelIAMSimple(), "postgres", config(KEYS)).isEmpty());
    }

    @Test
    void settingsPersist() {
        // Round trip: credentials loaded from auth properties, extended, and saved into an empty
        // configuration must load back with every field. A null container is accepted.
        AuthModelIAMRDS model = new AuthModelIAMRDS();
        AuthModelIAMCredentials credentials = model.loadCredentials(null, config(KEYS));
        credentials.setProfileName("dev");
        credentials.setAwsAssumeAccountId("123456789012");
        credentials.setAwsAssumeRoleName("reader");
        credentials.setCrossAccountAccess(true);
        credentials.setSecretName("db-login");
        DBPConnectionConfiguration saved = new DBPConnectionConfiguration();
        model.saveCredentials(null, saved, credentials);

        AuthModelIAMCredentials loaded = model.loadCredentials(null, saved);
        assertEquals("eu-west-1", loaded.getRegion());
        assertEquals("AKIAEXAMPLE", loaded.getAwsAccessKey());
        assertEquals("secret", loaded.getAwsSecretKey());
        assertEquals("dev", loaded.getProfileName());
        assertEquals("123456789012", loaded.getAwsAssumeAccountId());
        assertEquals("reader", loaded.getAwsAssumeRoleName());
        assertTrue(loaded.isCrossAccountAccess());
        assertEquals("db-login", loaded.getSecretName());
        assertEquals("dbuser", loaded.getUserName());

        // When the "iam.credentials" runtime attribute holds a credentials object, loading copies
        // its fields. The password still comes from the configuration ("pw").
        DBPConnectionConfiguration runtime = config();
        runtime.setUserPassword("pw");
        runtime.setRuntimeAttribute("iam.credentials", credentials);
        AuthModelIAMCredentials copied = model.loadCredentials(null, runtime);
        assertEquals("reader", copied.getAwsAssumeRoleName());
        assertEquals("pw", copied.getUserPassword());
    }

    @Test
    void rdsLoginFromSecret() throws DBException {
        DBPConnectionConfiguration configuration = config(KEYS);
        configuration.setAuthProperty("iam.aws_secret_name", "db-login");
        // The secret's username and password replace the configured dbuser. The exact map shows no
        // token is added.
        assertEquals(Map.of("user", "app", "password", "s3cr\"et"), connect(new AuthModelIAMRDS(), "mysql", configuration));

        configuration.setAuthProperty("iam.aws_secret_name", "unknown");
        // An unknown secret id makes the stub answer with an error, which surfaces as
        // DBCException.
        assertThrows(DBCException.class, () -> connect(new AuthModelIAMRDS(), "mysql", configuration));
    }

    @Test
    void crossAccountRole() throws DBException {
        DBPConnectionConfiguration configuration = config(KEYS);
        configuration.setAuthProperty("iam.cross_account_access", "true");
        configuration.setAuthProperty("iam.account_id", "123456789012");
        configuration.setAuthProperty("iam.role_name", "reader");
        Properties props = connect(new AuthModelIAMRedshift(), "redshift", configuration);
        // With an account id and role, Redshift gets temporary keys from the stub: an access key
        // starting "ASIA", a secret other than the configured one, and a session token.
        assertTrue(((String) props.get("AccessKeyID")).startsWith("ASIA"), props.toString());
        assertNotEquals("secret", props.get("SecretAccessKey"));
        assertNotNull(props.get("SessionToken"));

        // An empty role name with cross-account access on is rejected.
        configuration.setAuthProperty("iam.role_name", "");
        DBCException error = assertThrows(DBCException.class, () -> connect(new AuthModelIAMRedshift(), "redshift", configuration));
        assertTrue(error.getMessage().startsWith("AWS IAM role name must be specified"));
    }

    @Test
    void ssoOverCli() throws DBException {
        AuthModelIAMRDS model = new AuthModelIAMRDS();
        DBPConnectionConfiguration configuration = config("iam.sso_over_cli", "true", "iam.profile_name", "sso");
        AuthModelIAMCredentials credentials = model.loadCredentials(null, configuration);
        // With sso_over_cli and profile "sso", refresh succeeds and closeSession reports a session
        // was open.
        model.refreshCredentials(new DBRProgressMonitor(), null, configuration, credentials);
        assertTrue(credentials.closeSession(new DBRProgressMonitor()));

        // The same credentials with profile "plain" make the refresh fail with an SSO login error.
        credentials.setProfileName("plain");
        DBCException error = assertThrows(DBCException.class, () -> model.refreshCredentials(new DBRProgressMonitor(), null, configuration, credentials));
        assertTrue(error.getMessage().startsWith("AWS SSO login failed: Missing"), error.getMessage());
    }
}
