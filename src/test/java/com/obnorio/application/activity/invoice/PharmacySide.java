package com.obnorio.application.activity.invoice;

import com.obnorio.application.AppHost;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

/**
 * What the tests of the invoice screens start from: Marie Martin certified on the device (the
 * backend's account U1001, association 5001 of the data file) and what the sync hands over for
 * her: her invoice, its advice pages and its renewal alert.
 */
final class PharmacySide {

    private PharmacySide() {
    }

    static Account handOver(Backend backend) throws Exception {
        Account account = AppHost.certifiedAccount(backend, "U1001", "1234");
        account.firstName = "Marie";
        account.lastName = "Martin";
        account.save();
        AppHost.sync().destroy();
        // The sync asks the pharmacy service for the details of her pharmacy; the tests look only
        // at what comes after.
        AppHost.waitFor(() -> backend.received.stream().anyMatch(request -> request.path.endsWith("whatsup2.php")));
        backend.received.clear();
        account = Account.load(Account.class, account.getId());
        // The data file's intake is in the evening: an alarm is due whatever the hour of the run.
        account.moment6.time = "23:59";
        account.moment6.save();
        return account;
    }
}
