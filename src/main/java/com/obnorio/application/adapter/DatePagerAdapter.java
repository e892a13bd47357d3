package com.obnorio.application.adapter;

import android.content.Context;
import android.view.View;

import com.activeandroid.query.Select;
import com.obnorio.application.fragment.IntakesCalendarFragment;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.util.AppUtils;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter utilisé pour afficher un calendrier des prises de médicaments,
 * une page par date.
 */
public class DatePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter implements IconPagerAdapter {

    /**
     * Le contexte
     */
    private final Context context;
    /**
     * Les titres des pages (dates des prises formatées)
     */
    private final List<String> pageTitles;
    /**
     * Le compte utilisateur
     */
    private final Account account;
    /**
     * Les prises
     */
    private final List<Intake> intakes;

    /**
     * Constructeur par défaut. Initialise les prises du compte,
     * groupées par date, et les titres des pages
     *
     * @param context         le contexte de l'application
     * @param fragmentManager le gestionnaire de fragments qui mettra à jour le "ViewPager"
     *                        avec les fragments
     * @param account         le compte utilisateur
     */
    public DatePagerAdapter(Context context, androidx.fragment.app.FragmentManager fragmentManager, Account account) {
        super(fragmentManager);

        this.context = context;
        this.account = account;
        this.pageTitles = new ArrayList<>();
        // One Intake is kept per distinct Date, in the order the query returns them, and each
        // becomes one page.
        this.intakes = new Select()
                .from(Intake.class)
                .where("Account = ?", account.getId())
                .groupBy("Date")
                .execute();
        // pageTitles and intakes have matching indices, which getTodayPosition relies on.
        for (Intake intake : intakes)
            pageTitles.add(AppUtils.formatDateLocalized(context, AppUtils.parseDay(intake.date)));
    }


    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        return IntakesCalendarFragment.newInstance(account, intakes.get(position).date);
    }

    @Override
    public Object instantiateItem(View view, int index) {
        // Always returns null.
        return null;
    }

    /**
     * Retourne la position de la date d'aujourd'hui dans le ViewPager
     */
    public int getTodayPosition() {
        if (!intakes.isEmpty()) {
            Calendar today = Calendar.getInstance();
            String todayTitle = AppUtils.formatDateLocalized(context, today.getTime());

            // Today is matched by its formatted title, so it depends on formatDateLocalized
            // producing the same text for both.
            int position = pageTitles.indexOf(todayTitle);
            if (position != -1) {
                // Des prises existent aujourd'hui
                return position;
            } else {
                Date firstDay = AppUtils.parseDay(intakes.get(0).date);
                Date lastDay = AppUtils.parseDay(intakes.get(intakes.size() - 1).date);
                // These range checks assume the first and last pages are the earliest and latest
                // dates.
                if (firstDay.getTime() > today.getTimeInMillis())
                    // Date d'aujourd'hui inférieure à la date de la première intake
                    return 0;
                else if (lastDay.getTime() < today.getTimeInMillis())
                    // Date d'aujourd'hui supérieure à la date de la dernière intake
                    return pageTitles.size() - 1;
                else {
                    // Date du jour entre la première et la dernière intake
                    int i = 0;
                    // Returns the first page whose day starts after the current time, which is the
                    // first page after today.
                    for (Intake intake : intakes) {
                        if (AppUtils.parseDay(intake.date).getTime() > today.getTimeInMillis())
                            return i;
                        i++;
                    }
                }
            }
        }
        // Also reached when the loop finds no later page.
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public int getCount() {
        return pageTitles.size();
    }

}
