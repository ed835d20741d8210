/*
 * Shows one channel's programme guide as a list that slides in from the right, and opens record,
 * play or reminder dialogs for tapped rows. populateRightEpg reads the channel's programmes from
 * the EPG database on a background executor. It marks finished and current programmes and inserts
 * a date row wherever the day changes. Back on the main thread it loads the rows into the adapter
 * and scrolls near the current one. showEPG and hideEpg toggle the list with slide animations and
 * register or clear this fragment for back handling, while a Handler hides the list after a delay
 * that touch and key input restart. The host activity must implement three callback interfaces,
 * which are cast in onCreate.
 */
package com.zalvomex.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.ListView;

import com.zalvomex.R;
import com.zalvomex.adapter.RightEpgAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RightEpgFragment extends BackHandledFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Fills run one at a time, in the order they were asked for, so a quick channel switch ends
     * with the last channel's programmes.
     */
    private static final Executor EPG_EXECUTOR = Executors.newSingleThreadExecutor();
    private ListView programs_listview;
    /**
     * Rows last shown, including date header rows; each fill replaces this reference with the new
     * list.
     */
    private List<TvProgram> tvProgramsForEPG;
    private RightEpgAdapter rightEpgAdapter;
    private Channel activeChannel;
    /**
     * Row index of the current programme, counted with header rows; onPostExecute shifts it back
     * by up to three before scrolling.
     */
    private int currentPosition;
    /**
     * The host activity, which receives play requests for ended programmes together with
     * activeChannel.
     */
    private OnProgramClickListener onProgramClickListener;
    protected BackHandledFragment.BackHandlerInterface backHandlerInterface;
    /**
     * Holds the one pending auto-hide; touch input cancels it and sets it to null so the list
     * stays up while a finger is down.
     */
    private Handler hideEpgHandler;
    /**
     * The host activity; channel up and down keys on the list are forwarded to it.
     */
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;

    public static RightEpgFragment newInstance() {
        return new RightEpgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs first, and getActivity() is already set at this point. The host must implement
        // BackHandlerInterface, OnProgramClickListener and OnChanelPlusMinusClickListener,
        // otherwise these casts throw ClassCastException.
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        backHandlerInterface = (BackHandledFragment.BackHandlerInterface) getActivity();
        onProgramClickListener = (OnProgramClickListener) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
        tvProgramsForEPG = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_right_epg, container, false);
        programs_listview = (ListView) view.findViewById(R.id.programs_listview);
        // Only the short click is wired here; the long-click listener is attached when the first
        // fill creates the adapter.
        programs_listview.setOnItemClickListener(this);
        setUpListener();
        return view;
    }

    /**
     * Can be called before or after the view exists, as often as the channel changes; the database
     * read runs off the main thread, and the adapter is filled on it.
     */
    public void populateRightEpg(final Channel channel) {
        Logger.log("populateRightEpg start ");
        new AsyncTask<Void, Void, List<TvProgram>>() {

            @Override
            protected List<TvProgram> doInBackground(Void... voids) {
                Logger.log("populateRightEpg doInBackground " + channel.channelName);
                // These fields are written here, on the fill thread, and read later by
                // onPostExecute and the click handlers.
                activeChannel = channel;
                List<TvProgram> tvProgramsForEPGFromDB = AppController.getInstance().getEpgDatabaseHelper().getProgramsForRightDrawerByChannelId(channel);
                // Each fill builds its own list, so a later fill never changes the one being shown.
                List<TvProgram> epgRows = new ArrayList<>();
                // Stays 0 when no programme is running now, so the list then opens at the top.
                currentPosition = 0;
                if (tvProgramsForEPGFromDB != null && tvProgramsForEPGFromDB.size() > 0) {
                    long dateNow = new Date().getTime();
                    // For the first row only, an ended programme gets status "1" just when the
                    // channel allows recording; otherwise it gets "0". Later ended rows always get
                    // "1", which makes onItemClick offer play and My Videos.
                    String status = "0";
                    if (channel.recordingAvailability) {
                        status = "1";
                    }
                    if (tvProgramsForEPGFromDB.get(0).endDateTime < dateNow) {
                        tvProgramsForEPGFromDB.get(0).status = status;
                    }
                    // Both bounds are strict, so at exactly a programme's start or end time it is
                    // not marked current.
                    if (dateNow > tvProgramsForEPGFromDB.get(0).startDateTime && dateNow < tvProgramsForEPGFromDB.get(0).endDateTime) {
                        Logger.log("populateRightEpg current program 1 " + tvProgramsForEPGFromDB.get(0));
                        currentPosition = 0;
                        tvProgramsForEPGFromDB.get(0).isCurentProgram = true;
                    }
                    // The first programme never gets a date row in front of it, since there is no
                    // previous start to compare with.
                    epgRows.add(tvProgramsForEPGFromDB.get(0));
                    for (int i = 1; i < tvProgramsForEPGFromDB.size(); i++) {
                        if (tvProgramsForEPGFromDB.get(i).endDateTime < dateNow) {
                            tvProgramsForEPGFromDB.get(i).status = "1";
                        }
                        // Compares day of month in the device time zone. Example: the previous
                        // programme starts at 23:30 on the 14th and this one at 00:10 on the 15th,
                        // so a header row built from this start time is added first.
                        if (new Date(tvProgramsForEPGFromDB.get(i).startDateTime).getDate() != new Date(tvProgramsForEPGFromDB.get(i - 1).startDateTime).getDate()) {
                            TvProgram tvProgram = new TvProgram(tvProgramsForEPGFromDB.get(i).startDateTime);
                            epgRows.add(tvProgram);
                        }
                        if (dateNow > tvProgramsForEPGFromDB.get(i).startDateTime && dateNow < tvProgramsForEPGFromDB.get(i).endDateTime) {
                            Logger.log("populateRightEpg current program " + tvProgramsForEPGFromDB.get(i));
                            // Read before this programme is added, so it is the index the
                            // programme will get. Example: rows [A, header] give size 2, and B
                            // lands at index 2.
                            currentPosition = epgRows.size();
                            tvProgramsForEPGFromDB.get(i).isCurentProgram = true;
                        }
                        epgRows.add(tvProgramsForEPGFromDB.get(i));
                    }
                }
                return epgRows;
            }

            @Override
            protected void onPostExecute(List<TvProgram> tvPrograms) {
                // Runs on the main thread; the fields it reads were set by doInBackground.
                tvProgramsForEPG = tvPrograms;
                Logger.log("populateRightEpg tvProgramsForEPG " + tvProgramsForEPG.size());
                if (tvProgramsForEPG != null && tvProgramsForEPG.size() > 0) {
                    // First successful fill while the fragment is added: create the adapter,
                    // attach it and set both listeners.
                    if (rightEpgAdapter == null && isAdded()) {
                        Logger.log("populateRightEpg tvProgramsForEPG 1 ");
                        rightEpgAdapter = new RightEpgAdapter(getActivity());
                        rightEpgAdapter.addAll(tvProgramsForEPG);
                        programs_listview.setAdapter(rightEpgAdapter);
                        programs_listview.setOnItemLongClickListener(RightEpgFragment.this);
                        programs_listview.setOnItemClickListener(RightEpgFragment.this);
                    } else if (getActivity() != null) {
                        if (rightEpgAdapter == null) {
                            rightEpgAdapter = new RightEpgAdapter(getActivity());
                        }
                        Logger.log("populateRightEpg tvProgramsForEPG 2 ");
                        rightEpgAdapter.clear();
                        rightEpgAdapter.addAll(tvProgramsForEPG);
                        rightEpgAdapter.notifyDataSetChanged();
                    }
                    Logger.log("programs_listview.getVisibility() smoothScrollToPosition " + currentPosition);
                    // Leaves up to three earlier rows above the current one. Example: current at
                    // index 7 selects 4, while index 2 stays 2.
                    if (currentPosition >= 3) {
                        currentPosition = currentPosition - 3;
                    }
                    programs_listview.setSelection(currentPosition);
                    programs_listview.smoothScrollToPosition(currentPosition);
                    // Focus is taken only when the list is already shown, so a background refill
                    // does not pull focus from a hidden list.
                    if ((programs_listview.getVisibility() == View.VISIBLE)) {
                        Logger.log("programs_listview 2 " + programs_listview.requestFocus());
                    }
                }
                super.onPostExecute(tvPrograms);
            }
        }.executeOnExecutor(EPG_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // if program don't have program.status = 1 => don't call onProgramClick
        final TvProgram tvProgram = (TvProgram) parent.getItemAtPosition(position);
        // Rows without a programId get no dialog.
        if (tvProgram != null && tvProgram.programId != null) {
            // Status "1" marks an ended programme. Its dialog offers My Videos add or remove,
            // chosen by whether the programme is already saved, and Play.
            if (tvProgram.status != null && tvProgram.status.equals("1")) {
                String title = "";
                String message = "";
                String button1Text = getString(R.string.addToMyVideos);
                final UserVideo userVideo = SharedPreferencesHelper.isInUserVideos(tvProgram.programId);
                final boolean inUserVideo;
                if (userVideo != null) {
                    inUserVideo = true;
                    button1Text = getString(R.string.remove_from_my_videos);
                } else {
                    inUserVideo = false;
                }
                if (!inUserVideo) {
                    title = getString(R.string.add_to_my_videos_or_play);
                    message = getString(R.string.add_to_my_videos_or_play_part_I) + " \"" + tvProgram.title + "\" " + getString(R.string.add_to_my_videos_or_play_part_II);
                } else {
                    title = getString(R.string.remove_from_my_videos_or_play);
                    message = getString(R.string.remove) + " \"" + tvProgram.title + "\" " + getString(R.string.from_my_videos_or_play);
                }
                final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), title, message, button1Text, getString(R.string.words_play));

                // The negative button plays the programme on the channel last loaded by
                // populateRightEpg.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onProgramClickListener != null)
                            onProgramClickListener.OnProgramClick(tvProgram, activeChannel);
                        alertDialog.dismiss();
                    }
                });
                // The positive button removes when the programme was in My Videos when the dialog
                // opened, and adds otherwise.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inUserVideo) {
                            VolleyTasks.removeTvProgramFromMyVideos(-1, getActivity(), userVideo.userVideoId);
                        } else {
                            VolleyTasks.addTvProgramToMyVideos(-1, getActivity(), tvProgram);
                        }
                        alertDialog.dismiss();
                    }
                });
            } else {
                // A running programme gets a dialog only on channels with recordingAvailability;
                // otherwise the tap does nothing.
                if (tvProgram.isCurentProgram) {
                    if (activeChannel.recordingAvailability) {
                        String title = "";
                        String message = "";
                        String button1Text = getString(R.string.schedule_for_recording);

                        final UserVideo userVideo = SharedPreferencesHelper.isInUserVideos(tvProgram.programId);
                        final boolean inUserVideo;
                        if (userVideo != null) {
                            inUserVideo = true;
                            button1Text = getString(R.string.remove_from_my_videos);
                        } else {
                            inUserVideo = false;
                        }
                        if (!inUserVideo) {
                            title = getString(R.string.add_to_my_videos_current_title1);
                            message = getString(R.string.add_to_my_videos_current_part_I) + " \"" + tvProgram.title + "\" " + getString(R.string.add_to_my_videos_current_part_II);
                        } else {
                            title = getString(R.string.add_to_my_videos_current_title2);
                            message = getString(R.string.remove_my_videos_current_part_I) + " \"" + tvProgram.title + "\" " + getString(R.string.remove_my_videos_current_part_II) ;
                        }
                        final AlertDialog alertDialog = Alerts.showAddToMyVideos(getActivity(), title, message, button1Text);
                        final String finalButton1Text = button1Text;
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action is chosen by comparing the button label. With no
                                // saved video the label is schedule_for_recording and the
                                // programme is added; once saved it is remove_from_my_videos and
                                // the saved entry is removed.
                                if ((finalButton1Text.equals(getString(R.string.addToMyVideos))) || (finalButton1Text.equals(getString(R.string.schedule_for_recording)))) {
                                    VolleyTasks.addTvProgramToMyVideos(-1, getActivity(), tvProgram);
                                } else {
                                    if (userVideo != null) {
                                        VolleyTasks.removeTvProgramFromMyVideos(-1, getActivity(), userVideo.userVideoId);
                                    }
                                }
                                alertDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // A programme that has not ended and is not running. Where the channel lets
                    // the user record, the dialog offers both recording and a reminder; otherwise
                    // it offers only a reminder.
                    if (activeChannel.userCanRecord) {
                        String title = "";
                        String message = "";
                        String button1Text = getString(R.string.schedule_for_recording);
                        String button2Text = getString(R.string.add_to_reminder);

                        final UserVideo userVideo = SharedPreferencesHelper.isInUserVideos(tvProgram.programId);
                        final boolean inUserVideo;
                        if (userVideo != null) {
                            inUserVideo = true;
                            button1Text = getString(R.string.remove_from_my_videos);
                        } else {
                            inUserVideo = false;
                        }

                        // Reminder membership and My Videos membership are checked on their own,
                        // which gives four title and message pairs below.
                        boolean inReminder = false;
                        if (SharedPreferencesHelper.isInReminders(tvProgram.programId)){
                            button2Text = getString(R.string.remove_from_reminder);
                            inReminder = true;
                        }
                        if (!inReminder && !inUserVideo) {
                            title = getString(R.string.add_my_videos_or_reminder1);
                            message = getString(R.string.add_my_videos_or_reminder_part_I_1) + " \"" + tvProgram.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_1);
                        } else if (inReminder && !inUserVideo) {
                            title = getString(R.string.add_my_videos_or_reminder4);
                            message = getString(R.string.add_my_videos_or_reminder_part_I_4) + " \"" + tvProgram.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_4);
                        } else if (!inReminder && inUserVideo) {
                            title = getString(R.string.add_my_videos_or_reminder2);
                            message = getString(R.string.add_my_videos_or_reminder_part_I_2) + " \"" + tvProgram.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_2);
                        } else if (inReminder && inUserVideo) {
                            title = getString(R.string.add_my_videos_or_reminder3);
                            message = getString(R.string.add_my_videos_or_reminder_part_I_3) + " \"" + tvProgram.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_3) ;
                        }
                        // The reminder label goes in the slot that the listeners below treat as
                        // positive, and the recording label in the negative one.
                        final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), title, message, button2Text, button1Text);
                        // Negative: removes the saved video or schedules the recording, depending
                        // on My Videos membership when the dialog opened.
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (inUserVideo) {
                                    VolleyTasks.removeTvProgramFromMyVideos(-1, getActivity(), userVideo.userVideoId);
                                } else {
                                    VolleyTasks.addTvProgramToMyVideos(-1, getActivity(), tvProgram);
                                }
                                alertDialog.dismiss();
                            }
                        });
                        final boolean finalInReminder = inReminder;
                        // Positive: removes the existing reminder or adds a new one, depending on
                        // membership when the dialog opened.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (finalInReminder) {
                                    VolleyTasks.removeTvProgramFromReminder(-1, getActivity(), SharedPreferencesHelper.findReminder(tvProgram));
                                } else {
                                    VolleyTasks.addTvProgramToReminder(-1, getActivity(), tvProgram);
                                }
                                alertDialog.dismiss();
                            }
                        });
                    } else {
                        // Without recording rights only the reminder toggle is offered; the texts
                        // switch to removal when a reminder already exists.
                        String title = getString(R.string.add_to_reminder);
                        String message = getString(R.string.words_add) + " " + tvProgram.title + " " + getString(R.string.to_reminder) ;
                        String buttonText = getString(R.string.add_to_reminder);
                        if (SharedPreferencesHelper.isInReminders(tvProgram.programId)){
                            title = getString(R.string.remove_from_reminder);
                            message = getString(R.string.remove_from_favorites_text_I) + " " + tvProgram.title + " " + getString(R.string.from_reminder);
                            buttonText = getString(R.string.remove_from_reminder);
                        }
                        final AlertDialog alertDialog = Alerts.showAddToMyVideos(getActivity(), title, message, buttonText);
                        final String finalTitle = title;
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The title picks the action. It equals add_to_reminder only when
                                // no reminder existed when the dialog opened.
                                if (finalTitle.equals(getString(R.string.add_to_reminder))) {
                                    VolleyTasks.addTvProgramToReminder(-1, getActivity(), tvProgram);
                                } else {
                                    VolleyTasks.removeTvProgramFromReminder(-1, getActivity(), SharedPreferencesHelper.findReminder(tvProgram));
                                }
                                alertDialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Not consumed, so a long press falls through to normal list handling.
        return false;
    }

    private void setUpListener() {
        programs_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger restarts the auto-hide delay. Down and move events cancel it,
                // so the list does not slide away during a scroll.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideEpgAfterSeconds(Constants.HIDE_SECONDS);
                } else {
                    if (hideEpgHandler != null) {
                        hideEpgHandler.removeCallbacksAndMessages(null);
                        hideEpgHandler = null;
                    }
                }
                // Returns false, so the ListView still scrolls and fires item clicks.
                return false;
            }
        });

        programs_listview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Every key event restarts the auto-hide delay, including key-up and keys passed
                // on.
                hideEpgAfterSeconds(Constants.HIDE_SECONDS);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DPAD down on the last row wraps to the first row, and DPAD up on row 0
                        // wraps to the last; the key is consumed so focus does not leave the list.
                        if ((programs_listview.getSelectedItemPosition() + 1) == programs_listview.getCount()) {
                            programs_listview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (programs_listview.getSelectedItemPosition() == 0) {
                            programs_listview.setSelection(programs_listview.getCount()-1);
                            return true;
                        }
                    }else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                        // The EPG is hidden before the channel changes. The key is consumed, so
                        // the activity does not change the channel again.
                        hideEpg();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                        return true;
                    }else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        hideEpg();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns true only when this call made the list visible. It returns false without an alert if
     * the list was already visible, and shows the no-EPG alert when the view or its adapter is
     * missing or empty.
     */
    public boolean showEPG() {
        boolean ret = false;
        if (programs_listview != null) {
            if (programs_listview.getAdapter() != null && programs_listview.getAdapter().getCount() > 0) {
                if (programs_listview.getVisibility() != View.VISIBLE) {
                    programs_listview.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right));
                    programs_listview.setVisibility(View.VISIBLE);
                    hideEpgAfterSeconds(Constants.HIDE_SECONDS);
                    // Registers this fragment so the host sends back presses here while the list
                    // is shown.
                    backHandlerInterface.setSelectedFragment(RightEpgFragment.this);
                    programs_listview.requestFocus();
                    ret = true;
                }
            } else {
                Alerts.showAlert(getActivity(), getString(R.string.noEpgData), getString(R.string.noEpgData_text), getString(R.string.ok));
            }
        } else {
            Alerts.showAlert(getActivity(), getString(R.string.noEpgData), getString(R.string.noEpgData_text), getString(R.string.ok));
        }
        return ret;
    }

    /**
     * Keeps at most one hide pending: the previous one is cancelled before a new Handler posts
     * hideEpg with the given delay.
     */
    public void hideEpgAfterSeconds(int hideSeconds) {
        if (hideEpgHandler != null)
            hideEpgHandler.removeCallbacksAndMessages(null);
        hideEpgHandler = new Handler();
        hideEpgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideEpg();
            }
        }, hideSeconds);
    }

    /**
     * Returns true when it started hiding a visible list, which lets onBackPressed consume the
     * back press. It returns false when there is no view or the list is already hidden.
     */
    public boolean hideEpg() {
        boolean ret = false;
        if (programs_listview != null && programs_listview.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right);
            programs_listview.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The list only becomes INVISIBLE when the slide-out ends, so until then it
                    // still reports VISIBLE.
                    programs_listview.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Cleared at once, before the animation ends, so the host stops routing back presses
            // here.
            backHandlerInterface.setSelectedFragment(null);
            ret = true;
        }
        return ret;
    }

    /**
     * Implemented by the host activity and cast in init; called when Play is chosen for an ended
     * programme.
     */
    public interface OnProgramClickListener {
        void OnProgramClick(TvProgram tvProgram, Channel activeChannel);
    }

    @Override
    public boolean onBackPressed() {
        Logger.log("onBackPressed RIGHT ");
        // Back is consumed only when the guide was visible and is now being hidden.
        return hideEpg();
    }

    @Override
    public void onDestroy() {
        // Removes any pending hide so it cannot run against the view after the fragment is
        // destroyed.
        if (hideEpgHandler != null)
            hideEpgHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
