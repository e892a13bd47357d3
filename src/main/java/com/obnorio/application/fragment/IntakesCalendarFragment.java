package com.obnorio.application.fragment;

import androidx.fragment.app.Fragment;

import com.obnorio.application.model.Account;

public class IntakesCalendarFragment extends Fragment {

    public static IntakesCalendarFragment newInstance(Account account, String date) {
        return new IntakesCalendarFragment();
    }
}
