/*
 * Tests the profile auth model against a project with secret storage on and two profiles. Profile
 * "aws" has a Redshift IAM model, keys in its properties and its user in a secret; "native" has
 * the database-native model. The connection names its profile through the "profile-id" auth
 * property. The tests check that the chosen profile's model runs with the profile's settings, and
 * that the connection's own user, password and auth properties are back afterwards, even on
 * failure.
 */
package com.renritor.net.auth.profile;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Properties;

import com.renritor.net.auth.iam.AuthModelIAMRedshift;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthProfile;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPAuthModelDescriptor;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

class AuthModelProfileTest {

    /**
     * Secret storage is on so the profile user can come from the secret controller.
     */
    final DBPProject project = new DBPProject(true);
    final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
    final DBPDataSource dataSource = new DBPDataSource(new DBPDataSourceContainer(new DBPDriver("redshift", Map.of()), configuration, project));
    final AuthModelProfile model = new AuthModelProfile();

    AuthModelProfileTest() {
        configuration.setHostName("cluster.example.com");
        configuration.setHostPort("5439");
        configuration.setDatabaseName("dev");
        configuration.setUserName("conn-user");
        configuration.setUserPassword("conn-pw");
        configuration.setAuthProperty("profile-id", "aws");
        DBAAuthProfile profile = new DBAAuthProfile("aws", project, new DBPAuthModelDescriptor(new AuthModelIAMRedshift()));
        profile.getProperties().put("iam.aws_access_key", "AKIAPROFILE");
        profile.getProperties().put("iam.aws_secret_key", "profile-secret");
        project.getDataSourceRegistry().addAuthProfile(profile);
        // Secrets are keyed "<profile id>.<setting>", so this is the user for profile "aws".
        project.getSecretController().setSecret("aws.user", "profile-user");
        project.getDataSourceRegistry().addAuthProfile(new DBAAuthProfile("native", project, new DBPAuthModelDescriptor(new AuthModelDatabaseNative<>())));
        // The project is made active so the profile model can look it up by the selected id.
        DBWorkbench.getPlatform().getWorkspace().setActiveProject(project);
    }

    Properties connect() throws DBException {
        Properties connProperties = new Properties();
        model.initAuthentication(new DBRProgressMonitor(), dataSource, configuration, connProperties);
        model.endAuthentication(dataSource.getContainer(), configuration, connProperties);
        return connProperties;
    }

    @Test
    void profileModelRunsWithProfileSettings() throws DBException {
        // The user comes from the secret and the keys from the profile properties. The
        // connection's conn-pw is not sent, since the Redshift model passes no password.
        assertEquals(Map.of("user", "profile-user", "AccessKeyID", "AKIAPROFILE", "SecretAccessKey", "profile-secret"), connect());
        assertEquals("conn-user", configuration.getUserName());
        assertEquals("conn-pw", configuration.getUserPassword());
        assertEquals(Map.of("profile-id", "aws"), configuration.getAuthProperties());
    }

    @Test
    void connectionSettingsBackAfterFailure() {
        Map<String, String> properties = project.getDataSourceRegistry().getAuthProfile("aws").getProperties();
        // Cross-account access without a role name makes the profile's model fail. The checks
        // below show the connection settings are restored anyway.
        properties.put("iam.cross_account_access", "true");
        properties.put("iam.account_id", "123456789012");
        assertThrows(DBException.class, this::connect);
        assertEquals("conn-user", configuration.getUserName());
        assertEquals("conn-pw", configuration.getUserPassword());
        assertEquals(Map.of("profile-id", "aws"), configuration.getAuthProperties());
    }

    @Test
    void missingOrUnknownProfile() {
        configuration.setAuthProperty("profile-id", null);
        // A missing profile id and an unknown one fail with different messages.
        assertTrue(assertThrows(DBException.class, this::connect).getMessage().startsWith("The connection profile is not selected."));
        configuration.setAuthProperty("profile-id", "gone");
        assertEquals("Auth profile 'gone' not found", assertThrows(DBException.class, this::connect).getMessage());
    }

    @Test
    void urlAndRefreshPassedToProfileModel() {
        configuration.setAuthProperty("iam.sso_over_cli", "true");
        // The SSO error shows that refresh reaches the IAM model even with null credentials.
        DBException error = assertThrows(DBException.class, () -> model.refreshCredentials(new DBRProgressMonitor(), dataSource.getContainer(), configuration, null));
        assertTrue(error.getMessage().startsWith("AWS SSO login failed: "), error.getMessage());
        // The URL comes from the Redshift profile model. After switching to "native", the profile
        // model gives null.
        assertEquals("jdbc:redshift:iam://cluster.example.com:5439/dev", model.getConnectionURL(null, configuration));
        configuration.setAuthProperty("profile-id", "native");
        assertNull(model.getConnectionURL(null, configuration));
    }
}
