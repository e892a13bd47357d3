package com.obnorio.application.activity.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Product;
import com.obnorio.backend.Backend;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account screens' tests share: a certified account and the user's gestures. */
final class AccountScreens {

    private AccountScreens() {
    }

    /** An account certified as the server's person uid, with its key and a certificate of the
     * server's CA, made the active account. */
    static Account certified(String uid, String pin) throws Exception {
        Account account = AppHost.certifiedAccount(Backend.start(), uid, pin);
        account.firstName = "Paul";
        account.lastName = "Bernard";
        account.email = "paul.bernard@example.org";
        account.birthDate = "20/11/1972";
        account.gender = "Man";
        account.associationId = "5002";
        account.save();
        return account;
    }

    /** An invoice of the account with one product, whose intakes are those the server describes. */
    static void intakes(Account account, String json) throws Exception {
        Invoice invoice = new Invoice();
        invoice.account = account;
        invoice.save();
        Product product = new Product();
        product.invoice = invoice;
        product.save();
        Intake.saveAllFromJson(product, new JSONArray(json));
    }

    /** Whether the dialog that ends a certification shows: every certificate has arrived. */
    static boolean certificationEnded() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof DatePickerDialog)
                && Account.listAll().stream().allMatch(account -> !account.accountCertified || account.publicKey != null);
    }

    static void type(Activity activity, String text, int... fields) {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(fields.length == 1 ? text : text.substring(i, i + 1));
        }
    }

    /** Taps the field that opens a date picker, picks the date and confirms it. */
    static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        confirm(dialog);
    }

    static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last toast shown, "" when none. */
    static String toast() {
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
