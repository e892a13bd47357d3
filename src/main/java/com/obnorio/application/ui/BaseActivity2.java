package com.obnorio.application.ui;

/**
 * Base screen of the help, web, PIN and pharmacy screens: the same fade transitions, Up
 * navigation and inactivity timer as BaseActivity.
 */
public class BaseActivity2 extends BaseActivity {
}
