/*
 * Holds the Kerberos settings of one connection on top of the native user and password, plus
 * runtime-only state. AuthModelKerberos fills these from auth properties, reads them during login,
 * and may attach the logged-in Subject. The @Property annotations carry display and security flags
 * for the platform's property handling.
 */
package com.renritor.net.auth.krb5;

import javax.security.auth.Subject;

import org.jkiss.dbeaver.model.access.DBAAuthSubjectCredentials;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.Property;

/**
 * Authentication credentials
 */
public class AuthModelKerberosCredentials extends AuthModelDatabaseNativeCredentials implements DBAAuthSubjectCredentials {

    /**
     * Persisted settings; krbUserName and krbRealmName hold the derived, realm-qualified forms
     * after AuthModelKerberos loads them.
     */
    private String kdcServer;
    private String krbRealmName;
    private String krbUserName;
    private boolean forceTcp;
    private boolean useKeytab;
    private String keytabPath;
    /**
     * When true, login relies on an existing ticket cache, and missing user, realm and KDC are
     * tolerated.
     */
    private boolean useKinit;
    private String krb5ConfPath;
    private String serviceName;
    private boolean useSslJks;
    private String sslJksPath;
    private String sslJksPassword;
    private boolean showDebugInfo;

    /**
     * Path of a user-supplied ticket cache for kinit mode; being transient, Java serialization
     * skips it.
     */
    private transient String ticketCacheFilePath;

    // If subject is used for current connection
    private transient Subject authSubject;


    public AuthModelKerberosCredentials() {
    }

    @Property(nonSecuredProperty = true)
    public String getKdcServer() {
        return kdcServer;
    }

    public void setKdcServer(String kdcServer) {
        this.kdcServer = kdcServer;
    }

    @Property(nonSecuredProperty = true)
    public String getKrbRealmName() {
        return krbRealmName;
    }

    public void setKrbRealmName(String krbRealmName) {
        this.krbRealmName = krbRealmName;
    }

    @Property(nonSecuredProperty = true)
    public String getKrbUserName() {
        return krbUserName;
    }

    public void setKrbUserName(String krbUserName) {
        this.krbUserName = krbUserName;
    }

    @Property(hidden = true)
    public boolean isForceTcp() {
        return forceTcp;
    }

    public void setForceTcp(boolean forceTcp) {
        this.forceTcp = forceTcp;
    }

    @Property(desktop = true)
    public boolean isUseKeytab() {
        return useKeytab;
    }

    public void setUseKeytab(boolean useKeytab) {
        this.useKeytab = useKeytab;
    }

    @Property(desktop = true)
    public String getKeytabPath() {
        return keytabPath;
    }

    public void setKeytabPath(String keytabPath) {
        this.keytabPath = keytabPath;
    }

    @Property(desktop = true)
    public boolean isUseKinit() {
        return useKinit;
    }

    public void setUseKinit(boolean useKinit) {
        this.useKinit = useKinit;
    }

    @Property(desktop = true)
    public String getKrb5ConfPath() {
        return krb5ConfPath;
    }

    public void setKrb5ConfPath(String krb5ConfPath) {
        this.krb5ConfPath = krb5ConfPath;
    }

    @Property(hidden = true)
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Property(hidden = true)
    public boolean isUseSslJks() {
        return useSslJks;
    }

    public void setUseSslJks(boolean useSslJks) {
        this.useSslJks = useSslJks;
    }

    @Property(hidden = true)
    public String getSslJksPath() {
        return sslJksPath;
    }

    public void setSslJksPath(String sslJksPath) {
        this.sslJksPath = sslJksPath;
    }

    /**
     * Marked as a password property, unlike the other hidden settings.
     */
    @Property(hidden = true, password = true)
    public String getSslJksPassword() {
        return sslJksPassword;
    }

    public void setSslJksPassword(String sslJksPassword) {
        this.sslJksPassword = sslJksPassword;
    }

    @Property(hidden = true)
    public boolean isShowDebugInfo() {
        return showDebugInfo;
    }

    public void setShowDebugInfo(boolean showDebugInfo) {
        this.showDebugInfo = showDebugInfo;
    }

    /**
     * Accessor names differ from the field: getCacheFilePath and setCacheFilePath read and write
     * ticketCacheFilePath.
     */
    @Property(desktop = true)
    public String getCacheFilePath() {
        return ticketCacheFilePath;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.ticketCacheFilePath = cacheFilePath;
    }

    /**
     * Null unless AuthModelKerberos logged in through authenticateSubject.
     */
    public Subject getAuthSubject() {
        return authSubject;
    }

    public void setAuthSubject(Subject authSubject) {
        this.authSubject = authSubject;
    }
}
