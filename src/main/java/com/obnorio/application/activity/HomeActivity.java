package com.obnorio.application.activity;

import android.os.Bundle;

import com.obnorio.application.R;
import com.obnorio.application.ui.BaseHomeActivity;

public class HomeActivity extends BaseHomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
