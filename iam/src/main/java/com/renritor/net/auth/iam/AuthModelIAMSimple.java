/*
 * Handles simple IAM authentication, where the credentials object is returned unchanged. The
 * exception is any driver whose id contains "athena": for these it resolves AWS credentials once
 * and passes them to the driver through two connection properties, a provider class name and its
 * comma-separated arguments. Cleanup does nothing, and the model reports that it does not support
 * a database user.
 */
package com.renritor.net.auth.iam;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class AuthModelIAMSimple extends AuthModelIAMAbstract {
    public static final String ID = "iam_simple";

    @Override
    public Object initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, AuthModelIAMCredentials credentials, DBPConnectionConfiguration configuration, @NotNull Properties connProperties) throws DBException {
        // This is a case-sensitive substring match on the driver id, so any driver id containing
        // "athena" takes the Athena path.
        if (dataSource.getContainer().getDriver().getId().contains("athena")) {
            return initAthenaAuthentication(dataSource, monitor, credentials, configuration, connProperties);
        }
        return credentials;
    }

    private Object initAthenaAuthentication(DBPDataSource dataSource, DBRProgressMonitor monitor, AuthModelIAMCredentials credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBCException {
        AwsCredentialsProvider credentialsProvider = credentials.getAuthCredentialsProvider(monitor, configuration);
        // Credentials are resolved once here, so the properties carry a snapshot of the keys taken
        // at connect time.
        AwsCredentials awsCredentials = credentialsProvider.resolveCredentials();
        // The argument string is "accessKey,secretKey" for plain keys and
        // "accessKey,secretKey,sessionToken" for session credentials. With an empty access key and
        // session credentials, it becomes ",sessionToken".
        StringBuilder cpParams = new StringBuilder();
        if (!CommonUtils.isEmpty(awsCredentials.accessKeyId())) {
            cpParams.append(awsCredentials.accessKeyId()).append(",").append(awsCredentials.secretAccessKey());
        }
        if (awsCredentials instanceof AwsSessionCredentials) {
            cpParams.append(",").append(((AwsSessionCredentials) awsCredentials).sessionToken());
        }

        // Athena driver accepts credentials from properties
        connProperties.put("AwsCredentialsProviderClass", "com.amazonaws.custom.athena.jdbc.CustomIAMRoleAssumptionSAMLCredentialsProvider");
        // Any existing values for these two property keys are overwritten on each call.
        connProperties.put("AwsCredentialsProviderArguments", cpParams.toString());
        return credentials;
    }

    @Override
    public boolean supportsDatabaseUser() {
        // Returning false tells callers this model takes no separate database user name.
        return false;
    }

    @Override
    public void endAuthentication(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) {
        // do nothing
    }
}
