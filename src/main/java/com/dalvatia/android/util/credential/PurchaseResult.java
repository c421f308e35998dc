/*
 * Outcome of a purchase update: (true, true) granted, (true, false) still pending, and (false,
 * false) failed or cancelled.
 */
package com.dalvatia.android.util.credential;

public class PurchaseResult {
    final boolean state;
    final boolean completed;

    public PurchaseResult(boolean state, boolean completed) {
        this.state = state;
        this.completed = completed;
    }

    public boolean isState() {
        return state;
    }

    public boolean isCompleted() {
        return completed;
    }
}
