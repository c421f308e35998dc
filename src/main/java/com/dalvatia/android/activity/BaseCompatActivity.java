package com.dalvatia.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvatia.android.R;

public class BaseCompatActivity extends AppCompatActivity {

    /**
     * The View parameter lets a layout's android:onClick name this method.
     */
    public void shareApp(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.googleplay_share_url));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    public void rateOnClick(View view) {
        // The store URL that is shared is also opened by whichever app handles the view intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.googleplay_share_url))));
    }

    public void finishApp() {
        // finishAffinity closes this activity and those below it in the task.
        finishAffinity();
    }

    public boolean checkDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
