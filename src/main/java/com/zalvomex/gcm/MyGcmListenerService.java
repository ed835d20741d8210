/*
 * Receives push messages, reads their "code" and "data" extras and acts on the code with a chain
 * of string comparisons. Refresh codes start VolleyTasks network calls, passing -1 and this
 * service as the context. Play codes either broadcast "callMainActivityFromGCM" to the app when
 * FullscreenActivity.isActivityInForeground is set, or launch FullscreenActivity in a new, cleared
 * task with extras that describe what to play. Text messages are broadcast and also posted as a
 * notification. Most branches first check SharedPreferencesHelper.isLogged(); the reseller refresh
 * does not, and the text notification is posted either way.
 */
package com.zalvomex.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalvomex.R;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.background.ProgramDatabaseDownloader;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private GCMActionsInterface gCMActionsInterface;

    public interface GCMActionsInterface {
        void textMessage();
    }

    /**
     * Called once per incoming push; it returns nothing and does all of its work by side effects,
     * so anything not handled by one of the branches below is simply dropped.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // "data" carries plain text for code 100 and a JSON object string for the play codes;
        // getString returns null when the extra is absent.
        String message = data.getString("data");
        String code = data.getString("code");
        Logger.log("onMessageReceived GCM code" + code);
        Logger.log("onMessageReceived GCM data" + data);
        // A push without a "code" extra does nothing, and a code matching none of the branches
        // also falls through with no action.
        if (code != null) {
            if (code.equals(GCMCodes.TEXT_MESSAGE_100)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // The broadcast goes out once for each running process whose name equals the
                    // package name, so it is sent only while the app's process is alive.
                    ActivityManager am = (ActivityManager) MyGcmListenerService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                    for (int i = 0; i < procInfos.size(); i++) {
                        if (procInfos.get(i).processName.equals(getPackageName())) {
                            // setPackage limits the broadcast to receivers inside this app, and
                            // the "gcmCode" extra tells the receiver which case it is handling.
                            Intent gcmIntent = new Intent("callMainActivityFromGCM");
                            gcmIntent.setPackage(getPackageName());
                            gcmIntent.putExtra("gcmCode", GCMCodes.TEXT_MESSAGE_100);
                            gcmIntent.putExtra("message", message);
                            sendBroadcast(gcmIntent);
                        }
                    }
                }
                // Posted whether or not the user is logged in and whether or not the broadcast
                // above was sent.
                createNotification(message);
            } else if (code.equals(GCMCodes.ADDED_CHANNEL_FOR_LOCAL_USER_201)
                    || code.equals(GCMCodes.REMOVED_CHANNEL_FOR_LOCAL_USER_401)
                    || code.equals(GCMCodes.REMOVED_LOCKED_CHANNEL_404)
                    || code.equals(GCMCodes.REFRESH_LOCAL_USERS_607)) {
                // For example, code "401" or "404" reloads the local users the same way an
                // explicit "607" does.
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getLocalUsers(-1, this);
                }
            } else if (code.equals(GCMCodes.CREATED_USER_VIDEO_202)
                    || code.equals(GCMCodes.UPDATED_USER_VIDEO_301)
                    || code.equals(GCMCodes.DELETED_USER_VIDEO_402)
                    || code.equals(GCMCodes.REFRESH_MY_VIDEOS_605)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // Video changes reload both the video list and the remaining recording
                    // seconds.
                    VolleyTasks.getUserVideos(-1, this);
                    VolleyTasks.getAvailableRecordingSeconds(-1, this, false);
                }
            } else if (code.equals(GCMCodes.PURCHASE_VOD_203)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getPurchasedVideosOnDemandForUser(-1, this);
                }
            } else if (code.equals(GCMCodes.ADDED_LOCKED_CHANNEL_205)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getAllLockedChannels(-1, this, false);
                }
            } else if (code.equals(GCMCodes.PLAY_CHANNEL_500)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // This static flag picks the path: a live activity gets a broadcast, otherwise
                    // the activity is started with the same information as launch extras.
                    if (FullscreenActivity.isActivityInForeground) {
                        Intent gcmIntent = new Intent("callMainActivityFromGCM");
                        gcmIntent.setPackage(getPackageName());
                        gcmIntent.putExtra("gcmCode", GCMCodes.PLAY_CHANNEL_500);
                        gcmIntent.putExtra("message", message);
                        sendBroadcast(gcmIntent);
                    } else {
                        Logger.log("GCM new intent2");
                        Intent mainIntent = new Intent(this, FullscreenActivity.class);
                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TASK discards any existing task so the activity starts fresh and
                        // reads these extras.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // For channels the raw message string is passed; the other play codes put
                        // String.valueOf(data), the text of the whole Bundle, in this extra.
                        mainIntent.putExtra("startedFromGCM", message);
                        mainIntent.putExtra("startedFromGCMType", "startedFromGCMChannel");
                        startActivity(mainIntent);
                    }
                }
            } else if (code.equals(GCMCodes.PLAY_USERVIDEO_501)) {
                if (SharedPreferencesHelper.isLogged()) {
                    if (FullscreenActivity.isActivityInForeground) {
                        try {
                            // The message must parse as a JSON object with "userVideoId" and
                            // "position"; a parse failure or a missing key throws JSONException,
                            // which is caught, so nothing is played.
                            JSONObject jsonObject = new JSONObject(message);
                            Intent gcmIntent = new Intent("callMainActivityFromGCM");
                            gcmIntent.setPackage(getPackageName());
                            gcmIntent.putExtra("gcmCode", GCMCodes.PLAY_USERVIDEO_501);
                            gcmIntent.putExtra("userVideoId", jsonObject.getString("userVideoId"));
                            gcmIntent.putExtra("position", jsonObject.getString("position"));
                            sendBroadcast(gcmIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            Intent mainIntent = new Intent(this, FullscreenActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // This is the Bundle's text form, not only the JSON payload.
                            mainIntent.putExtra("startedFromGCM", String.valueOf(data));
                            mainIntent.putExtra("userVideoId", jsonObject.getString("userVideoId"));
                            mainIntent.putExtra("position", jsonObject.getString("position"));
                            mainIntent.putExtra("startedFromGCMType", "startedFromGCMVodUserVideo");
                            startActivity(mainIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (code.equals(GCMCodes.PLAY_TV_PROGRAM_503)) {
                if (SharedPreferencesHelper.isLogged()) {
                    if (FullscreenActivity.isActivityInForeground) {
                        try {
                            // Same pattern as user videos, keyed by "tvProgramId" instead.
                            JSONObject jsonObject = new JSONObject(message);
                            Intent gcmIntent = new Intent("callMainActivityFromGCM");
                            gcmIntent.setPackage(getPackageName());
                            gcmIntent.putExtra("gcmCode", GCMCodes.PLAY_TV_PROGRAM_503);
                            gcmIntent.putExtra("tvProgramId", jsonObject.getString("tvProgramId"));
                            gcmIntent.putExtra("position", jsonObject.getString("position"));
                            sendBroadcast(gcmIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            Intent mainIntent = new Intent(this, FullscreenActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mainIntent.putExtra("startedFromGCM", String.valueOf(data));
                            mainIntent.putExtra("tvProgramId", jsonObject.getString("tvProgramId"));
                            mainIntent.putExtra("position", jsonObject.getString("position"));
                            mainIntent.putExtra("startedFromGCMType", "startedFromGCMVodTvProgram");
                            startActivity(mainIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (code.equals(GCMCodes.PLAY_VOD_502)  || code.equals(GCMCodes.PLAY_VOD_TRAILER_504)) {
                if (SharedPreferencesHelper.isLogged()) {
                    if (FullscreenActivity.isActivityInForeground) {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            Intent gcmIntent = new Intent("callMainActivityFromGCM");
                            gcmIntent.setPackage(getPackageName());
                            // The received code itself is forwarded so the receiver can tell a
                            // purchased VOD from a trailer.
                            gcmIntent.putExtra("gcmCode", code);
                            // The two codes use different JSON keys but share the "vodId" extra;
                            // for example code 502 with {"purchasedVodId":"7","position":"0"}
                            // yields vodId "7", while 504 reads "vodId" from the payload.
                            if(code.equals(GCMCodes.PLAY_VOD_502)){
                               gcmIntent.putExtra("vodId", jsonObject.getString("purchasedVodId"));
                            }else{
                                gcmIntent.putExtra("vodId", jsonObject.getString("vodId"));
                            }
                            gcmIntent.putExtra("position", jsonObject.getString("position"));
                            sendBroadcast(gcmIntent);
                        } catch (JSONException e) {
                            // Unlike the other play branches, this failure is reported through
                            // Logger.
                            Logger.logError("GCM 502 " , e);
                        }
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            Intent mainIntent = new Intent(this, FullscreenActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mainIntent.putExtra("startedFromGCM", String.valueOf(data));
                            if(code.equals(GCMCodes.PLAY_VOD_502)){
                                mainIntent.putExtra("vodId", jsonObject.getString("purchasedVodId"));
                            }else{
                                mainIntent.putExtra("vodId", jsonObject.getString("vodId"));
                            }
                            mainIntent.putExtra("position", jsonObject.getString("position"));
                            // The launch type is "startedFromGCMVod" for 502 and
                            // "startedFromGCMVodTrailer" for 504.
                            String gcmMode = "startedFromGCMVod";
                            if(code.equals(GCMCodes.PLAY_VOD_TRAILER_504)){
                                gcmMode = "startedFromGCMVodTrailer";
                            }
                            mainIntent.putExtra("startedFromGCMType", gcmMode);
                            startActivity(mainIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (code.equals(GCMCodes.REFRESH_CHANNELS_600)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getChannelsForUser(-1, this, false);
                }
            } else if (code.equals(GCMCodes.REFRESH_VODS_601)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // A VOD refresh reloads the catalog, the user's purchases and the single-VOD
                    // package plans together.
                    VolleyTasks.getVideoOnDemands(-1, this);
                    VolleyTasks.getPurchasedVideosOnDemandForUser(-1, this);
                    VolleyTasks.getResellerSingleVodsPackagePlans(-1, this);
                }
            } else if (code.equals(GCMCodes.REFRESH_RADIOS_602)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getRadiosForUser(-1, this);
                }
            } else if (code.equals(GCMCodes.REFRESH_EPG_603)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // The EPG download needs the stored reseller's database version and URL; when
                    // no reseller is stored, nothing is downloaded.
                    Reseller reseller = SharedPreferencesHelper.getReseller();
                    if (reseller != null) {
                        new ProgramDatabaseDownloader(this, reseller.epgSQLiteDatabaseVersion).execute(reseller.epgSQLiteDatabaseURL);
                    }
                }
            } else if (code.equals(GCMCodes.REFRESH_RESELLER_604)) {
                // No login check here, so reseller data is refreshed even when no user is logged
                // in.
                VolleyTasks.getReseller(-1, this);
                VolleyTasks.getResellerPackagePlans(-1, this);
                VolleyTasks.getResellerSingleVodsPackagePlans(-1, this);
                VolleyTasks.getSettingsForReseller(-1, this);
                VolleyTasks.getHelpsForReseller(-1, this);
            } else if (code.equals(GCMCodes.REFRESH_MY_VIDEOS_605)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getUserVideos(-1, this);
                }
            } else if (code.equals(GCMCodes.REFRESH_REMINDERS_606)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getAllReminders(-1, this);
                }
            } else if (code.equals(GCMCodes.REFRESH_LOCAL_USERS_607)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getLocalUsers(-1, this);
                }
            } else if (code.equals(GCMCodes.REFRESH_USER_DEVICES_608)) {
                if (SharedPreferencesHelper.isLogged()) {
                    VolleyTasks.getUserDevices(-1, this);
                }

            } else if (code.equals(GCMCodes.REFRESH_USER_609)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // The full refresh takes only the context, unlike the other calls, which also
                    // take -1.
                    VolleyTasks.getEverythingForUser(this);
                }
            } else if (code.equals(GCMCodes.LOGOUT_USER_610)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // The service does not log out by itself; it only broadcasts code 610 as both
                    // "gcmCode" and "message", so the logout happens only if a receiver in the app
                    // handles it.
                    Intent gcmIntent = new Intent("callMainActivityFromGCM");
                    gcmIntent.setPackage(getPackageName());
                    gcmIntent.putExtra("gcmCode", GCMCodes.LOGOUT_USER_610);
                    gcmIntent.putExtra("message", GCMCodes.LOGOUT_USER_610);
                    sendBroadcast(gcmIntent);
                }
            } else if (code.equals(GCMCodes.REFRESH_USER_SERVICES_611)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // The same set of calls the constant's comment lists: services, channels,
                    // radios and recording seconds.
                    VolleyTasks.getUserServices(-1, this);
                    VolleyTasks.getChannelsForUser(-1, this, false);
                    VolleyTasks.getRadiosForUser(-1, this);
                    VolleyTasks.getAvailableRecordingSeconds(-1, this, false);
                }
            } else if (code.equals(GCMCodes.CREATE_USER_DEVICE_620)) {
                if (SharedPreferencesHelper.isLogged()) {
                    // Handled the same way as code 608.
                    VolleyTasks.getUserDevices(-1, this);
                }
            }
        }
    }

    /**
     * Builds a notification showing the message text, which opens FullscreenActivity when tapped.
     */
    private void createNotification(String message) {
        Intent intent = new Intent(this, FullscreenActivity.class);
        // With CLEAR_TOP, an existing FullscreenActivity in the back stack is reused and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the pending intent usable once; request code 0 is the same for every
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .build();

        // The default notification sound is set directly on the built Notification.
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The fixed id 1000 makes each new text message replace the previous notification instead
        // of adding another.
        mNotificationManager.notify(1000 /* ID of notification */, notification);
    }
}
