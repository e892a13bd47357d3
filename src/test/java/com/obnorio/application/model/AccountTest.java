package com.obnorio.application.model;

import static org.junit.Assert.assertEquals;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void newMomentTimesFromTheServerMoveTheRemindersOfThatMoment() throws Exception {
        Account account = new Account();
        account.createDefaultMoments(RuntimeEnvironment.getApplication());
        Invoice invoice = new Invoice();
        invoice.account = account;
        invoice.save();
        Product product = new Product();
        product.invoice = invoice;
        product.save();
        Intake.saveAllFromJson(product, new JSONArray("[{'id':'9','date':'2026/12/20','moment_id':3,'taken':'0'}]"));

        account = Account.load(Account.class, account.getId());
        account.updateMomentTimes(new JSONArray().put(new JSONObject().put("moment_id", 3).put("time", "13:15")));

        assertEquals("13:15", Account.load(Account.class, account.getId()).moment3.time);
        Intake intake = new Select().from(Intake.class).where("IntakeId = ?", "9").executeSingle();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(intake.time * 1000);
        assertEquals(20, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(13, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, calendar.get(Calendar.MINUTE));
    }

    @Test
    public void theAssociationIdsOfAnAccountAreJoinedWithCommas() {
        Account account = new Account();
        account.save();
        assertEquals("", account.getAssociationIds());
        for (String id : new String[]{"12", "34"}) {
            Association association = new Association();
            association.associationId = id;
            association.account = account;
            association.save();
        }
        assertEquals("12,34", account.getAssociationIds());
    }
}
