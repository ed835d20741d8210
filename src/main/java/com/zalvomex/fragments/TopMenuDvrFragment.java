/*
 * Shows a slide-down overlay menu listing channels that have recordings in a grid, and on
 * selecting one swaps the grid for a list of that channel's recorded programs grouped under day
 * headers. Clicking a program opens a dialog that either hands it to the host activity for
 * playback or adds or removes it from the user's videos. The field menuPosition records which
 * panel is on screen and decides what back and hide do, while hideHandler holds the single pending
 * auto-hide that every touch, key press and show restarts. The host activity must implement each
 * listener interface cast in init and initViews, and onCreate must run before onCreateView because
 * the grid adapter is built there.
 */
package com.zalvomex.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.adapter.RightEpgAdapter;
import com.zalvomex.adapter.TopMenuDVRChannelAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Top Menu with DVR channels and programs
 */
public class TopMenuDvrFragment extends BackHandledFragment {
    private enum Positions {
        PROGRAMS,
        CHANNELS
    }

    /**
     * Starts at CHANNELS because the grid is the first panel shown; populateEpg switches it to
     * PROGRAMS and onBackPressed or hide switch it back.
     */
    private Positions menuPosition = Positions.CHANNELS;
    protected BackHandlerInterface backHandlerInterface;
    private RightEpgAdapter epgAdapter;
    private TopMenuDVRChannelAdapter channelsAdapter;
    private GridView channels_gridview;
    private LinearLayout programs_in_dvr_wrapper;
    private ListView programs_in_dvr_listview;
    private ImageView programs_in_dvr_channel_logo;
    private TextView programs_in_dvr_channel_name;
    private RelativeLayout top_menu_dvr_wrapper;
    /**
     * Holds the one pending auto-hide; it is replaced on each restart and set to null while a
     * touch gesture is in progress.
     */
    private Handler hideHandler;
    private OnDVRProgramClickListener onDVRProgramClickListener;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    private AutoHideSubmenu autoHideSubmenu;

    public TopMenuDvrFragment() {
        // Required empty public constructor
    }

    private List<Channel> channels = new ArrayList<>();

    public static TopMenuDvrFragment newInstance() {
        return new TopMenuDvrFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("TopMenuDvrFragment onCreate");
        // Runs before super.onCreate; getActivity is already set because a fragment is attached
        // before onCreate, so the adapters and the casts to the host's interfaces can be made
        // here.
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        epgAdapter = new RightEpgAdapter(getActivity());
        channelsAdapter = new TopMenuDVRChannelAdapter(getActivity());
        // The channel grid is filled once, at creation, from the DVR channel list stored in
        // preferences; later changes to that list are not picked up by this instance.
        channelsAdapter.addAll(SharedPreferencesHelper.getChannelsWithDRV());
        // Each cast throws ClassCastException if the host activity does not implement the
        // interface, so any activity using this fragment must implement all of them.
        backHandlerInterface = (BackHandlerInterface) getActivity();
        onDVRProgramClickListener = (OnDVRProgramClickListener) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("TopMenuDvrFragment onCreateView init");
        View view = inflater.inflate(R.layout.fragment_top_menu_dvr, container, false);
        initViews(view);
        // The adapter was created in onCreate, so this relies on onCreate having run first.
        channels_gridview.setAdapter(channelsAdapter);
        setUpListener();
        return view;
    }

    private void initViews(View view) {
        channels_gridview = (GridView) view.findViewById(R.id.channels_gridview);
        programs_in_dvr_wrapper = (LinearLayout) view.findViewById(R.id.programs_in_dvr_wrapper);
        programs_in_dvr_listview = (ListView) view.findViewById(R.id.programs_in_dvr_listview);
        programs_in_dvr_channel_logo = (ImageView) view.findViewById(R.id.programs_in_dvr_channel_logo);
        programs_in_dvr_channel_name = (TextView) view.findViewById(R.id.programs_in_dvr_channel_name);
        top_menu_dvr_wrapper = (RelativeLayout) view.findViewById(R.id.top_menu_dvr_wrapper);
        backHandlerInterface = (BackHandlerInterface) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
    }

