package com.obnorio.application.ui;

/**
 * Base screen of the pharmacy map screen: the same fade transitions, Up navigation and inactivity
 * timer as BaseActivity.
 */
public class BaseActivity4 extends BaseActivity {
}
