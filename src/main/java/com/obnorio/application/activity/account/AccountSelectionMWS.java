package com.obnorio.application.activity.account;

import com.obnorio.application.ui.BaseActivity;

public class AccountSelectionMWS extends BaseActivity {
}