    /**
     * Loads recorded programs for the channel from the EPG database and, only when at least one
     * exists, fills the program list, animates it in over the grid and wires its click dialog; a
     * null or empty result leaves the grid showing and menuPosition unchanged.
     */
    public void populateEpg(final Channel channel) {
        List<TvProgram> tvPrograms = AppController.getInstance().getEpgDatabaseHelper().getRecordedTvProgramsForChannel(channel);
        if (tvPrograms != null && tvPrograms.size() > 0) {
            // set channel name
            final String selectedLanguage = SharedPreferencesHelper.getSelectedLanguage();
            String channelName = channel.channelName;
            // For these four language codes the Cyrillic channel name is shown instead of the
            // default one.
            if (selectedLanguage.equals("MK") || selectedLanguage.equals("BG")
                    || selectedLanguage.equals("RS") || selectedLanguage.equals("RU")) {
                channelName = channel.channelNameInCyrillic;
            }
            programs_in_dvr_channel_name.setText(channelName);
            // set channel logo
            String imageLocation = Helper.imageExist(getActivity(), channel.logoLocation);
            // A non-null path means the logo is already in internal storage and is shown from
            // there; otherwise AppController loads it from the logo location into the same view.
            if (imageLocation != null) {
                // if image exists in internal storage
                programs_in_dvr_channel_logo.setVisibility(View.VISIBLE);
                programs_in_dvr_channel_logo.setImageURI(Uri.parse(imageLocation));
            } else {
                programs_in_dvr_channel_logo.setVisibility(View.VISIBLE);
                AppController.getInstance().populateImage(channel.logoLocation, programs_in_dvr_channel_logo);
            }
            // The adapter is cleared first so entries from a previously selected channel do not
            // remain.
            epgAdapter.clear();
            long dateNow = new Date().getTime();
            // mark finished programs and insert a day header when the date changes
            if (tvPrograms.get(0).endDateTime < dateNow) {
                tvPrograms.get(0).status = "1";
            }
            epgAdapter.add(tvPrograms.get(0));
            for (int i = 1; i < tvPrograms.size(); i++) {
                if (tvPrograms.get(i).endDateTime < dateNow) {
                    tvPrograms.get(i).status = "1";
                }
                // A header entry, built from just the start time, is inserted whenever the
                // day-of-month of this program's start differs from the previous one's; for
                // example programs starting at 23:30 on the 14th and 00:15 on the 15th get a
                // header before the second.
                if (new Date(tvPrograms.get(i).startDateTime).getDate() != new Date(tvPrograms.get(i - 1).startDateTime).getDate()) {
                    epgAdapter.add(new TvProgram(tvPrograms.get(i).startDateTime));
                }
                epgAdapter.add(tvPrograms.get(i));
            }
            // The adapter is attached only the first time; on later calls the same adapter
            // instance is refilled, so notifying it is enough.
            if (programs_in_dvr_listview.getAdapter() == null) {
                programs_in_dvr_listview.setAdapter(epgAdapter);
            } else {
                epgAdapter.notifyDataSetChanged();
            }
            //animate programs listview
            Animations.hideView(getActivity(), channels_gridview, R.anim.slide_out_to_left);
            Animations.showView(getActivity(), programs_in_dvr_wrapper, R.anim.slide_in_from_right);
            // Set after the animations so onBackPressed and hide know the program list is showing.
            menuPosition = Positions.PROGRAMS;

            // Re-registered on every call so the dialog callbacks capture the channel passed to
            // this call rather than an earlier one.
            programs_in_dvr_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final TvProgram tvProgram = (TvProgram) parent.getItemAtPosition(position);
                    String positiveButtonText;
                    String neutralButtonText;
                    String message;
                    String title;
                    boolean isInUserVideos = false;
                    positiveButtonText = getString(R.string.addToMyVideos);
                    // A non-null result means the program is already among the user's videos,
                    // which turns the positive button and the dialog text into the remove variant.
                    final UserVideo userVideo = SharedPreferencesHelper.isInUserVideos(tvProgram.programId);
                    if (userVideo != null) {
                        positiveButtonText = getString(R.string.remove_from_my_videos);
                        isInUserVideos = true;
                    }
                    if (!isInUserVideos) {
                        title = getString(R.string.add_to_my_videos_or_play);
                        message = getString(R.string.words_add) + " \"" + tvProgram.title + "\" " + getString(R.string.to_my_videos_or_play);
                    } else {
                        title = getString(R.string.remove_from_my_videos_or_play);
                        message = getString(R.string.remove) + " \"" + tvProgram.title + "\" " + getString(R.string.from_my_videos_or_play);
                    }

                    neutralButtonText = getString(R.string.words_play);
                    final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), title, message, positiveButtonText, neutralButtonText);
                    // Copied into a final local because the anonymous click listener below can
                    // only capture final values.
                    final boolean finalIsInUserVideos = isInUserVideos;
                    // The button fetched as BUTTON_NEGATIVE is the play path: it gives the program
                    // and its channel to the host activity, then closes the dialog.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDVRProgramClickListener != null) {
                                onDVRProgramClickListener.onDVRProgramClickListener(tvProgram, channel);
                            }
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // userVideo is non-null only in the remove case, so its id is read
                            // only when finalIsInUserVideos is true.
                            if (finalIsInUserVideos) {
                                VolleyTasks.removeTvProgramFromMyVideos(-1, getActivity(), userVideo.userVideoId);
                            } else {
                                VolleyTasks.addTvProgramToMyVideos(-1, getActivity(), tvProgram);
                            }
                            alertDialog.dismiss();
                        }
                    });
                    // The menu itself is hidden right after the dialog opens, leaving only the
                    // dialog on screen.
                    hide();
                    autoHideSubmenu.autoHideSubMenu();
                }
            });
            programs_in_dvr_listview.requestFocus();
            programs_in_dvr_listview.setSelection(0);
        }
    }

    private void setUpListener() {
        // Any touch action other than ACTION_UP cancels the pending hide and drops the handler so
        // the menu cannot vanish mid-gesture; lifting the finger restarts the timer. Returning
        // false lets the grid still scroll and click normally.
        channels_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                } else if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler = null;
                }
                return false;
            }
        });
        channels_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events restart the timer and are checked; returning true consumes
                // the key so the grid's own focus movement is skipped, and false leaves it to the
                // grid.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    // wrap selection around the grid edges
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Wraps selection at row and grid edges; with 4 columns and 10 channels,
                        // RIGHT at position 3 gives (3+1)%4 == 0 and moves to 4, the start of the
                        // next row, and RIGHT at 9 equals the count so it returns to 0.
                        if (channels_gridview.getSelectedItemPosition() + 1 == channels_gridview.getCount()) {
                            channels_gridview.setSelection(0);
                            return true;
                        } else if ((channels_gridview.getSelectedItemPosition() + 1) % channels_gridview.getNumColumns() == 0) {
                            channels_gridview.setSelection(channels_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // LEFT at 0 jumps to the last channel, and LEFT at a row start such as 4
                        // (4%4 == 0) moves to 3, the end of the previous row.
                        if (channels_gridview.getSelectedItemPosition() == 0) {
                            channels_gridview.setSelection(channels_gridview.getCount() - 1);
                            return true;
                        } else if ((channels_gridview.getSelectedItemPosition()) % channels_gridview.getNumColumns() == 0) {
                            channels_gridview.setSelection(channels_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (channels_gridview.getSelectedItemPosition() + 1 == channels_gridview.getCount()) {
                            channels_gridview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // Page keys close the menu and ask the host to switch channel, true for up
                        // and false for down; the event is not consumed.
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }
                return false;
            }
        });
        // Selecting a channel restarts the timer and opens its recorded programs; a null item is
        // ignored.
        channels_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = (Channel) parent.getItemAtPosition(position);
                if (channel != null) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    populateEpg(channel);
                }
            }
        });
        // Same gesture rule as the grid: hold the menu open while touching, restart the countdown
        // on release.
        programs_in_dvr_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                } else if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler = null;
                }
                return false;
            }
        });
        programs_in_dvr_listview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the grid, the timer is restarted for every key event, both down and up,
                // before the action check.
                hideAfterSeconds(Constants.HIDE_SECONDS);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (programs_in_dvr_listview.getSelectedItemPosition() + 1 == programs_in_dvr_listview.getCount()) {
                            programs_in_dvr_listview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Acts only when the wrapper exists and is not already visible, returning true if it was
     * shown; it starts the auto-hide countdown and registers this fragment with the host so back
     * presses reach onBackPressed here.
     */
    public boolean show() {
        if (top_menu_dvr_wrapper != null && top_menu_dvr_wrapper.getVisibility() != View.VISIBLE) {
            top_menu_dvr_wrapper.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
            top_menu_dvr_wrapper.setVisibility(View.VISIBLE);
            channels_gridview.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
            channels_gridview.setVisibility(View.VISIBLE);
            hideAfterSeconds(Constants.HIDE_SECONDS);
            backHandlerInterface.setSelectedFragment(this);
            Logger.log("top_menu_dvr_wrapper.requestFocus " + top_menu_dvr_wrapper.requestFocus());
            return true;
        }
        return false;
    }

    /**
     * Cancels any pending hide, then schedules one new run of hide plus the submenu auto-hide
     * callback; the argument is passed unchanged as the postDelayed delay. Replacing the handler
     * keeps at most one scheduled hide from this method.
     */
    public void hideAfterSeconds(int seconds) {
        //hide after seconds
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
        }, seconds);
    }

    /**
     * Acts only when the wrapper is visible and returns whether it did; back handling passes to a
     * new TopMenuFragment. If the program list was showing, both panels are reset and menuPosition
     * returns to CHANNELS so the next show starts from the grid at the first channel.
     */
    public boolean hide() {
        if (top_menu_dvr_wrapper != null && top_menu_dvr_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(getActivity(), top_menu_dvr_wrapper, R.anim.slide_out_to_top);
            backHandlerInterface.setSelectedFragment(new TopMenuFragment());
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
            }
            if (menuPosition == Positions.PROGRAMS) {
                hideAfterSeconds(Constants.HIDE_SECONDS);
                programs_in_dvr_wrapper.setVisibility(View.GONE);
                channels_gridview.setVisibility(View.GONE);
                channels_gridview.setSelection(0);
                menuPosition = Positions.CHANNELS;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * From the program list, back slides the grid back in, clears the list and returns true to
     * mark the press as consumed; from the grid it hides the menu and returns false so the host
     * can handle the press too.
     */
    @Override
    public boolean onBackPressed() {
        Logger.log("onBackPressed TOP MENU ");
        boolean isBackUsed = false;
        if (menuPosition == Positions.PROGRAMS) {
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), programs_in_dvr_wrapper, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), channels_gridview, R.anim.slide_in_from_left);
            channels_gridview.setSelection(0);
            epgAdapter.clear();
            epgAdapter.notifyDataSetChanged();
            menuPosition = Positions.CHANNELS;
            isBackUsed = true;
        } else {
            hide();
        }
        return isBackUsed;
    }

    @Override
    public void onDestroy() {
        // Removes the pending hide so its runnable does not run against a destroyed fragment.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Implemented by the host activity to receive the program and its channel when play is chosen
     * in the program dialog.
     */
    public interface OnDVRProgramClickListener {
        void onDVRProgramClickListener(TvProgram tvProgram, Channel channel);
    }
}
