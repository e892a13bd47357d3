/*
 * Stores an account's named times of day, and lets a moment copy its time onto every intake linked
 * to it while keeping each intake's date.
 */
package com.obnorio.application.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

@Table(name = "Moments")
public class Moment extends Model implements Serializable {
  private static final long serialVersionUID = 8139271758203481229L;

  @Column(name = "MomentId")
  public int momentId;
  @Column(name = "Label")
  public String label;
  @Column(name = "Time")
  public String time;

  @Column(name = "Account", onDelete = Column.ForeignKeyAction.CASCADE)
  public Account account;

  public static List<Moment> findAll() {
    return new Select().from(Moment.class).execute();
  }

  public List<Intake> getReminders() {
    return getMany(Intake.class, "Moment");
  }

  /**
   * time must start with two hour digits and have two minute digits at positions 3 and 4, as in
   * "08:30", which gives 8 h 30.
   */
  public void applyTimeToReminders() {
    Calendar calendar = Calendar.getInstance();
    List<Intake> reminders = getReminders();

    ActiveAndroid.beginTransaction();

    try {
      for (Intake reminder : reminders) {
        // reminder.time is in seconds, so it is scaled to milliseconds for Calendar and back on
        // save. Only the hour and minute change, in the default time zone.
        calendar.setTimeInMillis(reminder.time * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));

        reminder.time = calendar.getTimeInMillis() / 1000;
        reminder.save();
      }

      // A bad time string throws before this line, so endTransaction rolls back every reminder
      // already saved and the exception propagates.
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }
}
