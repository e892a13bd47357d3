/*
 * Checks Pharmacy.fromJson against one server record written as single-quoted JSON. A record
 * without a CIP is rejected and nothing is stored. A full record yields joined text lists,
 * permission flags and a parsed latitude. A second parse of the same record with a new name
 * updates the stored row instead of adding one, and keeps the favorite flag set on the device.
 */
package com.obnorio.application.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    /**
     * The prescription field is '1' while permissions is 2, and languages holds a single empty
     * string; both are edge cases checked below.
     */
    private static final String PHARMACY = "{'id':'101','CIP':'2001001','name':'Pharmacie du Centre','prescription':'1',"
            + "'permissions':2,'status':{'code':1,'label':'Open'},"
            + "'schedule':{'monday':'9-19','tuesday':'9-19','wednesday':'9-19','thursday':'9-19','friday':'9-19','saturday':'9-12','sunday':''},"
            + "'services':['Vaccination','Delivery'],'languages':[''],'specialities':['Homeopathy'],"
            + "'location':{'city':'Paris','cp':'75004','address':'12 rue de Rivoli','lat':'48.8556','long':'2.3560'}}";

    @Test
    public void fromJsonRefusesAPharmacyWithoutCip() throws Exception {
        JSONObject json = new JSONObject(PHARMACY);
        json.remove("CIP");

        assertNull(Pharmacy.fromJson(json));
        // Besides returning null, the refusal must save nothing.
        assertTrue(Pharmacy.findAll().isEmpty());
    }

    @Test
    public void fromJsonReadsDetailsAndPermissionsAndUpdatesTheSamePharmacy() throws Exception {
        Pharmacy pharmacy = Pharmacy.fromJson(new JSONObject(PHARMACY));
        pharmacy.favorite = true;
        pharmacy.save();

        assertEquals("Vaccination, Delivery", pharmacy.services);
        // A languages array holding only an empty string joins to an empty string, not to a
        // separator.
        assertEquals("", pharmacy.languages);
        // Even with 'prescription':'1', acceptsPrescriptions stays false while acceptsAdvice is
        // true, so both flags follow the permissions value 2 and not that field.
        assertFalse(pharmacy.acceptsPrescriptions);
        assertTrue(pharmacy.acceptsAdvice);
        // The latitude arrives as the string '48.8556' and is parsed to a double, compared within
        // 1e-9.
        assertEquals(48.8556, pharmacy.latitude, 1e-9);

        // Only the name changes; the id and CIP stay the same, so the record matches the saved
        // pharmacy.
        Pharmacy again = Pharmacy.fromJson(new JSONObject(PHARMACY.replace("Pharmacie du Centre", "Pharmacie Centrale")));
        again.save();
        assertEquals(1, Pharmacy.findAll().size());
        assertEquals("Pharmacie Centrale", Pharmacy.findAll().get(0).name);
        assertTrue(Pharmacy.findAll().get(0).favorite);
    }
}
