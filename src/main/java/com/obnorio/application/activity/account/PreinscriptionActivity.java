package com.obnorio.application.activity.account;

import com.obnorio.application.ui.BaseActivity;

/**
 * The pre-registration screen that the 7-digit code screen's "no code" link opens; only that
 * link names it, and every screen that opens the code screen hides the link ("pasdecode" false).
 */
public class PreinscriptionActivity extends BaseActivity {
}
