package com.dalvatia.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Result dialog with a title, a message and an OK button that runs the given action.
 */
public class ResultAlertFragment extends DialogFragment {
    private final int messageId;
    private final int titleId;
    private final Runnable onOk;

    /**
     * messageId and titleId are string resource ids. onOk must not be null, because it runs on OK
     * before the dialog dismisses itself.
     */
    public ResultAlertFragment(int messageId, int titleId, Runnable onOk) {
        this.messageId = messageId;
        this.titleId = titleId;
        this.onOk = onOk;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.run();
                    }
                })
                .create();
    }
}
