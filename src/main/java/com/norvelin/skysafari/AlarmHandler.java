package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/** AlarmHandler gets called when the alarm goes off. For a notification it
  * either shows an in-app dialog (when SkySafari is in the foreground) or
  * creates an Android notification; for an alert it removes the stored alert
  * and starts AlarmDisplayer.
  */

public class AlarmHandler extends BroadcastReceiver implements Constants {
    /**
     * Used both by the builder and by the channel created below; the two must match for the
     * notification to appear on Android 8 and later.
     */
    static public String NOTIFICATION_CHANNEL_ID = "SkySafari_Notification";

    Handler timer = new Handler();
    Runnable runnable;

    /**
     * The tap intent carries the same extras, so SkySafariLauncher gets the title and body. The
     * title may be null here.
     */
    private void createAndroidNotification(final Bundle extras, Context context) {
        String title = extras.getString("com.norvelin.skysafari.NotificationTitle", null);
        String message = extras.getString("com.norvelin.skysafari.NotificationBody");
        Intent intent = new Intent(context, SkySafariLauncher.class);
        intent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so an older notification's tap opens the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.menu_icon_scope);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Removes the notification from the shade when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Issue the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel to group the notifications together that are created by SkySafari
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "SkySafari";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Runs on every notification; a channel that already exists under this id is reused,
            // not duplicated.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The id is always 0, so a newer notification replaces one still showing.
        notificationManager.notify(0, notification);
    }

    @Override
    //Android alarm manager sends a broadcast when an alarm gets triggered
    public void onReceive(Context context, Intent intent) {
        String TAG = "AlarmHandler";
        Log.i(TAG, "AlarmHandler started");

        if (intent == null) {
            Log.d(TAG, "onStartCommand called with null intent");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // A title is present only for scheduled notifications. Without one the extras describe an
        // alert, handled in the else branch.
        String title = extras.getString("com.norvelin.skysafari.NotificationTitle");
        if (title != null) {
            // Play sound
            MediaPlayer player = MediaPlayer.create(context, R.raw.local_notification);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();

            // title is non-null EXACTLY when message contains values for
            // notification (i.e. set off a scheduled _notification_.)
            // Otherwise, message contained values for alert display (i.e.
            // set off a scheduled _alert_.)

            final String message = extras.getString("com.norvelin.skysafari.NotificationBody");
            //if SkySafari is in foreground
            if (extras.getBoolean("com.norvelin.skysafari.NotificationIsSatellite", false) && SkySafariActivity.currentInstance != null && SkySafariActivity.currentInstance.isInForeground) {
                // Both buttons share this listener. Only the positive (View) button opens the
                // notification in the activity, but either one cancels the pending auto-hide.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if ((which == DialogInterface.BUTTON_POSITIVE)) {
                            SkySafariActivity.currentInstance.showNotification(extras);
                        }
                        // Stops the 6 second hide from running after the user has already closed
                        // the dialog.
                        timer.removeCallbacks(runnable);
                    }
                };

                //Show notification as dialog if SkySafari is in the foreground to prevent waking up the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(SkySafariActivity.currentInstance);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton(SkySafariActivity.currentInstance.getString(R.string.generic_app_ok), listener);
                builder.setPositiveButton(SkySafariActivity.currentInstance.getString(R.string.generic_app_view), listener);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The listener reads this field at click time, so assigning it after the listener
                // was built still works. Each new dialog overwrites it.
                runnable = new Runnable() {
                    public void run()
                    {
                        dialog.hide();
                    }
                };
                //Automatically hide notification after 6 sec
                timer.postDelayed(runnable, 6000);
            }
            else {
                // Reached when the notification is not a satellite one or the app is not in the
                // foreground.
                createAndroidNotification(extras, context);
            }
        }
        else {
            // Getting here means this is time for an alarm, not a
            // notification. Delete the stored alert that went off.

            double OldJD = extras.getDouble("com.norvelin.satellitesafari.AlarmJD");
            // These keys use the satellitesafari prefix, unlike the notification keys above. A
            // missing key yields 0.0 or null, and then no stored alert matches.
            double OldWarningMin = extras.getDouble("com.norvelin.satellitesafari.AlarmWarningAmt");
            String OldMessage = extras.getString("com.norvelin.satellitesafari.AlarmMessage");

            // Removed before the alert is displayed, so the stored list no longer holds the alert
            // that fired.
            AlertMgr.deleteAlert(OldJD, OldWarningMin, OldMessage);

            // This provides a default intent/activity that handles the
            // alarm.

            Intent startIntent = new Intent(context, AlarmDisplayer.class);
            startIntent.putExtras(extras);
            // Needed because the activity is started from a receiver context rather than from an
            // activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
