/*
 * Connects to a database with a password generated from AWS credentials in place of a stored one.
 * Before the native authentication step runs, it fills in the region, picks the AWS keys, builds
 * the password with IAMUtils and writes it into the connection configuration. Ending
 * authentication only hands over to the parent.
 */
package com.renritor.net.auth.iam;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

public class AuthModelIAM extends AuthModelDatabaseNative {

    private static final Log log = Log.getLog(AuthModelIAM.class);

    @Override
    public void initAuthentication(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBPDataSource dataSource,
            @NotNull DBPConnectionConfiguration configuration,
            @NotNull Properties connProperties) throws DBException {
        String region = configuration.getAuthProperty(AuthModelIAMConstants.REGION);
        if (CommonUtils.isEmpty(region)) {
            // A missing region is read from the RDS endpoint's host name.
            region = IAMUtils.getRegionFromHost(configuration.getHostName());
        }
        String username = configuration.getUserName();
        String hostname = configuration.getHostName();
        // An empty or non-numeric port makes parseInt throw NumberFormatException rather than a
        // DBException.
        int port = Integer.parseInt(configuration.getHostPort());
        boolean defaultAwsCredentials = CommonUtils.getBoolean(configuration.getAuthProperty(AuthModelIAMConstants.USE_DEFAULT_AWS));
        String awsAccessKey = configuration.getAuthProperty(AuthModelIAMConstants.AWS_ACCESS_KEY);
        String awsSecretKey = configuration.getAuthProperty(AuthModelIAMConstants.AWS_SECRET_KEY);

        // When this flag is set, the default provider chain's keys replace any keys stored in the
        // auth properties.
        if (defaultAwsCredentials) {
            try {
                AwsCredentials credentials = DefaultCredentialsProvider.create().resolveCredentials();
                awsAccessKey = credentials.accessKeyId();
                awsSecretKey = credentials.secretAccessKey();
            } catch (Exception e) {
                throw new DBCException("There is no default AWS credentials in system", e);
            }
        }

        // Runs after both sources, so keys that come back empty from the default chain are also
        // rejected.
        if (CommonUtils.isEmpty(awsAccessKey) || CommonUtils.isEmpty(awsSecretKey)) {
            throw new DBCException("AWS access key and secret key must be specified");
        }

        String newPassword = IAMUtils.generateIamPassword(region, hostname, port, username, awsAccessKey, awsSecretKey);
        // The password is placed in the configuration before the parent call, so it is there when
        // that call runs.
        configuration.setUserPassword(newPassword);

        super.initAuthentication(monitor, dataSource, configuration, connProperties);
    }

    @Override
    public void endAuthentication(
            @NotNull DBPDataSourceContainer dataSource,
            @NotNull DBPConnectionConfiguration configuration,
            @NotNull Properties connProperties)
    {
        // No IAM-specific cleanup happens here.
        super.endAuthentication(dataSource, configuration, connProperties);
    }

}
