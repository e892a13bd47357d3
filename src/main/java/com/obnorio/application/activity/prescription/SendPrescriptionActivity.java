/*
 * Screen for sending a prescription photo to a pharmacy. onCreate loads the current account, then
 * opens either the camera capture screen or the gallery picker, chosen by the intent's "type"
 * extra. onActivityResult shows the chosen picture. onResume rebuilds the pharmacy list and wires
 * the send button. Sending needs an account, a selected pharmacy that accepts prescriptions and a
 * network. An account without a private key is first associated with the server and given an RSA
 * key and certificate. Only after that does SendPrescriptionTask post the picture and message over
 * a client-certificate connection. The picture file is deleted on destroy unless the send
 * succeeded.
 */
package com.obnorio.application.activity.prescription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.activity.pharmacy.PharmacyListActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ObnorioTextView;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.FcmToken;
import com.obnorio.application.util.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class SendPrescriptionActivity extends BaseActivity {

	private static final String TAG = SendPrescriptionActivity.class
			.getSimpleName();
	/**
	 * Category, action and name of the analytics event sent once the server confirms a
	 * prescription.
	 */
	private static final String EVENT_CATEGORY = "ordonnance";
	private static final String EVENT_ACTION = "Send";
	private static final String EVENT_NAME = "envoi_ordonnance";
	/**
	 * Kept so dialog callbacks nested in the send flow can reach the Application object.
	 */
	private Activity activity;
	private Typeface lightFont, mediumFont;
	private Account account;
	private ObnorioTextView accountNameView, accountSurnameView;
	private ImageView accountImageView;
	private ImageView photoView;
	private EditText messageField;
	private Pharmacy selectedPharmacy;
	private LinearLayout addPharmacyLayout;
	/**
	 * Only set by the gallery path; recycled in onDestroy.
	 */
	private Bitmap prescriptionBitmap;
	/**
	 * Set true only by a confirmed upload; onDestroy reads it to decide whether the picture file
	 * is deleted.
	 */
	private boolean prescriptionSent;
	/**
	 * Picture being sent, from the camera result or created for the gallery thumbnail. The upload
	 * reads it and onDestroy may delete it.
	 */
	private File pictureFile;
	/**
	 * Shared by both send paths; every failure and success handler dismisses it if it is still
	 * showing.
	 */
	private ProgressDialog progressDialog; 
	private ApiClient apiClient;

	/**
	 * The birth date is stored in the localized pattern and sent to the association service in the
	 * ISO pattern; both are built in onCreate.
	 */
	private SimpleDateFormat birthDateFormat, isoDateFormat;
	
	/**
	 * Must run after setContentView, since it looks up the header views. The account is the one
	 * whose id the Application holds as its last activity; with no such row the header asks the
	 * user to connect.
	 */
	private void loadAccount() {
		// Load the current selected account
		activity = this;
		Long accountId = ((ObnorioApplication) this.getApplication())
				.getLastActivity();
		account = new Select().from(Account.class).where("id = ?", accountId)
				.executeSingle();

		accountNameView = findViewById(R.id.prescription_account_name);
		accountSurnameView = findViewById(R.id.prescription_account_surname);
		accountImageView = findViewById(R.id.prescription_account_image);
		if (account != null) {
			accountNameView.setText(account.firstName);
			accountSurnameView.setText(account.lastName);
			// An account picture is a file path decoded directly into a drawable; with none, the
			// default avatar is shown.
			if (account.picture != null && !account.picture.isEmpty()) {
				Drawable thumbnail = Drawable.createFromPath(account.picture);
				accountImageView.setImageDrawable(thumbnail);
			} else {
				accountImageView.setImageResource(R.drawable.avatar_default);
			}
		} else {
			accountNameView.setText(R.string.to_connect);
			accountImageView.setImageResource(R.drawable.avatar_add);
		}

		// Reset here so a picture is treated as unsent until the server confirms it.
		prescriptionSent = false;
	}

	/**
	 * Called from onResume, so the list and listeners are rebuilt each time the screen returns to
	 * the front. Pharmacies stored while another screen was on top then appear.
	 */
	private void setupViews() {
		// Load fonts
		lightFont = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeueLTStd_light.otf");
		mediumFont = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeueLTStd_medium.otf");

		photoView = findViewById(R.id.send_prescription_photo);

		final TextView charsCounter = findViewById(R.id.send_prescription_message_chars_counter);
		messageField = findViewById(R.id.send_prescription_message);
		// Places the cursor after any existing text.
		messageField.setSelection(messageField.getText().length());
		// Shows the remaining characters out of 350; for example, a 20-character message shows
		// 330. The watcher below updates it after every edit.
		charsCounter.setText(String.valueOf(350
				- messageField.getText().length()));
		messageField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				charsCounter.setText(String.valueOf(350 - s.toString().length()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		addPharmacyLayout = findViewById(R.id.list_item_prescription_add_pharmacy_layout);
		addPharmacyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendPrescriptionActivity.this,
						PharmacyListActivity.class);
				// Opens the pharmacy list in a mode for choosing a pharmacy rather than plain
				// browsing.
				intent.putExtra("choose_a_pharmacy", true);
				startActivity(intent);
			}
		});
		// Selects the first row, so selectedPharmacy is set whenever at least one pharmacy is
		// stored.
		loadPharmacies();

		Button sendButton = findViewById(R.id.send_prescription_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
				// Checks run in order, and only the first failing one is reported: missing
				// account, then missing pharmacy, then a pharmacy that refuses prescriptions.
				if (account == null || selectedPharmacy == null || !selectedPharmacy.acceptsPrescriptions) {
					if(account == null) {
						ToastHelper.show(SendPrescriptionActivity.this,
								R.string.no_account_selected, getLayoutInflater(), false, Toast.LENGTH_SHORT);
					} else if (selectedPharmacy == null) {
						ToastHelper.show(SendPrescriptionActivity.this,
								R.string.no_pharmacy_selected, getLayoutInflater(), false, Toast.LENGTH_SHORT);
					} else if (!selectedPharmacy.acceptsPrescriptions) {
						ToastHelper.show(SendPrescriptionActivity.this,
								R.string.no_pharmacy_permission, getLayoutInflater(), false, Toast.LENGTH_SHORT);
					}
					
					return;
				} else if (!AppUtils.isNetworkAvailable(SendPrescriptionActivity.this)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SendPrescriptionActivity.this);
					builder.setMessage(R.string.sending_prescription_alert)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				} else {
					Log.e("pharmacy.prescription:",""+selectedPharmacy.prescription);
					// A pharmacy with prescription equal to 0 gets the no_lso_installed toast
					// instead of a send.
					if(selectedPharmacy.prescription!=0){
						// A stored private key means the account already holds a certificate, so
						// it can upload directly. Otherwise it goes through association and
						// enrollment first.
						if (account.privateKey != null) {
							progressDialog = ProgressDialog
									.show(SendPrescriptionActivity.this,
											"",
											getResources()
													.getString(
															R.string.sending_message_prescription),
											true);
							new SendPrescriptionTask(messageField.getText().toString())
									.execute();
						} else {
							progressDialog = ProgressDialog
									.show(SendPrescriptionActivity.this,
											"",
											getResources()
													.getString(
															R.string.sending_message_prescription),
											true);
							RequestParams params = AppUtils.buildRequestParams(activity);
							// Association request carrying the account's identity and the
							// pharmacy's CIP code. The server's reply drives key generation and
							// enrollment.
							params.put("lastupdate", "0");
							params.put("associations", "");
							params.put("name", account.lastName);
							params.put("first_name", account.firstName);
							params.put("email", account.email);
							// Sends only the first letter of the stored gender.
							params.put("sex", account.gender
									.substring(0, 1));
							params.put("phone", account.phone);
							params.put("codecip", selectedPharmacy.cip);

							// Converts the birth date from the localized pattern to ISO. If
							// parsing fails, the request goes out without "dob".
							try {
								Date birth = birthDateFormat
										.parse(account.birthDate);
								params.put("dob",
										isoDateFormat.format(birth));
							} catch (ParseException pe) {
								Log.e(TAG,
										"Error when parsing birth date",
										pe);
							}

							params.put("token", FcmToken.getToken());
							params.put("device_model", AppUtils.getDeviceName());
							// Any failure, including an exception thrown while handling the reply,
							// dismisses the progress dialog and shows sending_prescription_ko.
							AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									showFailure(responseString, throwable);
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable error,
										JSONObject response) {
									showFailure("", error);
								}

								private void showFailure(
										String failureMessage,
										Throwable t) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									ToastHelper.show(
											SendPrescriptionActivity.this,
											R.string.sending_prescription_ko,
											getLayoutInflater(), false,
											Toast.LENGTH_SHORT);
									Log.e(TAG,
											"Error when calling associate service : "
													+ failureMessage, t);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									// Reads the four certificateInfos values: the enrollment login
									// and password, the certificate subject DN, and the enrollment
									// URL. A missing key throws and ends in showFailure.
									try {
										String login = response
												.getJSONObject(
														"certificateInfos")
												.getString("login");
										String password = response
												.getJSONObject(
														"certificateInfos")
												.getString("password");
										String dn = response
												.getJSONObject(
														"certificateInfos")
												.getString("dn");
										String url = response
												.getJSONObject(
														"certificateInfos")
												.getString("url");

										// Puts BouncyCastle first among providers, so it is
										// preferred for key generation and signing. If it is
										// already installed, the JCA leaves the list unchanged.
										Security.insertProviderAt(
												new org.bouncycastle.jce.provider.BouncyCastleProvider(),
												1);
										// A new 2048-bit RSA pair is created on every association.
										// Its private half is kept as Base64 text, but it is saved
										// to the account only once a certificate comes back.
										KeyPairGenerator keyGen = KeyPairGenerator
												.getInstance("RSA");
										keyGen.initialize(2048);
										KeyPair keyPair = keyGen
												.generateKeyPair();
										PrivateKey privKey = keyPair
												.getPrivate();
										String privateKey = Base64
												.encodeToString(
														privKey.getEncoded(),
														Base64.DEFAULT);

										JSONArray persons = response
												.getJSONArray("persons");
										// Only the first person is written onto the account:
										// each pass enrols and uploads again.
										if (persons.length() > 0) {
											for (int i = 0; i < 1; i++) {
												JSONObject curObj = persons
														.getJSONObject(i);
												account.firstName = curObj
														.getString("firstname");
												account.lastName = curObj
														.getString("lastname");
												// The URL-decoded names replace the raw ones just
												// assigned; for example, "Jean%20Luc" becomes "Jean
												// Luc".
												account.firstName = URLDecoder
														.decode(curObj
																.getString("firstname"),
																"utf-8");
												account.lastName = URLDecoder
														.decode(curObj
																.getString("lastname"),
																"utf-8");
												if (curObj.has("phone_number")
														&& !curObj
																.getString(
																		"phone_number")
																.isEmpty()) {
													account.phone = curObj
															.getString("phone_number");
												}
												account.gender = curObj
														.getString("gender");
												account.birthDate = curObj
														.getString("dob");

												// Only an account never saved before gets default
												// moments, with its alarm switched off until
												// enrollment completes.
												if (account.getId() == null) {
													account.createDefaultMoments(SendPrescriptionActivity.this);
													account.alarmIsActivated = false;
												}
												// code_pin and uid come from the top-level response
												// and are later sent with every prescription upload.
												account.codePin = response
														.getString("code_pin");
												account.email = curObj
														.getString("email");
												account.associationId = response
														.getString("association_id");
												account.uid = response
														.getString("uid");
												account.save();

												// Pharmacies, moments and invoices are optional
												// extras. An error in any of them is only logged,
												// and enrollment still goes ahead.
												try {
													if (response
															.has("pharmacies")) {
														final String associationId = response
																.getString("association_id");
														final JSONArray pharmacies = response
																.getJSONArray("pharmacies");
														if (pharmacies
																.length() > 0) {
															for (int j = 0; j < pharmacies
																	.length(); j++) {
																final String pharmacyId = pharmacies
																		.getJSONObject(
																				j)
																		.getString(
																				"id");
																// lsoInstalled equal to 1 marks the pharmacy as
																// installed; any other number means not installed.
																final Boolean installed = pharmacies
																		.getJSONObject(
																				j)
																		.getInt(
																				"lsoInstalled") == 1;
																RequestParams params = AppUtils
																		.buildRequestParams(getApplicationContext());
																params.put(
																		"lastupdate",
																		"0");
																// The CIP is wrapped in single quotes; for example,
																// 1234567 is sent as '1234567'.
																params.put(
																		"pharmacy_cips",
																		"'"
																				+ pharmacies
																						.getJSONObject(
																								j)
																						.getString(
																								"CIP")
																				+ "'");
																// Each pharmacy is fetched by its own asynchronous
																// request, so these may finish after enrollment.
																// Each result is stored as a favourite and linked to
																// the account through the association id.
																AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
																	@Override
																	public void onSuccess(
																			int statusCode,
																			Header[] headers,
																			JSONObject response) {
																		Pharmacy pharmacy = Pharmacy
																				.fromJsonWithLocale(
																						response,
																						pharmacyId,
																						installed);
																		if (pharmacy != null) {
																			pharmacy.favorite = true;
																			pharmacy.save();
																			Association
																					.saveAssociation(
																							associationId,
																							account,
																							pharmacy);
																		}
																		super.onSuccess(
																				statusCode,
																				headers,
																				response);
																	}
																};
																// One whatsup2.php request is posted per pharmacy in
																// the response.
																apiClient
																		.postOffimobile(
																				"whatsup2.php",
																				params,
																				handler);
															}
														}
													}

													// Moment times from the server replace the account's
													// schedule only when the key is present.
													if (response
															.has("moments")) {
														account.updateMomentTimes(response
																.getJSONArray("moments"));
													}

													if (response
															.has("invoices")) {
														final JSONArray invoices = response
																.getJSONArray("invoices");

														Invoice.saveAllFromJson(
																SendPrescriptionActivity.this,
																account,
																invoices);
													}
												} catch (Exception e) {
													Log.e(TAG,
															e.getMessage(),
															e);
												}

												Log.e("pharmacy:", selectedPharmacy.name);
												Log.e("pres:",""+selectedPharmacy.prescription);
												// Builds a PKCS#10 request for the server-given DN.
												// It holds the new public key and is signed with
												// SHA1withRSA by the matching private key.
												PublicKey pubKey = keyPair
														.getPublic();
												ContentSigner signGen = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(
														"SHA1withRSA")
														.build(privKey);
												X500Principal subjectName = new X500Principal(
														dn);
												org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder generator = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(
														subjectName,
														pubKey);
												PKCS10CertificationRequest certificationRequest = generator
														.build(signGen);

												StringWriter csrWriter = new StringWriter();
												JcaPEMWriter pemWriter = new JcaPEMWriter(
														csrWriter);
												pemWriter
														.writeObject(certificationRequest);
												// Closing the PEM writer flushes the encoded request
												// into csrWriter before it is sent.
												pemWriter.close();
												csrWriter.close();

												// Enrollment form: the server-given login and
												// password, the PEM request, and resulttype 1.
												RequestParams params = AppUtils
														.buildRequestParams(
																getApplicationContext());
												params.put("user",
														login);
												params.put("password",
														password);
												params.put("pkcs10req",
														csrWriter);
												params.put(
														"resulttype",
														"1");

												// A JSON success is ignored. A failure carrying a
												// JSON body is reported through showFailure.
												AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
													@Override
													public void onSuccess(
															int statusCode,
															Header[] headers,
															JSONObject response) {
														// Ignore
													}

													@Override
													public void onFailure(
															int statusCode,
															Header[] headers,
															Throwable error,
															JSONObject response) {
														showFailure("", error);
													}

													// The enrollment result comes back here as the raw
													// response string, which is not JSON, and it is
													// stored as the account's public certificate. An
													// error status stores nothing. onSuccess is ignored.
													@Override
													public void onFailure(
															int statusCode,
															Header[] headers,
															String responseString,
															Throwable throwable) {
														if (statusCode != 200) {
															showFailure(responseString, throwable);
															return;
														}
														// The key is kept only with its certificate:
														// without one, the next send associates again.
														account.privateKey = privateKey;
														account.publicKey = responseString;

														// lastUpdate is stored in seconds; for example,
														// 1700000000123 ms becomes "1700000000".
														account.lastUpdate = String
																.valueOf(System
																		.currentTimeMillis() / 1000);
														account.alarmIsActivated = true;
														account.save();

														// Alarms are scheduled only now, after
														// alarmIsActivated has been set and saved.
														AlarmScheduler.scheduleAlarms(SendPrescriptionActivity.this,
																account);
														ToastHelper.show(
																SendPrescriptionActivity.this,
																R.string.save_account_ok,
																R.string.toast_account_created,
																getLayoutInflater(),
																true,
																Toast.LENGTH_SHORT);

														// The warning cannot be dismissed without pressing
														// OK, and OK is what starts the upload.
														AlertDialog.Builder d = new AlertDialog.Builder(
																SendPrescriptionActivity.this);
														d.setTitle(
																R.string.association_warning_title)
																.setMessage(
																		R.string.association_warning_message)
																.setPositiveButton(
																		android.R.string.ok,
																		new DialogInterface.OnClickListener() {
																			// Makes this account the Application's current one
																			// and flags syncing, then uploads with the message
																			// as it reads at that moment.
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				((ObnorioApplication) activity
																						.getApplication())
																						.setLastActivity(account
																								.getId());
																				((ObnorioApplication) activity
																						.getApplication())
																						.setSyncing(true);
																				new SendPrescriptionTask(messageField.getText().toString())
																						.execute();
																			}
																		});
														d.setCancelable(false);
														d.show();
													}
												};

												// The enrollment URL is absolute, as given by the
												// association reply.
												apiClient
														.postForm(
																url,
																params,
																handler);
											}
										}
									} catch (Exception e) {
										// Covers JSON, key generation and request-building errors
										// in the association reply.
										showFailure(e.getMessage(), e);
									}
								}
							};
							// Association is posted to the API base URL plus this fixed path.
							apiClient
									.postForm(
											apiClient
													.getBaseUrl()
													+ "/public/mpm/v3/associate_pharmacy_uncertified",
											params, handler);
						}
					} else {
						// The pharmacy has no prescription support installed, so nothing is sent.
						ToastHelper.show(SendPrescriptionActivity.this, 
								R.string.no_lso_installed, 
								getLayoutInflater(), 
								false, 
								Toast.LENGTH_SHORT);
					}
				}
			}
		});

	}

	/**
	 * Clears the list view and refills it. Whichever branch the first query takes, the rows come
	 * from every stored pharmacy, highest id first.
	 */
	private void loadPharmacies() {
		LinearLayout layout = findViewById(R.id.send_prescription_pharmacies_list);
		layout.removeAllViews();
		Select query = account != null && !new Select().from(Pharmacy.class).innerJoin(Association.class)
				.on("Pharmacies.Name = Associations.PharmacyName")
				.where("Account = ?", account.getId())
				.orderBy("id DESC").execute().isEmpty() ? new Select()
				: new Select();
		List<Pharmacy> pharmacies = query.from(Pharmacy.class)
				.orderBy("id DESC").execute();

		// The add-pharmacy row stays visible whether or not any pharmacy is stored.
		addPharmacyLayout.setVisibility(View.VISIBLE);

		boolean isFirst = true;
		// Every row is kept here so a click can reset all rows to unselected before highlighting
		// the clicked one.
		final List<View> rows = new ArrayList<View>();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (final Pharmacy pharmacy : pharmacies) {
			final View view = inflater.inflate(
					R.layout.list_item_prescription_pharmacy, null);
			final LinearLayout rowLayout = view
					.findViewById(R.id.list_item_prescription_pharmacy_layout);
			final TextView title = view
					.findViewById(R.id.list_item_prescription_pharmacy_title);
			final TextView city = view
					.findViewById(R.id.list_item_prescription_pharmacy_city);
			final ImageView check = view
					.findViewById(R.id.list_item_prescription_pharmacy_check);
			title.setText(pharmacy.name);
			city.setText(pharmacy.city);

			// A click hides the keyboard, restores the plain look on every row, highlights this
			// row, and makes its pharmacy the send target.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
					for (View item : rows) {
						item.findViewById(
								R.id.list_item_prescription_pharmacy_layout)
								.setBackgroundResource(R.drawable.table_row);
						((TextView) item
								.findViewById(R.id.list_item_prescription_pharmacy_title))
								.setTextColor(getResources().getColor(
										R.color.text_color));
						((TextView) item
								.findViewById(R.id.list_item_prescription_pharmacy_city))
								.setTextColor(getResources().getColor(
										R.color.text_color_grey));
						item.findViewById(
								R.id.list_item_prescription_pharmacy_check)
								.setVisibility(View.INVISIBLE);
					}
					rowLayout
							.setBackgroundResource(R.drawable.table_row_selected);
					title.setTextColor(getResources().getColor(
							R.color.text_color_white));
					city.setTextColor(getResources().getColor(
							R.color.text_color_white));
					check.setVisibility(View.VISIBLE);
					selectedPharmacy = pharmacy;
				}
			});

			// Select first pharmacy in list
			if (isFirst) {
				rowLayout.setBackgroundResource(R.drawable.table_row_selected);
				title.setTextColor(getResources().getColor(
						R.color.text_color_white));
				city.setTextColor(getResources().getColor(
						R.color.text_color_white));
				check.setVisibility(View.VISIBLE);
				selectedPharmacy = pharmacy;
				isFirst = false;
			}

			// The row is added to rows before the next one is built, so every click listener sees
			// the full list once the loop ends.
			rows.add(view);
			layout.addView(view);
		}

	}

	/**
	 * Decodes a picture file scaled down to the view and shows it with its orientation corrected.
	 * The view must already be measured for its width and height to be known.
	 */
	public void showScaledPicture(final ImageView photoView, final File photo) {
		final int targetW = photoView.getWidth();
		final int targetH = photoView.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		// The first pass reads only the image size, without allocating pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getAbsolutePath(), bmOptions);
		final int photoW = bmOptions.outWidth;
		final int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = 1;
		if (targetW > 0 || targetH > 0) {
			// The scale is the smaller of the two ratios, so the result still covers the view. For
			// example, a 4000x3000 photo in a 1000x750 view gives min(4, 4) = 4.
			scaleFactor = Math.min(photoW / targetW, photoH / targetH);
		}

		// Decode the image file into a Bitmap sized to fill the photoView
		bmOptions.inJustDecodeBounds = false;
		// The second pass decodes with that sample size.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(),
				bmOptions);
		bitmap = ImageUtils.fixOrientation(photo.getAbsolutePath(),
				bitmap);
		photoView.setImageBitmap(bitmap);

		photoView.setVisibility(View.VISIBLE);
	}

	/**
	 * 1234 is the camera screen, which returns a file path in "picture_uri". 1235 is the gallery,
	 * which returns a content URI that is turned into a thumbnail saved to a new file. A cancelled
	 * or unknown result closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1234 && resultCode == RESULT_OK && data != null) {
			try {
				// Load the picture
				pictureFile = new File(data.getStringExtra("picture_uri"));
				// An error while loading the camera picture is only logged, and the screen stays
				// open without a preview.
				showScaledPicture(photoView, pictureFile);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else if (requestCode == 1235 && resultCode == RESULT_OK && data != null) {
			// Creates the destination file first, so the gallery image gets a local file that can
			// be uploaded and later deleted.
			pictureFile = AppUtils.createPictureFile(this, "prescriptions");
			prescriptionBitmap = AppUtils.createThumbnailFromUri(this, data.getData(), pictureFile, false);
			if (prescriptionBitmap != null) {
				photoView.setImageBitmap(prescriptionBitmap);
			}
		}

		else {
			finish();
		}
	}

	/**
	 * Layout is set before loadAccount, which looks up views in it. The date formats are built
	 * here from string resources for the send flow to use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_send);
		setTitle(R.string.send_prescription_title);
		birthDateFormat = new SimpleDateFormat(getApplicationContext().getString(R.string.date_formatter), Locale.getDefault());
		isoDateFormat = new SimpleDateFormat(getApplicationContext().getString(R.string.iso_formatter));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadAccount();
		apiClient = ObnorioApplication.getInstance().getApiClient();
		
		// The "type" extra decides the source: 1234 opens the camera screen and 1235 the gallery.
		// An intent without "type" matches neither and the screen closes.
		int op = getIntent().getIntExtra("type", 0);
		
		if(op == 1234)
		{
			Intent cameraIntent = new Intent(this, CapturePictureActivity.class);
			cameraIntent.putExtra("directory", "prescriptions");
			startActivityForResult(cameraIntent, 1234);
		}		
		else if (getIntent().getIntExtra("type", 1) == 1235) {
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, 1235);
		} else {
			finish();
		}
		
	}

	/**
	 * Frees the gallery bitmap. It also deletes the picture unless the server confirmed the
	 * upload, since only a confirmed Prescription keeps its path.
	 */
	@Override
	protected void onDestroy() {
		if(prescriptionBitmap != null){
			prescriptionBitmap.recycle();
		}
		
		if(!prescriptionSent && pictureFile != null) {
			pictureFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * The up arrow simply closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Views are rebuilt here rather than in onCreate, so they are refreshed after returning from
	 * the pharmacy list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupViews();
	}

	/**
	 * Reads the picture and posts the upload from the main thread in onPostExecute, where the
	 * reply handler is bound to the main looper.
	 */
	private class SendPrescriptionTask extends AsyncTask<URL, Integer, Long> {
		/**
		 * Built by prepareUpload and used by transmitOrder; both run one after the other in
		 * onPostExecute.
		 */
		private AsyncJsonResponseHandler responseHandler;
		private RequestParams params;
		/**
		 * The message is captured when the task is created, so later edits in the field do not
		 * change it.
		 */
		private final String message;
		
		public SendPrescriptionTask(String message) {
			this.message = message;
		}

		/**
		 * Prepares a pending Prescription record, the reply handler and the upload form. The
		 * record is saved only after the server returns an "ordo" id.
		 */
		protected Long prepareUpload(URL... urls) {
			final Prescription prescription = new Prescription();
			prescription.account = account;
			prescription.date = AppUtils.formatDateTime(Calendar.getInstance().getTime());
			prescription.message = message;
			prescription.statusCode = Prescription.STATUS_PENDING;
			prescription.archived = false;
			prescription.picture = pictureFile.getAbsolutePath();
			
			prescription.pharmacyName = selectedPharmacy.name;
					
			// Both failure forms end here. A JSON failure is turned into a string and passed on,
			// so the progress dialog is dismissed and the ko toast shown either way.
			responseHandler = new AsyncJsonResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString,
						Throwable throwable) {
					Log.e(TAG, responseString);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					ToastHelper.show(SendPrescriptionActivity.this, R.string.sending_prescription_ko, getLayoutInflater(), false, Toast.LENGTH_SHORT);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable error, JSONObject response) {
					onFailure(statusCode, headers, String.valueOf(response), error);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					try {
						// An "ordo" reply confirms the upload. An "error" reply shows the server's
						// label and leaves the screen open. A reply with neither changes nothing.
						if (response.has("ordo")) {
							// The server id arrives as a string and is stored as an Integer. A
							// non-numeric id throws and is only logged.
							prescription.prescriptionId = Integer.valueOf(response
									.getJSONObject("ordo").getString("id"));
							prescription.save();
							// Keeps the picture file from being deleted by onDestroy once finish
							// runs.
							prescriptionSent = true;
							//Analytics prescription sended
							TrackHelper.track()
									.event(EVENT_CATEGORY, EVENT_ACTION)
									.name(EVENT_NAME)
									.with(ObnorioApplication.getInstance().getTracker());
							//Display success messsage
							ToastHelper.show(SendPrescriptionActivity.this, 
									R.string.sending_prescription_ok, 
									getLayoutInflater(), 
									true, 
									Toast.LENGTH_SHORT);

							finish();
						} else if (response.has("error")) {
							ToastHelper.show(SendPrescriptionActivity.this, 
									response.getJSONObject("error").getString("label"), 
									getLayoutInflater(), 
									false, 
									Toast.LENGTH_SHORT);
						}
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			};
			
			// The form identifies the pharmacy by CIP and the account by code_pin and uid. Type
			// "o" is sent with every upload.
			params = AppUtils.buildRequestParams(SendPrescriptionActivity.this);
			params.put("codecip", selectedPharmacy.cip);
			params.put("code_pin", account.codePin);
			params.put("message", prescription.message);
			params.put("type", "o");
			params.put("uid", account.uid);
			FileInputStream prescriptionStream = null;
			try { 
				if (pictureFile != null) {
					prescriptionStream = new FileInputStream(pictureFile);
					
					// Reads the whole picture into memory in 8 KB chunks. It is attached as
					// "picture.jpg". A read error is only logged, and the form then goes out
					// without a picture.
					ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
					int bufferSize = 8192;
					byte[] buffer = new byte[bufferSize];
					
					int len = 0;
					while ((len = prescriptionStream.read(buffer)) != -1)
					{
					    byteBuffer.write(buffer, 0, len);
					}
					
					byte[] picture = byteBuffer.toByteArray();
					params.put("picture", new ByteArrayInputStream(picture), "picture.jpg");
					prescriptionStream.close();
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(), e);
			}
			return null;
		}
		
		/**
		 * Posts the form to mpm/v3/transordo over a socket factory built from the account's
		 * certificate and private key.
		 */
		protected void transmitOrder(Long result) {
			
			// Without a picture file nothing is posted.
			if (pictureFile != null) {
				try {
					apiClient
							.postWithFactory(
									"mpm/v3/transordo",
									params,
									responseHandler,
									AppUtils.createSslSocketFactory(
											account.publicKey,
											account.privateKey));
				} catch(Exception ex) {
					Log.e(TAG,ex.getMessage(), ex);
					// Failures building the socket factory or starting the request are routed into
					// the reply handler, so the user sees the usual failure feedback.
					responseHandler.onFailure(0, null, ex.getMessage(), ex);
				}
			} 
		}

		/**
		 * No background work is done; all preparation happens in onPostExecute on the main thread.
		 */
		@Override
		protected Long doInBackground(URL... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			prepareUpload();
			transmitOrder(result);
		}
	}
}
