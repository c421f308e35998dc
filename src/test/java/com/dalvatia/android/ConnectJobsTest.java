package com.dalvatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvatia.android.activity.AppFirstTimeActivity;
import com.dalvatia.android.activity.MainActivity;
import com.dalvatia.android.activity.NavigationActivity;
import com.dalvatia.android.service.DalvaTiaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the real service and tunnel thread under AppHost. ShadowVpnBuilder supplies a pipe in place
 * of the tun device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowVpnBuilder.class)
public class ConnectJobsTest {
    private static final String X = DalvaTiaService.class.getName();
    private AppHost host;
    private MainActivity main;

    /**
     * Stops any running tunnel, so its thread does not outlive the test.
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Consent is stored first, so launch skips the consent screen. 16 s of looper time then passes
     * the splash to reach MainActivity.
     */
    private void start() {
        host = new AppHost();
        host.giveConsent();
        host.launch();
        host.advance(Duration.ofSeconds(16));
        main = (MainActivity) host.front();
    }

    private String s(int res) {
        return host.app.getString(res);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void put(int key, boolean value) {
        host.prefs().edit().putBoolean(s(key), value).commit();
    }

    /** Sends a broadcast as the service does: cmd, then pairs of extra number and value. */
    private void send(int cmd, String... extras) {
        Intent intent = new Intent(X).setPackage(AppHost.PACKAGE).putExtra(X + ".CMD", cmd);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + "." + extras[i] + ".CMD", extras[i + 1]);
        }
        host.app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the app's receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Connect with VPN consent already given and takes the start intent before the host runs it. */
    private Intent startIntent() {
        // With consent given, Connect starts the service directly. Taking the start intent out of
        // the queue keeps the host from running it.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.connect_btn).performClick();
        return shadowOf(host.app).getNextStartedService();
    }

    /** Consent screen first, accept stores the versioned key and opens the main screen; next launch goes straight there. */
    @Test
    public void launchAndConsent() {
        host = new AppHost();
        assertTrue(host.launch() instanceof AppFirstTimeActivity);
        host.tap("accept_btn");
        assertTrue(host.prefs().getBoolean(s(R.string.preference_key_privacy_policy_accepted)
                + s(R.string.privacy_policy_version), false));
        assertTrue(host.front() instanceof MainActivity);
        // Consent is now stored, so the next launch skips the consent screen.
        assertTrue(host.launch() instanceof MainActivity);
    }

