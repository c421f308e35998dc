// Stands in for the native VPN client that DalvaTiaService runs (the service's argv is its command
// line) and for the VPN server it logs in to; neither, nor a tun device, can be had here. It has
// only the calls the service makes and computes its events from its input.
// Test hook: VpnClient.dropLinkForTest() makes the stand-in server drop every link that is up.
package vpnclient;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

public class VpnClient {

    public interface Listener {
        // The link is up on this server index; vip tells whether the server accepted the login as VIP.
        void onUp(int serverIndex, boolean vip);

        // The server rejected the login; the client ends after this.
        void onAuthFailed();

        // A lost link or a failed attempt is being retried.
        void onReconnecting();

        // The server could not be reached.
        void onUnreachable();
    }

    private static final long RETRY_DELAY_MS = 500;
    private static final Object LOCK = new Object();
    private static int drops;

    private boolean stopped;

    // Test hook: the stand-in server drops the links that are up. A client run with "-r -1"
    // reports onReconnecting and comes back up; with "-r 0" it ends.
    public static void dropLinkForTest() {
        synchronized (LOCK) {
            drops++;
            LOCK.notifyAll();
        }
    }

    // Blocks until stop() is called or the client gives up. argv: "-i" interface, "-t" CA file,
    // "-d" n, "-r" retries (-1 forever, 0 never), flags -u -U -n.
    public void run(String[] argv, String username, String password, int serverIndex, FileDescriptor tun,
                    Listener listener) throws InterruptedException {
        String caFile = null;
        int retry = 0;
        for (int i = 1; i < argv.length; i++) {
            if ("-t".equals(argv[i])) {
                caFile = argv[++i];
            } else if ("-r".equals(argv[i])) {
                retry = Integer.parseInt(argv[++i]);
            } else if ("-i".equals(argv[i]) || "-d".equals(argv[i])) {
                i++;
            }
        }
        int retries = 0;
        while (true) {
            int link;
            synchronized (LOCK) {
                if (stopped) return;
                link = drops;
            }
            if (!trusted(caFile)) {
                // Without a CA certificate the server's identity can't be checked: no connection.
                listener.onUnreachable();
            } else if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                // The server rejects an empty login.
                listener.onAuthFailed();
                return;
            } else {
                // The server accepts any other login as VIP.
                listener.onUp(serverIndex, true);
                retries = 0;
                if (waitFor(link, 0)) return;
            }
            if (retry >= 0 && retries++ >= retry) return;
            listener.onReconnecting();
            if (waitFor(link, RETRY_DELAY_MS)) return;
        }
    }

    public void stop() {
        synchronized (LOCK) {
            stopped = true;
            LOCK.notifyAll();
        }
    }

    // Waits until stop() (returns true), or with millis 0 until the link is dropped, else until
    // millis have passed.
    private boolean waitFor(int link, long millis) throws InterruptedException {
        synchronized (LOCK) {
            long end = System.currentTimeMillis() + millis;
            while (!stopped) {
                long left = end - System.currentTimeMillis();
                if (millis == 0 ? drops != link : left <= 0) break;
                LOCK.wait(millis == 0 ? 0 : left);
            }
            return stopped;
        }
    }

    private static boolean trusted(String caFile) {
        try (InputStream in = new FileInputStream(caFile)) {
            CertificateFactory.getInstance("X.509").generateCertificate(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
