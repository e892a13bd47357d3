/*
 * Checks that the home screen's treatments tile opens a list with one row per account and that
 * each row's buttons start the right screens for that account. Ada comes from the shared fixture
 * with a photo and a renewal flag, and Bob is a second account with no invoices. The treatments
 * activity is built from the intent the home click started, so it receives the same extras a real
 * launch would. The test ends by binding Ada's row again with Bob's position, to check that the
 * avatar is reset rather than left over from the earlier bind.
 */
package com.obnorio.application.activity.treatment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.intake.IntakesActivity;
import com.obnorio.application.activity.invoice.InvoicesActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Invoice;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentsActivityTest {

    /**
     * Every id passed here must name a TextView in the row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensTheTreatmentsOfEachAccountWithTheWaysToIntakesAndInvoices() throws Exception {
        // With offsets 0 and 1, Ada's taken intake 9001 falls today at moment 1 and intake 9002
        // falls tomorrow at moment 6.
        Account ada = TreatmentFixture.ada(0, 1);
        // A real temporary file gives Ada a photo path that exists, so her row shows a picture
        // that the rebind at the end must replace.
        ada.picture = File.createTempFile("ada", ".png").getPath();
        ada.save();
        Invoice invoice = Invoice.findByInvoiceId("7001");
        // The flag is stored before any activity is built, and Ada's row is then expected to show
        // the ssp_notifications view.
        invoice.renouvellementOrdo = true;
        invoice.save();
        Account bob = new Account();
        bob.firstName = "Bob";
        bob.lastName = "Lovelace";
        bob.save();
        // Ada is set as the last account before HomeActivity is built, so the home screen opens
        // with her data.
        ObnorioApplication.getInstance().setLastActivity(ada.getId());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_treatments).performClick();

        // The intent the click started is replayed here, so TreatmentsActivity gets exactly the
        // extras the home screen put in it.
        TreatmentsActivity treatments = Robolectric.buildActivity(TreatmentsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals("Treatments", treatments.getTitle().toString());
        RecyclerView list = treatments.findViewById(R.id.activity_treatments_recycler_view);
        // Two rows, with Ada first and Bob second; both row checks and the rebind depend on this
        // order.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Ada Lovelace", text(first, R.id.list_item_treatment_account_name));
        assertEquals("1 prescription with reminders", text(first, R.id.list_item_treatment_account_invoices));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ssp_notifications).getVisibility());
        // Bob has no invoices at all, so his row shows the empty wording instead of a count.
        assertEquals("No prescription with reminders", text(list.getChildAt(1), R.id.list_item_treatment_account_invoices));

        first.findViewById(R.id.list_item_treatment_check_intakes).performClick();
        Intent intakes = shadowOf(treatments).getNextStartedActivity();
        assertEquals(IntakesActivity.class.getName(), intakes.getComponent().getClassName());
        // If the extra is missing, the default of 0 is returned, which cannot equal a saved
        // account id, so the assertion fails.
        assertEquals((long) ada.getId(), intakes.getLongExtra("account_id", 0));
        list.getChildAt(1).findViewById(R.id.list_item_treatment_invoices).performClick();
        Intent invoices = shadowOf(treatments).getNextStartedActivity();
        assertEquals(InvoicesActivity.class.getName(), invoices.getComponent().getClassName());
        assertEquals((long) bob.getId(), invoices.getLongExtra("account_id", 0));

        // A row bound again to an account without a photo shows the default avatar, not the last photo.
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.getChildViewHolder(first), 1);
        ImageView avatar = first.findViewById(R.id.list_item_treatment_account_image);
        // getCreatedFromResId shows which resource the drawable was built from, so it tells the
        // default avatar apart from a decoded photo.
        assertEquals(R.drawable.avatar_default, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
