/*
 * Drives DalvaTiaService directly through onStartCommand and reads its answers back from the
 * broadcasts it sends. Every extra key starts with the service's class name. CMD 0, 1 and 2 are
 * start, stop and status. Each broadcast becomes "CMD:text", where 4 carries a status, 5 a login
 * failure and 6 SET_INDEX or RECREATE.
 */
package com.dalvatia.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalvatia.android.AppHost;
import com.dalvatia.android.R;
import com.dalvatia.android.util.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowVpnBuilder.class)
public class DalvaTiaServiceTest {
    private static final String X = DalvaTiaService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DalvaTiaService service = Robolectric.buildService(DalvaTiaService.class).create().get();
    /**
     * ResourceUtils copies the CA chain into filesDir, and its path is passed after -t.
     */
    private final String ca = ResourceUtils.loadResource(app, R.raw.ca_chain_cert, "ca.pem").getPath();

    @After
    public void tearDown() {
        // Stop is sent after each test so that no tunnel outlives it.
        service.onStartCommand(cmd(1), 0, 0);
    }

    private Intent cmd(int cmd) {
        return new Intent().putExtra(X + ".CMD", cmd);
    }

    private Intent start(String caFile, String username) {
        return cmd(0).putExtra(X + ".PARAMS", new String[] {"c", "-t", caFile, "-r", "0"})
                .putExtra(X + ".USERNAME", username).putExtra(X + ".PASSWORD", "p");
    }

    /**
     * Polls at most 250 times at 20 ms each, about 5 s, idling the main looper each time until
     * last appears. It rebuilds the list from every broadcast so far, not just those sent after
     * this call. It returns the list even if last never came, so the assertion fails instead of
     * the test hanging.
     */
    private List<String> send(Intent intent, String last) throws InterruptedException {
        service.onStartCommand(intent, 0, 0);
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 250 && !got.contains(last); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            got.clear();
            // Iterates a copy, so each pass reads one snapshot of the broadcasts.
            for (Intent b : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                int c = b.getIntExtra(X + ".CMD", 0);
                got.add(c + ":" + b.getStringExtra(X + "." + c + ".CMD"));
            }
        }
        return got;
    }

    /** With no tunnel: status is not_started, stop answers wait then disconnected. */
    @Test
    public void answersWithoutTunnel() throws Exception {
        send(cmd(2), "4:Not started");
        // The list is cumulative, so the status answer from the line above comes first.
        assertEquals(Arrays.asList("4:Not started", "4:Please wait", "4:Disconnected"), send(cmd(1), "4:Disconnected"));
    }

    /** A start while running answers already_running; status reports connected; stop asks no RECREATE. */
    @Test
    public void startWhileRunning() throws Exception {
        send(start(ca, "u"), "4:Connected");
        send(start(ca, "u"), "4:Already running");
        send(cmd(2), "4:Already running");
        // SET_INDEX appears once, right after Connected, and stop sends no RECREATE.
        assertEquals(Arrays.asList("4:Connecting", "4:Connected", "6:SET_INDEX", "4:Already running", "4:Connected",
                "4:Please wait", "4:Disconnected"), send(cmd(1), "4:Disconnected"));
    }

    /** A client that gives up asks RECREATE after disconnected; a failed login reports CMD 5 instead. */
    @Test
    public void tunnelEndingByItself() throws Exception {
        assertEquals(Arrays.asList("4:Connecting", "4:Trouble connecting", "4:Disconnected",
                "6:RECREATE"), send(start(app.getFilesDir() + "/none.pem", "u"), "6:RECREATE"));
        // Cleared so that the next list holds only this start's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        // An empty username fails login, which is reported under CMD 5 with no RECREATE.
        assertEquals(Arrays.asList("4:Connecting", "4:Disconnected", "5:Authentication failed"),
                send(start(ca, ""), "5:Authentication failed"));
    }
}
