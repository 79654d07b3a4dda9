/*
 * Describes an IAM credential source by its display title and by whether it allows role assumption
 * and SSO. The three constants are ready-made instances, and toString returns the title so an
 * instance displays as its title.
 */
package com.renritor.net.auth.iam;

public class IAMAuthType {
    /**
     * KEY allows role assumption but not SSO, while DEFAULT and PROFILE allow both.
     */
    public static final IAMAuthType KEY = new IAMAuthType("Access/secret keys", true, false);
    public static final IAMAuthType DEFAULT = new IAMAuthType("Default credentials", true, true);
    public static final IAMAuthType PROFILE = new IAMAuthType("AWS profile", true, true);

    private final String title;
    private final boolean supportsAssumeRole;
    private final boolean supportsSSO;

    public IAMAuthType(String title, boolean supportsAssumeRole, boolean supportsSSO) {
        this.title = title;
        this.supportsAssumeRole = supportsAssumeRole;
        this.supportsSSO = supportsSSO;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSupportsAssumeRole() {
        return supportsAssumeRole;
    }

    public boolean isSupportsSSO() {
        return supportsSSO;
    }

    @Override
    public String toString() {
        return title;
    }
}
