/*
 * Drives a playbar overlay for a video player that switches among three layouts: live channel,
 * recorded user video and video on demand. The host activity is cast to three callback interfaces
 * in onCreate, so it must implement all of them. Each populate method shows one layout, fills it
 * and sets playbarPosition, which then decides how the shared seekbar labels its progress and
 * which seek-stop callback fires. Fast-forward and rewind keys start a task on timeshiftHandler
 * that steps the seekbar until stopTimeshift runs or a range limit is reached. showPlaybar and
 * hidePlaybar slide the bar in and out, and an auto-hide timer is restarted whenever showPlaybar
 * reveals the bar.
 */
package com.zalvomex.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.user.LocalUser;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Constants.RemoteButtons;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.Date;
import java.util.List;

/**
 * The layouts share one seekbar, video_timeshift_seekbar, so its max and progress carry over
 * between modes unless a populate method or setSeekbarMax resets them.
 */
public class PlaybarFragment extends BackHandledFragment {

    private RelativeLayout playbar_main_wrapper, playbar_live_wrapper, playbar_tvprogram_wrapper, playbar_program_1_wrapper, playbar_vod_wrapper;
    private ImageView playbar_channel_logo, playbar_icon_play_pause_middle, playbar_icon_play_pause, playbar_icon_timeshift, playbar_icon_toTvList,
            playbar_icon_lock, playbar_icon_hd, playbar_icon_cast, playbar_timeshift_image, playbar_timeshift_rewind_icon, playbar_timeshift_ff_icon,
            user_video_playbar_channel_logo, user_video_playbar_icon_cast, user_video_playbar_icon_play_pause_middle, vod_playbar_icon_play_pause_middle, vod_playbar_icon_cast;
    private TextView playbar_channel_number, playbar_channel_name, playbar_program_1, playbar_program_1_time, playbar_delay_textview,
            playbar_program_2, playbar_program_2_time, playbar_program_3_time, playbar_program_3, playbar_timeshift_time_textview,
            playbar_timeshift_speed_rewind, playbar_timeshift_speed_fast_forward, playbar_delay_textview_invisible_playbar, user_video_playbar_channel_number,
            user_video_playbar_channel_name, user_video_playbar_program_title, user_video_playbar_program_recorded_date, playbar_user_video_time_textview,
            user_video_playbar_program_duration, vod_playbar_vodTitle, vod_playbar_vodGenre, vod_playbar_director, vod_playbar_actors, playbar_vod_time_textview;
    private SeekBar video_timeshift_seekbar;
    /**
     * The host activity registers this fragment as its back-press target while the bar is visible,
     * and clears it when the bar hides.
     */
    protected BackHandledFragment.BackHandlerInterface backHandlerInterface;
    private HidePlaybarInterface hidePlaybarInterface;
    private SeekBarEventsInterface seekBarEventsInterface;
    private Animation animation;
    /**
     * timeshiftHandler is created with the fragment and runs updateSeekbarTimeTask.
     * hidePlaybarHandler is created lazily by hidePlaybarAfterSeconds and is replaced on each
     * call.
     */
    private Handler timeshiftHandler = new Handler(), hidePlaybarHandler;
    /**
     * prevPlaybarPosition is written only by startTimeshift and read only by stopTimeshift, so it
     * is null until the first startTimeshift call.
     */
    private Positions playbarPosition = Positions.LIVE, prevPlaybarPosition;
    /**
     * remoteKeyValue is the signed seekbar step per timeshift tick: -5 after rewind and 5 after
     * fast-forward. timeshiftSpeed is the delay in milliseconds between ticks, where a smaller
     * delay means a faster scan.
     */
    private int remoteKeyValue = -5, timeshiftSpeed = 20;
    private View playbar_localUserColor;
    private LinearLayout playbar_timeshift_wrapper;
    private View playbar_tvProgramDuration;
    private Channel activeChannel;
    private String activeProgramTitle;
    private String channelName;
    /**
     * setPlay is true when the live play/pause icon shows the play drawable, which means the
     * stream is paused. populatePlaybar reapplies it through setSmallIconsForChannel.
     */
    private boolean setPlay;

    /**
     * Only LIVE and TIMESHIFT get the wall-clock and delay labels and the onSeekingStoppedInLive
     * callback. PAUSE, VOD and TVPROGRAM all fall into the other branches.
     */
    private enum Positions {
        LIVE, TIMESHIFT, VOD, TVPROGRAM, PAUSE
    }

    /**
     * The host receives seek events both from finger drags and from the end of a key-driven
     * timeshift scan. Every call site shown passes false as isInLive.
     */
    public interface SeekBarEventsInterface {
        void onSeekingStarted();

        void onSeekingStopped(int seekTime);

        void onSeekingStoppedInLive(int seekTime, boolean isInLive);
    }

    /**
     * Creates the fragment with no arguments. All content arrives later through the populate
     * methods.
     */
    public static PlaybarFragment newInstance() {
        return new PlaybarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs before super.onCreate. It can use getActivity here because the fragment is
        // already attached by then, and an activity missing any of the three interfaces fails with
        // a ClassCastException.
        this.init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        backHandlerInterface = (BackHandlerInterface) getActivity();
        seekBarEventsInterface = (SeekBarEventsInterface) getActivity();
        hidePlaybarInterface = (HidePlaybarInterface) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_playbar, container, false);

        // Views must be bound before setSeekbarListener and before any populate or show call,
        // since those dereference the fields without null checks.
        this.initViews(view);
        this.setSeekbarListener();

