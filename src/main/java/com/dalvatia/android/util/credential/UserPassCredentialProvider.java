/*
 * Provider that uses a username and password typed in by the user, read from preferences. It
 * provides only while a stored preference enables it, because provide does nothing. With id 0 it
 * comes first in the manager's order, so whenever it is enabled it wins over every other provider.
 */
package com.dalvatia.android.util.credential;

import com.dalvatia.android.R;
import com.dalvatia.android.util.SharedPreferencesCreator;

public class UserPassCredentialProvider extends AbstractCredentialProvider {
    /**
     * As the lowest shown id, this provider is checked first by chooseBestProvider and
     * getIfHasOtherVipProvider.
     */
    private static final int ID = 0;

    final SharedPreferencesCreator sharedPreferencesCreator;

    public UserPassCredentialProvider(CredentialProviderManager credentialProviderManager,
                                      SharedPreferencesCreator sharedPreferencesCreator) {
        super(credentialProviderManager);

        this.sharedPreferencesCreator = sharedPreferencesCreator;
    }

    @Override
    public String getUsername() {
        // Returns null if no username has been stored.
        return sharedPreferencesCreator.getString(R.string.preference_key_username, null);
    }

    @Override
    public String getPassword() {
        // Returns null if no password has been stored.
        return sharedPreferencesCreator.getString(R.string.preference_key_password, null);
    }

    @Override
    public void provide() {

    }

    @Override
    public boolean isProviding() {
        // This preference is the only thing that makes the provider active; nothing in this class
        // sets it.
        return sharedPreferencesCreator.getBoolean(R.string.preference_key_use_user_pass, false);
    }

    @Override
    public boolean isVip() {
        return true;
    }

    @Override
    public String getOrCreateUserId() {
        // The user id is the same stored username, and is null when none is stored.
        return sharedPreferencesCreator.getString(R.string.preference_key_username, null);
    }

    @Override
    public void checkReset() {

    }

    @Override
    public int getId() {
        return ID;
    }
}
