/*
 * Delegates authentication to a stored auth profile, picked by the "profile-id" auth property and
 * looked up in a project's data source registry, whose own auth model does the real work.
 * initAuthentication puts the profile's auth properties, user name, password and save-password
 * flag on the connection for the delegate's calls and restores the originals in a finally block.
 * endAuthentication, refreshCredentials and getConnectionURL look the profile up again from the
 * configuration and forward to its model. Lookups go through getProfileName then
 * getDBAAuthProfile, which throw DBException on an empty id or an unknown profile.
 */
package com.renritor.net.auth.profile;

import java.util.Map;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceURLProvider;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.access.DBAAuthProfile;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPAuthModelDescriptor;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Authentication model: profile
 */
public class AuthModelProfile implements DBAAuthModel<AuthModelProfileCredentials>, DBPDataSourceURLProvider {

    private static final Log log = Log.getLog(AuthModelProfile.class);

    @NotNull
    @Override
    public AuthModelProfileCredentials createCredentials() {
        return new AuthModelProfileCredentials();
    }

    /**
     * Lookup errors are only logged at debug level, so the result can hold a null profile; it then
     * reports incomplete and initAuthentication raises the user-facing error.
     */
    @NotNull
    @Override
    public AuthModelProfileCredentials loadCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration) {
        AuthModelProfileCredentials credentials = new AuthModelProfileCredentials();

        try {
            credentials.setProfile(getAuthProfile(dataSource, configuration));
        } catch (DBException e) {
            log.debug(e);
        }

        return credentials;
    }

    /**
     * Only the profile id is persisted; a null profile writes a null id, which getProfileName
     * later rejects as empty.
     */
    @Override
    public void saveCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull AuthModelProfileCredentials credentials) {
        DBAAuthProfile profile = credentials.getProfile();
        configuration.setAuthProperty("profile-id", profile == null ? null : profile.getProfileId());
    }

    /**
     * Returns the delegate model's credentials, not the profile credentials passed in.
     */
    @Override
    public Object initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, @NotNull AuthModelProfileCredentials credentials, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) throws DBException {
        DBAAuthProfile authProfile = credentials.getProfile();
        // A null profile has two causes: no id was chosen, or the stored id matched no profile in
        // loadCredentials; each gets its own message.
        if (authProfile == null) {
            String profileProperty = configuration.getAuthProperty("profile-id");
            if (CommonUtils.isEmpty(profileProperty)) {
                throw new DBException("The connection profile is not selected. Please select a profile from the list or create it using a profile manager.");
            } else {
                throw new DBException("Auth profile '" + profileProperty + "' not found");
            }
        }

        DBPAuthModelDescriptor authModel = authProfile.getAuthModel();
        if (authModel == null) {
            throw new DBException("Authentication model not specified");
        }

        // Secrets are pulled into the profile only for projects using secret storage; otherwise
        // its values are used as they already are.
        DBPProject project = authProfile.getProject();
        if (project != null && project.isUseSecretStorage()) {
            DBSSecretController secretController = DBSSecretController.getProjectSecretController(project);
            // Load secrets from secret controller
            authProfile.resolveSecrets(secretController);
        }

        // Originals are captured before any override so the finally block can put them back, and
        // the profile's values stay on the connection only during the delegate's load and init
        // calls.
        Map<String, String> oldAuthProperties = configuration.getAuthProperties();
        String oldUserName = configuration.getUserName();
        String oldUserPassword = configuration.getUserPassword();
        final boolean oldSavePassword = dataSource.getContainer().isSavePassword();
        // Override properties with profile values and init its authentication
        configuration.setAuthProperties(authProfile.getProperties());
        // An empty profile user name or password leaves the connection's own value in place, so a
        // profile holding only properties still uses the connection's login.
        if (!CommonUtils.isEmpty(authProfile.getUserName())) {
            configuration.setUserName(authProfile.getUserName());
        }
        if (!CommonUtils.isEmpty(authProfile.getUserPassword())) {
            configuration.setUserPassword(authProfile.getUserPassword());
        }
        // Only a true flag overrides; a profile with save-password off keeps the container's
        // current setting.
        if (authProfile.isSavePassword()) {
            // Override save password flag
            dataSource.getContainer().setSavePassword(authProfile.isSavePassword());
        }
        try {
            //noinspection unchecked
            DBAAuthModel<DBAAuthCredentials> authModelInstance = (DBAAuthModel<DBAAuthCredentials>) authModel.getInstance();
            // The delegate reads its credentials from the configuration while it holds the
            // profile's values, so this must run after the overrides above.
            DBAAuthCredentials amCredentials = authModelInstance.loadCredentials(dataSource.getContainer(), configuration);
            authModelInstance.initAuthentication(monitor, dataSource, amCredentials, configuration, connProperties);
            return amCredentials;
        } finally {
            // Restore old properties
            configuration.setAuthProperties(oldAuthProperties);
            configuration.setUserName(oldUserName);
            configuration.setUserPassword(oldUserPassword);
            // Restore save password flag
            dataSource.getContainer().setSavePassword(oldSavePassword);
        }
    }

    /**
     * Lookup errors are logged and not rethrown, so ending a session never fails because of a
     * missing profile.
     */
    @Override
    public void endAuthentication(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) {
        try {
            DBAAuthProfile authProfile = getAuthProfile(dataSource, configuration);
            DBPAuthModelDescriptor authModel = authProfile.getAuthModel();
            if (authModel != null) {
                // The delegate runs against the connection's own auth properties, and any change
                // it makes to them is undone afterwards; user name and password are not touched
                // here.
                Map<String, String> oldAuthProperties = configuration.getAuthProperties();
                try {
                    authModel.getInstance().endAuthentication(dataSource, configuration, connProperties);
                } finally {
                    // Restore old properties
                    configuration.setAuthProperties(oldAuthProperties);
                }
            }
        } catch (DBException e) {
            log.error(e);
        }
    }

    /**
     * The passed profile credentials are not used; the profile is found again from the stored id,
     * and the delegate loads its credentials from the configuration as it stands, without the
     * profile's overrides.
     */
    @Override
    public void refreshCredentials(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull AuthModelProfileCredentials credentials) throws DBException {
        DBPAuthModelDescriptor authModelDesc = getConfiguredAuthModel(dataSource, configuration);
        DBAAuthModel<DBAAuthCredentials> authModel = (DBAAuthModel<DBAAuthCredentials>) authModelDesc.getInstance();
        DBAAuthCredentials amCreds = authModel.loadCredentials(dataSource, configuration);
        authModel.refreshCredentials(monitor, dataSource, configuration, amCreds);
    }

    /**
     * Wraps the profile lookup and adds the same "model not specified" check that
     * initAuthentication applies.
     */
    @NotNull
    private DBPAuthModelDescriptor getConfiguredAuthModel(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration) throws DBException {
        DBAAuthProfile authProfile = getAuthProfile(dataSource, configuration);
        DBPAuthModelDescriptor authModel = authProfile.getAuthModel();
        if (authModel == null) {
            throw new DBException("Authentication model not specified");
        }
        return authModel;
    }

    /**
     * Looks in the data source's own project, unlike getAuthProfileFromCurrentProject.
     */
    @NotNull
    private DBAAuthProfile getAuthProfile(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration) throws DBException {
        String profileName = getProfileName(configuration);
        return getDBAAuthProfile(profileName, dataSource.getProject());
    }

    /**
     * Used by getConnectionURL, which has only a driver and a configuration and no container, so
     * the workspace's active project is searched instead.
     */
    @NotNull
    private DBAAuthProfile getAuthProfileFromCurrentProject(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        String profileName = getProfileName(configuration);
        DBPProject activeProject = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        if (activeProject == null) {
            throw new DBException("Can't find active project.");
        }

        return getDBAAuthProfile(profileName, activeProject);
    }

    /**
     * The registry lookup by id; a miss becomes a DBException carrying the id, so callers never
     * see null.
     */
    @NotNull
    private DBAAuthProfile getDBAAuthProfile(String profileName, DBPProject project) throws DBException {
        DBAAuthProfile authProfile = project.getDataSourceRegistry().getAuthProfile(profileName);
        if (authProfile == null) {
            throw new DBException("Profile '" + profileName + "' no found");
        }

        return authProfile;
    }

    /**
     * Null and empty ids both throw; for example a "profile-id" of "" gives "Profile ID not
     * specified".
     */
    @NotNull
    private String getProfileName(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        String profileName = configuration.getAuthProperty("profile-id");
        if (CommonUtils.isEmpty(profileName)) {
            throw new DBException("Profile ID not specified");
        }
        return profileName;
    }

    /**
     * Returns null when no profile resolves, when it has no auth model or when that model does not
     * build a URL. Lookup errors are logged at debug level only.
     */
    @Nullable
    @Override
    public String getConnectionURL(@NotNull DBPDriver driver, @NotNull DBPConnectionConfiguration connectionInfo) {
        try {
            DBAAuthProfile authProfile = getAuthProfileFromCurrentProject(connectionInfo);
            DBPAuthModelDescriptor authModel = authProfile.getAuthModel();
            DBAAuthModel<?> instance = authModel == null ? null : authModel.getInstance();
            // The instanceof test is also false for a null instance, so a profile without an auth
            // model takes this same early return.
            if (!(instance instanceof DBPDataSourceURLProvider)) {
                // This auth model doesn't provide custom connection URL
                return null;
            }
            return ((DBPDataSourceURLProvider) instance).getConnectionURL(driver, connectionInfo);
        } catch (DBException e) {
            log.debug("Can't find authentication profile", e);
        }
        return null;
    }
}
