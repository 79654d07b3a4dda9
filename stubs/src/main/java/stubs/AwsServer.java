// Stand-in for the AWS servers that the IAM models call (see README): Secrets Manager
// GetSecretValue (JSON 1.1) and STS AssumeRole (Query protocol, XML answer), on 127.0.0.1.
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AwsServer {

    private static final Pattern SECRET_ID = Pattern.compile("\"SecretId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final SecureRandom random = new SecureRandom();

    /**
     * Arguments: a .properties file of secrets (name=secret string), and a port (a free one when
     * left out). Prints the address that AWS_ENDPOINT_URL takes.
     */
    public static void main(String[] args) throws IOException {
        Properties secrets = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            secrets.load(reader);
        }
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, secrets);
        System.out.println("AWS_ENDPOINT_URL=http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Properties secrets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No request signature is checked and any path or method is served. AWS rejects a request
        // not signed with Signature Version 4.
        server.createContext("/", exchange -> handle(exchange, secrets));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Properties secrets) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if ("secretsmanager.GetSecretValue".equals(target)) {
            Matcher secretId = SECRET_ID.matcher(body);
            String name = secretId.find() ? secretId.group(1).replaceAll("\\\\(.)", "$1") : "";
            // The SecretId is matched only as a plain name, so a full secret ARN gives
            // ResourceNotFoundException here, while Secrets Manager accepts either.
            String secret = secrets.getProperty(name);
            if (secret == null) {
                reply(exchange, 400, "application/x-amz-json-1.1",
                    "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Secrets Manager can't find the specified secret.\"}");
            } else {
                reply(exchange, 200, "application/x-amz-json-1.1", "{\"ARN\":" + json("arn:aws:secretsmanager:local:000000000000:secret:" + name)
                    + ",\"Name\":" + json(name) + ",\"SecretString\":" + json(secret) + ",\"VersionId\":\"1\"}");
            }
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        if (!"AssumeRole".equals(form.get("Action"))) {
            reply(exchange, 400, "text/plain", "Unknown action");
            return;
        }
        String roleArn = form.get("RoleArn");
        // DurationSeconds is ignored, so every credential expires in one hour. The Arn is RoleArn
        // plus "/" and the session name, not the assumed-role ARN that STS returns.
        reply(exchange, 200, "text/xml", "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
            + "<Credentials><AccessKeyId>ASIA" + token(8).toUpperCase() + "</AccessKeyId>"
            + "<SecretAccessKey>" + token(20) + "</SecretAccessKey>"
            + "<SessionToken>" + token(32) + "</SessionToken>"
            + "<Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration></Credentials>"
            + "<AssumedRoleUser><Arn>" + xml(roleArn + "/" + form.get("RoleSessionName")) + "</Arn><AssumedRoleId>AROA" + token(8).toUpperCase()
            + "</AssumedRoleId></AssumedRoleUser></AssumeRoleResult><ResponseMetadata><RequestId>" + token(8)
            + "</RequestId></ResponseMetadata></AssumeRoleResponse>");
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String json(String value) {
        StringBuilder result = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            result.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return result.append('"').toString();
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
