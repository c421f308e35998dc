package com.dalvatia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvatia.android.R;
import com.dalvatia.android.util.SharedPreferencesCreator;
import com.dalvatia.android.util.SharedPreferencesCreatorImpl;

/**
 * Privacy-policy consent screen; accepting stores the consent for the current policy version.
 */
public class AppFirstTimeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_first_time);

        findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is the accepted-flag key joined with the policy version string, so a new
                // version string asks for consent again.
                SharedPreferencesCreator sharedPreferencesCreator = new SharedPreferencesCreatorImpl(AppFirstTimeActivity.this);
                sharedPreferencesCreator.getSharedPreferences().edit()
                        .putBoolean(getString(R.string.preference_key_privacy_policy_accepted) + getString(R.string.privacy_policy_version), true)
                        .apply();
                startActivity(new Intent(AppFirstTimeActivity.this, MainActivity.class));
                // Finishing removes the consent screen from the back stack, so Back from
                // MainActivity does not return here.
                finish();
            }
        });
    }
}
