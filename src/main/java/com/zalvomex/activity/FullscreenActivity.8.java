package com.zalvomex.activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.VideoView;
import com.zalvomex.R;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.Radio;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.LocalUser;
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
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import java.util.Date;
import java.util.List;

public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener,
        PlayingInterfaces.OnChanelPlusMinusClickListener, RightEpgFragment.OnProgramClickListener,
        TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener,
        TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener,
        TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu,
        TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener, PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener, PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {


    /**
     * Being static, the active channel and the player states below are shared by every instance of
     * this activity.
     */
    private static Channel activeChannel;
    private UserDevice device;
    private List<Channel> allChannels;
    private LeftMenuFragment fragment_left_menu;
    private PlaybarFragment fragment_playbar;
    private RightEpgFragment fragment_right_epg;
    private TopMenuFragment fragment_top_menu;
    private TopMenuEpgFragment fragment_top_menu_epg;
    private TopMenuDvrFragment fragment_top_menu_dvr;
    private TopMenuRadiosFragment fragment_top_menu_radios;
    private TopMenuShopFragment fragment_top_menu_shop;
    private TopMenuVodsFragment fragment_top_menu_vods;
    private TopMenuUserVideosFragment fragment_top_menu_user_videos;
    private TopMenuSettingsFragment fragment_top_menu_settings;
    private TopMenuHelpFragment fragment_top_menu_help;
    private String selectedLang;
    /**
     * The first value is the index into allChannels used by next and previous channel. The second
     * value is the channel position last shown in the playbar.
     */
    private int selectedChannelPositionInList, activeChannelPositionInPlaybar;
    private final Handler seekbarHandler = new Handler();
    private AlertDialog lockedChannelPinDialog;

    private boolean pausedFromLive;

    private long pausedTime = 0;//ποτε μπηκε σε παυση οταν ο χρηστης κανει παυση απο το live


    /**
     * Playback starts in the LIVE state. The previous state is restored when leaving VOD
     * timeshift.
     */
    private static PlayerPositions playerPosition = PlayerPositions.LIVE;
    private static PlayerPositions previousPlayerPosition = PlayerPositions.LIVE;


    public enum PlayerPositions {
        LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT
    }


    private VideoView player_video_view;


    private BackHandledFragment selectedFragment;


    private void showChangeLocalUserPinDialog(final LocalUser localUser) {
        final AlertDialog dialog = Alerts.showAlertForEnterPin(this, getString(R.string.change_local_user_pin_title), getString(R.string.change_local_user_pin_text));
        // The soft keyboard starts hidden when the PIN dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final EditText alert_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_edittext);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PIN must match the entered text exactly. Only a match dismisses the dialog;
                // a wrong PIN shows an alert and leaves the dialog open.
                if (localUser.pin.equals(alert_pin_edittext.getText().toString())) {
                    onLocalUserChangeListener(localUser);
                    dialog.dismiss();
                } else {
                    Alerts.showAlert(FullscreenActivity.this, getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                }
            }
        });
    }

    public void playOrPauseStream(View view) {
        Logger.log("playOrPauseStream playerPosition " + playerPosition);
        Logger.log("playOrPauseStream device.deviceKind  " + device.deviceKind);
        Logger.log("playOrPauseStream android.os.Build.MANUFACTURER " + android.os.Build.MANUFACTURER);
        // Play/pause acts on the current player state. Any state not listed here, such as RADIO,
        // only re-shows the playbar below.
        if (playerPosition.equals(PlayerPositions.LIVE_PAUSE)) {
            if (device.deviceKind.equals("STB")) {
                // On an STB the resume passes false only when the seekbar is at least 120 units
                // behind its maximum and at least two minutes have passed since the pause. For
                // example, resuming 90 seconds after pausing passes true even if the gap is
                // larger. Other device kinds always pass false.
                if (fragment_playbar.getSeekbarMax() - fragment_playbar.getSeekbarProgress() >= 120 && new Date().getTime() >= pausedTime + DateTimeParser.minutes(2)) {
                    onSeekingStoppedInLive(fragment_playbar.getSeekbarProgress(), false);
                } else {
                    onSeekingStoppedInLive(fragment_playbar.getSeekbarProgress(), true);
                }
            } else {
                onSeekingStoppedInLive(fragment_playbar.getSeekbarProgress(), false);
            }
        } else if (playerPosition.equals(PlayerPositions.LIVE_TIMESHIFT)) {
            onSeekingStoppedInLive(fragment_playbar.getSeekbarProgress(), false);
            fragment_playbar.stopTimeshift();
        } else if (playerPosition.equals(PlayerPositions.PLAY_IN_TIMESHIFT)) {
            pauseLiveStream(false);
        } else if (playerPosition.equals(PlayerPositions.LIVE)) {
            pauseLiveStream(true);
            fragment_playbar.showPlaybar();
        } else if (playerPosition.equals(PlayerPositions.VOD_TIMESHIFT)) {
            onSeekingStopped(fragment_playbar.getSeekbarProgress());
            fragment_playbar.stopTimeshift();
            // Leaving VOD timeshift returns to the state that was active before it, not to a fixed
            // state.
            playerPosition = previousPlayerPosition;
        } else if (playerPosition.equals(PlayerPositions.VOD) || playerPosition.equals(PlayerPositions.VOD_TRAILER) || playerPosition.equals(PlayerPositions.TVPROGRAM) || playerPosition.equals(PlayerPositions.USERVIDEO)) {
            if (player_video_view.isPlaying()) {
                pauseVod();
            } else {
                fragment_playbar.showPlaybar();
                fragment_playbar.setLivePlayIcon(false);
                player_video_view.start();
                // Pending callbacks are removed before posting, so exactly one seekbar update task
                // runs at a time. Its first tick comes after 1000 ms.
                seekbarHandler.removeCallbacksAndMessages(null);
                seekbarHandler.postDelayed(updateSeekbarTimeTask, 1000);
                Logger.log("seekbarHandler.postDelayed 5 ");
                if (playerPosition.equals(PlayerPositions.VOD) || playerPosition.equals(PlayerPositions.VOD_TRAILER)) {
                    fragment_playbar.setVodPlayIcon(false);
                } else {
                    fragment_playbar.setUserVideoPlayIcon(false);
                }
            }
        }
        // The playbar is shown again after every branch, including states no branch matched.
        fragment_playbar.showPlaybar();
    }

    private void pauseVod() {
        Logger.log("pauseVod PAUSE IN VIDEO");
        // Stopping the seekbar updates before pausing keeps the seekbar from advancing while the
        // video is paused.
        seekbarHandler.removeCallbacksAndMessages(null);
        player_video_view.pause();
        // VOD and its trailer use the VOD play icon. Every other state here uses the user-video
        // icon.
        if (playerPosition.equals(PlayerPositions.VOD) || playerPosition.equals(PlayerPositions.VOD_TRAILER)) {
            fragment_playbar.setVodPlayIcon(true);
        } else {
            fragment_playbar.setUserVideoPlayIcon(true);
        }
    }


    private void pauseLiveStream(boolean pausedFromLiveChannel) {
        try {
            // Pausing happens only for a non-null active channel with timeshift available;
            // otherwise nothing changes. Any exception thrown is swallowed, so the steps after the
            // failing one do not run.
            if (activeChannel != null && activeChannel.timeShiftAvailability) {
                // Clearing the pending tasks first means the paused-live task is the only one
                // posted. Otherwise two tasks could update the seekbar at once.
                seekbarHandler.removeCallbacksAndMessages(null);
                pausedFromLive = pausedFromLiveChannel;
                seekbarHandler.postDelayed(updateSeekbarPausedLiveTimeTask, 1000);
                Logger.log("seekbarHandler.postDelayed 6 ");
                fragment_playbar.stopHidingTimer();
                fragment_playbar.setLivePlayIcon(true);
                fragment_playbar.showDelayTextview();
                player_video_view.pause();
                playerPosition = PlayerPositions.LIVE_PAUSE;
                // This timestamp is what the STB resume check compares against when deciding how
                // to resume.
                pausedTime = new Date().getTime();
                fragment_playbar.showPlaybar();
            }
        } catch (Exception ignored) {
        }
    }


    private Channel getNextChannel() {
        Channel channel = null;
        // With an empty list this shows an alert, returns null and leaves the index unchanged.
        // Callers must therefore skip a null result.
        if (allChannels.size() > 0) {
            // This increments the index once, because the assignment stores the pre-incremented
            // value. Past the last entry it wraps to 0, so with 5 channels index 4 goes to 0.
            selectedChannelPositionInList = ++selectedChannelPositionInList;
            if (selectedChannelPositionInList < allChannels.size()) {
                channel = allChannels.get(selectedChannelPositionInList);
            } else {
                selectedChannelPositionInList = 0;
                channel = allChannels.get(selectedChannelPositionInList);
            }
        } else {
            Alerts.showAlert(this, getString(R.string.no_channels), getString(R.string.no_channels_text), getString(R.string.ok));
        }
        return channel;
    }


    private void startNextChannel() {
        Logger.log("getLockedChannels startNextChannel ");
        Channel c = getNextChannel();
        if (c != null) {
            startChannel(c);
        }
    }


    private Channel getPreviousChannel() {
        Channel channel = null;
        if (allChannels.size() > 0) {
            // Stepping back from index 0 wraps to the last entry, so with 5 channels index 0 goes
            // to 4.
            if (selectedChannelPositionInList > 0) {
                selectedChannelPositionInList = --selectedChannelPositionInList;
                channel = allChannels.get(selectedChannelPositionInList);
            } else {
                selectedChannelPositionInList = allChannels.size() - 1;
                channel = allChannels.get(selectedChannelPositionInList);
            }
        } else {
            Alerts.showAlert(this, getString(R.string.no_channels), getString(R.string.no_channels_text), getString(R.string.ok));
        }
        return channel;
    }


    private void startPreviousChannel() {
        Channel c = getPreviousChannel();
        if (c != null) {
            startChannel(c);
        }
    }


    private void clearScreen() {
        fragment_playbar.hidePlaybar();
        fragment_left_menu.hideLeftMenu();
        fragment_right_epg.hideEpg();
        // Submenus are hidden only when hiding the top menu reports true.
        if (fragment_top_menu.hideTopMenu("")) {
            hideAllTopSubmenu();
        }
    }


    /**
     * Returning true consumes every long press, so the default long-press handling never runs.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);

    }


    @Override
    public void autoHideSubMenu() {
        Logger.log("autoHideSubMenu selectedFragment == " + selectedFragment);
        if (fragment_top_menu != null) {
            // This dispatches on whichever fragment last registered as selected. Nothing happens
            // before the top menu fragment exists.
            if (selectedFragment instanceof TopMenuFragment) {
                fragment_top_menu.hideTopMenu("autoHideSubMenu");
            } else if (selectedFragment instanceof TopMenuEpgFragment) {
                fragment_top_menu_epg.hide();
            } else if (selectedFragment instanceof TopMenuDvrFragment) {
                fragment_top_menu_dvr.hide();
            } else if (selectedFragment instanceof TopMenuRadiosFragment) {
                fragment_top_menu_radios.hide();
            } else if (selectedFragment instanceof TopMenuHelpFragment) {
                fragment_top_menu_help.hide();
            } else if (selectedFragment instanceof TopMenuSettingsFragment) {
                fragment_top_menu_settings.hide();
            } else if (selectedFragment instanceof TopMenuUserVideosFragment) {
                fragment_top_menu_user_videos.hide();
            } else if (selectedFragment instanceof TopMenuVodsFragment) {
                fragment_top_menu_vods.hide();
            }
        }
    }


    @Override
    public void onPlaybarHide() {
        Logger.log("populatePlaybar onPlaybarHide lockedChannelPinDialog " + lockedChannelPinDialog);
        // The playbar is refreshed only during live playback of a known channel. It is skipped
        // while the locked-channel PIN dialog exists.
        if (playerPosition == PlayerPositions.LIVE && activeChannel != null) {
            if (lockedChannelPinDialog == null) {
                // Records which channel the playbar is showing, so it matches the active channel.
                activeChannelPositionInPlaybar = activeChannel.channelPosition;
                fragment_playbar.populatePlaybar(activeChannel, Helper.getChannelName(activeChannel, selectedLang), playerPosition);
            }
        }
    }

    @Override
    public void OnChannelClick(Channel channel) {
        startChannel(channel);
    }

    @Override
    public void onChanelPlusMinusClickListener(boolean isPlus) {
        if (isPlus) {
            Logger.log("getLockedChannels onChanelPlusMinusClickListener");
            startNextChannel();
        } else {
            startPreviousChannel();
        }
    }

    @Override
    public void OnProgramClick(TvProgram program, Channel channel) {
        if (fragment_right_epg != null) {
            fragment_right_epg.hideEpg();
        }
        // Programs picked from the EPG start at offset 0.
        startProgram(program, channel, 0);
    }

    @Override
    public void onUserVideoClickListener(UserVideo userVideo, long position, String channelId) {
        if (fragment_top_menu != null) {
            fragment_top_menu.hideTopMenu("onUserVideoClickListener");
        }
        // The channel for a user video is looked up by id from stored preferences.
        Channel channel = SharedPreferencesHelper.getChannelById(channelId);
        startUserVideo(userVideo, position, channel);
    }

    @Override
    public void onVodClickListener(VideoOnDemand videoOnDemand, boolean isTrailer) {
        if (fragment_top_menu != null) {
            fragment_top_menu.hideTopMenu("onVodClickListener");
        }
        if (isTrailer) {
            // Trailers and full VODs both start at offset 0.
            startVodTrailer(videoOnDemand, 0);
        } else {
            startVod(videoOnDemand, 0);
        }
    }

    @Override
    public void onRadioClickListener(Radio radio) {
        if (fragment_top_menu != null) {
            fragment_top_menu.hideTopMenu("onRadioClickListener");
        }
        startRadio(radio);
    }

    @Override
    public void onDVRProgramClickListener(TvProgram tvProgram, Channel channel) {
        if (fragment_top_menu != null) {
            fragment_top_menu.hideTopMenu("onDVRProgramClickListener");
        }
        startProgram(tvProgram, channel, 0);
    }

    @Override
    public void onLocalUserChangeListener(LocalUser localUser) {
        if (fragment_playbar != null) {
            fragment_playbar.changeLocalUser(localUser);
        }
        if (fragment_left_menu != null) {
            fragment_left_menu.populateCategories(false, this);
        }
        SharedPreferencesHelper.putActiveLocalUserColor(localUser.color);
    }


    @Override
    public boolean hideTopMenu() {
        Logger.log("hideTopMenuhideTopMenuhideTopMenu");
        return true;
    }

    @Override
    public void OnMenuItemClick(Setting setting) {
        // The top menu is shown and the open submenu hidden before the tag is matched. This way
        // each tag starts from a single visible submenu.
        fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
        hideShownFragment();
        if (setting.tag.equals("myVideos")) {
            // When show() returns true, the top menu's hide timer is stopped so the menu stays
            // visible. On false, the submenu is hidden and the top menu is scheduled to hide after
            // 8000.
            if (fragment_top_menu_user_videos.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_user_videos.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "FA SETTINGS_USER_VIDEOS");
            }
        } else if (setting.tag.equals("liveTv")) {
            // The active channel is restarted only when playback is not already live.
            if (playerPosition != PlayerPositions.LIVE && activeChannel != null) {
                startChannel(activeChannel);
            }
            fragment_top_menu.hideTopMenu("FA SETTINGS_LIVE_TV");
        } else if (setting.tag.equals("vod")) {
            if (fragment_top_menu_vods.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                Logger.log("hidehide OnMenuItemClick");
                fragment_top_menu_vods.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_VOD'");
            }
        } else if (setting.tag.equals("radios")) {
            if (fragment_top_menu_radios.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                List<Radio> radios = SharedPreferencesHelper.getRadios();
                // An empty radio list shows an alert instead. A null list falls through to hiding
                // the submenu, like a non-empty one.
                if (radios != null && radios.size() == 0) {
                    Alerts.showAlert(this, getString(R.string.no_radios), getString(R.string.no_radios_text), getString(R.string.ok));
                } else {
                    fragment_top_menu_radios.hide();
                    fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_RADIOS");
                }
            }
        } else if (setting.tag.equals("epg")) {
            if (fragment_top_menu_epg.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_epg.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_EPG");
            }
        } else if (setting.tag.equals("programList")) {
            if (fragment_top_menu_dvr.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_dvr.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_DVR");
            }
        } else if (setting.tag.equals("settings")) {
            if (fragment_top_menu_settings.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_settings.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_SETTINGS");
            }
        } else if (setting.tag.equals("shop")) {
            if (fragment_top_menu_shop.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_shop.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_SHOP");
            }
        } else if (setting.tag.equals("help")) {
            if (fragment_top_menu_help.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_help.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(8000, "SETTINGS_HELP");
            }
        }
    }


    /**
     * Hides whichever top-menu submenu is currently selected. The top menu itself and the side
     * panels are left alone.
     */
    private void hideShownFragment() {
        Logger.log("hideShownFragment2212" + selectedFragment);
        if (selectedFragment instanceof TopMenuHelpFragment) {
            fragment_top_menu_help.hide();
        } else if (selectedFragment instanceof TopMenuUserVideosFragment) {
            fragment_top_menu_user_videos.hide();
        } else if (selectedFragment instanceof TopMenuRadiosFragment) {
            fragment_top_menu_radios.hide();
        } else if (selectedFragment instanceof TopMenuVodsFragment) {
            Logger.log("hidehide selectedFragment");
            fragment_top_menu_vods.hide();
        } else if (selectedFragment instanceof TopMenuEpgFragment) {
            fragment_top_menu_epg.hide();
        } else if (selectedFragment instanceof TopMenuSettingsFragment) {
            fragment_top_menu_settings.hide();
        } else if (selectedFragment instanceof TopMenuShopFragment) {
            fragment_top_menu_shop.hide();
        } else if (selectedFragment instanceof TopMenuDvrFragment) {
            fragment_top_menu_dvr.hide();
        }
    }


    /**
     * Hides only the top menu, right EPG or left menu, whichever is selected. Submenus are left
     * alone.
     */
    private void hideMainVisibleFragment() {
        if (selectedFragment instanceof TopMenuFragment) {
            fragment_top_menu.hideTopMenu("");
        } else if (selectedFragment instanceof RightEpgFragment) {
            fragment_right_epg.hideEpg();
        } else if (selectedFragment instanceof LeftMenuFragment) {
            fragment_left_menu.hideLeftMenu();
        }
    }


    @Override
    public void changeChannel(Channel channel) {
        startChannel(channel);
    }

}
