/*
 * Holds the settings of an IAM database connection and turns them into an AWS SDK credentials
 * provider. getAuthCredentialsProvider takes a base provider from resolveCredentialsProvider,
 * which tries a preset provider, a named profile, the default chain, then static keys that may
 * come from the connection user and password or a prompt. For SSO over the AWS CLI it runs a CLI
 * login when resolving fails, and for cross-account access it wraps the base provider in an STS
 * assume-role provider. refreshSession and closeSession run the CLI login or logout through
 * executeCLI, which waits for the process and collects its output.
 */
package com.renritor.net.auth.iam;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.connection.DBPAuthInfo;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProcessDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRShellCommand;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * Database authentication credentials
 */
public class AuthModelIAMCredentials extends AuthModelDatabaseNativeCredentials {

    private static final Log log = Log.getLog(AuthModelIAMCredentials.class);
    /**
     * Session name sent with every AssumeRole request built in getAuthCredentialsProvider.
     */
    private static final String ROLE_SESSION_NAME = "dbeaver";

    private String region;
    private String profileName;
    private String pluginName;

    // AWS credentials
    private boolean defaultAwsCredentials;
    /**
     * When empty, resolveCredentialsProvider falls back to the connection's user name for the
     * access key and its password for the secret key.
     */
    @SecureProperty
    private String awsAccessKey;
    @SecureProperty
    private String awsSecretKey;

    /**
     * When set, this provider is returned as is and every other way of building credentials is
     * skipped. The copy constructor does not carry it over.
     */
    private AwsCredentialsProvider awsCredentialsProvider;
    private String secretName;

    /**
     * When true, a failing credential resolution triggers an AWS CLI SSO login, and refreshSession
     * and closeSession run the CLI login and logout.
     */
    private boolean ssoOverCli;

    // Assume role from another account
    private boolean crossAccountAccess;
    /**
     * Read only when crossAccountAccess is true; an empty value turns role assumption off even
     * then.
     */
    private String awsAssumeAccountId;
    private String awsAssumeRoleName;
    /**
     * When non-empty, the static keys are combined with it into session credentials instead of
     * basic ones.
     */
    private String awsSessionToken;

    public AuthModelIAMCredentials() {
    }

    /**
     * Copies every setting field except awsCredentialsProvider, so a copy builds its own provider
     * the first time one is requested.
     */
    public AuthModelIAMCredentials(AuthModelIAMCredentials source) {
        this.region = source.region;
        this.profileName = source.profileName;
        this.pluginName = source.pluginName;

        this.defaultAwsCredentials = source.defaultAwsCredentials;
        this.awsAccessKey = source.awsAccessKey;
        this.awsSecretKey = source.awsSecretKey;
        this.awsSessionToken = source.awsSessionToken;

        this.ssoOverCli = source.ssoOverCli;

        this.crossAccountAccess = source.crossAccountAccess;
        this.awsAssumeAccountId = source.awsAssumeAccountId;
        this.awsAssumeRoleName = source.awsAssumeRoleName;
        this.secretName = source.secretName;
    }

    @Property(hidden = true)
    @AuthProperty(contextProvided = true)
    public String getProfileName() {
        return profileName;
    }

    void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Property(hidden = true)
    @AuthProperty(contextProvided = true)
    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Property(hidden = true)
    @AuthProperty(contextProvided = true)
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * An empty or null region maps to the global region. For example, "" gives Region.AWS_GLOBAL,
     * while "eu-west-1" gives Region.of("eu-west-1"); this value sets the region of the STS
     * client.
     */
    public Region getAwsRegion() {
        if (CommonUtils.isEmpty(region)) {
            // Use global region
            return Region.AWS_GLOBAL;
        }
        return Region.of(region);
    }

    @Property(hidden = true)
    @AuthProperty(contextProvided = true)
    public boolean isDefaultAwsCredentials() {
        return defaultAwsCredentials;
    }

