/*
 * Shows a program guide as a panel that slides in from the top: a header grid of column labels
 * sits above a grid where each channel row is its logo followed by its programs. PopulateEPGAsync
 * reads the channels from SharedPreferencesHelper and their programs from the EPG database off the
 * main thread, then binds adapters on the main thread. show and hide slide the panel in and out.
 * Each touch or key press restarts a Handler countdown that hides the panel and notifies the host
 * through AutoHideSubmenu. Clicking a logo or first program cell switches channel, and clicking a
 * later program opens a dialog to add or remove recordings and reminders. The hosting activity is
 * cast to each listener interface, so it must implement all of them.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalvomex.R;
import com.zalvomex.adapter.EpgAdapter;
import com.zalvomex.adapter.EpgHeaderAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.EpgSmallItemModel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends BackHandledFragment so the host can route back presses to whichever panel show
 * registered; this one declines them in onBackPressed.
 */
public class TopMenuEpgFragment extends BackHandledFragment {

    /**
     * Root of the panel. Its visibility is the only state show and hide test, so either call does
     * nothing when the panel is already in the requested state.
     */
    private RelativeLayout top_menu_epg_wrapper;

    /**
     * Receives setSelectedFragment calls so the host knows which panel should handle back presses.
     */
    protected BackHandlerInterface backHandlerInterface;
    private GridView epg_header_gridview;
    /**
     * Program grid, treated as rows of four cells per channel: the logo, then program cells under
     * the Now, Next and Later headers. show and itemClick compute positions from this layout.
     */
    private GridView epg_gridview;
    private EpgHeaderAdapter epgHeaderAdapter;

    /**
     * Pending auto-hide timer. It is null when none has started or after a touch press cancelled
     * it, and hideAfterSeconds replaces it on each call.
     */
    private Handler hideHandler;
    private AutoHideSubmenu autoHideSubmenu;
    /**
     * Created on the first successful bind and refilled on later ones.
     */
    private EpgAdapter epgAdapter;
    private PlayingInterfaces.OnChannelClickListener onChannelClickListener;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;

    /**
     * Gates PopulateEPGAsync. While true, the task loads and binds data; a bind of a non-null
     * result sets it false, so later runs do nothing until setPopulateEpg(true).
     */
    private boolean populateEpg = true;
    /**
     * Row index of the current channel in the channel list, which show converts to a grid position
     * to preselect that row.
     */
    private int selectedChannelPositionInList = 0;


    public static TopMenuEpgFragment newInstance() {
        return new TopMenuEpgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs before super.onCreate, and the fragment is already attached here, so
        // getActivity() returns the host. The casts throw ClassCastException if the host lacks any
        // of these interfaces.
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        this.backHandlerInterface = (BackHandlerInterface) getActivity();
        this.autoHideSubmenu = (AutoHideSubmenu) getActivity();
        this.onChannelClickListener = (PlayingInterfaces.OnChannelClickListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_top_menu_epg,
                container, false);

        initViews(view);
        // Runs on the thread pool rather than AsyncTask's default serial executor, so loading can
        // overlap other tasks. The grids are already looked up by initViews before the result
        // arrives.
        new PopulateEPGAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setUpListener();

        return view;
    }

    private void initViews(View view) {
        top_menu_epg_wrapper = (RelativeLayout) view.findViewById(R.id.top_menu_epg_wrapper);
        epg_header_gridview = (GridView) view.findViewById(R.id.epg_header_gridview);
        epg_gridview = (GridView) view.findViewById(R.id.epg_gridview);
        this.backHandlerInterface = (BackHandlerInterface) getActivity();
        // The channel up/down listener is assigned only here, so page-key handling relies on
        // onCreateView having run.
        this.onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
        this.autoHideSubmenu = (AutoHideSubmenu) getActivity();
    }

    public boolean isPopulateEpg() {
        return populateEpg;
    }

    public void setPopulateEpg(boolean populateEpg) {
        this.populateEpg = populateEpg;
    }

    /**
     * Takes a channel row index, not a grid position; show multiplies it out.
     */
    public void selectedChannelPosition(int selectedChannelPositionInList) {
        this.selectedChannelPositionInList = selectedChannelPositionInList;
    }

