/*
 * Tests AlarmScheduler and the reminder receiver against Robolectric's shadow alarm and
 * notification managers, with the clock left at the real current time. One test schedules Ada's
 * fixture intakes, fires the first alarm, and checks the notification it posts and the single
 * alarm it sets after. The other builds intakes on three days and checks that the earliest one
 * still ahead wins, and that turning reminders off leaves no alarm. Instants are built with the
 * same yyyy/MM/dd format and default time zone as the fixture's day(), so they match what the
 * scheduler computes.
 */
package com.obnorio.application.broadcast;

import static com.obnorio.application.activity.treatment.TreatmentFixture.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.obnorio.application.activity.treatment.TreatmentFixture;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Moment;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerBroadcastReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The instant of that day at that "HH:mm", in milliseconds. */
    private static long at(String day, String time) throws Exception {
        // For example, at(day(1), "23:59") is one minute before the end of tomorrow, in local
        // time.
        return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").parse(day + " " + time).getTime();
    }

    /**
     * Each planned intake has no product or invoice; only its account, date and moment are set
     * before it is saved.
     */
    private static void plan(Account account, String date, Moment moment) {
        Intake intake = new Intake();
        intake.account = account;
        intake.date = date;
        intake.moment = moment;
        intake.save();
    }

    @Test
    public void theReminderShowsItsNotificationAndSetsTheNextAlarm() throws Exception {
        // With offsets 1 and 2, the earliest intake is tomorrow at moment 1, which the fixture
        // puts at 00:00.
        Account ada = TreatmentFixture.ada(1, 2);
        ada.moment6.time = "23:59";
        ada.moment6.save();
        AlarmScheduler.scheduleAlarms(context, ada);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at(day(1), "00:00"), alarm.getTriggerAtMs());

        // The fired alarm's intent has to be handled on the main looper, so the looper is idled
        // before the notification is read.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10000 + ada.getId().intValue());
        assertEquals("Time for Ada to take a medicine", shadowOf(reminder).getContentText().toString());
        // After firing, exactly one alarm is set, and it is again tomorrow at 00:00, because the
        // clock has not moved and that intake is still the earliest ahead.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(at(day(1), "00:00"), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void theNextAlarmIsTheEarliestIntakeToComeAndNoneWhenRemindersAreOff() throws Exception {
        Account account = new Account();
        account.firstName = "Ada";
        account.createDefaultMoments(context);
        account.moment1.time = "00:00";
        account.moment5.time = "23:58";
        account.moment6.time = "23:59";
        for (Moment moment : account.getMoments()) {
            moment.save();
        }
        // Today's 00:00 is already past, tomorrow's 23:59 is next, and the day after at 23:58
        // comes later, so only the date decides the order here, not the clock time.
        plan(account, day(0), account.moment1);
        plan(account, day(2), account.moment5);
        plan(account, day(1), account.moment6);

        AlarmScheduler.scheduleAlarms(context, account);
        assertEquals(at(day(1), "23:59"), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // With the flag off, scheduling again removes the earlier alarm, so none is pending.
        account.alarmIsActivated = false;
        AlarmScheduler.scheduleAlarms(context, account);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
