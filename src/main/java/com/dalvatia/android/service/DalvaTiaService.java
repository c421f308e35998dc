package com.dalvatia.android.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dalvatia.android.R;

import java.net.InetAddress;

import vpnclient.VpnClient;

/**
 * VPN service that runs at most one tunnel, on its own thread. All fields are read and written
 * under lock, and status goes out as package-local broadcasts.
 */
public class DalvaTiaService extends VpnService {
    /**
     * The class name is the broadcast action and the prefix of every extra. "<name>.CMD" carries
     * the command number, and "<name>.N.CMD" carries command N's value.
     */
    private static final String EXTRA = DalvaTiaService.class.getName();

    private final Object lock = new Object();
    // The client of the running tunnel; null when there is none.
    private VpnClient client;
    private int status;
    private boolean vip;
    private boolean stopRequested;
    private boolean authFailed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are 0 start, 1 stop and 2 query status. An intent without the extra counts as
        // start.
        int cmd = intent.getIntExtra(EXTRA + ".CMD", 0);
        synchronized (lock) {
            if (cmd == 0) {
                if (client != null) {
                    sendStatus(R.string.already_running);
                } else {
                    startTunnel(intent.getStringArrayExtra(EXTRA + ".PARAMS"),
                            intent.getStringExtra(EXTRA + ".USERNAME"),
                            intent.getStringExtra(EXTRA + ".PASSWORD"),
                            intent.getIntExtra(EXTRA + ".IDX", 0));
                }
            } else if (cmd == 1) {
                report(R.string.wait);
                if (client != null) {
                    // disconnected follows when the tunnel thread ends.
                    stopRequested = true;
                    client.stop();
                } else {
                    sendStatus(R.string.disconnected);
                }
            } else if (cmd == 2) {
                // A query answers with the last status reported, or not_started when no tunnel
                // exists.
                sendStatus(client != null ? status : R.string.not_started);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        synchronized (lock) {
            // Ends without a stop command, so the tunnel's end also asks for RECREATE.
            if (client != null) {
                client.stop();
            }
        }
        super.onRevoke();
    }

    /**
     * Called with lock held. Setting client before the thread starts makes a second start report
     * already_running.
     */
    private void startTunnel(final String[] argv, final String username, final String password, final int index) {
        final VpnClient tunnelClient = new VpnClient();
        client = tunnelClient;
        vip = false;
        stopRequested = false;
        authFailed = false;
        report(R.string.connecting);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParcelFileDescriptor tun = null;
                try {
                    // All IPv4 traffic is routed into the tun. establish() returns null when the
                    // app is not prepared, and then the client never runs.
                    tun = new Builder()
                            .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                            .setSession(getApplicationInfo().loadLabel(getPackageManager()).toString())
                            .establish();
                    if (tun != null) {
                        tunnelClient.run(argv, username, password, index, tun.getFileDescriptor(), listener);
                    }
                } catch (Exception e) {
                    Log.e("DALVATIA", "", e);
                } finally {
                    if (tun != null) {
                        try {
                            tun.close();
                        } catch (Exception e) {
                            Log.e("DALVATIA", "", e);
                        }
                    }
                    // tunnelEnded is told whether the client got a tun, so a failed establish()
                    // never asks for RECREATE.
                    tunnelEnded(tun != null);
                }
            }
        }, "DalvaTiaTunnel").start();
    }

    private final VpnClient.Listener listener = new VpnClient.Listener() {
        @Override
        public void onUp(int serverIndex, boolean vipLogin) {
            synchronized (lock) {
                // After a stop request, a late onUp must not put connected back over wait.
                if (stopRequested) return;
                vip = vipLogin;
                report(R.string.connected);
                // The server index travels in the ".0.CMD" extra next to SET_INDEX.
                sendBroadcast(broadcast(6).putExtra(EXTRA + ".6.CMD", "SET_INDEX")
                        .putExtra(EXTRA + ".0.CMD", String.valueOf(serverIndex)));
            }
        }

        @Override
        public void onAuthFailed() {
            synchronized (lock) {
                authFailed = true;
            }
        }

        @Override
        public void onReconnecting() {
            lost(R.string.reconnecting);
        }

        @Override
        public void onUnreachable() {
            lost(R.string.trouble_connecting);
        }

        private void lost(int text) {
            synchronized (lock) {
                if (stopRequested) return;
                vip = false;
                report(text);
            }
        }
    };

    private void tunnelEnded(boolean clientRan) {
        synchronized (lock) {
            // client is cleared before any broadcast, so these carry VIP "0".
            client = null;
            vip = false;
            sendStatus(R.string.disconnected);
            // The failed login goes after disconnected, so the activity may start a new tunnel at once.
            if (authFailed) {
                sendBroadcast(broadcast(5).putExtra(EXTRA + ".5.CMD", getString(R.string.failed_authentication)));
            } else if (clientRan && !stopRequested) {
                sendBroadcast(broadcast(6).putExtra(EXTRA + ".6.CMD", "RECREATE"));
            }
        }
    }

    private void report(int text) {
        // Only report changes the status that command 2 returns. sendStatus alone does not.
        status = text;
        sendStatus(text);
    }

    private void sendStatus(int text) {
        sendBroadcast(broadcast(4).putExtra(EXTRA + ".4.CMD", getString(text)));
    }

    /**
     * Every broadcast is restricted to this package. ".7.CMD" is "1" only while a tunnel exists
     * and its last onUp had vipLogin.
     */
    private Intent broadcast(int cmd) {
        return new Intent(EXTRA).setPackage(getPackageName())
                .putExtra(EXTRA + ".CMD", cmd)
                .putExtra(EXTRA + ".7.CMD", client != null && vip ? "1" : "0");
    }
}
