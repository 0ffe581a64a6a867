/*
 * Handles a reminder alarm for a batch of tasks named by ID in the "i_ti" extra. Each ID is loaded
 * from TaskStore. A task whose due time has passed and whose repeat rule is in day-range mode gets
 * its next due date saved. A task whose reminder time has passed gets a status-bar notification,
 * styled by its priority and the stored preferences. After the batch the next alarm is scheduled,
 * and any exception ends the batch and is only logged.
 */
package no.prisarix.tasklist;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class AlarmBroadcast extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // IDs arrive as one string with a space after each ID, e.g. "12 40 " yields 12 and 40; text
      // after the last space is not read.
      String ids = intent.getStringExtra("i_ti");
      if (ids != null) {
        // Parse task IDs:
        ArrayList<Long> taskIds = new ArrayList<Long>();
        int currPos = 0;
        int spacePos = ids.indexOf(' ', 0);
        while (spacePos >= 0) {
          // A token that is not a number throws here, which ends the whole batch in the catch
          // below before any task is handled or the next alarm is scheduled.
          long taskId = Long.parseLong(ids.substring(currPos, spacePos));
          taskIds.add(new Long(taskId));
          currPos = spacePos + 1;
          spacePos = ids.indexOf(' ', currPos);
        }
        // Iterate task:
        boolean repeat = false;
        int cnt = taskIds.size();
        for (int i = 0; i < cnt; i++) {
          long taskId = taskIds.get(i).longValue();
          // An ID with no stored task comes back null and is skipped.
          TaskItem t = TaskStore.readTask(context, taskId);
          if (t != null) {
            long reminderMillis = t.getReminderMillis();
            long currTime = System.currentTimeMillis();
            // Repeat:
            if (t.repeatRule != null) {
              long dueTime = t.getDueMillis();
              // Only a due time that is set (positive) and already reached moves the task on;
              // rules in other modes are parsed but leave the task unchanged.
              if ((dueTime > 0) && (dueTime <= currTime)) {
                RepeatRule rule = new RepeatRule();
                rule.parse(t.repeatRule);
                if (rule.mode == RepeatRule.M_DAY_RANGE) {
                  long nextDue = rule.nextDate(dueTime, false);
                  t.setDueDate(nextDue);
                  t.syncChanged = true;
                  TaskStore.saveTask(context, t, null);
                  repeat = true;
                }
              }
            }
            // Notification:
            if ((reminderMillis > 0) && (reminderMillis <= currTime)) {

              // Get notification settings:
              String soundKey = "";
              String intensityKey = "";
              // Priority picks the preference keys: 2 uses the z1/n1 pair, 3 and 5 share z2/n2,
              // and 8 uses z3/n3.
              switch (t.priority) {
                case 2:
                  soundKey = "z1";
                  intensityKey = "n1";
                  break;
                case 8:
                  soundKey = "z3";
                  intensityKey = "n3";
                  break;
                case 3:
                case 5:
                  soundKey = "z2";
                  intensityKey = "n2";
                  break;
              }
              SharedPreferences prefs = context.getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE);
              // Without a stored value the light setting is "2", which the switch below turns into
              // a red LED.
              String lightSetting = prefs.getString("nc", "2");
              // The sound is stored as a URI string; when none is stored it falls back to the
              // system default notification URI.
              String cSound = prefs.getString(soundKey, String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
              int lightMode = Integer.parseInt(lightSetting);
              int intensity = prefs.getInt(intensityKey, 0);
              Uri soundUri = Uri.parse(cSound);
              int defaults = 0;
              // When the chosen sound is the system default, DEFAULT_SOUND is added to defaults as
              // well as setting notif.sound below.
              if (soundUri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
                defaults |= Notification.DEFAULT_SOUND;

              String notificationTitle = String.valueOf(context.getText(R.string.capNotification));
              String notificationText = t.title;

              Intent nintent = new Intent(context, NotificationWin.class);
              nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                  | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
              nintent.putExtra("i_ti", t.id);
              // Request code is the task id plus 10
              int requestCode = (int) t.id + 10;
              PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, nintent, 0);
              Notification notif = new Notification(SelectIconWin.getIconResource(t.icon), t.title, System.currentTimeMillis());
              notif.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);
              notif.tickerText = notificationText;
              int notifFlags = Notification.FLAG_AUTO_CANCEL;
              // Intensity works as two bits: 2 or 3 makes the sound repeat until the user
              // responds, and 1 or 3 adds vibration below, so 3 gives both and 0 neither.
              if ((intensity == 2)
                  || (intensity == 3))
                notifFlags |= Notification.FLAG_INSISTENT;
              // A light setting of 0 leaves the LED off; 1 to 4 choose green, red, blue or yellow,
              // blinking 300 ms on and 1000 ms off.
              if (lightMode > 0) {
                switch (lightMode) {
                  case 1:
                    notif.ledARGB = Color.GREEN;
                    break;
                  case 2:
                    notif.ledARGB = Color.RED;
                    break;
                  case 3:
                    notif.ledARGB = Color.BLUE;
                    break;
                  case 4:
                    notif.ledARGB = Color.YELLOW;
                    break;
                }
                notif.ledOnMS = 300;
                notif.ledOffMS = 1000;
                notifFlags |= Notification.FLAG_SHOW_LIGHTS;
              }
              // Flags and defaults are assigned whole here, so vibration has to be OR-ed in after
              // this line or it would be overwritten.
              notif.flags = notifFlags;
              notif.defaults = defaults;
              notif.sound = soundUri;

              if ((intensity == 1)
                  || (intensity == 3)) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
              }
              NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                  Context.NOTIFICATION_SERVICE);
              // The request code also serves as the notification ID, so task 5 posts as 15 and a
              // later reminder for that task replaces its earlier notification.
              notificationManager.notify(requestCode, notif);
            }
          }
        }
        // Runs after every batch whose IDs parsed, whether or not any notification was posted.
        TaskStore.scheduleNextAlarm(context);
        // Widgets and the main list are refreshed when any repeating task of the batch was moved on.
        if (repeat) {
          TaskStore store = new TaskStore();
          store.updateWidgets(context);
          Intent uIntent = new Intent();
          uIntent.setAction("no.prisarix.tasklist.REFRESHMAIN");
          context.sendBroadcast(uIntent);
        }
      }
    }
    catch (Exception ex) {
      Log.e("no.prisarix.tasklist", "onReceive: ", ex);
    }
  }
}
