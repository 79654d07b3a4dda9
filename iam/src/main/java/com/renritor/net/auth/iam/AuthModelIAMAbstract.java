/*
 * Loads, saves and refreshes IAM credentials for a database connection, on top of the native
 * database user/password model. loadCredentials prefers a credentials object stored as a runtime
 * attribute of the connection configuration and works on a copy of it. Without that attribute, it
 * builds credentials through the parent class and fills them from the configuration's auth
 * properties. saveCredentials and loadCredentialsFromMap use the same keys from
 * AuthModelIAMConstants, so saved values can be read back. Refreshing is handed to the credentials
 * object itself.
 */
package com.renritor.net.auth.iam;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Database authentication model
 */
public abstract class AuthModelIAMAbstract extends AuthModelDatabaseNative<AuthModelIAMCredentials> {

    public boolean supportsDatabaseUser() {
        return true;
    }

    @NotNull
    @Override
    public AuthModelIAMCredentials createCredentials() {
        return new AuthModelIAMCredentials();
    }

    @NotNull
    @Override
    public AuthModelIAMCredentials loadCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration) {
        // When the runtime attribute is set, it takes precedence and the stored auth properties
        // are not read at all.
        AuthModelIAMCredentials credentials = (AuthModelIAMCredentials) configuration.getRuntimeAttribute(AuthModelIAMConstants.IAM_CREDENTIALS);
        if (credentials == null) {
            // Load from configuration
            credentials = super.loadCredentials(dataSource, configuration);

            // A configuration without auth properties keeps only what the parent load produced.
            if (configuration.getAuthProperties() != null) {
                loadCredentialsFromMap(credentials, configuration.getAuthProperties());
            }
        } else {
            // Copy from runtime
            credentials = new AuthModelIAMCredentials(credentials);
            // Override secret credentials
            super.loadCredentials(dataSource, configuration, credentials);
        }

        return credentials;
    }

    @Override
    public void saveCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull AuthModelIAMCredentials credentials) {
        // A LinkedHashMap keeps the order in which saveCredentialsToMap adds keys, so properties
        // are set on the configuration in that order. Fields left empty add no entry, so no
        // setAuthProperty call is made for them.
        Map<String, String> authProperties = new LinkedHashMap<>();
        saveCredentialsToMap(credentials, authProperties);
        for (Map.Entry<String, String> ap : authProperties.entrySet()) {
            configuration.setAuthProperty(ap.getKey(), ap.getValue());
        }
        super.saveCredentials(dataSource, configuration, credentials);
    }

    @Override
    public void refreshCredentials(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull AuthModelIAMCredentials credentials) throws DBException {
        // Only SSO-over-CLI credentials do anything here; refreshSession returns false otherwise,
        // and its result is not used.
        credentials.refreshSession(monitor, dataSource);
    }

    /**
     * Every field is assigned, so a key missing from the map sets its string field to null
     * (Map.get returns null) and overwrites any earlier value. The three flags are parsed from
     * text such as "true" written by saveCredentialsToMap.
     */
    public static void loadCredentialsFromMap(AuthModelIAMCredentials credentials, Map<String, String> authProperties) {
        credentials.setProfileName(authProperties.get(AuthModelIAMConstants.AWS_PROFILE_NAME));
        credentials.setRegion(authProperties.get(AuthModelIAMConstants.REGION));
        credentials.setDefaultAwsCredentials(CommonUtils.getBoolean(authProperties.get(AuthModelIAMConstants.USE_DEFAULT_AWS)));
        credentials.setAwsAccessKey(authProperties.get(AuthModelIAMConstants.AWS_ACCESS_KEY));
        credentials.setAwsSecretKey(authProperties.get(AuthModelIAMConstants.AWS_SECRET_KEY));
        credentials.setAwsSessionToken(authProperties.get(AuthModelIAMConstants.AWS_SESSION_TOKEN));
        credentials.setSsoOverCli(CommonUtils.getBoolean(authProperties.get(AuthModelIAMConstants.AWS_SSO_OVER_CLI)));
        credentials.setCrossAccountAccess(CommonUtils.getBoolean(authProperties.get(AuthModelIAMConstants.AWS_CROSS_ACCOUNT_ACCESS)));
        credentials.setAwsAssumeAccountId(authProperties.get(AuthModelIAMConstants.AWS_ACCOUNT_ID));
        credentials.setAwsAssumeRoleName(authProperties.get(AuthModelIAMConstants.AWS_ROLE_NAME));
        credentials.setSecretName(authProperties.get(AuthModelIAMConstants.AWS_SECRET_NAME));
    }

    /**
     * String fields are written only when non-empty, while the three boolean flags are always
     * written as "true" or "false", so a saved map always holds at least those three keys. The
     * plugin name is neither written here nor read by loadCredentialsFromMap.
     */
    public static void saveCredentialsToMap(@NotNull AuthModelIAMCredentials credentials, Map<String, String> authProperties) {
        if (!CommonUtils.isEmpty(credentials.getProfileName())) {
            authProperties.put(AuthModelIAMConstants.AWS_PROFILE_NAME, credentials.getProfileName());
        }
        if (!CommonUtils.isEmpty(credentials.getRegion())) {
            authProperties.put(AuthModelIAMConstants.REGION, credentials.getRegion());
        }
        authProperties.put(AuthModelIAMConstants.USE_DEFAULT_AWS, String.valueOf(credentials.isDefaultAwsCredentials()));
        if (!CommonUtils.isEmpty(credentials.getAwsAccessKey())) {
            authProperties.put(AuthModelIAMConstants.AWS_ACCESS_KEY, credentials.getAwsAccessKey());
        }
        if (!CommonUtils.isEmpty(credentials.getAwsSecretKey())) {
            authProperties.put(AuthModelIAMConstants.AWS_SECRET_KEY, credentials.getAwsSecretKey());
        }
        if (!CommonUtils.isEmpty(credentials.getAwsSessionToken())) {
            authProperties.put(AuthModelIAMConstants.AWS_SESSION_TOKEN, credentials.getAwsSessionToken());
        }
        authProperties.put(AuthModelIAMConstants.AWS_SSO_OVER_CLI, String.valueOf(credentials.isSsoOverCli()));

        authProperties.put(AuthModelIAMConstants.AWS_CROSS_ACCOUNT_ACCESS, String.valueOf(credentials.isCrossAccountAccess()));
        if (!CommonUtils.isEmpty(credentials.getAwsAssumeAccountId())) {
            authProperties.put(AuthModelIAMConstants.AWS_ACCOUNT_ID, credentials.getAwsAssumeAccountId());
        }
        if (!CommonUtils.isEmpty(credentials.getAwsAssumeRoleName())) {
            authProperties.put(AuthModelIAMConstants.AWS_ROLE_NAME, credentials.getAwsAssumeRoleName());
        }
        if (!CommonUtils.isEmpty(credentials.getSecretName())) {
            authProperties.put(AuthModelIAMConstants.AWS_SECRET_NAME, credentials.getSecretName());
        }
    }

}