    void setDefaultAwsCredentials(boolean defaultAwsCredentials) {
        this.defaultAwsCredentials = defaultAwsCredentials;
    }

    @Property
    @AuthProperty(contextProvided = true)
    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    @Property(password = true)
    @AuthProperty(contextProvided = true)
    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
    }

    @Property(password = true)
    @AuthProperty(contextProvided = true)
    public String getAwsSessionToken() {
        return awsSessionToken;
    }

    public void setAwsSessionToken(String awsSessionToken) {
        this.awsSessionToken = awsSessionToken;
    }

    public AwsCredentialsProvider getAwsCredentialsProvider() {
        return awsCredentialsProvider;
    }

    public void setAwsCredentialsProvider(AwsCredentialsProvider awsCredentialsProvider) {
        this.awsCredentialsProvider = awsCredentialsProvider;
    }

    public boolean isSsoOverCli() {
        return ssoOverCli;
    }

    public void setSsoOverCli(boolean ssoOverCli) {
        this.ssoOverCli = ssoOverCli;
    }

    public boolean isCrossAccountAccess() {
        return crossAccountAccess;
    }

    public void setCrossAccountAccess(boolean crossAccountAccess) {
        this.crossAccountAccess = crossAccountAccess;
    }

    @Property
    @AuthProperty(contextProvided = true)
    public String getAwsAssumeAccountId() {
        return awsAssumeAccountId;
    }

    void setAwsAssumeAccountId(String awsAssumeAccountId) {
        this.awsAssumeAccountId = awsAssumeAccountId;
    }

    @Property
    @AuthProperty(contextProvided = true)
    public String getAwsAssumeRoleName() {
        return awsAssumeRoleName;
    }

    void setAwsAssumeRoleName(String awsAssumeRoleName) {
        this.awsAssumeRoleName = awsAssumeRoleName;
    }

    /**
     * Without a configuration, missing access and secret keys cannot fall back to the connection
     * user name and password, so they go straight to the prompt.
     */
    public AwsCredentialsProvider getAuthCredentialsProvider(@NotNull DBRProgressMonitor monitor) throws DBCException {
        return getAuthCredentialsProvider(monitor, null);
    }

    @Property(hidden = true)
    @AuthProperty(contextProvided = true)
    public String getSecretName() {
        return secretName;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    /**
     * Steps run in a fixed order: base provider, SSO check, then optional role assumption. Because
     * of that order, the STS client signs its AssumeRole calls with the base credentials, possibly
     * right after a fresh CLI login.
     */
    public AwsCredentialsProvider getAuthCredentialsProvider(@NotNull DBRProgressMonitor monitor, @Nullable DBPConnectionConfiguration configuration) throws DBCException {
        AwsCredentialsProvider credentialsProvider = resolveCredentialsProvider(monitor, configuration);

        if (ssoOverCli) {
            try {
                // Resolving once here surfaces a failing login early. Any Throwable, not only an
                // expired session, leads to a CLI login, and the same provider object is used
                // afterward.
                credentialsProvider.resolveCredentials();
            } catch (Throwable e) {
                // Session expired? Try to re-initialize it
                initializeSSO(monitor);
            }
        }

        // With crossAccountAccess off, or with no account ID, the base provider is returned
        // unchanged.
        if (crossAccountAccess && !CommonUtils.isEmpty(awsAssumeAccountId)) {
            monitor.subTask("Assume AWS role");
            if (CommonUtils.isEmpty(awsAssumeRoleName)) {
                throw new DBCException("AWS IAM role name must be specified when 3rd party IAM account is specified");
            }

            Region awsRegion = getAwsRegion();

            // For example, account "123456789012" and role "Reader" give
            // "arn:aws:iam::123456789012:role/Reader".
            String roleArn = "arn:aws:iam::" + awsAssumeAccountId + ":role/" + awsAssumeRoleName;

            StsClient stsClient = StsClient.builder()
                    .region(awsRegion)
                    .credentialsProvider(credentialsProvider)
                    .build();

            AssumeRoleRequest arRequest = AssumeRoleRequest.builder()
                    .roleArn(roleArn)
                    .roleSessionName(ROLE_SESSION_NAME)
                    .build();
            // The resulting provider calls STS with arRequest to obtain the role's credentials,
            // instead of using the base credentials directly.
            credentialsProvider = StsAssumeRoleCredentialsProvider.builder()
                    .stsClient(stsClient)
                    .refreshRequest(arRequest)
                    .build();
        }

        return credentialsProvider;
    }

    private AwsCredentialsProvider resolveCredentialsProvider(@NotNull DBRProgressMonitor monitor,
                                                              @Nullable DBPConnectionConfiguration configuration) throws DBCException {
        // Priority runs: preset provider, then named profile, then the default chain, then static
        // keys.
        if (awsCredentialsProvider != null) {
            return awsCredentialsProvider;
        }
        if (!CommonUtils.isEmpty(profileName)) {
            monitor.subTask("Read AWS profiles");
            // Use specified profile name
            if (CommonUtils.isEmpty(profileName)) {
                throw new DBCException("AWS profile name must be specified");
            }
            // The named profile is read from the local AWS configuration when the provider
            // resolves credentials.
            return ProfileCredentialsProvider.builder().profileName(profileName).build();

        } else {
            if (defaultAwsCredentials) {
                // With reuse of the last provider disabled, each resolution searches the default
                // chain again rather than sticking to the source that worked first.
                return DefaultCredentialsProvider
                        .builder()
                        .reuseLastProviderEnabled(false)
                        .build();
            } else {
                // Local copies keep fallback and prompted values from ever being stored back into
                // the fields.
                String accessKey = awsAccessKey;
                String secretKey = awsSecretKey;
                String sessionToken = awsSessionToken;
                if (configuration != null) {
                    // Try to take access/secret key from user/password
                    if (CommonUtils.isEmpty(accessKey)) {
                        accessKey = configuration.getUserName();
                    }
                    if (CommonUtils.isEmpty(secretKey)) {
                        secretKey = configuration.getUserPassword();
                    }
                }

                // The prompt appears when either key is still missing and is pre-filled with
                // whatever was found. The session token is not asked for.
                if (CommonUtils.isEmpty(accessKey) || CommonUtils.isEmpty(secretKey)) {
                    // Prompt user for credentials
                    monitor.subTask("Acquire secret credentials in interactive mode");
                    DBPAuthInfo authInfo = null;
                    try {
                        authInfo = DBWorkbench.getPlatformUI().promptUserCredentials(
                                "Please enter access key and secret key",
                                "Access Key", accessKey,
                                "Secret Key", secretKey,
                                false,
                                false);
                    } catch (Exception e) {
                        // A failed prompt is only logged; it then ends like a cancelled prompt,
                        // with authInfo null and the exception below.
                        log.error(e);
                    }
                    if (authInfo == null) {
                        throw new DBCException("AWS access key and secret key must be specified");
                    }
                    accessKey = authInfo.getUserName();
                    secretKey = authInfo.getUserPassword();
                }
                AwsCredentials basicCreds;
                // An empty token yields basic credentials, and a non-empty one yields session
                // credentials carrying that token.
                if (CommonUtils.isEmpty(sessionToken)) {
                    basicCreds = AwsBasicCredentials.create(accessKey, secretKey);
                } else {
                    basicCreds = AwsSessionCredentials.create(accessKey, secretKey, sessionToken);
                }
                return StaticCredentialsProvider.create(basicCreds);
            }
        }
    }

    private void initializeSSO(@NotNull DBRProgressMonitor monitor) throws DBCException {
        monitor.subTask("Initialize SSO over AWS CLI");

        // Invoke SSO helper
        String cliParams = "aws sso login";
        // With profile "dev", the command becomes "aws sso login --profile dev".
        if (!CommonUtils.isEmpty(profileName)) {
            cliParams += " --profile " + profileName;
        }
        log.debug("Perform AWS SSO init [" + cliParams + "]");

        executeCLI(monitor, cliParams);

        monitor.subTask("SSO init finished");
    }

    private void logoutSSO(@NotNull DBRProgressMonitor monitor) throws DBCException {
        monitor.subTask("Initialize SSO over AWS CLI");

        // Invoke SSO helper
        String cliParams = "aws sso logout";
        if (!CommonUtils.isEmpty(profileName)) {
            cliParams += " --profile " + profileName;
        }
        log.debug("Perform AWS SSO logout [" + cliParams + "]");

        executeCLI(monitor, cliParams);

        monitor.subTask("SSO logout finished");
    }

    /**
     * Runs the command line as a shell command and waits for the process to end while honoring
     * cancellation. A background job collects stderr into cliErrorLog[0] and stdout into
     * cliErrorLog[1].
     */
    private void executeCLI(@NotNull DBRProgressMonitor monitor, String cliParams) throws DBCException {
        DBRShellCommand cliCommand = new DBRShellCommand(cliParams);
        cliCommand.setEnabled(true);

        final DBRProcessDescriptor cliProcess = new DBRProcessDescriptor(cliCommand);
        try {
            // A launch failure, such as a CLI that cannot be started, becomes a DBCException with
            // the cause attached.
            cliProcess.execute();
        } catch (DBException e) {
            throw new DBCException("Error running AWS CLI. Is it installed on the local machine?", e);
        }
        // An array lets the anonymous job store results that this method reads after the join.
        final String[] cliErrorLog = new String[2];
        // Start log reading job: read process output, also of a process that has already ended
        AbstractJob dumpJob = new AbstractJob(cliProcess.getName() + ": output reader") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                try {
                    cliErrorLog[0] = cliProcess.dumpErrors();
                    cliErrorLog[1] = cliProcess.dumpOutput();
                } catch (Exception e) {
                    // Error reading error stream
                    log.debug(e);
                }
                return Status.OK_STATUS;
            }
        };
        dumpJob.schedule();

        // Polls every 50 ms; a cancel request terminates the process and throws before any output
        // is inspected.
        while (cliProcess.isRunning()) {
            if (monitor.isCanceled()) {
                cliProcess.terminate();
                throw new DBCException("AWS SSO initialization has been canceled");
            }
            RuntimeUtils.pause(50);
        }

        try {
            // Joining ensures both streams have been read before they are checked. An interrupted
            // wait is ignored, and the messages may then be missing.
            dumpJob.join();
        } catch (InterruptedException e) {
            // ignore
        }

        int resCode = cliProcess.getExitValue();

        String infoMessage = cliErrorLog[1];
        if (!CommonUtils.isEmptyTrimmed(infoMessage)) {
            log.debug("AWS SSO login info message:\n" + infoMessage);
        }

        // A non-zero exit fails only when stderr has text; for example, exit 1 with "Error X"
        // throws "AWS SSO login failed: Error X". With empty stderr, the code is only logged and
        // the method returns normally.
        if (resCode != 0) {
            String errorMessage = cliErrorLog[0];
            if (!CommonUtils.isEmptyTrimmed(errorMessage)) {
                errorMessage = "AWS SSO login failed: " + errorMessage.trim();
                throw new DBCException(errorMessage);
            } else {
                log.debug("AWS SSO login ended with result  code " + resCode);
            }
        }
    }

    /**
     * Does nothing and returns false unless ssoOverCli is set. Otherwise it blocks until the CLI
     * login ends and returns true.
     */
    public boolean refreshSession(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource) throws DBCException {
        if (!ssoOverCli) {
            return false;
        }
        // Reinit SSO with AWS CLI
        initializeSSO(monitor);
        return true;
    }

    /**
     * Follows the same rule as refreshSession but runs the CLI logout instead.
     */
    public boolean closeSession(DBRProgressMonitor monitor) throws DBCException {
        if (!ssoOverCli) {
            return false;
        }
        // Logout SSO
        logoutSSO(monitor);
        return true;
    }

}
