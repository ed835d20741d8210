package com.zalvomex.activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.user.LocalUser;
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
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import java.util.Date;

/**
 * Fullscreen player screen that routes remote-control keys, gestures and fragment callbacks to the
 * menus, playbar and player state.
 */
public class FullscreenActivity extends FragmentActivity implements
		BackHandledFragment.BackHandlerInterface,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		MediaPlayer.OnPreparedListener,
		PlayingInterfaces.OnChannelClickListener,
		PlayingInterfaces.OnChanelPlusMinusClickListener,
		RightEpgFragment.OnProgramClickListener,
		TopMenuFragment.OnMenuItemClickListener,
		TopMenuUserVideosFragment.OnUserVideoClickListener,
		TopMenuVodsFragment.OnVodClickListener,
		TopMenuRadiosFragment.OnRadioClickListener,
		TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu,
		TopMenuSettingsFragment.OnLocalUserChangeListener,
		ChannelNumberFragment.ChangeChannelListener,
		PlaybarFragment.SeekBarEventsInterface,
		TopMenuSettingsFragment.ShowDebugInfoListener,
		PlaybarFragment.HidePlaybarInterface,
		TopMenuFragment.HideTopMenuInterface,
		TopMenuSettingsFragment.CastListener,
		LeftMenuFragment.PositionChangedListener, RefreshEPGInterface {

	/**
	 * Static, so the playing channel and player state are shared by every instance of this
	 * activity rather than held per instance.
	 */
	private static Channel activeChannel;
	/**
	 * Channel position currently previewed in the playbar. It can differ from
	 * activeChannel.channelPosition until the centre key confirms the switch.
	 */
	private int activeChannelPositionInPlaybar;

	public static enum PlayerPositions {
		LIVE, VOD, VOD_TRAILER, TVPROGRAM, USERVIDEO, LIVE_TIMESHIFT, PLAY_IN_TIMESHIFT, LIVE_PAUSE, RADIO, VOD_TIMESHIFT
	};

	private static PlayerPositions playerPosition = PlayerPositions.LIVE;

	private static PlayerPositions previousPlayerPosition = PlayerPositions.LIVE;

	private ChannelNumberFragment fragment_channel_number;
	private LeftMenuFragment fragment_left_menu;

	private TopMenuFragment fragment_top_menu;
	private RightEpgFragment fragment_right_epg;
	private PlaybarFragment fragment_playbar;
	private TopMenuEpgFragment fragment_top_menu_epg;
	private TopMenuSettingsFragment fragment_top_menu_settings;
	private TopMenuUserVideosFragment fragment_top_menu_user_videos;
	private TopMenuRadiosFragment fragment_top_menu_radios;
	private TopMenuVodsFragment fragment_top_menu_vods;

	/**
	 * Epoch milliseconds of the last first key press handled after startup.
	 */
	private long lastUserActionTime;

	private final Handler seekbarHandler = new Handler();

	// top menu indexes
	public static int EPG_SETTINGS_POSITION;
	public static int MY_VIDEOS_SETTINGS_POSITION;
	public static int RADIOS_SETTINGS_POSITION;
	public static int VOD_SETTINGS_POSITION;

	private BackHandledFragment selectedFragment;

	private Channel previousChannel;

	/** Instructions fields */
	private RelativeLayout player_instructions_wrapper;
	private Button player_instructions_skip;
	private Button player_instructions_next;
	private Button player_instructions_dont_show_again;

	private String selectedLang;
	private boolean applicationStarted = false;

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent e) {
		Logger.log("onKeyDown selectedFragment" + selectedFragment);
		Logger.log("onKeyDown selectedFragmen keyCode " + keyCode);
		Logger.log("onKeyDown selectedFragmen getCurrentFocus "
				+ getCurrentFocus());

		// Only the first event of a press is handled, so a held key does not repeat the action.
		// Before the application has started, keys fall straight through to super.onKeyDown.
		if (e.getRepeatCount() == 0 && applicationStarted) {
			// Keep the top menu grid from taking focus while navigating down,
			// right or left inside the settings submenu.
			if (selectedFragment instanceof TopMenuSettingsFragment) {
				Logger.log("onKeyDown selectedFragment" + selectedFragment);

				if (keyCode == 20
						|| keyCode == 22
						|| keyCode == 21) {
					fragment_top_menu.top_menu_gridview.setFocusable(false);
					Logger.log("onKeyDown selectedFragment "
							+ "setFocusable false");
				} else {
					fragment_top_menu.top_menu_gridview.setFocusable(true);
				}
			}
			// Recorded before the instructions check, so a press swallowed by the instructions
			// overlay still counts as user activity.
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
					// Returns before the switch and before super.onKeyDown, so this press only
					// moves focus onto the instructions buttons.
					player_instructions_next.requestFocus();
					return false;
				}
			}
			// Every handled key still reaches super.onKeyDown at the end, so the return value is
			// always the default handling's.
			switch (keyCode) {
			// Digit keys each clear the screen and append one digit to the channel number being
			// typed, e.g. case 8 appends 1 and case 7 appends 0.
			case 8:
				clearScreen();
				fragment_channel_number.appendChannelNumber(1);
				break;
			case 9:
				clearScreen();
				fragment_channel_number.appendChannelNumber(2);
				break;
			case 10:
				clearScreen();
				fragment_channel_number.appendChannelNumber(3);
				break;
			case 11:
				clearScreen();
				fragment_channel_number.appendChannelNumber(4);
				break;
			case 12:
				clearScreen();
				fragment_channel_number.appendChannelNumber(5);
				break;
			case 13:
				clearScreen();
				fragment_channel_number.appendChannelNumber(6);
				break;
			case 14:
				clearScreen();
				fragment_channel_number.appendChannelNumber(7);
				break;
			case 15:
				clearScreen();
				fragment_channel_number.appendChannelNumber(8);
				break;
			case 16:
				clearScreen();
				fragment_channel_number.appendChannelNumber(9);
				break;
			case 7:
				clearScreen();
				fragment_channel_number.appendChannelNumber(0);
				break;
			case 20:
				// While the instructions overlay is visible, the direction keys do nothing here.
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					swipeToBottom();
				}
				break;
			case 22:
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					if (selectedFragment instanceof TopMenuSettingsFragment) {
						// On the LOCALUSERS and SUBSCRIBER settings screens, left and right stay
						// inside the submenu and never swipe.
						if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.LOCALUSERS) {
						} else if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.SUBSCRIBER) {
						} else {
							swipeToRight();
						}
					} else if (selectedFragment instanceof PlaybarFragment) {
						// In LIVE with the playbar selected, right only previews the next channel
						// in the playbar. Playback does not change until the centre key is
						// pressed.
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
										.hidePlaybarAfterSeconds(8000);
							}
						} else {
							swipeToRight();
						}
					} else {
						swipeToRight();
					}
				}
				break;
			case 21:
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
										.hidePlaybarAfterSeconds(8000);
							}
						} else {
							swipeToLeft();
						}
					} else {
						swipeToLeft();
					}
				}
				break;
			case 19:
				Logger.log("RemoteButtons.NAVUP 19");
				if (player_instructions_wrapper.getVisibility() == View.VISIBLE) {
				} else {
					if (selectedFragment instanceof TopMenuSettingsFragment) {
						if (fragment_top_menu_settings.getCurrentPosition() == TopMenuSettingsFragment.Positions.LOCALUSERS) {
							View view = getCurrentFocus();

							// Inside LOCALUSERS, up leaves the submenu only from the focused view
							// tagged "red".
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
			case 23:
				if (playerPosition == PlayerPositions.LIVE
						&& fragment_playbar.isVisible() && activeChannel != null) {
					// Restarts playback only when the previewed position differs from the playing
					// one. For example, with channel 5 playing and the playbar moved to 7, channel
					// 7 is fetched by position and started.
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
			case 85:
			case 86:
			case 126:
			case 139:
				// All four keys call the same handler, which decides itself whether to play or
				// pause.
				this.playOrPauseStream(null);
				break;

			case 89:
			case 138:
				Logger.log("playerPosition REWIND " + playerPosition);
				// Rewind Stream
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();
				if (fragment_top_menu.hideTopMenu("")) {
					hideAllTopSubmenu();
				}

				if (playerPosition.equals(PlayerPositions.LIVE)
						|| playerPosition.equals(PlayerPositions.LIVE_TIMESHIFT)
						|| playerPosition
								.equals(PlayerPositions.PLAY_IN_TIMESHIFT)) {
					// Only channels with timeshift available enter LIVE_TIMESHIFT. Otherwise the
					// press leaves the state unchanged.
					if (activeChannel.timeShiftAvailability == true) {
						fragment_playbar.showPlaybar();
						// The hide timer and every pending seekbar callback are cleared before
						// seeking starts, so the playbar is not hidden mid-seek.
						fragment_playbar.stopHidingTimer();
						seekbarHandler.removeCallbacksAndMessages(null);
						// The key code, 138 here and 171 for the other seek key, is passed through
						// to startTimeshift.
						fragment_playbar.startTimeshift(138);
						// Remembers the state timeshift was entered from, then switches to
						// LIVE_TIMESHIFT.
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
							.startTimeshift(138);
					// previousPlayerPosition is overwritten only when startTimeshift returns
					// false. A second seek press then keeps the original state, for example VOD,
					// instead of VOD_TIMESHIFT.
					if (!inTimeShift) {
						previousPlayerPosition = playerPosition;
					}
					playerPosition = PlayerPositions.VOD_TIMESHIFT;
				}

				break;
			case 90:
			case 171:
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();
				if (fragment_top_menu.hideTopMenu("")) {
					hideAllTopSubmenu();
				}

				if (playerPosition.equals(PlayerPositions.LIVE)
						|| playerPosition.equals(PlayerPositions.LIVE_TIMESHIFT)
						|| playerPosition
								.equals(PlayerPositions.PLAY_IN_TIMESHIFT)) {
					if (activeChannel.timeShiftAvailability == true) {
						fragment_playbar.showPlaybar();
						fragment_playbar.stopHidingTimer();
						seekbarHandler.removeCallbacksAndMessages(null);
						fragment_playbar.startTimeshift(171);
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
							.startTimeshift(171);
					Logger.log("playerPosition wasInTimeshift " + wasInTimeshift);
					if (!wasInTimeshift) {
						previousPlayerPosition = playerPosition;
					}
					playerPosition = PlayerPositions.VOD_TIMESHIFT;
				}

				break;
			case 92:
			case 166:
				Logger.log("getLockedChannels onKeyDown");
				fragment_right_epg.hideEpg();
				fragment_left_menu.hideLeftMenu();
				startNextChannel();
				break;
			case 93:
			case 167:
				fragment_right_epg.hideEpg();
				fragment_left_menu.hideLeftMenu();
				startPreviousChannel();
				break;
			case 142:
			case 229:
				// Jumps back only when a previous channel exists and it is not the one already
				// playing.
				if (((previousChannel != null) && !previousChannel.channelId
						.equals(activeChannel.channelId))) {
					clearScreen();
					startChannel(previousChannel);
				}
				break;
			case 135:
				// Show top menu
				if (fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
				} else {
					hideAllTopSubmenu();
					// Automatically hide top menu after 8 seconds.
					fragment_top_menu.hideTopMenuAfterSeconds(
							8000, "MOVIES");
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
			case 141:
				// The movies shortcut does nothing unless movies settings exist.
				if (SharedPreferencesHelper.hasMoviesSettings()) {
					if (fragment_top_menu.showTopMenu(fragment_top_menu_epg,
							false)) {

					} else {
						hideAllTopSubmenu();
						// Automatically hide top menu after 8 seconds.
						fragment_top_menu.hideTopMenuAfterSeconds(
								8000, "MOVIES");
					}
					fragment_playbar.hidePlaybar();
					fragment_left_menu.hideLeftMenu();
					fragment_right_epg.hideEpg();

					fragment_top_menu.getTopMenuGridView().setSelection(
							VOD_SETTINGS_POSITION);
					fragment_top_menu_vods.show();
				}
				break;

			case 130:
			case 140:
				// Recording is offered only while a live state is active, and only for a current
				// program on a channel that allows recording. Otherwise an explanatory alert is
				// shown.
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
						// A non-null result means the program is already in My Videos, so the
						// dialog offers removal instead.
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

						// The button's action is chosen from the title text: either add title
						// triggers an add, and anything else triggers a remove.
						final String finalTitle = addToMyVideosTitle;
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (finalTitle
												.equals(getString(R.string.addToMyVideos))
												|| finalTitle
														.equals(getString(R.string.schedule_for_recording))) {
											new VolleyTasks().addTvProgramToMyVideos(
													-1,
													FullscreenActivity.this,
													tvProgram);
										} else {
											if (userVideo != null) {
												handleHideDialog();
											}
										}
										// The dialog closes after either request is started,
										// without waiting for its result.
										alertDialog.dismiss();
									}

									// Removes by userVideoId, which is reached only when userVideo
									// was found above.
									private void handleHideDialog() {

										new VolleyTasks();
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
			case 183: {
				// A colour key switches to that colour's local user only if one exists and is not
				// already active. A user without a PIN is switched at once, and one with a PIN
				// gets the PIN dialog first.
				LocalUser localUser = SharedPreferencesHelper
						.getLocalUserByColor("red");
				if (localUser != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUser.color)) {
					if (localUser.pin == null) {
						onLocalUserChangeListener(localUser);
					} else {
						showChangeLocalUserPinDialog(localUser);
					}
				}
				break;
			}
			case 184: {
				LocalUser localUserGreen = SharedPreferencesHelper
						.getLocalUserByColor("green");
				if (localUserGreen != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUserGreen.color)) {
					if (localUserGreen.pin == null) {
						onLocalUserChangeListener(localUserGreen);
					} else {
						showChangeLocalUserPinDialog(localUserGreen);
					}
				}
				break;
			}
			case 185: {
				LocalUser localUserYellow = SharedPreferencesHelper
						.getLocalUserByColor("yellow");
				if (localUserYellow != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUserYellow.color)) {
					if (localUserYellow.pin == null) {
						onLocalUserChangeListener(localUserYellow);
					} else {
						showChangeLocalUserPinDialog(localUserYellow);
					}
				}
				break;
			}
			case 186: {
				LocalUser localUserBlue = SharedPreferencesHelper
						.getLocalUserByColor("blue");
				if (localUserBlue != null
						&& !SharedPreferencesHelper.getActiveLocalUserColor()
								.equals(localUserBlue.color)) {
					if (localUserBlue.pin == null) {
						onLocalUserChangeListener(localUserBlue);
					} else {
						showChangeLocalUserPinDialog(localUserBlue);
					}
				}
				break;
			}
			case 179:
				// Unlike the other shortcuts, the playbar, left menu and EPG are hidden here only
				// when showTopMenu returns true.
				if (fragment_top_menu.showTopMenu(fragment_top_menu_epg, true)) {
					fragment_playbar.hidePlaybar();
					fragment_left_menu.hideLeftMenu();
					fragment_right_epg.hideEpg();
				}
				break;
			case 165:
				// The playbar is not shown while a radio is playing.
				if (!playerPosition.equals(PlayerPositions.RADIO)) {
					clearScreen();
					fragment_playbar.showPlaybar();
				}
				break;
			case 172:
				// Show EPG
			case 233:
				// show top menu with the EPG submenu,
				// hide playbar, left menu and right EPG

				if (!fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
					hideAllTopSubmenu();
					fragment_top_menu.hideTopMenuAfterSeconds(
							8000, "MOVIES");
				}
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				// Repopulates the EPG submenu in the background each time the shortcut is used.
				fragment_top_menu_epg.new PopulateEPGAsync().execute();

				fragment_top_menu.getTopMenuGridView().setSelection(
						EPG_SETTINGS_POSITION);
				fragment_top_menu_epg.show();
				Logger.log("EPG_SETTINGS_POSITION " + EPG_SETTINGS_POSITION);
				break;
			case 170:
				// show top menu with settings,
				// hide playbar, left menu and right EPG
				if (!fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
					hideAllTopSubmenu();
				}
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				// Settings are selected by the fixed grid index 7, not by a stored position.
				fragment_top_menu.getTopMenuGridView().setSelection(7);
				fragment_top_menu_settings.show();
				break;
			case 178:
				if (!fragment_top_menu.showTopMenu(fragment_top_menu_epg, false)) {
					hideAllTopSubmenu();
					fragment_top_menu.hideTopMenuAfterSeconds(
							8000, "MY_VIDEOS");
				}
				fragment_top_menu.getTopMenuGridView().setSelection(
						MY_VIDEOS_SETTINGS_POSITION);
				fragment_playbar.hidePlaybar();
				fragment_left_menu.hideLeftMenu();
				fragment_right_epg.hideEpg();

				Logger.log("MY_VIDEOS_SETTINGS_POSITION "
						+ MY_VIDEOS_SETTINGS_POSITION);
				fragment_top_menu_user_videos.show();
				// The grid is focused only if the submenu has already created it.
				if (fragment_top_menu_user_videos
						.getUser_videos_vod_gridview() != null) {
					fragment_top_menu_user_videos.getUser_videos_vod_gridview()
							.requestFocus();
				}
				break;
			case 177:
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

}
