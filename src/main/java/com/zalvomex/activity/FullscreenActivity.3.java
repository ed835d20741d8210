package com.zalvomex.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.zalvomex.R;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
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
import com.splunk.mint.Mint;
import java.util.Date;
import java.util.List;

/**
 * Fullscreen player that hosts the menu, playbar and EPG fragments and handles their callbacks.
 */
public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MediaPlayer.OnPreparedListener,
        PlayingInterfaces.OnChannelClickListener, PlayingInterfaces.OnChanelPlusMinusClickListener,
        RightEpgFragment.OnProgramClickListener,
        TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener,
        TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener,
        TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu,
        TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener,
        PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener,
        PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface,
        TopMenuSettingsFragment.CastListener,
        LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {

    /**
     * Tells what the player is showing; handlers use it to decide how to treat playback events.
     */
    public enum PlayerPositions {
        LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT,
        PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT
    }

    /**
     * Static, so the player state is shared across activity instances.
     */
    private static PlayerPositions playerPosition = PlayerPositions.LIVE;
    private VideoView player_video_view;
    private ProgressBar player_video_view_progress_bar;
    /**
     * Set to this activity in init.
     */
    public static RefreshEPGInterface refreshEPGInterface;
    private Integer seekPosition;
    private List<Channel> allChannels;
    private int activeChannelPositionInPlaybar;
    private static Channel activeChannel;
    private Channel previousChannel;
    private VideoOnDemand activeVod;
    private UserVideo activeUserVideo;
    private String activeChannelName;
    private LinearLayout notification_message_wrapper;
    private RelativeLayout debug_wrapper;
    private TextView statustext;
    private LinearLayout radio_wrapper;
    private TextView radio_name;
    private ImageView radio_icon;
    private TextView chunknumbertext;
    private TextView bufferleveltext;
    private TextView bubleveltext;
    private TextView bitratetext;
    private TextView vbufrptext;
    private TextView abufrptext;
    private boolean changed = false;
    private ImageView splashImage;
    private Button player_instructions_skip;
    private Button player_instructions_dont_show_again;
    private Button player_instructions_next;
    private TextView player_instructions_text;
    private ImageView player_instructions_left_image;
    private ImageView not_live_program_icon;
    private ImageView ads_icon;
    private GestureDetector gestureScanner;
    private RelativeLayout player_instructions_wrapper;
    private String selectedLang;
    private UserDevice device;
    private Reseller reseller;
    private TextView notification_message;

    private TopMenuFragment fragment_top_menu;
    private LeftMenuFragment fragment_left_menu;
    private PlaybarFragment fragment_playbar;
    private RightEpgFragment fragment_right_epg;
    private ChannelNumberFragment fragment_channel_number;
    private TopMenuEpgFragment fragment_top_menu_epg;
    private TopMenuHelpFragment fragment_top_menu_help;
    private TopMenuVodsFragment fragment_top_menu_vods;
    private TopMenuUserVideosFragment fragment_top_menu_user_videos;
    private TopMenuSettingsFragment fragment_top_menu_settings;
    private TopMenuDvrFragment fragment_top_menu_dvr;
    private TopMenuRadiosFragment fragment_top_menu_radios;
    private TopMenuShopFragment fragment_top_menu_shop;

    private final Handler seekbarHandler = new Handler();
    private final Handler startStreamHandler = new Handler();
    private boolean toRefreshEPG = true;
    private long lastUserActionTime;
    private User user;
    private int inactiveUserTime = 120;
    private long applicationStartTime;
    private AlertDialog lockedChannelPinDialog;

    /**
     * Looks up views and fragments, so it must run after the content view is set. It also loads
     * channels, language, device, reseller and user from preferences.
     */
    private void init() {
        player_video_view_progress_bar = (ProgressBar) findViewById(R.id.player_video_view_progress_bar);
        player_video_view = (VideoView) findViewById(R.id.player_video_view);
        splashImage = (ImageView) findViewById(R.id.splashImage);
        radio_wrapper = (LinearLayout) findViewById(R.id.radio_wrapper);
        radio_name = (TextView) findViewById(R.id.radio_name);
        radio_icon = (ImageView) findViewById(R.id.radio_icon);
        player_instructions_wrapper = (RelativeLayout) findViewById(R.id.player_instructions_wrapper);
        player_instructions_skip = (Button) findViewById(R.id.player_instructions_skip);
        player_instructions_dont_show_again = (Button) findViewById(R.id.player_instructions_dont_show_again);
        player_instructions_next = (Button) findViewById(R.id.player_instructions_next);
        player_instructions_text = (TextView) findViewById(R.id.player_instructions_text);
        player_instructions_left_image = (ImageView) findViewById(R.id.player_instructions_left_image);
        not_live_program_icon = (ImageView) findViewById(R.id.not_live_program_icon);
        ads_icon = (ImageView) findViewById(R.id.ads_icon);
        notification_message = (TextView) findViewById(R.id.notification_message);
        notification_message_wrapper = (LinearLayout) findViewById(R.id.notification_message_wrapper);
        notification_message_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotification();
            }
        });
        fragment_top_menu = (TopMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu);
        fragment_left_menu = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left_menu);
        fragment_playbar = (PlaybarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_playbar);
        fragment_right_epg = (RightEpgFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_right_epg);
        fragment_channel_number = (ChannelNumberFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_channel_number);
        fragment_top_menu_help = (TopMenuHelpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_help);
        fragment_top_menu_user_videos = (TopMenuUserVideosFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_user_videos);
        fragment_top_menu_vods = (TopMenuVodsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_vods);
        fragment_top_menu_epg = (TopMenuEpgFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_epg);
        fragment_top_menu_radios = (TopMenuRadiosFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_radios);
        fragment_top_menu_dvr = (TopMenuDvrFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_dvr);
        fragment_top_menu_settings = (TopMenuSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_settings);
        fragment_top_menu_shop = (TopMenuShopFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu_shop);

        debug_wrapper = (RelativeLayout) findViewById(R.id.debug_wrapper);

        statustext = (TextView) findViewById(R.id.textViewStatus);
        bitratetext = (TextView) findViewById(R.id.textViewBitrate);
        chunknumbertext = (TextView) findViewById(R.id.textViewChunkNumber);
        bufferleveltext = (TextView) findViewById(R.id.textViewBufLevel);
        bubleveltext = (TextView) findViewById(R.id.textViewBubLevel);
        vbufrptext = (TextView) findViewById(R.id.textViewVbufrp);
        abufrptext = (TextView) findViewById(R.id.textViewAbufrp);
        gestureScanner = new GestureDetector(FullscreenActivity.this, this);

        allChannels = SharedPreferencesHelper.getChannels();
        selectedLang = SharedPreferencesHelper.getSelectedLanguage();
        device = SharedPreferencesHelper.getDevice();
        reseller = SharedPreferencesHelper.getReseller();
        // Both timestamps are taken at init in epoch milliseconds.
        lastUserActionTime = new Date().getTime();
        user = SharedPreferencesHelper.getUser();
        // A user value of 0 is treated as unset and falls back to 120, the same default as when no
        // user is stored.
        if (user != null)
            inactiveUserTime = user.inactiveTimeInMinutes;
        if (inactiveUserTime == 0)
            inactiveUserTime = 120;

        applicationStartTime = new Date().getTime();
        // Exposes this activity as the EPG refresh callback through the static field.
        refreshEPGInterface = FullscreenActivity.this;
    }

    /**
     * Starts live playback of a channel. A null channel is ignored. Locked channels play only
     * after the user enters the correct PIN. Any exception is logged and not rethrown.
     */
    private void startChannel(Channel channel) {
        try {
            Logger.log("1. channel zapping startChannel");
            Logger.log("startChannel called " + channel);
            if (channel == null)
                return;
            Mint.addExtraData("channelId", channel.channelId);
            changed = true;
            not_live_program_icon.setVisibility(View.GONE);
            // This must run before playerPosition is set to LIVE below, because it checks for
            // USERVIDEO to save the user video's watched position.
            checkPreviousContent();
            // Captured before activeChannel is replaced, which happens only once playback of the
            // new channel is started.
            previousChannel = activeChannel;

            final String url = "channels/" + channel.channelId + "/playlist.m3u8";

            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);

            activeChannelName = channel.channelName;
            // For these language codes the Cyrillic channel name is shown instead.
            if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU"))
                activeChannelName = channel.channelNameInCyrillic;
            Logger.log(" playerPosition = PlayerPositions.LIVE ");
            playerPosition = PlayerPositions.LIVE;
            findSelectedChannelPosition(channel);
            // The playbar is populated and shown before the stream starts, and its seekbar stays
            // disabled until playback is allowed.
            fragment_playbar.populatePlaybar(channel, activeChannelName, playerPosition);
            fragment_playbar.enabelDisableSeekbar(false);
            fragment_playbar.hideDelayTextview();
            // Kept in step with the channel being started, even before a PIN is entered.
            activeChannelPositionInPlaybar = channel.channelPosition;
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(8000);

            try {
                // Failures while stopping or clearing the old stream are only logged, so zapping
                // still goes on.
                player_video_view.stopPlayback();
                player_video_view.setVideoURI(null);
            } catch (Exception e) {
                Logger.logError("player_video_view.stopPlayback(",e);
            }
            // The video view is hidden and the progress bar shown until playback takes over.
            player_video_view.setVisibility(View.GONE);
            player_video_view_progress_bar.setVisibility(View.VISIBLE);

            Logger.log("startChannel called lockedChannelPinDialog  = null" + channel);
            // Holds only the dialog for the channel being started. It stays null when that channel
            // is not locked.
            lockedChannelPinDialog = null;
            if (SharedPreferencesHelper.getLockedChannels().contains(channel.channelId)) {
                Logger.log("getLockedChannels 1");
                // EPG refresh is held off while the PIN dialog is open. It is set back to true on
                // dismiss or on a correct PIN.
                toRefreshEPG = false;
                lockedChannelPinDialog = Alerts.showAlertForEnterPin(FullscreenActivity.this,
                        activeChannelName + " " + getString(R.string.is_locked),
                        getString(R.string.enter_pin_text));
                lockedChannelPinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                Logger.log("startChannel called lockedChannelPinDialog  = " + lockedChannelPinDialog);
                Logger.log("getLockedChannels 2");
                lockedChannelPinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog without a correct PIN hides the progress bar and
                        // allows EPG refresh again.
                        player_video_view_progress_bar.setVisibility(View.GONE);
                        toRefreshEPG = true;
                    }
                });
                Logger.log("getLockedChannels 3");
                final EditText alert_pin_edittext = (EditText) lockedChannelPinDialog.findViewById(R.id.alert_pin_edittext);

                lockedChannelPinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.log("getLockedChannels 4 checking pin");
                        // The trimmed input is compared with the PIN read from preferences at
                        // click time, not when the dialog was built.
                        if (alert_pin_edittext.getText().toString().trim().equals(SharedPreferencesHelper.getUser().userPin)) {
                            Logger.log("getLockedChannels 5 pins ok");
                            if (lockedChannelPinDialog != null) {
                                // The dismiss listener is detached first so that dismissing after
                                // a correct PIN does not hide the progress bar while the stream is
                                // still loading.
                                lockedChannelPinDialog.setOnDismissListener(null);
                                lockedChannelPinDialog.dismiss();
                            }
                            toRefreshEPG = true;
                            // Pending seekbar and stream-start tasks from the earlier content are
                            // dropped. The completion listener is cleared so an earlier timeshift
                            // or trailer handler cannot fire on the live stream.
                            seekbarHandler.removeCallbacksAndMessages(null);
                            startStreamHandler.removeCallbacksAndMessages(null);
                            Logger.log("playAds onCompletion null 2 ");
                            player_video_view.setOnCompletionListener(null);
                            checkIfStreamIsActive(-1, url, PlayerPositions.LIVE, true);
                            // activeChannel changes only after a correct PIN. If the dialog is
                            // dismissed instead, the previous channel stays active while its
                            // stream has already been stopped.
                            activeChannel = channel;
                            Logger.log("activeChannel.recordingArchiveHours " + activeChannel.recordingArchiveHours);
                            fragment_right_epg.populateRightEpg(channel);
                            fragment_playbar.enabelDisableSeekbar(true);
                        } else {
                            Alerts.showAlert(FullscreenActivity.this, getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                        }
                    }
                });
                Logger.log("getLockedChannels 4");
                // Key events on the PIN dialog go to a shared listener.
                lockedChannelPinDialog.setOnKeyListener(dialogOnKeyAdultPinListener);

            } else {
                fragment_playbar.enabelDisableSeekbar(true);
                Logger.log("getLockedChannels else");
                seekbarHandler.removeCallbacksAndMessages(null);
                startStreamHandler.removeCallbacksAndMessages(null);
                player_video_view.setOnCompletionListener(null);
                checkIfStreamIsActive(-1, url, PlayerPositions.LIVE, true);
                fragment_right_epg.populateRightEpg(channel);
                activeChannel = channel;
            }


        } catch (Exception ex) {
            Logger.logError("mediaplayer exc ", ex);
        }
    }

    /**
     * Applies only when a user video was playing. Its current position is sent as the watched-to
     * position before other content starts.
     */
    private void checkPreviousContent() {
        if (playerPosition == PlayerPositions.USERVIDEO && activeUserVideo != null) {
            activeUserVideo.watchedToPosition = player_video_view.getCurrentPosition();
            VolleyTasks volleyTasks = new VolleyTasks();
            volleyTasks.sendPostToUpdateWatchedToPositionForUserVideos(-1, FullscreenActivity.this, activeUserVideo);
        }
    }

    /**
     * Plays the active channel behind live, either resuming the current playback or requesting a
     * new stream at the seekbar offset.
     */
    private void startChannelTimeshift(int progress, boolean resume) {
        try {

            // Timeshift needs a current channel; without one the call does nothing.
            if (activeChannel == null)
                return;
            not_live_program_icon.setVisibility(View.VISIBLE);
            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);
            fragment_playbar.setLivePlayIcon(false);
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(8000);
            seekbarHandler.removeCallbacksAndMessages(null);
            Logger.log("startChannel start resume " + resume);
            // Resume continues the current paused playback without building a new URL.
            if (resume) {
                player_video_view.start();
            } else {
                // The offset sent is the distance back from live: seekbar max minus progress,
                // times 1000. With a max of 3600 and progress 3000, that is 600 seconds back, so
                // the path carries 600000.
                final String url = "timeshift/channels/" + activeChannel.channelId + "/" + ((fragment_playbar.getSeekbarMax() - progress) * 1000) + "/0/playlist.m3u8";
                Logger.log("return " + (fragment_playbar.getSeekbarMax() - progress) + " seconds");
                Logger.log("playAds onCompletion 1 ");
                // When a timeshift stream completes, the same URL is requested again, so playback
                // restarts from the same offset.
                player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Logger.log("onCompletion Timeshift " + url);
                        checkIfStreamIsActive(-1, url, PlayerPositions.PLAY_IN_TIMESHIFT, true);
                    }
                });
                checkIfStreamIsActive(-1, url, PlayerPositions.PLAY_IN_TIMESHIFT, true);
            }
            // Set on both the resume and the new-stream paths.
            playerPosition = PlayerPositions.PLAY_IN_TIMESHIFT;

        } catch (Exception ex) {
            Logger.logError("mediaplayer exc ", ex);
        }
    }

    /**
     * Plays a VOD trailer and keeps the requested position for later seeking.
     */
    private void startVodTrailer(VideoOnDemand vod, int position) {
        try {

            not_live_program_icon.setVisibility(View.GONE);
            // The not-live icon is hidden even when vod is null and nothing else happens.
            if (vod == null)
                return;

            final String url = "videosondemand/" + vod.vodId + "/trailer/playlist.m3u8";
            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);
            Logger.log("startVodTrailer start " + url);
            fragment_playbar.populateVodPlaybar(vod);
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(8000);
            fragment_playbar.hideDelayTextview();
            // When the trailer ends, the top menu opens with the VOD list and seekbar updates
            // stop.
            player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
                    fragment_top_menu_vods.show();
                    seekbarHandler.removeCallbacksAndMessages(null);
                }
            });
            checkIfStreamIsActive(-1, url, PlayerPositions.VOD_TRAILER, true);
            // Stored after the stream check is started, so code that reads seekPosition later sees
            // the requested start point.
            seekPosition = position;
            playerPosition = PlayerPositions.VOD_TRAILER;

            // Any earlier seekbar task is cleared before the updater is posted with no delay, so
            // only one runs at a time.
            seekbarHandler.removeCallbacksAndMessages(null);
            seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
            Logger.log("seekbarHandler.postDelayed 1 ");
            Logger.log("playAds onCompletion 2 ");
            activeVod = vod;

        } catch (Exception ex) {
            Logger.logError("mediaplayer exc ", ex);
        }
    }

}
