/*
 * Supplies database credentials for RDS IAM login. If a password is already configured, it goes
 * straight to the parent class. Otherwise it picks a region, builds an AWS credentials provider
 * from the stored credentials, and then takes one of two paths: it signs an RDS authentication
 * token that becomes the password, or it hands secret-based setup to IAMUtils. Either path fills
 * the credentials object before the parent's initAuthentication runs, so the parent sees the
 * resulting user name and password.
 */
package com.renritor.net.auth.iam;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

public class AuthModelIAMRDS extends AuthModelIAMAbstract {
    public static final String ID = "iam";

    private static final Log log = Log.getLog(AuthModelIAMRDS.class);

    @Override
    public Object initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, AuthModelIAMCredentials credentials, DBPConnectionConfiguration configuration, @NotNull Properties connProperties) throws DBException {
        // A non-empty configured password bypasses region lookup, token generation and secret
        // loading entirely.
        if (!CommonUtils.isEmpty(configuration.getUserPassword())) {
            return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
        }

        // Region precedence: credentials, then the "iam.region" auth property, then the region of
        // the RDS endpoint's host name.
        String region = credentials.getRegion();
        if (CommonUtils.isEmpty(region)) {
            region = configuration.getAuthProperty(AuthModelIAMConstants.REGION);
        }
        if (CommonUtils.isEmpty(region)) {
            // The host name comes from the container's connection configuration, not from the
            // configuration passed in, matching the host used for the token below.
            region = IAMUtils.getRegionFromHost(dataSource.getContainer().getConnectionConfiguration().getHostName());
        }

        String secretName = credentials.getSecretName();

        String username = configuration.getUserName();
        // Host and port are read from the container's configuration. parseInt throws
        // NumberFormatException when the port is empty or not numeric, which stops authentication
        // before any AWS call.
        final DBPConnectionConfiguration realConfig = dataSource.getContainer().getConnectionConfiguration();
        String hostname = realConfig.getHostName();
        int port = Integer.parseInt(realConfig.getHostPort());

        AwsCredentialsProvider credentialsProvider = credentials.getAuthCredentialsProvider(monitor, configuration);

        // An empty secret name selects the token path; any non-empty name selects the secret path
        // instead.
        if (CommonUtils.isEmpty(secretName)) {
            initRDSTokenAuthentication(credentials, region, username, hostname, port, credentialsProvider);
        } else {
            IAMUtils.initSecretAuthentication(credentials, region, secretName, credentialsProvider, configuration);
        }

        // This runs only after one of the two paths has written into the credentials, so the
        // parent works with the generated or loaded values.
        return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
    }

    /**
     * Signs an RDS authentication token for this host, port, region and user using the given
     * provider, then stores the user name and the token (as the password) on the credentials
     * object for the parent call to use.
     */
    private void initRDSTokenAuthentication( AuthModelIAMCredentials credentials, String region, String username, String hostname, int port, AwsCredentialsProvider credentialsProvider) {
        RdsUtilities rdsUtils = RdsUtilities.builder().credentialsProvider(credentialsProvider).build();
        GenerateAuthenticationTokenRequest req = GenerateAuthenticationTokenRequest.builder()
                .hostname(hostname)
                .port(port)
                .region(Region.of(region))
                .username(username)
                .credentialsProvider(credentialsProvider)
                .build();
        String rdsAuthToken = rdsUtils.generateAuthenticationToken(req);
        credentials.setUserName(username);
        credentials.setUserPassword(rdsAuthToken);
    }

    /**
     * Adds nothing beyond the parent's cleanup.
     */
    @Override
    public void endAuthentication(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) {
        super.endAuthentication(dataSource, configuration, connProperties);
    }
}
