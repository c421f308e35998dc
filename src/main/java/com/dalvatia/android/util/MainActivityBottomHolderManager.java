/*
 * Shows the "new version" notice and its link on the main screen; tapping the link runs the given
 * upgrade runnable.
 */
package com.dalvatia.android.util;

import android.view.View;
import android.widget.TextView;

import com.dalvatia.android.R;
import com.dalvatia.android.activity.MainActivity;

public class MainActivityBottomHolderManager {
    private final MainActivity mainActivity;

    public MainActivityBottomHolderManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Each call replaces the link's click listener, so only the most recent runnable runs on a
     * tap.
     */
    public void showUpgrade(final Runnable upgradeProcessRunnable) {
        TextView versionAvailable = mainActivity.findViewById(R.id.version_available);
        TextView versionAvailableLink = mainActivity.findViewById(R.id.version_available_link);

        versionAvailable.setVisibility(View.VISIBLE);
        versionAvailableLink.setVisibility(View.VISIBLE);
        versionAvailableLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeProcessRunnable.run();
            }
        });
    }
}
