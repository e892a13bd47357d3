/*
 * Shows one account's details, lets the user edit them, and saves or deletes the account. The
 * account is loaded from the database by the "account_id" extra, or is new when that extra is
 * missing. onResume reloads it every time but builds the views only once. The validate button
 * posts contact data to the server for a certified account; for any other account it goes straight
 * to the success path. That path copies the fields into the account, saves it and restarts the
 * screen on the saved id. Deletion goes through the options menu and a confirmation, and a picture
 * taken or picked is kept only if a save stores its path.
 */
package com.obnorio.application.activity.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The fields hold the loaded account, the input views and the picture state across the screen's
 * callbacks. account stays null until the first onResume, which is how onResume tells the first
 * pass from later ones.
 */
public class AccountDetailsActivity extends BaseActivity {

    private static final String TAG = AccountDetailsActivity.class.getSimpleName();

    /**
     * Null until the first onResume, then replaced on every resume by a fresh copy from the
     * database, so listeners read whichever object was loaded last.
     */
    private Account account;
    private EditText lastNameInput, firstNameInput, genderInput, birthDateInput, emailInput, phoneInput;
    /**
     * The thumbnail currently shown in the avatar; onDestroy recycles it.
     */
    private Bitmap pictureBitmap;
    /**
     * The file of a picture taken or picked on this screen; onDestroy deletes it unless a
     * successful save has stored its path.
     */
    private File pictureFile;
    private ImageView avatarView;
    /**
     * Set to this screen in onCreate. The delete handler reaches the application object through
     * it.
     */
    Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Set when Enter is pressed in the phone field, so that choosing a gender then opens the birth
     * date picker; cleared whenever that picker is shown.
     */
    private boolean openBirthDateAfterGender = false;
    /**
     * Becomes true once a save stores pictureFile's path, which stops onDestroy from deleting the
     * file.
     */
    private boolean pictureSaved = false;
    private ApiClient apiService;
    /**
     * The associations of the loaded account, or an empty list for a new one.
     */
    private List<Association> associations;
    private LinearLayout changePinCodeLayout;


    /*
    * Format date to dd/MM/yyyy
    * */
    private static String formatDate(int year, int month, int day) {
        // Pads day and month to two digits. The month arrives zero-based, as DatePicker gives it,
        // so one is added first. For example, year 1975, month 0, day 5 gives 05/01/1975.
        String dayString = String.valueOf(day);
        if (day < 10) {
            dayString = "0" + dayString;
        }
        int monthInt = month + 1;
        String monthString = String.valueOf(monthInt);
        if (monthInt < 10) {
            monthString = "0" + monthString;
        }
        return dayString + "/" + monthString + "/" + year;

    }

    /*
    * Load account along with all association from database to object
    * */
    private void loadAccount() {
        // A missing extra yields -1, which marks a new, unsaved account with no associations; any
        // other value is looked up by row id.
        Long accountId = getIntent().getLongExtra("account_id", -1);
        if (accountId == -1L) {
            account = new Account();
            associations = new ArrayList<>();
        } else {
            account = new Select().from(Account.class).where("id = ?", accountId).executeSingle();
            associations = account.getAssociations();// List all associations binded with this account
        }
    }

