/*
 * Tests the prescription screens end to end against the test backend: the home and list screens,
 * sending a camera photo, the details, full-screen photo and deletion screens, and refused sends.
 * Sending a photo includes the account's first association and enrolment. DocumentsHost prepares
 * the backend and the phone. stored mirrors a backend request into a local Prescription. Screens
 * are chained through the intents each one starts, and asynchronous sends are awaited on dialogs,
 * toasts or the screen finishing; row idles the main looper before it reads a RecyclerView row.
 */
package com.obnorio.application.activity.prescription;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.activity.pharmacy.PharmacyListActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.util.AppUtils;
import com.obnorio.backend.Backend;
import com.polites.android.GestureImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PrescriptionsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets the backend AppHost.backend()
     * returns at that moment.
     */
    private final Backend backend = AppHost.backend();

    @Test
    public void homeListsCurrentThenArchivedPrescriptions() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        Pharmacy centre = DocumentsHost.pharmacy(backend, "2001001");
        // Request 40 is stored as accepted and archived, with the pharmacy's CIP in place of its
        // name; the list is still expected to show the pharmacy's name for it, so the list turns a
        // stored CIP into the name of the pharmacy held on the phone.
        Prescription accepted = stored(account, DocumentsHost.held(backend, "prescriptions", 40, account, centre), null);
        accepted.statusCode = 1;
        accepted.archived = true;
        accepted.pharmacyName = centre.cip;
        accepted.save();
        stored(account, DocumentsHost.held(backend, "prescriptions", 41, account, centre), null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_prescriptions).performClick();

        PrescriptionsActivity list = Robolectric.buildActivity(PrescriptionsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Both requests are dated now by held, in seconds, and stored turns that into a date; the
        // row text is expected as today's date in dd/MM/yyyy followed by the pharmacy name.
        String sent = "Sent " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " - Pharmacie du Centre";
        // Row 0 is the current request 41 under the Current header and row 1 the archived request
        // 40 under Archived, so current requests come first even though 40 was stored earlier.
        assertEquals("Current", text(row(list, 0), R.id.list_item_prescription_header_title));
        assertEquals(sent, text(row(list, 0), R.id.list_item_prescription_infos));
        assertEquals("Archived", text(row(list, 1), R.id.list_item_prescription_header_title));
        assertEquals(sent, text(row(list, 1), R.id.list_item_prescription_infos));
        assertEquals("Claire", text(row(list, 1), R.id.list_item_prescription_name));
    }

    /**
     * Native graphics mode makes Bitmap compression and decoding real, so the check that the shown
     * photo has a width tests an actually decoded image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraPhotoIsSentAfterTheFirstAssociationAndEnrolment() throws Exception {
        // The new account has no uid or certificate yet, so the send has to associate it with the
        // stored pharmacy and enrol it before uploading; the last checks below show both happened.
        Account account = DocumentsHost.newAccount();
        DocumentsHost.pharmacy(backend, "2001001");
        PrescriptionsActivity list = Robolectric.buildActivity(PrescriptionsActivity.class).setup().get();
        list.findViewById(R.id.prescriptions_new_prescription).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SendPrescriptionActivity send = Robolectric.buildActivity(SendPrescriptionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        DocumentsHost.takePhoto(send);
        assertTrue(((ImageView) send.findViewById(R.id.send_prescription_photo)).getDrawable().getIntrinsicWidth() > 0);
        ((EditText) send.findViewById(R.id.send_prescription_message)).setText("For Saturday, please");

        send.findViewById(R.id.send_prescription_send_button).performClick();
        // The send shows a ProgressDialog while it runs; once a different dialog has replaced it,
        // pressing its positive button is expected to close the send screen.
        AppHost.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(send::isFinishing);

        assertEquals(send.getString(R.string.sending_prescription_ok), DocumentsHost.toast());
        JSONObject held = backend.data.list("prescriptions").getJSONObject(0);
        Prescription prescription = new Select().from(Prescription.class).executeSingle();
        assertEquals(held.getInt("id"), prescription.prescriptionId);
        assertEquals("For Saturday, please", held.getString("message"));
        // The picture the backend received, decoded from Base64, must match byte for byte the file
        // the local Prescription points to.
        assertArrayEquals(Files.readAllBytes(new File(prescription.picture).toPath()), Base64.getDecoder().decode(held.getString("picture")));
        assertEquals("Pharmacie du Centre", prescription.pharmacyName);
        assertEquals(3, prescription.statusCode);
        Account certified = Account.load(Account.class, account.getId());
        assertEquals(held.getString("uid"), certified.uid);
        assertEquals("Pharmacie du Centre", Association.findByPharmacyNameAndAccount("Pharmacie du Centre", certified).pharmacyName);
        // The stored public key parses as an X.509 certificate and the private key as Base64
        // PKCS#8 RSA; equal moduli show the two keys form one pair.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certified.publicKey.getBytes()));
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(android.util.Base64.decode(certified.privateKey, android.util.Base64.DEFAULT)));
        assertEquals(key.getModulus(), ((RSAPublicKey) certificate.getPublicKey()).getModulus());
    }

    @Test
    public void headersStayOnTheFirstRowsOfEachGroupAfterScrollingDownAndBack() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        JSONObject held = DocumentsHost.held(backend, "prescriptions", 45, account, DocumentsHost.pharmacy(backend, "2001001"));
        // Thirty copies of request 45: positions 0 to 14 are current and 15 to 29 archived, so
        // each group's header belongs only at 0 and 15.
        for (int i = 0; i < 30; i++) {
            Prescription prescription = stored(account, held, null);
            // As the sync stores it: the CIP, here of a pharmacy the phone does not hold.
            prescription.pharmacyName = "2001003";
            prescription.archived = i >= 15;
            prescription.save();
        }
        PrescriptionsActivity list = Robolectric.buildActivity(PrescriptionsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.activity_prescriptions_recycler_view);

        // Scrolling to the end and back can make the RecyclerView reuse row views, so a header
        // shown or hidden for one row must be reset when its view is bound to another.
        rows.scrollToPosition(29);
        assertEquals(View.GONE, row(list, 29).findViewById(R.id.list_item_prescription_header_title).getVisibility());
        rows.scrollToPosition(0);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.list_item_prescription_header_title).getVisibility());
        // The row's text ends with that CIP exactly as it was stored.
        assertTrue(text(row(list, 0), R.id.list_item_prescription_infos).endsWith(" - 2001003"));
        rows.scrollToPosition(15);
        assertEquals("Archived", text(row(list, 15), R.id.list_item_prescription_header_title));
        assertEquals(View.VISIBLE, row(list, 15).findViewById(R.id.list_item_prescription_header_title).getVisibility());
    }

    @Test
    public void aRefusedEnrolmentKeepsNoCertificateAndTheNextSendEnrolsAgain() throws Exception {
        Account account = DocumentsHost.newAccount();
        DocumentsHost.pharmacy(backend, "2001001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPrescriptionActivity.class).putExtra("type", 1234);
        SendPrescriptionActivity send = Robolectric.buildActivity(SendPrescriptionActivity.class, intent).setup().get();
        DocumentsHost.takePhoto(send);

        send.findViewById(R.id.send_prescription_send_button).performClick();
        // While the first send waits for its association's reply on the main looper, the backend
        // blanks the password it gave the account, so the enrolment that follows is refused.
        DocumentsHost.refuseEnrolment(backend);
        AppHost.waitFor(() -> DocumentsHost.toast() != null);
        assertEquals(send.getString(R.string.sending_prescription_ko), DocumentsHost.toast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(Account.load(Account.class, account.getId()).publicKey);
        assertEquals(0, backend.data.list("prescriptions").length());

        // The next send, with no certificate to connect with, associates and enrols again.
        send.findViewById(R.id.send_prescription_send_button).performClick();
        AppHost.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(send::isFinishing);
        assertEquals(1, backend.data.list("prescriptions").length());
    }

    @Test
    public void theCameraScreenRecreatedWaitsForTheCamerasAnswer() throws Exception {
        // The camera screen keeps pictures under the folder named by the directory extra and
        // starts the camera app for a result as soon as it is set up.
        Intent capture = new Intent(RuntimeEnvironment.getApplication(), CapturePictureActivity.class).putExtra("directory", "prescriptions");
        ActivityController<CapturePictureActivity> camera = Robolectric.buildActivity(CapturePictureActivity.class, capture).setup();
        Intent shot = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        // Recreating the screen before the camera answers checks that the new instance still
        // handles the result meant for the old one: a cancel is passed on as the screen's result
        // and leaves no picture file at the path given to the camera.
        camera.recreate();
        shadowOf(camera.get()).receiveResult(shot, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        assertFalse(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).exists());

        // A storage where the picture file cannot be made: the folder's name is taken by a file.
        File taken = new File(Environment.getExternalStorageDirectory(), "Android/data/" + capture.getComponent().getPackageName() + "/taken");
        taken.getParentFile().mkdirs();
        taken.createNewFile();
        camera = Robolectric.buildActivity(CapturePictureActivity.class, capture.putExtra("directory", "taken")).setup();
        camera.recreate();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
    }

    @Test
    public void anAcceptedPrescriptionIsMarkedReadAndShowsTheReply() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        JSONObject held = DocumentsHost.held(backend, "prescriptions", 42, account, DocumentsHost.pharmacy(backend, "2001001"));
        // The pharmacy's reply, posted as its software would, is expected to update held in place;
        // the test then reads the statusCode and the reply object from it.
        DocumentsHost.post("/lso/reply", "id=42&codecip=2001001&statusCode=1&message=Ready+at+five");
        // As the sync stores it: without a picture.
        Prescription prescription = stored(account, held, null);
        prescription.statusCode = held.getInt("statusCode");
        prescription.replyMessage = held.getJSONObject("reply").getString("message");
        // Unlike the request's date, which is in seconds and multiplied by 1000, the reply's date
        // is passed to Date as it is.
        prescription.replyDate = AppUtils.formatDateTime(new Date(held.getJSONObject("reply").getLong("date")));
        prescription.save();
        PrescriptionsActivity list = Robolectric.buildActivity(PrescriptionsActivity.class).setup().get();

        row(list, 0).performClick();
        // Opening an accepted request is awaited on two effects: the backend marks the request
        // read, and the local copy becomes archived.
        AppHost.waitFor(() -> held.optBoolean("read") && Prescription.load(Prescription.class, prescription.getId()).archived);
        PrescriptionDetailsActivity details = Robolectric.buildActivity(PrescriptionDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        View reply = details.findViewById(R.id.prescription_details_response);
        assertEquals(View.VISIBLE, reply.getVisibility());
        // The reply block shows an Accepted on description and the pharmacy's message; the
        // request's own text lies outside it, so it is read from the whole content view.
        assertTrue(text(reply, R.id.prescription_details_response_description).startsWith("Accepted on "));
        assertEquals("Ready at five", text(reply, R.id.prescription_details_response_message));
        assertEquals("Request 42", text(details.findViewById(android.R.id.content), R.id.prescription_details_message));
    }

    @Test
    public void aDeletedPrescriptionLeavesTheServerAndThePhoneWithItsPhoto() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        // The photo file belongs to the request, so deleting the request from the details screen
        // must also remove the file, as well as the backend copy and the local row.
        File photo = DocumentsHost.photoFile("prescription.jpg");
        stored(account, DocumentsHost.held(backend, "prescriptions", 43, account, DocumentsHost.pharmacy(backend, "2001001")), photo.getPath());
        PrescriptionDetailsActivity details = details();

        DocumentsHost.clickMenu(details, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(details::isFinishing);

        assertEquals(0, backend.data.list("prescriptions").length());
        assertTrue(new Select().from(Prescription.class).execute().isEmpty());
        assertFalse(photo.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePhotoOpensFullScreenAndIsSavedToTheGallery() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        Prescription prescription = stored(account, DocumentsHost.held(backend, "prescriptions", 44, account,
                DocumentsHost.pharmacy(backend, "2001001")), DocumentsHost.photoFile("prescription.jpg").getPath());
        PrescriptionDetailsActivity details = details();

        // Tapping the photo opens it full screen; its save menu item inserts it into the external
        // images store, with the prescription's formatted date as the display name.
        details.findViewById(R.id.prescription_details_photo).performClick();
        PrescriptionPhotoActivity photo = Robolectric.buildActivity(PrescriptionPhotoActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        assertTrue(((GestureImageView) photo.findViewById(R.id.prescription_photo)).getDrawable() != null);
        DocumentsHost.clickMenu(photo, R.string.save);

        assertEquals(photo.getString(R.string.picture_saved), DocumentsHost.toast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(photo.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals(prescription.date, shadowOf(photo.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void aSendIsRefusedWithoutAPharmacyOrToOneThatTakesNoPrescriptions() throws Exception {
        DocumentsHost.certifiedAccount(backend);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPrescriptionActivity.class).putExtra("type", 1234);
        ActivityController<SendPrescriptionActivity> screen = Robolectric.buildActivity(SendPrescriptionActivity.class, intent).setup();
        SendPrescriptionActivity send = screen.get();
        DocumentsHost.takePhoto(send);

        // With no pharmacy stored the send stops at a toast, and the pharmacy row opens the
        // pharmacy list in choose mode.
        send.findViewById(R.id.send_prescription_send_button).performClick();
        assertEquals(send.getString(R.string.no_pharmacy_selected), DocumentsHost.toast());
        send.findViewById(R.id.list_item_prescription_add_pharmacy_layout).performClick();
        Intent choose = shadowOf(send).getNextStartedActivity();
        assertEquals(PharmacyListActivity.class.getName(), choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("choose_a_pharmacy", false));
        // Pharmacy 2001003 is stored while the list would be open; pausing and resuming the send
        // screen lets it pick that pharmacy up, and the send is then refused because that pharmacy
        // takes no prescriptions.
        DocumentsHost.pharmacy(backend, "2001003");
        screen.pause().resume();
        send.findViewById(R.id.send_prescription_send_button).performClick();

        assertEquals(send.getString(R.string.no_pharmacy_permission), DocumentsHost.toast());
        // Idling the main looper lets anything the tap posted run before the test checks that the
        // backend received no request at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.received.isEmpty());
        assertFalse(send.isFinishing());
    }

    @Test
    public void aSendTheServerRefusesShowsItsReasonAndKeepsNothing() throws Exception {
        DocumentsHost.certifiedAccount(backend);
        DocumentsHost.pharmacy(backend, "2001001");
        // The last account on the backend gets a PIN other than the 2468 the app holds, so the
        // server refuses the send with its own message, which shows as an error-coloured toast.
        backend.data.list("accounts").getJSONObject(backend.data.list("accounts").length() - 1).put("code_pin", "1357");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPrescriptionActivity.class).putExtra("type", 1234);
        SendPrescriptionActivity send = Robolectric.buildActivity(SendPrescriptionActivity.class, intent).setup().get();
        DocumentsHost.takePhoto(send);

        send.findViewById(R.id.send_prescription_send_button).performClick();
        AppHost.waitFor(() -> DocumentsHost.toast() != null);

        assertEquals("Unknown account or PIN code", DocumentsHost.toast());
        assertEquals(send.getColor(R.color.toast_error), ((android.graphics.drawable.ColorDrawable)
                org.robolectric.shadows.ShadowToast.getLatestToast().getView().getBackground()).getColor());
        // A refused send stores no Prescription on the phone or the backend, and the send screen
        // stays open for another try.
        assertNull(new Select().from(Prescription.class).executeSingle());
        assertEquals(0, backend.data.list("prescriptions").length());
        assertFalse(send.isFinishing());
    }

    /**
     * Mirrors a backend request into a local Prescription: the request's date in seconds becomes
     * milliseconds for formatting, the status is always 3 whatever the request holds, and the
     * pharmacy name is copied from the request; picture may be null for a request with no photo on
     * the phone.
     */
    private static Prescription stored(Account account, JSONObject held, String picture) throws Exception {
        Prescription prescription = new Prescription();
        prescription.account = account;
        prescription.prescriptionId = held.getInt("id");
        prescription.message = held.getString("message");
        prescription.date = AppUtils.formatDateTime(new Date(held.getLong("date") * 1000));
        prescription.statusCode = 3;
        prescription.pharmacyName = held.getJSONObject("pharmacy").getString("name");
        prescription.picture = picture;
        prescription.save();
        return prescription;
    }

    /** The details of the first prescription, opened from the list. */
    private static PrescriptionDetailsActivity details() {
        PrescriptionsActivity list = Robolectric.buildActivity(PrescriptionsActivity.class).setup().get();
        row(list, 0).performClick();
        return Robolectric.buildActivity(PrescriptionDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * Idles the main looper so pending binds and layout run first;
     * findViewHolderForAdapterPosition has no holder for a row that is not laid out, which is why
     * tests scroll to a position before reading it.
     */
    static View row(android.app.Activity list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.activity_prescriptions_recycler_view);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
