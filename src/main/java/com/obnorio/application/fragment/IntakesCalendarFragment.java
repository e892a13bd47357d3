/*
 * Builds one day's page of an account's intake calendar as a plain ListView. newInstance stores
 * the account id and date in the arguments. onCreateView reads them back, loads that day's intakes
 * sorted by intake time and then by moment, and turns each intake into a string map whose keys
 * IntakeCalendarAdapter reads to draw and toggle its rows.
 */
package com.obnorio.application.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.obnorio.application.adapter.IntakeCalendarAdapter;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the intake calendar: an account's intakes of one day ("yyyy/MM/dd") in time order,
 * the first intake of each moment heading its group. Intakes whose time is still to come are
 * greyed and cannot be ticked.
 */
public class IntakesCalendarFragment extends Fragment {

    public static IntakesCalendarFragment newInstance(Account account, String date) {
        IntakesCalendarFragment fragment = new IntakesCalendarFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("account_id", account.getId());
        arguments.putString("date", date);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String date = getArguments().getString("date");
        List<Intake> intakes = new Select().from(Intake.class)
                .where("Account = ? AND Date = ?", getArguments().getLong("account_id"), date)
                .orderBy("IntakeTime ASC, Moment ASC")
                .execute();

        // Seconds since the epoch, compared with intake.time; a later intake gets
        // "futures_intakes", which greys the row and makes its checkbox ignore taps.
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, String>> rows = new ArrayList<>();
        // Moment id of the previous row; starting at null makes the first intake a header.
        Long momentId = null;
        for (Intake intake : intakes) {
            Map<String, String> row = new HashMap<>();
            if (rows.isEmpty()) {
                // Only the first row carries the formatted date, and the adapter shows it only at
                // position 0.
                row.put("date", AppUtils.formatDateWithWeekday(getContext(), date));
            }
            // A row heads a group when its moment differs from the previous row's; moments 1, 1, 2
            // give header, intake, header.
            row.put("type", intake.moment.getId().equals(momentId) ? "intake" : "header");
            row.put("type_label", intake.moment.label + " " + intake.moment.time);
            row.put("product", intake.product.designation);
            row.put("administration", intake.product.administration);
            row.put("comment", intake.product.comment);
            row.put("quantity", intake.product.quantity);
            row.put("intake_taken", intake.taken ? "1" : "0");
            row.put("intake_id", String.valueOf(intake.getId()));
            // intake_id is the local row id the adapter reloads on tap; intake_id_server is the id
            // posted to the server.
            row.put("intake_id_server", intake.intakeId);
            if (intake.time > now) {
                row.put("futures_intakes", "1");
            }
            rows.add(row);
            momentId = intake.moment.getId();
        }

        ListView list = new ListView(getContext());
        list.setAdapter(new IntakeCalendarAdapter(getContext(), rows));
        return list;
    }
}