    /*
    * Initiate all view objects and add all listeners on them
    * */
    private void setupViews() {
        // Save button: the progress dialog is shown first, and every branch below dismisses it,
        // either directly or in a response callback.
        findViewById(R.id.valider_compte_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // show progress dialog
                progressDialog = ProgressDialog.show(AccountDetailsActivity.this, "", getResources().getString(R.string.loading), true);


                // First name, last name, gender and birth date are required; email and phone may
                // be left empty.
                if (firstNameInput.getText().length() > 0 &&
                        lastNameInput.getText().length() > 0 &&
                        genderInput.getText().length() > 0 &&
                        birthDateInput.getText().length() > 0) {
                    // Besides what buildRequestParams adds, only the email, the phone and the
                    // account's PIN are sent.
                    RequestParams params = AppUtils.buildRequestParams(getApplicationContext());
                    params.put("mail", emailInput.getText().toString());
                    params.put("phone", phoneInput.getText().toString());
                    params.put("code_pin", account.codePin);

                    // handle response from webservice
                    AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            // dismiss progress dialog
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // The inputs are read again at success time, so any edits made while
                            // the request ran are the ones saved.
                            account.firstName = firstNameInput.getText().toString();
                            account.lastName = lastNameInput.getText().toString();
                            account.phone = phoneInput.getText().toString();
                            account.gender = genderInput.getText().toString();
                            account.birthDate = birthDateInput.getText().toString();
                            account.email = emailInput.getText().toString();

                            // A null id means the account has never been saved, so it gets its
                            // default moments and starts with its alarm off.
                            if (account.getId() == null) {
                                account.createDefaultMoments(AccountDetailsActivity.this);
                                account.alarmIsActivated = false;
                            }

                            // A new picture takes over the stored path. Otherwise an account
                            // without a picture gets an empty string, which the view setup tests
                            // by length.
                            if (pictureFile != null) {
                                pictureSaved = true;
                                account.picture = pictureFile.getAbsolutePath();
                            } else if (account.picture == null) {
                                account.picture = "";
                            }

                            account.save();

                            ToastHelper.show(AccountDetailsActivity.this, R.string.save_account_ok, getLayoutInflater(), true, Toast.LENGTH_SHORT);

                            // The screen restarts on its own intent with the saved id added, so a
                            // new account reopens as an existing one, with its fields filled, the
                            // delete item and the saved-only entries. The transition is overridden
                            // both before and after finish so that no animation plays.
                            Intent intent = getIntent();

                            overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("account_id", account.getId());
                            finish();
                            overridePendingTransition(0, 0);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // dismiss progress dialog
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    };
                    try {
                        // Exceptions from building the SSL socket factory with the account's keys,
                        // or from posting, are logged and end the save as a failed request does.
                        // An account never certified has no certificate to reach the server
                        // with: like its deletion, its save stays on this device.
                        if (account.accountCertified) {
                            apiService.postWithFactory("mpm/v3/update_contact", params, handler, AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
                        } else {
                            // Calling onSuccess directly with status 200 and an empty object runs
                            // the same local save path without any request.
                            handler.onSuccess(200, null, new JSONObject());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        handler.onFailure(0, null, e.getMessage(), e);
                    }
                } else {
                    // nothing is sent, so no response will dismiss the dialog
                    progressDialog.dismiss();
                }
            }
        });

        avatarView = findViewById(R.id.account_details_avatar);
        firstNameInput = findViewById(R.id.account_details_firstname);
        lastNameInput = findViewById(R.id.account_details_lastname);
        phoneInput = findViewById(R.id.account_details_phone);
        genderInput = findViewById(R.id.account_details_gender);
        birthDateInput = findViewById(R.id.account_details_birth_date);
        emailInput = findViewById(R.id.account_details_email);
        changePinCodeLayout = findViewById(R.id.account_change_pin_code);

