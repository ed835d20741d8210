package com.zalvomex.activity;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;
import com.zalvomex.R;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.DebugInfo;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.reseller.Reseller;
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
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import com.zalvomex.utils.Signature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SignatureException;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener, PlayingInterfaces.OnChanelPlusMinusClickListener, RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener, TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener, TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu, TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener, PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener, PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener, RefreshEPGInterface  {
    public enum PlayerPositions {
        LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT,
    }

    private static Channel activeChannel;

    /**
     * Sends one packet and waits at most one second. The host alternates between two stream
     * servers on each check.
     */
    public static String pingCommand = "/system/bin/ping -c 1 -W 1 stream1.provider.example";

    /**
     * Static, so the position is shared across activity instances and read from the ping
     * callbacks.
     */
    private static PlayerPositions playerPosition = PlayerPositions.LIVE;

    private VideoView player_video_view;
    private PlaybarFragment fragment_playbar;
    private ProgressBar player_video_view_progress_bar;
    private AlertDialog networkErrorDialog;
    private boolean changed;
    private Reseller reseller;
    private final Handler seekbarHandler = new Handler();
    private int pingFailedCount = 0;
    private UserDevice device;
    private long lastPingTime = 0;
    private boolean internetLost;
    private long pausedTime = 0;
    private int tokenProblemsCounter = 0;
    private long applicationStartTime;

    private ImageView ads_icon;
    
    private AlertDialog inactiveUserDialog;


    /**
     * Replaced on each stream-checker start when the reseller has sendDebugInfo set, and passed to
     * the server as a query parameter.
     */
    private String streamUUID = "";

    private void startUrlFromStreamChecker(String finalCdnServerToPlay, String finalUrlForPlaying) {
        String debugInfoQueryParameter = "";
        if (reseller.sendDebugInfo) {
            // Debug info is sent under the previous streamUUID before a new one is made, so each
            // report is tied to the stream that just ended.
            DebugInfo debugInfo = new DebugInfo(streamUUID, true);
            VolleyTasks.sendDebugInfo(-1, FullscreenActivity.this, debugInfo);
            streamUUID = UUID.randomUUID().toString();
            // The new UUID goes out as the query string, so setVideoViewURLWithParamsAuth later
            // appends its parameters with "&".
            debugInfoQueryParameter += "?streamUUID=" + streamUUID;
        }
        SharedPreferencesHelper.putActiveLoadbalancerServer(finalCdnServerToPlay);
        playURLWithHeaders(Uri.parse(finalUrlForPlaying + debugInfoQueryParameter));
    }

    public void playURLWithHeaders(final Uri uri) {
        if (!ConnectionHelper.isConnectedToInternet(FullscreenActivity.this)) {
            if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.network_problem_title), getString(R.string.network_problem_text), getString(R.string.ok));
            }
        } else {
            if (player_video_view != null) {
                // While changed is set, playback requests are ignored entirely.
                if (!changed) {
                    player_video_view.setVisibility(View.VISIBLE);
                    pausedTime = 0;
                    Logger.log("playURLWithHeaders exc " + uri.toString() + " difference " + SharedPreferencesHelper.getServerTimeDifference());
                    player_video_view_progress_bar.setVisibility(View.VISIBLE);
                    // Each new stream starts with a clean token-problem count.
                    tokenProblemsCounter = 0;
                    Logger.log("playURLWithHeaders playerrr stopPlayback ");
                    try {
                        // setVideoURI(Uri, Map) is looked up reflectively to pass the auth headers
                        java.lang.reflect.Method setVideoURIMethod = player_video_view.getClass().getMethod("setVideoURI", new Class[]{Uri.class, Map.class});
                        Map<String, String> params = Helper.generateTokenAuthParams(this, SharedPreferencesHelper.getToken());
                        player_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                Logger.log("playerrr onerror 4 ");
                                Logger.log("playerrr onerror 4 " + what);
                                // If the header-based start fails, playback is retried once with
                                // auth in the query string. That method installs its own error
                                // listener, so a second error goes to the network check instead of
                                // looping here.
                                setVideoViewURLWithParamsAuth(uri);
                                // Returning true marks the error as handled, so VideoView shows no
                                // error dialog of its own and does not call the completion
                                // listener.
                                return true;
                            }
                        });
                        player_video_view.setOnPreparedListener(FullscreenActivity.this);
                        player_video_view.setZOrderOnTop(false);
                        Logger.log("4. channel zapping setURI");
                        setVideoURIMethod.invoke(player_video_view, uri, params);
                    } catch (Exception e) {
                        Logger.logError("playerrr onerror 1 ", e);
                        // If the reflective call fails, playback falls back to the same
                        // query-string auth path.
                        setVideoViewURLWithParamsAuth(uri);
                    }
                }
            } else {
                onResume();
            }
        }
    }

    public void playAds(final Uri uri, final String originUri, final PlayerPositions positions) {
        // Seeking is disabled for the length of the ad.
        fragment_playbar.enabelDisableSeekbar(false);
        ads_icon.setVisibility(View.VISIBLE);
        Logger.log("playAds called " + uri.toString());
        // The preroll time is stored before the connectivity check, so the repeat interval
        // restarts even when the ad cannot be played.
        SharedPreferencesHelper.putLastPlayedPrerollTime();
        if (!ConnectionHelper.isConnectedToInternet(FullscreenActivity.this)) {
            if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.network_problem_title), getString(R.string.network_problem_text), getString(R.string.ok));
            }
        } else {
            if (player_video_view != null) {
                player_video_view.setVisibility(View.VISIBLE);
                pausedTime = 0;
                Logger.log("playAds exc " + uri.toString() + " difference " + SharedPreferencesHelper.getServerTimeDifference());
                player_video_view_progress_bar.setVisibility(View.VISIBLE);
                tokenProblemsCounter = 0;
                try {
                    java.lang.reflect.Method setVideoURIMethod = player_video_view.getClass().getMethod("setVideoURI", new Class[]{Uri.class, Map.class});
                    Map<String, String> params = Helper.generateTokenAuthParams(this, SharedPreferencesHelper.getToken());
                    player_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Logger.log("playAds playerrr onerror 4 ");
                            // Error, completion and exception all hand back to
                            // checkIfStreamIsActive with the original URI and position. An ad
                            // therefore always ends by resuming the content it interrupted.
                            checkIfStreamIsActive(-1, originUri, positions, true);
                            return true;
                        }
                    });
                    player_video_view.setOnPreparedListener(FullscreenActivity.this);
                    Logger.log("playAds onCompletion 5 ");
                    Logger.log("trying uri " + uri);
                    setVideoURIMethod.invoke(player_video_view, uri, params);
                    player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Logger.log("playAds onCompletion FINAL");
                            checkIfStreamIsActive(-1, originUri, positions, true);
                        }
                    });
                } catch (Exception e) {
                    Logger.logError("playerrr onerror 1 ", e);
                    checkIfStreamIsActive(-1, originUri, positions, true);
                }
            } else {
                onResume();
            }
        }
    }

    /**
     * Returns true only when an ad was started. Its completion or failure then starts originUri
     * itself.
     */
    private boolean playPreroll(final String originUri, final PlayerPositions positions) {
        boolean playingPreroll = false;
        if (reseller.prerollURLs != null && !reseller.prerollURLs.equals("") && reseller.prerollRepeatTimeInMinutes > 0) {
            // Both time gates must pass. For example, with prerollRepeatTimeInMinutes = 30, an ad
            // is due only once 30 minutes have passed since the last one. No ad plays within the
            // first 5 minutes after applicationStartTime.
            if (SharedPreferencesHelper.getLastPlayedPrerollTime() + DateTimeParser.minutes(reseller.prerollRepeatTimeInMinutes) < new Date().getTime() && applicationStartTime + DateTimeParser.minutes(5) < new Date().getTime()) {
                if (reseller.prerollURLs.contains(",")) {
                    // prerollURLs is a comma-separated list of ids. One is chosen uniformly at
                    // random and trimmed, so "a, b" yields "a" or "b".
                    String[] prerolls = reseller.prerollURLs.split(",");
                    Random rnd = new Random();
                    int i = rnd.nextInt(prerolls.length);
                    // The ad is served from the load balancer last stored by
                    // startUrlFromStreamChecker.
                    String prerollUri = SharedPreferencesHelper.getActiveLoadbalancerServer() + "/zalvomex/v1/videosondemand/" + prerolls[i].trim() + "/playlist.m3u8";
                    playAds(Uri.parse(prerollUri), originUri, positions);
                } else {
                    String prerollUri = SharedPreferencesHelper.getActiveLoadbalancerServer() + "/zalvomex/v1/videosondemand/" + reseller.prerollURLs.trim() + "/playlist.m3u8";
                    playAds(Uri.parse(prerollUri), originUri, positions);
                }
                playingPreroll = true;
            }
        }
        return playingPreroll;
    }

    public void setVideoViewURLWithParamsAuth(final Uri uri) {
        String signature = "";
        try {
            player_video_view_progress_bar.setVisibility(View.VISIBLE);
            try {
                // The timestamp is local time corrected by the stored server time difference, so
                // the signature matches the server clock.
                signature = Signature.generateAuthorizationHeader_UserTokenAuth(SharedPreferencesHelper.getToken(), Helper.getMacAdress(this), String.valueOf(new Date().getTime() - SharedPreferencesHelper.getServerTimeDifference()));
            } catch (SignatureException e) {
                Logger.logError("setVideoViewURLWithParamsAuth ", e);
            }

            // The header value is placed in the URL, so spaces must be encoded. If signing throws,
            // the request still goes out with an empty authorization value.
            signature = signature.replace(" ", "%20");

            String newUri = "?";
            // Use "&" when the URI already carries a query string (for example "?streamUUID=..."),
            // otherwise "?".
            if (uri.toString().contains("?")) {
                newUri = "&";
            }

            Uri uriWithParam = Uri.parse(uri.toString() + newUri + "authorization=" + signature + "&DeviceKind=" + device.deviceKind);
            Logger.log(" screenPosition setVideoViewURLWithParamsAuth uriWithParam playerrr " + uri);
            player_video_view.setVideoURI(uriWithParam);
            player_video_view.setOnPreparedListener(FullscreenActivity.this);
            player_video_view.setZOrderOnTop(false);
            player_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    Logger.log("setOnErrorListener onErroronErroronError");
                    // Pending seekbar updates are dropped so they do not run against a failed
                    // player.
                    seekbarHandler.removeCallbacksAndMessages(null);
                    Logger.log("playerrr onerror 3 ");
                    // The network is only checked when no alert is already showing, which prevents
                    // repeated pings while the user looks at one.
                    if (networkErrorDialog == null || !networkErrorDialog.isShowing()) pingGoogleToCheckNetwork(playerPosition, false);
                    return true;

                }
            });
            player_video_view.start();
        } catch (Exception e) {
            Logger.logError("playerrr onerror 2 ", e);
        }
    }

    private void pingGoogleToCheckNetwork(final PlayerPositions position, final boolean fromTImer) {
        Logger.log("pingGoogleToCheckNetwork getCurrentFocus " + getCurrentFocus());
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Runtime runtime = Runtime.getRuntime();
                    Process mIpAddrProcess = runtime.exec(pingCommand);
                    int mExitValue;
                    String pingLastLineStr = "";

                    BufferedReader lines = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
                    // The first line of ping output is the header and is dropped; every following
                    // line is concatenated, so the loss check below sees the whole summary and not
                    // only the last line.
                    lines.readLine();
                    String line;
                    while ((line = lines.readLine()) != null) {
                        pingLastLineStr += line;
                        Log.d("Ping", "Ping output - " + pingLastLineStr);
                    }

                    Logger.log("pingGoogleToCheckNetwork before mExitValue ");
                    // alternate between the two stream servers on each check
                    if (pingCommand.contains("stream1")) {
                        mIpAddrProcess.destroy();
                        pingCommand = "/system/bin/ping -c 1 -W 1 stream5.provider.example";
                    } else {
                        mIpAddrProcess.destroy();
                        pingCommand = "/system/bin/ping -c 1 -W 1 stream1.provider.example";
                    }
                    mExitValue = mIpAddrProcess.waitFor();
                    Logger.log("pingGoogleToCheckNetwork mExitValue " + mExitValue + " fromTImer " + fromTImer + " pingFailedCount = " + pingFailedCount);
                    // The decision rests on the ping text alone: no output at all, or "100% packet
                    // loss", counts as a failure. The exit value is only logged.
                    if (pingLastLineStr == null || pingLastLineStr.trim().equals("") || pingLastLineStr.contains("100% packet loss")) {
                        pingFailedCount++;
                        // A single failed ping is not treated as a network loss; the alert appears
                        // on the 10th failure in a row, and any successful ping resets the count
                        // to 0.
                        if (pingFailedCount >= 10) {
                            showNetworkErrorDialog();
                        }
                    } else {
                        Logger.log("has internet pingFailedCount " + pingFailedCount);
                        Logger.log("has internet player_video_view.isPlaying " + player_video_view.isPlaying());
                        // This is recovery after showNetworkErrorDialog set the flag. Live is
                        // restarted through startChannel so it gets a fresh URL; other positions
                        // resume where they paused. Nothing restarts while the inactive-user alert
                        // is up.
                        if (internetLost) {
                            internetLost = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (networkErrorDialog != null) {
                                        networkErrorDialog.dismiss();
                                    }

                                    if (inactiveUserDialog == null || !inactiveUserDialog.isShowing()) {
                                        if (playerPosition == PlayerPositions.LIVE) {
                                            startChannel(activeChannel);
                                        } else {
                                            player_video_view.start();
                                        }
                                    }
                                }
                            });
                        }
                        pingFailedCount = 0;
                        // Reaching here from a player error with a working network means the
                        // stream itself failed, so the content-not-available alert is shown.
                        // Timer-driven checks skip this.
                        if (!fromTImer) {
                            if (FullscreenActivity.this != null) runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showContentNotAvailableDialog(false);
                                }
                            });

                        }
                        lastPingTime = new Date().getTime();
                    }
                } catch (InterruptedException ignore) {
                    Logger.logError("pingGoogleToCheckNetwork Exception1 :", ignore);
                    // lastPingTime advances on success and on exceptions, but not on a failed
                    // ping.
                    lastPingTime = new Date().getTime();
                } catch (IOException e) {
                    Logger.logError("pingGoogleToCheckNetwork Exception2 :", e);
                    lastPingTime = new Date().getTime();
                }
            }
        }).run();
    }

    private void showNetworkErrorDialog() {
        if (FullscreenActivity.this != null) {
            internetLost = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (player_video_view_progress_bar != null) player_video_view_progress_bar.setVisibility(View.GONE);
                    // An alert that is still showing is reused, not stacked. Playback is paused in
                    // every case.
                    if (networkErrorDialog == null) {

                        networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.network_problem_title), getString(R.string.network_problem_text), getString(R.string.ok));
                        if (player_video_view != null) player_video_view.pause();
                    } else {
                        Logger.log("errorDialog.isShowing dialog " + networkErrorDialog.isShowing());
                        if (!networkErrorDialog.isShowing()) {
                            networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.network_problem_title), getString(R.string.network_problem_text), getString(R.string.ok));
                        }
                        if (player_video_view != null) player_video_view.pause();
                    }

                    // The listeners are attached to whichever alert is current, including a reused
                    // one.
                    networkErrorDialog.setOnKeyListener(dialogOnKeyListener);
                    networkErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Resetting the count to -2 rather than 0 means that after the alert
                            // is dismissed it takes 12 consecutive failed pings, not 10, before
                            // the alert comes back.
                            pingFailedCount = -2;
                        }
                    });
                }
            });
        }
    }

    private void showContentNotAvailableDialog(boolean fromStreamChecker) {
        // Debug info is sent with false only for failures that do not come from the stream
        // checker.
        if (reseller.sendDebugInfo) {
            if (!fromStreamChecker) {
                DebugInfo debugInfo = new DebugInfo(streamUUID, false);
                VolleyTasks.sendDebugInfo(-1, FullscreenActivity.this, debugInfo);
            }
        }
        // Only the live and timeshift positions stop playback and clear the URI. Radio and VOD
        // keep the player as is. LIVE_PAUSE and VOD_TIMESHIFT get no alert, only the progress bar
        // hidden.
        if (playerPosition == PlayerPositions.LIVE || playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.PLAY_IN_TIMESHIFT) {
            // networkErrorDialog holds both network and content alerts, so at most one of them is
            // shown at a time.
            if (networkErrorDialog == null) {
                networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.channel_cannot_be_started), getString(R.string.channel_not_available), null);
                if (player_video_view != null) player_video_view.stopPlayback();
            } else {
                if (!networkErrorDialog.isShowing()) {
                    networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.channel_cannot_be_started), getString(R.string.channel_not_available), null);
                    if (player_video_view != null) {
                        player_video_view.stopPlayback();
                        player_video_view.setVideoURI(null);
                    }
                }
            }
            if (networkErrorDialog != null)
                networkErrorDialog.setOnKeyListener(dialogOnKeyListener);
        } else if (playerPosition == PlayerPositions.RADIO) {
            if (networkErrorDialog == null) {
                networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.radio_cannot_be_started), getString(R.string.radio_not_available), null);
            } else {
                if (!networkErrorDialog.isShowing()) {
                    networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.radio_cannot_be_started), getString(R.string.radio_not_available), null);
                }
            }
            if (networkErrorDialog != null)
                networkErrorDialog.setOnKeyListener(dialogOnKeyListener);
        } else if (playerPosition == PlayerPositions.VOD || playerPosition == PlayerPositions.VOD_TRAILER || playerPosition == PlayerPositions.TVPROGRAM || playerPosition == PlayerPositions.USERVIDEO) {
            if (networkErrorDialog == null) {
                networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.video_cannot_be_started), getString(R.string.video_not_available), null);
            } else {
                if (!networkErrorDialog.isShowing()) {
                    networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.video_cannot_be_started), getString(R.string.video_not_available), null);
                }
            }
            if (networkErrorDialog != null)
                networkErrorDialog.setOnKeyListener(dialogOnKeyListener);
        }
        player_video_view_progress_bar.setVisibility(View.GONE);
    }

}
