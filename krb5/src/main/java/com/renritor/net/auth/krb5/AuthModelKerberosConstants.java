/*
 * Names the keys shared by the Kerberos auth model: driver parameters that tune the login for a
 * driver, and auth property keys under which each connection's Kerberos settings are stored.
 */
package com.renritor.net.auth.krb5;

/**
 * AuthModelKerberos constants
 */
public interface AuthModelKerberosConstants {

    /**
     * Driver parameters, read from the driver definition rather than from the connection.
     */
    String PARAM_KRB5_LOGIN_MODULE = "krb5.loginModule";
    String PARAM_SEND_USER_TO_DATABASE = "krb5.sendUserNameToDatabase";
    String PARAM_SEND_PASSWORD_TO_DATABASE = "krb5.sendPasswordToDatabase";

    /**
     * JAAS entry name used when the driver gives no login module parameter.
     */
    String DEFAULT_LOGIN_MODULE_NAME = "Krb5ConnectorContext";

    String MODEL_ID = "krb5"; //$NON-NLS-1$
    /**
     * Auth property keys, read in loadCredentials and written in saveCredentials.
     */
    String KDC_SERVER = "krb5.kdc_server"; //$NON-NLS-1$
    String REALM = "krb5.realm"; //$NON-NLS-1$
    String KRB5_DEBUG = "krb5.debug"; //$NON-NLS-1$
    String KRB5_USER = "krb5.user"; //$NON-NLS-1$
    String USE_KEYTAB = "krb5.use_keytab"; //$NON-NLS-1$
    String KEYTAB_PATH = "krb5.keytab_path"; //$NON-NLS-1$
    String KRB5_KDC_OVER_TCP = "krb5.kdc_over_tcp"; //$NON-NLS-1$

    String USE_KINIT = "krb5.use_kinit"; //$NON-NLS-1$
    String USE_KEY_CACHE_FILE = "krb5.kinit_cache_file"; //$NON-NLS-1$
    String USE_CUSTOM_CONFIG_PATH = "krb5.conf.path"; //$NON-NLS-1$
    String USE_SSL_JKS = "USE_SSL_JKS";
    String SSL_JKS_PATH = "SSL_JKS_PATH";
    String SSL_JKS_PASSWORD = "SSL_JKS_PASSWORD";
    String SERVICE_NAME = "SERVICE_NAME"; //$NON-NLS-1$

}
