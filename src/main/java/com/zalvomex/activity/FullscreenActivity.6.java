package com.zalvomex.activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.DebugInfo;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.user.Token;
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
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends FragmentActivity implements
        BackHandledFragment.BackHandlerInterface, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener, PlayingInterfaces.OnChanelPlusMinusClickListener,
        RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener,
        TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener, TopMenuDvrFragment.OnDVRProgramClickListener,
        AutoHideSubmenu, TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener,
        PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener, PlaybarFragment.HidePlaybarInterface,
        TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener,
        LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {
    private Reseller reseller;
    private BackHandledFragment selectedFragment;

    private List<Channel> allChannels;
    private int selectedChannelPositionInList;

    private GestureDetector gestureScanner;

    private boolean isTwoFingers;

    private TopMenuHelpFragment fragment_top_menu_help;
    private TopMenuUserVideosFragment fragment_top_menu_user_videos;
    private TopMenuRadiosFragment fragment_top_menu_radios;
    private TopMenuVodsFragment fragment_top_menu_vods;
    private TopMenuEpgFragment fragment_top_menu_epg;
    private TopMenuSettingsFragment fragment_top_menu_settings;
    private TopMenuShopFragment fragment_top_menu_shop;
    private TopMenuDvrFragment fragment_top_menu_dvr;
    private TopMenuFragment fragment_top_menu;
    private LeftMenuFragment fragment_left_menu;
    private RightEpgFragment fragment_right_epg;
    private PlaybarFragment fragment_playbar;

    private VideoView player_video_view;
    private ProgressBar player_video_view_progress_bar;

    private LinearLayout notification_message_wrapper;

    private RelativeLayout debug_wrapper;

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

    private static PlayerPositions playerPosition = PlayerPositions.LIVE;

    private Integer seekPosition;

    private boolean showDebugInfo = false;
    private long lastUserActionTime;

    private Thread debugThread;

    private UserDevice device;
    private AlertDialog networkErrorDialog;

    private String streamUUID = "";

    private User user;

    /**
     * Fetches a fresh token, then replays the live channel at uri. Called with -1, it
     * authenticates against the stored active core server. Each failed request calls again with
     * the next index, so the order is -1, 0, 1 and so on through coreServers once. When the index
     * reaches the list size, no request is sent and only a network check runs. Exceptions are
     * swallowed.
     */
    public void getNewTokenAndPlayChannel(final int hostServerPositionInServerList, final Uri uri) {
        try {
            if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
                String dns = SharedPreferencesHelper.getActiveCoreServer();
                String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/users/user/authentication?createDeviceForbidden";
                // Any index other than -1 overrides both the request url and the server recorded
                // on success.
                if (hostServerPositionInServerList != -1) {
                    url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/users/user/authentication?createDeviceForbidden";
                    dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
                }
                Logger.log(" url " + url);
                final String finalDns = dns;
                Logger.log("getNewTokenAndPlayChannel CALLED playerrr");
                JsonObjectRequest request = new JsonObjectRequest(url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Whichever server answered becomes the active one, even when the
                                // meta code is an error, so later calls start there.
                                SharedPreferencesHelper.putActiveCoreServer(finalDns);
                                Logger.log("getNewTokenAndPlayChannel response " + response);
                                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, FullscreenActivity.this);
                                if (metaMessage.code == ErrorCodes.OK.intValue()) {
                                    try {
                                        JSONObject userSmallJson = response.getJSONObject("data");
                                        Token token = new Gson().fromJson(userSmallJson.toString(), new TypeToken<Token>() {
                                        }.getType());
                                        SharedPreferencesHelper.putToken(token);

                                        // Passing -1 here starts any follow-up request at the
                                        // active server, which is now the one that just answered.
                                        checkIfStreamIsActive(-1, uri.toString(), PlayerPositions.LIVE, true);
                                    } catch (JSONException jSONException) {

                                    }
                                } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600.intValue() || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606.intValue() || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601.intValue() || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626.intValue() || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705.intValue() || metaMessage.code == ErrorCodes.WRONG_USERNAME_706.intValue()) {
                                    VolleyTasks.showUserNotActiveDialog(FullscreenActivity.this);
                                } else if (metaMessage.code == ErrorCodes.USER_DEVICE_NOT_EXIST_609.intValue()) {
                                    VolleyTasks.showDeviceNotActiveDialog(FullscreenActivity.this);
                                }
                            }
                        }
                        , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // retry with the next core server in the list
                        int hostServerPositionInServerList2 = hostServerPositionInServerList + 1;
                        Logger.log("getNewTokenAndPlayChannel error  " + hostServerPositionInServerList2);
                        getNewTokenAndPlayChannel(hostServerPositionInServerList2, uri);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Headers are built when Volley sends the request, so they use the
                        // credentials stored at that moment.
                        User user = SharedPreferencesHelper.getUser();
                        return Helper.generateUserBasicAuth(FullscreenActivity.this, user.username, SharedPreferencesHelper.getUserPassword());
                    }

                };
                AppController.getInstance().addToRequestQueue(request);
            } else {
                Helper.pingGoogleToCheckNetwork(this, "F1", true, networkErrorDialog);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Maps a channel to its index in allChannels by channelId. Only the first match is used. When
     * nothing matches, or the list is null or empty, the previous index is kept.
     */
    private void findSelectedChannelPosition(Channel channel) {
        if (channel != null && allChannels != null && allChannels.size() > 0) {
            for (int i = 0; i < allChannels.size(); i++) {
                if (allChannels.get(i).channelId.equals(channel.channelId)) {
                    selectedChannelPositionInList = i;
                    Logger.log("selectedChannelPositionInList " + selectedChannelPositionInList);
                    if (fragment_top_menu_epg != null) {
                        fragment_top_menu_epg.selectedChannelPosition(selectedChannelPositionInList);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.log("onBackPressed " + selectedFragment);
        if (debug_wrapper != null && debug_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(this, debug_wrapper, R.anim.slide_out_to_top);
            if (debugThread.isAlive()) {
                debugThread.interrupt();
                showDebugInfo = false;
            }
        } else if (notification_message_wrapper != null && notification_message_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(this, notification_message_wrapper, R.anim.slide_out_to_right);
        } else if (selectedFragment == null) {
            // With nothing selected, back first closes the top menu, and exit is offered only when
            // it was already closed. On an STB device the exit dialog appears only when a launcher
            // package is stored; otherwise back does nothing.
            if (!fragment_top_menu.hideTopMenu("FA onBackPressed NULL")) {
                if (device != null) {
                    if (device.deviceKind.equals("STB")) {
                        if (SharedPreferencesHelper.hasLauncherPackage()) {
                            showExitDialog();
                        }
                    } else {
                        showExitDialog();
                    }
                } else {
                    showExitDialog();
                }
            }
        } else if (selectedFragment instanceof LeftMenuFragment) {
            // A fragment returning true handled back itself. Only when it declines is the whole
            // fragment hidden.
            if (!selectedFragment.onBackPressed()) {
                fragment_left_menu.hideLeftMenu();

            }
        } else if (selectedFragment instanceof RightEpgFragment) {
            fragment_right_epg.hideEpg();
        } else if (selectedFragment instanceof PlaybarFragment) {
            fragment_playbar.hidePlaybar();
        } else if (selectedFragment instanceof TopMenuFragment) {
            fragment_top_menu.hideTopMenu("FA onBackPressed");
        } else if (selectedFragment instanceof TopMenuHelpFragment) {
            fragment_top_menu_help.hide();
            // Focus returns to the top-menu grid so key navigation continues from the menu after
            // the submenu closes.
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuUserVideosFragment) {
            if (!selectedFragment.onBackPressed()) {
                fragment_top_menu_user_videos.hide();
                fragment_top_menu.top_menu_gridview.requestFocus();
            }
        } else if (selectedFragment instanceof TopMenuRadiosFragment) {
            fragment_top_menu_radios.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuVodsFragment) {
            if (!selectedFragment.onBackPressed()) {
                Logger.log("hidehide onBackPressed");
                fragment_top_menu_vods.hide();
                fragment_top_menu.top_menu_gridview.requestFocus();
            }
        } else if (selectedFragment instanceof TopMenuEpgFragment) {
            fragment_top_menu_epg.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();

        } else if (selectedFragment instanceof TopMenuSettingsFragment) {
            if (!selectedFragment.onBackPressed()) {
                fragment_top_menu_settings.hide();
                fragment_top_menu.top_menu_gridview.requestFocus();
            }
        } else if (selectedFragment instanceof TopMenuShopFragment) {
            if (!selectedFragment.onBackPressed()) {
                Logger.log("hidehide onBackPressed");
                fragment_top_menu_shop.hide();
                fragment_top_menu.top_menu_gridview.requestFocus();
            }
        } else if (selectedFragment instanceof TopMenuDvrFragment) {
            Logger.log("DVVR instanceofTopMenuDvrFragment");
            if (!selectedFragment.onBackPressed()) {
                fragment_top_menu_dvr.hide();
                fragment_top_menu.top_menu_gridview.requestFocus();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        try {
            final AlertDialog exitDialog = Alerts.showAreYouSureDialog(this, getString(R.string.extiDialogTitle), getString(R.string.areYouSureExit));
            // The positive button gets focus, so exit is the default with key input. Its click
            // listener is replaced so that confirming finishes the activity, while cancel only
            // dismisses.
            exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    Logger.log("FullscreenActivityTEST onResume");
                    FullscreenActivity.this.finish();
                }
            });

            exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Fallback order is the last played channel if its id is still found among stored channels,
     * then the first stored channel, then a black screen with a "no channels" alert. Looking it up
     * by id drops a saved channel that is no longer stored.
     */
    private void startLastPlayedChannel() {
        Channel chan = SharedPreferencesHelper.getLastPlayedChannel();
        if (chan != null) {
            chan = SharedPreferencesHelper.getChannelById(chan.channelId);
        }
        if (chan == null) {
            chan = SharedPreferencesHelper.getFirstChannel();
        }
        if (chan != null) {
            startChannel(chan);
        } else {
            player_video_view.setBackgroundColor(Color.BLACK);
            Alerts.showAlert(this, getString(R.string.no_channels), getString(R.string.no_channels_text), getString(R.string.ok));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            Logger.log("mp.READY onPrepared ");
            Logger.log("5. channel zapping onPrepared");
            player_video_view_progress_bar.setVisibility(View.GONE);
            mp.start();
            if (reseller.sendDebugInfo) {
                DebugInfo debugInfo = new DebugInfo(streamUUID, true);
                VolleyTasks.sendDebugInfo(-1, this, debugInfo);
            }
            if (!playerPosition.equals(PlayerPositions.LIVE) && seekPosition > 0) {
                mp.seekTo(seekPosition);
            }
            seekPosition = 0;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        lastUserActionTime = new Date().getTime();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly two pointers set the flag; a third pointer clears it.
                if (motionEvent.getPointerCount() == 2) {
                    isTwoFingers = true;
                } else {
                    isTwoFingers = false;
                }
                break;

        }

        // The gesture detector's return value decides whether the event counts as consumed.
        return gestureScanner.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A single tap behaves like an upward swipe.
        swipeToTop();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if (e2.getX() - e1.getX() > 210.0F && Math.abs(velocityX) > 210.0F) {
                if (isTwoFingers) {
                    hideMainVisibleFragment();
                    startPreviousChannel();
                    // The flag is cleared after use, so the next one-finger fling opens menus
                    // again.
                    isTwoFingers = false;
                } else {
                    swipeToRight();
                }
            } else if (e1.getX() - e2.getX() > 210.0F && Math.abs(velocityX) > 210.0F) {
                if (isTwoFingers) {
                    hideMainVisibleFragment();
                    startNextChannel();
                    isTwoFingers = false;
                } else {
                    swipeToLeft();
                }
            } else if (e1.getY() - e2.getY() > 210.0F && Math.abs(velocityY) > 210.0F) {
                swipeToTop();
            } else if (e2.getY() - e1.getY() > 210.0F && Math.abs(velocityY) > 210.0F) {
                swipeToBottom();
            }
        } catch (Exception e) {
            Logger.logError("onFling ", e);
        }
        return false;
    }

    /**
     * A right swipe first closes the EPG. Only when the EPG was not open does it close the top
     * menu, its submenus and the playbar, then open the left menu.
     */
    private void swipeToRight() {
        if (!fragment_right_epg.hideEpg()) {
            if (fragment_top_menu.hideTopMenu("FA swipeToRight")) {
                hideAllTopSubmenu();
            }
            fragment_playbar.hidePlaybar();
            fragment_left_menu.show();
            Logger.log("swipeToR5");

        }
    }

    /**
     * This mirrors swipeToRight. The right EPG opens only for live, timeshift, TV program and user
     * video playback. For VOD, trailer, VOD timeshift, radio and live pause it stays closed.
     */
    private void swipeToLeft() {
        if (!fragment_left_menu.hideLeftMenu()) {
            if (fragment_top_menu.hideTopMenu("FA swipeToLeft")) {
                hideAllTopSubmenu();
            }
            fragment_playbar.hidePlaybar();
            if (playerPosition.equals(PlayerPositions.LIVE) || playerPosition.equals(PlayerPositions.LIVE_TIMESHIFT) || playerPosition.equals(PlayerPositions.PLAY_IN_TIMESHIFT) || playerPosition.equals(PlayerPositions.TVPROGRAM) || playerPosition.equals(PlayerPositions.USERVIDEO)) {
                fragment_right_epg.showEPG();
            }
        }
    }

    /**
     * An open top submenu is closed first, and focus returns to the menu grid. With no submenu
     * selected, the top menu closes if it is open. Otherwise the side panels close and the playbar
     * opens, except during radio.
     */
    private void swipeToTop() {
        Logger.log("swipeToTop  " + selectedFragment);
        if (selectedFragment instanceof TopMenuHelpFragment) {
            fragment_top_menu_help.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuUserVideosFragment) {
            fragment_top_menu_user_videos.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuRadiosFragment) {
            fragment_top_menu_radios.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuVodsFragment) {
            // While the videos grid has focus, an upward swipe leaves the VOD submenu open.
            if (!getCurrentFocus().equals(fragment_top_menu_vods.getVideosGridView())) {
                Logger.log("hidehide swipeToTop");
                fragment_top_menu_vods.hide();
                fragment_top_menu.top_menu_gridview.requestFocus();
            }
        } else if (selectedFragment instanceof TopMenuEpgFragment) {
            fragment_top_menu_epg.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();

        } else if (selectedFragment instanceof TopMenuSettingsFragment) {
            fragment_top_menu_settings.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuShopFragment) {
            fragment_top_menu_shop.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else if (selectedFragment instanceof TopMenuDvrFragment) {
            fragment_top_menu_dvr.hide();
            fragment_top_menu.top_menu_gridview.requestFocus();
        } else {
            Logger.log("swipeToTop if " + selectedFragment);
            if (!fragment_top_menu.hideTopMenu("FA swipeToTop")) {

                fragment_left_menu.hideLeftMenu();

                fragment_right_epg.hideEpg();

                if (!playerPosition.equals(PlayerPositions.RADIO)) {
                    fragment_playbar.showPlaybar();
                }
            }
        }
    }

    /**
     * A downward swipe closes the playbar if it is open. Otherwise it clears the side panels and
     * opens the top menu, passing the EPG submenu.
     */
    private void swipeToBottom() {
        if (!fragment_playbar.hidePlaybar()) {

            fragment_left_menu.hideLeftMenu();

            fragment_right_epg.hideEpg();
            fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
        }
    }
}