    /** A debuggable build exits at once. */
    @Test
    public void debuggableBuildExits() {
        host = new AppHost();
        host.giveConsent();
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable build finishes its activity, and launch() returns null with nothing left
        // in the stack.
        assertNull(host.launch());
        host.app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Connect runs the tunnel and shows Connected, Stop and the VIP views; a second tap stops it. */
    @Test
    public void connectAndDisconnect() {
        start();
        assertEquals(s(R.string.connect), text(R.id.connect_btn));
        host.tap("connect_btn");
        assertEquals(s(R.string.connected), text(R.id.status_text));
        assertEquals(s(R.string.stop), text(R.id.connect_btn));
        assertEquals(View.VISIBLE, main.findViewById(R.id.star1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_status).getVisibility());
        host.tap("connect_btn");
        assertEquals(s(R.string.disconnected), text(R.id.status_text));
        assertEquals(s(R.string.connect), text(R.id.connect_btn));
    }

    /** A tunnel stopped while the main screen was hidden shows up as not started when it resumes. */
    @Test
    public void statusOnResume() {
        start();
        host.tap("connect_btn");
        // With settings in front and the main screen hidden, the stop's broadcasts do not change
        // the status shown. Resuming the main screen shows not_started.
        host.tap("toolbarBtn");
        host.close();
        assertEquals(s(R.string.connected), text(R.id.status_text));
        host.front().finish();
        host.settle();
        assertEquals(s(R.string.not_started), text(R.id.status_text));
        assertEquals(s(R.string.connect), text(R.id.connect_btn));
    }

    /** A rejected own login with keep alive off gives back Connect; with keep alive on it restarts with the provider then chosen. */
    @Test
    public void failedAuthentication() {
        start();
        put(R.string.preference_key_keep_alive, false);
        put(R.string.preference_key_use_user_pass, true);
        // The empty username with own credentials on ends in failed_authentication, and keep alive
        // off leaves Connect.
        host.prefs().edit().putString(s(R.string.preference_key_username), "")
                .putString(s(R.string.preference_key_password), "pw").commit();
        host.tap("connect_btn");
        assertEquals(s(R.string.failed_authentication), text(R.id.status_text));
        assertEquals(s(R.string.connect), text(R.id.connect_btn));

        put(R.string.preference_key_keep_alive, true);
        put(R.string.preference_key_use_user_pass, false);
        // Broadcast 5 with keep alive on shows Cancel while a new start is pending. Settling runs
        // that start.
        send(5, "5", s(R.string.failed_authentication));
        assertEquals(s(R.string.cancel), text(R.id.connect_btn));
        host.settle();
        assertEquals(s(R.string.connected), text(R.id.status_text));
        assertEquals(s(R.string.stop), text(R.id.connect_btn));
    }

    /** SET_INDEX is stored and sent by the next start; RECREATE restarts only with keep alive on; reconnecting offline says so. */
    @Test
    public void serviceRequests() {
        start();
        send(6, "6", "SET_INDEX", "0", "3");
        assertEquals(3, host.prefs().getInt(s(R.string.preference_key_dr_index), 0));
        // The index stored from SET_INDEX is what the next start carries as IDX.
        assertEquals(3, startIntent().getIntExtra(X + ".IDX", -1));

        put(R.string.preference_key_keep_alive, false);
        host.tap("connect_btn");
        assertEquals(s(R.string.connected), text(R.id.status_text));
        // onRevoke ends the tunnel without a stop, so RECREATE follows. With keep alive off the
        // screen goes back to Connect, and with it on the tunnel reconnects.
        host.service().onRevoke();
        host.settle();
        assertEquals(s(R.string.disconnected), text(R.id.status_text));
        assertEquals(s(R.string.connect), text(R.id.connect_btn));

        put(R.string.preference_key_keep_alive, true);
        host.tap("connect_btn");
        host.service().onRevoke();
        host.settle();
        assertEquals(s(R.string.connected), text(R.id.status_text));

        send(4, "4", s(R.string.reconnecting));
        assertEquals(s(R.string.reconnecting), text(R.id.status_text));
        assertEquals(s(R.string.cancel), text(R.id.connect_btn));
        // With no active network, a reconnecting status is shown as internet_connection_lost.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(4, "4", s(R.string.reconnecting));
        assertEquals(s(R.string.internet_connection_lost), text(R.id.status_text));
    }

    /** The start carries own credentials (provider 0) or else the default's (3), and the argv's CA file and retry. */
    @Test
    public void credentialsAndParams() {
        start();
        SharedPreferences prefs = host.prefs();
        put(R.string.preference_key_use_user_pass, true);
        prefs.edit().putString(s(R.string.preference_key_username), "alice")
                .putString(s(R.string.preference_key_password), "secret").commit();
        Intent intent = startIntent();
        assertEquals("alice", intent.getStringExtra(X + ".USERNAME"));
        assertEquals("secret", intent.getStringExtra(X + ".PASSWORD"));
        // credential_provider_manager_vip_state is 0 for own credentials and 3 for the default
        // ones.
        assertEquals(0, prefs.getInt(s(R.string.credential_provider_manager_vip_state), -1));
        List<String> argv = Arrays.asList(intent.getStringArrayExtra(X + ".PARAMS"));
        // The file after -t exists and is non-empty. -r is -1 unless retry is turned off, and then
        // it is 0.
        assertTrue(new File(argv.get(argv.indexOf("-t") + 1)).length() > 0);
        assertEquals("-1", argv.get(argv.indexOf("-r") + 1));

        put(R.string.preference_key_use_user_pass, false);
        put(R.string.preference_key_retry, false);
        intent = startIntent();
        assertEquals("DEFAULT_USERNAME_PLACEHOLDER", intent.getStringExtra(X + ".USERNAME"));
        assertEquals("DEFAULT_PASSWORD_PLACEHOLDER", intent.getStringExtra(X + ".PASSWORD"));
        assertEquals(3, prefs.getInt(s(R.string.credential_provider_manager_vip_state), -1));
        argv = Arrays.asList(intent.getStringArrayExtra(X + ".PARAMS"));
        assertEquals("0", argv.get(argv.indexOf("-r") + 1));
    }

    /** Toolbar button and action_menu open the settings, which write the defaults the code reads. */
    @Test
    public void navigationAndSettings() {
        start();
        host.tap("toolbarBtn");
        assertTrue(host.front() instanceof NavigationActivity);
        SharedPreferences prefs = host.prefs();
        // Opening settings writes the XML defaults: keep alive and retry on, own credentials off.
        assertTrue(prefs.getBoolean(s(R.string.preference_key_keep_alive), false));
        assertTrue(prefs.getBoolean(s(R.string.preference_key_retry), false));
        assertFalse(prefs.getBoolean(s(R.string.preference_key_use_user_pass), true));
        host.front().finish();
        host.settle();
        // true means the main screen handled action_menu by opening the settings.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu)));
        host.settle();
        assertTrue(host.front() instanceof NavigationActivity);
    }
}
