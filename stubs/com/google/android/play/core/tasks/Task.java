// Stand-in for Play Core's Task: completed by the stand-in store on the main thread. The store's
// tasks never fail, so failure listeners are never called.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private boolean complete;
    private T result;

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (complete) {
            listener.onSuccess(result);
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    /**
     * The listener is dropped. Play Core calls it when the task fails.
     */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public void setResult(T result) {
        this.result = result;
        complete = true;
        for (OnSuccessListener<? super T> listener : successListeners) {
            listener.onSuccess(result);
        }
        successListeners.clear();
    }
}
