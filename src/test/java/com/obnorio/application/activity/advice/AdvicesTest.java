/*
 * Exercises the advice requests from end to end under Robolectric: listing them from the home
 * screen, sending a question with or without a gallery photo, marking a denied one as read,
 * deleting one, and saving its photo. Most tests pair a request held by the backend, built by
 * held, with a local Advice built from it by stored, so the phone and the server describe the same
 * request. Screens are built from the intents the previous screen started, and rows are read
 * through row, which idles the main looper first. Assertions then compare the screens, the local
 * table, the backend's "advices" list and the requests it received.
 */
package com.obnorio.application.activity.advice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.prescription.DocumentsHost;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.util.AppUtils;
import com.obnorio.backend.Backend;
import com.polites.android.GestureImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AdvicesTest {

    /**
     * JUnit makes a new instance for each test method, so this initializer runs once per test.
     */
    private final Backend backend = AppHost.backend();

    @Test
    public void homeListsCurrentThenArchivedAdviceRequests() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        // Request 50 is denied (statusCode 2) and archived; request 51 keeps stored's statusCode 3
        // and stays current.
        Advice denied = stored(account, held(account, 50), null);
        denied.statusCode = 2;
        denied.archived = true;
        denied.save();
        stored(account, held(account, 51), null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_advices).performClick();

        AdvicesActivity list = Robolectric.buildActivity(AdvicesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Date today = new Date();
        // The expected line is built from today's date, with an English weekday and the device's
        // long date format, so it assumes the held request is dated today and belongs to the
        // pharmacy made for 2001001.
        String sent = "Sent " + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(today) + " "
                + android.text.format.DateFormat.getLongDateFormat(list).format(today) + " - Pharmacie du Centre";
        // Current requests come first even though the archived one was stored first.
        assertEquals("Current", text(row(list, 0), R.id.list_item_advice_header_title));
        assertEquals(sent, text(row(list, 0), R.id.list_item_advice_infos));
        assertEquals("Archived", text(row(list, 1), R.id.list_item_advice_header_title));
        assertEquals("Claire", text(row(list, 1), R.id.list_item_advice_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPhotoGoesWithTheQuestionToThePharmacy() throws Exception {
        DocumentsHost.certifiedAccount(backend);
        DocumentsHost.pharmacy(backend, "2001001");
        AdvicesActivity list = Robolectric.buildActivity(AdvicesActivity.class).setup().get();
        list.findViewById(R.id.advices_new_advice).performClick();
        // Item 2 of the new-advice chooser leads to a gallery pick, as the ACTION_PICK check below
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        SendAdviceActivity send = Robolectric.buildActivity(SendAdviceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the photo bytes for the picked URI, and a query on that URI
        // returns a single row whose integer columns all read 90.
        shadowOf(send.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(DocumentsHost.photo()));
        shadowOf(send.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return 90;
            }
        });
        // The send screen started the gallery pick for a result; answering RESULT_OK with the URI
        // as data hands the photo back to it.
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A width above 0 shows that the picked bytes were decoded into the preview.
        assertTrue(((ImageView) send.findViewById(R.id.send_advice_photo)).getDrawable().getIntrinsicWidth() > 0);
        ((EditText) send.findViewById(R.id.send_advice_message)).setText("Can I take it with tea?");

        send.findViewById(R.id.send_advice_send_button).performClick();
        AppHost.waitFor(send::isFinishing);

        assertEquals(send.getString(R.string.sending_advice_ok), DocumentsHost.toast());
        JSONObject held = backend.data.list("advices").getJSONObject(0);
        // Only one Advice exists, so executeSingle returns the one just sent.
        Advice advice = new Select().from(Advice.class).executeSingle();
        assertEquals(held.getInt("id"), advice.adviceId);
        assertEquals("Can I take it with tea?", held.getString("message"));
        // The upload carries the photo in Base64, and its decoded bytes equal the file the phone
        // kept under advice.picture.
        assertArrayEquals(Files.readAllBytes(new File(advice.picture).toPath()), Base64.getDecoder().decode(held.getString("picture")));
        assertEquals("Pharmacie du Centre", advice.pharmacyName);
    }

    @Test
    public void headersStayOnTheFirstRowsOfEachGroupAfterScrollingDownAndBack() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        // All 30 local requests mirror one held request, id 55, and differ only in their archived
        // flag.
        JSONObject held = held(account, 55);
        for (int i = 0; i < 30; i++) {
            Advice advice = stored(account, held, null);
            // i >= 15 makes positions 0 to 14 current and 15 to 29 archived, so headers belong on
            // rows 0 and 15 only.
            advice.archived = i >= 15;
            advice.save();
        }
        AdvicesActivity list = Robolectric.buildActivity(AdvicesActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.activity_advices_recycler_view);

        // Scrolling far down and back lets the list reuse row views, so a header left visible by a
        // reused view would show on the wrong row.
        rows.scrollToPosition(29);
        assertEquals(View.GONE, row(list, 29).findViewById(R.id.list_item_advice_header_title).getVisibility());
        rows.scrollToPosition(0);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.list_item_advice_header_title).getVisibility());
        rows.scrollToPosition(15);
        assertEquals("Archived", text(row(list, 15), R.id.list_item_advice_header_title));
        assertEquals(View.VISIBLE, row(list, 15).findViewById(R.id.list_item_advice_header_title).getVisibility());
    }

    @Test
    public void aRefusedEnrolmentKeepsNoCertificateAndEachSendTellsTheUser() throws Exception {
        Account account = DocumentsHost.newAccount();
        DocumentsHost.pharmacy(backend, "2001001");
        SendAdviceActivity send = Robolectric.buildActivity(SendAdviceActivity.class).setup().get();

        send.findViewById(R.id.send_advice_send_button).performClick();
        // The backend is told to refuse enrolment, and the toast checked below is expected to
        // report that refusal.
        DocumentsHost.refuseEnrolment(backend);
        AppHost.waitFor(() -> DocumentsHost.toast() != null);
        assertEquals(send.getString(R.string.sending_prescription_ko), DocumentsHost.toast());
        // No dialog is left showing, and the account keeps neither key.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(Account.load(Account.class, account.getId()).publicKey);
        assertNull(Account.load(Account.class, account.getId()).privateKey);

        // Once the account counts as unlocked, the send has no certificate to connect with.
        ShadowToast.reset();
        ObnorioApplication.getInstance().setSyncing(true);
        send.findViewById(R.id.send_advice_send_button).performClick();
        // ShadowToast.reset above cleared the earlier toast, so this wait ends only on a new one.
        AppHost.waitFor(() -> DocumentsHost.toast() != null);
        // This time the failure message is the advice one, not the prescription one.
        assertEquals(send.getString(R.string.sending_advice_ko), DocumentsHost.toast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aDeniedRequestIsMarkedReadAndShowsTheReply() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        // The reply date is in milliseconds and is used as is below, while held's date is in
        // seconds and multiplied by 1000 in stored.
        JSONObject held = held(account, 52).put("statusCode", 2)
                .put("reply", new JSONObject().put("message", "Ask your doctor").put("date", System.currentTimeMillis()));
        Advice advice = stored(account, held, null);
        advice.statusCode = 2;
        advice.replyMessage = "Ask your doctor";
        advice.replyDate = AppUtils.formatDateTime(new Date(held.getJSONObject("reply").getLong("date")));
        advice.save();
        AdvicesActivity list = Robolectric.buildActivity(AdvicesActivity.class).setup().get();

        row(list, 0).performClick();
        // The wait reads the held JSON object itself, so it ends only once the backend has set
        // read on that same object and the local request has been archived.
        AppHost.waitFor(() -> held.optBoolean("read") && Advice.load(Advice.class, advice.getId()).archived);
        AdviceDetailsActivity details = Robolectric.buildActivity(AdviceDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        View reply = details.findViewById(R.id.advice_details_response);
        assertEquals(View.VISIBLE, reply.getVisibility());
        // A denied request's reply is introduced as "Declined on" followed by its date.
        assertTrue(text(reply, R.id.advice_details_response_description).startsWith("Declined on "));
        assertEquals("Ask your doctor", text(reply, R.id.advice_details_response_message));
    }

    @Test
    public void aDeletedRequestLeavesTheServerAndThePhoneWithItsPhoto() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        File photo = DocumentsHost.photoFile("advice.jpg");
        stored(account, held(account, 53), photo.getPath());
        // The photo file exists before the delete, so its absence afterwards shows that the delete
        // removed it.
        AdviceDetailsActivity details = details();

        DocumentsHost.clickMenu(details, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(details::isFinishing);

        assertEquals(0, backend.data.list("advices").length());
        assertTrue(new Select().from(Advice.class).execute().isEmpty());
        // The server list is empty, no Advice row is left on the phone, and the photo file is
        // gone.
        assertFalse(photo.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePhotoOpensFullScreenAndIsSavedToTheGallery() throws Exception {
        Account account = DocumentsHost.certifiedAccount(backend);
        Advice advice = stored(account, held(account, 54), DocumentsHost.photoFile("advice.jpg").getPath());
        AdviceDetailsActivity details = details();

        details.findViewById(R.id.advice_details_photo).performClick();
        // The full-screen viewer is built from the intent that the photo tap started.
        AdvicePhotoActivity photo = Robolectric.buildActivity(AdvicePhotoActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        assertTrue(((GestureImageView) photo.findViewById(R.id.advice_photo)).getDrawable() != null);
        DocumentsHost.clickMenu(photo, R.string.save);

        assertEquals(photo.getString(R.string.picture_saved), DocumentsHost.toast());
        // The gallery insert is named after advice.date, the formatted date that stored set.
        assertEquals(advice.date, shadowOf(photo.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void aQuestionWithoutPhotoIsSentAsAFormAndViewedWithoutPhoto() throws Exception {
        DocumentsHost.certifiedAccount(backend);
        DocumentsHost.pharmacy(backend, "2001001");
        AdvicesActivity list = Robolectric.buildActivity(AdvicesActivity.class).setup().get();
        list.findViewById(R.id.advices_new_advice).performClick();
        // Item 0 of the chooser opens the send screen with its attachment layout hidden.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SendAdviceActivity send = Robolectric.buildActivity(SendAdviceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, send.findViewById(R.id.send_advice_attachment_layout).getVisibility());
        ((EditText) send.findViewById(R.id.send_advice_message)).setText("Is it safe while pregnant?");

        send.findViewById(R.id.send_advice_send_button).performClick();
        AppHost.waitFor(send::isFinishing);

        // The question is posted to a path ending in /transordo, with the message field and no
        // file part.
        Backend.Request upload = backend.received.stream().filter(request -> request.path.endsWith("/transordo")).findFirst().get();
        assertEquals("Is it safe while pregnant?", upload.get("message"));
        assertTrue(upload.files.isEmpty());
        assertNull(new Select().from(Advice.class).<Advice>executeSingle().picture);
        AdviceDetailsActivity details = details();
        details.findViewById(R.id.advice_details_photo).performClick();
        // Without a picture, tapping the photo view starts no screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * Registers on the backend a request of this account with the given id, for pharmacy 2001001,
     * and returns its JSON.
     */
    private JSONObject held(Account account, int id) throws Exception {
        return DocumentsHost.held(backend, "advices", id, account, DocumentsHost.pharmacy(backend, "2001001"));
    }

    /**
     * Mirrors a held request in the local table. The held date is in seconds, so a value of 60
     * becomes 60000 ms before formatting; statusCode starts at 3, and picture may be null.
     */
    private static Advice stored(Account account, JSONObject held, String picture) throws Exception {
        Advice advice = new Advice();
        advice.account = account;
        advice.adviceId = held.getInt("id");
        advice.message = held.getString("message");
        advice.date = AppUtils.formatDateTime(new Date(held.getLong("date") * 1000));
        advice.statusCode = 3;
        advice.pharmacyName = held.getJSONObject("pharmacy").getString("name");
        advice.picture = picture;
        advice.save();
        return advice;
    }

    /** The details of the first request, opened from the list. */
    private static AdviceDetailsActivity details() {
        // A fresh list is built each time, so the first row is whatever that list puts first.
        AdvicesActivity list = Robolectric.buildActivity(AdvicesActivity.class).setup().get();
        row(list, 0).performClick();
        return Robolectric.buildActivity(AdviceDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static View row(Activity list, int position) {
        // Idles the main looper so pending layout, such as the one after scrollToPosition, runs
        // first; findViewHolderForAdapterPosition returns null for positions not laid out, and
        // reading itemView would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.activity_advices_recycler_view);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
