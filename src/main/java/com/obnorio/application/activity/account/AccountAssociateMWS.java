/*
 * Collects a code as one character per EditText across seven fields. Focus moves forward as a
 * field gets its character and backward when delete is pressed on an empty field. One key listener
 * and one text watcher are shared by all seven fields, and backspacePending carries state from a
 * delete key-down to its key-up. The associate button joins the characters only when every field
 * is filled. Other rows open the new-device or pre-registration screens, and an intent extra
 * decides whether the no-code row is shown.
 */
package com.obnorio.application.activity.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.ui.ObnorioTextView;

/**
 * Screen for entering a seven-digit code, one character per field, then passing it on to
 * AccountCertifyMWS.
 */
public class AccountAssociateMWS extends AppCompatActivity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * The fields in entry order. The backward chain, the forward chain and the final join each
	 * list them explicitly, so adding a field means extending all three.
	 */
	private EditText digit1;
	private EditText digit2;
	private EditText digit3;
	private EditText digit4;
	private EditText digit5;
	private EditText digit6;
	private EditText digit7;
	//variable to track event properties
	private boolean backspacePending = false;

	/**
	 * Must run after setContentView, since every view here is looked up by id.
	 */
	private void setupCodeFields() {

		//On paramètre le  texte en haut de la page
		ObnorioTextView tv= findViewById(R.id.association_info_mod);
		// Chooses the heading by the application counter: 1, 2 and 3 each map to their own string,
		// and any other value falls back to the default association text.
		tv.setText(((ObnorioApplication)getApplication()).getCounter().intValue()==1?R.string.association_info_mod1:((ObnorioApplication)getApplication()).getCounter().intValue()==2?R.string.association_info_mod2:((ObnorioApplication)getApplication()).getCounter().intValue()==3?R.string.association_info_mod3:R.string.association_info);

		//Liaison des variables avec les EditText
		digit1 = findViewById(R.id.association_mws_digit_1);
		digit2 = findViewById(R.id.association_mws_digit_2);
		digit3 = findViewById(R.id.association_mws_digit_3);
		digit4 = findViewById(R.id.association_mws_digit_4);
		digit5 = findViewById(R.id.association_mws_digit_5);
		digit6 = findViewById(R.id.association_mws_digit_6);
		digit7 = findViewById(R.id.association_mws_digit_7);

		// KEY LISTENER : verifying when KeyEvent.KEYCODE_DEL event occurs on empty field
		// in this case move focus backward
		//On utilise un listener pour controler la saisie au clavier
		View.OnKeyListener backspaceVetoLstn = new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				//Start
				if ( i == KeyEvent.KEYCODE_DEL) {
					// On key-down, only an empty focused field sets the pending flag. A field that
					// still holds a character just deletes it as usual.
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && view.hasFocus()) {
						if (((EditText) view).getText().toString().length() == 0 ) {
							//backspace will be pending on subsequent KeyUp
							backspacePending = true;
						}
					}
					// On key-up with the flag set, focus moves to the previous field and that
					// field is cleared, so a delete on an empty field erases the prior character.
					// digit1 has no predecessor, so there only the flag resets.
					if (keyEvent.getAction() == KeyEvent.ACTION_UP && backspacePending) {
						//backspace now effectively pending on EditText: reroute focus backward
						if (digit2.hasFocus()) {
							digit1.requestFocus();
							digit1.setText("");
						}
						else if (digit3.hasFocus()) {
							digit2.requestFocus();
							digit2.setText("");
						}
						else if (digit4.hasFocus()) {
							digit3.requestFocus();
							digit3.setText("");
						}
						else if (digit5.hasFocus()) {
							digit4.requestFocus();
							digit4.setText("");
						}
						else if (digit6.hasFocus()) {
							digit5.requestFocus();
							digit5.setText("");
						}
						else if (digit7.hasFocus()) {
							digit6.requestFocus();
							digit6.setText("");
						}

						backspacePending = false;
					}
				}
				// Returning false leaves the event unconsumed, so the normal delete handling still
				// runs.
				return false;
			}
		};
		digit1.setOnKeyListener(backspaceVetoLstn);
		digit2.setOnKeyListener(backspaceVetoLstn);
		digit3.setOnKeyListener(backspaceVetoLstn);
		digit4.setOnKeyListener(backspaceVetoLstn);
		digit5.setOnKeyListener(backspaceVetoLstn);
		digit6.setOnKeyListener(backspaceVetoLstn);
		digit7.setOnKeyListener(backspaceVetoLstn);

		// TYPE WATCHER : moving focus to the next field once a digit is entered
		TextWatcher fieldTransitionLstn = new TextWatcher() {

			// on input make sure that we have only one char, then move focus
			@Override
			public void afterTextChanged(Editable etbl) {
				// Focus advances only when the focused field holds exactly one character. Clearing
				// a field from the backspace path gives length 0, so that clear does not bounce
				// focus forward again. In the last field, a character hides the soft keyboard
				// instead.
				if ( (etbl.length() == 1) && digit1.hasFocus() ) {
					digit2.requestFocus();
				}
				else if ( (etbl.length() == 1) && digit2.hasFocus() ) {
					digit3.requestFocus();
				}
				else if ( (etbl.length() == 1) && digit3.hasFocus() ) {
					digit4.requestFocus();
				}
				else if ( (etbl.length() == 1) && digit4.hasFocus() ) {
					digit5.requestFocus();
				}
				else if ( (etbl.length() == 1) && digit5.hasFocus() ) {
					digit6.requestFocus();
				}
				else if ( (etbl.length() == 1) && digit6.hasFocus() ) {
					digit7.requestFocus();
				}
				else if ( (etbl.length() == 1) && digit7.hasFocus() ) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(digit7.getWindowToken(), 0);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		digit1.addTextChangedListener(fieldTransitionLstn);
		digit2.addTextChangedListener(fieldTransitionLstn);
		digit3.addTextChangedListener(fieldTransitionLstn);
		digit4.addTextChangedListener(fieldTransitionLstn);
		digit5.addTextChangedListener(fieldTransitionLstn);
		digit6.addTextChangedListener(fieldTransitionLstn);
		digit7.addTextChangedListener(fieldTransitionLstn);

		digit7.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_DONE)&(digit1.length()>0)&(digit2.length()>0)&(digit3.length()>0)&(digit4.length()>0)&(digit5.length()>0)&(digit6.length()>0)&(digit7.length()>0)) {
				}
				return false;
			}
		});

		LinearLayout newDevice = this.findViewById(R.id.new_device);
		newDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AccountAssociateMWS.this, AccountNewDeviceActivity.class);
				AccountAssociateMWS.this.startActivity(intent);
			}
		});

		//Arrivée sur la nouvelle page en fonction du bouton "je n'ai pas de code MWS"
		LinearLayout layout_no_code = this.findViewById(R.id.layout_no_code);
		layout_no_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AccountAssociateMWS.this, PreinscriptionActivity.class);
				AccountAssociateMWS.this.startActivity(intent);
			}
		});

		// Affiche ou non en fonction du booleen
        Bundle b = getIntent().getExtras();

        // The no-code row is shown when there are no extras, when "pasdecode" is absent, or when
        // it is true. It is hidden only when "pasdecode" is present and false.
        if (b==null) {
            layout_no_code.setVisibility(View.VISIBLE);
        }
        else {
            if (b.containsKey("pasdecode")) {
                if (b.getBoolean("pasdecode")) {
                    layout_no_code.setVisibility(View.VISIBLE);
                }
                else {
                    layout_no_code.setVisibility(View.GONE);
                }
            }
            else {
                layout_no_code.setVisibility(View.VISIBLE);
            }
        }

		LinearLayout button_associate_mws = this.findViewById(R.id.association_associate_mws);
		button_associate_mws.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The non-short-circuit & still evaluates every length. The code is built only
				// when all seven fields are filled, for example "1","2",…,"7" gives "1234567".
				// With any field empty, the tap does nothing.
				if ((digit1.length()>0)&(digit2.length()>0)&(digit3.length()>0)&(digit4.length()>0)&(digit5.length()>0)&(digit6.length()>0)&(digit7.length()>0)) {
					String codeMWSFull=digit1.getText().toString()+
							digit2.getText().toString()+
							digit3.getText().toString()+
							digit4.getText().toString()+
							digit5.getText().toString()+
							digit6.getText().toString()+
							digit7.getText().toString();

					//Envoies du code à la page suivante
					Intent intent = new Intent(AccountAssociateMWS.this, AccountCertifyMWS.class);
					intent.putExtra("codeMWSFull", codeMWSFull);
					AccountAssociateMWS.this.startActivity(intent);
				}
			}
		});

		ImageView closeButton = this.findViewById(R.id.associationClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AccountAssociateMWS.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_associate_mws);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}

		setupCodeFields();
		// Keeps the soft keyboard hidden when the window takes focus, so it opens only once a
		// field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
