/*
 * Fallback provider with fixed placeholder credentials. It is always providing and VIP, and its id
 * of 3 is the highest shown, so the manager picks it only when no lower-id provider is providing.
 */
package com.dalvatia.android.util.credential;

public class DefaultCredentialProviderImpl extends AbstractCredentialProvider {
    private static final int ID = 3;

    public DefaultCredentialProviderImpl(CredentialProviderManager credentialProviderManager) {
        super(credentialProviderManager);
    }

    @Override
    public String getUsername() {
        return "DEFAULT_USERNAME_PLACEHOLDER";
    }

    @Override
    public String getPassword() {
        return "DEFAULT_PASSWORD_PLACEHOLDER";
    }

    @Override
    public void provide() {

    }

    @Override
    public boolean isProviding() {
        return true;
    }

    @Override
    public boolean isVip() {
        return true;
    }

    @Override
    public String getOrCreateUserId() {
        // The user id is the placeholder username.
        return getUsername();
    }

    @Override
    public void checkReset() {

    }

    @Override
    public int getId() {
        return ID;
    }
}
