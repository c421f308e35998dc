/*
 * Holds providers in a TreeMap keyed by id, so every scan visits them in ascending id order, and
 * that order sets priority. chooseBestProvider returns the first provider that is providing and
 * persists its id; getCurrent later reads that id back from preferences. checkReset passes the
 * expiry check on to every provider, and should run before choosing so that expired rewards are
 * not picked.
 */
package com.dalvatia.android.util.credential;

import com.dalvatia.android.R;
import com.dalvatia.android.util.SharedPreferencesCreator;

import java.util.Map;
import java.util.TreeMap;

public class CredentialProviderManagerImpl implements CredentialProviderManager {
    /**
     * Registering a second provider with the same id replaces the first one.
     */
    private Map<Integer, CredentialProvider> credentialProviders = new TreeMap<>();
    private final SharedPreferencesCreator sharedPreferencesCreator;

    public CredentialProviderManagerImpl(SharedPreferencesCreator sharedPreferencesCreator) {
        this.sharedPreferencesCreator = sharedPreferencesCreator;
    }

    @Override
    public void registerProvider(CredentialProvider credentialProvider) {
        credentialProviders.put(credentialProvider.getId(), credentialProvider);
    }

    @Override
    public CredentialProvider chooseBestProvider() {
        // With the shown ids, user/pass (0) wins over Google Play (1), then AdMob (2), then
        // default (3). For example, if user/pass is off and both Google Play and AdMob are
        // providing, Google Play is returned. The default provider always provides, so the
        // exception is reached only if no providing provider is registered.
        for (Map.Entry<Integer, CredentialProvider> entry: credentialProviders.entrySet()) {
            if (entry.getValue().isProviding()) {
                // Persists the chosen id so getCurrent can return it later, including in a new
                // session.
                sharedPreferencesCreator.createInt(R.string.credential_provider_manager_vip_state, entry.getValue().getId());
                return entry.getValue();
            }
        }

        throw new IllegalStateException("Credential provider is not found");
    }

    @Override
    public boolean getCurrentVipState() {
        boolean ret = false;
        CredentialProvider credentialProvider = getCurrent();
        // getCurrent returns null when no id is stored or the stored id is not registered; both
        // cases yield false.
        ret = credentialProvider != null ? credentialProvider.isVip() : false;

        return ret;
    }

    @Override
    public void checkReset() {
        for (CredentialProvider provider: credentialProviders.values()) {
            provider.checkReset();
        }
    }

    @Override
    public <T> T getById(int id) {
        // The cast is unchecked, so a caller that expects the wrong type gets a ClassCastException
        // where it assigns the result. An unknown id returns null.
        return (T) credentialProviders.get(id);
    }

    @Override
    public CredentialProvider getIfHasOtherVipProvider() {
        CredentialProvider ret = null;

        // Uses the same ascending-id scan as chooseBestProvider but persists nothing, and returns
        // null if no providing VIP provider exists.
        for (Map.Entry<Integer, CredentialProvider> entry: credentialProviders.entrySet()) {
            if (entry.getValue().isProviding()) {
                if (entry.getValue().isVip()) {
                    ret = entry.getValue();
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public CredentialProvider getCurrent() {
        // -1 is the default when nothing has been chosen yet, and no provider is registered under
        // -1, so the lookup returns null.
        int id = sharedPreferencesCreator.getInt(R.string.credential_provider_manager_vip_state, -1);
        CredentialProvider credentialProvider = getById(id);
        return credentialProvider;
    }
}
