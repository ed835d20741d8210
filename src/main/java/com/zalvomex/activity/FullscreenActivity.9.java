package com.zalvomex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.fragments.BackHandledFragment;
import com.zalvomex.fragments.ChannelNumberFragment;
import com.zalvomex.fragments.LeftMenuFragment;
import com.zalvomex.fragments.PlaybarFragment;
import com.zalvomex.fragments.RightEpgFragment;
import com.zalvomex.fragments.TopMenuDvrFragment;
import com.zalvomex.fragments.TopMenuEpgFragment;
import com.zalvomex.fragments.TopMenuFragment;
import com.zalvomex.fragments.TopMenuHelpFragment;
import com.zalvomex.fragments.TopMenuRadiosFragment;
import com.zalvomex.fragments.TopMenuSettingsFragment;
import com.zalvomex.fragments.TopMenuShopFragment;
import com.zalvomex.fragments.TopMenuUserVideosFragment;
import com.zalvomex.fragments.TopMenuVodsFragment;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;

/**
 * Hosts the player and all overlay fragments and receives their callbacks. Playback state lives in
 * the static fields below, so it is shared by every instance and outlives a recreated activity.
 */
public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener, PlayingInterfaces.OnChanelPlusMinusClickListener,
        RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener, TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener, TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu, TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener, PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener, PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener , RefreshEPGInterface{


    /**
     * The current mode decides what a cast sends and how a seek that ends at the live edge
     * resumes.
     */
    private static PlayerPositions playerPosition = PlayerPositions.LIVE;
    private static PlayerPositions previousPlayerPosition = PlayerPositions.LIVE;
    private static Channel activeChannel;
    public static boolean isActivityInForeground = false;
    private TvProgram activeTVProgram;
    private VideoOnDemand activeVod;
    private UserVideo activeUserVideo;

    private RelativeLayout debug_wrapper;
    private MediaPlayer radioMediaPlayer;
    private String line;
    private TextView bufferleveltext, bitratetext, bubleveltext, chunknumbertext, statustext, abufrptext, vbufrptext;
    private String status = "", buflevel = "", bitrate = "", vbublevel = "", chunknumber = "", abufrp = "", vbufrp = "", freeram = "";
    private boolean showDebugInfo = false;
    private Thread debugThread;
    private BackHandledFragment selectedFragment;
    private PlaybarFragment fragment_playbar;
    private TopMenuFragment fragment_top_menu;
    private TopMenuHelpFragment fragment_top_menu_help;
    private TopMenuUserVideosFragment fragment_top_menu_user_videos;
    private TopMenuRadiosFragment fragment_top_menu_radios;
    private TopMenuVodsFragment fragment_top_menu_vods;
    private TopMenuEpgFragment fragment_top_menu_epg;
    private TopMenuSettingsFragment fragment_top_menu_settings;
    private TopMenuShopFragment fragment_top_menu_shop;
    private TopMenuDvrFragment fragment_top_menu_dvr;
    private VideoView player_video_view;
    private final Handler seekbarHandler = new Handler();
    private final Handler pingingHandler = new Handler();
    private Timer checkPlayerTimer;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    public enum PlayerPositions {
        LIVE,
        VOD,
        VOD_TRAILER,
        TVPROGRAM,
        USERVIDEO,
        LIVE_TIMESHIFT,
        PLAY_IN_TIMESHIFT,
        LIVE_PAUSE,
        RADIO,
        VOD_TIMESHIFT
    }

    /**
     * Every submenu fragment must already be set; one null field throws and leaves the rest still
     * shown.
     */
    private void hideAllTopSubmenu() {
        Logger.log("hidehide AllTopSubmenu");
        fragment_top_menu_help.hide();
        fragment_top_menu_user_videos.hide();
        fragment_top_menu_radios.hide();
        fragment_top_menu_vods.hide();
        fragment_top_menu_epg.hide();
        fragment_top_menu_settings.hide();
        fragment_top_menu_shop.hide();
        fragment_top_menu_dvr.hide();
    }

    public BackHandledFragment getSelectedFragment() {
        return selectedFragment;
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    /**
     * Stops auto-hide and pending seekbar updates so the thumb is not moved while the user drags
     * it.
     */
    @Override
    public void onSeekingStarted() {
        fragment_playbar.stopHidingTimer();
        seekbarHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Progress is in seconds. Any exception here is swallowed, so a failed seek leaves the playbar
     * as it was.
     */
    @Override
    public void onSeekingStopped(int progress) {
        try {
            Logger.log("onSeekingStopped playerPosition " + playerPosition + " and previousPlayerPosition is " + previousPlayerPosition);
            // Seconds to milliseconds, e.g. progress 90 seeks to 90000.
            player_video_view.seekTo(progress * 1000);
            if (!player_video_view.isPlaying()) {
                player_video_view.start();
                fragment_playbar.setUserVideoPlayIcon(false);
                fragment_playbar.setVodPlayIcon(false);
            }
            seekbarHandler.removeCallbacksAndMessages(null);
            // A delay of 0 refreshes the seekbar on the next loop pass, after the callbacks
            // cleared above.
            seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
            Logger.log("seekbarHandler.postDelayed 7 ");
            fragment_playbar.hidePlaybarAfterSeconds(8000);
        } catch (Exception ex) {
        }
    }

    /**
     * Progress equal to the seekbar max means the user dragged back to the live edge.
     */
    @Override
    public void onSeekingStoppedInLive(int progress, boolean resume) {
        Logger.log("onSeekingStoppedInLive " + progress + " and max is " + fragment_playbar.getSeekbarMax());
        Logger.log("onSeekingStoppedInLive playerPosition " + playerPosition + " and previousPlayerPosition is " + previousPlayerPosition);
        if (progress == fragment_playbar.getSeekbarMax()) {
            // When returning from a TV program with no active program, nothing is started.
            if (previousPlayerPosition == PlayerPositions.TVPROGRAM) {
                Logger.log("onSeekingStoppedInLive activeTVProgram " + activeTVProgram);
                if (activeTVProgram != null) {
                    startNextProgram(activeChannel);
                }
            } else {
                startChannel(activeChannel);
            }
        } else {
            startChannelTimeshift(progress, resume);
        }
    }

    /**
     * Calling this again while the reader thread is alive starts no second reader.
     */
    @Override
    public void showDebugInfo() {
        hideAllTopSubmenu();
        fragment_top_menu.hideTopMenu("");
        // A placeholder that is never started is not alive, so the check below still builds the
        // reader on the first call.
        if (debugThread == null) {
            debugThread = new Thread();
        }
        showDebugInfo = true;
        debug_wrapper.setVisibility(View.VISIBLE);
        // Values parsed from one log line are shown when the next line arrives, since the UI
        // update is posted before the line is parsed.
        if (debugThread != null && !debugThread.isAlive()) {
            // Reads the logcat output and parses player statistics into the debug overlay
            debugThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // An interrupt only cuts the wait short; reading still goes ahead.
                        sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Process mLogcatProc;
                    BufferedReader reader = null;
                    try {
                        // Clears the log first so only lines written after this point are parsed.
                        Runtime.getRuntime().exec("logcat -c");
                        mLogcatProc = Runtime.getRuntime().exec("su -c logcat");
                        reader = new BufferedReader(new InputStreamReader(
                                mLogcatProc.getInputStream()));
                        // This first line is consumed by the log call and never parsed.
                        Logger.log("Status555 run debugThread readLine " + reader.readLine());
                        // The loop checks the flag only after a line arrives, so turning the
                        // overlay off takes effect on the next log line.
                        while (((line = reader.readLine()) != null) && showDebugInfo) {


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!status.equals("")) {
                                        if (status.equals("BUFFERING")) {
                                            statustext.setTextColor(Color.RED);
                                        } else {
                                            statustext.setTextColor(Color.WHITE);
                                        }
                                        statustext.setText("Status: " + status);
                                    }
                                    if (!buflevel.equals("")) {
                                        bufferleveltext.setText("Buffer Level: " + buflevel);
                                    }
                                    if (!bitrate.equals("")) {
                                        bitratetext.setText("Bitrate: " + bitrate);
                                    }
                                    if (!vbublevel.equals("")) {
                                        bubleveltext.setText("Bub Level: " + vbublevel);
                                    }
                                    if (!chunknumber.equals("")) {
                                        chunknumbertext.setText("Chunk Number: " + chunknumber);
                                    }
                                    if (!vbufrp.equals("")) {
                                        vbufrptext.setText("Vbufrp: " + vbufrp);
                                    }
                                    if (!abufrp.equals("")) {
                                        abufrptext.setText("Abufrp: " + abufrp);
                                    }

                                }
                            });
                            // "status=" is 7 characters, so the value runs from just after the key
                            // up to "(last". A line without "(last" throws and keeps the old
                            // value.
                            if (line.contains("**[update_state]") && line.contains("status")) {
                                try {
                                    status = line.substring(line.indexOf("status=") + 7, line.indexOf("(last"));
                                    Logger.log("debug2 debug2 ");
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 1 ", ex);
                                }
                            }
                            if (line.contains("abuflevel")) {
                                try {
                                    // "abuflevel=" is 10 characters. The last 4 characters before
                                    // "vbublevel" are dropped, e.g. "512ms, " gives "512".
                                    String bufferLevel = line.substring(line.indexOf("abuflevel=") + 10, line.indexOf("vbublevel"));
                                    buflevel = bufferLevel.substring(0, bufferLevel.length() - 4);
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 2 ", ex);
                                }
                            }
                            if (line.contains("vbublevel")) {
                                try {
                                    // "vbublevel=" is also 10 characters; the text runs up to
                                    // "abufrp=" and the last 4 characters are dropped as above.
                                    String videoBufferLevel = line.substring(line.indexOf("vbublevel=") + 10, line.indexOf("abufrp="));
                                    vbublevel = videoBufferLevel.substring(0, videoBufferLevel.length() - 4);
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 3 ", ex);
                                }
                            }

                            if (line.contains(".ts") && line.contains("_b")) {

                                try {
                                    // For "..._b1500000_42.ts" this gives "1500000_42": bitrate
                                    // keeps all but the last 3 digits before the underscore
                                    // ("1500") and the chunk number is "42".
                                    String bitrateAndChunk = line.substring(line.indexOf("_b") + 2, line.indexOf(".ts"));
                                    Logger.log("debug4 line ");
                                    bitrate = bitrateAndChunk.substring(0, bitrateAndChunk.indexOf("_") - 3);
                                    chunknumber = bitrateAndChunk.substring(bitrateAndChunk.indexOf("_") + 1);
                                } catch (Exception ex) {
                                    // On a bad segment name both fields are blanked, so the
                                    // overlay keeps the last values it showed.
                                    bitrate = "";
                                    chunknumber = "";
                                    Logger.logError("error in debug 5 ", ex);
                                }
                            }
                            if (line.contains("**[update_state]") && line.contains("vbufrp")) {
                                try {
                                    // The +7 skips "vbufrp" and one separator character.
                                    vbufrp = line.substring(line.indexOf("vbufrp") + 7, line.indexOf("read_end")).trim();
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 6", ex);
                                }
                            }
                            if (line.contains("**[update_state]") && line.contains("abufrp")) {
                                try {
                                    // The +7 skips "abufrp" and one separator character; the value
                                    // ends where "vbufrp" begins.
                                    abufrp = line.substring(line.indexOf("abufrp") + 7, line.indexOf("vbufrp")).trim();
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 7", ex);
                                }
                            }

                            if (line.contains("GC_") && line.contains("%") && line.contains("free")){
                                try {
                                    // Takes the text after "K," up to and including the percent
                                    // sign. This value is never shown on screen.
                                    freeram = line.substring(line.indexOf("K,") + 2, line.indexOf("%")+1);
                                } catch (Exception ex) {
                                    Logger.logError("error in debug ", ex);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        Logger.logError("error in debug ", ex);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            };
            if (!debugThread.isAlive()) {
                debugThread.start();
            }
        }

    }

    /**
     * Cast positions are sent in milliseconds. LIVE_PAUSE, RADIO and VOD_TIMESHIFT send nothing.
     */
    @Override
    public void castToDevice(UserDevice userDevice, Context context) {
        // All live modes send only the channel, so the receiver starts at live, not at the
        // timeshift point.
        if (playerPosition == PlayerPositions.LIVE || playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.PLAY_IN_TIMESHIFT) {
            Alerts.sendPostToChangeChannel(-1, context, userDevice.macAddress, activeChannel.channelId);
        } else if (playerPosition == PlayerPositions.USERVIDEO) {
            Alerts.sendPostToChangeUserVideo(-1, context, userDevice.macAddress, String.valueOf(activeUserVideo.userVideoId), String.valueOf((fragment_playbar.getSeekbarProgress() * 1000)));
        } else if (playerPosition == PlayerPositions.VOD_TRAILER) {
            Alerts.sendPostToChangeVod(-1, context, userDevice.macAddress, String.valueOf(activeVod.vodId), String.valueOf((fragment_playbar.getSeekbarProgress() * 1000)), "startedFromGCMVodTrailer");
        } else if (playerPosition == PlayerPositions.VOD) {
            Alerts.sendPostToChangeVod(-1, context, userDevice.macAddress, String.valueOf(activeVod.vodId), String.valueOf((fragment_playbar.getSeekbarProgress() * 1000)), "startedFromGCMVod");
        } else if (playerPosition == PlayerPositions.TVPROGRAM) {
            Alerts.sendPostToChangeTVProgram(-1, context, userDevice.macAddress, String.valueOf(activeTVProgram.programId), String.valueOf((fragment_playbar.getSeekbarProgress() * 1000)));
        }
    }


    @Override
    protected void onDestroy() {
        // The player is stopped only while it plays, then released and nulled so later null checks
        // see it as gone.
        if (radioMediaPlayer != null) {
            if (radioMediaPlayer.isPlaying()) {
                radioMediaPlayer.stop();
            }
            radioMediaPlayer.release();
            radioMediaPlayer = null;
        }

        Logger.log("FullscreenActivityTEST onDestroy");
        super.onDestroy();
    }

    /**
     * Any exception in this block skips every later step in it, e.g. a failed unregister leaves
     * timers and playback running.
     */
    @Override
    protected void onPause() {
        try {
            {
                LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                        new IntentFilter("registrationComplete"));

                // Saved before the screen is cleared so the channel can be restored on return.
                SharedPreferencesHelper.putLastPlayedChannel(activeChannel);
                clearScreen();
                unregisterReceiver(timeChangedReceiver);
                Logger.log("after unregisterReceiver timeChangedReceiver ");
                unregisterReceiver(gcmMessageReceiver);
                unregisterReceiver(networkReceiver);
                seekbarHandler.removeCallbacksAndMessages(null);
                if (checkPlayerTimer != null) {
                    checkPlayerTimer.cancel();
                }
                // Cleared only after the receivers are removed; a throw earlier leaves the flag
                // true.
                isActivityInForeground = false;
                if (player_video_view != null) {
                    player_video_view.stopPlayback();
                }
                if (pingingHandler != null) {
                    pingingHandler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Exception ex) {

        } finally {

            // super.onPause() runs in finally because Android throws if it is skipped, even when
            // the steps above fail.
            super.onPause();
        }
    }
}
