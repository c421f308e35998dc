/*
 * Checks how CredentialProviderManagerImpl chooses among providers built over one preferences
 * store: which providing provider wins, and that the choice is stored as vip state. Also checks
 * the rewarded provider's four-hour expiry and its display wait. Each provider takes the manager
 * when built, and the tests rely on the manager then knowing it.
 */
package com.dalvatia.android.util.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvatia.android.R;
import com.dalvatia.android.util.SharedPreferencesCreatorImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferencesCreatorImpl prefs = new SharedPreferencesCreatorImpl(app);
    private final CredentialProviderManagerImpl manager = new CredentialProviderManagerImpl(prefs);
    private final UserPassCredentialProvider userPass = new UserPassCredentialProvider(manager, prefs);
    /**
     * The Play manager gets a callback that does nothing.
     */
    private final GooglePlaySubscriptionManagerImpl play = new GooglePlaySubscriptionManagerImpl(manager, app, prefs, r -> { });
    private final AdmobCredentialProvider admob = new AdmobCredentialProvider(manager, prefs, app);
    /**
     * The fallback is chosen whenever no other provider is providing.
     */
    private final DefaultCredentialProviderImpl fallback = new DefaultCredentialProviderImpl(manager);

    /** The first providing provider in id order is chosen and stored; getCurrent and the VIP provider follow. */
    @Test
    public void bestProviderInIdOrder() {
        assertChosen(fallback);
        // Each step makes one more provider start providing, and each new one outranks the last:
        // admob (id 2), then Play (id 1), then user/pass through its preference.
        admob.provide();
        assertChosen(admob);
        play.provide();
        assertChosen(play);
        prefs.createBoolean(R.string.preference_key_use_user_pass, true);
        assertChosen(userPass);
    }

    /**
     * Checks that the chosen provider, its stored id, getCurrent and getIfHasOtherVipProvider all
     * agree, including for the fallback.
     */
    private void assertChosen(CredentialProvider expected) {
        assertSame(expected, manager.chooseBestProvider());
        assertEquals(expected.getId(), prefs.getInt(R.string.credential_provider_manager_vip_state, -1));
        assertSame(expected, manager.getCurrent());
        assertSame(expected, manager.getIfHasOtherVipProvider());
    }

    /** Without any providing provider there is no VIP provider and chooseBestProvider throws. */
    @Test(expected = IllegalStateException.class)
    public void nothingProvidingThrows() {
        // A second manager over the same preferences holds only a user/pass provider, which is not
        // providing because its preference is unset.
        CredentialProviderManagerImpl empty = new CredentialProviderManagerImpl(prefs);
        new UserPassCredentialProvider(empty, prefs);
        assertNull(empty.getIfHasOtherVipProvider());
        // The test passes only if this throws IllegalStateException.
        empty.chooseBestProvider();
    }

    /** checkReset keeps a reward younger than 4 h, resets an older one; canDisplayAnother waits for the last display. */
    @Test
    public void rewardExpiresAfterFourHours() {
        long now = System.currentTimeMillis();
        // The timestamp is one minute younger than the reward's length, so checkReset keeps it.
        prefs.createLong(R.string.admob_credential_providing, now - AdmobCredentialProvider.REWARD_DURATION + 60000);
        manager.checkReset();
        assertTrue(admob.isProviding());
        assertSame(admob, manager.chooseBestProvider());
        // The timestamp is one second older than the reward's length, so checkReset clears it and
        // the fallback wins.
        prefs.createLong(R.string.admob_credential_providing, now - AdmobCredentialProvider.REWARD_DURATION - 1000);
        manager.checkReset();
        assertFalse(admob.isProviding());
        assertSame(fallback, manager.chooseBestProvider());
        assertTrue(admob.canDisplayAnother());
        admob.markDisplayed();
        assertTrue(prefs.getLong(R.string.admob_display_providing, -1) >= now);
        // A last display time one minute ahead makes canDisplayAnother false.
        prefs.createLong(R.string.admob_display_providing, System.currentTimeMillis() + 60000);
        assertFalse(admob.canDisplayAnother());
    }
}
