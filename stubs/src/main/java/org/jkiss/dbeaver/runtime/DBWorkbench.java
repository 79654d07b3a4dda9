// Stand-in for the host application's API (see README): the platform (temp folders, workspace) and its console UI.
package org.jkiss.dbeaver.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPAuthInfo;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class DBWorkbench {

    private static final Platform platform = new Platform();
    private static final PlatformUI platformUI = new PlatformUI();

    public static Platform getPlatform() {
        return platform;
    }

    public static PlatformUI getPlatformUI() {
        return platformUI;
    }

    public static class Platform {
        private final Workspace workspace = new Workspace();

        public Path getTempFolder(DBRProgressMonitor monitor, String name) throws IOException {
            return Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "security-plugins", name));
        }

        public Workspace getWorkspace() {
            return workspace;
        }
    }

    public static class Workspace {
        private DBPProject activeProject;

        public DBPProject getActiveProject() {
            return activeProject;
        }

        public void setActiveProject(DBPProject activeProject) {
            this.activeProject = activeProject;
        }
    }

    public static class PlatformUI {
        /**
         * Asks on the console; gives null when nothing is answered.
         */
        public DBPAuthInfo promptUserCredentials(String prompt, String userNameLabel, String userName, String passwordLabel, String userPassword, boolean passwordOnly, boolean showSavePassword) throws IOException {
            // The prefilled name and password and the passwordOnly and showSavePassword flags are
            // ignored, and both fields are asked on the console. The host shows a dialog with them
            // instead.
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            System.err.println(prompt);
            System.err.print(userNameLabel + ": ");
            String newUserName = reader.readLine();
            System.err.print(passwordLabel + ": ");
            String newPassword = reader.readLine();
            if (CommonUtils.isEmpty(newUserName) && CommonUtils.isEmpty(newPassword)) {
                return null;
            }
            return new DBPAuthInfo(newUserName, newPassword);
        }
    }
}