        // The PIN change entry is offered only for a certified account.
        if(account.accountCertified) {

            changePinCodeLayout.setVisibility(View.VISIBLE);
            changePinCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountDetailsActivity.this, AccountChangeCodePinActivity.class);
                    startActivity(intent);
                }
            });
        }
        else{
            changePinCodeLayout.setVisibility(View.GONE);
        }

        // The screens of a saved account, each given its row id under the extra it reads.
        boolean saved = account.getId() != null;
        // For example, an unsaved account hides alarms and association, while a certified one
        // hides association but shows pharmacies and other device. The other-device screen gets no
        // extra.
        bindEntry(R.id.account_details_alarms, AccountAlarmsSettingsActivity.class, "id", saved);
        bindEntry(R.id.account_details_pharmacies, AccountPharmaciesActivity.class, "account_id", account.accountCertified);
        bindEntry(R.id.account_details_association, AccountAssociationActivity.class, "id", saved && !account.accountCertified);
        bindEntry(R.id.account_details_other_device, AccountOnOtherDeviceActivity.class, null, account.accountCertified);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureChoiceDialog();
            }
        });

        // When Enter is released in the phone field, the keyboard is hidden and the gender then
        // birth date sequence starts. Returning false lets the key event go on to default
        // handling.
        phoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                    openBirthDateAfterGender = true;
                    showGenderDialog(null);
                }
                return false;
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            private boolean formatting = false;

            @Override
            public synchronized void afterTextChanged(Editable s) {
                if (!formatting) {
                    formatting = true;

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // A new formatter is made on each change and fed the whole number, so the
                    // result depends only on the current text, formatted for the country of the
                    // device locale.
                    AsYouTypeFormatter mFormatter = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());


                    // Separators left by earlier formatting are stripped, so only the typed
                    // characters go through the formatter again.
                    String str = s.toString();
                    str = str.replace(" ", "");
                    str = str.replace("-", "");
                    str = str.replace("(", "");
                    str = str.replace(")", "");


                    char phonenumber[] = str.toCharArray();
                    String phoneFormatted = "";
                    // inputDigit returns the whole formatted text so far, so its last return value
                    // is the result; for empty text the result stays empty.
                    for (char character : phonenumber) {
                        phoneFormatted = mFormatter.inputDigit(character);
                    }

                    // A trailing space the formatter may leave is dropped, so the field does not
                    // end in a blank.
                    if (phoneFormatted.length() > 0 && phoneFormatted.charAt(phoneFormatted.length() - 1) == ' ') {
                        phoneInput.setText(phoneFormatted.subSequence(0, phoneFormatted.length() - 1));
                    } else {
                        phoneInput.setText(phoneFormatted);
                    }

                    // setText resets the selection, so the cursor is put back at the end for
                    // further typing.
                    phoneInput.setSelection(phoneInput.getText().length());
                    formatting = false;
                }
            }

            @Override
            public synchronized void beforeTextChanged(CharSequence s,
                                                       int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Fields are filled only for an existing account. setupViews runs on the first resume only,
        // so this fills them once.
        if (account.getId() != null) {
            getSupportActionBar().setTitle(account.firstName);
            firstNameInput.setText(account.firstName);
            lastNameInput.setText(account.lastName);
            phoneInput.setText(account.phone);
            genderInput.setText(account.gender);
            birthDateInput.setText(account.birthDate);
            emailInput.setText(account.email);
            // A bitmap already held is reused. Otherwise the stored path is decoded, and an empty
            // path or a file that cannot be decoded leaves the default avatar.
            if (pictureBitmap == null) {
                if (account.picture.length() > 0) {
                    pictureBitmap = BitmapFactory.decodeFile(account.picture);
                    if (pictureBitmap != null) {
                        avatarView.setImageBitmap(pictureBitmap);
                    }
                }
            } else {
                avatarView.setImageBitmap(pictureBitmap);
            }
            // Keeps the keyboard hidden when an existing account opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Shows or hides one entry and makes it open the given screen. When extra is not null, the
     * account's row id goes under that key, read at click time from the current account.
     */
    private void bindEntry(int viewId, final Class<?> screen, final String extra, boolean shown) {
        View entry = findViewById(viewId);
        entry.setVisibility(shown ? View.VISIBLE : View.GONE);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountDetailsActivity.this, screen);
                if (extra != null) {
                    intent.putExtra(extra, account.getId());
                }
                startActivity(intent);
            }
        });
    }

    /*
   * Delete account
   * */
    private void deleteAccount() {


        // verify if account is certified
        if (account.accountCertified) {
            // check if network is available
            if (!AppUtils.isNetworkAvailable(this)) {
                // A certified account is deleted on the server too, so without a network only an
                // alert is shown and nothing is deleted.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // Setting Dialog Message
                dialog.setMessage(R.string.delete_account_alert).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
                return;
            }
            RequestParams params = AppUtils.buildRequestParams(this);


            // Association ids are joined with commas; for example, ids 12 and 15 give "12,15". The
            // parameter is left out when there are none.
            List<Association> associations = account.getAssociations();
            StringBuilder associationIds = new StringBuilder();
            for (Association association : associations) {
                if (associationIds.length() > 0) {
                    associationIds.append(",");
                }
                associationIds.append(association.associationId);
            }

            if (associationIds.length() > 0) {
                params.put("associations", associationIds.toString());
            }
            params.put("code_pin", account.codePin);


            params.put("uid", account.uid);

            AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only an empty response object counts as a deletion; any other content leaves
                    // both the account and the screen as they are.
                    if (response.length() == 0) {
                        // The alarm is cancelled before the row is deleted, while the account
                        // still holds its data.
                        AlarmScheduler.cancelAlarm(AccountDetailsActivity.this, account);
                        account.delete();
                        // When other accounts remain, the selection screen starts in a fresh task;
                        // when none remain, the application state is reset and the screen only
                        // finishes.
                        List<Account> accounts = Account.listAll();// List all accounts
                        if (!accounts.isEmpty()) {// open account selection activity if there is at least one account
							/*
							 * start the account selection in a new task,
							 * clearing the current one
							 */
                            Intent intent = new Intent(getApplicationContext(), AccountSelectionMWS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ((ObnorioApplication) activity.getApplication()).setLastActivity(-1L);
                            ((ObnorioApplication) activity.getApplication()).setSyncing(false);
                            startActivity(intent);
                        } else {
                            ((ObnorioApplication) activity.getApplication()).setLastActivity(-1L);
                            ((ObnorioApplication) activity.getApplication()).setSyncing(false);
                        }
                        finish();
                    }
                }
            };

            try {
                // Exceptions from building the socket factory or from posting are only logged, and
                // the account stays.
                apiService.postWithFactory("mpm/v3/account_delete", params, handler, AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // A non-certified account is deleted locally only. No request is sent and no network
            // is needed. Its alarm is cancelled first, as for a certified account.
            AlarmScheduler.cancelAlarm(AccountDetailsActivity.this, account);
            account.delete();

            List<Account> accounts = Account.listAll();// List all accounts
            if (!accounts.isEmpty()) {// open account selection activity if
                // there is at least one account
				/*
				 * start the account selection in a new task, clearing the
				 * current one
				 */
                Intent intent = new Intent(getApplicationContext(), AccountSelectionMWS.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                ((ObnorioApplication) activity.getApplication()).setLastActivity(-1L);
                ((ObnorioApplication) activity.getApplication()).setSyncing(false);
            }
            finish();
        }
    }

    /**
     * Offers two picture sources. Each starts a screen for a result under its own request code:
     * 1234 for the capture screen and 1235 for the gallery. onActivityResult tells them apart by
     * that code.
     */
    public void showPictureChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] choices = {getResources().getString(R.string.take_a_photo), getResources().getString(R.string.choose_a_photo)};
        builder.setTitle(getResources().getString(R.string.choose_account_photo));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = null;
                Activity activity = AccountDetailsActivity.this;
                int pickerId = 1234;
                switch (id) {
                    case 0:
                        intent = new Intent(AccountDetailsActivity.this, CapturePictureActivity.class);
                        // Passes "accounts" as the directory extra to the capture screen.
                        intent.putExtra("directory", "accounts");
                        activity.startActivityForResult(intent, pickerId);
                        return;
                    case 1:
                        pickerId = 1235;
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityForResult(intent, pickerId);
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The capture screen returns the picture's path in the "picture_uri" extra. Any exception
        // while building the thumbnail is logged, and the avatar is left unchanged.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                String uri = data.getStringExtra("picture_uri");
                pictureFile = new File(uri);

                pictureBitmap = AppUtils.createThumbnailFromFile(pictureFile, true);

                avatarView.setImageBitmap(pictureBitmap);

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        } else if (requestCode == 1235 && resultCode == RESULT_OK && data != null) {
            // A new file under "accounts" is made before the thumbnail, so it can be passed along
            // with the chosen Uri. pictureFile is set even when no bitmap comes back, so onDestroy
            // still removes the file if it is not saved.
            pictureFile = AppUtils.createPictureFile(this, "accounts");
            Uri selectedImageURI = data.getData();
            pictureBitmap = AppUtils.createThumbnailFromUri(this, selectedImageURI, pictureFile, true);
            if (pictureBitmap != null) {
                avatarView.setImageBitmap(pictureBitmap);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        getSupportActionBar().setTitle(R.string.my_account_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept for the delete handler, which runs inside an anonymous class.
        activity = this;

        // The shared API client, used for both the update request and the delete request.
        apiService = ObnorioApplication.getInstance().getApiClient();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered only for a saved account. This reads account, so it relies on the
        // account that onResume sets.
        if (account.getId() != null) {
            MenuItem item = menu.add(R.string.delete);// Add menu item "Delete account"
            item.setIcon(R.drawable.icon_delete);
            // if there is room show item in the action bar, else show it from the options menu
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(AccountDetailsActivity.this);
                    // Setting Dialog Message
                    dialog.setMessage(R.string.alert_delete_account).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Keeps the keyboard hidden before deleteAccount finishes the screen
                            // or shows its alert.
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            deleteAccount();

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // The bitmap is freed because the screen is going away. A picture file that no save has
        // stored is deleted so that it does not linger.
        if (pictureBitmap != null) {
            pictureBitmap.recycle();
        }
        if (!pictureSaved && pictureFile != null) {
            pictureFile.delete();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar just finishes the screen, leaving unsaved edits behind.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The account is reloaded from the database on each resume, so that what the screens it
        // opens changed is kept; the views are set up against it on the first resume only, so
        // that edits not yet saved stay when the user comes back (e.g. from taking a photo).
        boolean firstResume = account == null;
        loadAccount(); // Load all account information from database
        if (firstResume) {
            setupViews(); // Setup all views
        }
    }

    /**
     * Static, so that the framework can make it again (after a rotation); it reaches the screen's
     * account and birth date field through its activity.
     */
    @SuppressLint("ValidFragment")
    public static class BirthDatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getActivity is cast to this screen to read its loaded account.
            Account account = ((AccountDetailsActivity) getActivity()).account;
            // The picker defaults to 1 January 1975 when there is no birth date or it cannot be
            // parsed. The fields are set only after a successful parse, so a failure keeps all
            // three defaults. A picker made again after a rotation comes before the screen's
            // account is loaded, and opens at the defaults too.
            int year = 1975;// Default year
            int month = 0;// Default month
            int day = 1;// Default day

            if (account != null && account.birthDate != null) {
                // The pattern comes from the date_formatter string resource, so it must match how
                // birth dates are stored for the parse to succeed.
                SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_formatter), Locale.getDefault());
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormat.parse(account.birthDate));
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The date is written both to the field and to the loaded account; a save copies it
            // from the field.
            String date = formatDate(year, month, day);
            AccountDetailsActivity activity = (AccountDetailsActivity) getActivity();
            activity.birthDateInput.setText(date);
            activity.account.birthDate = date;
        }
    }

    public void showBirthDatePickerDialog(View view) {
        // Cleared so that the picker is not chained again the next time a gender is chosen outside
        // the Enter sequence.
        openBirthDateAfterGender = false;
        // The picker used here is given the birth date field to write into.
        com.obnorio.application.ui.BirthDatePickerFragment newFragment = new com.obnorio.application.ui.BirthDatePickerFragment(birthDateInput);
        newFragment.show(getSupportFragmentManager(), "birthDatePicker");

    }

    public void showGenderDialog(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.gender);
        final CharSequence[] genders = {getResources().getString(R.string.man),
                getResources().getString(R.string.woman)};
        builder.setItems(genders,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // which is 0 for the man label and 1 for the woman label, and the chosen
                        // label's text is what gets stored as the gender.
                        genderInput.setText(genders[which]);

                        // Only the sequence started by Enter in the phone field goes on to the
                        // birth date picker.
                        if (openBirthDateAfterGender) {
                            showBirthDatePickerDialog(null);
                        }
                    }
                });
        builder.show();
    }

}
