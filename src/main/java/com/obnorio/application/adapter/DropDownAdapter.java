/*
 * String adapter whose first entry is hidden from the drop-down list, while the closed view is
 * still drawn by the inherited getView.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class DropDownAdapter extends ArrayAdapter<String> {

	public DropDownAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (position == 0) {
			// the first entry is hidden in the drop-down list
			TextView textView = new TextView(getContext());
			view = textView;
			textView.setHeight(0);
			textView.setVisibility(View.GONE);
		} else {
			// Null is passed in place of convertView, so the zero-height view made for position 0
			// is never reused for a real item.
			view = super.getDropDownView(position, null, parent);
		}
		// Turns off the parent list's scroll bar on every call.
		parent.setVerticalScrollBarEnabled(false);
		return view;
	}
}
