package com.renritor.net.auth.iam;

import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * RDS auth tokens and logins kept in AWS Secrets Manager.
 */
public class IAMUtils {

    /**
     * The region of an RDS endpoint, the label before "rds" in its host name
     * (name.id.region.rds.amazonaws.com); the AWS global region id for any other host.
     */
    public static String getRegionFromHost(String hostname) {
        List<String> labels = Arrays.asList(CommonUtils.notEmpty(hostname).split("\\."));
        int rdsIndex = labels.lastIndexOf("rds");
        return rdsIndex > 0 ? labels.get(rdsIndex - 1) : Region.AWS_GLOBAL.id();
    }

    /**
     * The RDS IAM auth token for that endpoint and user, signed with the given keys.
     */
    public static String generateIamPassword(String region, String hostname, int port, String username, String accessKey, String secretKey) {
        RdsUtilities rdsUtils = RdsUtilities.builder()
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)))
                .build();
        return rdsUtils.generateAuthenticationToken(req -> req.hostname(hostname).port(port).username(username));
    }

    /**
     * The JSON secret's username and password become the credentials' user name and password.
     */
    public static void initSecretAuthentication(AuthModelIAMCredentials credentials, String region, String secretName, AwsCredentialsProvider credentialsProvider, DBPConnectionConfiguration configuration) throws DBCException {
        try (SecretsManagerClient client = SecretsManagerClient.builder()
                .region(Region.of(region))
                .credentialsProvider(credentialsProvider)
                .build()) {
            JsonNode secret = JsonNode.parser().parse(client.getSecretValue(req -> req.secretId(secretName)).secretString());
            credentials.setUserName(secret.field("username").map(JsonNode::text).orElse(null));
            credentials.setUserPassword(secret.field("password").map(JsonNode::text).orElse(null));
        } catch (SdkException e) {
            throw new DBCException("Can't read AWS secret '" + secretName + "'", e);
        }
    }
}
