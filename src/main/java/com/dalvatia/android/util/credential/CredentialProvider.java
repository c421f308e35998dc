/*
 * Common contract for each credential source: its credentials, whether it currently grants access,
 * its id, and how it expires.
 */
package com.dalvatia.android.util.credential;

public interface CredentialProvider {
    String getUsername();
    String getPassword();
    String getOrCreateUserId();

    void provide();
    boolean isProviding();
    int getId();
    boolean isVip();
    void checkReset();
}
