/*
 * Drives a slide-down panel that first shows a grid of video categories and, when one is picked,
 * slides in either the user's own recordings as a list or the on-demand videos of that category as
 * a grid. The static field position records which of these three views is showing; back presses
 * and hide() read it to decide which view to slide away and then reset it to CATEGORIES. Every
 * touch or key event restarts a timer that hides the panel and tells the activity to close its
 * submenu. The host activity must implement all five listener interfaces cast in init(). Views,
 * the recordings adapter and the context are held in static fields so that the static
 * refreshUserVideos and calculateRecordingAvalability can reach them from outside any instance.
 */
package com.zalvomex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.adapter.TopMenuUserVideoCategoriesAdapter;
import com.zalvomex.adapter.TopMenuUserVideosAdapter;
import com.zalvomex.adapter.TopMenuVodsAdapter;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.CategoryInfo;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.reseller.Help;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TopMenuUserVideosFragment extends BackHandledFragment{

	/**
	 * Static, so the most recently inflated view of any instance is the one every static method
	 * and instance touches.
	 */
	private static GridView user_videos_categories_gridview, user_videos_vod_gridview;
	
	private AutoHideSubmenu autoHideSubmenu;
	
	/**
	 * Which of the three views is on screen; onBackPressed, hide and refreshUserVideos branch on
	 * it and all set it back to CATEGORIES.
	 */
	private static Positions position;
	
	/**
	 * Pending auto-hide timer, or null when none is pending; replaced on each restart and cleared
	 * by touches other than ACTION_UP.
	 */
	private Handler hideHandler;
		
	private static TextView my_videos_remainSeconds;
	
	private static ProgressBar my_videos_remainSecondsProgressBar;
	private static RelativeLayout my_videos_remainSecondsWrapper;

	/**
	 * Exposes the on-demand grid; it is static, so this returns whichever grid was last inflated.
	 */
	public GridView getUser_videos_vod_gridview() {
		return user_videos_vod_gridview;
	}

	protected BackHandlerInterface backHandlerInterface;
	private OnUserVideoClickListener onUserVideoClickListener;
	private TopMenuVodsFragment.OnVodClickListener onVodClickListener;
	private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
	
	private TopMenuVodsAdapter topMenuVodsAdapter;
	/**
	 * Static so refreshUserVideos can refill it without an instance; it creates one itself if none
	 * exists yet.
	 */
	private static TopMenuUserVideosAdapter userVideosAdapter;
	
	/**
	 * Used by the static calculateRecordingAvalability to load string resources.
	 */
	private static Context context;
	
	public TopMenuUserVideosFragment(){
		Logger.log("TopMenuUserVideosFragment new TopMenuUserVideosFragment ");
	}

	public static TopMenuUserVideosFragment newInstance() {
		return new TopMenuUserVideosFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log("TopMenuUserVideosFragment onCreate ");
		// Runs before super.onCreate and needs getActivity() to be non-null; each cast throws
		// ClassCastException if the activity lacks that interface.
		init();
		super.onCreate(savedInstanceState);
	}

	private void init() {
		backHandlerInterface = (BackHandlerInterface) getActivity();
		onUserVideoClickListener = (OnUserVideoClickListener) getActivity();
		autoHideSubmenu = (AutoHideSubmenu) getActivity();
		onVodClickListener = (TopMenuVodsFragment.OnVodClickListener) getActivity();
		onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
		context = getActivity();
		// Starts every new instance at the category grid, overwriting the shared static value.
		position = Positions.CATEGORIES;
		String currency = SharedPreferencesHelper.getReseller().currency;
		topMenuVodsAdapter = new TopMenuVodsAdapter(getActivity(), currency);
		userVideosAdapter = new TopMenuUserVideosAdapter(getActivity());
		Logger.log("TopMenuUserVideosFragment init ");
	}
	
	@Override
	public void onResume() {
		Logger.log("TopMenuUserVideosFragment onResume ");
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log("TopMenuUserVideosFragment onCreateView ");
		View view = inflater.inflate(R.layout.fragment_top_menu_uservideos, container, false);
		// Order matters: the views must be found before populateCategories and setUpListener use
		// the grids and list.
		initViews(view);
		populateCategories();
		setUpListener();
		return view;
	}

	/**
	 * Builds the category grid with the recordings pseudo-category at index 0, followed by the
	 * stored categories; a null stored list leaves only that first entry.
	 */
	private void populateCategories() {
		if(user_videos_categories_gridview != null){
			List<Category> categorys = SharedPreferencesHelper.getVideosCategories();
			
			TopMenuUserVideoCategoriesAdapter adapter = new TopMenuUserVideoCategoriesAdapter(getActivity());
			// Pseudo category with id -3 stands for the user's own recordings
			adapter.add(new Category(String.valueOf(Constants.MY_VIDEOS_ID), new CategoryInfo(Long.valueOf(Constants.MY_VIDEOS_ID), getString(R.string.my_videos), "")));
			
			if(categorys != null){
				adapter.addAll(categorys);
			}
			
			user_videos_categories_gridview.setAdapter(adapter);
			user_videos_categories_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Category category = (Category)parent.getItemAtPosition(position);
					// Dispatches the tapped category to the recordings list or the on-demand grid.
					populateVideosForCategory(category);
				}
			});
			
			position = Positions.CATEGORIES;
		}
	}
	
	/**
	 * Chooses between the two sub-views by comparing the category id string with the recordings
	 * id. Each branch reloads its adapter, attaches it on first use and only notifies afterwards.
	 * It then slides the category grid out and the target in, and updates position. An empty
	 * result shows an alert and leaves the grid in place. If the target view is null, the adapter
	 * is filled but nothing moves.
	 */
	private void populateVideosForCategory(Category category){
		if(category.categoryId.equals(String.valueOf(Constants.MY_VIDEOS_ID))){
			List<UserVideo> userVideos = SharedPreferencesHelper.getUserVideo();
			
			if(userVideos.size() > 0){
				userVideosAdapter.clear();
				userVideosAdapter.addAll(userVideos);
				
				if (user_videos_listview != null) {
					if (user_videos_listview.getAdapter() == null) {
						user_videos_listview.setAdapter(userVideosAdapter);
					} else {
						userVideosAdapter.notifyDataSetChanged();
					}
					
					// Refreshes the remaining-recording-time bar before it is shown.
					calculateRecordingAvalability();
					
					my_videos_remainSecondsWrapper.setVisibility(View.VISIBLE);
					
					Animations.hideView(getActivity(), user_videos_categories_gridview, R.anim.slide_out_to_left);
					Animations.showView(getActivity(), user_videos_listview_wrapper, R.anim.slide_in_from_right);
					position = Positions.MY_VIDEOS;
				}
			}else{
				Alerts.showAlert(getActivity(), getString(R.string.video_list_empty_title), getString(R.string.video_list_empty_text), getString(R.string.ok));
			}
		}else{
			Set<VideoOnDemand> vods = SharedPreferencesHelper.getVideoOnDemandsByCategory(category.categoryId);
			
			if(vods.size() > 0){
				topMenuVodsAdapter.clear();
				topMenuVodsAdapter.addAll(vods);
				
				if (user_videos_vod_gridview != null) {
					if (user_videos_vod_gridview.getAdapter() == null) {
						user_videos_vod_gridview.setAdapter(topMenuVodsAdapter);
					} else {
						topMenuVodsAdapter.notifyDataSetChanged();
					}
					
					// The remaining-time bar only belongs to the recordings view, so it is hidden
					// for on-demand categories.
					my_videos_remainSecondsWrapper.setVisibility(View.GONE);
					
					Animations.hideView(getActivity(), user_videos_categories_gridview, R.anim.slide_out_to_left);
					Animations.showView(getActivity(), user_videos_vod_gridview, R.anim.slide_in_from_right);
					position = Positions.VIDEOS;
				}
			}else{
				Alerts.showAlert(getActivity(), getString(R.string.noVodInCategory), getString(R.string.noVodInCategory), getString(R.string.ok));
			}
		}
	}

	private static ListView user_videos_listview;
	private static LinearLayout user_videos_listview_wrapper;
	private RelativeLayout user_videos_wrapper;

	private List<Help> helps = new ArrayList<Help>();
	
	private void initViews(View view) {
		Logger.log("TopMenuUserVideosFragment initViews ");
		user_videos_listview_wrapper = (LinearLayout) view.findViewById(R.id.user_videos_listview_wrapper);
		user_videos_listview = (ListView) view.findViewById(R.id.user_videos_listview);
		user_videos_vod_gridview = (GridView) view.findViewById(R.id.user_videos_vod_gridview);
		user_videos_categories_gridview = (GridView) view.findViewById(R.id.user_videos_categories_gridview);
		user_videos_wrapper = (RelativeLayout) view.findViewById(R.id.user_videos_wrapper);
		my_videos_remainSecondsProgressBar = (ProgressBar) view.findViewById(R.id.my_videos_remainSecondsProgressBar);
		my_videos_remainSecondsWrapper = (RelativeLayout) view.findViewById(R.id.my_videos_remainSecondsWrapper);
		my_videos_remainSeconds = (TextView) view.findViewById(R.id.my_videos_remainSeconds);
	}
	
	/**
	 * Shows how much of the recording quota is used as a percentage, with the remaining time as
	 * text. For example, available 1800 and total 7200 give 100 - 1800 * 100 / 7200 = 100 - 25 =
	 * 75. The text converts the available seconds to milliseconds for the formatter. A total of
	 * zero or less hides the bar instead, which also avoids dividing by zero.
	 */
	public static void calculateRecordingAvalability(){
		Logger.log("screenPosition ------calculateRecordingAvalability");
		long avalableRecordingSeconds = SharedPreferencesHelper.getAvailableRecordingSeconds();
		long totalRecordingSeconds = SharedPreferencesHelper.getTotalRecordingSeconds();
		
		if(totalRecordingSeconds > 0){
			if(my_videos_remainSecondsProgressBar != null && my_videos_remainSeconds != null){
				if(totalRecordingSeconds > 0){
					my_videos_remainSecondsProgressBar.setProgress((int)(100 - ((int)avalableRecordingSeconds * 100 / totalRecordingSeconds)));
					my_videos_remainSeconds.setText(context.getString(R.string.avalableRecordingSecondsText) + " " + DateTimeParser.parseMilisecondsToTimeHHmmWithText(context, avalableRecordingSeconds*1000));
				}
			}
		}else{
			if(my_videos_remainSecondsWrapper != null){
				my_videos_remainSecondsWrapper.setVisibility(View.GONE);
			}
		}
	}
	
	private void setUpListener() {
		
		// The auto-hide timer starts only when the finger lifts; pressing or moving cancels it so
		// the panel stays open while touched. Returning false leaves scrolling and clicks to the
		// grid.
		user_videos_categories_gridview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					hideAfterSeconds(Constants.HIDE_SECONDS);
				}else if(hideHandler != null){
					hideHandler.removeCallbacksAndMessages(null);
					hideHandler = null;
				}
				return false;
			}
		});
		
		// Only key-down events restart the timer and move the selection. Consuming the event with
		// true stops the grid's own focus handling after a wrap.
		user_videos_categories_gridview.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					hideAfterSeconds(Constants.HIDE_SECONDS);
				
					// Wrap the selection around the grid edges
					if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
						// With 4 columns and 10 items, RIGHT on item 9 gives 9 + 1 == 10, so the
						// selection wraps to 0. On item 3, (3 + 1) % 4 == 0, so it steps to item 4
						// at the start of the next row.
						if(user_videos_categories_gridview.getSelectedItemPosition()+1 == user_videos_categories_gridview.getCount()){
							user_videos_categories_gridview.setSelection(0);
							return true;
						}else if((user_videos_categories_gridview.getSelectedItemPosition()+1) % 
								user_videos_categories_gridview.getNumColumns() == 0){
									user_videos_categories_gridview.setSelection(user_videos_categories_gridview.getSelectedItemPosition()+1);
									return true;
						}
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
						// LEFT on item 0 wraps to the last item. On item 4 of a 4-column grid, 4 %
						// 4 == 0, so it steps back to item 3 at the end of the previous row.
						if(user_videos_categories_gridview.getSelectedItemPosition() == 0){
							user_videos_categories_gridview.setSelection(user_videos_categories_gridview.getCount()-1);
							return true;
						}else if((user_videos_categories_gridview.getSelectedItemPosition()) % 
								user_videos_categories_gridview.getNumColumns() == 0){
									user_videos_categories_gridview.setSelection(user_videos_categories_gridview.getSelectedItemPosition()-1);
									return true;
						}
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
						// DOWN wraps to the first item only from the very last item; from other
						// rows the grid moves the selection itself.
						if(user_videos_categories_gridview.getSelectedItemPosition()+1 == user_videos_categories_gridview.getCount()){
							user_videos_categories_gridview.setSelection(0);
							return true;
						}
					}else if(keyCode == KeyEvent.KEYCODE_PAGE_UP){
						// Page keys close the panel and the submenu, then switch the channel: true
						// for PAGE_UP, false for PAGE_DOWN. Returning false lets the event
						// continue.
						hide();
						autoHideSubmenu.autoHideSubMenu();
						onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
					}else if(keyCode == KeyEvent.KEYCODE_PAGE_DOWN){
						hide();
						autoHideSubmenu.autoHideSubMenu();
						onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
					}
				}
				return false;
			}
		});
		
		// Same press-cancels, release-restarts timer rule as the category grid.
		user_videos_listview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.log("TopMenuUserVideosFragment setOnTouchListener ");
				if(event.getAction() == MotionEvent.ACTION_UP){
					hideAfterSeconds(Constants.HIDE_SECONDS);
				}else if(hideHandler != null){
					hideHandler.removeCallbacksAndMessages(null);
					hideHandler = null;
				}
				return false;
			}
		});
		
		user_videos_listview.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Logger.log("TopMenuUserVideosFragment setOnKeyListener ");
				// Unlike the category grid, this restarts the timer on every key event, key-up
				// included.
				hideAfterSeconds(Constants.HIDE_SECONDS);
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
						// DOWN on the last row wraps to the first recording.
						if(user_videos_listview.getSelectedItemPosition()+1 == user_videos_listview.getCount()){
							user_videos_listview.setSelection(0);
							return true;
						}
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
						// Left and right are consumed so focus cannot leave the list sideways.
						return true;
					}else if(keyCode == KeyEvent.KEYCODE_PAGE_UP){
						hide();
						autoHideSubmenu.autoHideSubMenu();
						onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
					}else if(keyCode == KeyEvent.KEYCODE_PAGE_DOWN){
						hide();
						autoHideSubmenu.autoHideSubMenu();
						onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
					}
				}
				return false;
			}
		});
		
		// A recording plays only once its end time has passed. Otherwise an alert shows the end
		// time.
		user_videos_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final UserVideo userVideo = (UserVideo) parent.getItemAtPosition(position);
				if (userVideo != null && userVideo.userVideoStore != null) {
					// endDateTime is compared with the current epoch time in milliseconds.
					if (userVideo.userVideoStore.endDateTime < new Date().getTime()) {
						// Offer to resume when the video was partly watched
						if(userVideo.watchedToPosition < (userVideo.userVideoStore.duration * 1000) - DateTimeParser.minutes(3)
								&& userVideo.watchedToPosition > DateTimeParser.minutes(1)){
							// The duration is multiplied by 1000 to compare with
							// watchedToPosition. The dialog appears only when the saved position
							// lies after DateTimeParser.minutes(1) and before the end minus
							// DateTimeParser.minutes(3); otherwise playback starts at 0.
							final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), userVideo.userVideoStore.title, getString(R.string.start_video_text), getString(R.string.words_startOver), getString(R.string.words_continue));
							alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The negative button resumes from the saved position.
									onUserVideoClickListener.onUserVideoClickListener(userVideo, userVideo.watchedToPosition, userVideo.userVideoStore.channelId);
									alertDialog.dismiss();
								}
							});
							alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The positive button starts from position 0.
									onUserVideoClickListener.onUserVideoClickListener(userVideo, 0, userVideo.userVideoStore.channelId);
									alertDialog.dismiss();
								}
							});
						}else{
							onUserVideoClickListener.onUserVideoClickListener(userVideo, 0, userVideo.userVideoStore.channelId);
						}
						// Close the panel and submenu after playback is requested, or after the
						// dialog has been shown.
						if(onUserVideoClickListener != null){
							hide();
							autoHideSubmenu.autoHideSubMenu();
						}
					}else{
						Alerts.showAlert(getActivity(), getString(R.string.video_not_ended_title), getString(R.string.video_not_ended_text) + " " + DateTimeParser.parseStartTimeHHmm(userVideo.userVideoStore.endDateTime), getString(R.string.ok));
					}
				}
			}
		});
		
		// A tapped on-demand video is handed to the activity, then the panel and submenu close.
		user_videos_vod_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VideoOnDemand videoOnDemand = (VideoOnDemand) parent.getItemAtPosition(position);
				if(videoOnDemand != null){
					onVodClickListener.onVodClickListener(videoOnDemand, false);
					hide();
					autoHideSubmenu.autoHideSubMenu();
				}
			}
		});
		
		// A long press asks for confirmation and then requests removal of that recording by its
		// userVideoId. Returning true stops a normal click from also firing.
		user_videos_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final UserVideo userVideo = (UserVideo) parent.getItemAtPosition(position);
				
				final AlertDialog alertDialog = Alerts.showAddToMyVideos(getActivity(), getString(R.string.remove_from_my_videos), getString(R.string.remove_from_favorites_text_I) + " " + userVideo.userVideoStore.title + " " + getString(R.string.from_my_videos), getString(R.string.remove_from_my_videos));
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(userVideo != null){
							VolleyTasks.removeTvProgramFromMyVideos(-1, getActivity(), userVideo.userVideoId);
						}
						alertDialog.dismiss();
					}
				});
				return true;
			}
			
		});
	}

	/**
	 * Reloads the shared recordings adapter from stored data. If recordings remain, the list takes
	 * focus. If none remain, the emptied list slides out, the category grid slides back in and
	 * position returns to CATEGORIES. Nothing is changed when no list has been inflated yet.
	 */
	public static void refreshUserVideos(Context context) {
		Logger.log("TopMenuUserVideosFragment refreshUserVideos ");
		if(userVideosAdapter == null){
			userVideosAdapter = new TopMenuUserVideosAdapter(context);
		}
		if(user_videos_listview != null){
			userVideosAdapter.clear();
			if(SharedPreferencesHelper.getUserVideo() != null && SharedPreferencesHelper.getUserVideo().size() > 0){
				userVideosAdapter.addAll(SharedPreferencesHelper.getUserVideo());
				userVideosAdapter.notifyDataSetChanged();
				user_videos_listview.requestFocus();
			}else{
				userVideosAdapter.notifyDataSetChanged();
				Animations.hideView(context, user_videos_listview_wrapper, R.anim.slide_out_to_right);
				Animations.showView(context, user_videos_categories_gridview, R.anim.slide_in_from_left);
				position = Positions.CATEGORIES;
			}
		}
	}
	
	/**
	 * Slides the panel down only if it is not already visible. It makes the category grid visible
	 * again, since hide() sets it GONE, starts the auto-hide timer and registers this fragment for
	 * back handling. Focus moves to the grid once the animation ends. Returns whether the panel
	 * was shown.
	 */
	public boolean show(){
		Logger.log("TopMenuUserVideosFragment show ");
		boolean showed = false;
		
		if(user_videos_wrapper != null && user_videos_wrapper.getVisibility() != View.VISIBLE){
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
			user_videos_wrapper.setAnimation(animation);
			user_videos_wrapper.setVisibility(View.VISIBLE);
			user_videos_categories_gridview.setVisibility(View.VISIBLE);
			
			hideAfterSeconds(Constants.HIDE_SECONDS);
			
			backHandlerInterface.setSelectedFragment(this);
			
			
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					user_videos_categories_gridview.requestFocus();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
			});
			
			showed = true;
		}
		return showed;
	}
	
	/**
	 * Cancels any pending hide and posts a new one. Handler.postDelayed reads hideSeconds as
	 * milliseconds. The no-argument Handler runs the Runnable on the calling thread's looper.
	 */
	public void hideAfterSeconds(int hideSeconds){
		Logger.log("TopMenuUserVideosFragment hideAfterSeconds ");
		if (hideHandler != null) {
			hideHandler.removeCallbacksAndMessages(null);
		}

		hideHandler = new Handler();
		hideHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hide();
				autoHideSubmenu.autoHideSubMenu();
			}

		}, hideSeconds);
	}
	
	/**
	 * Slides the panel up only if it is visible and hands back handling to a new TopMenuFragment.
	 * If a sub-view was open, it also slides that away, sets the category grid GONE and re-arms
	 * the timer. When that timer fires, hide() returns false because the panel is already hidden,
	 * but autoHideSubMenu is still called. Returns whether the panel was hidden.
	 */
	public boolean hide(){
		Logger.log("TopMenuUserVideosFragment hide ");
		
		boolean hided = false;
		
		if(user_videos_wrapper != null && user_videos_wrapper.getVisibility()  == View.VISIBLE){
			Animations.hideView(getActivity(), user_videos_wrapper, R.anim.slide_out_to_top);
			
			backHandlerInterface.setSelectedFragment(new TopMenuFragment());
			
			if(position == Positions.MY_VIDEOS){
				hideAfterSeconds(Constants.HIDE_SECONDS);
				Animations.hideView(getActivity(), user_videos_listview_wrapper, R.anim.slide_out_to_top);
				user_videos_categories_gridview.setVisibility(View.GONE);
				position = Positions.CATEGORIES;
			}else if(position == Positions.VIDEOS){
				hideAfterSeconds(Constants.HIDE_SECONDS);
				user_videos_categories_gridview.setVisibility(View.GONE);
				Animations.hideView(getActivity(), user_videos_vod_gridview, R.anim.slide_out_to_right);
				position = Positions.CATEGORIES;
			}
			
			hided = true;
		}
		return hided;
	}

	/**
	 * From a sub-view, back slides it out, restores the category grid and reports the press as
	 * handled. At the category grid it returns false so the activity handles back.
	 */
	@Override
	public boolean onBackPressed() {
		Logger.log("onBackPressed position " + position);
		boolean backHandled = true;
		if(position == Positions.MY_VIDEOS){
			hideAfterSeconds(Constants.HIDE_SECONDS);
			Animations.hideView(getActivity(), user_videos_listview_wrapper, R.anim.slide_out_to_right);
			Animations.showView(getActivity(), user_videos_categories_gridview, R.anim.slide_in_from_left);
			position = Positions.CATEGORIES;
		}else if(position == Positions.VIDEOS){
			hideAfterSeconds(Constants.HIDE_SECONDS);
			Animations.hideView(getActivity(), user_videos_vod_gridview, R.anim.slide_out_to_right);
			Animations.showView(getActivity(), user_videos_categories_gridview, R.anim.slide_in_from_left);
			position = Positions.CATEGORIES;
		}else{
			backHandled = false;
		}
		
		return backHandled;
	}
	
	/**
	 * The three views the panel can show; see position.
	 */
	public enum Positions{
		CATEGORIES, VIDEOS, MY_VIDEOS
	}
	
	/**
	 * position is the playback start offset passed on from the recording's watchedToPosition, or 0
	 * to start over.
	 */
	public interface OnUserVideoClickListener{
		public void onUserVideoClickListener(UserVideo userVideo, long position, String channelId);
	}
	
	@Override
	public void onDestroy() {
		// Stops a pending hide from running after the fragment is destroyed.
		if (hideHandler != null) {
			hideHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