        return view;
    }

    /**
     * Init all views
     */
    private void initViews(View view) {
        // playbar_main_wrapper is the outer view that is slid in and out. The three mode wrappers
        // inside it are toggled by setCurrentPlaybarVisibility.
        playbar_main_wrapper = (RelativeLayout) view.findViewById(R.id.playbar_main_wrapper);
        playbar_delay_textview = (TextView) view.findViewById(R.id.playbar_delay_textview);
        playbar_delay_textview_invisible_playbar = (TextView) view.findViewById(R.id.playbar_delay_textview_invisible_playbar);
        playbar_channel_number = (TextView) view.findViewById(R.id.playbar_channel_number);
        playbar_channel_name = (TextView) view.findViewById(R.id.playbar_channel_name);
        playbar_channel_logo = (ImageView) view.findViewById(R.id.playbar_channel_logo);
        playbar_program_1 = (TextView) view.findViewById(R.id.playbar_program_1);
        playbar_program_1_time = (TextView) view.findViewById(R.id.playbar_program_1_time);
        playbar_tvProgramDuration = view.findViewById(R.id.playbar_tvProgramDuration);
        playbar_program_1_wrapper = (RelativeLayout) view.findViewById(R.id.playbar_program_1_wrapper);
        playbar_program_2 = (TextView) view.findViewById(R.id.playbar_program_2);
        playbar_program_2_time = (TextView) view.findViewById(R.id.playbar_program_2_time);
        playbar_program_3_time = (TextView) view.findViewById(R.id.playbar_program_3_time);
        playbar_program_3 = (TextView) view.findViewById(R.id.playbar_program_3);
        playbar_icon_play_pause_middle = (ImageView) view.findViewById(R.id.playbar_icon_play_pause_middle);
        playbar_icon_play_pause = (ImageView) view.findViewById(R.id.playbar_icon_play_pause);
        playbar_icon_timeshift = (ImageView) view.findViewById(R.id.playbar_icon_timeshift);
        playbar_icon_toTvList = (ImageView) view.findViewById(R.id.playbar_icon_toTvList);
        playbar_icon_lock = (ImageView) view.findViewById(R.id.playbar_icon_lock);
        playbar_icon_hd = (ImageView) view.findViewById(R.id.playbar_icon_hd);
        playbar_icon_cast = (ImageView) view.findViewById(R.id.playbar_icon_cast);
        playbar_localUserColor = view.findViewById(R.id.playbar_localUserColor);

        playbar_live_wrapper = (RelativeLayout) view.findViewById(R.id.playbar_live_wrapper);
        playbar_timeshift_wrapper = (LinearLayout) view.findViewById(R.id.playbar_timeshift_wrapper);
        playbar_timeshift_time_textview = (TextView) view.findViewById(R.id.playbar_timeshift_time_textview);
        playbar_timeshift_speed_rewind = (TextView) view.findViewById(R.id.playbar_timeshift_speed_rewind);
        playbar_timeshift_speed_fast_forward = (TextView) view.findViewById(R.id.playbar_timeshift_speed_fast_forward);
        playbar_timeshift_rewind_icon = (ImageView) view.findViewById(R.id.playbar_timeshift_rewind_icon);
        playbar_timeshift_ff_icon = (ImageView) view.findViewById(R.id.playbar_timeshift_ff_icon);

        playbar_tvprogram_wrapper = (RelativeLayout) view.findViewById(R.id.playbar_tvprogram_wrapper);
        video_timeshift_seekbar = (SeekBar) view.findViewById(R.id.video_timeshift_seekbar);
        user_video_playbar_channel_number = (TextView) view.findViewById(R.id.user_video_playbar_channel_number);
        user_video_playbar_channel_name = (TextView) view.findViewById(R.id.user_video_playbar_channel_name);
        user_video_playbar_channel_logo = (ImageView) view.findViewById(R.id.user_video_playbar_channel_logo);
        user_video_playbar_program_title = (TextView) view.findViewById(R.id.user_video_playbar_program_title);
        user_video_playbar_program_recorded_date = (TextView) view.findViewById(R.id.user_video_playbar_program_recorded_date);
        user_video_playbar_program_duration = (TextView) view.findViewById(R.id.user_video_playbar_program_duration);
        user_video_playbar_icon_play_pause_middle = (ImageView) view.findViewById(R.id.user_video_playbar_icon_play_pause_middle);
        user_video_playbar_icon_cast = (ImageView) view.findViewById(R.id.user_video_playbar_icon_cast);
        playbar_user_video_time_textview = (TextView) view.findViewById(R.id.playbar_user_video_time_textview);

        playbar_vod_wrapper = (RelativeLayout) view.findViewById(R.id.playbar_vod_wrapper);
        vod_playbar_vodTitle = (TextView) view.findViewById(R.id.vod_playbar_vodTitle);
        vod_playbar_actors = (TextView) view.findViewById(R.id.vod_playbar_actors);
        vod_playbar_director = (TextView) view.findViewById(R.id.vod_playbar_director);
        vod_playbar_vodGenre = (TextView) view.findViewById(R.id.vod_playbar_vodGenre);
        vod_playbar_icon_play_pause_middle = (ImageView) view.findViewById(R.id.vod_playbar_icon_play_pause_middle);
        playbar_vod_time_textview = (TextView) view.findViewById(R.id.playbar_vod_time_textview);
        vod_playbar_icon_cast = (ImageView) view.findViewById(R.id.vod_playbar_icon_cast);
    }

    //************  LIVE PLAYBAR    ***********//

    /**
     * Populate video playbar view with data
     *
     * @param activeChannel
     * @param channelName
     */
    public void populatePlaybar(Channel activeChannel, String channelName, FullscreenActivity.PlayerPositions screenPosition) {
        // Fills the live layout for a channel. screenPosition chooses between resetting the
        // seekbar to the live edge (LIVE and others) and leaving the current seek position
        // untouched (LIVE_TIMESHIFT and LIVE_PAUSE). Any exception inside falls back to showing
        // the channel name in all three program rows.
        Logger.log("populatePlaybar playerPosition " + screenPosition);
        // The EPG query runs before the try block, so an exception here is not caught by the
        // fallback below.
        List<TvProgram> programs = AppController.getInstance().getEpgDatabaseHelper().getPlaybarElementForChannel(activeChannel);
        this.activeChannel = activeChannel;

        try {
            this.setCurrentPlaybarVisibility(playbar_live_wrapper);

            // Only LIVE and LIVE_PAUSE change setPlay. Other positions keep the icon state from
            // the previous call.
            if (screenPosition == FullscreenActivity.PlayerPositions.LIVE) {
                this.setPlay = false;
            } else if (screenPosition == FullscreenActivity.PlayerPositions.LIVE_PAUSE) {
                this.setPlay = true;
            }
            // This must follow the setPlay assignment above, because it redraws the middle icon
            // from that flag.
            setSmallIconsForChannel(activeChannel);
            // The active local user's colour index is looked up in Constants.USER_COLORS and
            // parsed as a colour string.
            playbar_localUserColor.setBackgroundColor(Color.parseColor(Constants.USER_COLORS.get(SharedPreferencesHelper.getActiveLocalUserColor())));

            playbar_channel_number.setText(String.valueOf(activeChannel.channelPosition));
            playbar_channel_name.setText(channelName);

            // A blank or missing logo path clears the image. Otherwise Helper.imageExist returns a
            // local copy to load by URI, or null, in which case AppController loads the image from
            // logoLocation into the view.
            if (activeChannel.logoLocation != null && !activeChannel.logoLocation.trim().equals("")) {
                String imgExist = Helper.imageExist(this.getActivity(), activeChannel.logoLocation);
                if (imgExist != null) {
                    playbar_channel_logo.setVisibility(View.VISIBLE);
                    playbar_channel_logo.setImageURI(Uri.parse(imgExist));
                } else {
                    playbar_channel_logo.setVisibility(View.VISIBLE);
                    AppController.getInstance().populateImage(activeChannel.logoLocation, playbar_channel_logo);
                }
            } else {
                playbar_channel_logo.setImageBitmap(null);
            }

            // In timeshift or pause the seekbar keeps its max and progress, so the viewer stays at
            // the current delayed point when the bar is repopulated.
            if (screenPosition.equals(FullscreenActivity.PlayerPositions.LIVE_TIMESHIFT) || screenPosition.equals(FullscreenActivity.PlayerPositions.LIVE_PAUSE)) {
                if (screenPosition == FullscreenActivity.PlayerPositions.LIVE_TIMESHIFT) {
                    this.playbarPosition = Positions.TIMESHIFT;
                } else if (screenPosition == FullscreenActivity.PlayerPositions.LIVE_PAUSE) {
                    this.playbarPosition = Positions.PAUSE;
                }

            } else {
                // Setting progress equal to max places the thumb at the live edge, so the delay
                // label reads zero. For example, dvrDuration 3600 gives max 3600 and progress
                // 3600.
                timeshiftSpeed = 20;
                Logger.log("populatePlaybar " + activeChannel.toString());
                if (activeChannel.timeShiftAvailability) {
                    Logger.log("populatePlaybar set max " + (int) activeChannel.dvrDuration);
                    video_timeshift_seekbar.setMax((int) activeChannel.dvrDuration);
                    video_timeshift_seekbar.setProgress((int) activeChannel.dvrDuration);
                    video_timeshift_seekbar.setEnabled(true);
                } else {
                    Logger.log("populatePlaybar set max 1");
                    // Without timeshift the seekbar is pinned at 1 of 1 and disabled. A nonzero
                    // max keeps the divisions in onProgressChanged valid.
                    video_timeshift_seekbar.setMax(1);
                    video_timeshift_seekbar.setProgress(1);
                    video_timeshift_seekbar.setEnabled(false);
                }
                this.playbarPosition = Positions.LIVE;

            }

            Logger.log("populatepopulate else " + programs.size());
            // Rows are filled only when the EPG returns exactly three programs, treated as
            // current, next and following. Any other count shows the uppercased channel name in
            // all three rows.
            if (programs.size() == 3) {
                final TvProgram tvProgram = programs.get(0);
                this.activeProgramTitle = tvProgram.title;
                playbar_program_1.setText(tvProgram.title);
                // A startDateTime of 0 marks a program without times, so the time text is cleared
                // and the elapsed-time bar is collapsed to zero width.
                if (tvProgram.startDateTime != 0) {
                    // Each row's time text is the start time and end time, each formatted by
                    // parseStartTimeHHmm, joined by a hyphen.
                    playbar_program_1_time.setText(DateTimeParser.parseStartTimeHHmm(tvProgram.startDateTime) + "-" + DateTimeParser.parseStartTimeHHmm(tvProgram.endDateTime));
                    this.calculateDuration(tvProgram);
                } else {
                    playbar_program_1_time.setText("");
                    playbar_tvProgramDuration.getLayoutParams().width = 0;
                }

                final TvProgram tvProgram2 = programs.get(1);
                playbar_program_2.setText(tvProgram2.title);
                if (tvProgram2.startDateTime != 0) {
                    playbar_program_2_time.setText(DateTimeParser.parseStartTimeHHmm(tvProgram2.startDateTime) + "-" + DateTimeParser.parseStartTimeHHmm(tvProgram2.endDateTime));
                } else {
                    playbar_program_2_time.setText("");
                }

                final TvProgram tvProgram3 = programs.get(2);
                playbar_program_3.setText(tvProgram3.title);
                if (tvProgram3.startDateTime != 0) {
                    playbar_program_3_time.setText(DateTimeParser.parseStartTimeHHmm(tvProgram3.startDateTime) + "-" + DateTimeParser.parseStartTimeHHmm(tvProgram3.endDateTime));
                } else {
                    playbar_program_3_time.setText("");
                }
            } else {
                Logger.log("populatepopulate  else");
                playbar_program_1.setText(activeChannel.channelName.toUpperCase());
                playbar_program_1_time.setText("");

                playbar_program_2.setText(activeChannel.channelName.toUpperCase());
                playbar_program_2_time.setText("");

                playbar_program_3.setText(activeChannel.channelName.toUpperCase());
                playbar_program_3_time.setText("");
            }
            Logger.log("populate Playbar end");
        } catch (Exception e) {
            // The fallback reuses activeChannel.channelName for all rows, so a null channel or
            // name here would throw out of the method.
            Logger.logError("ERROR ", e);

            playbar_program_1.setText(activeChannel.channelName.toUpperCase());
            playbar_program_1_time.setText("");

            playbar_program_2.setText(activeChannel.channelName.toUpperCase());
            playbar_program_2_time.setText("");

            playbar_program_3.setText(activeChannel.channelName.toUpperCase());
            playbar_program_3_time.setText("");
        }
    }

    /**
     * The seekbar and the live middle play/pause icon are enabled and shown together, because
     * pausing is offered only when seeking is possible.
     */
    public void enabelDisableSeekbar(boolean enabel) {
        video_timeshift_seekbar.setEnabled(enabel);
        if (enabel) {
            playbar_icon_play_pause_middle.setVisibility(View.VISIBLE);
        } else {
            playbar_icon_play_pause_middle.setVisibility(View.GONE);
        }
    }

    /**
     * Change channel position
     *
     * @param position
     */
    public void changeChannelPosition(int position) {
        // Updates only the number text, and leaves the rest of the live layout as it was.
        this.playbar_channel_number.setText(String.valueOf(position));
    }

    /**
     * Set small icons state for channel
     *
     * @param activeChannel
     */
    private void setSmallIconsForChannel(Channel activeChannel) {
        // Each icon below has a white drawable when the feature applies and a gray one when it
        // does not.
        setLivePlayIcon(setPlay);

        if (activeChannel.recordingAvailability) {
            playbar_icon_toTvList.setImageDrawable(getResources().getDrawable(R.drawable.ic_rec_white));
        } else {
            playbar_icon_toTvList.setImageDrawable(getResources().getDrawable(R.drawable.ic_rec_gray));
        }

        if (activeChannel.timeShiftAvailability) {
            playbar_icon_timeshift.setImageDrawable(getResources().getDrawable(R.drawable.ic_timeshift_white));
        } else {
            playbar_icon_timeshift.setImageDrawable(getResources().getDrawable(R.drawable.ic_timeshift_gray));
        }

        // The lock state is read from SharedPreferences by channel id, not from the Channel
        // object.
        if (SharedPreferencesHelper.isChannelLocked(activeChannel.channelId)) {
            playbar_icon_lock.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_white));
        } else {
            playbar_icon_lock.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_gray));
        }

        if (activeChannel.isHD) {
            playbar_icon_hd.setImageDrawable(getResources().getDrawable(R.drawable.ic_hd_white));
        } else {
            playbar_icon_hd.setImageDrawable(getResources().getDrawable(R.drawable.ic_hd_gray));
        }
        // The middle play/pause icon is shown only for channels with timeshift, which matches the
        // rule in enabelDisableSeekbar.
        if (activeChannel.timeShiftAvailability) {
            playbar_icon_play_pause_middle.setVisibility(View.VISIBLE);
        } else {
            playbar_icon_play_pause_middle.setVisibility(View.GONE);
        }
        if (SharedPreferencesHelper.getRegisterToGCM()) {
            playbar_icon_cast.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast_to_white));
        } else {
            playbar_icon_cast.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast_to_gray));
        }
    }

    /**
     * Set max width for duration bar in active program
     *
     * @param activeProgram
     */
    private void calculateDuration(TvProgram activeProgram) {
        // Sizes the progress strip under the current program as the share of the program already
        // elapsed. For example, start 20:00, end 21:00 and now 20:15 give 0.25, and a wrapper 800
        // px wide gives a 200 px strip.
        if (activeProgram != null) {
            Date startDate = new Date();
            long startTime = startDate.getTime();
            // The fraction is not clamped. A clock before the start or after the end gives a
            // negative value or a value above 1, and equal start and end times divide by zero in
            // float.
            float percentDuration = (float) (startTime - activeProgram.startDateTime) / (float) (activeProgram.endDateTime - activeProgram.startDateTime);
            Logger.log("calculateDuration " + playbar_program_1_wrapper.getWidth() + " * " + percentDuration + " = " + (float) playbar_program_1_wrapper.getWidth() * percentDuration);

            // A width of 0 means the wrapper has not been laid out yet, so the width is applied
            // later from a layout listener instead.
            if (playbar_program_1_wrapper.getWidth() != 0) {
                playbar_tvProgramDuration.getLayoutParams().width = (int) ((float) playbar_program_1_wrapper.getWidth() * percentDuration);
            } else {
                // percentDuration is captured when the listener is registered, so the strip
                // reflects the time of this call, not the time of the layout pass.
                playbar_program_1_wrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        Logger.log("onLayoutChange ");
                        // The listener waits for a layout pass in which the right edge actually
                        // moved, then removes itself so it applies the width only once.
                        if (right != oldRight) {
                            playbar_tvProgramDuration.getLayoutParams().width = (int) ((float) playbar_program_1_wrapper.getWidth() * percentDuration);
                            playbar_program_1_wrapper.removeOnLayoutChangeListener(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Share trough intent
     *
     * @param subject
     * @param text
     */
    private void share(String subject, String text) {
        // Builds a plain-text ACTION_SEND intent and opens the system chooser titled with
        // R.string.share. getActivity must be non-null when this runs.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        getActivity().startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    //************  END LIVE PLAYBAR    ***********//

    //************  USER VIDEO PLAYBAR    ***********//

    public void populatePlaybarTvProgram(String programTitle, long recordDate, Channel channel, String channelName, long programDuration) {
        // Switches to the recorded-video layout. A null channel leaves the number and logo from
        // whatever was shown before.
        this.setCurrentPlaybarVisibility(playbar_tvprogram_wrapper);
        Logger.log("channle" + channel);
        if (channel != null) {
            user_video_playbar_channel_number.setText(channel.channelPosition + ".");
            if (channel.logoLocation != null && !channel.logoLocation.trim().equals("")) {
                String imgExist = Helper.imageExist(this.getActivity(), channel.logoLocation);
                if (imgExist != null) {
                    user_video_playbar_channel_logo.setVisibility(View.VISIBLE);
                    user_video_playbar_channel_logo.setImageURI(Uri.parse(imgExist));
                } else {
                    user_video_playbar_channel_logo.setVisibility(View.VISIBLE);
                    AppController.getInstance().populateImage(channel.logoLocation, user_video_playbar_channel_logo);
                }
            } else {
                user_video_playbar_channel_logo.setImageBitmap(null);
            }

        }
        user_video_playbar_channel_name.setText(channelName);
        user_video_playbar_program_title.setText(programTitle);
        // The recorded-date line joins localized words with the date from parseStartTimeddMMyyyy
        // and the time from parseStartTimeHHmm, both taken from recordDate.
        user_video_playbar_program_recorded_date.setText(getResources().getString(R.string.my_videos_publishAt) + " " + DateTimeParser.parseStartTimeddMMyyyy(recordDate) + " " + getResources().getString(R.string.words_at) + " " +DateTimeParser.parseStartTimeHHmm(recordDate) + " " + getResources().getString(R.string.words_theHour));
        // A newly shown recording is treated as playing, so the pause drawable and the pause tag
        // are set together.
        user_video_playbar_icon_play_pause_middle.setImageDrawable(getResources().getDrawable(R.drawable.playbar_pause_btn));
        user_video_playbar_icon_play_pause_middle.setTag(getResources().getString(R.string.livestreamPauseTag));
        video_timeshift_seekbar.setEnabled(true);
        Logger.log("populatePlaybarTvProgram setMax" + (int) programDuration / 1000);
        // The cast binds before the division, so programDuration in milliseconds is narrowed to
        // int first, then converted to whole seconds as the seekbar max.
        video_timeshift_seekbar.setMax((int) programDuration / 1000);
        // Dividing and multiplying by 1000 drops the sub-second part before formatting. For
        // example, 5423700 ms becomes 5423000 ms.
        user_video_playbar_program_duration.setText(getResources().getString(R.string.words_duration) + " " + DateTimeParser.parseMilisecondsToTimeHHmmss((programDuration / 1000) * 1000));
        // TVPROGRAM routes seekbar releases to onSeekingStopped and shows plain elapsed time in
        // onProgressChanged.
        playbarPosition = Positions.TVPROGRAM;
    }

    //************  END USER VIDEO PLAYBAR    ***********//

    //************  VOD PLAYBAR    ***********//

    /**
     * Populate vod playbar with data
     *
     * @param videoOnDemand
     */
    public void populateVodPlaybar(VideoOnDemand videoOnDemand) {
        Logger.log("screenPosition ---vod---" + videoOnDemand.toString());
        // The layout switches and playbarPosition becomes VOD even when the info object is null.
        // In that case the texts, the icon and the seekbar enable state keep their previous
        // values.
        this.setCurrentPlaybarVisibility(playbar_vod_wrapper);

        if (videoOnDemand.videoOnDemandInfo != null ) {
            if (videoOnDemand.videoOnDemandInfo != null) {
                vod_playbar_vodTitle.setText(videoOnDemand.videoOnDemandInfo.title);

                // Each of the three description lines is shown only when it is non-null and
                // non-empty, and is set to GONE otherwise, so empty lines take no space.
                if (videoOnDemand.videoOnDemandInfo.shortDescription1 != null && !videoOnDemand.videoOnDemandInfo.shortDescription1.equals("")) {
                    vod_playbar_vodGenre.setText(videoOnDemand.videoOnDemandInfo.shortDescription1);
                    vod_playbar_vodGenre.setVisibility(View.VISIBLE);
                } else {
                    vod_playbar_vodGenre.setVisibility(View.GONE);
                }
                if (videoOnDemand.videoOnDemandInfo.shortDescription2 != null && !videoOnDemand.videoOnDemandInfo.shortDescription2.equals("")) {
                    vod_playbar_director.setText(videoOnDemand.videoOnDemandInfo.shortDescription2);
                    vod_playbar_director.setVisibility(View.VISIBLE);
                } else {
                    vod_playbar_director.setVisibility(View.GONE);
                }
                if (videoOnDemand.videoOnDemandInfo.shortDescription3 != null && !videoOnDemand.videoOnDemandInfo.shortDescription3.equals("")) {
                    vod_playbar_actors.setText(videoOnDemand.videoOnDemandInfo.shortDescription3);
                    vod_playbar_actors.setVisibility(View.VISIBLE);
                } else {
                    vod_playbar_actors.setVisibility(View.GONE);
                }
            }
            video_timeshift_seekbar.setEnabled(true);
            vod_playbar_icon_play_pause_middle.setImageDrawable(getResources().getDrawable(R.drawable.playbar_pause_btn));
            vod_playbar_icon_play_pause_middle.setTag(getResources().getString(R.string.livestreamPauseTag));
        }

        playbarPosition = Positions.VOD;
    }

    //************  END VOD PLAYBAR    ***********//

    /**
     * Set which layout is active
     *
     * @param activeLayout
     */
    private void setCurrentPlaybarVisibility(RelativeLayout activeLayout) {
        // Hiding all three before showing the chosen one leaves exactly one mode layout visible.
        playbar_live_wrapper.setVisibility(View.GONE);
        playbar_tvprogram_wrapper.setVisibility(View.GONE);
        playbar_vod_wrapper.setVisibility(View.GONE);
        activeLayout.setVisibility(View.VISIBLE);
    }

    //************  SHOW AND HIDE PLAYBAR    ***********//

    /**
     * Show playbar
     */
    public boolean showPlaybar() {
        // Returns true only when this call revealed the bar. A bar that is already visible, or a
        // view that does not exist yet, leaves everything unchanged.
        boolean shown = false;
        if (playbar_main_wrapper != null && playbar_main_wrapper.getVisibility() != View.VISIBLE) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
            playbar_main_wrapper.setAnimation(animation);
            playbar_main_wrapper.setVisibility(View.VISIBLE);
            // The delay label outside the bar is hidden while the bar, which holds its own delay
            // label, is on screen.
            playbar_delay_textview_invisible_playbar.setVisibility(View.INVISIBLE);
            // The value is used as the delay of postDelayed, so it is taken in milliseconds.
            hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
            // Registering this fragment lets the host route back presses to it while the bar is
            // visible.
            backHandlerInterface.setSelectedFragment(this);
            shown = true;
        }
        return shown;
    }

    public void hidePlaybarAfterSeconds(int delayMillis) {
        // Pending hides are cancelled first, so each call restarts the countdown instead of
        // stacking several hides.
        if (hidePlaybarHandler != null) {
            hidePlaybarHandler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the looper of the calling thread, so this must be called from a
        // thread with a looper, such as the UI thread.
        hidePlaybarHandler = new Handler();
        hidePlaybarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePlaybar();
            }
        }, delayMillis);
    }

    /**
     * Hide playbar
     */
    public boolean hidePlaybar() {
        boolean hidden = false;
        // Returns true only when this call started hiding the bar. A bar that is already hidden or
        // not created leaves everything unchanged.
        if (playbar_main_wrapper != null && playbar_main_wrapper.getVisibility() == View.VISIBLE) {
            Logger.log(" hidePlaybar ");
            // The hide animation runs through Animations.hideView, unlike the slide-in, which sets
            // the animation and visibility directly.
            Animations.hideView(getActivity(), playbar_main_wrapper, R.anim.slide_out_to_bottom);
            backHandlerInterface.setSelectedFragment(null);
            hidePlaybarInterface.onPlaybarHide();
            // The outside copy of the delay label takes over when the bar hides, so an active
            // timeshift delay stays visible.
            if (playbar_delay_textview.getVisibility() == View.VISIBLE) {
                playbar_delay_textview_invisible_playbar.setVisibility(View.VISIBLE);
            } else {
                playbar_delay_textview_invisible_playbar.setVisibility(View.INVISIBLE);
            }
            hidden = true;
        }
        return hidden;
    }

    public void stopHidingTimer() {
        // Only cancels the pending auto-hide. The bar stays visible until hidePlaybar runs or a
        // later call restarts the timer.
        if (hidePlaybarHandler != null) {
            Logger.log("stopHidingTimer hidePlaybarHandler ");
            hidePlaybarHandler.removeCallbacksAndMessages(null);
        }
    }

    //************  END SHOW AND HIDE PLAYBAR    ***********//

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the host.
        Logger.log("onBackPressed PLAYBAR ");
        return false;
    }

    @Override
    public void onDestroy() {
        // Pending timeshift ticks are removed inside the same check, so they are cleared here only
        // after the hide handler has been created by a show or an auto-hide call.
        if (hidePlaybarHandler != null) {
            hidePlaybarHandler.removeCallbacksAndMessages(null);
            timeshiftHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void changeLocalUser(LocalUser localUser) {
        // A null user is ignored. Otherwise the user's colour index is looked up in USER_COLORS,
        // as in populatePlaybar.
        if (localUser != null) {
            playbar_localUserColor.setBackgroundColor(Color.parseColor(Constants.USER_COLORS.get(localUser.color)));
        }
    }

    //************  SEEKBAR METHODS    ***********//

    /**
     * Set max for seekbar
     *
     * @param activeProgramEndTime
     */
    public void setSeekbarMax(int activeProgramEndTime) {
        // The input is in milliseconds. Errors such as getResources failing on a detached fragment
        // are logged and swallowed, and the max may already be set by then.
        try {
            Logger.log("setSeekbarMax setMax" + activeProgramEndTime / 1000);
            // Integer division truncates to whole seconds, so 90999 ms gives a max of 90.
            video_timeshift_seekbar.setMax(activeProgramEndTime / 1000);
            user_video_playbar_program_duration.setText(getResources().getString(R.string.words_duration) + " " + DateTimeParser.parseMilisecondsToTimeHHmmss((activeProgramEndTime / 1000) * 1000));
        } catch (Exception e) {
            Logger.logError("setSeekbarMax", e);
        }
    }

    /**
     * Update seekbar progress
     *
     * @param progress
     */
    public void setSeekbarProgress(int progress) {
        // Programmatic progress still fires onProgressChanged, with fromUser false, so the time
        // labels follow.
        video_timeshift_seekbar.setProgress(progress);
    }

    public int decreaseSeekbarProgress() {
        // SeekBar clamps progress to the range 0 to max, so at 0 this returns 0. The return value
        // is read after clamping.
        video_timeshift_seekbar.setProgress(video_timeshift_seekbar.getProgress() - 1);
        return video_timeshift_seekbar.getProgress();
    }

    public void setSeekbarListener() {
        // One listener serves all three layouts and branches on playbarPosition, because the
        // seekbar is shared.
        video_timeshift_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.log("onProgressChanged" + String.valueOf(playbarPosition));
                // The max check guards the label-position division below against a zero max.
                if ((playbarPosition == Positions.LIVE || playbarPosition == Positions.TIMESHIFT) && video_timeshift_seekbar.getMax() != 0) {
                    if (playbar_live_wrapper.getVisibility() == View.VISIBLE) {
                        // With the live layout visible, the label shows the wall-clock time being
                        // watched: now minus (max - progress + remoteKeyValue) seconds. For
                        // example, max 3600, progress 3000 and step -5 place the label 595 s
                        // before now.
                        playbar_timeshift_time_textview.setText(DateTimeParser.parseStartTimeHHmmss(new Date().getTime() - ((video_timeshift_seekbar.getMax() - video_timeshift_seekbar.getProgress() + remoteKeyValue) * 1000)));
                    } else {
                        // timeToShow reduces to progress * 1000, so the label shows the elapsed
                        // seconds as HHmmss. For example, progress 90 formats 90000 ms.
                        int maxOffsetInMilis = seekBar.getMax() * 1000;
                        int progressOffsetInMilis = progress * 1000;
                        int timeToShow = maxOffsetInMilis - (maxOffsetInMilis - progressOffsetInMilis);
                        String timeToShowInHhmmss = DateTimeParser.parseMilisecondsToTimeHHmmss(timeToShow);
                        playbar_timeshift_time_textview.setText(timeToShowInHhmmss);
                    }

                    // Maps progress to a pixel x within the seekbar's bounds. For example, left 0,
                    // right 1000, progress 3000 and max 3600 give 833.
                    int seek_label_pos = ((video_timeshift_seekbar.getRight() - video_timeshift_seekbar.getLeft()) * video_timeshift_seekbar.getProgress()) / video_timeshift_seekbar.getMax() + video_timeshift_seekbar.getLeft();
                    Logger.log("delay remoteKeyValue" + remoteKeyValue);
                    // The delay is the distance from the live edge: (max - progress) seconds,
                    // shown with a leading minus in both the inside and the outside delay labels.
                    String timeToShowInHhmmss = DateTimeParser.parseMilisecondsToTimeHHmmss((video_timeshift_seekbar.getMax() - video_timeshift_seekbar.getProgress()) * 1000);
                    playbar_delay_textview.setText("-" + timeToShowInHhmmss);
                    playbar_delay_textview_invisible_playbar.setText("-" + timeToShowInHhmmss);

                    // The time bubble is centred on the thumb but clamped 10 px inside each edge.
                    // With right 1000 and width 200, positions above 890 pin x to 790, positions
                    // below 110 pin x to 10, and 833 gives x 733.
                    if (seek_label_pos > video_timeshift_seekbar.getRight() - playbar_timeshift_wrapper.getWidth() / 2 - 10) {
                        playbar_timeshift_wrapper.setX(video_timeshift_seekbar.getRight() - playbar_timeshift_wrapper.getWidth() - 10);
                    } else if (seek_label_pos < playbar_timeshift_wrapper.getWidth() / 2 + 10) {
                        playbar_timeshift_wrapper.setX(10);
                    } else {
                        playbar_timeshift_wrapper.setX(seek_label_pos - playbar_timeshift_wrapper.getWidth() / 2);
                    }
                }

                // This block runs in every mode, so the recorded-video and VOD time labels update
                // even while the live layout is shown.
                try {
                    int maxOffsetInMilis = seekBar.getMax() * 1000;
                    int progressOffsetInMilis = progress * 1000;
                    int timeToShow = maxOffsetInMilis - (maxOffsetInMilis - progressOffsetInMilis);
                    String timeToShowInHhmmss = DateTimeParser.parseMilisecondsToTimeHHmmss(timeToShow);

                    playbar_user_video_time_textview.setText(timeToShowInHhmmss);
                    playbar_vod_time_textview.setText(timeToShowInHhmmss);
                } catch (Exception e) {
                    Logger.logError("", e);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Drag start shows the timeshift bubble before notifying the host.
                showTimeshiftElements();
                seekBarEventsInterface.onSeekingStarted();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // PAUSE is not in this check, so a drag released while paused reports
                // onSeekingStopped instead of onSeekingStoppedInLive.
                if (playbarPosition == Positions.LIVE || playbarPosition == Positions.TIMESHIFT) {
                    seekBarEventsInterface.onSeekingStoppedInLive(seekBar.getProgress(), false);
                } else {
                    seekBarEventsInterface.onSeekingStopped(seekBar.getProgress());
                }
                // The bubble is hidden after the host has been told the final progress.
                hideTimeshiftElements();
            }
        });
    }

    //************  END SEEKBAR METHODS    ***********//

    //************  TIMESHIFT METHODS    ***********//

    public boolean startTimeshift(int keyCode) {
        // Pressing the key that matches the current direction cycles the speed. A press that
        // reverses direction resets to x2. The first rewind press from a fresh fragment matches
        // the initial -5, but changeTimeshiftSpeed outside TIMESHIFT also resets to x2.
        if (keyCode == RemoteButtons.FAST_FORWARD) {
            if (remoteKeyValue == 5) {
                this.changeTimeshiftSpeed();
            } else {
                timeshiftSpeed = 160; //x2 speed
                playbar_timeshift_speed_fast_forward.setText("x2");
                playbar_timeshift_speed_rewind.setText("x2");
            }
            // Any other keyCode leaves the direction and the speed unchanged, but the tick task
            // below is still restarted.
            remoteKeyValue = 5;
        } else if (keyCode == RemoteButtons.REWIND) {
            if (remoteKeyValue == -5) {
                this.changeTimeshiftSpeed();
            } else {
                timeshiftSpeed = 160; //x2 speed
                playbar_timeshift_speed_fast_forward.setText("x2");
                playbar_timeshift_speed_rewind.setText("x2");
            }
            remoteKeyValue = -5;
        }
        // Pending ticks are cleared before reposting, so repeated key presses never run two scan
        // loops at once.
        timeshiftHandler.removeCallbacksAndMessages(null);
        timeshiftHandler.postDelayed(updateSeekbarTimeTask, 0);
        Logger.log("TimeshiftSpeed " + timeshiftSpeed);
        showTimeshiftElements();
        boolean alreadyTimeshift = false;
        // prevPlaybarPosition stores the position before this call. After two presses it is
        // already TIMESHIFT, so stopTimeshift then restores TIMESHIFT.
        prevPlaybarPosition = playbarPosition;
        if (playbarPosition == Positions.TIMESHIFT) {
            alreadyTimeshift = true;
        }
        // Returns true when the scan was already running, which lets the caller tell a first press
        // from a speed change.
        playbarPosition = Positions.TIMESHIFT;
        return alreadyTimeshift;
    }

    private void showTimeshiftElements() {
        // The bubble and the delay label are forced visible only when entering from LIVE. In other
        // modes the bubble is shown here only on STB devices.
        if (playbarPosition == Positions.LIVE) {
            playbar_timeshift_wrapper.setVisibility(View.VISIBLE);
            playbar_delay_textview.setVisibility(View.VISIBLE);
        }
        playbar_timeshift_time_textview.setVisibility(View.VISIBLE);
        // Devices other than STB hide the speed indicators. The rewind speed is made INVISIBLE
        // rather than GONE, so it still takes up layout space. Putting the constant first in the
        // equals check makes a null device kind count as not STB.
        if (!"STB".equals(Helper.getDeviceKind(this.getActivity()))) {
            playbar_timeshift_ff_icon.setVisibility(View.GONE);
            playbar_timeshift_speed_fast_forward.setVisibility(View.GONE);
            playbar_timeshift_rewind_icon.setVisibility(View.GONE);
            playbar_timeshift_speed_rewind.setVisibility(View.INVISIBLE);
        } else {
            playbar_timeshift_wrapper.setVisibility(View.VISIBLE);
            // The sign of remoteKeyValue chooses which direction's icon and speed label is shown.
            if (remoteKeyValue < 0) {
                playbar_timeshift_ff_icon.setVisibility(View.GONE);
                playbar_timeshift_speed_fast_forward.setVisibility(View.GONE);
                playbar_timeshift_rewind_icon.setVisibility(View.VISIBLE);
                playbar_timeshift_speed_rewind.setVisibility(View.VISIBLE);
            } else {
                playbar_timeshift_rewind_icon.setVisibility(View.GONE);
                playbar_timeshift_speed_rewind.setVisibility(View.GONE);
                playbar_timeshift_ff_icon.setVisibility(View.VISIBLE);
                playbar_timeshift_speed_fast_forward.setVisibility(View.VISIBLE);
            }
            Logger.log("showTimeshiftElements " + timeshiftSpeed);
        }
    }

    private void hideTimeshiftElements() {
        Logger.log("hideTimeshiftElements");
        playbar_timeshift_wrapper.setVisibility(View.INVISIBLE);
    }

    private void changeTimeshiftSpeed() {
        // delay between seekbar steps in ms:
        //160 x2
        //80 x4
        //40 x8
        //20 x16
        if (playbarPosition == Positions.TIMESHIFT) {
            // The cycle 160, 80, 40, 20 and back to 160 applies only during an active scan.
            // Outside TIMESHIFT, the speed restarts at x2.
            if (timeshiftSpeed == 160) {
                timeshiftSpeed = 80;
                playbar_timeshift_speed_fast_forward.setText("x4");
                playbar_timeshift_speed_rewind.setText("x4");
            } else if (timeshiftSpeed == 80) {
                timeshiftSpeed = 40;
                playbar_timeshift_speed_fast_forward.setText("x8");
                playbar_timeshift_speed_rewind.setText("x8");
            } else if (timeshiftSpeed == 40) {
                timeshiftSpeed = 20;
                playbar_timeshift_speed_fast_forward.setText("x16");
                playbar_timeshift_speed_rewind.setText("x16");
            } else if (timeshiftSpeed == 20) {
                timeshiftSpeed = 160; //x2 speed
                playbar_timeshift_speed_fast_forward.setText("x2");
                playbar_timeshift_speed_rewind.setText("x2");
            }
        } else {
            timeshiftSpeed = 160; //x2 speed
            playbar_timeshift_speed_fast_forward.setText("x2");
            playbar_timeshift_speed_rewind.setText("x2");
        }

    }

    public void stopTimeshift() {
        // remoteKeyValue is kept, so the next press in the same direction cycles the speed only if
        // the restored position is TIMESHIFT.
        hideTimeshiftElements();
        timeshiftHandler.removeCallbacksAndMessages(null);
        // Resetting to 160 ms means the next scan starts at x2.
        timeshiftSpeed = 160; //x2 speed
        // Restores the position saved by the latest startTimeshift, which can be null if
        // startTimeshift never ran.
        playbarPosition = prevPlaybarPosition;
    }

    public void showDelayTextview() {
        playbar_delay_textview.setVisibility(View.VISIBLE);
    }


    public void hideDelayTextview() {
        // Hides both copies of the delay label, while showDelayTextview shows only the copy inside
        // the bar.
        playbar_delay_textview.setVisibility(View.INVISIBLE);
        playbar_delay_textview_invisible_playbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on timeshiftHandler, moves the seekbar by remoteKeyValue each tick, and reposts itself
     * while the bounds test holds.
     */
    private final Runnable updateSeekbarTimeTask = new Runnable() {
        public void run() {
            Logger.log("updateSeekbarTimeTask " + video_timeshift_seekbar.getMax() + " >= " + (video_timeshift_seekbar.getProgress() + remoteKeyValue));
            Logger.log("updateSeekbarTimeTask " + video_timeshift_seekbar.getProgress() + remoteKeyValue + " !=0 ");
            // A tick keeps running only while the next position stays within max, is above 0,
            // and max is positive. Example: max 3600, progress 3590, step 5 gives 3595, then
            // 3600, and both continue. At 3600 the next value, 3605, exceeds max, so the final
            // step is applied (SeekBar clamps it to 3600), the controls are hidden and the stop is
            // reported.
            if (video_timeshift_seekbar.getMax() >= video_timeshift_seekbar.getProgress() + remoteKeyValue && video_timeshift_seekbar.getProgress() + remoteKeyValue > 0 && video_timeshift_seekbar.getMax() > 0) {
                setSeekbarProgress(video_timeshift_seekbar.getProgress() + remoteKeyValue);
                // The delay is read on each repost, so a speed change from startTimeshift applies
                // from the next tick. At 160 ms per 5-step tick, the scan covers about 31 steps
                // per second.
                timeshiftHandler.postDelayed(this, timeshiftSpeed);
            } else {
                // The out-of-range step is still applied and clamped by SeekBar. For example,
                // rewinding from progress 3 with step -5 gives -2, which lands on 0. A next value
                // of exactly 0 also ends the scan, because the bounds test requires a value above
                // 0.
                setSeekbarProgress(video_timeshift_seekbar.getProgress() + remoteKeyValue);
                Logger.log("updateSeekbarTimeTask 2 " + video_timeshift_seekbar.getProgress());
                hideTimeshiftElements();
                // The scan is ended and the host is told the clamped final progress, using the
                // same callback split as a finger release.
                timeshiftHandler.removeCallbacksAndMessages(null);
                if (playbarPosition == Positions.LIVE || playbarPosition == Positions.TIMESHIFT) {
                    seekBarEventsInterface.onSeekingStoppedInLive(video_timeshift_seekbar.getProgress(), false);
                } else {
                    seekBarEventsInterface.onSeekingStopped(video_timeshift_seekbar.getProgress());
                }
            }

        }
    };

    public int getSeekbarProgress() {
        // The value is in the units last given to setMax. Recorded videos and setSeekbarMax use
        // seconds.
        return this.video_timeshift_seekbar.getProgress();
    }

    public int getSeekbarMax() {
        return this.video_timeshift_seekbar.getMax();
    }

    //************  END TIMESHIFT METHODS    ***********//
    public void setLivePlayIcon(boolean play) {
        Logger.log("setLivePlayIcon " + play);
        // Calls made before the views exist are ignored completely, including the setPlay update.
        if (playbar_icon_play_pause_middle != null) {
            if (play) {
                playbar_icon_play_pause_middle.setImageResource(R.drawable.playbar_play_btn);
            } else {
                playbar_icon_play_pause_middle.setImageResource(R.drawable.playbar_pause_btn);
            }
            // The flag is stored so that the next populatePlaybar redraws the same icon.
            this.setPlay = play;
        }
    }

    public void setUserVideoPlayIcon(boolean play) {
        // Only the drawable changes here. The tag set by populatePlaybarTvProgram is not updated.
        if (user_video_playbar_icon_play_pause_middle != null) {
            if (play) {
                user_video_playbar_icon_play_pause_middle.setImageResource(R.drawable.playbar_play_btn);
            } else {
                user_video_playbar_icon_play_pause_middle.setImageResource(R.drawable.playbar_pause_btn);
            }
        }
    }

    public void setVodPlayIcon(boolean play) {
        // Like the recorded-video variant, this swaps only the drawable and leaves the tag
        // unchanged.
        if (vod_playbar_icon_play_pause_middle != null) {
            if (play) {
                vod_playbar_icon_play_pause_middle.setImageResource(R.drawable.playbar_play_btn);
            } else {
                vod_playbar_icon_play_pause_middle.setImageResource(R.drawable.playbar_pause_btn);
            }
        }
    }

    //************  INTERFACES   ***********//

    public interface HidePlaybarInterface {
        /**
         * Called by hidePlaybar right after the hide animation starts and the back-press target is
         * cleared.
         */
        void onPlaybarHide();
    }
    //************  END INTERFACES   ***********//

}
