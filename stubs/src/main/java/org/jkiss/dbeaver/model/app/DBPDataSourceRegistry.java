// Stand-in for the host application's API (see README): a project's registry of auth profiles.
package org.jkiss.dbeaver.model.app;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.access.DBAAuthProfile;

public class DBPDataSourceRegistry {

    private final Map<String, DBAAuthProfile> authProfiles = new HashMap<>();

    public DBAAuthProfile getAuthProfile(String profileId) {
        return authProfiles.get(profileId);
    }

    public void addAuthProfile(DBAAuthProfile profile) {
        authProfiles.put(profile.getProfileId(), profile);
    }
}
