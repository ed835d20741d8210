/*
 * Shows a slide-down video-on-demand menu with a row of category tabs, a grid of VOD tiles and a
 * details panel for the tile the user picked. The category grid refills the VOD grid from
 * SharedPreferencesHelper, and a VOD click fills the details panel and slides it in over the grid.
 * The details panel plays a trailer or movie, or asks for confirmation and buys the VOD. Purchases
 * go to the static sendPostToBuyVod, which walks the core-server list on network errors. A single
 * Handler timer, restarted on every touch or key press, hides the whole menu, and the menuPosition
 * field decides what Back does.
 */
package com.zalvomex.fragments;

import android.content.Context;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.R;
import com.zalvomex.adapter.TopMenuVodsAdapter;
import com.zalvomex.adapter.TopMenuVodsCategories;
import com.zalvomex.application.AppController;
import com.zalvomex.background.TokenRefresher;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.CategoryInfo;
import com.zalvomex.domain.content.PurchasedVOD;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.content.VideoOnDemandInfo;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosted by an activity that must implement BackHandlerInterface, OnVodClickListener,
 * PlayingInterfaces.OnChanelPlusMinusClickListener and AutoHideSubmenu; init casts getActivity()
 * to each, so a host lacking any of them throws ClassCastException.
 */
public class TopMenuVodsFragment extends BackHandledFragment {
    /**
     * Static so that the static sendPostToBuyVod can start playback after a purchase; each init
     * overwrites it with the current activity.
     */
    private static OnVodClickListener onVodClickListener;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    private GridView vods_categories_gridview;
    private GridView vod_gridview;
    protected BackHandlerInterface backHandlerInterface;
    private LinearLayout vods_wrapper;
    private LinearLayout vod_details_wrapper;
    private TopMenuVodsAdapter topMenuVodsAdapter;
    private TopMenuVodsCategories topMenuVodsCategories;
    private RelativeLayout top_menu_vod_wrapper;
    private TextView inner_vod_programInfoTitle;
    private TextView inner_vod_programInfoDuration;
    private TextView inner_vod_programInfoDescription;
    private Button inner_vod_button_watchTrailer;
    private Button inner_vod_button_buyMovie;
    private ImageView inner_vod_posterImageView;
    private TextView inner_vod_short_desctiption1;
    private TextView inner_vod_short_desctiption2;
    private TextView inner_vod_short_desctiption3;
    private TextView inner_vod_short_desctiption4;
    private TextView inner_vod_programPrice;
    /**
     * Handler of the current auto-hide timer; it is replaced on each restart and set to null while
     * a touch is in progress.
     */
    private Handler hideHandler;
    private AutoHideSubmenu autoHideSubmenu;
    private LinearLayout vods_main_wrapper;
    /**
     * VODS while the grid is showing, DETAILS while the details panel is showing; onBackPressed
     * and hide branch on it.
     */
    private Positions menuPosition = Positions.VODS;
    /**
     * Reseller currency, used for the adapter and for every price string built in populateVod and
     * the purchase dialog.
     */
    private String currency;

    public TopMenuVodsFragment() {
        // Required empty public constructor
    }