    private void setUpListener() {
        // Any touch action other than release cancels and drops the pending hide, so the panel
        // stays open while the user scrolls; release restarts the full countdown. Returning false
        // leaves scrolling and item clicks to the GridView.
        epg_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                } else {
                    if (hideHandler != null) {
                        hideHandler.removeCallbacksAndMessages(null);
                        hideHandler = null;
                    }
                }
                return false;
            }
        });

        // Same countdown handling as the program grid, so touching the header also keeps the panel
        // open.
        epg_header_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                } else {
                    if (hideHandler != null) {
                        hideHandler.removeCallbacksAndMessages(null);
                        hideHandler = null;
                    }
                }
                return false;
            }
        });

        // Only key-down events act. D-pad moves that wrap across row ends or around the whole grid
        // are consumed; other moves return false so the GridView navigates normally. With four
        // columns and eight items: RIGHT at 3 gives (3+1)%4 == 0 and selects 4, RIGHT at 7 reaches
        // the count and selects 0, LEFT at 4 gives 4%4 == 0 and selects 3, and LEFT at 0 selects
        // 7.
        epg_header_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Logger.log("EPG  Fragment epg_header_gridview.setOnKeyListener " + keyCode);
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (epg_header_gridview.getSelectedItemPosition() + 1 == epg_header_gridview.getCount()) {
                            epg_header_gridview.setSelection(0);
                            return true;
                        } else
                        if ((epg_header_gridview.getSelectedItemPosition() + 1) % epg_header_gridview.getNumColumns() == 0) {
                            epg_header_gridview.setSelection(epg_header_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (epg_header_gridview.getSelectedItemPosition() == 0) {
                            epg_header_gridview.setSelection(epg_header_gridview.getCount() - 1);
                            return true;
                        } else if (epg_header_gridview.getSelectedItemPosition() % epg_header_gridview.getNumColumns() == 0) {
                            epg_header_gridview.setSelection(epg_header_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN on the last item wraps to the first; elsewhere it is left to the
                        // GridView.
                        if (epg_header_gridview.getSelectedItemPosition() + 1 == epg_header_gridview.getCount()) {
                            epg_header_gridview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // Page keys close the panel and notify the host, then ask it to step the
                        // channel up (true) or down (false). They fall through to return false, so
                        // the key is not consumed.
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

        // Same wrapping and page-key rules as the header grid, applied to the program grid.
        epg_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Logger.log("EPG Fragment epg_gridview.setOnKeyListener " + keyCode);
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // With no selection the position is -1, so this test fails on a non-empty
                        // grid. The next test then sees 0 % columns == 0 and selects position 0.
                        if (epg_gridview.getSelectedItemPosition() + 1 == epg_gridview.getCount()) {
                            epg_gridview.setSelection(0);
                            return true;
                        } else
                        if ((epg_gridview.getSelectedItemPosition() + 1) % epg_gridview.getNumColumns() == 0) {
                            epg_gridview.setSelection(epg_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Java's % keeps the sign, so with no selection (-1) neither LEFT test
                        // matches and the key goes to the GridView.
                        if (epg_gridview.getSelectedItemPosition() == 0) {
                            epg_gridview.setSelection(epg_gridview.getCount() - 1);
                            return true;
                        } else if (epg_gridview.getSelectedItemPosition() % epg_gridview.getNumColumns() == 0) {
                            epg_gridview.setSelection(epg_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (epg_gridview.getSelectedItemPosition() + 1 == epg_gridview.getCount()) {
                            epg_gridview.setSelection(0);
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
                    }
                }
                return false;
            }
        });

        epg_header_gridview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus landing on the header is handed straight to the program grid, so d-pad
                // focus stays on the clickable cells.
                if (hasFocus) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    epg_gridview.requestFocus();
                }
            }
        });

    }

    public boolean show() {
        // Returns false and does nothing when the panel is missing or already visible. Otherwise
        // it slides the panel in, starts the countdown, registers this fragment for back presses
        // and returns true.
        if (top_menu_epg_wrapper != null && top_menu_epg_wrapper.getVisibility() != View.VISIBLE) {
            top_menu_epg_wrapper.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
            top_menu_epg_wrapper.setVisibility(View.VISIBLE);
            hideAfterSeconds(Constants.HIDE_SECONDS);
            backHandlerInterface.setSelectedFragment(this);
            top_menu_epg_wrapper.requestFocus();
            try {
                // Selects cell 1 of the stored channel's row, the first program after the logo:
                // row 2 gives 2 * 4 + 1 = 9. Any exception from the selection is ignored, so
                // showing the panel does not fail on it.
                epg_gridview.setSelection(selectedChannelPositionInList * 4 + 1);
            } catch(Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels any pending hide and schedules a new one, so the panel closes only after a full
     * delay with no interaction. The no-argument Handler binds to the calling thread's looper, and
     * postDelayed reads hideSeconds as milliseconds. On expiry the panel hides and the host is
     * told through AutoHideSubmenu.
     */
    public void hideAfterSeconds(int hideSeconds) {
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

    public boolean hide() {
        // Acts only when the panel is visible and returns whether it hid anything. Back handling
        // passes to a new TopMenuFragment instance. The timer is cancelled but the field is kept,
        // and the next hideAfterSeconds replaces it.
        if (top_menu_epg_wrapper != null && top_menu_epg_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(getActivity(), top_menu_epg_wrapper, R.anim.slide_out_to_top);
            backHandlerInterface.setSelectedFragment(new TopMenuFragment());
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Removes the queued hide so its Runnable cannot call hide or the host callback after the
        // fragment is destroyed.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    /**
     * position is the grid index, and position % 4 gives the column. For example, position 6 is
     * column 2 and opens a dialog, while position 5 is column 1 and switches channel.
     */
    private void itemClick(final EpgSmallItemModel model, int position) {
        Logger.log("onItemClick TOPMENUEPG");
        // Each row has 4 cells: channel logo and current program switch channel, the rest open a dialog
        if (position % 4 != 0 && position % 4 != 1) {
            // Channels that allow recording get a two-button dialog covering both my videos and
            // reminders; other channels only offer a reminder toggle.
            if (model.channel.userCanRecord) {
                String title = "";
                String message = "";
                String button1Text = getString(R.string.schedule_for_recording);
                // Both lookups use the program id. The returned UserVideo is kept because removal
                // needs its userVideoId.
                UserVideo userVideo = SharedPreferencesHelper.isInUserVideos(model.program.programId);
                boolean inUserVideo = false;
                if (userVideo != null) {
                    button1Text = getString(R.string.remove_from_my_videos);
                    inUserVideo = true;
                }

                String button2Text = getString(R.string.add_to_reminder);
                boolean inReminder = false;
                if (SharedPreferencesHelper.isInReminders(model.program.programId)) {
                    button2Text = getString(R.string.remove_from_reminder);
                    inReminder = true;
                }

                // The four branches cover every combination of the two flags, so title and message
                // are always replaced.
                if (!inReminder && !inUserVideo) {
                    title = getString(R.string.add_my_videos_or_reminder1);
                    message = getString(R.string.add_my_videos_or_reminder_part_I_1) + " \"" + model.program.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_1);
                } else if (inReminder && !inUserVideo) {
                    title = getString(R.string.add_my_videos_or_reminder4);
                    message = getString(R.string.add_my_videos_or_reminder_part_I_4) + " \"" + model.program.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_4);
                } else if (!inReminder && inUserVideo) {
                    title = getString(R.string.add_my_videos_or_reminder2);
                    message = getString(R.string.add_my_videos_or_reminder_part_I_2) + " \"" + model.program.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_2);
                } else if (inReminder && inUserVideo) {
                    title = getString(R.string.add_my_videos_or_reminder3);
                    message = getString(R.string.add_my_videos_or_reminder_part_I_3) + " \"" + model.program.title + "\" " + getString(R.string.add_my_videos_or_reminder_part_II_3);
                }
                final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), title, message, button2Text, button1Text);
                // Each button decides between add and remove from flags captured when the dialog
                // opened, not from state at click time.
                final boolean finalInUserVideo = inUserVideo;
                // The negative button handles my videos and the positive button handles reminders.
                // A listener set on an AlertDialog button replaces the default one, which would
                // have closed the dialog, so each handler dismisses it itself.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalInUserVideo) {
                            VolleyTasks.removeTvProgramFromMyVideos(-1, getActivity(), userVideo.userVideoId);
                        } else {
                            VolleyTasks.addTvProgramToMyVideos(-1, getActivity(), model.program);
                        }
                        alertDialog.dismiss();
                    }
                });

                final boolean finalInReminder = inReminder;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalInReminder) {
                            // Removal passes the stored reminder that matches this program.
                            VolleyTasks.removeTvProgramFromReminder(-1, getActivity(), SharedPreferencesHelper.findReminder(model.program));
                        } else {
                            VolleyTasks.addTvProgramToReminder(-1, getActivity(), model.program);
                        }
                        alertDialog.dismiss();
                    }
                });

            } else {
                String title = getString(R.string.add_to_reminder);
                String message = getString(R.string.words_add) + " " + model.program.title + " " + getString(R.string.to_reminder);
                String buttonText = getString(R.string.add_to_reminder);
                if (SharedPreferencesHelper.isInReminders(model.program.programId)) {
                    title = getString(R.string.remove_from_reminder);
                    message = getString(R.string.remove_from_favorites_text_I) + " " + model.program.title + " " + getString(R.string.from_reminder);
                    buttonText = getString(R.string.remove_from_reminder);
                }

                final AlertDialog alertDialog = Alerts.showAddToMyVideos(getActivity(), title, message, buttonText);

                final String finalTitle = title;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Add or remove is chosen by comparing the captured title with the
                        // add-to-reminder string, which matches only when the program was not
                        // already a reminder.
                        if (finalTitle.equals(getString(R.string.add_to_reminder))) {
                            VolleyTasks.addTvProgramToReminder(-1, getActivity(), model.program);
                        } else {
                            VolleyTasks.removeTvProgramFromReminder(-1, getActivity(), SharedPreferencesHelper.findReminder(model.program));
                        }
                        alertDialog.dismiss();
                    }
                });
            }
        } else {
            // Logo and first program cells close the panel, notify the host, then switch to the
            // clicked channel.
            hide();
            autoHideSubmenu.autoHideSubMenu();
            onChannelClickListener.OnChannelClick(model.channel);
        }
    }

    /**
     * A new task runs on each onCreateView and collects its grid cells in epgAdapterList.
     */
    public final class PopulateEPGAsync extends AsyncTask<Void, Void, List<EpgSmallItemModel>> {
        List<EpgSmallItemModel> epgAdapterList = new ArrayList<>();

        @Override
        protected List<EpgSmallItemModel> doInBackground(Void... voids) {
            Logger.log("PopulateEPGAsync 1");
            // When populateEpg is false, the empty list is returned and onPostExecute skips
            // binding.
            if (populateEpg) {
                try {
                    Logger.log("PopulateEPGAsync ");
                    // The header adapter is built here with the application context and bound
                    // later in onPostExecute. Its four labels match the four cells of each channel
                    // row, with the first left blank above the logos.
                    epgHeaderAdapter = new EpgHeaderAdapter(AppController.getInstance());
                    epgHeaderAdapter.add("");
                    epgHeaderAdapter.add(getString(R.string.words_now));
                    epgHeaderAdapter.add(getString(R.string.words_next));
                    epgHeaderAdapter.add(getString(R.string.words_later));

                    List<Channel> channels = SharedPreferencesHelper.getChannels();
                    if(channels != null) {
                        // Each channel adds its logo cell followed by every program the database
                        // returns for it. Rows line up with the four header columns only when that
                        // is three programs, and a null program list leaves just the logo.
                        for(Channel channel : channels) {
                            List<TvProgram> tvPrograms = AppController.getInstance().getEpgDatabaseHelper().getPlaybarElementForChannel(channel);
                            EpgSmallItemModel imageItem = new EpgSmallItemModel(channel, channel.logoLocation, null, true,false,false, false,null);
                            epgAdapterList.add(imageItem);
                            if(tvPrograms != null) {
                                for(TvProgram tvProgram : tvPrograms) {
                                    EpgSmallItemModel item = new EpgSmallItemModel(channel,null, tvProgram, false,false,false, false,null);
                                    epgAdapterList.add(item);
                                }
                            }
                        }
                    }

                } catch(Exception e) {
                    // Any failure, such as getString after the fragment has detached, returns
                    // null. populateEpg stays true, so a later run retries.
                    populateEpg = true;
                    return null;
                }
            }
            return epgAdapterList;
        }

        @Override
        protected void onPostExecute(List<EpgSmallItemModel> epgAdapterList) {
            // Runs on the main thread. Binding happens only if this run was allowed to load, and a
            // null result from a failed load is skipped.
            if (populateEpg) {
                if (epgAdapterList != null) {
                    if (epg_header_gridview != null) {
                        epg_header_gridview.setAdapter(epgHeaderAdapter);
                    }

                    Logger.log("PopulateEPGAsync onPostExecute ");
                    if (epgAdapterList != null && epgAdapterList.size() > 0) {
                        // The first bind needs the fragment attached because the adapter uses the
                        // activity. It also installs the click listener that forwards the clicked
                        // item and its position to itemClick.
                        if (epgAdapter == null && isAdded()) {
                            epgAdapter = new EpgAdapter(getActivity());
                            epgAdapter.addAll(epgAdapterList);
                            epg_gridview.setAdapter(epgAdapter);
                            epg_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    EpgSmallItemModel model = (EpgSmallItemModel) parent.getItemAtPosition(position);
                                    itemClick(model,position);
                                }
                            });
                        } else {
                            // Later runs reuse the existing adapter, replacing its contents and
                            // notifying the grid.
                            if (epgAdapter == null) {
                                epgAdapter = new EpgAdapter(AppController.getInstance());
                            }

                            if (epgAdapter != null) {
                                epgAdapter.clear();
                                epgAdapter.addAll(epgAdapterList);
                                epgAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                    // Set after any non-null result, even an empty one, so an empty load is not
                    // retried automatically.
                    populateEpg = false;
                }
            }

            super.onPostExecute(epgAdapterList);
        }
    }
}
