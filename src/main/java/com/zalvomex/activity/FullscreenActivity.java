package com.zalvomex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.reseller.Server;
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
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener,
		PlayingInterfaces.OnChanelPlusMinusClickListener, RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener, TopMenuUserVideosFragment.OnUserVideoClickListener, TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener, TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu, TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener,
		PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener, PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface, TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {

	public static final String REGISTRATION_COMPLETE = "registrationComplete";

	public static int VOD_SETTINGS_POSITION;
	public static int MY_VIDEOS_SETTINGS_POSITION;
	public static int RADIOS_SETTINGS_POSITION;
	public static int EPG_SETTINGS_POSITION;

	/**
	 * -c 1 sends a single packet and -W 1 waits one second for the reply.
	 */
	public static String pingCommand = "/system/bin/ping -c 1 -W 1 stream1.iptv-host.example";

	public static boolean isActivityInForeground = false;

	public static RefreshEPGInterface refreshEPGInterface;

	public enum PlayerPositions {
		LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT
	};

	private boolean changed;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private AlertDialog inactiveUserDialog, lockedChannelPinDialog, networkErrorDialog, wifiAndSTBDialog;

	/**
	 * Static like the player state, so a recreated activity still sees the last active channel.
	 */
	private static Channel activeChannel;

	private VideoView player_video_view;
	private MediaPlayer radioMediaPlayer;

	private Channel previousChannel;
	/**
	 * Static, so the player state is shared by every instance of this activity and outlives
	 * recreation within the process.
	 */
	private static PlayerPositions playerPosition = PlayerPositions.LIVE;

	private static PlayerPositions previousPlayerPosition = PlayerPositions.LIVE;

	private Reseller reseller;
	private User user;

	private Timer checkPlayerTimer;
	private Integer seekPosition;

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

	private GestureDetector gestureScanner;
	private int selectedChannelPositionInList;
	private int activeChannelPositionInPlaybar;
	private String activeChannelName;

	private BackHandledFragment selectedFragment;

	private TvProgram activeTVProgram;
	private UserVideo activeUserVideo;
	private VideoOnDemand activeVod;

	private TopMenuUserVideosFragment fragment_top_menu_user_videos;
	private TopMenuVodsFragment fragment_top_menu_vods;

	private String selectedLang;

	/**
	 * Handlers created at field initialisation bind to the looper of the thread that builds the
	 * activity.
	 */
	private final Handler seekbarHandler = new Handler();

	private final Handler startStreamHandler = new Handler();

	private Handler startApplicationHandler;
	private long applicationStartTime;

	private UserDevice device;

	private ImageView splashImage;

	private Thread debugThread;

	private boolean isTwoFingers;

	private RelativeLayout debug_wrapper;
	private TextView statustext, abufrptext, vbufrptext, bufferleveltext, chunknumbertext, bubleveltext, bitratetext;
	private String status = "", buflevel = "", bitrate = "", vbublevel = "", chunknumber = "", abufrp = "", vbufrp = "", freeram = "";
	private String networkStatus;

	private int tokenProblemsCounter = 0;

	private boolean showDebugInfo = false;

	private boolean pausedFromLive;

	private long lastUserActionTime;

	private boolean toRefreshEPG = true;

	private long lastPingTime = 0;

	private long pausedTime = 0;

	/**
	 * Minutes, as passed to DateTimeParser.minutes in the time-tick check.
	 */
	private int inactiveUserTime = 120;

	private final Handler waitForNetworkHandler = new Handler();
	private final Handler pingingHandler = new Handler();
	private ProgressBar player_video_view_progress_bar;

	private String line;

	private int pingFailedCount = 0;

	private boolean internetLost;

	private Handler hideNotificationHandler;

	private TextView notification_message;

	private LinearLayout notification_message_wrapper;

	private RelativeLayout player_instructions_wrapper;

	private TextView player_instructions_text;

	private Button player_instructions_skip;

	private Button player_instructions_next;

	private Button player_instructions_dont_show_again;

	private ImageView player_instructions_left_image;

	private ImageView ads_icon;
	private ImageView radio_icon;

	private ImageView not_live_program_icon;

	private LinearLayout radio_wrapper;

	private TextView radio_name;

	private String streamUUID = "";

	private final Runnable updateSeekbarTimeTask = new Runnable() {
		@Override
		public void run() {
			// A zero duration, a missing fragment or a detached playbar ends the loop because
			// nothing is posted again. Something must post the task again to restart it.
			if (fragment_playbar != null && player_video_view != null && fragment_playbar.isAdded() && player_video_view.getDuration() != 0) {
				fragment_playbar.setSeekbarMax(player_video_view.getDuration());
				// Progress is in whole seconds, so 65400 ms becomes 65. Max is set from
				// getDuration() unchanged.
				int mCurrentPosition = player_video_view.getCurrentPosition() / 1000;
				fragment_playbar.setSeekbarProgress(mCurrentPosition);
				// The task reposts itself every second while the guard above holds.
				seekbarHandler.postDelayed(this, 1000);
				Logger.log("seekbarHandler.postDelayed 8 ");
			}
		}
	};

	private final Runnable updateSeekbarPausedLiveTimeTask = new Runnable() {
		@Override
		public void run() {
			if (fragment_playbar != null && player_video_view != null && fragment_playbar.isAdded()) {
				if (pausedFromLive) {
					seekbarHandler.postDelayed(this, 1000);
				} else {
					// Each run lowers the bar by one step. The period is 1000 ms when paused from
					// live and 965 ms otherwise, which gives about 62 steps per minute (60000 /
					// 965) instead of 60.
					seekbarHandler.postDelayed(this, 965);
				}

				// The decrement runs after the repost, so it happens on every run while the
				// playbar is attached.
				fragment_playbar.decreaseSeekbarProgress();
			}
		}
	};

	// Digits and navigation keys keep the adult PIN dialog open, channel up/down switch channel
	DialogInterface.OnKeyListener dialogOnKeyAdultPinListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN is handled, so a key press acts once and not again on release.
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
					// Digits, delete, captions and navigation keep the PIN dialog open so the PIN
					// can still be entered and edited.
					break;
				case KeyEvent.KEYCODE_PAGE_UP:
					dialog.dismiss();
					startNextChannel();
					break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					dialog.dismiss();
					startPreviousChannel();
					break;
				// Any other key closes the PIN dialog and leaves the current channel as it is.
				default:
					dialog.dismiss();
					break;
				}
			}
			// Returning false leaves the key unconsumed, so the dialog's own handling (such as
			// typing into its field) still runs.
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
					// The playbar and right EPG are refreshed only for LIVE or LIVE_TIMESHIFT, and
					// only when no PIN dialog exists at all. A dismissed dialog still blocks this
					// until the field is null.
					if (toRefreshEPG && (playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.LIVE) && lockedChannelPinDialog == null) {
						Logger.log("timeTICK fragment_playbar.populatePlaybar");
						fragment_playbar.populatePlaybar(activeChannel, activeChannelName, playerPosition);
						fragment_right_epg.populateRightEpg(activeChannel);
					}
					if (fragment_top_menu_epg != null) {
						fragment_top_menu_epg.setPopulateEpg(true);
					}
					Logger.log("lastUserActionTime " + lastUserActionTime);
					// Zero means no user action has been recorded yet, so the inactivity check is
					// skipped.
					if (lastUserActionTime != 0) {
						Logger.log("inactiveUserTime " + inactiveUserTime);
						// The dialog is due once inactiveUserTime minutes have passed since the
						// last action. With the default of 120 that is two hours.
						if (new Date().getTime() > lastUserActionTime + DateTimeParser.minutes(inactiveUserTime)) {
							showInactiveUserDialog();
						}
					}
				}
				// The active load balancer returns to the first listed server at most every 5
				// minutes. With a null or empty list the sync time is not stored, so the check
				// runs again on every tick.
				if (SharedPreferencesHelper.getLastSyncTimeForLoadbalancer() + DateTimeParser.minutes(5) <= new Date().getTime()) {
					List<Server> allLoadbalancerServers = SharedPreferencesHelper.getLoadbalancerServers();
					if (allLoadbalancerServers != null && allLoadbalancerServers.size() > 0) {
						SharedPreferencesHelper.putActiveLoadbalancerServer(allLoadbalancerServers.get(0).getServerDns());
						SharedPreferencesHelper.putLastSyncTimeForLoadbalancer(new Date().getTime());
					}
				}
				// Servers and channels are refetched at most once an hour, and never while the
				// locked-channel PIN dialog is showing.
				if (SharedPreferencesHelper.getLastSyncTymeForChannels() + DateTimeParser.hours(1) <= new Date().getTime() && (lockedChannelPinDialog == null || !lockedChannelPinDialog.isShowing())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							VolleyTasks.getServers(-1, FullscreenActivity.this);
							VolleyTasks.getChannelsForUser(-1, FullscreenActivity.this, false);
						}
					}).run();
				}
				// This runs on every tick, even without an active channel and even when the timed
				// checks above are skipped.
				VolleyTasks.syncEverythingFromServer(FullscreenActivity.this);
			} catch (Exception e) {
				Logger.logError("onReceive ", e);
			}
		}
	};

	// Digit keys close the dialog and start entering a channel number
	DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				Logger.log("onKeyDown dialogOnKeyListener");
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
					// The screen is cleared before the digit is passed on, so number entry starts
					// on an empty overlay.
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
				// Keys without a case here only close the dialog.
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
				// A missing gcmCode makes equals throw. The catch below logs it and the message is
				// ignored.
				if (code.equals("100")) {
					showNotification(message);
				} else if (code.equals("610")) {
					// The login screen is started before the user is logged out and this activity
					// finishes. It is kept out of recents.
					Intent intentLogin = new Intent(FullscreenActivity.this, LoginActivity.class);
					intentLogin.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intentLogin);
					SharedPreferencesHelper.logoutUser(FullscreenActivity.this);
					finish();
				} else if (code.equals("500")) {
					// For this code the message body carries the channel id, not display text.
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

}
