/*
 * Defines the model id and the auth property keys used to save and load IAM credentials. Each key
 * is "iam." plus a suffix, so REGION is "iam.region". Also defines the key of the runtime
 * attribute that holds a credentials object.
 */
package com.renritor.net.auth.iam;

public interface AuthModelIAMConstants {

    String MODEL_ID = "iam";

    String REGION = MODEL_ID + ".region";
    String AWS_ACCESS_KEY = MODEL_ID + ".aws_access_key";
    String AWS_SECRET_KEY = MODEL_ID + ".aws_secret_key";
    String AWS_SESSION_TOKEN = MODEL_ID + ".aws_session_token";

    String USE_DEFAULT_AWS = MODEL_ID + ".use_default_aws";
    String AWS_PROFILE_NAME = MODEL_ID + ".profile_name";

    String AWS_ACCOUNT_ID = MODEL_ID + ".account_id";
    String AWS_ROLE_NAME = MODEL_ID + ".role_name";

    String AWS_SSO_OVER_CLI = MODEL_ID + ".sso_over_cli";
    String AWS_CROSS_ACCOUNT_ACCESS = MODEL_ID + ".cross_account_access";

    String IAM_CREDENTIALS = MODEL_ID + ".credentials";
    String AWS_SECRET_NAME = MODEL_ID + ".aws_secret_name";

    int ACCESS_KEY_LENGTH = 20;
    int SECRET_KEY_LENGTH = 40;

}
