/*
 * Carries the chosen auth profile as the credentials object; it counts as complete exactly when a
 * profile is set, and the profile getter is marked non-secured.
 */
package com.renritor.net.auth.profile;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthProfile;
import org.jkiss.dbeaver.model.meta.Property;

public class AuthModelProfileCredentials implements DBAAuthCredentials {
    private DBAAuthProfile profile;

    @Property(nonSecuredProperty = true)
    public DBAAuthProfile getProfile() {
        return profile;
    }

    public void setProfile(DBAAuthProfile profile) {
        this.profile = profile;
    }

    @Override
    public boolean isComplete() {
        if (profile != null) {
            return true;
        }
        return false;
    }

}
