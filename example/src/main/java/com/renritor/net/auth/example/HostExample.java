/*
 * Runs one connection's authentication from a .properties file named by the first argument. First
 * it fills a connection configuration, a project with auth profiles, and driver parameters from
 * the file. Then it loads the connection's auth model by class name, optionally refreshes
 * credentials, and runs initAuthentication. It prints the resulting driver properties sorted by
 * key, plus a URL when the model supplies one, and finally calls endAuthentication. Any failure in
 * that sequence prints the message and its cause chain and exits with status 1.
 */
package com.renritor.net.auth.example;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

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
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Does the host application's part for one connection that a .properties file describes (see README):
 * runs the auth model and prints what the driver would get.
 */
public class HostExample {

    /**
     * With no arguments, args[0] throws ArrayIndexOutOfBoundsException. That exception, like an
     * unreadable file, escapes main because only connect() is inside the catch.
     */
    public static void main(String[] args) throws Exception {
        Properties file = new Properties();
        // The reader is closed before connect runs, since load has read everything into the
        // Properties object.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            file.load(reader);
        }
        try {
            connect(file);
        } catch (Exception e) {
            // Walks the cause chain. The first line shows only the top message, and each cause
            // follows as its toString (class name and message). For example, a DBCException
            // wrapping an SdkException prints the DBCException message, then "  caused by: " with
            // the SDK exception.
            for (Throwable error = e; error != null; error = error.getCause()) {
                System.err.println(error == e ? error.getMessage() : "  caused by: " + error);
            }
            System.exit(1);
        }
    }

    private static void connect(Properties file) throws Exception {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName(file.getProperty("host"));
        configuration.setHostPort(file.getProperty("port"));
        configuration.setDatabaseName(file.getProperty("database"));
        configuration.setUserName(file.getProperty("user"));
        configuration.setUserPassword(file.getProperty("password"));
        // parseBoolean gives false for an absent key or any value other than "true" in any case,
        // so secret storage is off unless asked for.
        DBPProject project = new DBPProject(Boolean.parseBoolean(file.getProperty("secret-storage")));
        DBWorkbench.getPlatform().getWorkspace().setActiveProject(project);
        Map<String, String> driverParameters = new HashMap<>();
        // First pass, by key prefix. "auth.iam.region" becomes auth property "iam.region", and
        // "driver.x" becomes driver parameter "x". "profile.<id>.model" creates profile <id>.
        // Every profile must exist before the second pass looks it up, because Properties gives no
        // key order.
        for (String key : file.stringPropertyNames()) {
            String value = file.getProperty(key);
            if (key.startsWith("auth.")) {
                configuration.setAuthProperty(key.substring(5), value);
            } else if (key.startsWith("driver.")) {
                driverParameters.put(key.substring(7), value);
            } else if (key.startsWith("profile.") && key.endsWith(".model")) {
                // Strips the 8-character "profile." and the 6-character ".model". For
                // "profile.aws.model" (17 chars) substring(8, 11) gives "aws".
                String profileId = key.substring(8, key.length() - 6);
                project.getDataSourceRegistry().addAuthProfile(new DBAAuthProfile(profileId, project, new DBPAuthModelDescriptor(createModel(value))));
            }
        }
        // Second pass, for profile settings. A limit of 3 keeps the dots in the setting name, so
        // "profile.aws.auth.iam.region" splits into "profile", "aws" and "auth.iam.region". Keys
        // with fewer than three parts, other prefixes, or unknown profile ids are skipped.
        for (String key : file.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            DBAAuthProfile profile = parts.length < 3 ? null : project.getDataSourceRegistry().getAuthProfile(parts[1]);
            if (!parts[0].equals("profile") || profile == null) {
                continue;
            }
            String value = file.getProperty(key);
            // Branch order matters. auth.* and save-password always go on the profile. With secret
            // storage on, every other setting except model, user and password included, is stored
            // as secret "<id>.<setting>", e.g. "aws.user". Only without secret storage do user and
            // password land on the profile itself.
            if (parts[2].startsWith("auth.")) {
                profile.getProperties().put(parts[2].substring(5), value);
            } else if (parts[2].equals("save-password")) {
                profile.setSavePassword(Boolean.parseBoolean(value));
            } else if (project.isUseSecretStorage() && !parts[2].equals("model")) {
                project.getSecretController().setSecret(parts[1] + "." + parts[2], value);
            } else if (parts[2].equals("user")) {
                profile.setUserName(value);
            } else if (parts[2].equals("password")) {
                profile.setUserPassword(value);
            }
        }

        // A class that cannot be found or lacks a public no-argument constructor fails here. The
        // exception is reported by main.
        DBAAuthModel<DBAAuthCredentials> model = createModel(file.getProperty("model"));
        // A missing driver key gives driver id "", not null.
        DBPDataSourceContainer container = new DBPDataSourceContainer(new DBPDriver(file.getProperty("driver", ""), driverParameters), configuration, project);
        DBRProgressMonitor monitor = new DBRProgressMonitor();
        // With refresh=true, the credentials loaded from the configuration are refreshed before
        // authentication starts.
        if (Boolean.parseBoolean(file.getProperty("refresh"))) {
            model.refreshCredentials(monitor, container, configuration, model.loadCredentials(container, configuration));
        }
        Properties connProperties = new Properties();
        model.initAuthentication(monitor, new DBPDataSource(container), configuration, connProperties);
        // The TreeMap copy sorts the keys so the output order is stable.
        new TreeMap<>(connProperties).forEach((key, value) -> System.out.println(key + "=" + value));
        if (model instanceof DBPDataSourceURLProvider) {
            String url = ((DBPDataSourceURLProvider) model).getConnectionURL(container.getDriver(), configuration);
            // A URL-providing model may still return null, and then no url line is printed.
            if (url != null) {
                System.out.println("url=" + url);
            }
        }
        // Only reached when initAuthentication and printing succeeded; a thrown exception skips
        // it.
        model.endAuthentication(container, configuration, connProperties);
    }

    /**
     * The runtime cast checks only DBAAuthModel, so a class not implementing it throws
     * ClassCastException here. The type argument is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static DBAAuthModel<DBAAuthCredentials> createModel(String className) throws ReflectiveOperationException {
        return (DBAAuthModel<DBAAuthCredentials>) Class.forName(className).getConstructor().newInstance();
    }
}
