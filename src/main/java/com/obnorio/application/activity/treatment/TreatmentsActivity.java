package com.obnorio.application.activity.treatment;

import com.obnorio.application.ui.BaseActivity3;

public class TreatmentsActivity extends BaseActivity3 {
}
