/*
 * Sets up IAM authentication for Redshift JDBC connections. initAuthentication clears the stored
 * password, resolves AWS credentials and writes the user name, access keys and any session token
 * into the driver properties. getConnectionURL builds the iam-scheme URL that goes with those
 * properties, and endAuthentication does nothing after the connection.
 */
package com.renritor.net.auth.iam;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceURLProvider;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class AuthModelIAMRedshift extends AuthModelIAMAbstract implements DBPDataSourceURLProvider {

    public static final String ID = "redshift_iam";

    @Override
    public Object initAuthentication(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource dataSource,
        AuthModelIAMCredentials credentials,
        DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties) throws DBException {
        // Set IAM authentication parameters
        credentials.setUserPassword(null);
        String userName = credentials.getUserName();
        // An empty user name leaves any existing "user" property untouched.
        if (!CommonUtils.isEmpty(userName)) {
            connProperties.put("user", userName);
        }
        AwsCredentialsProvider credentialsProvider = credentials.getAuthCredentialsProvider(monitor, configuration);
        // Keys are resolved afresh on each call, so the properties hold whatever the provider
        // returns at connect time.
        AwsCredentials awsCredentials = credentialsProvider.resolveCredentials();
        connProperties.put("AccessKeyID", awsCredentials.accessKeyId());
        connProperties.put("SecretAccessKey", awsCredentials.secretAccessKey());
        // Only session (temporary) credentials carry a token; long-term keys add just the two key
        // properties.
        if (awsCredentials instanceof AwsSessionCredentials) {
            connProperties.put("SessionToken", ((AwsSessionCredentials) awsCredentials).sessionToken());
        }
        // The resolved credentials object is returned as the authentication result.
        return awsCredentials;
    }

    @Override
    public void endAuthentication(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) {
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        String url = "jdbc:redshift:iam://" + connectionInfo.getHostName() + ":" + connectionInfo.getHostPort() + "/";
        if (!CommonUtils.isEmpty(connectionInfo.getDatabaseName())) {
            url += connectionInfo.getDatabaseName();
        }
        return url;
    }
}
