/*
 * Date dialog that reads and writes the text of one EditText. It opens on the date parsed from
 * that text using the app's date_formatter pattern, or on a fixed default date if parsing fails.
 * The chosen date is then written back in the same pattern.
 */
package com.obnorio.application.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnorio.application.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BirthDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = BirthDatePickerFragment.class.getSimpleName();

    /**
     * Built in onCreateDialog and used again in onDateSet, so parsing and formatting share one
     * pattern.
     */
    private SimpleDateFormat dateFormat;
    private EditText editText;

    public BirthDatePickerFragment() {
    }

    /**
     * The EditText must be supplied here. The no-argument constructor, which the framework uses to
     * make the fragment again (after a rotation), leaves it null: its id, kept in the arguments,
     * then finds it in the activity.
     */
    @SuppressLint("ValidFragment")
    public BirthDatePickerFragment(EditText editText) {
        this.editText = editText;
        Bundle arguments = new Bundle();
        arguments.putInt("edit_text_id", editText.getId());
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (editText == null) {
            // This finds the field by its saved id, so the field must be in the activity's current
            // layout.
            editText = getActivity().findViewById(getArguments().getInt("edit_text_id"));
        }
        dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_formatter), Locale.getDefault());
        final String dateStr = editText.getText().toString();
        if(dateStr != null) {
            try {
                Calendar cal = Calendar.getInstance();
                // parse throws on text that doesn't match the pattern, such as an empty field. The
                // catch then logs the error and falls through to the default date.
                cal.setTime(dateFormat.parse(dateStr));
                return new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Months count from zero, so 1975, 0, 1 opens the dialog on 1 January 1975.
        return new DatePickerDialog(getActivity(), this, 1975, 0, 1);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Only the year, month and day are set, so the current time of day stays in the date and
        // shows only if the pattern prints it.
        cal.set(year, month, day);
        editText.setText(dateFormat.format(cal.getTime()));
    }
}
