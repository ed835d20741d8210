package com.zalvomex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalvomex.R;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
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
import com.zalvomex.fragments.TopMenuRadiosFragment;
import com.zalvomex.fragments.TopMenuSettingsFragment;
import com.zalvomex.fragments.TopMenuUserVideosFragment;
import com.zalvomex.fragments.TopMenuVodsFragment;
import com.zalvomex.gcm.RegistrationIntentService;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import java.util.Date;
import java.util.List;

/**
 * Fullscreen player screen: it holds the current playback mode and content and serves as the
 * listener for its menu, EPG, playbar and settings fragments.
 */
public class FullscreenActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
								GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
								MediaPlayer.OnPreparedListener, PlayingInterfaces.OnChannelClickListener,
								PlayingInterfaces.OnChanelPlusMinusClickListener,
								RightEpgFragment.OnProgramClickListener, TopMenuFragment.OnMenuItemClickListener,
								TopMenuUserVideosFragment.OnUserVideoClickListener,
								TopMenuVodsFragment.OnVodClickListener, TopMenuRadiosFragment.OnRadioClickListener,
								TopMenuDvrFragment.OnDVRProgramClickListener, AutoHideSubmenu,
								TopMenuSettingsFragment.OnLocalUserChangeListener, ChannelNumberFragment.ChangeChannelListener,
								PlaybarFragment.SeekBarEventsInterface, TopMenuSettingsFragment.ShowDebugInfoListener,
								PlaybarFragment.HidePlaybarInterface, TopMenuFragment.HideTopMenuInterface,
								TopMenuSettingsFragment.CastListener, LeftMenuFragment.PositionChangedListener,
								RefreshEPGInterface { 


	/**
	 * Static, so the mode outlives this activity instance and is shared by every instance in the
	 * process.
	 */
	private static PlayerPositions playerPosition = PlayerPositions.LIVE;
	/**
	 * Static like playerPosition; reloadChannels re-resolves it by id and may set it to null.
	 */
	private static Channel activeChannel;
	
	private TvProgram activeTVProgram;
	private UserVideo activeUserVideo;
	private VideoOnDemand activeVod;
	private List<Channel> allChannels;
	
	private UserDevice device;

	private PlaybarFragment fragment_playbar;
	private TopMenuEpgFragment fragment_top_menu_epg;
	private RightEpgFragment fragment_right_epg;
	
	private VideoView player_video_view;
	private MediaPlayer radioMediaPlayer;
	private final Handler pingingHandler = new Handler();
	private long lastUserActionTime;
	
	private RelativeLayout player_instructions_wrapper;
	private TextView player_instructions_text;
	private Button player_instructions_next;
	private ImageView player_instructions_left_image;
	
	private TextView notification_message;
	private LinearLayout notification_message_wrapper;
	private Handler hideNotificationHandler;
	
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	
	private boolean toRefreshEPG = true;
	/**
	 * Shown to the user as a number of minutes in the inactivity dialog text.
	 */
	private int inactiveUserTime = 120;
	private AlertDialog inactiveUserDialog;

	/**
	 * Shows at most one inactivity dialog and starts a 60 second countdown; if nobody dismisses
	 * it, playback stops. Any exception is swallowed, so the dialog is simply not shown.
	 */
	private void showInactiveUserDialog() {
		try {
			Logger.log("showInactiveUserDialog");
			// Guard keeps a second dialog and a second timer from starting while one is already on
			// screen.
			if (inactiveUserDialog == null || !inactiveUserDialog.isShowing()) {

				String minute_minutes = getString(R.string.words_minutes);
				// Singular wording whenever the last digit is 1, so 1, 11 and 21 read "minute" and
				// the default 120 reads "minutes".
				if (inactiveUserTime % 10 == 1) {
					minute_minutes = getString(R.string.singular_minute);
				}

				final String text = getString(R.string.inactive_user_dialog_text_I) + " " + inactiveUserTime + " "
						+ minute_minutes + getString(R.string.inactive_user_dialog_text_II);

				inactiveUserDialog = Alerts.showAlert(this, getString(R.string.inactive_user_dialog_title), text, getString(R.string.words_continue));

				// 60000 ms total, ticking every 1000 ms.
				final CountDownTimer timer = new CountDownTimer(1000*60, 1000) {
					public void onTick(final long millisUntilFinished) {

						String sec = getString(R.string.seconds);
						// Same last-digit rule as the minutes: 31 s and 11 s get the singular
						// word.
						if ((millisUntilFinished / 1000) % 10 == 1) {
							sec = getString(R.string.second);
						}
						// The message is rebuilt from the fixed text on each tick, so the seconds
						// are replaced, not appended; 59000 ms left shows "59".
						inactiveUserDialog.setMessage(text + " " + millisUntilFinished / 1000 + " " + sec);
					}

					public void onFinish() {
						inactiveUserDialog.setMessage(getString(R.string.inactive_user_dialog_finished_text));
						player_video_view.setVisibility(View.GONE);
						player_video_view.stopPlayback();
						// Removes every pending ping task, not just one, so no pings run after the
						// timeout.
						pingingHandler.removeCallbacksAndMessages(null);
						
						if (radioMediaPlayer != null){
							radioMediaPlayer.stop();
							// Released and then nulled so later null checks see that no radio
							// player exists.
							radioMediaPlayer.release();
							radioMediaPlayer = null;
						}
						
					}

				};

				// Dismissing cancels the timer; without this, onFinish would still stop playback
				// after the user chose to continue.
				inactiveUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								timer.cancel();
								lastUserActionTime = (new Date()).getTime();
								
								// Restarts only when nothing is playing, which covers playback
								// that onFinish stopped.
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
	
	public enum PlayerPositions{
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
	
	
	public void showInstruction(){
		// deviceKind "STB" selects remote-key instructions; any other kind gets swipe
		// instructions. device must be set before this runs.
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
		// Persists the choice so instructions are not offered again.
		SharedPreferencesHelper.putViewInstructions(false);
	}

	/**
	 * The current step is found by comparing the displayed text. Order is right, down, left, up,
	 * then hide. The last step relabels the button to cancel.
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

		// The registration service starts only when Play Services report success.
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	/**
	 * Any non-success code, whether recoverable or not, stores putRegisterToGCM(false) and returns
	 * false.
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
	
	
	private void showNotification(final String message){
		Logger.log("showNotification notification_message_wrapper  " + notification_message_wrapper);
		if (notification_message_wrapper != null){
			// Clears the rest of the screen so the message is the only overlay.
			clearScreen();
			notification_message.setText(message);
			notification_message_wrapper.setVisibility(View.VISIBLE);
		}
		
		// Cancels the previous hide so that only the newest message's timer applies.
		if (hideNotificationHandler != null){
			hideNotificationHandler.removeCallbacksAndMessages(null);
		}
		hideNotificationHandler = new Handler();
		hideNotificationHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				hideNotification();
			}
			
		},2*60*1000);
	}
	
	/**
	 * Returns true only when a visible notification was actually being hidden.
	 */
	public boolean hideNotification(){
		boolean rv = false;
		if (notification_message_wrapper != null && notification_message_wrapper.getVisibility() == View.VISIBLE){
			Animations.hideView(this, notification_message_wrapper, R.anim.slide_out_to_right);
			rv = true;
		}
		
		return rv;
	}

	public void showCastToDevicesDialog(View anchorView) {
		try {
			Logger.log("showCastToDevicesDialog " + activeVod);

			// Live modes cast from the start with "0". RADIO, LIVE_PAUSE and VOD_TIMESHIFT open no
			// dialog.
			if (playerPosition == PlayerPositions.LIVE_TIMESHIFT || playerPosition == PlayerPositions.LIVE
					|| playerPosition == PlayerPositions.PLAY_IN_TIMESHIFT) {
				
				if (activeChannel != null){
					Alerts.showUserDevicesDialog(this, activeChannel.channelId, playerPosition, "0");
				}
			}
			
			else if (playerPosition == PlayerPositions.USERVIDEO) {

				if (activeUserVideo != null) {
					// Seekbar progress times 1000; a progress of 75 sends "75000".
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

	@Override
	public void reloadChannels() {
		// Reloads from stored channels and looks the active channel up again by id, so it becomes
		// null if that id no longer exists.
		allChannels = SharedPreferencesHelper.getChannels();
		if (activeChannel != null) {
			activeChannel = SharedPreferencesHelper.getChannelById(activeChannel.channelId);
		}
		// Checked again because the lookup above may have returned null.
		if (activeChannel != null) {
			fragment_playbar.changeChannelPosition(activeChannel.channelPosition);
		}
	}
	
	@Override
	public void refreshEPG(){
		Logger.log("RefreshEPG called fragment_top_menu_epg " + fragment_top_menu_epg);
		Logger.log("RefreshEPG called fragment_top_menu_epg.isVisible() "
				+ (fragment_top_menu_epg != null && fragment_top_menu_epg.isVisible()));
		
		if (this != null){
		
			// Repopulates at once only while the EPG menu is visible; otherwise the refresh is
			// deferred through toRefreshEPG.
			if (fragment_top_menu_epg != null && fragment_top_menu_epg.isVisible() ){
				fragment_top_menu_epg.setPopulateEpg(true);
				fragment_top_menu_epg.new PopulateEPGAsync().execute();
			}else{
				toRefreshEPG = true;
			}
			
			// The right EPG is refreshed in both cases whenever a channel is active.
			if (activeChannel != null && fragment_right_epg != null){
				fragment_right_epg.populateRightEpg(activeChannel);	
			}
		}
	}
	
}
