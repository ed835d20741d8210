package com.zalvomex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;
import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.fragments.BackHandledFragment;
import com.zalvomex.fragments.ChannelNumberFragment;
import com.zalvomex.fragments.LeftMenuFragment;
import com.zalvomex.fragments.PlaybarFragment;
import com.zalvomex.fragments.RightEpgFragment;
import com.zalvomex.fragments.TopMenuDvrFragment;
import com.zalvomex.fragments.TopMenuFragment;
import com.zalvomex.fragments.TopMenuRadiosFragment;
import com.zalvomex.fragments.TopMenuSettingsFragment;
import com.zalvomex.fragments.TopMenuUserVideosFragment;
import com.zalvomex.fragments.TopMenuVodsFragment;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener,
        PlayingInterfaces.OnChanelPlusMinusClickListener, RightEpgFragment.OnProgramClickListener,
        TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener,
        TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener,
        TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu, TopMenuSettingsFragment.OnLocalUserChangeListener,
        ChannelNumberFragment.ChangeChannelListener, PlaybarFragment.SeekBarEventsInterface,TopMenuSettingsFragment.ShowDebugInfoListener,
        PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener, RefreshEPGInterface  {

    /**
     * This is static, so it reflects whichever instance resumed most recently.
     */
    public static boolean isActivityInForeground = false;
    /**
     * The active channel and player position are static, so they are shared across instances
     * within the same process.
     */
    private static Channel activeChannel;
    private final Handler pingingHandler = new Handler();
    private final Handler waitForNetworkHandler = new Handler();
    private AlertDialog wifiAndSTBDialog;
    private AlertDialog networkErrorDialog;
    private boolean applicationStarted = false;
    private VideoView player_video_view;
    private User user;
    private UserDevice device;
    private ProgressBar player_video_view_progress_bar;
    private Handler startApplicationHandler;
    private ImageView splashImage;
    private Reseller reseller;
    private String networkStatus;
    private String status = "";
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static PlayerPositions playerPosition = PlayerPositions.LIVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate so that inflated resources use the selected
        // language, with "MK" when none is stored.
        Helper.changeLocale(this, AppController.getInstance().getAppSharedPreferences().getString("selectedLanguage",
                "MK"));
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView for the layout to use the scaled style.
        if (Helper.isOnCRT()) {
            setTheme(R.style.CustomThemeFullScreenScaled);

        }
        setContentView(R.layout.activity_fullscreen);
    }

    @Override
    protected void onResume() {
        Helper.changeLocale(this, AppController.getInstance().getAppSharedPreferences().getString("selectedLanguage",
                "MK"));
        // Keeps the display awake during playback and dims the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // With no stored user, the login screen opens without adding a recents entry, and this
        // activity is finished.
        if(SharedPreferencesHelper.getUser() == null){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            SharedPreferencesHelper.logoutUser(this);
            finish();
        }

        init();
        isActivityInForeground = true;

        // Any Wi-Fi warning left from before is dismissed on resume. startApplication shows a
        // fresh one if the condition still holds.
        if (wifiAndSTBDialog != null) {
            if (wifiAndSTBDialog.isShowing()) {
                wifiAndSTBDialog.dismiss();
            }
        }
        IntentFilter networkChangeIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkChangeIntent);
        if (device != null) {
            if (device.deviceKind.equals("STB") || device.deviceKind.equals("") || device.deviceKind.equals("AndroidSmartTV")) {
                // Periodic network pings run only for STB, AndroidSmartTV and an empty device
                // kind.
                startPingingOnInterval(2);
            }
        }
        // Only STB devices wait for connectivity before starting. Every other kind starts
        // immediately, even when offline.
        if (device.deviceKind.equals("STB")) {
            boolean hasInternet = ConnectionHelper.isConnectedToInternet(this);
            if (hasInternet) {
                startApplication();
            } else {
                player_video_view_progress_bar.setVisibility(View.VISIBLE);
                startApplicationHandler = new Handler();
                final int[] counter = {0};
                // Poll every 500 ms until the network is available; show the error dialog after 30 attempts
                startApplicationHandler.postDelayed(new Runnable() {
                    public void run() {
                        boolean isConnected = ConnectionHelper.isConnectedToInternet(FullscreenActivity.this);
                        if (isConnected) {
                            startApplication();
                            // The success branch does not repost, so clearing the queue here ends
                            // the polling loop.
                            startApplicationHandler.removeCallbacksAndMessages(null);
                        } else {
                            // While offline, the reseller splash covers the screen. The visibility
                            // check loads the image only once rather than on every poll.
                            if (reseller != null && splashImage != null) {
                                if (splashImage.getVisibility() != View.VISIBLE) {
                                    AppController.getInstance().populateImage(reseller.splashScreenPath, splashImage);
                                    splashImage.setVisibility(View.VISIBLE);
                                }
                            }
                            // The counter is checked before it is incremented, so the dialog
                            // appears on the 31st poll, 30 × 500 ms = 15 s after the first. Later
                            // polls skip it because the counter keeps climbing past 30, and
                            // polling continues after the dialog.
                            if (counter[0] == 30) {
                                showNetworkErrorDialog();
                            }
                            startApplicationHandler.postDelayed(this, 500);
                            counter[0]++;

                        }
                    }
                }, 0);
            }
        } else {
            startApplication();
        }

        super.onResume();
    }

    private void startApplication() {
        // Playback starts only when the view exists and is not already playing, so returning to a
        // playing screen does not restart the stream. The receivers and dialogs below are set up
        // in every case.
        if (player_video_view != null) {
            if (splashImage != null) {
                if (splashImage.getVisibility() == View.VISIBLE) {
                    splashImage.setVisibility(View.GONE);
                }
            }
            applicationStarted = true;

            clearScreen();
            if (!player_video_view.isPlaying()) {
                Logger.log("registerForGCM " + SharedPreferencesHelper.getRegisterToGCM());
                if (!SharedPreferencesHelper.getRegisterToGCM())
                    registerForGCM();
                SharedPreferencesHelper.putIsLogged(true);
                LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                        new IntentFilter("registrationComplete"));
                String gcmPlayType = getIntent().getStringExtra("startedFromGCMType");
                String dataId = getIntent().getStringExtra("startedFromGCM");
                Logger.log("fromGCMId gcmPlayType" + gcmPlayType);
                Logger.log("fromGCMId dataId" + dataId);
                // A push-message intent selects what to play; with no id, the last played channel
                // resumes.
                if (dataId != null) {
                    startFromGCM(dataId, gcmPlayType);
                } else {
                    startLastPlayedChannel();
                }
            }

        }
        Logger.log("berore  timeChangedReceiver " + timeChangedReceiver);
        IntentFilter timeTickIntent = new IntentFilter();
        timeTickIntent.addAction(Intent.ACTION_TIME_TICK);
        timeTickIntent.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeTickIntent.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(timeChangedReceiver, timeTickIntent);
        IntentFilter gcmIntent = new IntentFilter("callMainActivityFromGCM");
        registerReceiver(gcmMessageReceiver, gcmIntent);
        if (SharedPreferencesHelper.getViewInstructions()) {
            showInstruction();
        }
        boolean isConnected = ConnectionHelper.isConnectedToInternet(this);
        if (isConnected) {
            VolleyTasks.sendPostToAddGCMDeviceId(-1, this);
        }
        if (Helper.isOnWifiAndSTB(this, user, device)) {
            // This avoids stacking a second Wi-Fi warning when one is already on screen.
            if (!(wifiAndSTBDialog != null && wifiAndSTBDialog.isShowing())) {
                wifiAndSTBDialog = Alerts.showSTBWifiDialog(this);
                // The buttons are rebound after the dialog is shown so that a press runs only
                // these actions.
                wifiAndSTBDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wifiAndSTBDialog.dismiss();
                    }
                });
                wifiAndSTBDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wifiAndSTBDialog.dismiss();
                        // Declining to continue on Wi-Fi closes the player.
                        FullscreenActivity.this.finish();
                    }
                });
                wifiAndSTBDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening system settings leaves the dialog open, so it is still there on
                        // return.
                        FullscreenActivity.this.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                    }
                });
                wifiAndSTBDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            }
        }
    }

    /**
     * The first ping runs immediately, and each run then reschedules itself. With seconds = 2 the
     * interval is 2 × 1000 = 2000 ms.
     */
    private void startPingingOnInterval(final int seconds) {
        pingingHandler.postDelayed(new Runnable() {
            public void run() {
                pingGoogleToCheckNetwork(playerPosition, true);
                pingingHandler.postDelayed(this, seconds * 1000/*milliseconds*/);
            }
        }, 0);
    }

    private void startFromGCM(String messageFromGCM, String gcmPlayType) {
        // gcmPlayType must be non-null here. An unrecognised type starts nothing.
        if (gcmPlayType.equals("startedFromGCMChannel")) {
            Channel channel = SharedPreferencesHelper.getChannelById(messageFromGCM);
            if (channel != null) {
                activeChannel = channel;
                startChannel(channel);
            } else {
                startLastPlayedChannel();
            }
        } else if (gcmPlayType.equals("startedFromGCMVodUserVideo")) {
            playUserVideoFromGCM(
                    getIntent().getStringExtra("userVideoId"),
                    getIntent().getStringExtra("position"));
        } else if (gcmPlayType.equals("startedFromGCMVod")) {
            Logger.log("GCM_INTENT_POSITION " + getIntent().getStringExtra("position"));

            playVodFromGCM(
                    getIntent().getStringExtra("vodId"),
                    getIntent().getStringExtra("position"));
        }
        else if (gcmPlayType.equals("startedFromGCMVodTrailer")) {
            Logger.log("GCM_INTENT_POSITION " + getIntent().getStringExtra("position"));

            playVodTrailerFromGCM(
                    getIntent().getStringExtra("vodId"),
                    getIntent().getStringExtra("position"));
        }
        else if (gcmPlayType.equals("startedFromGCMVodTvProgram")) {
            Logger.log("GCM_INTENT_POSITION " + getIntent().getStringExtra("position"));

            playTvProgramFromGCM(
                    getIntent().getStringExtra("tvProgramId"),
                    getIntent().getStringExtra("position"));
        }

    }

    private void playUserVideoFromGCM(String messageFromGCM, String position) {
        UserVideo userVideo = SharedPreferencesHelper.getUserVideoById(messageFromGCM);
        if (userVideo != null) {
            activeUserVideo = userVideo;
            Channel c = SharedPreferencesHelper.getChannelById(activeUserVideo.userVideoStore.channelId);
            // position must be a decimal integer string; Integer.valueOf throws
            // NumberFormatException for null or non-numeric text.
            startUserVideo(userVideo, Integer.valueOf(position), c);

        }
    }

    private void playVodFromGCM(String messageFromGCM, String position) {
        VideoOnDemand vod = SharedPreferencesHelper.getVodById(messageFromGCM);
        if (vod != null) {
            activeVod = vod;
            startVod(vod, Integer.valueOf(position));
        }
    }

    private void playTvProgramFromGCM(String messageFromGCM, String position) {
        TvProgram tvProgram = AppController.getInstance().getEpgDatabaseHelper().getTvProgramById(messageFromGCM);
        if (tvProgram != null) {
            activeTVProgram = tvProgram;
            startProgram(tvProgram, tvProgram.channel, Integer.valueOf(position));
        }
    }
    private void playVodTrailerFromGCM(String messageFromGCM, String position) {
        VideoOnDemand vod = SharedPreferencesHelper.getVodById(messageFromGCM);
        if (vod != null) {
            activeVod = vod;
            startVodTrailer(vod, Integer.valueOf(position));
        }
    }




    private UserVideo activeUserVideo;
    private VideoOnDemand activeVod;
    private TvProgram activeTVProgram;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("NetworkReceiver OTT onReceive");

            try {

                try {
                    if (intent != null) {
                        NetworkInfo.State wifiState = null;
                        NetworkInfo.State ethState = null;
                        NetworkInfo.State mobileState = null;

                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Any lookup that throws leaves its own state and the ones after it null,
                        // and a null state counts as not connected.
                        try {
                            wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

                            mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

                            ethState = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).getState();

                        } catch (Exception e) {

                        }


                        // Ethernet has the highest priority and is labelled "Wi-Fi", so a wired
                        // link and Wi-Fi count as the same status and switching between them
                        // raises no dialog.
                        if (ethState != null && ethState == NetworkInfo.State.CONNECTED) {
                            status = "Wi-Fi";
                            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
                        } else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                            status = "Wi-Fi";
                            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
                        } else if (mobileState != null && NetworkInfo.State.CONNECTED == mobileState) {
                            status = "3G";
                            cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getDetailedState();
                        } else {
                            status = "noNetwork";
                        }
                        Logger.log("NetworkReceiver OTT  networkStatus 1 " + networkStatus);

                        // The first broadcast after registration only records the current state,
                        // because there is no earlier status to compare with, so no dialog is
                        // shown for it.
                        if (networkStatus != null) {
                            Logger.log("NetworkReceiver OTT  networkStatus 1 " + networkStatus);

                            if (!networkStatus.equals(status)) {
                                if (status.equals("noNetwork")) {
                                    waitForNetworkHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            try {
                                                networkStatus.equals("noNetwork");
                                            } catch (Exception e) {

                                            }
                                        }
                                    }, 10 * 1000);
                                } else {
                                    // Any working connection closes a pending network error dialog
                                    // before the 3G check runs.
                                    if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                                        networkErrorDialog.dismiss();
                                    }
                                    // The cellular warning appears only when the status moves into
                                    // "3G" from another state, not on every broadcast while on 3G.
                                    if (status.equals("3G") && !networkStatus.equals("3G")) {
                                        final AlertDialog dialog = Alerts.showAreYouSureDialog(FullscreenActivity.this, getString(R.string.cellular_network_title),
                                                getString(R.string.cellular_network));
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // Confirming resumes playback. Live mode restarts
                                                    // the active channel, and any other position resumes
                                                    // the existing VideoView where it stopped.
                                                    if (playerPosition == PlayerPositions.LIVE) {
                                                        startChannel(activeChannel);
                                                    } else {
                                                        player_video_view.start();
                                                    }
                                                    dialog.dismiss();
                                                } catch (Exception e) {

                                                }

                                            }

                                        });
                                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // Refusing cellular playback closes the player.
                                                FullscreenActivity.this.finish();
                                            }

                                        });
                                    } else if (networkStatus.equals("noNetwork") && !status.equals("noNetwork")) {
                                        Logger.log("playerPosition2  " + playerPosition);
                                        if (networkErrorDialog != null) {
                                            networkErrorDialog.dismiss();
                                        }
                                    }
                                }
                            }
                        }

                        // This must stay after the comparisons above, which need the previous
                        // value; the next broadcast then compares against this one.
                        networkStatus = status;
                    }
                } catch (Exception e) {
                    Logger.logError("NetworkReceiver OTT error ", e);
                }
            } catch (Exception e) {
                Logger.logError("NetworkReceiver OTT error ", e);
            }
        }
    };


    /**
     * LIVE is the initial position; the 3G confirmation treats it differently from every other
     * value.
     */
    public enum PlayerPositions {
        LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT
    }
}
