/*
 * Registry that holds credential providers, picks the active one, remembers the choice, and lets
 * callers look providers up by id.
 */
package com.dalvatia.android.util.credential;

public interface CredentialProviderManager {
    void registerProvider(CredentialProvider credentialProvider);
    CredentialProvider chooseBestProvider();
    CredentialProvider getCurrent();
    <T> T getById(int id);
    boolean getCurrentVipState();
    void checkReset();
    CredentialProvider getIfHasOtherVipProvider();
}
