/*
 * Tests the account selection list. In the first test a certified account is selected and its pin
 * entered on the screen that selection starts. The selection screen is then handed a cancelled
 * result for that pin intent, and the prescriptions screen is expected next. The second test shows
 * that tapping add clears the last-activity id to -1, and that choosing an uncertified account
 * leads to migration and stores that account's id.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.nextScreen;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.prescription.PrescriptionsActivity;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSelectionMWSTest {

    /**
     * The accounts RecyclerView, whose children the tests read and click by index.
     */
    private static RecyclerView list(Activity selection) {
        return (RecyclerView) selection.findViewById(R.id.account_selection_list);
    }

    @Test
    public void choosingAnAccountAsksItsPinThenOpensTheSectionAskedFor() throws Exception {
        Backend backend = AppHost.backend();
        Account account = certified("U1002", "8642");
        ObnorioApplication application = ObnorioApplication.getInstance();
        // Starts from -1, the same value add sets below, which the row click then replaces with
        // the account's id.
        application.setLastActivity(-1L);
        application.setCounter(1);
        AccountSelectionMWS selection = Robolectric.buildActivity(AccountSelectionMWS.class).setup().get();
        assertEquals("Paul", ((TextView) list(selection).getChildAt(0).findViewById(R.id.list_item_account_name)).getText().toString());

        list(selection).getChildAt(0).performClick();
        Intent pinIntent = shadowOf(selection).getNextStartedActivity();
        assertEquals(AccountCodePinActivity.class.getName(), pinIntent.getComponent().getClassName());
        assertEquals(account.getId(), application.getLastActivity());

        AccountCodePinActivity pin = Robolectric.buildActivity(AccountCodePinActivity.class, pinIntent).setup().get();
        type(pin, "8642", R.id.pincode_digit_1, R.id.pincode_digit_2, R.id.pincode_digit_3, R.id.pincode_digit_4);
        pin.findViewById(R.id.pincode_validate).performClick();
        AppHost.waitFor(pin::isFinishing);
        // The first request the backend received carries the typed pin.
        assertEquals("8642", backend.received.get(0).get("code_pin"));
        assertTrue(application.getSyncing());

        // The pin screen is answered with RESULT_CANCELED and no data, yet selection still moves
        // on to the prescriptions screen.
        shadowOf(selection).receiveResult(pinIntent, Activity.RESULT_CANCELED, null);
        assertEquals(PrescriptionsActivity.class.getName(), nextScreen(selection));
    }

    @Test
    public void addingAnAccountLeadsToTheAssociationAndAnOlderAccountToItsMigration() {
        AppHost.backend();
        Account older = new Account();
        older.firstName = "Jeanne";
        // Saved without certified(), so this account has only a first name.
        older.save();
        ObnorioApplication.getInstance().setLastActivity(older.getId());
        AccountSelectionMWS selection = Robolectric.buildActivity(AccountSelectionMWS.class).setup().get();

        selection.findViewById(R.id.account_selection_add).performClick();
        // Add is tapped first and resets the last activity to -1; the later row tap sets it to the
        // older account's id, so each value comes from its own tap.
        assertEquals(AccountAssociateMWS.class.getName(), nextScreen(selection));
        assertEquals(-1L, (long) ObnorioApplication.getInstance().getLastActivity());

        list(selection).getChildAt(0).performClick();
        assertEquals(AccountAssociateMigration.class.getName(), nextScreen(selection));
        assertEquals(older.getId(), ObnorioApplication.getInstance().getLastActivity());
    }
}
