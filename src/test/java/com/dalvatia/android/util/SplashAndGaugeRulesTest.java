/*
 * Checks two rules on a plain Activity showing activity_main. InActivityAdsSplash removes its
 * overlay only after every registered group is done. ActivityUtils.gaugeAnimator swaps the speed
 * gauge's drawable only for requests it accepts. Idling the main looper lets the fade run.
 */
package com.dalvatia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dalvatia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashAndGaugeRulesTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView so that the layout inflates with AppTheme's
        // attributes.
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.activity_main);
    }

    /** A priority group waits for slot order, a plain one is done on its first report; fade when all are done. */
    @Test
    public void overlayFadesOnlyWhenAllGroupsAreDone() {
        InActivityAdsSplash splash = new InActivityAdsSplash(60000);
        // An array is used because the lambda can only capture an effectively final local.
        boolean[] faded = {false};
        splash.createOverlayViewWithAnim(activity, () -> faded[0] = true);
        // Banner registers two priority slots, and purchases registers one plain slot.
        splash.addForKey("banner", true);
        splash.addForKey("banner", true);
        splash.addForKey("purchases", false);
        // Banner slot 1 reports before slot 0, so it must wait; purchases is done with its single
        // report.
        splash.fadeoutOverlayView("banner", 1, true);
        splash.fadeoutOverlayView("purchases", 0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(faded[0]);
        assertNotNull(activity.findViewById(R.id.overlay_view));
        // Status 2 marks slot 1 as waiting for slot 0.
        assertEquals(2, splash.getStatusFor("banner", 1));

        // Slot 0's report gives status 1 and completes banner, the last open group, so the fade
        // runs.
        splash.fadeoutOverlayView("banner", 0, false);
        assertEquals(1, splash.getStatusFor("banner", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(faded[0]);
        assertNull(activity.findViewById(R.id.overlay_view));
    }

    /** A first *_to_start request and a repeat of the current animation are dropped; a new one replaces it. */
    @Test
    public void gaugeDropsFirstToStartAndRepeats() {
        ActivityUtils utils = new ActivityUtils();
        ImageView gauge = activity.findViewById(R.id.speed_gauge);
        Drawable initial = gauge.getDrawable();
        // Both first requests end in _to_start and are dropped, which leaves the same drawable
        // instance.
        utils.gaugeAnimator(activity, R.drawable.gauge_animated_vector_normal_to_start);
        utils.gaugeAnimator(activity, R.drawable.gauge_animated_vector_vip_to_start);
        assertSame(initial, gauge.getDrawable());
        utils.gaugeAnimator(activity, R.drawable.gauge_animated_vector_start_to_vip);
        Drawable vip = gauge.getDrawable();
        assertNotSame(initial, vip);
        // Repeating the current animation keeps its drawable. A different one, no longer the first
        // request, replaces it.
        utils.gaugeAnimator(activity, R.drawable.gauge_animated_vector_start_to_vip);
        assertSame(vip, gauge.getDrawable());
        utils.gaugeAnimator(activity, R.drawable.gauge_animated_vector_vip_to_start);
        assertNotSame(vip, gauge.getDrawable());
    }
}
