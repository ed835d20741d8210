/*
 * Turns a reminder alarm into a message for the user. onReceive looks the reminder up by the id in
 * the intent and builds one text from the programme name and start. It then picks a route by
 * FullscreenActivity.isActivityInForeground: either a broadcast limited to this package, which the
 * player handles like a text push, or a system notification with sound that opens the player when
 * tapped.
 */
package com.zalvomex.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.zalvomex.R;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.gcm.GCMCodes;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

/**
 * Fired by the alarm that SharedPreferencesHelper.putReminders sets five minutes before a
 * programme starts. Shows the programme and its start time in the player's notification overlay
 * while the player is in the foreground, otherwise as a system notification.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which is looked up like any other id; only a stored match goes
        // on.
        long reminderId = intent.getLongExtra(Constants.INTENT_ID, -1);
        TvProgramReminder reminder = SharedPreferencesHelper.getReminderById(reminderId);
        Logger.log("ReminderReceiver " + reminderId + " " + reminder);
        // With no stored reminder for the id, the broadcast ends here and nothing is shown.
        if (reminder == null) {
            return;
        }
        // Worded as in the reminders list: "<programme>: Starts on <date> at <HH:mm> h".
        String message = reminder.tvProgramName + ": " + context.getString(R.string.reminder_startAt)
                + " " + DateTimeParser.parseStartTimeddMMyyyy(reminder.expireDateTime)
                + " " + context.getString(R.string.words_at) + " " + DateTimeParser.parseStartTimeHHmm(reminder.expireDateTime)
                + " " + context.getString(R.string.words_theHour);

        // The date and the time in the text both come from expireDateTime, in the default time
        // zone and locale. The flag is read once, so the reminder is shown in one place only,
        // either the overlay or the notification bar.
        if (FullscreenActivity.isActivityInForeground) {
            // The same broadcast as a text push message (code 100).
            Intent gcmIntent = new Intent("callMainActivityFromGCM");
            // setPackage keeps the broadcast inside this app, so only its own receivers get the
            // message.
            gcmIntent.setPackage(context.getPackageName());
            gcmIntent.putExtra("gcmCode", GCMCodes.TEXT_MESSAGE_100);
            gcmIntent.putExtra("message", message);
            context.sendBroadcast(gcmIntent);
        } else {
            Intent activityIntent = new Intent(context, FullscreenActivity.class);
            // A receiver's context is not an activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP brings an existing player forward instead of
            // stacking another one.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent be sent only once; every reminder uses
            // request code 0 and the same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
                    .build();
            // The sound is set on the built Notification, so it plays the default notification
            // tone.
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // One id per reminder, so reminders shown together do not replace each other.
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) reminderId, notification);
        }
    }
}
