/*
 * Base class that makes every subclass instance register itself with the given manager as soon as
 * it is constructed.
 */
package com.dalvatia.android.util.credential;

abstract class AbstractCredentialProvider implements CredentialProvider {
    public AbstractCredentialProvider(CredentialProviderManager credentialProviderManager) {
        // getId is called here, before the subclass constructor body runs, so subclasses must
        // return their id without relying on their own instance fields; the shown subclasses
        // return a static constant.
        credentialProviderManager.registerProvider(this);
    }
}
