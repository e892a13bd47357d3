/*
 * Shows the new-association layout after hiding the support action bar; there is no other logic.
 */
package com.obnorio.application.activity.account;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnorio.application.R;

public class AccountAssociateNewMWS extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_associate_new_mws);
    }
}
