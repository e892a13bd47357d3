package com.obnorio.application.activity.account;

import com.obnorio.application.ui.BaseActivity;

/**
 * The pre-registration screen that the 7-digit code screen's "no code" link opens; only that
 * link names it.
 */
public class PreinscriptionActivity extends BaseActivity {
}
