// Stand-in launcher (see README): starts Apache Kerby's own KDC on a local port for the Kerberos
// models, with a realm, one principal with a password, its keytab and a krb5.conf.
package stubs;

import java.io.File;
import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class LocalKdc {

    /**
     * Arguments: a work folder, the realm, a principal, its password, and a port (a free one when
     * left out). Writes krb5.conf and the principal's keytab into the work folder.
     */
    public static void main(String[] args) throws Exception {
        File workDir = new File(args[0]);
        SimpleKdcServer kdc = start(workDir, args[1], args.length > 4 ? Integer.parseInt(args[4]) : 0);
        kdc.createPrincipal(args[2], args[3]);
        File keytab = new File(workDir, args[2] + ".keytab");
        kdc.exportPrincipal(args[2], keytab);
        System.out.println("KDC of realm " + args[1] + " on localhost:" + kdc.getKdcSetting().getKdcTcpPort());
        System.out.println("krb5.conf: " + new File(workDir, "krb5.conf").getAbsolutePath());
        System.out.println("keytab: " + keytab.getAbsolutePath());
    }

    /**
     * The KDC answers on one port over TCP and UDP; init writes its krb5.conf into the work folder.
     */
    public static SimpleKdcServer start(File workDir, String realm, int port) throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        workDir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(workDir);
        kdc.setKdcRealm(realm);
        kdc.setKdcHost("localhost");
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.start();
        return kdc;
    }
}
