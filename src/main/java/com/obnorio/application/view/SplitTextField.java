/*
 * Lays out a row of single-digit numeric boxes whose count, spacing and optional start value come
 * from styled XML attributes. Each box reports its text changes and key presses to this view,
 * which moves focus to the next box after a digit, back after a box is emptied, and hides the
 * keyboard after the last box. getText and setText exchange the value as a string of exactly
 * fieldCount characters, where "_" stands for an empty box.
 */
package com.obnorio.application.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obnorio.application.R;
import com.obnorio.application.util.AppUtils;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

public class SplitTextField extends LinearLayout implements TextWatcher, View.OnKeyListener {
	private Integer fieldCount;
	private float digitMargin;

	public SplitTextField(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SplitTextField, 0, 0);

		try {
			// Defaults to one box when the attribute is absent.
			this.fieldCount = a.getInteger(R.styleable.SplitTextField_fieldCount, 1);
			// Gap placed before each box after the first; defaults to 5 when not set.
			this.digitMargin = a.getDimension(R.styleable.SplitTextField_digitMargin, 5f);
			String initialValue = a.getString(R.styleable.SplitTextField_initialValue);
			if (initialValue != null) {
				// For fieldCount 4 the pattern is "[0-9_]{4,4}", so "12_4" is accepted and "123"
				// or "12a4" throws.
				if (!Pattern.matches(String.format("[0-9_]{%d,%d}", this.fieldCount, this.fieldCount), initialValue))
					throw new InvalidParameterException("Length must correspond to the number of text fields");
			}

			this.createFields(initialValue);
		} finally {
			// Recycled in finally so the attribute array is released even when validation throws.
			a.recycle();
		}

	}

	/**
	 * Returns -1 when the view is not a direct child.
	 */
	private int findChildIndex(View view) {
		int ret = -1;

		for (int i = 0; i < this.getChildCount(); ++i)
		{
			if (this.getChildAt(i) == view)
			{
				ret = i;
				break;
			}
		}

		return ret;
	}

	private void createFields(String initialValue) {
		for (int i = 0; i < this.fieldCount; ++i)
		{
			EditText field = new EditText(this.getContext());                 
			// Each box is 25 by 35 dp, rounded up to whole pixels.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					(int)Math.ceil(AppUtils.dpToPx(this.getContext(), 25f)), 
					(int)Math.ceil(AppUtils.dpToPx(this.getContext(), 35f))
					);
			if (i == 0) {
				layoutParams.setMargins(0, 0, 0, 0);
			} else {
				// Only boxes after the first get the left gap, so the row starts flush.
				layoutParams.setMargins((int)Math.ceil(this.digitMargin), 0, 0, 0);
			}
			field.setLayoutParams(layoutParams);   
			field.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			field.setTextSize(20.0f);
			field.setInputType(InputType.TYPE_CLASS_NUMBER);
			field.setBackgroundResource(R.drawable.digit);
			// The one-character limit keeps each box to a single digit.
			field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

			// "_" marks an empty digit
			field.append((initialValue != null && !"_".equals(String.format("%c", initialValue.charAt(i))) ? String.format("%s", initialValue.substring(i, i + 1)) : ""));
			// Listeners are added after the initial text, so filling the boxes does not trigger
			// focus moves.
			field.addTextChangedListener(this);
			field.setOnKeyListener(this);
			this.addView(field);
		}
	}

	@Override
	public void afterTextChanged(Editable t) {
		// The focused box tells which box changed; when none is focused, for example during
		// setText from code, focus is not moved.
		EditText focusedChild = (EditText)this.getFocusedChild();
		if (focusedChild != null) {
			int index = this.findChildIndex(focusedChild);

			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// With four boxes: a digit in box 0 focuses box 1, a digit in box 3 clears focus and
			// hides the keyboard, and emptying box 2 focuses box 1.
			if (index < this.fieldCount - 1 && t.length() > 0) {
				this.getChildAt(index + 1).requestFocus();
			} else if (index == this.fieldCount - 1 && t.length() > 0) {
				focusedChild.clearFocus();
				imm.hideSoftInputFromWindow(focusedChild.getWindowToken(), 0);
			} else if (index > 0 && t.length() == 0) {
				this.getChildAt(index - 1).requestFocus();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		View view = this.getFocusedChild();
		Log.d("Child index", String.format("%d", this.findChildIndex(view)));
	}

	public String getText() {
		// Empty boxes become "_", so boxes holding 1, nothing, 3 give "1_3" and the length always
		// equals the number of boxes.
		String ret = "";
		for (int i = 0; i < this.getChildCount(); ++i)
		{
			EditText t = (EditText)this.getChildAt(i);
			if (t.getText() != null && !t.getText().toString().isEmpty())
				ret += t.getText().toString();
			else
				ret += "_";
		}
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		EditText field = (EditText)v;
		int index = findChildIndex(v);
		// Backspace on an empty field moves to the previous field and clears it
		if (v.hasFocus() && index > 0 && field.getText().length() == 0 && keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
			EditText previousField = (EditText)this.getChildAt(index - 1);
			previousField.requestFocus();
			previousField.setText("");
			return true;
		}
		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d("Split text field", "In onTextChanged");
	}

	public void setText(String text) {
		// A null text empties every box; otherwise the text must match the same pattern as the
		// initial value.
		if (text != null)
			if (!Pattern.matches(String.format("[0-9_]{%d,%d}", this.fieldCount, this.fieldCount), text)) {
				throw new InvalidParameterException("String in wrong format.");
			}

		EditText last = null;
		for (int i = 0; i < this.getChildCount(); ++i) {
			last = (EditText)this.getChildAt(i);
			last.setText((text != null && !"_".equals(String.format("%c", text.charAt(i))) ? String.format("%s", text.substring(i, i + 1)) : ""));
		}
		// The last box loses focus once all boxes are filled.
		last.clearFocus();
	}
}
