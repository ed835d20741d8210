package com.zalvomex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.splunk.mint.Mint;
import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.DebugInfo;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.Radio;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.reseller.Server;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.LocalUser;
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
import com.zalvomex.gcm.RegistrationIntentService;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Constants.RemoteButtons;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener,
		PlayingInterfaces.OnChanelPlusMinusClickListener, RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener, TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener, TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu, TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener,
		PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener, PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {

	/**
	 * Broadcast action equal to the literal "registrationComplete" that startApplication uses when
	 * it registers mRegistrationBroadcastReceiver with LocalBroadcastManager; the two strings must
	 * stay equal for that receiver to fire.
	 */
	public static final String REGISTRATION_COMPLETE = "registrationComplete";

	// top menu indexes
	public static int VOD_SETTINGS_POSITION;
	/**
	 * These static grid indexes, together with VOD_SETTINGS_POSITION, are read by the MOVIES,
	 * MY_VIDEOS, RADIO and EPG key handlers to select a top menu item; this class only reads them,
	 * so they hold 0 unless they are assigned from outside.
	 */
	public static int MY_VIDEOS_SETTINGS_POSITION;
	public static int RADIOS_SETTINGS_POSITION;
	public static int EPG_SETTINGS_POSITION;

	/**
	 * Shell command run by pingGoogleToCheckNetwork: one echo request (-c 1) that waits at most
	 * one second (-W 1). It is static and is reassigned after every ping, so consecutive checks
	 * alternate between two stream hosts.
	 */
	public static String pingCommand = "/system/bin/ping -c 1 -W 1 stream1.provider.example";

	/**
	 * Set true in onResume once init has run and false in onPause, so it tells whether this
	 * activity is between those two callbacks.
	 */
	public static boolean isActivityInForeground = false;

	/**
	 * Assigned to the current instance in init, giving a static handle through which the
	 * refreshEPG and reloadChannels callbacks reach whichever instance resumed last.
	 */
	public static RefreshEPGInterface refreshEPGInterface;

	/**
	 * Tells what the player is showing; handlers use it to decide how to treat playback events.
	 * LIVE is the initial position; the 3G confirmation treats it differently from every other
	 * value.
	 */
	public enum PlayerPositions {
		/**
		 * Handlers group these values: LIVE, LIVE_TIMESHIFT and PLAY_IN_TIMESHIFT count as live
		 * content; VOD, VOD_TRAILER, TVPROGRAM and USERVIDEO as seekable files. VOD_TIMESHIFT
		 * marks seeking inside a file, LIVE_PAUSE a paused live stream, and RADIO audio played by
		 * the separate MediaPlayer.
		 */
		LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT
	};

	/**
	 * Set true when startChannel begins and false when checkIfStreamIsActive sends its probe.
	 * playURLWithHeaders plays nothing while it is true, so a probe answer that arrives while a
	 * locked channel still waits for its PIN does not start a stream.
	 */
	private boolean changed;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Each dialog is kept so later code can check isShowing before creating a duplicate.
	 * startChannel also resets lockedChannelPinDialog to null, and null there means no PIN prompt
	 * exists for the current channel.
	 */
	private AlertDialog inactiveUserDialog, lockedChannelPinDialog, networkErrorDialog, wifiAndSTBDialog;

	/**
	 * Static, so it outlives a single instance in the same process; onPause stores it as the last
	 * played channel. For a locked channel it changes only after the right PIN is entered.
	 */
	private static Channel activeChannel;

	/**
	 * The single VideoView shared by every video path; each start path stops it before a new
	 * stream is probed.
	 */
	private VideoView player_video_view;
	/**
	 * Radio audio plays in its own MediaPlayer rather than the VideoView. It is stopped and
	 * released when checkIfStreamIsActive starts a video stream, before startRadio creates a new
	 * one, when the inactivity countdown ends and in onDestroy.
	 */
	private MediaPlayer radioMediaPlayer;

	/**
	 * Set to the outgoing activeChannel on every startChannel call; the SWAP keys jump back to it.
	 */
	private Channel previousChannel;
	/**
	 * Static current mode of the player; the start methods set it, and the key, seek, error and
	 * cast handlers branch on it.
	 */
	private static PlayerPositions playerPosition = PlayerPositions.LIVE;

	/**
	 * Mode held before entering LIVE_TIMESHIFT or VOD_TIMESHIFT. playOrPauseStream restores it
	 * after a file seek, and onSeekingStoppedInLive checks it for TVPROGRAM to continue with the
	 * next program instead of going live.
	 */
	private static PlayerPositions previousPlayerPosition = PlayerPositions.LIVE;

	/**
	 * Reseller settings loaded in init; prerolls, debug reporting and the splash image all come
	 * from it.
	 */
	private Reseller reseller;
	/**
	 * Stored account loaded in init; its inactiveTimeInMinutes sets the inactivity limit.
	 */
	private User user;

	private Timer checkPlayerTimer;
	/**
	 * Offset in milliseconds that onPrepared seeks to for non-live content before resetting it to
	 * 0; the push-message and cast paths carry it as seekbar progress times 1000.
	 */
	private Integer seekPosition;

	/**
	 * Cached channel list whose order defines next and previous channel; reloadChannels replaces
	 * it.
	 */
	private List<Channel> allChannels;

	private TopMenuFragment fragment_top_menu;

	private TopMenuSettingsFragment fragment_top_menu_settings;
	private TopMenuRadiosFragment fragment_top_menu_radios;
	private TopMenuEpgFragment fragment_top_menu_epg;

	private TopMenuShopFragment fragment_top_menu_shop;
	private TopMenuDvrFragment fragment_top_menu_dvr;
	private TopMenuHelpFragment fragment_top_menu_help;

	private ChannelNumberFragment fragment_channel_number;

	private PlaybarFragment fragment_playbar;

	private RightEpgFragment fragment_right_epg;

	private LeftMenuFragment fragment_left_menu;

	/**
	 * Built in init with this activity as listener; because the activity also implements
	 * OnDoubleTapListener, GestureDetector registers it for double taps as well.
	 */
	private GestureDetector gestureScanner;
	/**
	 * The index into allChannels used by next and previous channel.
	 */
	private int selectedChannelPositionInList;
	/**
	 * channelPosition of the channel being previewed in the playbar. Left and right on the playbar
	 * in LIVE change it without switching; OK starts that channel only when it differs from
	 * activeChannel, and onPlaybarHide resets it to the active one.
	 */
	private int activeChannelPositionInPlaybar;
	/**
	 * Name shown for activeChannel; the Cyrillic name is used when the selected language is MK,
	 * BG, RS or RU.
	 */
	private String activeChannelName;

	/**
	 * Fragment that last reported itself through setSelectedFragment. Back, swipe, key and
	 * auto-hide handling all pick their action from its type, and null means no panel has focus.
	 */
	private BackHandledFragment selectedFragment;

	private TvProgram activeTVProgram;
	private UserVideo activeUserVideo;
	private VideoOnDemand activeVod;

	private TopMenuUserVideosFragment fragment_top_menu_user_videos;
	private TopMenuVodsFragment fragment_top_menu_vods;

	private String selectedLang;

	/**
	 * Runs updateSeekbarTimeTask or updateSeekbarPausedLiveTimeTask. Every caller clears it with
	 * removeCallbacksAndMessages(null) before posting, so at most one seekbar loop is scheduled at
	 * a time.
	 */
	private final Handler seekbarHandler = new Handler();

	private final Handler startStreamHandler = new Handler();

	/**
	 * Polls for connectivity on an STB that resumes without internet; it is created only on that
	 * path.
	 */
	private Handler startApplicationHandler;
	/**
	 * Set by startApplication; onKeyDown ignores every key until it is true.
	 */
	private boolean applicationStarted = false;
	/**
	 * Epoch milliseconds set in init; playPreroll plays no ad until five minutes after it.
	 */
	private long applicationStartTime;

	/**
	 * Stored device record. deviceKind selects the STB startup, pinging, instruction and resume
	 * rules, and is sent with every stream URL.
	 */
	private UserDevice device;

	private ImageView splashImage;

	/**
	 * Debug log reader; showDebugInfo creates a new thread whenever the previous one has finished.
	 */
	private Thread debugThread;

	/**
	 * True when the latest pointer-down event had exactly two pointers; onFling then treats a
	 * horizontal fling as a channel change and clears the flag.
	 */
	private boolean isTwoFingers;

	private RelativeLayout debug_wrapper;
	private TextView statustext, abufrptext, vbufrptext, bufferleveltext, chunknumbertext, bubleveltext, bitratetext;
	/**
	 * Values parsed from logcat by the debug thread and copied into the debug text views on the UI
	 * thread. networkReceiver also writes status with the network type, so the overlay shows
	 * whichever value was written last.
	 */
	private String status = "", buflevel = "", bitrate = "", vbublevel = "", chunknumber = "", abufrp = "", vbufrp = "", freeram = "";
	/**
	 * Network type seen on the previous connectivity broadcast, one of "Wi-Fi", "3G" or
	 * "noNetwork". It is null until the first broadcast, which is only recorded.
	 */
	private String networkStatus;

	/**
	 * Number of token refreshes tried after 401 answers from the stream probe. playURLWithHeaders
	 * and playAds reset it to 0, and once it reaches 5 the user-not-active dialog is shown instead
	 * of another refresh.
	 */
	private int tokenProblemsCounter = 0;

	/**
	 * Loop condition of the debug thread; showDebugInfo sets it and back clears it when it hides
	 * the overlay.
	 */
	private boolean showDebugInfo = false;

	/**
	 * Chooses the repost interval of updateSeekbarPausedLiveTimeTask: 1000 ms when paused from
	 * LIVE, 965 ms when paused from PLAY_IN_TIMESHIFT.
	 */
	private boolean pausedFromLive;

	/**
	 * Epoch milliseconds of the last user action, such as a key press or touch; the inactivity
	 * check counts from it.
	 */
	private long lastUserActionTime;

	/**
	 * Cleared while a locked channel waits for its PIN, so the minute tick does not repopulate the
	 * playbar and right EPG. refreshEPG sets it again when the top EPG is not visible.
	 */
	private boolean toRefreshEPG = true;

	/**
	 * Epoch milliseconds of the last ping that completed or threw; it is only written in this
	 * class.
	 */
	private long lastPingTime = 0;

	/**
	 * Epoch milliseconds when live playback was paused, and 0 after a stream is handed to the
	 * player. On an STB, playOrPauseStream uses it to decide whether a resume needs a fresh
	 * timeshift request.
	 */
	private long pausedTime = 0;

	/**
	 * Inactivity limit in minutes. init replaces it with the user's inactiveTimeInMinutes and
	 * falls back to 120 when that is 0.
	 */
	private int inactiveUserTime = 120;

	private final Handler waitForNetworkHandler = new Handler();
	/**
	 * Drives the repeating ping started by startPingingOnInterval; onPause and the end of the
	 * inactivity countdown clear it.
	 */
	private final Handler pingingHandler = new Handler();
	/**
	 * Loading spinner. Stream starts show it; onPrepared, errors and dialog dismissals hide it.
	 */
	private ProgressBar player_video_view_progress_bar;

	/**
	 * Last logcat line read by the debug thread; it is a field rather than a local so the loop
	 * condition can assign it inside the anonymous thread.
	 */
	private String line;

	/**
	 * Consecutive failed pings. At 10 the network error dialog is shown; dismissing that dialog
	 * sets it to -2, so twelve more failures are needed before the dialog shows again, roughly 24
	 * seconds with the two-second timer.
	 */
	private int pingFailedCount = 0;

	/**
	 * Set when the network error dialog is shown; the next successful ping clears it and restarts
	 * playback.
	 */
	private boolean internetLost;

	/**
	 * Auto-hide timer for notifications; each new notification clears the old handler's callbacks
	 * and replaces it.
	 */
	private Handler hideNotificationHandler;

	private TextView notification_message;

	private LinearLayout notification_message_wrapper;

	/** Instructions fields */
	private RelativeLayout player_instructions_wrapper;

	private TextView player_instructions_text;

	private Button player_instructions_skip;

	private Button player_instructions_next;

	private Button player_instructions_dont_show_again;

	private ImageView player_instructions_left_image;

	/**
	 * Shown while a preroll plays and hidden at the start of every stream probe.
	 */
	private ImageView ads_icon;
	private ImageView radio_icon;

	/**
	 * Visible for timeshift, recorded programs and user videos; hidden for live, VOD, trailers and
	 * radio.
	 */
	private ImageView not_live_program_icon;

	/**
	 * Radio name and logo layer; only startRadio shows it, and every video start hides it.
	 */
	private LinearLayout radio_wrapper;

	private TextView radio_name;

	/**
	 * Random id appended to probe and playback URLs when the reseller has sendDebugInfo set; each
	 * DebugInfo report carries the id current at that moment.
	 */
	private String streamUUID = "";

	/**
	 * Polls the VideoView once a second: the seekbar maximum follows getDuration, and progress is
	 * the current position in whole seconds, e.g. 95500 ms becomes 95. The task stops rescheduling
	 * as soon as the playbar is detached or the duration is 0, and the next start, resume or seek
	 * restarts it.
	 */
	private final Runnable updateSeekbarTimeTask = new Runnable() {
		@Override
		public void run() {
			if (fragment_playbar != null && player_video_view != null && fragment_playbar.isAdded() && player_video_view.getDuration() != 0) {
				fragment_playbar.setSeekbarMax(player_video_view.getDuration());
				int mCurrentPosition = player_video_view.getCurrentPosition() / 1000;
				fragment_playbar.setSeekbarProgress(mCurrentPosition);
				seekbarHandler.postDelayed(this, 1000);
				Logger.log("seekbarHandler.postDelayed 8 ");
			}
		}
	};

	/**
	 * While live playback is paused, each tick calls decreaseSeekbarProgress.
	 * onSeekingStoppedInLive later turns the lowered progress into a timeshift offset of maximum
	 * minus progress, so a longer pause resumes further behind live.
	 */
	private final Runnable updateSeekbarPausedLiveTimeTask = new Runnable() {
		@Override
		public void run() {
			if (fragment_playbar != null && player_video_view != null && fragment_playbar.isAdded()) {
				if (pausedFromLive) {
					seekbarHandler.postDelayed(this, 1000);
				} else {
					seekbarHandler.postDelayed(this, 965);
				}

				fragment_playbar.decreaseSeekbarProgress();
			}
		}
	};

	// Digits and navigation keys keep the adult PIN dialog open, channel up/down switch channel
	DialogInterface.OnKeyListener dialogOnKeyAdultPinListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				Logger.log("onKeyDown dialogOnKeyListener " + keyCode);
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_CAPTIONS:
					break;
				// Channel up and down close the prompt and move to the neighbour in allChannels;
				// if that channel is locked too, startChannel opens a new prompt.
				case KeyEvent.KEYCODE_PAGE_UP:
					dialog.dismiss();
					startNextChannel();
					break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					dialog.dismiss();
					startPreviousChannel();
					break;
				// Any unlisted key, BACK included, closes the PIN prompt. Its dismiss listener
				// hides the spinner and turns EPG refresh back on, and the locked channel stays
				// unplayed.
				default:
					dialog.dismiss();
					break;
				}
			}
			// Returning false lets the dialog handle the key too, so digits and navigation keys
			// keep reaching the PIN field.
			return false;
		}
	};

	// Refreshes EPG, checks user inactivity and resyncs servers and channels on every time tick
	private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Logger.log("timeTICK lockedChannelPinDialog " + String.valueOf(lockedChannelPinDialog));
				if (activeChannel != null) {
					// The playbar and right EPG refresh only while watching live or live
					// timeshift, and only when startChannel created no PIN prompt for the current
					// channel.
					if (toRefreshEPG && (playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.LIVE) && lockedChannelPinDialog == null) {
						Logger.log("timeTICK fragment_playbar.populatePlaybar");
						fragment_playbar.populatePlaybar(activeChannel, activeChannelName, playerPosition);
						fragment_right_epg.populateRightEpg(activeChannel);
					}
					if (fragment_top_menu_epg != null) {
						fragment_top_menu_epg.setPopulateEpg(true);
					}
					Logger.log("lastUserActionTime " + lastUserActionTime);
					// The inactivity check runs once per tick: with inactiveUserTime 120 and a
					// last action at time T, the first tick after T plus 120 minutes opens the
					// dialog. lastUserActionTime is 0 only before init, and the check is skipped
					// then.
					if (lastUserActionTime != 0) {
						Logger.log("inactiveUserTime " + inactiveUserTime);
						if (new Date().getTime() > lastUserActionTime + DateTimeParser.minutes(inactiveUserTime)) {
							showInactiveUserDialog();
						}
					}
				}
				// Once five minutes have passed since the last sync, the active load balancer is
				// reset to the first stored server, which undoes any failover recorded by
				// startUrlFromStreamChecker. Nothing changes when the stored list is empty.
				if (SharedPreferencesHelper.getLastSyncTimeForLoadbalancer() + DateTimeParser.minutes(5) <= new Date().getTime()) {
					List<Server> allLoadbalancerServers = SharedPreferencesHelper.getLoadbalancerServers();
					if (allLoadbalancerServers != null && allLoadbalancerServers.size() > 0) {
						SharedPreferencesHelper.putActiveLoadbalancerServer(allLoadbalancerServers.get(0).getServerDns());
						SharedPreferencesHelper.putLastSyncTimeForLoadbalancer(new Date().getTime());
					}
				}
				// Servers and channels are refetched at most once an hour, and not while a PIN
				// prompt is showing.
				if (SharedPreferencesHelper.getLastSyncTymeForChannels() + DateTimeParser.hours(1) <= new Date().getTime() && (lockedChannelPinDialog == null || !lockedChannelPinDialog.isShowing())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							VolleyTasks.getServers(-1, FullscreenActivity.this);
							VolleyTasks.getChannelsForUser(-1, FullscreenActivity.this, false);
						}
					}).run();
				}
				// syncEverythingFromServer is called on every tick, whatever the checks above
				// decided; any exception in this handler is logged and that tick is dropped.
				VolleyTasks.syncEverythingFromServer(FullscreenActivity.this);
			} catch (Exception e) {
				Logger.logError("onReceive ", e);
			}
		}
	};

	// Digit keys close the dialog and start entering a channel number
	DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
		// Attached by showNetworkErrorDialog and showContentNotAvailableDialog. Page up and down
		// close the dialog and change channel, and every other key only closes it; returning false
		// lets the dialog handle the key afterwards as well.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				Logger.log("onKeyDown dialogOnKeyListener");
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(0);
					break;
				case KeyEvent.KEYCODE_1:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(1);
					break;
				case KeyEvent.KEYCODE_2:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(2);
					break;
				case KeyEvent.KEYCODE_3:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(3);
					break;
				case KeyEvent.KEYCODE_4:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(4);
					break;
				case KeyEvent.KEYCODE_5:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(5);
					break;
				case KeyEvent.KEYCODE_6:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(6);
					break;
				case KeyEvent.KEYCODE_7:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(7);
					break;
				case KeyEvent.KEYCODE_8:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(8);
					break;
				case KeyEvent.KEYCODE_9:
					dialog.dismiss();
					clearScreen();
					fragment_channel_number.appendChannelNumber(9);
					break;
				case KeyEvent.KEYCODE_PAGE_UP:
					dialog.dismiss();
					startNextChannel();
					break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					dialog.dismiss();
					startPreviousChannel();
					break;
				default:
					dialog.dismiss();
					break;
				}
			}
			return false;
		}
	};

	// Handles push messages: notifications, remote logout and remote playback
	private BroadcastReceiver gcmMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String code = intent.getStringExtra("gcmCode");
				String message = intent.getStringExtra("message");
				Logger.log("message gcmMessageReceiver " + message);
				Logger.log("code gcmMessageReceiver " + code);
				// gcmCode is compared with equals, so an intent without it throws and is caught
				// and logged below. Code 100 shows message as the sliding notification, 610 opens
				// login, clears the stored user and closes this activity, and 500 treats message
				// as a channel id; startChannel ignores a null channel, so an unknown id does
				// nothing.
				if (code.equals("100")) {
					showNotification(message);
				} else if (code.equals("610")) {
					Intent intentLogin = new Intent(FullscreenActivity.this, LoginActivity.class);
					intentLogin.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intentLogin);
					SharedPreferencesHelper.logoutUser(FullscreenActivity.this);
					finish();
				} else if (code.equals("500")) {
					startChannel(SharedPreferencesHelper.getChannelById(message));
				} else if (code.equals("501")) {
					playUserVideoFromGCM(intent.getStringExtra("userVideoId"), intent.getStringExtra("position"));
				} else if (code.equals("502")) {
					playVodFromGCM(intent.getStringExtra("vodId"), intent.getStringExtra("position"));
				} else if (code.equals("503")) {
					playTvProgramFromGCM(intent.getStringExtra("tvProgramId"), intent.getStringExtra("position"));
				} else if (code.equals("504")) {
					playVodTrailerFromGCM(intent.getStringExtra("vodId"), intent.getStringExtra("position"));
				} else if (code.equals("504")) {
					playVodTrailerFromGCM(intent.getStringExtra("vodId"), intent.getStringExtra("position"));
				}
			} catch (Exception e) {
				Logger.logError("gcmMessageReceiver ", e);
			}
		}
	};

    /**
     * Classifies the connection on every connectivity broadcast and reacts only to changes: moving
     * onto mobile data asks for confirmation before playing, and returning from no network closes
     * the error dialog. The result is written to both status and networkStatus.
     */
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
                        // getNetworkInfo returns null for a network type the device lacks, so the
                        // chained getState throws and the catch leaves that state and every later
                        // one null. For example, without mobile support the ethernet state is
                        // never read.
                        try {
                            wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

                            mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

                            ethState = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).getState();

                        } catch (Exception e) {

                        }


                        // Ethernet is checked first and, like Wi-Fi, is reported as "Wi-Fi";
                        // mobile counts only when neither of those is connected.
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

                        // On the first broadcast networkStatus is null, so the state is only
                        // recorded and no dialog appears.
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
                                    // Any change to a connected type closes a showing network
                                    // error dialog.
                                    if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                                        networkErrorDialog.dismiss();
                                    }
                                    // Moving onto mobile data from another state opens a
                                    // confirmation. Accepting restarts the live channel when in
                                    // LIVE and resumes the VideoView otherwise; declining finishes
                                    // the activity.
                                    if (status.equals("3G") && !networkStatus.equals("3G")) {
                                        final AlertDialog dialog = Alerts.showAreYouSureDialog(FullscreenActivity.this, getString(R.string.cellular_network_title),
                                                getString(R.string.cellular_network));
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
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

                        // Recorded on every broadcast, unchanged ones included, so the next
                        // broadcast compares against it.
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
     * The locale is applied before super.onCreate and setContentView so the layout inflates in the
     * saved language, "MK" when none is stored. The scaled theme for CRT output must likewise be
     * set before the content view to take effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Helper.changeLocale(this, AppController.getInstance().getAppSharedPreferences().getString("selectedLanguage",
                "MK"));
        super.onCreate(savedInstanceState);
        if (Helper.isOnCRT()) {
            setTheme(R.style.CustomThemeFullScreenScaled);

        }
        setContentView(R.layout.activity_fullscreen);
    }

    /**
     * Re-applies the locale, keeps the screen on and dims the system bars, then either redirects
     * to login or runs the whole start sequence. init rebinds views and reloads cached data on
     * every resume.
     */
    @Override
    protected void onResume() {
        Helper.changeLocale(this, AppController.getInstance().getAppSharedPreferences().getString("selectedLanguage",
                "MK"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Without a stored user the activity opens login, clears the session and finishes;
        // super.onResume is still called before returning because Activity requires that call.
        if(SharedPreferencesHelper.getUser() == null){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            SharedPreferencesHelper.logoutUser(this);
            finish();
            super.onResume();
            return;
        }

        init();
        isActivityInForeground = true;

        if (wifiAndSTBDialog != null) {
            if (wifiAndSTBDialog.isShowing()) {
                wifiAndSTBDialog.dismiss();
            }
        }
        // Registered on each resume that gets past the login check; onPause unregisters it.
        IntentFilter networkChangeIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkChangeIntent);
        // Periodic pinging every 2 seconds runs on STB, AndroidSmartTV and devices whose kind is
        // empty; other device kinds ping only after stream errors.
        if (device != null) {
            if (device.deviceKind.equals("STB") || device.deviceKind.equals("") || device.deviceKind.equals("AndroidSmartTV")) {
                startPingingOnInterval(2);
            }
        }
        // An STB without internet keeps the spinner and splash image up and polls every 500 ms.
        // When counter reaches 30, about 15 seconds in, the network error dialog is shown once,
        // and polling continues until a connection appears and startApplication runs.
        if (device != null && device.deviceKind.equals("STB")) {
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
                            startApplicationHandler.removeCallbacksAndMessages(null);
                        } else {
                            if (reseller != null && splashImage != null) {
                                if (splashImage.getVisibility() != View.VISIBLE) {
                                    AppController.getInstance().populateImage(reseller.splashScreenPath, splashImage);
                                    splashImage.setVisibility(View.VISIBLE);
                                }
                            }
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

    /**
     * Completes startup once a connection exists, or straight away on devices that are not STBs.
     * Content starts only when the VideoView is not already playing, so resuming while a stream
     * still plays keeps it. The time-tick and push receivers and the instructions are set up here,
     * so on an STB they become active only once the network is up.
     */
    private void startApplication() {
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
                // registerForGCM has to run before the LocalBroadcastManager registration below,
                // because it creates mRegistrationBroadcastReceiver; once getRegisterToGCM reports
                // true the call is skipped.
                if (!SharedPreferencesHelper.getRegisterToGCM())
                    registerForGCM();
                SharedPreferencesHelper.putIsLogged(true);
                LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                        new IntentFilter("registrationComplete"));
                // An intent launched from a push message carries startedFromGCM with the content
                // id and startedFromGCMType with its kind; without the id the last played channel
                // starts.
                String gcmPlayType = getIntent().getStringExtra("startedFromGCMType");
                String dataId = getIntent().getStringExtra("startedFromGCM");
                Logger.log("fromGCMId gcmPlayType" + gcmPlayType);
                Logger.log("fromGCMId dataId" + dataId);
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
        // On an STB that Helper.isOnWifiAndSTB reports as using Wi-Fi, a warning offers to
        // continue, to exit, or to open the system settings; the settings button leaves the dialog
        // open.
        if (Helper.isOnWifiAndSTB(this, user, device)) {
            if (!(wifiAndSTBDialog != null && wifiAndSTBDialog.isShowing())) {
                wifiAndSTBDialog = Alerts.showSTBWifiDialog(this);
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
                        FullscreenActivity.this.finish();
                    }
                });
                wifiAndSTBDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FullscreenActivity.this.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                    }
                });
                wifiAndSTBDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            }
        }
    }

    /**
     * Runs one ping at once and then every seconds times 1000 ms, e.g. 2 gives 2000 ms. fromTImer
     * is true, so a successful ping never shows the content-unavailable dialog. Each call starts
     * another chain, and removeCallbacksAndMessages on pingingHandler stops all of them.
     */
    private void startPingingOnInterval(final int seconds) {
        pingingHandler.postDelayed(new Runnable() {
            public void run() {
                pingGoogleToCheckNetwork(playerPosition, true);
                pingingHandler.postDelayed(this, seconds * 1000/*milliseconds*/);
            }
        }, 0);
    }

    /**
     * Dispatches on the push type string. A channel id that is no longer stored falls back to the
     * last played channel; the other types read their id and position from this activity's intent,
     * and an unrecognised type starts nothing.
     */
    private void startFromGCM(String dataId, String gcmPlayType) {
        if (gcmPlayType.equals("startedFromGCMChannel")) {
            Channel channel = SharedPreferencesHelper.getChannelById(dataId);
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

    /**
     * Looks the user video up in stored data and plays it from position, a decimal millisecond
     * string parsed with Integer.valueOf. The channel named by its store record supplies the
     * playbar name and the EPG; an unknown id does nothing.
     */
    private void playUserVideoFromGCM(String userVideoId, String position) {
        UserVideo userVideo = SharedPreferencesHelper.getUserVideoById(userVideoId);
        if (userVideo != null) {
            activeUserVideo = userVideo;
            Channel c = SharedPreferencesHelper.getChannelById(activeUserVideo.userVideoStore.channelId);
            startUserVideo(userVideo, Integer.valueOf(position), c);

        }
    }

    /**
     * Same pattern for a VOD: unknown ids are ignored, and position is parsed as the millisecond
     * offset to seek to once the stream is prepared.
     */
    private void playVodFromGCM(String vodId, String position) {
        VideoOnDemand vod = SharedPreferencesHelper.getVodById(vodId);
        if (vod != null) {
            activeVod = vod;
            startVod(vod, Integer.valueOf(position));
        }
    }

    /**
     * The program comes from the EPG database and plays on its own channel from the given
     * millisecond offset.
     */
    private void playTvProgramFromGCM(String tvProgramId, String position) {
        TvProgram tvProgram = AppController.getInstance().getEpgDatabaseHelper().getTvProgramById(tvProgramId);
        if (tvProgram != null) {
            activeTVProgram = tvProgram;
            startProgram(tvProgram, tvProgram.channel, Integer.valueOf(position));
        }
    }

    /**
     * Plays the trailer of a stored VOD from the pushed position; unknown ids are ignored.
     */
    private void playVodTrailerFromGCM(String vodId, String position) {
        VideoOnDemand vod = SharedPreferencesHelper.getVodById(vodId);
        if (vod != null) {
            activeVod = vod;
            startVodTrailer(vod, Integer.valueOf(position));
        }
    }

    /**
     * Binds views and fragments and reloads the cached channels, language, device, reseller and
     * user. It also resets lastUserActionTime and applicationStartTime, so every resume restarts
     * both the inactivity limit and the five-minute preroll grace period.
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
        lastUserActionTime = new Date().getTime();
        user = SharedPreferencesHelper.getUser();
        if (user != null)
            inactiveUserTime = user.inactiveTimeInMinutes;
        if (inactiveUserTime == 0)
            inactiveUserTime = 120;

        applicationStartTime = new Date().getTime();
        refreshEPGInterface = FullscreenActivity.this;
    }

    /**
     * Switches to a live channel: saves user-video progress, updates the playbar and list index,
     * and stops the current stream. It then either probes and plays the channel or, for a locked
     * channel, waits for the PIN. A null channel returns before anything changes.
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
            checkPreviousContent();
            previousChannel = activeChannel;

            // Relative stream path; checkIfStreamIsActive prefixes it with the load balancer host
            // and /zalvomex/v1/.
            final String url = "channels/" + channel.channelId + "/playlist.m3u8";

            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);

            activeChannelName = channel.channelName;
            if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU"))
                activeChannelName = channel.channelNameInCyrillic;
            Logger.log(" playerPosition = PlayerPositions.LIVE ");
            playerPosition = PlayerPositions.LIVE;
            // Keeps selectedChannelPositionInList in step with this channel, so next and previous
            // move on from here.
            findSelectedChannelPosition(channel);
            fragment_playbar.populatePlaybar(channel, activeChannelName, playerPosition);
            fragment_playbar.enabelDisableSeekbar(false);
            fragment_playbar.hideDelayTextview();
            activeChannelPositionInPlaybar = channel.channelPosition;
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);

            // The previous stream is stopped and hidden before the spinner shows, so nothing from
            // the old channel plays while the new one is probed or waits for its PIN.
            try {
                player_video_view.stopPlayback();
                player_video_view.setVideoURI(null);
            } catch (Exception e) {
                Logger.logError("player_video_view.stopPlayback(",e);
            }
            player_video_view.setVisibility(View.GONE);
            player_video_view_progress_bar.setVisibility(View.VISIBLE);

            Logger.log("startChannel called lockedChannelPinDialog  = null" + channel);
            // Reset for every channel; the minute tick and onPlaybarHide treat a non-null value as
            // a PIN prompt for the current channel.
            lockedChannelPinDialog = null;
            // For a locked channel activeChannel is not updated yet, so it keeps pointing to the
            // previous channel until the right PIN is entered; closing the prompt any other way
            // leaves nothing playing.
            if (SharedPreferencesHelper.getLockedChannels().contains(channel.channelId)) {
                Logger.log("getLockedChannels 1");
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
                        // The typed PIN is trimmed and compared with the account's userPin; a
                        // wrong PIN shows an alert and keeps the prompt open for another try.
                        if (alert_pin_edittext.getText().toString().trim().equals(SharedPreferencesHelper.getUser().userPin)) {
                            Logger.log("getLockedChannels 5 pins ok");
                            if (lockedChannelPinDialog != null) {
                                // The dismiss listener is removed first, so closing the prompt
                                // does not hide the spinner, which stays up while the unlocked
                                // stream is probed.
                                lockedChannelPinDialog.setOnDismissListener(null);
                                lockedChannelPinDialog.dismiss();
                            }
                            toRefreshEPG = true;
                            // Pending seekbar and start callbacks and any completion listener left
                            // by earlier content are dropped, so the end of a previous timeshift,
                            // trailer or program cannot act on the live stream.
                            seekbarHandler.removeCallbacksAndMessages(null);
                            startStreamHandler.removeCallbacksAndMessages(null);
                            Logger.log("playAds onCompletion null 2 ");
                            player_video_view.setOnCompletionListener(null);
                            checkIfStreamIsActive(-1, url, PlayerPositions.LIVE, true);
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
     * When leaving a user video, its current VideoView position is stored in watchedToPosition and
     * posted to the server.
     */
    private void checkPreviousContent() {
        if (playerPosition == PlayerPositions.USERVIDEO && activeUserVideo != null) {
            activeUserVideo.watchedToPosition = player_video_view.getCurrentPosition();
            VolleyTasks.sendPostToUpdateWatchedToPositionForUserVideos(-1, FullscreenActivity.this, activeUserVideo);
        }
    }

    /**
     * Plays the active channel a chosen distance behind live. With resume true the paused
     * VideoView simply continues; otherwise the offset is seekbar maximum minus progress in
     * seconds, written in milliseconds, e.g. maximum 3600 and progress 3300 give 300 seconds and
     * 300000 in the path. When that stream ends, the same path is requested again.
     */
    private void startChannelTimeshift(int progress, boolean resume) {
        try {

            if (activeChannel == null)
                return;
            not_live_program_icon.setVisibility(View.VISIBLE);
            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);
            fragment_playbar.setLivePlayIcon(false);
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
            seekbarHandler.removeCallbacksAndMessages(null);
            Logger.log("startChannel start resume " + resume);
            if (resume) {
                player_video_view.start();
            } else {
                final String url = "timeshift/channels/" + activeChannel.channelId + "/" + ((fragment_playbar.getSeekbarMax() - progress) * 1000) + "/0/playlist.m3u8";
                Logger.log("return " + (fragment_playbar.getSeekbarMax() - progress) + " seconds");
                Logger.log("playAds onCompletion 1 ");
                player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Logger.log("onCompletion Timeshift " + url);
                        checkIfStreamIsActive(-1, url, PlayerPositions.PLAY_IN_TIMESHIFT, true);
                    }
                });
                checkIfStreamIsActive(-1, url, PlayerPositions.PLAY_IN_TIMESHIFT, true);
            }
            playerPosition = PlayerPositions.PLAY_IN_TIMESHIFT;

        } catch (Exception ex) {
            Logger.logError("mediaplayer exc ", ex);
        }
    }

    /**
     * Plays a VOD trailer. When it ends, the top menu opens with the VOD submenu and the seekbar
     * loop stops; position becomes seekPosition, which onPrepared applies.
     */
    private void startVodTrailer(VideoOnDemand vod, int position) {
        try {

            not_live_program_icon.setVisibility(View.GONE);
            if (vod == null)
                return;

            final String url = "videosondemand/" + vod.vodId + "/trailer/playlist.m3u8";
            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);
            Logger.log("startVodTrailer start " + url);
            fragment_playbar.populateVodPlaybar(vod);
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
            fragment_playbar.hideDelayTextview();
            player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
                    fragment_top_menu_vods.show();
                    seekbarHandler.removeCallbacksAndMessages(null);
                }
            });
            checkIfStreamIsActive(-1, url, PlayerPositions.VOD_TRAILER, true);
            // Assigned after the probe is queued; onPrepared can only run after the asynchronous
            // probe answers, so it still sees this value.
            seekPosition = position;
            playerPosition = PlayerPositions.VOD_TRAILER;

            seekbarHandler.removeCallbacksAndMessages(null);
            seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
            Logger.log("seekbarHandler.postDelayed 1 ");
            Logger.log("playAds onCompletion 2 ");
            activeVod = vod;

        } catch (Exception ex) {
            Logger.logError("mediaplayer exc ", ex);
        }
    }

    /**
     * Plays a full VOD from position milliseconds; a null vod does nothing. The end of the video
     * is handled as for a trailer, by opening the top menu with the VOD submenu.
     */
    private void startVod(VideoOnDemand vod, Integer position) {
        try {
            not_live_program_icon.setVisibility(View.GONE);
            if (vod != null) {
                String url = "videosondemand/" + vod.vodId + "/playlist.m3u8";

                Logger.log("startVod start " + url);

                player_video_view.setBackgroundColor(Color.TRANSPARENT);
                radio_wrapper.setVisibility(View.GONE);

                fragment_playbar.populateVodPlaybar(vod);
                fragment_playbar.showPlaybar();
                fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
                fragment_playbar.hideDelayTextview();

                player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
                        fragment_top_menu_vods.show();
                        seekbarHandler.removeCallbacksAndMessages(null);
                    }
                });

                checkIfStreamIsActive(-1, url, PlayerPositions.VOD, true);
                this.seekPosition = position;
                this.playerPosition = PlayerPositions.VOD;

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

    /**
     * Plays a recorded TV program of channel from position milliseconds; when it ends,
     * startNextProgram continues with the following program or returns to live. The playbar
     * receives the program length as end minus start time, and activeChannel becomes the program's
     * channel.
     */
    private void startProgram(TvProgram tvProgram, Channel channel, int position) {
        try {
            not_live_program_icon.setVisibility(View.VISIBLE);
        if (tvProgram != null) {

            String url = "tvprograms/" + tvProgram.programId + "/playlist.m3u8";

            Logger.log("startProgram start " + url);

            player_video_view.setBackgroundColor(Color.TRANSPARENT);
            radio_wrapper.setVisibility(View.GONE);

            String channelName = channel.channelName;
            if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU")) {
                channelName = channel.channelNameInCyrillic;
            }

            player_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.log("onCompletion onCompletion 123");

                    // play the next program of this channel, or go back to the live channel
                    startNextProgram(activeChannel);

                }
            });


            checkIfStreamIsActive(-1, url, PlayerPositions.TVPROGRAM, true);
            this.seekPosition = position;
            playerPosition = PlayerPositions.TVPROGRAM;

            fragment_playbar.populatePlaybarTvProgram(tvProgram.title, tvProgram.startDateTime, channel, channelName, tvProgram.endDateTime - tvProgram.startDateTime);
            fragment_playbar.showPlaybar();
            fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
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
     * The following program plays only if it has already ended; one ending 30 minutes from now is
     * not complete yet, so live TV starts instead. The lookup is relative to activeTVProgram, and
     * finding no next program also means live.
     */
    private void startNextProgram(final Channel channel){
        TvProgram nextTvProgram = AppController.getInstance().getEpgDatabaseHelper().getNextTvProgramForChannel(activeTVProgram, channel.channelId);
        Logger.log("onCompletion onCompletion nextTvProgram " + nextTvProgram);
        if (nextTvProgram != null) {
            long currTime = new Date().getTime();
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
     * Plays a recorded user video from position milliseconds and shows it in the playbar like a
     * program of channel. A null channel throws when its name is read, the exception is logged and
     * nothing new starts.
     */
    private void startUserVideo(UserVideo userVideo, long position, Channel channel) {
        if (userVideo != null) {
            try {
                not_live_program_icon.setVisibility(View.VISIBLE);

                String url = "uservideostore/" + userVideo.userVideoStore.programId + "/playlist.m3u8";

                Logger.log("startUserVideo start " + url);

                player_video_view.setBackgroundColor(Color.TRANSPARENT);
                radio_wrapper.setVisibility(View.GONE);

                String channelName = channel.channelName;
                if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU")) {
                    channelName = channel.channelNameInCyrillic;
                }

                fragment_playbar.populatePlaybarTvProgram(userVideo.userVideoStore.title, userVideo.userVideoStore.startDateTime, channel, channelName, userVideo.userVideoStore.endDateTime - userVideo.userVideoStore.startDateTime);
                fragment_playbar.showPlaybar();
                fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
                fragment_playbar.hideDelayTextview();

                checkIfStreamIsActive(-1, url, PlayerPositions.USERVIDEO, true);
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

    /**
     * Plays a radio stream in a fresh MediaPlayer after stopping the VideoView and releasing any
     * earlier radio player. prepareAsync returns at once; onPrepared later hides the spinner and
     * starts the audio, and a playback error triggers a ping check unless the network error dialog
     * is already showing.
     */
    private void startRadio(Radio radio) {
        if (radio != null) {
            try {
                player_video_view_progress_bar.setVisibility(View.VISIBLE);

                not_live_program_icon.setVisibility(View.GONE);

                Logger.log("startRadios start " + radio.streamURL);

                // The radio background replaces the transparent background that every video start
                // sets.
                player_video_view.setBackgroundResource(R.drawable.radio_background);

                if (radio.radioInfo != null) {
                    radio_name.setText(radio.radioInfo.name);
                }
                AppController.getInstance().populateImage(radio.logo, radio_icon);

                radio_wrapper.setVisibility(View.VISIBLE);

                player_video_view.setOnCompletionListener(null);
                player_video_view.stopPlayback();
                player_video_view.setVideoURI(null);

                if (radioMediaPlayer != null) {
                    radioMediaPlayer.stop();
                    radioMediaPlayer.release();
                    radioMediaPlayer = null;
                }

                Logger.log("radioMediaPlayer.Created");

                if (radioMediaPlayer == null) {
                    radioMediaPlayer = new MediaPlayer();
                }

                // The radio plays its absolute streamURL directly, with no load balancer probe and
                // no authorization.
                radioMediaPlayer.setDataSource(radio.streamURL);
                radioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                radioMediaPlayer.prepareAsync();

                radioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        player_video_view_progress_bar.setVisibility(View.GONE);

                        Logger.log("radioMediaPlayer.onPrepared");
                        mp.start();
                    }
                });

                radioMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Logger.log("radioMediaPlayer.setOnErrorListener");
                        if(networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                            pingGoogleToCheckNetwork(playerPosition, false);
                        }
                        return false;
                    }
                });

                // RADIO keeps swipe up and INFO from showing the playbar and gives
                // showContentNotAvailableDialog its radio messages.
                playerPosition = PlayerPositions.RADIO;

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
        // The index walks the server list: -1 uses the stored active server, then 0, 1, 2 and so
        // on after each failure. With three servers the attempts are -1, 0, 1 and 2; index 3 fails
        // the size check and ends in a ping check, which decides between the network and
        // content-unavailable dialogs.
        Logger.log("checkIfStreamIsActive " + ConnectionHelper.loadbalancerServers.size() + " > " + hostServerPositionInServerList);
        Logger.log("checkIfStreamIsActive realChannelUrl " + realChannelUrl);

        ads_icon.setVisibility(View.GONE);

        if (ConnectionHelper.loadbalancerServers.size() > hostServerPositionInServerList) {

            // A preroll that is due plays first and returns. playAds calls back here when the ad
            // ends or fails, and because it has already recorded the preroll time, the second pass
            // plays the content.
            if(playPreroll(realChannelUrl, pos)){
                return;
            }

            if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                networkErrorDialog.dismiss();
            }

            fragment_playbar.enabelDisableSeekbar(true);
            // Cleared before probing, so the eventual playURLWithHeaders call is allowed to play.
            changed = false;
            String authorization = "";

            if (radioMediaPlayer != null) {
                radioMediaPlayer.stop();
                radioMediaPlayer.release();
                radioMediaPlayer = null;
            }

            player_video_view.stopPlayback();
            player_video_view.setVideoURI(null);

            player_video_view_progress_bar.setVisibility(View.VISIBLE);


            try {
                // The authorization signs the token with the MAC address and the current time
                // corrected by the stored server time difference; if signing fails the value stays
                // empty and the probe is sent with an empty authorization.
                authorization = Signature.generateAuthorizationHeader_UserTokenAuth(SharedPreferencesHelper.getToken(), Helper.getMacAdress(FullscreenActivity.this), String.valueOf(new Date().getTime() - SharedPreferencesHelper.getServerTimeDifference()));
            } catch (SignatureException e) {
                Logger.logError("setVideoViewURLWithParamsAuth ", e);
            }

            // Spaces are encoded as %20 because the value is placed in a query string.
            authorization = authorization.replace(" ", "%20");

            String urlForPlaying;
            String dns;

            dns = SharedPreferencesHelper.getActiveLoadbalancerServer();
            // The stored active server is the default; a non-negative index replaces both the host
            // of the URL and the server that is remembered on success.
            urlForPlaying = SharedPreferencesHelper.getActiveLoadbalancerServer() + "/zalvomex/v1/" + realChannelUrl;

            if (hostServerPositionInServerList != -1) {
                urlForPlaying = ConnectionHelper.loadbalancerServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/v1/" + realChannelUrl;
                dns = ConnectionHelper.loadbalancerServers.get(hostServerPositionInServerList).getServerDns();

            }

            Logger.log(" urlForPlaying " + urlForPlaying);
            final String finalDns = dns;
            final String finalUrlForPlaying = urlForPlaying;
            Logger.log(" finalUrlForPlaying " + finalUrlForPlaying);

            if (useStreamChecker) {
                // The probe requests the real stream URL with DeviceKind=StreamChecker plus the
                // actual device kind.
                String urlForTesting = urlForPlaying + "?authorization=" + authorization + "&DeviceKind=StreamChecker&RealDeviceKind=" + device.deviceKind;
                // the test url carries the authorization token, so only the url without it is logged
                Logger.log("urlForTesting " + urlForPlaying);

                // Pending probes are cancelled by tag, so after fast zapping only the latest
                // content's probe can start playback.
                AppController.getInstance().getRequestQueue().cancelAll("checkIfStreamIsActive");

                // With debug info on, each probe gets a new id appended to its query.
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

                        // A successful probe records this server as active and plays the same URL,
                        // this time without the authorization query.
                        startUrlFromStreamChecker(finalDns, finalUrlForPlaying);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log("checkIfStreamIsActive response error " + error);

                        // With debug info on, every probe failure is reported under the probe's id
                        // before the status is examined.
                        if(reseller.sendDebugInfo) {
                            DebugInfo debugInfo = new DebugInfo(streamUUID, false);
                            VolleyTasks.sendDebugInfo(-1, FullscreenActivity.this, debugInfo );
                        }

                        final NetworkResponse response = error.networkResponse;

                        // Status codes are examined only when a response with a body arrived.
                        if (response != null && response.data != null) {

                            Logger.log("checkIfStreamIsActive response error " + response.data);

                            Logger.log("checkIfStreamIsActive response error " + response.statusCode);

                            // A 307 redirect counts as a working stream; 5xx and 404 move to the
                            // next server; 400 and 403 mean the content cannot be played, and
                            // unknown codes also show the content dialog.
                            switch (response.statusCode) {

                                case 307:

                                    startUrlFromStreamChecker(finalDns, finalUrlForPlaying);
                                    return;

                                // Leaves the switch, so this case reaches the token refresh below.
                                // Every other case returns first.
                                case 401:
                                    break;

                                case 503:
                                case 502:
                                case 500:
                                case 404:
                                    int nextHostServerPosition = hostServerPositionInServerList + 1;

                                    Logger.log("nextHostServerPosition-1 " + nextHostServerPosition);

                                    checkIfStreamIsActive(nextHostServerPosition, realChannelUrl, pos, true);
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

                            // Up to five refreshes: with tokenProblemsCounter at 0 through 4, each
                            // 401 fetches a new token and replays the probe, and a sixth 401 in a
                            // row shows the user-not-active dialog. The replay always passes
                            // PlayerPositions.LIVE.
                            if(tokenProblemsCounter < 5){
                                getNewTokenAndPlayChannel(-1, Uri.parse(realChannelUrl));
                                tokenProblemsCounter++;
                            }else{
                                VolleyTasks.showUserNotActiveDialog(FullscreenActivity.this);
                            }


                        } else {
                            // No HTTP response, as on a timeout or a lost connection, also moves
                            // on to the next server.
                            int nextHostServerPosition = hostServerPositionInServerList + 1;
                            Logger.log("nextHostServerPosition-2 " + nextHostServerPosition);

                            checkIfStreamIsActive(nextHostServerPosition, realChannelUrl, pos, true);
                        }
                    }
                });

                // Adding request to request queue
                strReq.setTag("checkIfStreamIsActive");
                // Each probe waits 3 seconds and is not retried, so an unreachable server costs
                // about 3 seconds before the next one is tried.
                strReq.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 0, 1f));
                AppController.getInstance().addToRequestQueue(strReq);

            } else {
                playURLWithHeaders(Uri.parse(finalUrlForPlaying + streamUUID));
            }

        } else {
            Logger.log("checkIfStreamIsActive ELSE " + ConnectionHelper.loadbalancerServers.size() + " > " + hostServerPositionInServerList);
            player_video_view_progress_bar.setVisibility(View.GONE);
            seekbarHandler.removeCallbacksAndMessages(null);

            pingGoogleToCheckNetwork(pos, false);
        }
    }

    /**
     * Reports success for the probe's id and, with debug info on, creates a new id for the
     * playback request, which onPrepared then reports. The server is stored as active, so later
     * probes with index -1 and prerolls use it.
     */
    private void startUrlFromStreamChecker(String finalCdnServerToPlay, String finalUrlForPlaying) {
        String debugInfoQueryParameter = "";
        if (reseller.sendDebugInfo) {
            DebugInfo debugInfo = new DebugInfo(streamUUID, true);
            VolleyTasks.sendDebugInfo(-1, FullscreenActivity.this, debugInfo);
            streamUUID = UUID.randomUUID().toString();
            debugInfoQueryParameter += "?streamUUID=" + streamUUID;
        }
        SharedPreferencesHelper.putActiveLoadbalancerServer(finalCdnServerToPlay);
        playURLWithHeaders(Uri.parse(finalUrlForPlaying + debugInfoQueryParameter));
    }

    /**
     * Hands the URL to the VideoView with auth headers. setVideoURI(Uri, Map) is called through
     * reflection; if that throws, or the player reports an error, setVideoViewURLWithParamsAuth
     * retries with the authorization in the query string. Without internet only the network dialog
     * appears, and while changed is true nothing is played.
     */
    public void playURLWithHeaders(final Uri uri) {
        if (!ConnectionHelper.isConnectedToInternet(FullscreenActivity.this)) {
            if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                networkErrorDialog = Alerts.showAlert(FullscreenActivity.this, getString(R.string.network_problem_title), getString(R.string.network_problem_text), getString(R.string.ok));
            }
        } else {
            if (player_video_view != null) {
                if (!changed) {
                    player_video_view.setVisibility(View.VISIBLE);
                    pausedTime = 0;
                    Logger.log("playURLWithHeaders exc " + uri.toString() + " difference " + SharedPreferencesHelper.getServerTimeDifference());
                    player_video_view_progress_bar.setVisibility(View.VISIBLE);
                    tokenProblemsCounter = 0;
                    Logger.log("playURLWithHeaders playerrr stopPlayback ");
                    try {
                        // setVideoURI(Uri, Map) is looked up reflectively to pass the auth headers
                        java.lang.reflect.Method setVideoURIMethod = player_video_view.getClass().getMethod("setVideoURI", new Class[]{Uri.class, Map.class});
                        // The header map is built from the current token, and the VideoView sends
                        // these headers with its stream requests.
                        Map<String, String> params = Helper.generateTokenAuthParams(this, SharedPreferencesHelper.getToken());
                        player_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                Logger.log("playerrr onerror 4 ");
                                Logger.log("playerrr onerror 4 " + what);
                                setVideoViewURLWithParamsAuth(uri);
                                return true;
                            }
                        });
                        player_video_view.setOnPreparedListener(FullscreenActivity.this);
                        // setZOrderOnTop(false) keeps the video surface below the overlays drawn
                        // by the fragments.
                        player_video_view.setZOrderOnTop(false);
                        Logger.log("4. channel zapping setURI");
                        setVideoURIMethod.invoke(player_video_view, uri, params);
                    } catch (Exception e) {
                        Logger.logError("playerrr onerror 1 ", e);
                        setVideoViewURLWithParamsAuth(uri);
                    }
                }
            } else {
                // A null VideoView means init has not bound the views, so onResume runs init and
                // the start sequence again.
                onResume();
            }
        }
    }

    /**
     * Plays a preroll with the same header mechanism as playURLWithHeaders, with the seekbar
     * disabled and the ad icon shown. The preroll time is stored first, so the next pass through
     * checkIfStreamIsActive plays no second ad; when the ad ends or fails, checkIfStreamIsActive
     * runs again with the original path and position.
     */
    public void playAds(final Uri uri, final String originUri, final PlayerPositions position) {
        fragment_playbar.enabelDisableSeekbar(false);
        ads_icon.setVisibility(View.VISIBLE);
        Logger.log("playAds called " + uri.toString());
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
                            checkIfStreamIsActive(-1, originUri, position, true);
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
                            checkIfStreamIsActive(-1, originUri, position, true);
                        }
                    });
                } catch (Exception e) {
                    Logger.logError("playerrr onerror 1 ", e);
                    checkIfStreamIsActive(-1, originUri, position, true);
                }
            } else {
                onResume();
            }
        }
    }

    /**
     * Returns true only when an ad was started. It needs a non-empty prerollURLs, a positive
     * repeat interval, a last preroll older than that interval and an app start over five minutes
     * ago; with 30 minutes and the last ad 20 minutes back, no ad plays. Comma-separated ids pick
     * one at random, each trimmed, so "a, b" yields a or b.
     */
    private boolean playPreroll(final String originUri, final PlayerPositions position) {
        boolean playingPreroll = false;
        if (reseller.prerollURLs != null && !reseller.prerollURLs.equals("") && reseller.prerollRepeatTimeInMinutes > 0) {
            if (SharedPreferencesHelper.getLastPlayedPrerollTime() + DateTimeParser.minutes(reseller.prerollRepeatTimeInMinutes) < new Date().getTime() && applicationStartTime + DateTimeParser.minutes(5) < new Date().getTime()) {
                if (reseller.prerollURLs.contains(",")) {
                    String[] prerolls = reseller.prerollURLs.split(",");
                    Random rnd = new Random();
                    int i = rnd.nextInt(prerolls.length);
                    // The preroll is a VOD played from the active load balancer server without a
                    // probe.
                    String prerollUri = SharedPreferencesHelper.getActiveLoadbalancerServer() + "/zalvomex/v1/videosondemand/" + prerolls[i].trim() + "/playlist.m3u8";
                    playAds(Uri.parse(prerollUri), originUri, position);
                } else {
                    String prerollUri = SharedPreferencesHelper.getActiveLoadbalancerServer() + "/zalvomex/v1/videosondemand/" + reseller.prerollURLs.trim() + "/playlist.m3u8";
                    playAds(Uri.parse(prerollUri), originUri, position);
                }
                playingPreroll = true;
            }
        }
        return playingPreroll;
    }

    /**
     * Fallback that puts the signature and device kind into the query string. The separator
     * depends on the URL: ".../playlist.m3u8?streamUUID=x" gets "&authorization=...", a plain path
     * gets "?authorization=...". A player error here is not retried; the seekbar stops and a ping
     * decides which dialog appears.
     */
    public void setVideoViewURLWithParamsAuth(final Uri uri) {
        String signature = "";
        try {
            player_video_view_progress_bar.setVisibility(View.VISIBLE);
            try {
                signature = Signature.generateAuthorizationHeader_UserTokenAuth(SharedPreferencesHelper.getToken(), Helper.getMacAdress(this), String.valueOf(new Date().getTime() - SharedPreferencesHelper.getServerTimeDifference()));
            } catch (SignatureException e) {
                Logger.logError("setVideoViewURLWithParamsAuth ", e);
            }

            signature = signature.replace(" ", "%20");

            String separator = "?";
            if (uri.toString().contains("?")) {
                separator = "&";
            }

            Uri uriWithParam = Uri.parse(uri.toString() + separator + "authorization=" + signature + "&DeviceKind=" + device.deviceKind);
            Logger.log(" screenPosition setVideoViewURLWithParamsAuth uriWithParam playerrr " + uri);
            player_video_view.setVideoURI(uriWithParam);
            player_video_view.setOnPreparedListener(FullscreenActivity.this);
            player_video_view.setZOrderOnTop(false);
            player_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    Logger.log("setOnErrorListener onErroronErroronError");
                    seekbarHandler.removeCallbacksAndMessages(null);
                    Logger.log("playerrr onerror 3 ");
                    if (networkErrorDialog == null || !networkErrorDialog.isShowing()) pingGoogleToCheckNetwork(playerPosition, false);
                    return true;

                }
            });
            player_video_view.start();
        } catch (Exception e) {
            Logger.logError("playerrr onerror 2 ", e);
        }
    }

    /**
     * Runs one ping on a background thread: the first output line is skipped and the rest joined.
     * Output that is empty or contains "100% packet loss" counts as a failure, and ten in a row
     * show the network dialog. On success a lost connection restarts playback and the counter
     * resets; when the check came from a stream error rather than the timer, the
     * content-unavailable dialog appears, since the network itself answered.
     */
    private void pingGoogleToCheckNetwork(final PlayerPositions position, final boolean fromTImer) {
        Logger.log("pingGoogleToCheckNetwork getCurrentFocus " + getCurrentFocus());
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Runtime runtime = Runtime.getRuntime();
                    Process mIpAddrProcess = runtime.exec(pingCommand);
                    int mExitValue;
                    String pingOutput = "";

                    BufferedReader lines = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
                    lines.readLine();
                    String line;
                    while ((line = lines.readLine()) != null) {
                        pingOutput += line;
                        Log.d("Ping", "Ping output - " + pingOutput);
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
                    if (pingOutput == null || pingOutput.trim().equals("") || pingOutput.contains("100% packet loss")) {
                        pingFailedCount++;
                        if (pingFailedCount >= 10) {
                            showNetworkErrorDialog();
                        }
                    } else {
                        Logger.log("has internet pingFailedCount " + pingFailedCount);
                        Logger.log("has internet player_video_view.isPlaying " + player_video_view.isPlaying());
                        if (internetLost) {
                            internetLost = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (networkErrorDialog != null) {
                                        networkErrorDialog.dismiss();
                                    }

                                    // Playback restarts only while the inactivity dialog is not
                                    // showing: live restarts the channel, other content resumes
                                    // the VideoView.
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
                    lastPingTime = new Date().getTime();
                } catch (IOException e) {
                    Logger.logError("pingGoogleToCheckNetwork Exception2 :", e);
                    lastPingTime = new Date().getTime();
                }
            }
        }).start();
    }

    /**
     * Marks the connection as lost and, on the UI thread, shows the network dialog unless one is
     * already showing, then pauses the video. Dismissing it delays the next dialog through
     * pingFailedCount.
     */
    private void showNetworkErrorDialog() {
        if (FullscreenActivity.this != null) {
            internetLost = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (player_video_view_progress_bar != null) player_video_view_progress_bar.setVisibility(View.GONE);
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

                    networkErrorDialog.setOnKeyListener(dialogOnKeyListener);
                    networkErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            pingFailedCount = -2;
                        }
                    });
                }
            });
        }
    }

    /**
     * Chooses the message by playerPosition: live-like positions get the channel text and also
     * stop the stream, RADIO gets the radio text, file positions the video text. LIVE_PAUSE and
     * VOD_TIMESHIFT get no dialog and only the spinner is hidden. A failure report is sent here
     * only when fromStreamChecker is false, because the probe error handler has already reported
     * its own failures.
     */
    private void showContentNotAvailableDialog(boolean fromStreamChecker) {
        if (reseller.sendDebugInfo) {
            if (!fromStreamChecker) {
                DebugInfo debugInfo = new DebugInfo(streamUUID, false);
                VolleyTasks.sendDebugInfo(-1, FullscreenActivity.this, debugInfo);
            }
        }
        if (playerPosition == PlayerPositions.LIVE || playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.PLAY_IN_TIMESHIFT) {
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

    /**
     * Fetches a fresh token with basic auth from the core servers, walking them as
     * checkIfStreamIsActive walks load balancers: -1 is the stored active server, then each list
     * index after a network error. On success the server becomes active, the token is stored and
     * uri's path is probed again as LIVE. Account errors show the user or device dialog, and once
     * the list is exhausted Helper runs a network check.
     */
    public void getNewTokenAndPlayChannel(final int hostServerPositionInServerList, final Uri uri) {
        try {
            if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
                String dns = SharedPreferencesHelper.getActiveCoreServer();
                String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/users/user/authentication?createDeviceForbidden";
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
                                SharedPreferencesHelper.putActiveCoreServer(finalDns);
                                Logger.log("getNewTokenAndPlayChannel response " + response);
                                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, FullscreenActivity.this);
                                if (metaMessage.code == ErrorCodes.OK.intValue()) {
                                    try {
                                        JSONObject userSmallJson = response.getJSONObject("data");
                                        Token token = new Gson().fromJson(userSmallJson.toString(), new TypeToken<Token>() {
                                        }.getType());
                                        SharedPreferencesHelper.putToken(token);

                                        checkIfStreamIsActive(-1, uri.toString(), PlayerPositions.LIVE, true);
                                    } catch (JSONException e) {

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
                        int nextHostServerPosition = hostServerPositionInServerList + 1;
                        Logger.log("getNewTokenAndPlayChannel error  " + nextHostServerPosition);
                        getNewTokenAndPlayChannel(nextHostServerPosition, uri);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The headers are built when the request is sent, from the stored username
                        // and password.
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
     * Linear search by channelId; when the channel is not in allChannels the previous index stays,
     * so next and previous continue from the old position.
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

    /**
     * Back closes the topmost layer: the debug overlay first, then a notification, then the
     * focused panel. Fragments that handle back themselves are asked first and closed only when
     * they decline. With nothing focused and no top menu open, an exit prompt appears; on an STB
     * it appears only when a launcher package is configured, and otherwise back does nothing.
     */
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
            // hideTopMenu returns true when it closed the menu; only when nothing was open does
            // back move on to the exit prompt.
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

    /**
     * Confirming finishes the activity and cancelling only closes the prompt; the positive button
     * takes focus for remote control.
     */
    private void showExitDialog() {
        try {
            final AlertDialog exitDialog = Alerts.showAreYouSureDialog(this, getString(R.string.extiDialogTitle), getString(R.string.areYouSureExit));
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
     * The stored last channel is looked up again by id to get the current cached copy; a channel
     * that no longer exists falls back to the first channel, and with no channels at all the
     * screen turns black and an alert appears.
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

    /**
     * Called for streams started by both playURLWithHeaders and playAds. Starts playback, reports
     * success when debug info is on and, for non-live content, seeks to seekPosition when it is
     * positive; resetting it to 0 keeps the next stream from reusing the offset.
     */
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

    /**
     * Every touch counts as user activity for the inactivity timer. A second finger going down
     * marks a two-finger gesture, and the event is then passed to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        lastUserActionTime = new Date().getTime();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (motionEvent.getPointerCount() == 2) {
                    isTwoFingers = true;
                } else {
                    isTwoFingers = false;
                }
                break;

        }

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

    /**
     * A single tap acts like a swipe up: it closes a submenu or the top menu, or shows the
     * playbar.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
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

    /**
     * Horizontal flings are checked before vertical ones, so a diagonal fling long and fast enough
     * on both axes counts as horizontal. Left to right with two fingers plays the previous channel
     * and with one opens the left menu; right to left with two fingers plays the next channel and
     * with one opens the EPG.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if (e2.getX() - e1.getX() > Constants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Constants.SWIPE_THRESHOLD_VELOCITY) {
                if (isTwoFingers) {
                    hideMainVisibleFragment();
                    startPreviousChannel();
                    isTwoFingers = false;
                } else {
                    swipeToRight();
                }
            } else if (e1.getX() - e2.getX() > Constants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Constants.SWIPE_THRESHOLD_VELOCITY) {
                if (isTwoFingers) {
                    hideMainVisibleFragment();
                    startNextChannel();
                    isTwoFingers = false;
                } else {
                    swipeToLeft();
                }
            } else if (e1.getY() - e2.getY() > Constants.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Constants.SWIPE_THRESHOLD_VELOCITY) {
                swipeToTop();
            } else if (e2.getY() - e1.getY() > Constants.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Constants.SWIPE_THRESHOLD_VELOCITY) {
                swipeToBottom();
            }
        } catch (Exception e) {
            Logger.logError("onFling ", e);
        }
        return false;
    }

    /**
     * If the right EPG was open this only closes it; otherwise it closes the top menu with its
     * submenus and the playbar, then opens the left menu.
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
     * If the left menu was open this only closes it; otherwise the EPG opens, but only for live,
     * timeshift, program and user-video playback.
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
     * An open submenu is closed and focus returns to the top menu grid, though the VOD submenu
     * stays open while its video grid has focus. Otherwise the top menu closes, or if it was not
     * showing, the side panels close and the playbar appears, except for radio.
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
            if (!fragment_top_menu_vods.getVideosGridView().equals(getCurrentFocus())) {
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
     * Closes the playbar if it was showing; otherwise closes the side panels and opens the top
     * menu.
     */
    private void swipeToBottom() {
        if (!fragment_playbar.hidePlaybar()) {

            fragment_left_menu.hideLeftMenu();

            fragment_right_epg.hideEpg();
            fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
        }
    }

	/**
	 * Only the first press of a key is handled (repeat count 0), and nothing until
	 * startApplication has run; each handled press updates lastUserActionTime. While the
	 * instructions overlay is visible, a key pressed when none of its buttons has focus only moves
	 * focus to Next and returns. Otherwise the event is passed to super.onKeyDown afterwards, so
	 * the platform still handles keys such as BACK.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent e) {
		Logger.log("onKeyDown selectedFragment" + selectedFragment);
		Logger.log("onKeyDown selectedFragmen keyCode " + keyCode);
		Logger.log("onKeyDown selectedFragmen getCurrentFocus "
				+ getCurrentFocus());

		if (e.getRepeatCount() == 0 && applicationStarted) {
			// Keep the top menu grid from taking focus while navigating down,
			// right or left inside the settings submenu.
			if (selectedFragment instanceof TopMenuSettingsFragment) {
				Logger.log("onKeyDown selectedFragment" + selectedFragment);

				if (keyCode == RemoteButtons.NAVDOWN
						|| keyCode == RemoteButtons.NAVRIGHT
						|| keyCode == RemoteButtons.NAVLEFT) {
					fragment_top_menu.top_menu_gridview.setFocusable(false);
					Logger.log("onKeyDown selectedFragment "
							+ "setFocusable false");
				} else {
					fragment_top_menu.top_menu_gridview.setFocusable(true);
				}
			}
			lastUserActionTime = new Date().getTime(); // Save last user
														// interaction time in
														// milliseconds.
			if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				// If instructions is showing up on the screen
				// set the focus on first button
				// (Press Next button) Default.
				if (getCurrentFocus() != player_instructions_next
						&& getCurrentFocus() != player_instructions_dont_show_again
						&& getCurrentFocus() != player_instructions_skip) {
					player_instructions_next.requestFocus();
					return false;
				}
			}
			switch (keyCode) {
			// Digit keys each clear the screen and append one digit to the channel number being
			// typed, e.g. NUM1 appends 1 and NUM0 appends 0.
			case RemoteButtons.NUM1:
				clearScreen();
				fragment_channel_number.appendChannelNumber(1);
				break;
			case RemoteButtons.NUM2:
				clearScreen();
				fragment_channel_number.appendChannelNumber(2);
				break;
			case RemoteButtons.NUM3:
				clearScreen();
				fragment_channel_number.appendChannelNumber(3);
				break;
			case RemoteButtons.NUM4:
				clearScreen();
				fragment_channel_number.appendChannelNumber(4);
				break;
			case RemoteButtons.NUM5:
				clearScreen();
				fragment_channel_number.appendChannelNumber(5);
				break;
			case RemoteButtons.NUM6:
				clearScreen();
				fragment_channel_number.appendChannelNumber(6);
				break;
			case RemoteButtons.NUM7:
				clearScreen();
				fragment_channel_number.appendChannelNumber(7);
				break;
			case RemoteButtons.NUM8:
				clearScreen();
				fragment_channel_number.appendChannelNumber(8);
				break;
			case RemoteButtons.NUM9:
				clearScreen();
				fragment_channel_number.appendChannelNumber(9);
				break;
			case RemoteButtons.NUM0:
				clearScreen();
				fragment_channel_number.appendChannelNumber(0);
				break;
			// While the instructions are visible, directional keys skip the panel actions.
			case RemoteButtons.NAVDOWN:
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					swipeToBottom();
				}
				break;
			case RemoteButtons.NAVRIGHT:
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					// In the settings submenu's LOCALUSERS and SUBSCRIBER sections, left and right
					// stay inside the section and open no panel.
					if (selectedFragment instanceof TopMenuSettingsFragment) {
						if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.LOCALUSERS) {
						} else if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.SUBSCRIBER) {
						} else {
							swipeToRight();
						}
					} else if (selectedFragment instanceof PlaybarFragment) {
						// On the playbar in LIVE, right previews the next channel: the list index
						// and activeChannelPositionInPlaybar move but nothing plays until OK. For
						// example, two presses show the channel two places further in allChannels,
						// and OK then starts it.
						if (playerPosition.equals(PlayerPositions.LIVE)) {
							// Switch to next channel if playbar is displayed
							Channel nextChannel = getNextChannel();
							if (nextChannel != null) {
								fragment_playbar.populatePlaybar(nextChannel,
										Helper.getChannelName(nextChannel,
												selectedLang),
										PlayerPositions.LIVE); // Update playbar
								activeChannelPositionInPlaybar = nextChannel.channelPosition;
								// Hide playbar after 8
								// seconds
								fragment_playbar
										.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
							}
						} else {
							swipeToRight();
						}
					} else {
						swipeToRight();
					}
				}
				break;
			case RemoteButtons.NAVLEFT:
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					if (selectedFragment instanceof TopMenuSettingsFragment) {
						if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.LOCALUSERS) {
						} else if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.SUBSCRIBER) {
						} else {
							swipeToLeft();
						}
					} else if (selectedFragment instanceof PlaybarFragment) {
						if (playerPosition.equals(PlayerPositions.LIVE)) {
							Channel prevChannel = getPreviousChannel();
							if (prevChannel != null) {
								fragment_playbar.populatePlaybar(prevChannel,
										Helper.getChannelName(prevChannel,
												selectedLang),
										PlayerPositions.LIVE); // Update playbar
								activeChannelPositionInPlaybar = prevChannel.channelPosition;
								// Hide playbar after 8
								// seconds
								fragment_playbar
										.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
							}
						} else {
							swipeToLeft();
						}
					} else {
						swipeToLeft();
					}
				}
				break;
			case RemoteButtons.NAVUP:
				Logger.log("RemoteButtons.NAVUP 19");
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					if (selectedFragment instanceof TopMenuSettingsFragment) {
						if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.LOCALUSERS) {
							View view = getCurrentFocus();

							// In LOCALUSERS, up leaves the submenu only from a view tagged "red".
							if (view != null && view.getTag() != null
									&& view.getTag() != null
									&& getCurrentFocus().getTag().equals("red")) {
								swipeToTop();
							}
						} else {
							Logger.log("RemoteButtons.NAVUP 2 19");
							swipeToTop();
						}
					} else {
						Logger.log("RemoteButtons.NAVUP 2 19");
						swipeToTop();
					}
				}
				break;
			case RemoteButtons.OK:
				if (playerPosition == PlayerPositions.LIVE
						&& fragment_playbar.isVisible() && activeChannel != null) {
					// OK acts only in LIVE with the playbar visible; when the previewed position
					// differs from the playing channel, the channel at that position is looked up
					// and started.
					if (activeChannelPositionInPlaybar == activeChannel.channelPosition) {
						// No need to refresh channel if channelPosition is same
						// as previous one
					} else {
						// Get channel using its position in playbar
						Channel ch = SharedPreferencesHelper
								.getChannelByPosition(activeChannelPositionInPlaybar);
						// Switch channel manually in LIVE position
						startChannel(ch);
					}
				}
				break;
			case RemoteButtons.SONY_PAUSE:
			case RemoteButtons.SONY_STOP:
			case RemoteButtons.SONY_PLAY:
			case RemoteButtons.PLAY_PAUSE:
				// Every play, pause and stop key goes through playOrPauseStream, which decides by
				// playerPosition.
				this.playOrPauseStream(null);
				break;

			case RemoteButtons.SONY_REW:
			case RemoteButtons.REWIND:
				Logger.log("playerPosition REWIND " + playerPosition);
				// Rewind Stream
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();
				if (fragment_top_menu.hideTopMenu("")) {
					hideAllTopSubmenu();
				}

				// Live content enters LIVE_TIMESHIFT only when the channel supports timeshift; the
				// playbar stays up while seeking.
				if (playerPosition.equals(PlayerPositions.LIVE)
						|| playerPosition.equals(PlayerPositions.LIVE_TIMESHIFT)
						|| playerPosition
								.equals(PlayerPositions.PLAY_IN_TIMESHIFT)) {
					if (activeChannel != null && activeChannel.timeShiftAvailability == true) {
						fragment_playbar.showPlaybar();
						fragment_playbar.stopHidingTimer();
						seekbarHandler.removeCallbacksAndMessages(null);
						// The key code, REWIND here and FAST_FORWARD for the other seek key, is passed through
						// to startTimeshift.
						fragment_playbar.startTimeshift(RemoteButtons.REWIND);
						previousPlayerPosition = playerPosition;
						playerPosition = PlayerPositions.LIVE_TIMESHIFT;
					}
				} else if (playerPosition.equals(PlayerPositions.TVPROGRAM)
						|| playerPosition.equals(PlayerPositions.USERVIDEO)
						|| playerPosition.equals(PlayerPositions.VOD)
						|| playerPosition.equals(PlayerPositions.VOD_TRAILER)
						|| playerPosition.equals(PlayerPositions.VOD_TIMESHIFT)) {
					fragment_playbar.showPlaybar();
					fragment_playbar.stopHidingTimer();
					seekbarHandler.removeCallbacksAndMessages(null);
					boolean inTimeShift = fragment_playbar
							.startTimeshift(RemoteButtons.REWIND);
					// previousPlayerPosition is saved only when startTimeshift returns false;
					// playOrPauseStream restores it when the seek is confirmed.
					if (!inTimeShift) {
						previousPlayerPosition = playerPosition;
					}
					playerPosition = PlayerPositions.VOD_TIMESHIFT;
				}

				break;
			case RemoteButtons.SONY_FF:
			case RemoteButtons.FAST_FORWARD:
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();
				if (fragment_top_menu.hideTopMenu("")) {
					hideAllTopSubmenu();
				}

				if (playerPosition.equals(PlayerPositions.LIVE)
						|| playerPosition.equals(PlayerPositions.LIVE_TIMESHIFT)
						|| playerPosition
								.equals(PlayerPositions.PLAY_IN_TIMESHIFT)) {
					if (activeChannel != null && activeChannel.timeShiftAvailability == true) {
						fragment_playbar.showPlaybar();
						fragment_playbar.stopHidingTimer();
						seekbarHandler.removeCallbacksAndMessages(null);
						fragment_playbar.startTimeshift(RemoteButtons.FAST_FORWARD);
						previousPlayerPosition = playerPosition;
						playerPosition = PlayerPositions.LIVE_TIMESHIFT;
					}
				} else if (playerPosition.equals(PlayerPositions.TVPROGRAM)
						|| playerPosition.equals(PlayerPositions.USERVIDEO)
						|| playerPosition.equals(PlayerPositions.VOD)
						|| playerPosition.equals(PlayerPositions.VOD_TRAILER)
						|| playerPosition.equals(PlayerPositions.VOD_TIMESHIFT)) {
					fragment_playbar.showPlaybar();
					fragment_playbar.stopHidingTimer();
					seekbarHandler.removeCallbacksAndMessages(null);
					boolean wasInTimeshift = fragment_playbar
							.startTimeshift(RemoteButtons.FAST_FORWARD);
					Logger.log("playerPosition wasInTimeshift " + wasInTimeshift);
					if (!wasInTimeshift) {
						previousPlayerPosition = playerPosition;
					}
					playerPosition = PlayerPositions.VOD_TIMESHIFT;
				}

				break;
			// Channel up and down close the side panels first, then step through allChannels with
			// wraparound.
			case RemoteButtons.PPLUS:
			case RemoteButtons.SONY_PPLUS:
				Logger.log("getLockedChannels onKeyDown");
				fragment_right_epg.hideEpg();
				fragment_left_menu.hideLeftMenu();
				startNextChannel();
				break;
			case RemoteButtons.PMINUS:
			case RemoteButtons.SONY_PMINUS:
				fragment_right_epg.hideEpg();
				fragment_left_menu.hideLeftMenu();
				startPreviousChannel();
				break;
			case RemoteButtons.SWAP:
			case RemoteButtons.SONY_SWAP:
				// SWAP returns to the channel played before the current one, when there is one and
				// it differs.
				if (((previousChannel != null) && !previousChannel.channelId
						.equals(activeChannel.channelId))) {
					clearScreen();
					startChannel(previousChannel);
				}
				break;
			// RADIO opens the top menu on the radios item; when showTopMenu returns false, open
			// submenus are closed and the menu is scheduled to hide after HIDE_SECONDS.
			case RemoteButtons.RADIO:
				// Show top menu
				if (fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
				} else {
					hideAllTopSubmenu();
					// Automatically hide top menu after 8 seconds.
					fragment_top_menu.hideTopMenuAfterSeconds(
							Constants.HIDE_SECONDS, "MOVIES");
				}
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				Logger.log("RADIOS_SETTINGS_POSITION "
						+ RADIOS_SETTINGS_POSITION);
				fragment_top_menu.getTopMenuGridView().setSelection(
						RADIOS_SETTINGS_POSITION);
				fragment_top_menu_radios.show();
				break;
			case RemoteButtons.MOVIES:
				// The MOVIES key works only when movie settings are present.
				if (SharedPreferencesHelper.hasMoviesSettings()) {
					if (fragment_top_menu.showTopMenu(fragment_top_menu_epg,
							false)) {

					} else {
						hideAllTopSubmenu();
						// Automatically hide top menu after 8 seconds.
						fragment_top_menu.hideTopMenuAfterSeconds(
								Constants.HIDE_SECONDS, "MOVIES");
					}
					fragment_playbar.hidePlaybar();
					fragment_left_menu.hideLeftMenu();
					fragment_right_epg.hideEpg();

					fragment_top_menu.getTopMenuGridView().setSelection(
							VOD_SETTINGS_POSITION);
					fragment_top_menu_vods.show();
				}
				break;

			case RemoteButtons.SONY_RECORD:
			case RemoteButtons.RECORD:
				// RECORD applies only to live-like playback. It looks up the program now airing on
				// the active channel and offers to schedule it, or to remove it when it is already
				// among the user videos; a channel without recording availability, or without a
				// current program, gets the cannot-record alert.
				if (activeChannel != null
						&& (playerPosition.equals(PlayerPositions.LIVE)
								|| playerPosition
										.equals(PlayerPositions.LIVE_TIMESHIFT) || playerPosition
									.equals(PlayerPositions.PLAY_IN_TIMESHIFT))) {

					final TvProgram tvProgram = AppController
							.getInstance()
							.getEpgDatabaseHelper()
							.getCurrentTvProgramForChannel(activeChannel.channelId);
					if ((tvProgram != null)
							&& (activeChannel.recordingAvailability == true)) {

						boolean inMyVideos = false;
						String addToMyVideosTitle = getString(R.string.schedule_for_recording);
						final UserVideo userVideo = SharedPreferencesHelper
								.isInUserVideos(tvProgram.programId);
						if (userVideo != null) {
							addToMyVideosTitle = getString(R.string.remove_from_my_videos);
							inMyVideos = true;
						}

						final String title;
						final String message;

						if (!inMyVideos) {
							title = getString(R.string.add_to_my_videos_current_title1);
							message = getString(R.string.add_to_my_videos_current_part_I)
									+ " \""
									+ tvProgram.title
									+ "\" "
									+ getString(R.string.add_to_my_videos_current_part_II);
						} else {
							title = getString(R.string.add_to_my_videos_current_title2);
							message = getString(R.string.remove_my_videos_current_part_I)
									+ " \""
									+ tvProgram.title
									+ "\" "
									+ getString(R.string.remove_my_videos_current_part_II);
						}

						final AlertDialog alertDialog = Alerts
								.showAddToMyVideos(FullscreenActivity.this,
										title, message, addToMyVideosTitle);

						final String finalTitle = addToMyVideosTitle;
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The action follows the button title: the add and
										// schedule titles add the program, and the remove title
										// deletes the stored user video.
										if (finalTitle
												.equals(getString(R.string.addToMyVideos))
												|| finalTitle
														.equals(getString(R.string.schedule_for_recording))) {
											VolleyTasks.addTvProgramToMyVideos(
													-1,
													FullscreenActivity.this,
													tvProgram);
										} else {
											if (userVideo != null) {
												removeFromMyVideos();
											}
										}
										alertDialog.dismiss();
									}

									private void removeFromMyVideos() {

										VolleyTasks.removeTvProgramFromMyVideos(
												-1, FullscreenActivity.this,
												userVideo.userVideoId);
									}
								});
					} else {
						Alerts.showAlert(FullscreenActivity.this, getString(R.string.cannot_record), getString(R.string.cannot_record_text), getString(R.string.ok));
					}
				}
				break;
			case RemoteButtons.RED: {
				// Each color key switches to the local user of that color unless that user is
				// already active; a user with a PIN must enter it first.
				LocalUser localUser = SharedPreferencesHelper
						.getLocalUserByColor("red");
				if (localUser != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUser.color)) {
					if (localUser.pin == null || localUser.pin.equals("")) {
						onLocalUserChangeListener(localUser);
					} else {
						showChangeLocalUserPinDialog(localUser);
					}
				}
				break;
			}
			case RemoteButtons.GREEN: {
				LocalUser localUserGreen = SharedPreferencesHelper
						.getLocalUserByColor("green");
				if (localUserGreen != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUserGreen.color)) {
					if (localUserGreen.pin == null || localUserGreen.pin.equals("")) {
						onLocalUserChangeListener(localUserGreen);
					} else {
						showChangeLocalUserPinDialog(localUserGreen);
					}
				}
				break;
			}
			case RemoteButtons.YELLOW: {
				LocalUser localUserYellow = SharedPreferencesHelper
						.getLocalUserByColor("yellow");
				if (localUserYellow != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUserYellow.color)) {
					if (localUserYellow.pin == null || localUserYellow.pin.equals("")) {
						onLocalUserChangeListener(localUserYellow);
					} else {
						showChangeLocalUserPinDialog(localUserYellow);
					}
				}
				break;
			}
			case RemoteButtons.BLUE: {
				LocalUser localUserBlue = SharedPreferencesHelper
						.getLocalUserByColor("blue");
				if (localUserBlue != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUserBlue.color)) {
					if (localUserBlue.pin == null || localUserBlue.pin.equals("")) {
						onLocalUserChangeListener(localUserBlue);
					} else {
						showChangeLocalUserPinDialog(localUserBlue);
					}
				}
				break;
			}
			// MENU closes the playbar and side panels only when showTopMenu returns true.
			case RemoteButtons.MENU:
				if (fragment_top_menu.showTopMenu(fragment_top_menu_epg, true)) {
					fragment_playbar.hidePlaybar();
					fragment_left_menu.hideLeftMenu();
					fragment_right_epg.hideEpg();
				}
				break;
			case RemoteButtons.INFO:
				if (!playerPosition.equals(PlayerPositions.RADIO)) {
					clearScreen();
					fragment_playbar.showPlaybar();
				}
				break;
			case RemoteButtons.EPG:
				// Show EPG
			case RemoteButtons.SONY_EPG:
				// show top menu with the EPG submenu,
				// hide playbar, left menu and right EPG

				if (!fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
					hideAllTopSubmenu();
					fragment_top_menu.hideTopMenuAfterSeconds(
							Constants.HIDE_SECONDS, "MOVIES");
				}
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				// The EPG submenu is repopulated asynchronously on every press of the EPG key.
				fragment_top_menu_epg.new PopulateEPGAsync().execute();

				fragment_top_menu.getTopMenuGridView().setSelection(
						EPG_SETTINGS_POSITION);
				fragment_top_menu_epg.show();
				Logger.log("EPG_SETTINGS_POSITION " + EPG_SETTINGS_POSITION);
				break;
			case RemoteButtons.SETTINGS:
				// show top menu with settings,
				// hide playbar, left menu and right EPG
				if (!fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
					hideAllTopSubmenu();
				}
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				// The settings key selects grid index 7 directly, unlike the other keys, which use
				// the static position fields.
				fragment_top_menu.getTopMenuGridView().setSelection(7);
				fragment_top_menu_settings.show();
				break;
			case RemoteButtons.MY_VIDEOS:
				if (!fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
					hideAllTopSubmenu();
					fragment_top_menu.hideTopMenuAfterSeconds(
							Constants.HIDE_SECONDS, "MY_VIDEOS");
				}
				fragment_top_menu.getTopMenuGridView().setSelection(
						MY_VIDEOS_SETTINGS_POSITION);
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				Logger.log("MY_VIDEOS_SETTINGS_POSITION "
						+ MY_VIDEOS_SETTINGS_POSITION);
				fragment_top_menu_user_videos.show();
				if (fragment_top_menu_user_videos
						.getUser_videos_vod_gridview() != null) {
					fragment_top_menu_user_videos.getUser_videos_vod_gridview()
							.requestFocus();
				}
				break;
			// LIVE returns from any other position to the active channel's live stream.
			case RemoteButtons.LIVE:
				// when user presses LIVE button
				if ((activeChannel != null)
						&& (!playerPosition.equals(PlayerPositions.LIVE))) {
					clearScreen();
					startChannel(activeChannel);
				}
				break;
			default:
				break;
			}
		}

		return super.onKeyDown(keyCode, e);

	}

    /**
     * The typed PIN must match exactly, without trimming; a wrong PIN shows an alert and leaves
     * the prompt open.
     */
    private void showChangeLocalUserPinDialog(final LocalUser localUser) {
        final AlertDialog dialog = Alerts.showAlertForEnterPin(this, getString(R.string.change_local_user_pin_title), getString(R.string.change_local_user_pin_text));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final EditText alert_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_edittext);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (localUser.pin.equals(alert_pin_edittext.getText().toString())) {
                    onLocalUserChangeListener(localUser);
                    dialog.dismiss();
                } else {
                    Alerts.showAlert(FullscreenActivity.this, getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                }
            }
        });
    }

    /**
     * Play and pause as a state machine over playerPosition. LIVE pauses and starts the
     * paused-live seekbar, and PLAY_IN_TIMESHIFT pauses the same way; LIVE_PAUSE and
     * LIVE_TIMESHIFT resume at the seekbar position through onSeekingStoppedInLive. VOD_TIMESHIFT
     * seeks and restores the previous position, and file content toggles between pause and play.
     * The playbar is shown at the end in every case.
     */
    public void playOrPauseStream(View view) {
        Logger.log("playOrPauseStream playerPosition " + playerPosition);
        Logger.log("playOrPauseStream device.deviceKind  " + device.deviceKind);
        Logger.log("playOrPauseStream android.os.Build.MANUFACTURER " + android.os.Build.MANUFACTURER);
        if (playerPosition.equals(PlayerPositions.LIVE_PAUSE)) {
            if (device.deviceKind.equals("STB")) {
                // On an STB a resume reloads a timeshift stream only when the seekbar is at least
                // 120 behind its maximum and the pause lasted two minutes or more; maximum 3600,
                // progress 3400 and a pause three minutes ago give a new request 200 seconds
                // behind live. Otherwise the paused VideoView simply continues. Other devices
                // always reload.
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
            // Restores the mode held before seeking, e.g. VOD.
            playerPosition = previousPlayerPosition;
        } else if (playerPosition.equals(PlayerPositions.VOD) || playerPosition.equals(PlayerPositions.VOD_TRAILER) || playerPosition.equals(PlayerPositions.TVPROGRAM) || playerPosition.equals(PlayerPositions.USERVIDEO)) {
            if (player_video_view.isPlaying()) {
                pauseVod();
            } else {
                fragment_playbar.showPlaybar();
                fragment_playbar.setLivePlayIcon(false);
                player_video_view.start();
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
        fragment_playbar.showPlaybar();
    }

    /**
     * Pausing a file stops the seekbar loop and flips the playbar icon to play, using the VOD icon
     * for VOD and trailers and the user-video icon otherwise.
     */
    private void pauseVod() {
        Logger.log("pauseVod PAUSE IN VIDEO");
        seekbarHandler.removeCallbacksAndMessages(null);
        player_video_view.pause();
        if (playerPosition.equals(PlayerPositions.VOD) || playerPosition.equals(PlayerPositions.VOD_TRAILER)) {
            fragment_playbar.setVodPlayIcon(true);
        } else {
            fragment_playbar.setUserVideoPlayIcon(true);
        }
    }

    /**
     * Pausing works only on channels with timeshift; on others the call does nothing.
     * pausedFromLiveChannel picks the seekbar tick interval, and pausedTime records when the pause
     * began.
     */
    private void pauseLiveStream(boolean pausedFromLiveChannel) {
        try {
            if (activeChannel != null && activeChannel.timeShiftAvailability) {
                seekbarHandler.removeCallbacksAndMessages(null);
                pausedFromLive = pausedFromLiveChannel;
                seekbarHandler.postDelayed(updateSeekbarPausedLiveTimeTask, 1000);
                Logger.log("seekbarHandler.postDelayed 6 ");
                fragment_playbar.stopHidingTimer();
                fragment_playbar.setLivePlayIcon(true);
                fragment_playbar.showDelayTextview();
                player_video_view.pause();
                playerPosition = PlayerPositions.LIVE_PAUSE;
                pausedTime = new Date().getTime();
                fragment_playbar.showPlaybar();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Advances the list index with wraparound; with 50 channels, index 49 moves to 0. The index
     * changes even when the result is only previewed. An empty list shows the no-channels alert
     * and returns null.
     */
    private Channel getNextChannel() {
        Channel channel = null;
        if (allChannels.size() > 0) {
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

    /**
     * Moves back with wraparound, so index 0 goes to the last channel; an empty list shows the
     * alert and returns null.
     */
    private Channel getPreviousChannel() {
        Channel channel = null;
        if (allChannels.size() > 0) {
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

    /**
     * Closes the playbar, the side panels and the top menu, plus the top submenus when the top
     * menu was showing.
     */
    private void clearScreen() {
        fragment_playbar.hidePlaybar();
        fragment_left_menu.hideLeftMenu();
        fragment_right_epg.hideEpg();
        if (fragment_top_menu.hideTopMenu("")) {
            hideAllTopSubmenu();
        }
    }

    /**
     * Returning true consumes long presses; together with the repeat-count check in onKeyDown, a
     * held key acts only once.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);

    }

    /**
     * Closes only the panel that currently has focus, as reported through setSelectedFragment.
     */
    @Override
    public void autoHideSubMenu() {
        Logger.log("autoHideSubMenu selectedFragment == " + selectedFragment);
        if (fragment_top_menu != null) {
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

    /**
     * When the playbar hides after a channel preview in LIVE, it is reset to the playing channel,
     * so a later OK does not switch; this is skipped while a PIN prompt exists for the channel.
     */
    @Override
    public void onPlaybarHide() {
        Logger.log("populatePlaybar onPlaybarHide lockedChannelPinDialog " + lockedChannelPinDialog);
        if (playerPosition == PlayerPositions.LIVE && activeChannel != null) {
            if (lockedChannelPinDialog == null) {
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

    /**
     * A program chosen in the right EPG plays from its start.
     */
    @Override
    public void OnProgramClick(TvProgram program, Channel channel) {
        if (fragment_right_epg != null) {
            fragment_right_epg.hideEpg();
        }
        startProgram(program, channel, 0);
    }

    /**
     * The user video plays on the channel its channelId refers to, from position milliseconds.
     */
    @Override
    public void onUserVideoClickListener(UserVideo userVideo, long position, String channelId) {
        if (fragment_top_menu != null) {
            fragment_top_menu.hideTopMenu("onUserVideoClickListener");
        }
        Channel channel = SharedPreferencesHelper.getChannelById(channelId);
        startUserVideo(userVideo, position, channel);
    }

    @Override
    public void onVodClickListener(VideoOnDemand videoOnDemand, boolean isTrailer) {
        if (fragment_top_menu != null) {
            fragment_top_menu.hideTopMenu("onVodClickListener");
        }
        if (isTrailer) {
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

    /**
     * Applies a local user change to the playbar and to the left menu categories, then stores that
     * user's color as active.
     */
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

    /**
     * Always reports the top menu as hidden.
     */
    @Override
    public boolean hideTopMenu() {
        Logger.log("hideTopMenuhideTopMenuhideTopMenu");
        return true;
    }

    /**
     * Opens the top menu and closes the submenu currently shown before handling the item's tag.
     */
    @Override
    public void OnMenuItemClick(Setting setting) {
        fragment_top_menu.showTopMenu(fragment_top_menu_epg, true);
        hideShownFragment();
        if (setting.tag.equals("myVideos")) {
            // When show() returns true, the top menu's hide timer is stopped so the menu stays
            // visible. On false, the submenu is hidden and the top menu is scheduled to hide after
            // HIDE_SECONDS.
            if (fragment_top_menu_user_videos.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_user_videos.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "FA SETTINGS_USER_VIDEOS");
            }
        } else if (setting.tag.equals("liveTv")) {
            // Live TV restarts the active channel only when something else is playing.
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
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_VOD'");
            }
        } else if (setting.tag.equals("radios")) {
            if (fragment_top_menu_radios.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                List<Radio> radios = SharedPreferencesHelper.getRadios();
                // Only an empty radio list shows the no-radios alert; a null list is handled like
                // a non-empty one, so the submenu is hidden and the top menu scheduled to hide.
                if (radios != null && radios.size() == 0) {
                    Alerts.showAlert(this, getString(R.string.no_radios), getString(R.string.no_radios_text), getString(R.string.ok));
                } else {
                    fragment_top_menu_radios.hide();
                    fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_RADIOS");
                }
            }
        } else if (setting.tag.equals("epg")) {
            if (fragment_top_menu_epg.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_epg.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_EPG");
            }
        } else if (setting.tag.equals("programList")) {
            if (fragment_top_menu_dvr.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_dvr.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_DVR");
            }
        } else if (setting.tag.equals("settings")) {
            if (fragment_top_menu_settings.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_settings.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_SETTINGS");
            }
        } else if (setting.tag.equals("shop")) {
            if (fragment_top_menu_shop.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_shop.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_SHOP");
            }
        } else if (setting.tag.equals("help")) {
            if (fragment_top_menu_help.show()) {
                fragment_top_menu.stopHidingTimer();
            } else {
                fragment_top_menu_help.hide();
                fragment_top_menu.hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "SETTINGS_HELP");
            }
        }
    }

    /**
     * Closes only the focused top submenu; hideAllTopSubmenu closes every one of them, and
     * hideMainVisibleFragment handles the top menu and side panels.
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
     * Closes the top menu or a side panel that has focus before a two-finger channel change.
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
     * Keeps the playbar visible and stops seekbar updates while the user drags.
     */
    @Override
    public void onSeekingStarted() {
        fragment_playbar.stopHidingTimer();
        seekbarHandler.removeCallbacksAndMessages(null);
    }

    /**
     * progress is in seconds, so 90 seeks to 90000 ms. A paused player is started and both play
     * icons reset, the seekbar loop restarts and the playbar hides after HIDE_SECONDS.
     */
    @Override
    public void onSeekingStopped(int progress) {
        try {
            Logger.log("onSeekingStopped playerPosition " + playerPosition + " and previousPlayerPosition is " + previousPlayerPosition);
            player_video_view.seekTo(progress * 1000);
            if (!player_video_view.isPlaying()) {
                player_video_view.start();
                fragment_playbar.setUserVideoPlayIcon(false);
                fragment_playbar.setVodPlayIcon(false);
            }
            seekbarHandler.removeCallbacksAndMessages(null);
            seekbarHandler.postDelayed(updateSeekbarTimeTask, 0);
            Logger.log("seekbarHandler.postDelayed 7 ");
            fragment_playbar.hidePlaybarAfterSeconds(Constants.HIDE_SECONDS);
        } catch (Exception ex) {
        }
    }

    /**
     * Progress at the maximum means the live edge: live content returns to live, while after a
     * recorded program the next program continues when activeTVProgram is set, and otherwise
     * nothing starts. Anything below the maximum plays a timeshift stream at that distance from
     * live.
     */
    @Override
    public void onSeekingStoppedInLive(int progress, boolean resume) {
        Logger.log("onSeekingStoppedInLive " + progress + " and max is " + fragment_playbar.getSeekbarMax());
        Logger.log("onSeekingStoppedInLive playerPosition " + playerPosition + " and previousPlayerPosition is " + previousPlayerPosition);
        if (progress == fragment_playbar.getSeekbarMax()) {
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
     * Shows the debug overlay and, when no reader is running, starts a thread that reads logcat
     * through su, so it yields data only where su is available. The thread waits 3 seconds, clears
     * the log and then, for each line, posts the latest parsed values to the overlay and parses
     * the line, until the stream ends or showDebugInfo is cleared.
     */
    @Override
    public void showDebugInfo() {
        hideAllTopSubmenu();
        fragment_top_menu.hideTopMenu("");
        if (debugThread == null) {
            debugThread = new Thread();
        }
        showDebugInfo = true;
        debug_wrapper.setVisibility(View.VISIBLE);
        if (debugThread != null && !debugThread.isAlive()) {
            // Reads the logcat output and parses player statistics into the debug overlay
            debugThread = new Thread() {

                @Override
                public void run() {
                    try {
                        sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Process mLogcatProc;
                    BufferedReader reader = null;
                    try {
                        Runtime.getRuntime().exec("logcat -c");
                        mLogcatProc = Runtime.getRuntime().exec("su -c logcat");
                        reader = new BufferedReader(new InputStreamReader(
                                mLogcatProc.getInputStream()));
                        Logger.log("Status555 run debugThread readLine " + reader.readLine());
                        while (((line = reader.readLine()) != null) && showDebugInfo) {


                            // The overlay update is posted before the current line is parsed, so
                            // it shows values from earlier lines.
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
                            if (line.contains("**[update_state]") && line.contains("status")) {
                                try {
                                    // The text between "status=" (seven characters skipped) and
                                    // "(last" is the player state; BUFFERING is shown in red.
                                    status = line.substring(line.indexOf("status=") + 7, line.indexOf("(last"));
                                    Logger.log("debug2 debug2 ");
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 1 ", ex);
                                }
                            }
                            if (line.contains("abuflevel")) {
                                try {
                                    String bufferLevel = line.substring(line.indexOf("abuflevel=") + 10, line.indexOf("vbublevel"));
                                    // The four trailing characters after the number are dropped.
                                    buflevel = bufferLevel.substring(0, bufferLevel.length() - 4);
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 2 ", ex);
                                }
                            }
                            if (line.contains("vbublevel")) {
                                try {
                                    String videoBufferLevel = line.substring(line.indexOf("vbublevel=") + 10, line.indexOf("abufrp="));
                                    vbublevel = videoBufferLevel.substring(0, videoBufferLevel.length() - 4);
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 3 ", ex);
                                }
                            }

                            if (line.contains(".ts") && line.contains("_b")) {

                                try {
                                    // Bitrate and chunk come from a segment name: for
                                    // "seg_b2000000_123.ts" the middle part is "2000000_123", the
                                    // bitrate is everything before the underscore minus its last
                                    // three digits, "2000", and the chunk is "123".
                                    String bitrateAndChunk = line.substring(line.indexOf("_b") + 2, line.indexOf(".ts"));
                                    Logger.log("debug4 line ");
                                    bitrate = bitrateAndChunk.substring(0, bitrateAndChunk.indexOf("_") - 3);
                                    chunknumber = bitrateAndChunk.substring(bitrateAndChunk.indexOf("_") + 1);
                                } catch (Exception ex) {
                                    bitrate = "";
                                    chunknumber = "";
                                    Logger.logError("error in debug 5 ", ex);
                                }
                            }
                            if (line.contains("**[update_state]") && line.contains("vbufrp")) {
                                try {
                                    vbufrp = line.substring(line.indexOf("vbufrp") + 7, line.indexOf("read_end")).trim();
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 6", ex);
                                }
                            }
                            if (line.contains("**[update_state]") && line.contains("abufrp")) {
                                try {
                                    abufrp = line.substring(line.indexOf("abufrp") + 7, line.indexOf("vbufrp")).trim();
                                } catch (Exception ex) {
                                    Logger.logError("error in debug 7", ex);
                                }
                            }

                            if (line.contains("GC_") && line.contains("%") && line.contains("free")){
                                try {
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
     * Sends the current content and the seekbar position in milliseconds to another device, using
     * the same type strings that startFromGCM dispatches on; live content sends only the channel
     * id.
     */
    @Override
    public void castToDevice(UserDevice userDevice, Context context) {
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

    /**
     * The radio player is released here; onPause has already stopped the VideoView.
     */
    @Override
    protected void onDestroy() {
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
     * Undoes onResume and startApplication: stores the last channel, closes the panels,
     * unregisters the three receivers and stops seekbar updates, playback and pinging. An
     * exception in any step is logged, the remaining steps are skipped and super.onPause still
     * runs.
     */
    @Override
    protected void onPause() {
        try {
            {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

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
                isActivityInForeground = false;
                if (player_video_view != null) {
                    player_video_view.stopPlayback();
                }
                if (pingingHandler != null) {
                    pingingHandler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Exception ex) {
            Logger.logError("onPause", ex);
        } finally {

            super.onPause();
        }
    }

	/**
	 * Shows the inactivity prompt only when none is showing and counts 60 seconds down in its
	 * message, one tick per second. Minutes and seconds take the singular word when the number
	 * ends in 1, e.g. 121 minutes or 31 seconds. Dismissing the prompt cancels the countdown and
	 * restarts the inactivity clock.
	 */
	private void showInactiveUserDialog() {
		try {
			Logger.log("showInactiveUserDialog");
			if (inactiveUserDialog == null || !inactiveUserDialog.isShowing()) {

				String minute_minutes = getString(R.string.words_minutes);
				if (inactiveUserTime % 10 == 1) {
					minute_minutes = getString(R.string.singular_minute);
				}

				final String text = getString(R.string.inactive_user_dialog_text_I) + " " + inactiveUserTime + " "
						+ minute_minutes + getString(R.string.inactive_user_dialog_text_II);

				inactiveUserDialog = Alerts.showAlert(this, getString(R.string.inactive_user_dialog_title), text, getString(R.string.words_continue));

				final CountDownTimer timer = new CountDownTimer(1000*60, 1000) {
					public void onTick(final long millisUntilFinished) {

						String sec = getString(R.string.seconds);
						if ((millisUntilFinished / 1000) % 10 == 1) {
							sec = getString(R.string.second);
						}
						inactiveUserDialog.setMessage(text + " " + millisUntilFinished / 1000 + " " + sec);
					}

					// When the time runs out the message changes and video, radio and pinging all
					// stop; the prompt stays up until dismissed.
					public void onFinish() {
						inactiveUserDialog.setMessage(getString(R.string.inactive_user_dialog_finished_text));
						player_video_view.setVisibility(View.GONE);
						player_video_view.stopPlayback();
						pingingHandler.removeCallbacksAndMessages(null);
						
						if (radioMediaPlayer != null){
							radioMediaPlayer.stop();
							radioMediaPlayer.release();
							radioMediaPlayer = null;
						}
						
					}

				};

				inactiveUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								timer.cancel();
								lastUserActionTime = (new Date()).getTime();
								
								// Only a stopped player triggers a restart of the active channel,
								// pinging and a full sync, so dismissing before the countdown ends
								// leaves the current content playing.
								if (!player_video_view.isPlaying()) {
									startChannel(activeChannel);
									startPingingOnInterval(2);
									VolleyTasks.syncEverythingFromServer(FullscreenActivity.this);
								}

								
							}
						});
				
				timer.start();
				
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * STB devices get remote-key instructions and others swipe instructions; Next takes focus so
	 * the remote can act on it.
	 */
	public void showInstruction(){
		if (device.deviceKind.equals("STB")){
			player_instructions_text.setText(getString(R.string.press_right_text));
			player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_remote_right));
			
		}else{
			player_instructions_text.setText(getString(R.string.swipe_right_text));
			player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_swipe_right));
		}
		
		player_instructions_wrapper.setVisibility(View.VISIBLE);
		player_instructions_next.requestFocus();
	}

	public void skipInstruction(View v){
		player_instructions_wrapper.setVisibility(View.GONE);
	}

	public void dontShowInstruction(View v){
		player_instructions_wrapper.setVisibility(View.GONE);
		SharedPreferencesHelper.putViewInstructions(false);
	}

	/**
	 * Steps through four hints by comparing the current text: right, down, left, up. At the last
	 * one Next shows the cancel text, and one more press hides the overlay.
	 */
	public void showNextInstruction(View v){
		
		if (device.deviceKind.equals("STB")){
			if (player_instructions_text.getText().equals(getString(R.string.press_right_text))){
				player_instructions_text.setText(getString(R.string.press_down_text));
				player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_remote_down));
				
			}else if (player_instructions_text.getText().equals(getString(R.string.press_down_text))){
				player_instructions_text.setText(getString(R.string.press_left_text));
				player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_remote_left));
				
			}else if (player_instructions_text.getText().equals(getString(R.string.press_left_text))){
				player_instructions_text.setText(getString(R.string.press_up_text));
				player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_remote_up));
				player_instructions_next.setText(getString(R.string.words_cancel));
				
			}else{
				player_instructions_wrapper.setVisibility(View.GONE);
			}
		}else{
			if (player_instructions_text.getText().equals(getString(R.string.swipe_right_text))){
				player_instructions_text.setText(getString(R.string.swipe_down_text));
				player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_swipe_down));
				
			}else if (player_instructions_text.getText().equals(getString(R.string.swipe_down_text))){
				player_instructions_text.setText(getString(R.string.swipe_left_text));
				player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_swipe_left));
				
			}else if (player_instructions_text.getText().equals(getString(R.string.swipe_left_text))){
				player_instructions_text.setText(getString(R.string.swipe_up_text));
				player_instructions_left_image.setImageDrawable(getResources().getDrawable(R.drawable.instruction_swipe_up));
				player_instructions_next.setText(getString(R.string.words_cancel));
				
			}else{
				player_instructions_wrapper.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the receiver that startApplication registers for registrationComplete, and starts
	 * the registration service when Play Services is available.
	 */
	private void registerForGCM() {
		Logger.log("trying to registerForGCM....");
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				try {
					
					Logger.log("mRegistrationBroadcastReceiver rec");

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					sharedPreferences.getBoolean("sentTokenToServer", false);

				} catch (Exception e) {
				}
			}
		};

		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	/**
	 * Any result other than SUCCESS stores registration as off and returns false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Logger.log("checkPlayServices resultCode " + resultCode);
		boolean res = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Logger.log("checkPlayServices This device is not supported.1 ");
			} else {
				Logger.log("checkPlayServices This device is not supported.2");
			}
			SharedPreferencesHelper.putRegisterToGCM(false);
			res = false;
		}
		return res;
	}

	/**
	 * Clears the overlays, shows the message and schedules it to hide after
	 * HIDE_SECONDS_NOTIFICATION; a new message cancels the previous timer, so it gets the full
	 * time.
	 */
	private void showNotification(final String message){
		Logger.log("showNotification notification_message_wrapper  " + notification_message_wrapper);
		if (notification_message_wrapper != null){
			clearScreen();
			notification_message.setText(message);
			notification_message_wrapper.setVisibility(View.VISIBLE);
		}
		
		if (hideNotificationHandler != null){
			hideNotificationHandler.removeCallbacksAndMessages(null);
		}
		hideNotificationHandler = new Handler();
		hideNotificationHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				hideNotification();
			}
			
		},Constants.HIDE_SECONDS_NOTIFICATION);
	}

	/**
	 * Returns true only when a visible notification was slid out.
	 */
	public boolean hideNotification(){
		boolean rv = false;
		if (notification_message_wrapper != null && notification_message_wrapper.getVisibility() == View.VISIBLE){
			Animations.hideView(this, notification_message_wrapper, R.anim.slide_out_to_right);
			rv = true;
		}
		
		return rv;
	}

	/**
	 * Opens the device picker with the current content id and the seekbar position in milliseconds
	 * as a string, with "0" for live content. Content whose active field is null opens nothing.
	 */
	public void showCastToDevicesDialog(View anchorView) {
		try {
			Logger.log("showCastToDevicesDialog " + activeVod);

			if (playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.LIVE
					|| playerPosition == PlayerPositions.PLAY_IN_TIMESHIFT) {
				
				if (activeChannel != null){
					Alerts.showUserDevicesDialog(this, activeChannel.channelId, playerPosition, "0");
				}
			}
			
			else if (playerPosition == PlayerPositions.USERVIDEO) {

				if (activeUserVideo != null) {
					String startTime = String.valueOf(fragment_playbar.getSeekbarProgress() * 1000);
					Alerts.showUserDevicesDialog(this, String.valueOf(activeUserVideo.userVideoId), playerPosition,
							startTime);
				}

			}

			else if (playerPosition == PlayerPositions.VOD_TRAILER || playerPosition == PlayerPositions.VOD) {
				
				if (activeVod != null) {
					String startTime = String.valueOf(fragment_playbar.getSeekbarProgress() * 1000);
					Alerts.showUserDevicesDialog(this, String.valueOf(activeVod.vodId), playerPosition, startTime);
				}

			}

			else if (playerPosition == PlayerPositions.TVPROGRAM) {

				if (activeTVProgram != null) {
					String startTime = String.valueOf(fragment_playbar.getSeekbarProgress() * 1000);
					Alerts.showUserDevicesDialog(this, String.valueOf(activeTVProgram.programId), playerPosition,
							startTime);
				}
			}

		} catch (Exception e) {
			Logger.logError("showCastToDevicesDialog ", e);
		}
	}

	/**
	 * Reloads the channel list and replaces activeChannel with its fresh copy; if the channel is
	 * gone activeChannel becomes null, and otherwise the playbar receives its current position.
	 */
	@Override
	public void reloadChannels() {
		allChannels = SharedPreferencesHelper.getChannels();
		if (activeChannel != null) {
			activeChannel = SharedPreferencesHelper.getChannelById(activeChannel.channelId);
		}
		if (activeChannel != null) {
			fragment_playbar.changeChannelPosition(activeChannel.channelPosition);
		}
	}

	/**
	 * Repopulates the top EPG at once when it is visible, and otherwise sets toRefreshEPG so the
	 * minute tick refreshes the playbar and right EPG; the right EPG of the active channel is
	 * refreshed in either case.
	 */
	@Override
	public void refreshEPG(){
		Logger.log("RefreshEPG called fragment_top_menu_epg " + fragment_top_menu_epg);
		Logger.log("RefreshEPG called fragment_top_menu_epg.isVisible() "
				+ (fragment_top_menu_epg != null && fragment_top_menu_epg.isVisible()));
		
		if (this != null){
		
			if (fragment_top_menu_epg != null && fragment_top_menu_epg.isVisible() ){
				fragment_top_menu_epg.setPopulateEpg(true);
				fragment_top_menu_epg.new PopulateEPGAsync().execute();
			}else{
				toRefreshEPG = true;
			}
			
			if (activeChannel != null && fragment_right_epg != null){
				fragment_right_epg.populateRightEpg(activeChannel);	
			}
		}
	}

}
