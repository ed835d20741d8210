package com.zalvomex.activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.DebugInfo;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.Radio;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.fragments.BackHandledFragment;
import com.zalvomex.fragments.ChannelNumberFragment;
import com.zalvomex.fragments.LeftMenuFragment;
import com.zalvomex.fragments.PlaybarFragment;
import com.zalvomex.fragments.RightEpgFragment;
import com.zalvomex.fragments.TopMenuDvrFragment;
import com.zalvomex.fragments.TopMenuEpgFragment;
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
import com.zalvomex.utils.Signature;
import java.security.SignatureException;
import java.util.Date;
import java.util.UUID;

/**
 * Full-screen playback screen for live channels, archived programs, VODs, user videos and radio.
 * It acts as the listener for all of its menu, EPG and playbar fragments.
 */
public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MediaPlayer.OnPreparedListener,
        PlayingInterfaces.OnChannelClickListener, PlayingInterfaces.OnChanelPlusMinusClickListener,
        RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener,
        TopMenuVodsFragment.OnVodClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener,
        TopMenuRadiosFragment.OnRadioClickListener, TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu,
        TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener,
        PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener,
        PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface,
        TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {
    
    private ImageView ads_icon;
    private VideoView player_video_view;

    private PlaybarFragment fragment_playbar;
    private TopMenuEpgFragment fragment_top_menu_epg;
    private TopMenuFragment fragment_top_menu;
    private TopMenuVodsFragment fragment_top_menu_vods;

    private Integer seekPosition;
    private static Channel activeChannel;
    private UserDevice device;
    private RightEpgFragment fragment_right_epg;
    private MediaPlayer radioMediaPlayer;
    private TextView radio_name;
    private ImageView radio_icon, not_live_program_icon;
    private LinearLayout radio_wrapper;
    private ProgressBar player_video_view_progress_bar;
    private Reseller reseller;
    private String selectedLang;
    private int tokenProblemsCounter = 0;
    private VideoOnDemand activeVod;
    private boolean changed;
    private String streamUUID = "";
    private AlertDialog networkErrorDialog;

    private final Handler seekbarHandler = new Handler();

    public enum PlayerPositions {
        // positions for follow up of player
        LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT

    }

    /**
     * Static, so the current playback kind is shared by every instance of this activity.
     */
    private static PlayerPositions playerPosition = PlayerPositions.LIVE;
    private TvProgram activeTVProgram;
    private UserVideo activeUserVideo;

    /**
     * Starts a VOD at the given position. A null VOD leaves the current playback untouched.
     */
    private void startVod(VideoOnDemand vod, Integer position) {
        try {
            not_live_program_icon.setVisibility(View.GONE);
            if (vod != null) {
                String verticalIndex = "videosondemand/" + vod.vodId + "/playlist.m3u8";

                Logger.log("startVod start " + verticalIndex);

                player_video_view.setBackgroundColor(Color.TRANSPARENT);
                radio_wrapper.setVisibility(View.GONE);

                fragment_playbar.populateVodPlaybar(vod);
                fragment_playbar.showPlaybar();
                fragment_playbar.hidePlaybarAfterSeconds(8000);
                fragment_playbar.hideDelayTextview();

                // When a VOD ends, the user is returned to the VOD menu and seekbar updates stop.
                player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
                        fragment_top_menu_vods.show();
                        seekbarHandler.removeCallbacksAndMessages(null);
                    }
                });

                checkIfStreamIsActive(-1, verticalIndex, PlayerPositions.VOD, true);
                // The stream check answers asynchronously, so storing the start position after the
                // call still happens before playback begins.
                this.seekPosition = position;
                this.playerPosition = PlayerPositions.VOD;

                // Clearing first keeps exactly one seekbar update loop running. Posting it again
                // without the clear would run two loops at once.
                seekbarHandler.removeCallbacksAndMessages(null);
                seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
                Logger.log("seekbarHandler.postDelayed 2 ");

                Logger.log("playAds onCompletion 3 ");

                activeVod = vod;

            }

        } catch (Exception ex) {
            Logger.logError("mediaplayer exc ", ex);
        }
    }

    private void startProgram(TvProgram tvProgram, Channel channel, int position) {
        try {
            not_live_program_icon.setVisibility(View.VISIBLE);
        if (tvProgram != null) {

            String verticalIndex = "tvprograms/" + tvProgram.programId + "/playlist.m3u8";

            Logger.log("startProgram start " + verticalIndex);

            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);

            String channelName = channel.channelName;
            // These language codes show the Cyrillic channel name.
            if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU")) {
                channelName = channel.channelNameInCyrillic;
            }

            // A finished archived program chains to the next one on the same channel.
            player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.log("onCompletion onCompletion 123");

                    // play the next program of this channel, or go back to the live channel
                    startNextProgram(activeChannel);

                }
            });


            checkIfStreamIsActive(-1, verticalIndex, PlayerPositions.TVPROGRAM, true);
            this.seekPosition = position;
            playerPosition = PlayerPositions.TVPROGRAM;

            // The duration is the end minus the start in milliseconds. A program from 20:00 to
            // 20:30 gives 1,800,000.
            fragment_playbar.populatePlaybarTvProgram(tvProgram.title, tvProgram.startDateTime, channel, channelName, tvProgram.endDateTime - tvProgram.startDateTime);
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(8000);
            fragment_playbar.hideDelayTextview();


            seekbarHandler.removeCallbacksAndMessages(null);
            seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
            Logger.log("seekbarHandler.postDelayed 3 ");

            fragment_right_epg.populateRightEpg(channel);

            activeTVProgram = tvProgram;
            activeChannel = channel;

            Logger.log("playAds onCompletion 4 ");


        }

    } catch (Exception ex) {
        Logger.logError("mediaplayer exc ", ex);
    }
    }

    /**
     * Chooses what plays after an archived program ends. A next program that ended before now can
     * be played in full from position 0. A next program still airing, or no next program at all,
     * returns playback to the live channel.
     */
    private void startNextProgram(final Channel channel){
        TvProgram nextTvProgram = AppController.getInstance().getEpgDatabaseHelper().getNextTvProgramForChannel(activeTVProgram, channel.channelId);
        Logger.log("onCompletion onCompletion nextTvProgram " + nextTvProgram);
        if (nextTvProgram != null) {
            long currTime = new Date().getTime();
            // The comparison is against the current time in milliseconds, the same unit as the
            // program end time.
            if ((nextTvProgram.endDateTime < currTime))
            {
                startProgram(nextTvProgram, channel, 0);
            }else
            { // next program has not fully aired yet, go back to live
                startChannel(activeChannel);
            }
        }else
        {
            startChannel(activeChannel);
        }
    }

    /**
     * Plays a stored user recording. The playbar shows the recording's own title and its times on
     * the given channel.
     */
    private void startUserVideo(UserVideo userVideo, long position, Channel channel) {
        if (userVideo != null) {
            try {
                not_live_program_icon.setVisibility(View.VISIBLE);

                String verticalIndex = "uservideostore/" + userVideo.userVideoStore.programId + "/playlist.m3u8";

                Logger.log("startUserVideo start " + verticalIndex);

                player_video_view.setBackgroundColor(Color.TRANSPARENT);
                radio_wrapper.setVisibility(View.GONE);

                String channelName = channel.channelName;
                if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU")) {
                    channelName = channel.channelNameInCyrillic;
                }

                fragment_playbar.populatePlaybarTvProgram(userVideo.userVideoStore.title, userVideo.userVideoStore.startDateTime, channel, channelName, userVideo.userVideoStore.endDateTime - userVideo.userVideoStore.startDateTime);
                fragment_playbar.showPlaybar();
                fragment_playbar.hidePlaybarAfterSeconds(8000);
                fragment_playbar.hideDelayTextview();

                checkIfStreamIsActive(-1, verticalIndex, PlayerPositions.USERVIDEO, true);
                // The long position is cut to an int, which holds positions up to about 24 days in
                // milliseconds.
                this.seekPosition = (int) position;
                playerPosition = PlayerPositions.USERVIDEO;

                fragment_right_epg.populateRightEpg(channel);

                activeUserVideo = userVideo;

                seekbarHandler.removeCallbacksAndMessages(null);
                seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
                Logger.log("seekbarHandler.postDelayed 4 ");

            } catch (Exception ex) {
                Logger.logError("mediaplayer exc ", ex);
            }
        }
    }

    private void startRadio(Radio radio) {
        if (radio != null) {
            try {
                player_video_view_progress_bar.setVisibility(View.VISIBLE);

                not_live_program_icon.setVisibility(View.GONE);

                Logger.log("startRadios start " + radio.streamURL);

                player_video_view.setBackgroundResource(R.drawable.radio_background);

                if (radio.radioInfo != null) {
                    radio_name.setText(radio.radioInfo.name);
                }
                AppController.getInstance().populateImage(radio.logo, radio_icon);

                radio_wrapper.setVisibility(View.VISIBLE);

                // Clears the video completion handler so that stopping the video cannot trigger
                // the next program or the VOD menu.
                player_video_view.setOnCompletionListener(null);
                player_video_view.stopPlayback();
                player_video_view.setVideoURI(null);

                // Only one radio player exists at a time; the previous one is released before a
                // new one is created.
                if (radioMediaPlayer != null) {
                    radioMediaPlayer.stop();
                    radioMediaPlayer.release();
                    radioMediaPlayer = null;
                }

                Logger.log("radioMediaPlayer.Created");

                if (radioMediaPlayer == null) {
                    radioMediaPlayer = new MediaPlayer();
                }

                radioMediaPlayer.setDataSource(radio.streamURL);
                radioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                radioMediaPlayer.prepareAsync();

                radioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        player_video_view_progress_bar.setVisibility(View.GONE);

                        Logger.log("radioMediaPlayer.onPrepared");
                        // The progress bar stays visible until the stream is prepared, and
                        // playback starts only then.
                        mp.start();
                    }
                });

                radioMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Logger.log("radioMediaPlayer.setOnErrorListener");
                        // Checks the network only when the network error dialog is not already
                        // showing, so repeated errors do not stack checks.
                        if(networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                            pingGoogleToCheckNetwork(playerPosition, false);
                        }
                        // Returning false tells MediaPlayer that the error was not handled.
                        return false;
                    }
                });

                playerPosition = PlayerPositions.RADIO;

                // Radio has no seekbar, so any pending seekbar updates are dropped.
                seekbarHandler.removeCallbacksAndMessages(null);

                Logger.log("playAds onCompletion null 1 ");

            } catch (Exception ex) {
                Logger.logError("mediaplayer exc ", ex);
            }
        }
    }

    /**
     * Checks that a stream answers on a load balancer server before playing it, moving through the
     * server list when servers fail. The index is -1 for the active server or a position in the
     * server list. realChannelUrl is the path after /zalvomex/v1/. With useStreamChecker false,
     * the check is skipped and playback starts directly.
     */
    private void checkIfStreamIsActive(final int hostServerPositionInServerList, final String realChannelUrl, final PlayerPositions pos, final boolean useStreamChecker) {
        Logger.log("checkIfStreamIsActive " + ConnectionHelper.loadbalancerServers.size() + " > " + hostServerPositionInServerList);
        Logger.log("checkIfStreamIsActive realChannelUrl " + realChannelUrl);

        ads_icon.setVisibility(View.GONE);

        // An index of -1 always passes this check and means the active load balancer server from
        // preferences. Each failed check retries with the next index, so with three listed servers
        // the order is -1 (active), 0, 1, 2, and index 3 falls to the else branch.
        if (ConnectionHelper.loadbalancerServers.size() > hostServerPositionInServerList) {

            // When a preroll is played, this check is left to it and nothing below runs now.
            if(playPreroll(realChannelUrl, pos)){
                return;
            }

            if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                networkErrorDialog.dismiss();
            }

            fragment_playbar.enabelDisableSeekbar(true);
            changed = false;
            String authorization = "";

            // The radio player and the video view are never left playing together, so any radio
            // stream is released before the video view is loaded.
            if (radioMediaPlayer != null) {
                radioMediaPlayer.stop();
                radioMediaPlayer.release();
                radioMediaPlayer = null;
            }

            player_video_view.stopPlayback();
            player_video_view.setVideoURI(null);

            player_video_view_progress_bar.setVisibility(View.VISIBLE);


            try {
                // The timestamp is shifted by the stored server time difference so that the
                // signature matches the server clock, not the device clock.
                authorization = Signature.generateAuthorizationHeader_UserTokenAuth(SharedPreferencesHelper.getToken(), Helper.getMacAdress(FullscreenActivity.this), String.valueOf(new Date().getTime() - SharedPreferencesHelper.getServerTimeDifference()));
            } catch (SignatureException e) {
                Logger.logError("setVideoViewURLWithParamsAuth ", e);
            }

            // The header value goes into the URL query string, so spaces must be encoded.
            authorization = authorization.replace(" ", "%20");

            String urlForPlaying;
            String dns;

            dns = SharedPreferencesHelper.getActiveLoadbalancerServer();
            urlForPlaying = SharedPreferencesHelper.getActiveLoadbalancerServer() + "/zalvomex/v1/" + realChannelUrl;

            // An explicit index overrides the active server for both the play URL and the dns
            // passed on to playback.
            if (hostServerPositionInServerList != -1) {
                urlForPlaying = ConnectionHelper.loadbalancerServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/v1/" + realChannelUrl;
                dns = ConnectionHelper.loadbalancerServers.get(hostServerPositionInServerList).getServerDns();

            }

            Logger.log(" urlForPlaying " + urlForPlaying);
            final String finalDns = dns;
            final String finalUrlForPlaying = urlForPlaying;
            Logger.log(" finalUrlForPlaying " + finalUrlForPlaying);

            if (useStreamChecker) {
                // Logged without this URL because it carries the authorization.
                String urlForTesting = urlForPlaying.toString() + "?authorization=" + authorization + "&DeviceKind=StreamChecker&RealDeviceKind=" + device.deviceKind;
                // the test url carries the authorization token, so only the url without it is logged
                Logger.log("urlForTesting " + urlForPlaying);

                // Only the newest stream check should answer, because Volley does not deliver
                // responses for cancelled requests. Without this, a slow reply from an earlier
                // channel could start the wrong stream.
                AppController.getInstance().getRequestQueue().cancelAll("checkIfStreamIsActive");

                // The UUID is only generated when debug info is enabled, so the error handler can
                // report the failed check under the same id.
                if (reseller.sendDebugInfo) {
                    streamUUID = UUID.randomUUID().toString();
                    urlForTesting += "&streamUUID="+streamUUID;
                }

                Logger.log("checkIfStreamIsActive urlForTesting " + urlForPlaying);

                StringRequest strReq = new StringRequest(Request.Method.GET,
                        urlForTesting, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.log("3. channel zapping checkIfStreamIsActive END");

                        Logger.log("checkIfStreamIsActive response success " + response);
                        Logger.log("checkIfStreamIsActive response changed " + changed);
                        Logger.log("checkIfStreamIsActive response finalUrlForPlaying " + finalDns + "/zalvomex/v1/" + realChannelUrl);

                        startUrlFromStreamChecker(finalDns, finalUrlForPlaying);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log("checkIfStreamIsActive response error " + error);

                        if(reseller.sendDebugInfo) {
                            DebugInfo debugInfo = new DebugInfo(streamUUID, false);
                            VolleyTasks.sendDebugInfo(-1, FullscreenActivity.this, debugInfo );
                        }

                        final NetworkResponse response = error.networkResponse;

                        if (response != null && response.data != null) {

                            Logger.log("checkIfStreamIsActive response error " + response.data);

                            Logger.log("checkIfStreamIsActive response error " + response.statusCode);

                            switch (response.statusCode) {

                                // A 307 is treated like success, and the same URL is played.
                                case 307:

                                    startUrlFromStreamChecker(finalDns, finalUrlForPlaying);
                                    break;

                                // Leaves the switch, so this case reaches the token refresh below.
                                // Every other case except 307 returns first.
                                case 401:
                                    break;

                                // Server-side or missing-stream errors move on to the next load
                                // balancer server.
                                case 503:
                                case 502:
                                case 500:
                                case 404:
                                    int hostServerPositionInServerList2 = hostServerPositionInServerList + 1;

                                    Logger.log("hostServerPositionInServerList2-1 " + hostServerPositionInServerList2);

                                    checkIfStreamIsActive(hostServerPositionInServerList2, realChannelUrl, pos, true);
                                    return;

                                case 403:
                                case 400:
                                    player_video_view_progress_bar.setVisibility(View.GONE);
                                    showContentNotAvailableDialog(true);
                                    return;

                                case 658://unauthorized location
                                    Alerts.showAlert(FullscreenActivity.this,
                                            getString(R.string.unauthorized_location_title),
                                            getString(R.string.unauthorized_location_text),
                                            getString(R.string.ok));
                                    player_video_view_progress_bar.setVisibility(View.GONE);
                                    return;

                                case 659://unauthorized device
                                    Alerts.showAlert(FullscreenActivity.this,
                                            getString(R.string.unauthorized_device_title),
                                            getString(R.string.unauthorized_device_text),
                                            getString(R.string.ok));
                                    player_video_view_progress_bar.setVisibility(View.GONE);
                                    return;

                                default:
                                    showContentNotAvailableDialog(true);
                                    return;

                            }

                            // After five token refreshes the user is shown as not active instead
                            // of retrying again.
                            if(tokenProblemsCounter < 5){
                                // Restarts from -1, the active server, with the new token.
                                getNewTokenAndPlayChannel(-1, Uri.parse(realChannelUrl));
                                tokenProblemsCounter++;
                            }else{
                                VolleyTasks.showUserNotActiveDialog(FullscreenActivity.this);
                            }


                        } else {
                            int hostServerPositionInServerList2 = hostServerPositionInServerList + 1;
                            Logger.log("hostServerPositionInServerList2-2 " + hostServerPositionInServerList2);

                            checkIfStreamIsActive(hostServerPositionInServerList2, realChannelUrl, pos, true);
                        }
                    }
                });

                // Adding request to request queue
                strReq.setTag("checkIfStreamIsActive");
                // A single 3000 ms attempt with no Volley retries; failover comes from moving to
                // the next server, not from repeating the same one.
                strReq.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 0, 1f));
                AppController.getInstance().addToRequestQueue(strReq);

            } else {
                playURLWithHeaders(Uri.parse(finalUrlForPlaying + streamUUID));
            }

        } else {
            // Every listed server has failed, so the spinner and seekbar updates stop and the
            // network itself is checked.
            Logger.log("checkIfStreamIsActive ELSE " + ConnectionHelper.loadbalancerServers.size() + " > " + hostServerPositionInServerList);
            player_video_view_progress_bar.setVisibility(View.GONE);
            seekbarHandler.removeCallbacksAndMessages(null);

            pingGoogleToCheckNetwork(pos, false);
        }
    }

}
