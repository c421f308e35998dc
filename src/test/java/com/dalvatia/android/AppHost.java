package com.dalvatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import com.dalvatia.android.service.DalvaTiaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The host's part of running the app under Robolectric, as a phone's system does it: creates the
 * manifest's content provider, launches the launcher activity, starts the activities and the service
 * that the app asks for (handing later intents to the same service), answers the VPN consent screen
 * with RESULT_OK, and advances the main looper. Intents for other apps are kept in {@link #outside}.
 */
public class AppHost {
    public static final String PACKAGE = "com.dalvatia.android";

    /** Gives the tunnel its device: establish() has no tun device under Robolectric. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The read end of a fresh pipe gives the client a real descriptor to run on.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> outside = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private DalvaTiaService service;
    private int startId;

    public AppHost() {
        // Runs the androidx.startup initializers, as the manifest's provider does when the app
        // starts.
        Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The consent that AppFirstTimeActivity stores, as if given at an earlier launch. */
    public void giveConsent() {
        prefs().edit().putBoolean(app.getString(R.string.preference_key_privacy_policy_accepted)
                + app.getString(R.string.privacy_policy_version), true).commit();
    }

    /** Stops a running tunnel, as the user's Stop does, so that its thread ends with the test. */
    public void close() {
        if (service != null) {
            // Command 1 is stop. startId rises with each call, as the system numbers start
            // requests.
            service.onStartCommand(new Intent().putExtra(DalvaTiaService.class.getName() + ".CMD", 1), 0, ++startId);
            settle();
        }
    }

    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        // The first activity in this package that answers MAIN/LAUNCHER.
        intent.setClassName(PACKAGE, app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        startActivity(intent);
        settle();
        // null when the launched activity finished at once and nothing is left in the stack.
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public DalvaTiaService service() {
        return service;
    }

    /** Runs what the app asked for until nothing is left, giving the tunnel's thread time to report. */
    public void settle() {
        // Returns after 8 quiet rounds of 25 ms, at least 200 ms, with no work done and the tunnel
        // thread idle. Any work resets the count.
        for (int quiet = 0; quiet < 8; quiet++) {
            if (step() || tunnelWorking()) {
                quiet = 0;
            }
            sleep(25);
        }
    }

    /** True while the tunnel's thread is running code rather than waiting for its client. */
    private static boolean tunnelWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The name must match the thread name DalvaTiaService uses. WAITING and TIMED_WAITING
            // count as idle.
            if (thread.getName().equals("DalvaTiaTunnel")
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    public void advance(Duration duration) {
        // Runs the main-looper tasks that fall due within the duration, then settles what they
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    private boolean step() {
        boolean busy = false;
        shadowOf(Looper.getMainLooper()).idle();
        // busy is set in the update clause, so it becomes true only after an intent was taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                startActivity(intent);
            } else if (intent.filterEquals(VpnService.prepare(app))) {
                // The user allows the VPN; a phone then remembers the consent.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(front()).receiveResult(intent, Activity.RESULT_OK, null);
            } else {
                outside.add(intent);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            // One service instance serves every start, as the system keeps a started service
            // alive.
            if (service == null) {
                service = Robolectric.buildService(DalvaTiaService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        // Finished activities are destroyed from the top down, and the one beneath is restarted
        // and resumed.
        while (!stack.isEmpty() && front().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
            busy = true;
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view with this id name, or else the shown view with this text, and settles. */
    public void tap(String name) {
        // getIdentifier gives 0 for an unknown name, and then only the text match is tried. That
        // match ignores case, so "connect" finds "Connect".
        int id = app.getResources().getIdentifier(name, "id", PACKAGE);
        View view = null;
        for (View root : roots()) {
            view = id != 0 ? root.findViewById(id) : null;
            if (view == null) {
                view = findByText(root, name);
            }
            if (view != null) {
                break;
            }
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + name);
        }
        view.performClick();
        settle();
    }

    private View findByText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown dialog's window first, then the front activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The latest dialog may already be dismissed. Only a showing one is searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (front() != null) {
            roots.add(front().getWindow().getDecorView());
        }
        return roots;
    }

    /** The texts a user sees now: the shown dialog's, then the front activity's. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void screenshot(File file) throws IOException {
        // The dialog's window when one shows, or else the front activity's. This fails when
        // neither exists.
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
