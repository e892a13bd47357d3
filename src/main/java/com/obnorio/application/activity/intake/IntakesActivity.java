package com.obnorio.application.activity.intake;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.obnorio.application.R;
import com.obnorio.application.adapter.DatePagerAdapter;
import com.obnorio.application.model.Account;
import com.obnorio.application.ui.BaseActivity;
import com.viewpagerindicator.UnderlinePageIndicator;

/**
 * The activity to display intakes of a given account.
 */
public class IntakesActivity extends BaseActivity {

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState the saved bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_details);

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        initPager();
    }

    /**
     * Called when a menu item has been selected.
     *
     * @param item the selected item.
     *
     * @return true if this call has been eaten, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the account given by the "account_id" extra, titles the screen with its first name and
     * pages its intakes by date.
     */
    private void initPager() {
        // An absent extra becomes id 0, and the code below reads account.firstName without a null
        // check.
        Account account = Account.load(Account.class, getIntent().getLongExtra("account_id", 0));
        setTitle(String.format(getResources().getString(R.string.intakes_title), account.firstName));

        ViewPager pager = findViewById(R.id.treatment_calendar);
        DatePagerAdapter adapter = new DatePagerAdapter(this, getSupportFragmentManager(), account);
        pager.setAdapter(adapter);

        // An empty adapter shows the "no intake" message; the pager and indicator are still wired
        // up.
        if (adapter.getCount() == 0) {
            findViewById(R.id.intakes_no_intake).setVisibility(View.VISIBLE);
        }


        UnderlinePageIndicator pageIndicator =
                findViewById(R.id.treatment_calendar_indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setFades(false);
        // Opens on today's page rather than the first one.
        pageIndicator.setCurrentItem(adapter.getTodayPosition());
    }

}
