/*
 * Checks UpdateManager's mandatory-update rule against the stub update manager. Also checks that
 * ResourceUtils.loadResource copies a raw resource into filesDir and refreshes it after 30 days.
 */
package com.dalvatia.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvatia.android.R;
import com.dalvatia.android.activity.BaseCompatActivity;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndResourceRulesTest {
    @After
    public void tearDown() {
        // The available version code is static in the stub, so it is reset for other tests.
        AppUpdateManagerFactory.setAvailableVersionCodeForTest(0);
    }

    /** Only a newer even version code (installed: 1) counts as a mandatory update. */
    @Test
    public void onlyNewerEvenVersionIsMandatory() {
        BaseCompatActivity activity = Robolectric.buildActivity(BaseCompatActivity.class).setup().get();
        // Offered codes paired with expected results: 4 is newer and even, 3 is newer but odd, and
        // 0 is not newer than the installed 1.
        long[] offered = {4, 3, 0};
        boolean[] mandatory = {true, false, false};
        for (int i = 0; i < offered.length; i++) {
            AppUpdateManagerFactory.setAvailableVersionCodeForTest(offered[i]);
            // A fresh UpdateManager is made each pass, so one check's result cannot carry into the
            // next.
            UpdateManager updateManager = new UpdateManager();
            updateManager.checkForUpdate(activity, 2, null, null, null);
            // Idling delivers the update info before the result is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mandatory[i], updateManager.receivedForceUpdate());
        }
    }

    /** The raw resource is copied to filesDir, a fresh copy is kept, one older than 30 days is copied again. */
    @Test
    public void loadResourceCopiesAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] raw = app.getResources().openRawResource(R.raw.ca_chain_cert).readAllBytes();
        File file = ResourceUtils.loadResource(app, R.raw.ca_chain_cert, "ca.pem");
        assertEquals(new File(app.getFilesDir(), "ca.pem"), file);
        assertArrayEquals(raw, Files.readAllBytes(file.toPath()));
        // Overwriting the copy shows that a fresh file is kept rather than copied again.
        Files.write(file.toPath(), "changed".getBytes());
        ResourceUtils.loadResource(app, R.raw.ca_chain_cert, "ca.pem");
        assertEquals("changed", new String(Files.readAllBytes(file.toPath())));
        // 31L keeps the product in long: 31 * 24 * 3600 * 1000 is 2,678,400,000 ms, above int's
        // maximum. That age is past 30 days, so the next load copies the file again.
        file.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        ResourceUtils.loadResource(app, R.raw.ca_chain_cert, "ca.pem");
        assertArrayEquals(raw, Files.readAllBytes(file.toPath()));
    }
}