    public static TopMenuVodsFragment newInstance() {
        return new TopMenuVodsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs before super.onCreate and only when movie settings exist; without them the
        // adapters and listeners stay null, onCreateView skips prepareVods, and show and hide find
        // a null wrapper and return false.
        if (SharedPreferencesHelper.hasMoviesSettings()) {
            init();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds both adapters from stored data and captures the host activity's callbacks; the two
     * synthetic tabs, all VODs and available VODs, always come before the stored categories.
     */
    private void init() {
        currency = SharedPreferencesHelper.getReseller().currency;
        topMenuVodsAdapter = new TopMenuVodsAdapter(getActivity(), currency);
        topMenuVodsCategories = new TopMenuVodsCategories(getActivity());
        topMenuVodsCategories.add(new Category(Constants.ALL_ID, new CategoryInfo(getString(R.string.all))));
        topMenuVodsCategories.add(new Category(Constants.AVAILABLE_ID, new CategoryInfo(getString(R.string.availableVods))));
        List<Category> categories = SharedPreferencesHelper.getVodsCategories();
        topMenuVodsCategories.addAll(categories);
        topMenuVodsAdapter.addAll(SharedPreferencesHelper.getVideoOnDemands());

        backHandlerInterface = (BackHandlerInterface) getActivity();
        onVodClickListener = (OnVodClickListener) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_top_menu_vod, container, false);
        if (SharedPreferencesHelper.hasMoviesSettings()) {
            prepareVods(view);
        }
        return view;
    }

    private void prepareVods(View view) {
        initViews(view);
        // Picking a tab replaces the contents of the VOD grid; the special ALL_ID and AVAILABLE_ID
        // tabs use their own queries and every other tab filters by its categoryId.
        vods_categories_gridview.setAdapter(topMenuVodsCategories);
        vods_categories_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item may be null, in which case the click is ignored and the hide
                // timer is not restarted.
                final Category category = (Category) parent.getItemAtPosition(position);
                if (category != null) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    Set<VideoOnDemand> vods = new HashSet<>();
                    if (category.categoryId.equals(Constants.ALL_ID)) {
                        vods = SharedPreferencesHelper.getVideoOnDemands();
                    } else if (category.categoryId.equals(Constants.AVAILABLE_ID)) {
                        vods = SharedPreferencesHelper.getAvailableVideoOnDemands();
                    } else {
                        vods = SharedPreferencesHelper.getVideoOnDemandsByCategory(category.categoryId);
                    }
                    // An empty result leaves the previous grid contents in place and only shows an
                    // alert, so the grid never goes blank.
                    if (vods.size() > 0) {
                        topMenuVodsAdapter.clear();
                        topMenuVodsAdapter.addAll(vods);
                        topMenuVodsAdapter.notifyDataSetChanged();
                    } else {
                        Alerts.showAlert(getActivity(), getString(R.string.noVodInCategory), getString(R.string.noVodInCategory), getString(R.string.ok));
                    }
                }
            }
        });
        vod_gridview.setAdapter(topMenuVodsAdapter);
        vod_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A VOD click fills the details panel first, then slides the grid out to the left
                // and the details in from the right.
                VideoOnDemand vod = (VideoOnDemand) parent.getItemAtPosition(position);
                if (vod != null) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    populateVod(vod);
                    Animations.hideView(getActivity(), vods_wrapper, R.anim.slide_out_to_left);
                    Animations.showView(getActivity(), vod_details_wrapper, R.anim.slide_in_from_right);
                    // set delay to 500ms, for waiting the animation to finish
                    Handler focusHandler = new Handler();
                    // The 500 ms delay waits for the slide animation before moving focus to the
                    // trailer button, even though populateVod already requested focus.
                    focusHandler.postDelayed(new Runnable() {
                        public void run() {
                            inner_vod_button_watchTrailer.requestFocus();
                        }
                    }, 500);
                }
            }
        });
        Logger.log("topMenuVodsAdapter " + topMenuVodsAdapter.getCount());
        setUpListener();
    }

    /**
     * Wires touch, D-pad, focus and button listeners; each handler restarts or cancels the
     * auto-hide timer so the menu stays open while the user is interacting with it.
     */
    private void setUpListener() {
        vod_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lift restarts the timer; any other touch action cancels it and drops
                // the handler, so the menu cannot hide while a finger is on the grid.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                } else if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler = null;
                }
                // Returning false lets the GridView still process the touch for scrolling and
                // clicks.
                return false;
            }
        });

        vods_categories_gridview.setOnTouchListener(new View.OnTouchListener() {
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
        // Gives D-pad wrap-around on the VOD grid; returning true consumes the key, while
        // returning false lets GridView move the selection normally.
        vod_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down events restart the timer and navigate, so one press is handled
                // once and not again on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);

                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                        // Right from the last tile wraps to the first; for example with 7 tiles,
                        // position 6 plus 1 equals the count 7, so selection becomes 0.
                        if (vod_gridview.getSelectedItemPosition() + 1 == vod_gridview.getCount()) { // this is last item so jump to first
                            vod_gridview.setSelection(0);
                            return true;
                        } else if (((vod_gridview.getSelectedItemPosition() + 1) % vod_gridview.getNumColumns()) == 0) { // last in row so skip
                            // Right from the end of a row moves to the first tile of the next row;
                            // with 4 columns, position 3 gives (3+1) % 4 == 0, so selection
                            // becomes 4.
                            vod_gridview.setSelection(vod_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left from the first tile wraps to the last one, at count minus 1.
                        if (vod_gridview.getSelectedItemPosition() == 0) {
                            vod_gridview.setSelection(vod_gridview.getCount() - 1);
                            return true;
                        } else if ((vod_gridview.getSelectedItemPosition() % vod_gridview.getNumColumns()) == 0) {
                            // Left from the start of a row moves to the end of the previous row;
                            // with 4 columns, position 4 gives 4 % 4 == 0, so selection becomes 3.
                            vod_gridview.setSelection(vod_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down on the last tile wraps to the first; other down presses fall
                        // through to the GridView.
                        if (vod_gridview.getSelectedItemPosition() + 1 == vod_gridview.getCount()) {
                            vod_gridview.setSelection(0);
                            return true;
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) { // channel plus
                        // Page up and down close the menu and switch channel up (true) or down
                        // (false) through the host; the key is not consumed.
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) { // channel minus
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }
                // Every key that is not explicitly handled reaches the grid's default handling.
                return false;
            }
        });

        // Same wrap-around rules as the VOD grid, applied to the category tabs; because the column
        // count equals the tab count, the tabs form one row and the row-edge branches only apply
        // past that row.
        vods_categories_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (vods_categories_gridview.getSelectedItemPosition() + 1 == vods_categories_gridview.getCount()) { // this is last item so jump to first
                            vods_categories_gridview.setSelection(0);
                            return true;
                        } else if (((vods_categories_gridview.getSelectedItemPosition() + 1) % vods_categories_gridview.getNumColumns()) == 0) { // last in row so skip
                            vods_categories_gridview.setSelection(vods_categories_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (vods_categories_gridview.getSelectedItemPosition() == 0) {
                            vods_categories_gridview.setSelection(vods_categories_gridview.getCount() - 1);
                            return true;
                        } else if ((vods_categories_gridview.getSelectedItemPosition() % vods_categories_gridview.getNumColumns()) == 0) {
                            vods_categories_gridview.setSelection(vods_categories_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (vods_categories_gridview.getSelectedItemPosition() + 1 == vods_categories_gridview.getCount()) { // last one
                            vods_categories_gridview.setSelection(0);
                            return true;
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) { // channel plus
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) { // channel minus
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }
                return false;
            }
        });
        // With only the trailer and buy buttons in the details panel, left or right moves focus to
        // the other button and the key is consumed.
        inner_vod_button_watchTrailer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        inner_vod_button_buyMovie.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Mirror of the trailer-button listener, moving focus back to the trailer button.
        inner_vod_button_buyMovie.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        inner_vod_button_watchTrailer.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // When the tabs lose focus their selection is set to -1, which is not a valid position.
        vods_categories_gridview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    vods_categories_gridview.setSelection(-1);
                }
            }
        });

        vod_gridview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Same as for the tabs: when the VOD grid loses focus its selection is set to
                    // -1.
                    vod_gridview.setSelection(-1);
                }
            }
        });
    }

    /**
     * Fills the details panel for one VOD and rebinds both buttons to that VOD; the click
     * listeners are replaced on every call, so they always act on the most recently shown VOD.
     */
    private void populateVod(final VideoOnDemand activeVod) {
        // Without an image path the poster is cleared, so a poster from a previously shown VOD
        // does not remain.
        if (activeVod.imagePath != null) {
            AppController.getInstance().populateImage(activeVod.imagePath, inner_vod_posterImageView);
        } else {
            inner_vod_posterImageView.setImageURI(null);
        }
        // Duration is formatted through DateTimeParser from the VOD's duration value together with
        // a localized label.
        inner_vod_programInfoDuration.setText(getResources().getString(R.string.inner_vod_duration) + " " + DateTimeParser.parseMinutesToHHmmWithText(activeVod.duration, getActivity()));

        // When the info object is null, title, descriptions and price keep whatever text the
        // previous VOD left in them.
        VideoOnDemandInfo info = activeVod.videoOnDemandInfo;
        if (activeVod.videoOnDemandInfo != null) {
            inner_vod_programInfoTitle.setText(info.title);
            // Each of the four short descriptions is shown only when non-null and non-empty and is
            // hidden otherwise, so an empty field takes no space.
            if (info.shortDescription1 != null && !info.shortDescription1.equals("")) {
                inner_vod_short_desctiption1.setText(info.shortDescription1);
                inner_vod_short_desctiption1.setVisibility(View.VISIBLE);
            } else {
                inner_vod_short_desctiption1.setVisibility(View.GONE);
            }
            if (info.shortDescription2 != null && !info.shortDescription2.equals("")) {
                inner_vod_short_desctiption2.setText(info.shortDescription2);
                inner_vod_short_desctiption2.setVisibility(View.VISIBLE);
            } else {
                inner_vod_short_desctiption2.setVisibility(View.GONE);
            }
            if (info.shortDescription3 != null && !info.shortDescription3.equals("")) {
                inner_vod_short_desctiption3.setText(info.shortDescription3);
                inner_vod_short_desctiption3.setVisibility(View.VISIBLE);
            } else {
                inner_vod_short_desctiption3.setVisibility(View.GONE);
            }
            if (info.shortDescription4 != null && !info.shortDescription4.equals("")) {
                inner_vod_short_desctiption4.setText(info.shortDescription4);
                inner_vod_short_desctiption4.setVisibility(View.VISIBLE);
            } else {
                inner_vod_short_desctiption4.setVisibility(View.GONE);
            }
            // A positive price shows the converted amount plus the currency code; zero or less
            // shows the free label.
            if (activeVod.price > 0) {
                inner_vod_programPrice.setText(getResources().getString(R.string.inner_vod_price) + " " + Helper.convertPrice(activeVod.price, currency) + " " + currency);
            } else {
                inner_vod_programPrice.setText(getResources().getString(R.string.free));
            }
            if (info.description != null && !info.description.equals("")) {
                inner_vod_programInfoDescription.setText(info.description);
                inner_vod_programInfoDescription.setVisibility(View.VISIBLE);
            } else {
                inner_vod_programInfoDescription.setVisibility(View.GONE);
            }
        }
        // The trailer button passes true for watchTrailer to the host and then closes the menu.
        inner_vod_button_watchTrailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVodClickListener.onVodClickListener(activeVod, true);
                hide();
                autoHideSubmenu.autoHideSubMenu();
            }
        });
        // Bought VODs and VODs priced exactly 0 get the watch label. Any other price gets the buy
        // label with the converted price and currency.
        if (activeVod.isBought || activeVod.price == 0) {
            inner_vod_button_buyMovie.setText(getString(R.string.inner_vod_watchMovie));
        } else {
            inner_vod_button_buyMovie.setText(getString(R.string.inner_vod_buyMovie) + " (" + Helper.convertPrice(activeVod.price, currency) + " " + currency + ")");
        }

        // The button's current label decides the action: the watch label plays the movie, and any
        // other label starts the purchase flow.
        inner_vod_button_buyMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if is bought
                if (inner_vod_button_buyMovie.getText().toString().equals(getString(R.string.inner_vod_watchMovie))) {
                    // False for watchTrailer asks the host to play the full movie.
                    onVodClickListener.onVodClickListener(activeVod, false);
                    hide();
                    autoHideSubmenu.autoHideSubMenu();
                } else {
                    // The title falls back to an empty string when the VOD has no info, so the
                    // confirmation text still builds.
                    String title = "";
                    if (activeVod.videoOnDemandInfo != null) {
                        VideoOnDemandInfo info = activeVod.videoOnDemandInfo;
                        if (info != null) {
                            title = info.title;
                        }
                    }
                    // The confirmation text repeats the same converted price and currency as the
                    // button label.
                    final AlertDialog dialog = Alerts.showAreYouSureDialog(
                            getActivity(),
                            getString(R.string.buying_movie),
                            getString(R.string.inner_vod_areYouSureBuyMovie) + " \"" + title + "\" " + getString(R.string.words_for) + " " + Helper.convertPrice(activeVod.price, currency) + " " + currency + "?");

                    // Custom button listeners are set on the dialog returned by
                    // Alerts.showAreYouSureDialog, so each listener must dismiss the dialog
                    // itself.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Index -1 makes sendPostToBuyVod start with the stored active
                                    // core server, not with an entry from the server list.
                                    sendPostToBuyVod(-1, getActivity(), activeVod);
                                    hide();
                                    autoHideSubmenu.autoHideSubMenu();
                                }
                            });


                    // Cancel only closes the dialog and leaves the details panel and the timer as
                    // they were.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        // Focus goes to the trailer button at once, and the item-click handler asks again after
        // its animation delay.
        inner_vod_button_watchTrailer.requestFocus();
        // Marks the details panel as showing, so Back returns to the grid and does not close the
        // menu.
        menuPosition = Positions.DETAILS;
    }

    /**
     * Binds every view the fragment uses; prepareVods calls it first, so all listener setup
     * depends on these fields being set.
     */
    private void initViews(View view) {
        top_menu_vod_wrapper = view.findViewById(R.id.top_menu_vod_wrapper);
        vods_wrapper = view.findViewById(R.id.vods_wrapper);
        vod_gridview = view.findViewById(R.id.vod_gridview);
        vods_categories_gridview = view.findViewById(R.id.vods_categories_gridview);
        // One column per category puts all tabs in a single row, which is what the category D-pad
        // rules assume.
        vods_categories_gridview.setNumColumns(topMenuVodsCategories.getCount());
        vod_details_wrapper = view.findViewById(R.id.vod_details_wrapper);
        backHandlerInterface = (BackHandlerInterface) getActivity();
        // inner vod
        inner_vod_posterImageView = view.findViewById(R.id.inner_vod_posterImageView);
        inner_vod_programInfoTitle = view.findViewById(R.id.inner_vod_programInfoTitle);
        inner_vod_programInfoDuration = view.findViewById(R.id.inner_vod_programInfoDuration);
        inner_vod_short_desctiption1 = view.findViewById(R.id.inner_vod_short_desctiption1);
        inner_vod_short_desctiption2 = view.findViewById(R.id.inner_vod_short_desctiption2);
        inner_vod_short_desctiption3 = view.findViewById(R.id.inner_vod_short_desctiption3);
        inner_vod_short_desctiption4 = view.findViewById(R.id.inner_vod_short_desctiption4);
        inner_vod_programPrice = view.findViewById(R.id.inner_vod_programPrice);
        inner_vod_programInfoDescription = view.findViewById(R.id.inner_vod_programInfoDescription);
        inner_vod_button_watchTrailer = view.findViewById(R.id.inner_vod_button_watchTrailer);
        inner_vod_button_buyMovie = view.findViewById(R.id.inner_vod_button_buyMovie);
    }

    /**
     * Slides the menu in from the top and returns true only if it was hidden and the views exist;
     * calling it while the menu is visible does nothing and returns false.
     */
    public boolean show() {
        boolean result = false;
        if (top_menu_vod_wrapper != null && top_menu_vod_wrapper.getVisibility() != View.VISIBLE) {
            Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
            top_menu_vod_wrapper.setAnimation(slideIn);
            top_menu_vod_wrapper.setVisibility(View.VISIBLE);
            // The grid is made visible every time because hide sets it to GONE when the menu was
            // closed from the details panel.
            vods_wrapper.setVisibility(View.VISIBLE);

            // Starting the timer here means an untouched menu closes by itself.
            hideAfterSeconds(Constants.HIDE_SECONDS);
            // Registers this fragment with the host so that Back presses go to onBackPressed while
            // the menu is open.
            backHandlerInterface.setSelectedFragment(this);

            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Focus goes to the grid only after the slide-in ends, so D-pad input starts
                    // on the VOD tiles.
                    vod_gridview.requestFocus();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            result = true;
        }
        return result;
    }

    /**
     * Restarts the auto-hide timer by cancelling the previous handler's pending callbacks and
     * posting a new one; hideSeconds is passed straight to postDelayed, which treats it as
     * milliseconds.
     */
    public void hideAfterSeconds(int hideSeconds) {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler = new Handler();
        // When the timer fires, the menu closes and the host is told to hide its submenu as well.
        hideHandler.postDelayed(new Runnable() {
            public void run() {
                hide();
                autoHideSubmenu.autoHideSubMenu();
            }
        }, hideSeconds);
    }

    /**
     * Slides the menu out and returns true only if it was visible; a hidden menu or missing views
     * leave everything unchanged and return false.
     */
    public boolean hide() {
        boolean result;
        Logger.log("hidehide vod");
        if (top_menu_vod_wrapper != null && top_menu_vod_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(getActivity(), top_menu_vod_wrapper, R.anim.slide_out_to_top);
            // Back handling goes back to a new TopMenuFragment instance once this menu closes.
            backHandlerInterface.setSelectedFragment(new TopMenuFragment());
            // Cancelling here stops a pending timer from calling hide again after the menu has
            // already closed.
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
            }
            // Closing from the details panel resets both panels and the position, so the next show
            // opens on the grid and not on stale details.
            if (menuPosition == Positions.DETAILS) {
                hideAfterSeconds(Constants.HIDE_SECONDS);
                vods_wrapper.setVisibility(View.GONE);
                vod_details_wrapper.setVisibility(View.GONE);
                menuPosition = Positions.VODS;
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true when Back was consumed by going from details to the grid; otherwise it closes
     * the menu and returns false so the host can handle Back too.
     */
    @Override
    public boolean onBackPressed() {
        Logger.log("onBackPressed TOP VODS MENU " + menuPosition);
        boolean result;
        // while in details of the vod
        if (menuPosition == Positions.DETAILS) {
            // Back from details restarts the timer and reverses the slide animations used to open
            // the details panel.
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), vod_details_wrapper, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), vods_wrapper, R.anim.slide_in_from_left);
            menuPosition = Positions.VODS;
            result = true;
        } else {
            // From the grid, Back closes the whole menu.
            hide();
            result = false;
        }
        return result;
    }

    /**
     * Cancels any pending auto-hide so the runnable cannot call hide or the host after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Buys a VOD by posting to the billing payment path of a core server, retrying on the next
     * server after each Volley error; -1 means the stored active server and 0 and up index
     * ConnectionHelper.coreServers.
     */
    public static void sendPostToBuyVod(final int hostServerPositionInServerList, final Context context, final VideoOnDemand activeVod) {

        // Because a list size is never below 0, index -1 always passes; with 2 servers the calls
        // go -1 (active), 0, 1, and at index 2 the check fails and the network check runs instead
        // of another request.
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            // The URL ends with the VOD's ottPaymentId; for index -1 both the URL and dns come
            // from the active core server.
            String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/billing/user/payment/" + activeVod.ottPaymentId;
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/billing/user/payment/" + activeVod.ottPaymentId;
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }
            Logger.log(" url " + url);
            // Captured so that the success callback can record which server answered.
            final String finalDns = dns;
            // A VOD with no ottPaymentId sends nothing and gives no feedback.
            if (activeVod.ottPaymentId != null) {

                // making fresh volley request and getting json
                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Logger.log("sendPostToBuyVod onResponse " + response);
                                // Whatever the result code, the server that answered becomes the
                                // active core server for later requests.
                                SharedPreferencesHelper.putActiveCoreServer(finalDns);

                                try {
                                    ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                                    // Only the OK meta code stores purchases and starts playback;
                                    // every other code goes to one of the branches below.
                                    if (metaMessage.code == ErrorCodes.OK.intValue()) {
                                        // get the data from the response
                                        Object responseObject = response.get("data");
                                        // The data field can be an array of purchases or a single
                                        // purchase; both are stored as a list through
                                        // putPurchasedVods.
                                        if (responseObject instanceof JSONArray) {
                                            JSONArray jsonArray = response.getJSONArray("data");
                                            List<PurchasedVOD> listFromWeb = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<PurchasedVOD>>() {
                                            }.getType());
                                            SharedPreferencesHelper.putPurchasedVods(listFromWeb);
                                        } else if (responseObject instanceof JSONObject) {
                                            // A single object is wrapped in a one-element list, so
                                            // the stored format is the same in both cases.
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            PurchasedVOD objectFromWeb = new Gson().fromJson(jsonObject.toString(), new TypeToken<PurchasedVOD>() {
                                            }.getType());
                                            List<PurchasedVOD> listFromWeb = new ArrayList<>();
                                            listFromWeb.add(objectFromWeb);
                                            SharedPreferencesHelper.putPurchasedVods(listFromWeb);
                                        }
                                        // Success plays the bought VOD through the activity
                                        // listener.
                                        onVodClickListener.onVodClickListener(activeVod, false);

                                    } else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401.intValue()
                                            || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700.intValue()
                                            || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701.intValue()
                                            || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712.intValue()) {
                                        // Authentication failures get a new token through
                                        // TokenRefresher, which receives this request's name and
                                        // the VOD.
                                        TokenRefresher.getNewToken(-1, context, "sendPostToBuyVod", activeVod);

                                    } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600.intValue()
                                            || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606.intValue()
                                            || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601.intValue()
                                            || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626.intValue()
                                            || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705.intValue()
                                            || metaMessage.code == ErrorCodes.WRONG_USERNAME_706.intValue()) {
                                        // Account-state and credential errors show the
                                        // user-not-active dialog, not the server message.
                                        VolleyTasks.showUserNotActiveDialog(context);
                                    } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710.intValue()) {
                                        // no alert for an invalid timestamp
                                    } else {
                                        // Any other code shows the server's meta message in an
                                        // error alert.
                                        Alerts.showAlert(context, context.getString(R.string.error),
                                                metaMessage.message,
                                                context.getString(R.string.ok));
                                    }

                                } catch (Exception e) {
                                    // Parsing or callback failures are only logged; the user sees
                                    // no alert for them.
                                    Logger.logError("error in getVideoOnDemands 1 ", e);
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The log shows the index of the server about to be tried.
                        Logger.log("sendPostToBuyVod error  " + (hostServerPositionInServerList + 1));
                        // Each Volley error, including a timeout, moves on to the next server
                        // index; the size check at the top ends the chain.
                        sendPostToBuyVod(hostServerPositionInServerList + 1, context, activeVod);
                    }
                }) {
                    // Headers are computed when Volley sends the request, so they use the token
                    // stored at that moment.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                    }
                };
                // Per Volley's DefaultRetryPolicy, 140000 is the initial timeout in milliseconds,
                // with the default retry count and backoff.
                request.setRetryPolicy(new DefaultRetryPolicy(140000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request runs asynchronously on the app-wide queue; the result arrives only
                // through the listeners above.
                AppController.getInstance().addToRequestQueue(request);
            }
        } else {
            // Once every server in the list has been tried, the Helper network check runs and no
            // further purchase request is sent.
            Helper.pingGoogleToCheckNetwork(context, "OTH",true, null);
        }
    }

    /**
     * Returns null until onCreateView has run with movie settings present.
     */
    public View getVideosGridView() {
        return vod_gridview;
    }

    /**
     * Returns null under the same conditions as the VOD grid getter.
     */
    public View getCategoriesGridView() {
        return vods_categories_gridview;
    }

    /**
     * Which panel of the menu is in front; only these two values exist.
     */
    private enum Positions {
        VODS,
        DETAILS
    }

    /**
     * Implemented by the host activity to play a VOD, with watchTrailer true for the trailer and
     * false for the full movie.
     */
    public interface OnVodClickListener {
        void onVodClickListener(VideoOnDemand video, boolean watchTrailer);
    }
}
