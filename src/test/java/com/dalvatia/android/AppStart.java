package com.dalvatia.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The start (README): launches the app as the launcher does, with Robolectric as its host, past
 * the splash; then taps the views named in -Dtaps (comma separated, in order), and prints the
 * screen's texts and writes target/screen.png after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowVpnBuilder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // 16 s of looper time, to get past the splash.
        host.advance(Duration.ofSeconds(16));
        show(host, "launched");
        String taps = System.getProperty("taps", "");
        // An unset or empty -Dtaps splits into one empty item, which is skipped.
        for (String tap : taps.split(",")) {
            if (!tap.trim().isEmpty()) {
                host.tap(tap.trim());
                host.advance(Duration.ofSeconds(3));
                show(host, "tapped " + tap.trim());
            }
        }
    }

    private void show(AppHost host, String step) throws Exception {
        System.out.println("== " + step + ": " + host.front().getClass().getSimpleName());
        for (String text : host.texts()) {
            System.out.println("   " + text);
        }
        for (android.content.Intent intent : host.outside) {
            System.out.println("   (sent to another app: " + intent + ")");
        }
        // Cleared so that each step prints only the intents sent since the previous one.
        host.outside.clear();
        // The same file is overwritten at each step, so it shows the last screen.
        host.screenshot(new File("target/screen.png"));
    }
}
