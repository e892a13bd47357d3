package com.obnorio.application.ui;

/**
 * Base screen of the on-duty pharmacy map screen: the same fade transitions, Up navigation and inactivity
 * timer as BaseActivity.
 */
public class BaseMapActivity extends BaseActivity {
}
