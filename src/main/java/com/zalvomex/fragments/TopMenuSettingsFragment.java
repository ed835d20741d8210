/*
 * Runs the settings overlay of the top menu for a remote-controlled screen. A grid of setting
 * tiles slides in, opens one sub-panel at a time (local users, languages, parental channel locks,
 * reminders, subscriber info) and hides itself after a spell without input. A grid click sets
 * settingsPosition to the panel it opened; hide(), onBackPressed() and refreshReminders() read it
 * to slide that panel away and select the tile it came from. One Handler, hideHandler, holds the
 * auto-hide timer: key, focus and click paths restart it through hideAfterSeconds, and touches
 * other than a finger lift cancel it. Edits go to core servers as Volley requests that start at
 * the stored active server (position -1) and move one list index per network error; each answer
 * stores the server that replied, and successful answers update SharedPreferencesHelper before the
 * panel is redrawn from it.
 */
package com.zalvomex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.R;
import com.zalvomex.activity.LoginActivity;
import com.zalvomex.adapter.TopMenuLanguageAdapter;
import com.zalvomex.adapter.TopMenuParentalChannelAdapter;
import com.zalvomex.adapter.TopMenuRemindersAdapter;
import com.zalvomex.adapter.TopMenuSettingsAdapter;
import com.zalvomex.adapter.TopMenuUserDevicesAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.TokenRefresher;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.database.ContentProviderHelper;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.domain.reseller.Language;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.LocalUser;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back presses reach this class through onBackPressed() from BackHandledFragment. The class is
 * also its own focus listener, so focusing a local-user choose button, image or pin button
 * restarts the auto-hide timer. The hosting activity must implement every callback interface that
 * init() casts it to.
 */
public class TopMenuSettingsFragment extends BackHandledFragment implements View.OnFocusChangeListener {
    /**
     * Static root of the most recently inflated layout. The panels that are built lazily
     * (languages, reminders, subscriber, parental control) look up their widgets in it on first
     * open, so they bind to the views of the latest onCreateView.
     */
    private static View view;
    private List<Setting> settings = new ArrayList<>();
    /**
     * Taken from the activity in init() and again in initViews(). show() registers this fragment
     * with it, and hide() hands back handling to a new TopMenuFragment.
     */
    protected BackHandlerInterface backHandlerInterface;
    /**
     * Main tile grid. Its selection is reset by hide(), onBackPressed() and refreshReminders() to
     * the tile of the panel being closed.
     */
    private GridView settings_gridview;
    /**
     * Filled once in init() from the stored top-menu settings. Each Setting's tag decides what a
     * grid click opens.
     */
    private TopMenuSettingsAdapter settingsAdapter;
    /**
     * Outer container of the whole overlay. show() acts only when it is not visible and hide()
     * acts only when it is visible.
     */
    private RelativeLayout settings_settings_wrapper;
    /**
     * Created on the first open of parental control. refreshLockedChannels() rebuilds its content
     * only once it exists.
     */
    private TopMenuParentalChannelAdapter topMenuParentalChannelAdapter;
    /**
     * The hosting activity, told to step the channel up (true) or down (false) when a page key
     * arrives on any grid or list here.
     */
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    /**
     * Sub-panel views stay null until their panel is first opened. This is why hide() and
     * onBackPressed() only touch the panel named by settingsPosition.
     */
    private GridView settings_parental_control;
    private GridView settings_languages;
    private ListView settings_reminders_listview;
    /**
     * Static so the static removeUserDevice can redraw the device list after a deletion. It is
     * created in showSubscriberInfo(), or in that response handler if it is still null then.
     */
    private static TopMenuUserDevicesAdapter topMenuUserDevicesAdapter;
    private Thread debugThread;
    /**
     * Static copy of the stored user, loaded in showSubscriberInfo(). showChangeUserPinDialog()
     * and the static sendPostToChangeUserPin() read and update its userPin, so the subscriber
     * panel must have been opened before either runs.
     */
    private static User user;
    private RelativeLayout settings_debug_wrapper;
    /**
     * The single pending auto-hide timer. hideAfterSeconds replaces it, and the touch listeners
     * set it to null while a finger is down, so each use checks it for null first.
     */
    private Handler hideHandler;
    private RelativeLayout settings_local_users_wrapper;

    private Button settings_local_users_pin_btn_red;
    private Button settings_local_users_pin_btn_green;
    private Button settings_local_users_pin_btn_yellow;
    private Button settings_local_users_pin_btn_blue;
    /**
     * One slot per remote colour, filled by refreshLocalUsers() from the stored local users by
     * their color text. A null slot shows that colour's not-active overlay in place of the user.
     */
    private LocalUser redUser;
    private LocalUser blueUser;
    private LocalUser greenUser;
    private LocalUser yellowUser;
    /**
     * Shared by showReminders() and refreshReminders(). The language switch sets it to null, which
     * sends showReminders() back to building the list with a fresh adapter.
     */
    private TopMenuRemindersAdapter topMenuRemindersAdapter;
    /**
     * Bound on the first open of the subscriber panel. Together with the static list and adapter
     * being set, it decides whether a later open only reloads the devices.
     */
    private LinearLayout settings_subscriber_wrapper;
    /**
     * Static for the same reason as the device adapter: removeUserDevice checks its visibility to
     * decide whether to redraw the list.
     */
    private static ListView settings_subscriber_devices_listview;
    private TextView settings_subscriber_firstname;
    private TextView settings_subscriber_lastname;
    private TextView settings_subscriber_email;
    private TextView settings_subscriber_username;
    private TextView settings_subscriber_city;
    private TextView settings_subscriber_country;
    private TextView settings_subscriber_ref_number;
    /**
     * Opens the subscriber PIN dialog. showSubscriberInfo() wires it only when a user is stored.
     */
    private Button settings_subscriber_pin;

    /**
     * Callbacks into the hosting activity. All of them are taken from getActivity() by cast in
     * init(), so the activity has to implement each interface.
     */
    private AutoHideSubmenu autoHideSubmenu;
    private CastListener castListener;
    private OnLocalUserChangeListener onLocalUserChangeListener;
    private ShowDebugInfoListener showDebugInfoListener;

    /**
     * Per-colour widgets of the local users panel. Each colour has a wrapper whose direct children
     * are enabled or disabled together, a name field, a choose button and an image that switch to
     * that user, and a pin button. It also has a has_pin overlay with an unlock field and button,
     * and a not_active overlay with an activate button.
     */
    private LinearLayout settings_local_users_wrapper_red;
    private LinearLayout settings_local_users_wrapper_green;
    private LinearLayout settings_local_users_wrapper_yellow;
    private LinearLayout settings_local_users_wrapper_blue;
    private EditText settings_local_users_name_red;
    private EditText settings_local_users_name_green;
    private EditText settings_local_users_name_yellow;
    private EditText settings_local_users_name_blue;
    private Button settings_local_users_choose_red;
    private Button settings_local_users_choose_green;
    private Button settings_local_users_choose_yellow;
    private Button settings_local_users_choose_blue;
    private ImageView settings_local_users_image_red;
    private ImageView settings_local_users_image_green;
    private ImageView settings_local_users_image_yellow;
    private ImageView settings_local_users_image_blue;
    private RelativeLayout settings_local_users_wrapper_red_has_pin;
    private EditText settings_local_users_wrapper_red_unlock_pin_et;
    private Button settings_local_users_wrapper_red_unlock_btn;
    private RelativeLayout settings_local_users_wrapper_green_has_pin;
    private EditText settings_local_users_wrapper_green_unlock_pin_et;
    private Button settings_local_users_wrapper_green_unlock_btn;
    private RelativeLayout settings_local_users_wrapper_yellow_has_pin;
    private EditText settings_local_users_wrapper_yellow_unlock_pin_et;
    private Button settings_local_users_wrapper_yellow_unlock_btn;
    private RelativeLayout settings_local_users_wrapper_blue_has_pin;
    private EditText settings_local_users_wrapper_blue_unlock_pin_et;
    private Button settings_local_users_wrapper_blue_unlock_btn;
    private RelativeLayout settings_local_users_wrapper_red_not_active;
    private RelativeLayout settings_local_users_wrapper_green_not_active;
    private RelativeLayout settings_local_users_wrapper_yellow_not_active;
    private RelativeLayout settings_local_users_wrapper_blue_not_active;
    private Button settings_local_users_wrapper_red_activate_btn;
    private Button settings_local_users_wrapper_green_activate_btn;
    private Button settings_local_users_wrapper_yellow_activate_btn;
    private Button settings_local_users_wrapper_blue_activate_btn;


    /**
     * Public no-argument constructor, which the platform needs in order to recreate fragments.
     * newInstance() only wraps it.
     */
    public TopMenuSettingsFragment() {

    }

    public static TopMenuSettingsFragment newInstance() {

        return new TopMenuSettingsFragment();
    }

    /**
     * Replaces the reminder list shown with the given one, after a reminder is removed on the
     * server. With at least one reminder it redraws the list and moves focus into it. With null or
     * an empty list it leaves the reminders panel for the grid and sets the position back to MAIN,
     * the same way onBackPressed() leaves REMINDERS.
     */
    public void refreshReminders(List<TvProgramReminder> reminders) {
        // Creates the adapter when none exists, so the clear and add below always have a target.
        if (topMenuRemindersAdapter == null) {
            topMenuRemindersAdapter = new TopMenuRemindersAdapter(getActivity());
        }
        // Cleared first so the given list replaces what is shown instead of being added to it.
        topMenuRemindersAdapter.clear();
        Logger.log("topMenuRemindersAdapter " + (reminders != null ? reminders.size() : 0));
        if (reminders != null && reminders.size() > 0) {
            topMenuRemindersAdapter.addAll(reminders);
            Logger.log("topMenuRemindersAdapter " + topMenuRemindersAdapter.getCount());
            topMenuRemindersAdapter.notifyDataSetChanged();
            settings_reminders_listview.requestFocus();
        } else {
            // Restarts the timer before going back to the grid, so the menu stays open for the
            // normal span after the last reminder goes.
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), settings_reminders_listview, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), settings_gridview, R.anim.slide_in_from_left);
            // Tile 1 is the index that hide() and onBackPressed() also select when leaving
            // REMINDERS.
            settings_gridview.setSelection(1);
            settingsPosition = Positions.MAIN;
        }
    }

    /**
     * Which panel is in front. Each show method sets it when it slides its panel in. hide(),
     * onBackPressed() and the empty branch of refreshReminders() reset it to MAIN after sliding
     * that panel away, and getCurrentPosition() exposes it.
     */
    private Positions settingsPosition = Positions.MAIN;

    /**
     * init() runs before super.onCreate, so the adapter and the activity callbacks exist before
     * any view is created. getActivity() already returns the host here because the fragment is
     * attached before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init();
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the tile adapter and casts the activity to each callback interface this fragment
     * uses. An activity that lacks any of them makes this throw ClassCastException while the
     * fragment is being created.
     */
    private void init() {
        settingsAdapter = new TopMenuSettingsAdapter(getActivity());
        // The tile list is read only here. Later changes to the stored settings appear only when
        // the fragment is created again.
        settingsAdapter.addAll(SharedPreferencesHelper.getTopMenuSettingSettings(getActivity()));
        backHandlerInterface = (BackHandlerInterface) getActivity();
        castListener = (CastListener) getActivity();
        onLocalUserChangeListener = (OnLocalUserChangeListener) getActivity();
        showDebugInfoListener = (ShowDebugInfoListener) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
    }

    /**
     * Binds the main grid, the overlay wrapper and every per-colour local-user widget from the
     * inflated layout. The language, reminder, subscriber and parental-control panels are bound
     * later, on their first open, from the static view.
     */
    private void initViews(View view) {
        settings_gridview = (GridView) view.findViewById(R.id.settings_gridview);
        settings_settings_wrapper = (RelativeLayout) view.findViewById(R.id.settings_settings_wrapper);
        backHandlerInterface = (BackHandlerInterface) getActivity();
        settings_local_users_wrapper = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper);


        // Wrappers whose direct children setEnableStatusOnAllChilden() switches on or off as a
        // group.
        settings_local_users_wrapper_red = (LinearLayout) view.findViewById(R.id.settings_local_users_wrapper_red);
        settings_local_users_wrapper_green = (LinearLayout) view.findViewById(R.id.settings_local_users_wrapper_green);
        settings_local_users_wrapper_yellow = (LinearLayout) view.findViewById(R.id.settings_local_users_wrapper_yellow);
        settings_local_users_wrapper_blue = (LinearLayout) view.findViewById(R.id.settings_local_users_wrapper_blue);

        // Overlays shown for colours that have no user. Each holds that colour's activate button.
        settings_local_users_wrapper_red_not_active = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_red_not_active);
        settings_local_users_wrapper_green_not_active = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_green_not_active);
        settings_local_users_wrapper_yellow_not_active = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_yellow_not_active);
        settings_local_users_wrapper_blue_not_active = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_blue_not_active);


        // Name fields. Leaving one with edited text sends the new name to the server.
        settings_local_users_name_red = (EditText) view.findViewById(R.id.settings_local_users_name_red);
        settings_local_users_name_green = (EditText) view.findViewById(R.id.settings_local_users_name_green);
        settings_local_users_name_yellow = (EditText) view.findViewById(R.id.settings_local_users_name_yellow);
        settings_local_users_name_blue = (EditText) view.findViewById(R.id.settings_local_users_name_blue);

        // Choose buttons and images both make their colour the active local user.
        settings_local_users_choose_red = (Button) view.findViewById(R.id.settings_local_users_choose_red);
        settings_local_users_choose_green = (Button) view.findViewById(R.id.settings_local_users_choose_green);
        settings_local_users_choose_yellow = (Button) view.findViewById(R.id.settings_local_users_choose_yellow);
        settings_local_users_choose_blue = (Button) view.findViewById(R.id.settings_local_users_choose_blue);

        settings_local_users_image_red = (ImageView) view.findViewById(R.id.settings_local_users_image_red);
        settings_local_users_image_green = (ImageView) view.findViewById(R.id.settings_local_users_image_green);
        settings_local_users_image_yellow = (ImageView) view.findViewById(R.id.settings_local_users_image_yellow);
        settings_local_users_image_blue = (ImageView) view.findViewById(R.id.settings_local_users_image_blue);

        // Pin buttons open the new-PIN dialog, or the change-PIN dialog when the user already has
        // a PIN.
        settings_local_users_pin_btn_red = (Button) view.findViewById(R.id.settings_local_users_pin_btn_red);
        settings_local_users_pin_btn_green = (Button) view.findViewById(R.id.settings_local_users_pin_btn_green);
        settings_local_users_pin_btn_yellow = (Button) view.findViewById(R.id.settings_local_users_pin_btn_yellow);
        settings_local_users_pin_btn_blue = (Button) view.findViewById(R.id.settings_local_users_pin_btn_blue);

        // Activate buttons create a user of their colour on the server.
        settings_local_users_wrapper_red_activate_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_red_activate_btn);
        settings_local_users_wrapper_green_activate_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_green_activate_btn);
        settings_local_users_wrapper_yellow_activate_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_yellow_activate_btn);
        settings_local_users_wrapper_blue_activate_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_blue_activate_btn);


        // PIN overlay, unlock field and unlock button for each colour. They are shown only when
        // that colour's user has a non-empty PIN.
        settings_local_users_wrapper_red_has_pin = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_red_has_pin);
        settings_local_users_wrapper_red_unlock_pin_et = (EditText) view.findViewById(R.id.settings_local_users_wrapper_red_unlock_pin_et);
        settings_local_users_wrapper_red_unlock_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_red_unlock_btn);

        settings_local_users_wrapper_green_has_pin = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_green_has_pin);
        settings_local_users_wrapper_green_unlock_pin_et = (EditText) view.findViewById(R.id.settings_local_users_wrapper_green_unlock_pin_et);
        settings_local_users_wrapper_green_unlock_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_green_unlock_btn);

        settings_local_users_wrapper_yellow_has_pin = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_yellow_has_pin);
        settings_local_users_wrapper_yellow_unlock_pin_et = (EditText) view.findViewById(R.id.settings_local_users_wrapper_yellow_unlock_pin_et);
        settings_local_users_wrapper_yellow_unlock_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_yellow_unlock_btn);

        settings_local_users_wrapper_blue_has_pin = (RelativeLayout) view.findViewById(R.id.settings_local_users_wrapper_blue_has_pin);
        settings_local_users_wrapper_blue_unlock_pin_et = (EditText) view.findViewById(R.id.settings_local_users_wrapper_blue_unlock_pin_et);
        settings_local_users_wrapper_blue_unlock_btn = (Button) view.findViewById(R.id.settings_local_users_wrapper_blue_unlock_btn);

    }

    /**
     * Inflates the layout into the static view field, binds the widgets, routes grid clicks by
     * each Setting's tag, and then installs the key, touch and focus listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_top_menu_settings, container, false);
        initViews(view);

        settings_gridview.setAdapter(settingsAdapter);
        settings_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped tile's Setting comes from the adapter, so its tag is the stored one.
                Setting setting = (Setting) parent.getItemAtPosition(position);

                // Every click first restarts the timer with the settings span. The localUsers
                // branch then replaces it with a 60000 ms, one-minute timer, because
                // hideAfterSeconds cancels the earlier post.
                hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);

                // Tags are compared as text, so setting.tag must not be null. An unknown tag opens
                // nothing and only restarts the timer.
                if (setting.tag.equals("localUsers")) {
                    showLocalUsers();
                    hideAfterSeconds(60000);
                } else if (setting.tag.equals("language")) {
                    showLanguages();
                } else if (setting.tag.equals("parentalControl")) {
                    // Parental control first checks the user's PIN. The panel opens from the
                    // dialog on a match, or at once when no PIN is stored.
                    showParentalControlPinDialog();
                } else if (setting.tag.equals("reminder")) {
                    showReminders();
                } else if (setting.tag.equals("user")) {
                    showSubscriberInfo();
                } else if (setting.tag.equals("logOut")) {
                    showLogoutDialog();
                } else if (setting.tag.equals("debug")) {
                    showDebugInfo();
                } else if (setting.tag.equals("teamViewerSupport")) {
                    // The support and network tiles only show alerts and leave settingsPosition at
                    // MAIN.
                    Alerts.showAlertTeamViewer(getActivity(), getString(R.string.settings_team_viewer_support_title), getString(R.string.team_viewer_start));
                } else if (setting.tag.equals("network")) {
                    Alerts.showAlertSettings(getActivity(), getString(R.string.settings_title), getString(R.string.settings_text));
                }
            }
        });

        // Runs after initViews(), because setUpListener() needs the local-user buttons that
        // initViews() bound.
        setUpListener();
        // Return the view to the program so it can be shown on the screen.
        return view;
    }

    /**
     * Sets the main grid's touch and D-pad handling, and makes this fragment the focus listener of
     * the local-user choose buttons, images and pin buttons.
     */
    private void setUpListener() {
        settings_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lift restarts the timer. Any other touch action cancels the pending
                // hide and drops the handler, so the menu cannot close while a finger is down.
                // Returning false lets the grid handle the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                else {
                    if (hideHandler != null) {
                        hideHandler.removeCallbacksAndMessages(null);
                        hideHandler = null;
                    }
                }
                return false;
            }
        });
        // Gives the grid wrap-around D-pad movement. Returning true consumes the key so the grid
        // does not also move the focus; false leaves the key to the grid.
        settings_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.log("settings_gridview.setOnKeyListener");
                // Only key-down acts, so each press counts once and key-up passes through
                // untouched.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Logger.log("setOnKeyListener " + keyCode + " " + KeyEvent.KEYCODE_DPAD_UP);
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right on the last tile wraps to tile 0. Right on the last tile of a row
                        // jumps to the first tile of the next row: with 3 columns and tile 2
                        // selected, (2 + 1) % 3 == 0, so tile 3 is selected.
                        if (((settings_gridview.getSelectedItemPosition() + 1) == settings_gridview.getCount())) {
                            settings_gridview.setSelection(0);
                            return true;
                        } else if ((settings_gridview.getSelectedItemPosition() + 1) % settings_gridview.getNumColumns() == 0) {
                            settings_gridview.setSelection(settings_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left on tile 0 wraps to the last tile. Left on the first tile of a row
                        // jumps to the end of the previous row: with 3 columns and tile 3
                        // selected, 3 % 3 == 0, so tile 2 is selected.
                        if (settings_gridview.getSelectedItemPosition() == 0) {
                            settings_gridview.setSelection(settings_gridview.getCount() - 1);
                            return true;
                        } else if (settings_gridview.getSelectedItemPosition() % settings_gridview.getNumColumns() == 0) {
                            settings_gridview.setSelection(settings_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down on the last tile wraps to tile 0. Anywhere else the grid moves down
                        // on its own.
                        if (((settings_gridview.getSelectedItemPosition() + 1) == settings_gridview.getCount())) {
                            settings_gridview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // Page keys close this menu and the submenu, then ask the activity for the
                        // next (true) or previous (false) channel. The key is still returned
                        // unconsumed.
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }
                Logger.log("setOnKeyListener return false");
                return false;
            }
        });
        // These listeners only restart the timer. refreshLocalUsers() later replaces the image
        // listeners of active colours with ones from viewFocusChangeListener() that also
        // highlight.
        settings_local_users_choose_red.setOnFocusChangeListener(this);
        settings_local_users_choose_yellow.setOnFocusChangeListener(this);
        settings_local_users_choose_blue.setOnFocusChangeListener(this);
        settings_local_users_choose_green.setOnFocusChangeListener(this);

        settings_local_users_image_blue.setOnFocusChangeListener(this);
        settings_local_users_image_red.setOnFocusChangeListener(this);
        settings_local_users_image_green.setOnFocusChangeListener(this);
        settings_local_users_image_yellow.setOnFocusChangeListener(this);

        settings_local_users_pin_btn_blue.setOnFocusChangeListener(this);
        settings_local_users_pin_btn_green.setOnFocusChangeListener(this);
        settings_local_users_pin_btn_red.setOnFocusChangeListener(this);
        settings_local_users_pin_btn_yellow.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        hideAfterSeconds(Constants.HIDE_SECONDS);
    }

    /**
     * Slides the overlay in when it exists and is not visible, and returns whether it did. It also
     * makes the grid visible again, because hide() leaves the grid GONE after closing from a
     * sub-panel.
     */
    public boolean show() {
        boolean isSet = false;
        // A null wrapper means onCreateView has not run yet. The call then does nothing and
        // returns false.
        if (settings_settings_wrapper != null && settings_settings_wrapper.getVisibility() != View.VISIBLE) {
            settings_settings_wrapper.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
            settings_settings_wrapper.setVisibility(View.VISIBLE);
            settings_gridview.setVisibility(View.VISIBLE);
            hideAfterSeconds(Constants.HIDE_SECONDS);
            // Registering as the selected fragment makes back presses reach onBackPressed() while
            // the overlay is open.
            backHandlerInterface.setSelectedFragment(this);
            settings_settings_wrapper.requestFocus();
            isSet = true;
        }
        return isSet;
    }

    @Override
    public void onPause() {
        // Closes the overlay whenever the fragment pauses, so it is not left open when the screen
        // returns.
        hide();
        super.onPause();
    }

    /**
     * Schedules hide() and the submenu auto-hide after delayMillis milliseconds, despite the
     * method's name. Any earlier pending hide is removed first, so only the latest call counts: a
     * call with 5000 followed one second later by a call with 2000 hides at the three-second mark.
     */
    public void hideAfterSeconds(int delayMillis) {
        Logger.log("TopMenuSettingsFragment hideAfterSeconds ");
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);
        // new Handler() binds to the calling thread's looper, so this method must run on a looper
        // thread such as the main thread.
        hideHandler = new Handler();
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
                autoHideSubmenu.autoHideSubMenu();
            }
        }, delayMillis);
    }

    /**
     * Closes the whole overlay when it is visible, and returns whether it did. If a sub-panel was
     * in front, it also hides that panel and the grid, selects the tile the panel came from, and
     * sets the position to MAIN so the next show() starts on the grid.
     */
    public boolean hide() {
        boolean isSet = false;
        Logger.log("TopMenuSettingsFragment hide ");
        if (settings_settings_wrapper != null && settings_settings_wrapper.getVisibility() == View.VISIBLE) {
            Logger.log("TopMenuSettingsFragment hide view " + settingsPosition);
            Animations.hideView(getActivity(), settings_settings_wrapper, R.anim.slide_out_to_top);
            // Back handling moves to a new TopMenuFragment instance, not to an existing one.
            backHandlerInterface.setSelectedFragment(new TopMenuFragment());
            isSet = true;
            // Removes any pending timer here, including the one that may have led to this call.
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
            }
            // Each sub-panel branch restarts the timer and then resets the views. The tile indices
            // match those onBackPressed() uses for the same panels: local users 3, languages 0,
            // parental control 5, reminders 1, subscriber 2.
            if (settingsPosition == Positions.LOCALUSERS) {
                Logger.log("TopMenuSettingsFragment hide view LOCALUSERS 1 ");
                hideAfterSeconds(Constants.HIDE_SECONDS);
                settings_local_users_wrapper.setVisibility(View.GONE);
                settings_gridview.setVisibility(View.GONE);
                settings_gridview.setSelection(3);
                settingsPosition = Positions.MAIN;
            } else if (settingsPosition == Positions.LANGUAGES) {
                hideAfterSeconds(Constants.HIDE_SECONDS);
                settings_languages.setVisibility(View.GONE);
                settings_gridview.setVisibility(View.GONE);
                settings_gridview.setSelection(0);
                settingsPosition = Positions.MAIN;
            } else if (settingsPosition == Positions.PARENTAL_CONTROL) {
                hideAfterSeconds(Constants.HIDE_SECONDS);
                settings_parental_control.setVisibility(View.GONE);
                settings_gridview.setVisibility(View.GONE);
                settings_gridview.setSelection(5);
                settingsPosition = Positions.MAIN;
            } else if (settingsPosition == Positions.REMINDERS) {
                hideAfterSeconds(Constants.HIDE_SECONDS);
                settings_reminders_listview.setVisibility(View.GONE);
                settings_gridview.setVisibility(View.GONE);
                settings_gridview.setSelection(1);
                settingsPosition = Positions.MAIN;
            } else if (settingsPosition == Positions.SUBSCRIBER) {
                hideAfterSeconds(Constants.HIDE_SECONDS);
                settings_subscriber_wrapper.setVisibility(View.GONE);
                settings_gridview.setVisibility(View.GONE);
                settings_gridview.setSelection(2);
                settingsPosition = Positions.MAIN;
            }
        }
        return isSet;
    }

    /**
     * Fills the four colour slots from storage first, then swaps the grid for the local users
     * panel.
     */
    private void showLocalUsers() {
        refreshLocalUsers();
        Animations.hideView(getActivity(), settings_gridview, R.anim.slide_out_to_left);
        Animations.showView(getActivity(), settings_local_users_wrapper, R.anim.slide_in_from_right);
        settingsPosition = Positions.LOCALUSERS;
    }

    /**
     * Reads the stored local users and redraws the four colour slots. A colour with a user gets
     * its name shown, its slot enabled, an unlock overlay when it has a PIN, and click, focus and
     * pin listeners. A colour without a user shows its not-active overlay with the slot disabled.
     * It runs on open and again after each create or update answer, and each run sets the
     * listeners anew, replacing the earlier ones.
     */
    private void refreshLocalUsers() {
        // A null stored list leaves the colour fields as they were.
        List<LocalUser> localUsers = SharedPreferencesHelper.getLocalUsers();
        if (localUsers != null) {
            for (LocalUser localUser : localUsers) {
                // color is compared as text against the four names. An entry with any other colour
                // is ignored, and a later entry of the same colour overwrites an earlier one.
                if (localUser.color.equals("green")) {
                    greenUser = localUser;
                } else if (localUser.color.equals("red")) {
                    redUser = localUser;
                } else if (localUser.color.equals("blue")) {
                    blueUser = localUser;
                } else if (localUser.color.equals("yellow")) {
                    yellowUser = localUser;

                }
            }
        }

        if (redUser != null) {
            Logger.log("redUser.name " + redUser.name);
            settings_local_users_wrapper_red_not_active.setVisibility(View.GONE);
            settings_local_users_name_red.setText(redUser.name);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_red, true);
            // A null or empty pin means the slot is not locked. Any other value shows the has_pin
            // overlay until the matching text is typed.
            if (redUser.pin != null && !redUser.pin.equals("")) {
                // Red then disables its children before showing the pin overlay. The other colors
                // keep theirs enabled and show the overlay on top.
                setEnableStatusOnAllChilden(settings_local_users_wrapper_red, false);
                settings_local_users_wrapper_red_has_pin.setVisibility(View.VISIBLE);
                // The unlock click compares the stored PIN with the typed text exactly, without
                // trimming. On a match it removes the overlay and re-enables the slot; otherwise
                // it shows the wrong-PIN alert. The field is cleared in both cases so a retry
                // starts empty.
                settings_local_users_wrapper_red_unlock_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                        {
                            if (redUser.pin.equals(settings_local_users_wrapper_red_unlock_pin_et.getText().toString())) {
                                settings_local_users_wrapper_red_has_pin.setVisibility(View.GONE);
                                setEnableStatusOnAllChilden(settings_local_users_wrapper_red, true);
                            } else {
                                Alerts.showAlert(getActivity(), getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                            }
                        }
                        settings_local_users_wrapper_red_unlock_pin_et.setText("");
                    }
                });
            }
            // The image and the choose button both switch the active local user to red.
            settings_local_users_image_red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("red");
                }
            });
            settings_local_users_choose_red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("red");
                }
            });
            // Replaces the timer-only listener from setUpListener() with one that also highlights
            // the image while it has focus.
            settings_local_users_image_red.setOnFocusChangeListener(viewFocusChangeListener());
            // When the name field loses focus holding text that differs from the stored name, the
            // new name goes into redUser and is sent without a success dialog. Unchanged text
            // sends nothing, so moving through the field costs no request.
            settings_local_users_name_red.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                    if (!hasFocus && !settings_local_users_name_red.getText().toString().equals(redUser.name)) {
                        redUser.name = settings_local_users_name_red.getText().toString();
                        sendPostToUpdateLocalUser(-1, redUser, false);
                    }
                }
            });
            // Opens the change-PIN dialog when red has a PIN, otherwise the new-PIN dialog.
            settings_local_users_pin_btn_red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPinDialog(redUser);
                }
            });

            // Focus requests run for red, green, yellow and blue in that order, then once more on
            // the red name field at the end. Which view keeps focus depends on which of them can
            // take it at that moment.
            settings_local_users_image_red.requestFocus();
        } else {
            // With no red user, the not-active overlay and its activate button are shown, and the
            // slot's children are disabled and made unfocusable.
            settings_local_users_wrapper_red_not_active.setVisibility(View.VISIBLE);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_red, false);
        }

        Logger.log("greenUser = " + greenUser);
        // Same steps as red for the green slot, except that the unlock click does not restart the
        // timer.
        if (greenUser != null) {
            settings_local_users_wrapper_green_not_active.setVisibility(View.GONE);
            settings_local_users_name_green.setText(greenUser.name);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_green, true);
            if (greenUser.pin != null && !greenUser.pin.equals("")) {
                settings_local_users_wrapper_green_has_pin.setVisibility(View.VISIBLE);
                settings_local_users_wrapper_green_unlock_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (greenUser.pin.equals(settings_local_users_wrapper_green_unlock_pin_et.getText().toString())) {
                            settings_local_users_wrapper_green_has_pin.setVisibility(View.GONE);
                            setEnableStatusOnAllChilden(settings_local_users_wrapper_green, true);
                        } else {
                            Alerts.showAlert(getActivity(), getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                        }
                        settings_local_users_wrapper_green_unlock_pin_et.setText("");
                    }
                });
            }
            settings_local_users_image_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("green");
                }
            });
            settings_local_users_choose_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("green");
                }
            });
            settings_local_users_image_green.setOnFocusChangeListener(viewFocusChangeListener());
            settings_local_users_name_green.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                    if (!hasFocus && !settings_local_users_name_green.getText().toString().equals(greenUser.name)) {
                        greenUser.name = settings_local_users_name_green.getText().toString();
                        sendPostToUpdateLocalUser(-1, greenUser, false);
                    }
                }
            });
            settings_local_users_pin_btn_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPinDialog(greenUser);
                }
            });
            settings_local_users_image_green.requestFocus();
        } else {
            settings_local_users_wrapper_green_not_active.setVisibility(View.VISIBLE);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_green, false);
        }

        Logger.log("yellowUser = " + yellowUser);
        // Same steps as green for the yellow slot.
        if (yellowUser != null) {
            settings_local_users_wrapper_yellow_not_active.setVisibility(View.GONE);
            settings_local_users_name_yellow.setText(yellowUser.name);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_yellow, true);
            if (yellowUser.pin != null && !yellowUser.pin.equals("")) {
                settings_local_users_wrapper_yellow_has_pin.setVisibility(View.VISIBLE);
                settings_local_users_wrapper_yellow_unlock_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (yellowUser.pin.equals(settings_local_users_wrapper_yellow_unlock_pin_et.getText().toString())) {
                            settings_local_users_wrapper_yellow_has_pin.setVisibility(View.GONE);
                            setEnableStatusOnAllChilden(settings_local_users_wrapper_yellow, true);
                        } else {
                            Alerts.showAlert(getActivity(), getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                        }
                        settings_local_users_wrapper_yellow_unlock_pin_et.setText("");
                    }
                });
            }
            settings_local_users_image_yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("yellow");
                }
            });
            settings_local_users_choose_yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("yellow");
                }
            });
            settings_local_users_image_yellow.setOnFocusChangeListener(viewFocusChangeListener());
            settings_local_users_name_yellow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                    if (!hasFocus && !settings_local_users_name_yellow.getText().toString().equals(yellowUser.name)) {
                        yellowUser.name = settings_local_users_name_yellow.getText().toString();
                        sendPostToUpdateLocalUser(-1, yellowUser, false);
                    }
                }
            });
            settings_local_users_pin_btn_yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPinDialog(yellowUser);
                }
            });
            settings_local_users_image_yellow.requestFocus();
        } else {
            settings_local_users_wrapper_yellow_not_active.setVisibility(View.VISIBLE);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_yellow, false);
        }

        Logger.log("blueUser = " + blueUser);
        // Same steps as green for the blue slot.
        if (blueUser != null) {
            settings_local_users_wrapper_blue_not_active.setVisibility(View.GONE);
            settings_local_users_name_blue.setText(blueUser.name);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_blue, true);
            if (blueUser.pin != null && !blueUser.pin.equals("")) {
                settings_local_users_wrapper_blue_has_pin.setVisibility(View.VISIBLE);
                settings_local_users_wrapper_blue_unlock_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (blueUser.pin.equals(settings_local_users_wrapper_blue_unlock_pin_et.getText().toString())) {
                            settings_local_users_wrapper_blue_has_pin.setVisibility(View.GONE);
                            setEnableStatusOnAllChilden(settings_local_users_wrapper_blue, true);
                        } else {
                            Alerts.showAlert(getActivity(), getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                        }
                        settings_local_users_wrapper_blue_unlock_pin_et.setText("");
                    }
                });
            }
            settings_local_users_image_blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("blue");
                }
            });
            settings_local_users_choose_blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLocalUser("blue");
                }
            });
            settings_local_users_image_blue.setOnFocusChangeListener(viewFocusChangeListener());
            settings_local_users_name_blue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                    if (!hasFocus && !settings_local_users_name_blue.getText().toString().equals(blueUser.name)) {
                        blueUser.name = settings_local_users_name_blue.getText().toString();
                        sendPostToUpdateLocalUser(-1, blueUser, false);
                    }
                }
            });
            settings_local_users_pin_btn_blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPinDialog(blueUser);
                }
            });
            settings_local_users_image_blue.requestFocus();
        } else {
            settings_local_users_wrapper_blue_not_active.setVisibility(View.VISIBLE);
            setEnableStatusOnAllChilden(settings_local_users_wrapper_blue, false);
        }

        // The activate listener is attached only when the button's own visibility flag is VISIBLE
        // at this point. A click sends a new user carrying only its colour, and the server's
        // answer adds the created user to storage and redraws the panel.
        if (settings_local_users_wrapper_red_activate_btn.getVisibility() == View.VISIBLE) {
            settings_local_users_wrapper_red_activate_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalUser localUser = new LocalUser();
                    localUser.color = "red";
                    sendPostToCreateLocalUser(-1, getActivity(), localUser);
                }
            });
        }
        // Blue, green and yellow activate the same way, each sending its own colour.
        if (settings_local_users_wrapper_blue_activate_btn.getVisibility() == View.VISIBLE) {
            settings_local_users_wrapper_blue_activate_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalUser localUser = new LocalUser();
                    localUser.color = "blue";
                    sendPostToCreateLocalUser(-1, getActivity(), localUser);
                }
            });
        }
        if (settings_local_users_wrapper_green_activate_btn.getVisibility() == View.VISIBLE) {
            settings_local_users_wrapper_green_activate_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalUser localUser = new LocalUser();
                    localUser.color = "green";
                    sendPostToCreateLocalUser(-1, getActivity(), localUser);
                }
            });
        }
        if (settings_local_users_wrapper_yellow_activate_btn.getVisibility() == View.VISIBLE) {
            settings_local_users_wrapper_yellow_activate_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalUser localUser = new LocalUser();
                    localUser.color = "yellow";
                    sendPostToCreateLocalUser(-1, getActivity(), localUser);
                }
            });
        }
        // Asks for focus on the red name field and logs whether the request succeeded.
        Logger.log("settings_local_users_name_redsettings_local_users_name_red" + settings_local_users_name_red.requestFocus());
    }

    /**
     * Stores the chosen colour as the active local user, closes the overlay and the submenu, shows
     * a confirmation, and gives the activity the active user read back from storage.
     */
    private void changeLocalUser(String color) {
        // Written before the listener call, because the activity receives getActiveLocalUser(),
        // which is read after this write.
        SharedPreferencesHelper.putActiveLocalUserColor(color);
        hide();
        hide();
        autoHideSubmenu.autoHideSubMenu();
        Alerts.showAlert(getActivity(), getString(R.string.local_user_changed_title), getString(R.string.local_user_changed_text),
                getString(R.string.ok));
        onLocalUserChangeListener.onLocalUserChangeListener(SharedPreferencesHelper.getActiveLocalUser());
    }

    /**
     * Builds a new listener on each call. Gaining focus restarts the timer with the settings span
     * and paints the view in defaultColorBlue; losing focus sets the background back to
     * transparent.
     */
    private View.OnFocusChangeListener viewFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                    v.setBackgroundColor(getResources().getColor(R.color.defaultColorBlue));


                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        };
    }

    /**
     * Sets enabled and focusable on each direct child of the wrapper; nested views keep their own
     * state. It also asks each child for focus in turn, so the last child able to take focus ends
     * up with it. With enabled false no child is focusable, so none of them takes focus.
     */
    private void setEnableStatusOnAllChilden(LinearLayout root_layout, boolean enabled) {

        for (int i = 0; i < root_layout.getChildCount(); i++) {
            View child = root_layout.getChildAt(i);
            Logger.log("child " + child + " enabled : " + enabled);
            child.setEnabled(enabled);
            child.setFocusable(enabled);
            child.requestFocus();
        }
    }

    /**
     * A non-empty stored PIN leads to the change dialog, which checks the old PIN first. Otherwise
     * the user sets a first PIN.
     */
    private void showPinDialog(LocalUser localUser) {
        if (localUser.pin != null && !localUser.pin.equals("")) {
            showChangePinDialog(localUser);
        } else {
            showInsertNewPinDialog(localUser);
        }
    }

    /**
     * Asks for a first PIN for a local user. The positive button's listener is set on the already
     * shown dialog, which replaces the default dismiss, so the dialog stays open until the input
     * passes.
     */
    private void showInsertNewPinDialog(LocalUser localUser) {
        AlertDialog dialog = Alerts.showAlertForEnterPin(getActivity(), getString(R.string.enter_new_pin_title), getString(R.string.enter_new_pin_text));
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final EditText alert_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_edittext);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts input whose trimmed length is exactly 4, such as 1234; 123 or 12345 put
                // the 4-digit error on the field. The accepted text is stored on the user and sent
                // with the success dialog enabled.
                if (alert_pin_edittext.getText().toString().trim().length() == 4) {
                    localUser.pin = alert_pin_edittext.getText().toString();
                    sendPostToUpdateLocalUser(-1, localUser, true);
                    dialog.dismiss();
                } else {
                    alert_pin_edittext.setError(getString(R.string.pins_must_be_4_digits));
                }
            }
        });
    }

    /**
     * Changes or clears a local user's PIN. The positive button checks the old PIN exactly against
     * the stored one before applying the 4-character rule to the new one. The negative button sets
     * the PIN to an empty string, which showPinDialog() and refreshLocalUsers() treat as no PIN.
     */
    private void showChangePinDialog(LocalUser localUser) {
        AlertDialog dialog = Alerts.showAlertForChangePin(getActivity(), getString(R.string.change_pin_title),
                getString(R.string.change_pin_text));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final EditText alert_enter_old_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_old_edittext);
        final EditText alert_enter_new_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_new_edittext);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with a stored PIN of 1234: typing 1243 as the old PIN marks the old
                // field. Typing 1234 with a new PIN of 99 marks the new field. Typing 1234 with
                // 5678 saves 5678 and closes the dialog.
                if (!localUser.pin.equals(alert_enter_old_pin_edittext.getText().toString())) {
                    alert_enter_old_pin_edittext.setError(getString(R.string.old_pin_error));
                } else if (alert_enter_new_pin_edittext.getText().toString().trim().length() == 4) {
                    localUser.pin = alert_enter_new_pin_edittext.getText().toString();
                    sendPostToUpdateLocalUser(-1, localUser, true);
                    dialog.dismiss();
                } else {
                    alert_enter_new_pin_edittext.setError(getString(R.string.pins_must_be_4_digits));
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string, not null, is sent. Both count as no PIN on this screen.
                localUser.pin = "";
                sendPostToUpdateLocalUser(-1, localUser, true);
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends a new local user to the server, trying the next core server on error.
     */
    public void sendPostToCreateLocalUser(final int hostServerPositionInServerList, final Context context,
                                          final LocalUser editedLocalUser) {
        // Position -1 means the stored active core server; 0 and up index
        // ConnectionHelper.coreServers. With three servers the tries go -1, 0, 1, 2, and after a
        // fourth error position 3 fails 3 > 3, so the network check helper runs in place of a
        // request. An empty server list still allows the single try at -1, because 0 > -1.
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
            // dns is kept apart from url so the answer handler can store just the server address
            // as the active one.
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            String url = SharedPreferencesHelper.getActiveCoreServer()
                    + "/zalvomex/localusersettings/localusersetting";
            if (hostServerPositionInServerList != -1) {
                // A numbered position replaces both the URL and the server that the answer will
                // store as active.
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/localusersettings/localusersetting";
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }
            Logger.log(" url " + url);
            final String finalDns = dns;
            Logger.log("VolleyTasks-sendPostToCreateLocalUser");
            // Gson turns the LocalUser into JSON, which is then parsed into the JSONObject that
            // JsonObjectRequest takes as its body.
            String json = new Gson().toJson(editedLocalUser);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException ignored) {
            }
            Logger.log("jsonObject " + jsonObject.toString());
            Request request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log("response sendPostToCreateLocalUser " + response);

                            // Any answer, even one with an error code, stores this server as the
                            // active one, so later requests start from the server that replied.
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                            SharedPreferencesHelper.putActiveCoreServer(finalDns);
                            // On OK, data holds the user as the server saved it, including any
                            // fields the server filled in.
                            if (metaMessage.code == ErrorCodes.OK) {
                                JSONObject returnedLocalUserJsonObject = null;
                                try {
                                    returnedLocalUserJsonObject = response.getJSONObject("data");
                                } catch (JSONException ignored) {
                                }
                                if (returnedLocalUserJsonObject != null) {
                                    LocalUser returnedLocalUser = new Gson().fromJson(returnedLocalUserJsonObject.toString(),
                                            new TypeToken<LocalUser>() {
                                            }.getType());
                                    // Rebuilds the stored list without any user of the returned
                                    // colour, then appends the returned user, so each colour
                                    // appears once. For example, stored red and green plus a
                                    // returned green become red and the new green.
                                    List<LocalUser> localUsers = new ArrayList<>();
                                    for (LocalUser localUser : SharedPreferencesHelper.getLocalUsers()) {
                                        if (!localUser.color.equals(returnedLocalUser.color)) {
                                            localUsers.add(localUser);
                                        }
                                    }
                                    localUsers.add(returnedLocalUser);
                                    SharedPreferencesHelper.putLocalUsers(localUsers);
                                    Alerts.showAlert(getActivity(), getString(R.string.local_user_created_title),
                                            getString(R.string.local_user_created_text),
                                            getString(R.string.ok));
                                    // Redraws the slots from the new stored list, which removes
                                    // the not-active overlay for this colour.
                                    refreshLocalUsers();
                                }
                            } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                    && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                    && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                // The auth codes 401, 700, 701 and 712 get no handling in this
                                // method. Codes 625 and 624 mean the server and the stored list
                                // disagree, so the local users are fetched again from the same
                                // server position; 710 is ignored.
                                if (metaMessage.code == ErrorCodes.LOCAL_USER_ALREADY_EXIST_625 ||
                                        metaMessage.code == ErrorCodes.LOCAL_USER_NOT_FOUND_624) {
                                    VolleyTasks.getLocalUsers(hostServerPositionInServerList, context);
                                } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any transport error moves to the next server position and retries with the
                    // same user.
                    int nextHostServerPosition = hostServerPositionInServerList + 1;
                    Logger.log("sendPostToCreateLocalUser error  " + nextHostServerPosition);
                    sendPostToCreateLocalUser(nextHostServerPosition, context, editedLocalUser);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers are built from the stored token when Volley sends the request, so
                    // each retry uses the token stored at that moment.
                    return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                }
            };
            // The request goes on the app-wide Volley queue, which delivers answers on the main
            // thread, where these handlers touch views.
            AppController.getInstance().addToRequestQueue(request);
        } else {
            // Once the positions are used up, no request is sent and only the network check helper
            // runs.
            Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
        }
    }

    /**
     * Saves an edited local user at the address of its localUserSettingId, with the same server
     * walk as sendPostToCreateLocalUser. showSuccessDialog is true for PIN changes and false for
     * name edits. Either way, a successful answer replaces the stored user of that colour and
     * redraws the panel.
     */
    public void sendPostToUpdateLocalUser(final int hostServerPositionInServerList, final LocalUser editedLocalUser,
                                          final boolean showSuccessDialog) {
        Logger.log("VolleyTasks-sendPostToUpdateLocalUser");
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            String url = SharedPreferencesHelper.getActiveCoreServer()
                    + "/zalvomex/localusersettings/" + editedLocalUser.localUserSettingId;
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/localusersettings/" + editedLocalUser.localUserSettingId;
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }
            Logger.log(" url " + url);
            final String finalDns = dns;
            // favoriteChannels is set to null on the passed object itself before serializing. Gson
            // leaves null fields out by default, so the body carries no favourites, and the
            // in-memory user keeps the null afterwards.
            editedLocalUser.favoriteChannels = null;
            String json = new Gson().toJson(editedLocalUser);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException ignored) {
            }
            Logger.log("sendPostToUpdateLocalUser jsonObject " + jsonObject.toString());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log("response sendPostToUpdateLocalUser " + response);
                            // Uses getActivity() when the answer arrives, not a context captured
                            // when the request was sent.
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, getActivity());
                            // Stores the replying server as active before the code is checked, as
                            // in the create request.
                            SharedPreferencesHelper.putActiveCoreServer(finalDns);
                            if (metaMessage.code == ErrorCodes.OK) {
                                JSONObject returnedLocalUserJsonObject = null;
                                try {
                                    returnedLocalUserJsonObject = response.getJSONObject("data");
                                } catch (JSONException ignored) {
                                }
                                if (returnedLocalUserJsonObject != null) {
                                    LocalUser returnedLocalUser = new Gson().fromJson(returnedLocalUserJsonObject.toString(),
                                            new TypeToken<LocalUser>() {
                                            }.getType());
                                    List<LocalUser> localUsers = new ArrayList<>();
                                    for (LocalUser localUser : SharedPreferencesHelper.getLocalUsers()) {
                                        if (!localUser.color.equals(returnedLocalUser.color)) {
                                            localUsers.add(localUser);
                                        }
                                    }
                                    // Same replace-by-colour rebuild as in the create answer, so a
                                    // colour never appears twice in storage.
                                    localUsers.add(returnedLocalUser);
                                    SharedPreferencesHelper.putLocalUsers(localUsers);
                                    if (showSuccessDialog) {
                                        Alerts.showAlert(getActivity(), getString(R.string.local_user_edited_title),
                                                getString(R.string.local_user_edited_text),
                                                getString(R.string.ok));
                                    }

                                    refreshLocalUsers();
                                }
                            } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                    && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                    && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                // Codes 625 and 624 refetch the local users. Account states such
                                // as suspended, not found, expired services or wrong credentials
                                // open the user-not-active dialog. Code 710 and the auth codes get
                                // no handling here.
                                if (metaMessage.code == ErrorCodes.LOCAL_USER_ALREADY_EXIST_625
                                        || metaMessage.code == ErrorCodes.LOCAL_USER_NOT_FOUND_624) {
                                    VolleyTasks.getLocalUsers(hostServerPositionInServerList, getActivity());
                                } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                        || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606 || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                        || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                        || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                        || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {
                                    VolleyTasks.showUserNotActiveDialog(getActivity());
                                } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The retry carries the already edited user and the same dialog flag, so a
                    // successful retry behaves like a first-time success.
                    int nextHostServerPosition = hostServerPositionInServerList + 1;
                    Logger.log("getServers error  " + nextHostServerPosition);
                    sendPostToUpdateLocalUser(nextHostServerPosition, editedLocalUser, showSuccessDialog);
                    Logger.logError("sendPostToUpdateLocalUser errr ", error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return Helper.generateTokenAuthParams(getActivity(), SharedPreferencesHelper.getToken());
                }
            };
            AppController.getInstance().addToRequestQueue(request);
        } else {
            // With the positions used up, only the network check helper runs.
            Helper.pingGoogleToCheckNetwork(getActivity(), "FR", true, null);
        }
    }

    /**
     * After confirmation it opens the login screen, clears the stored login through logoutUser and
     * finishes the current activity. The new activity is started before this one ends.
     */
    private void showLogoutDialog() {
        final AlertDialog dialog = Alerts.showAreYouSureDialog(getActivity(), getString(R.string.logOutDialogTitle),
                getString(R.string.logOutDialogText));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                dialog.dismiss();
                SharedPreferencesHelper.logoutUser(getActivity());
                getActivity().finish();
            }
        });
    }

    /**
     * Builds the language grid on its first open from all stored languages and reuses it on later
     * opens. Each open slides the tile grid out and the languages in.
     */
    private void showLanguages() {
        if (settings_languages == null) {
            // Looked up in the static root view, so the grid belongs to the latest inflated
            // layout.
            settings_languages = (GridView) view.findViewById(R.id.settings_languages);
            final TopMenuLanguageAdapter adapter = new TopMenuLanguageAdapter(getActivity());
            adapter.addAll(SharedPreferencesHelper.getAllLanguages());
            settings_languages.setAdapter(adapter);
            settings_languages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Language language = (Language) parent.getItemAtPosition(position);
                    // Compares the stored language with the chosen code as text. A match only
                    // shows the already-active alert.
                    if (!SharedPreferencesHelper.getSelectedLanguage().equals(language.getLanguageCode().toString())) {
                        AlertDialog alertDialog = Alerts.showAreYouSureDialog(getActivity(), getString(R.string.change_language_title),
                                getString(R.string.change_language_text));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (topMenuRemindersAdapter != null) {
                                    topMenuRemindersAdapter = null;
                                }
                                // Both the preference and the local user row in the database get
                                // the new code. The activity then finishes and starts again with
                                // its own intent.
                                SharedPreferencesHelper.putSelectedLanguage(language.getLanguageCode());
                                // The stored user must exist here, because its userId and username
                                // are written to the database row.
                                User user = SharedPreferencesHelper.getUser();
                                ContentProviderHelper.DBHelper contentDbh = new ContentProviderHelper.DBHelper(getActivity());
                                contentDbh.insertUser(user.userId, user.username, language.getLanguageCode(),
                                        SharedPreferencesHelper.hasLauncherPackage());
                                Intent intent = getActivity().getIntent();
                                getActivity().finish();
                                startActivity(intent);
                            }
                        });
                    } else {
                        Alerts.showAlert(getActivity(), getString(R.string.active_language_title),
                                getString(R.string.active_language_text),
                                getString(R.string.ok));
                    }
                }
            });
            // Same touch rule as the main grid: a finger lift restarts the timer, and any other
            // action cancels it.
            settings_languages.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        hideAfterSeconds(Constants.HIDE_SECONDS);
                    else {
                        if (hideHandler != null) {
                            hideHandler.removeCallbacksAndMessages(null);
                            hideHandler = null;
                        }
                    }
                    return false;
                }
            });
            // Same wrap-around D-pad and page-key handling as the main grid, applied to the
            // language grid with its own column count.
            settings_languages.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Logger.log("settings_languages.setOnKeyListener ");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideAfterSeconds(Constants.HIDE_SECONDS);
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (((settings_languages.getSelectedItemPosition() + 1) == settings_languages.getCount())) {
                                settings_languages.setSelection(0);
                                return true;
                            } else if ((settings_languages.getSelectedItemPosition() + 1) % settings_languages.getNumColumns() == 0) {
                                settings_languages.setSelection(settings_languages.getSelectedItemPosition() + 1);
                                return true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (settings_languages.getSelectedItemPosition() == 0) {
                                settings_languages.setSelection(settings_languages.getCount() - 1);
                                return true;
                            } else if (settings_languages.getSelectedItemPosition() % settings_languages.getNumColumns() == 0) {
                                settings_languages.setSelection(settings_languages.getSelectedItemPosition() - 1);
                                return true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (((settings_languages.getSelectedItemPosition() + 1) == settings_languages.getCount())) {
                                settings_languages.setSelection(0);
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
        }
        Animations.hideView(getActivity(), settings_gridview, R.anim.slide_out_to_left);
        Animations.showView(getActivity(), settings_languages, R.anim.slide_in_from_right);
        settingsPosition = Positions.LANGUAGES;
    }

    /**
     * Opens the reminders panel. A panel built before only reloads its adapter from the stored
     * reminders; otherwise the list is bound and given a new adapter and listeners. It slides in
     * only when there is at least one reminder; otherwise an alert says there is nothing to show
     * and the grid stays in front.
     */
    private void showReminders() {
        // Both the list and the adapter must exist for the reload path. After the language click
        // drops the adapter, the list is set up again with a fresh one.
        if (settings_reminders_listview != null && topMenuRemindersAdapter != null) {
            Logger.log("getReminders 2 getAdapter " + settings_reminders_listview.getAdapter());
            topMenuRemindersAdapter.clear();
            topMenuRemindersAdapter.addAll(SharedPreferencesHelper.getReminders());
            topMenuRemindersAdapter.notifyDataSetChanged();
        } else {
            Logger.log("getReminders 1");
            settings_reminders_listview = (ListView) view.findViewById(R.id.settings_reminders_listview);

            topMenuRemindersAdapter = new TopMenuRemindersAdapter(getActivity());
            topMenuRemindersAdapter.addAll(SharedPreferencesHelper.getReminders());
            // set the adapter to the ListView
            settings_reminders_listview.setAdapter(topMenuRemindersAdapter);

            // Clicking a reminder asks for confirmation, then deletes it on the server, starting
            // from the active server.
            settings_reminders_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final TvProgramReminder reminder = (TvProgramReminder) parent.getItemAtPosition(position);
                    final AlertDialog alertDialog = Alerts.showAddToMyVideos(getActivity(), getString(R.string.remove_from_reminder),
                            getString(R.string.remove_from_favorites_text_I) + " " + reminder.tvProgramName + " " + getString(R.string.from_reminder),
                            getString(R.string.remove_from_reminder));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeTvProgramFromReminder(-1, getActivity(), reminder);
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            // Same touch rule as the main grid.
            settings_reminders_listview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        hideAfterSeconds(Constants.HIDE_SECONDS);
                    else {
                        if (hideHandler != null) {
                            hideHandler.removeCallbacksAndMessages(null);
                            hideHandler = null;
                        }
                    }
                    return false;
                }
            });
            // Single-column list rules: down on the last row wraps to the first, left and right
            // are consumed so focus cannot leave the list sideways, and page keys change the
            // channel.
            settings_reminders_listview.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Logger.log("settings_reminders_listview.setOnKeyListener");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideAfterSeconds(Constants.HIDE_SECONDS);
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (((settings_reminders_listview.getSelectedItemPosition() + 1) == settings_reminders_listview.getCount())) {
                                settings_reminders_listview.setSelection(0);
                                return true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            return true;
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
        }
        // The count is taken after filling, so an empty stored list never opens an empty panel.
        if (topMenuRemindersAdapter.getCount() > 0) {
            Animations.hideView(getActivity(), settings_gridview, R.anim.slide_out_to_left);
            Animations.showView(getActivity(), settings_reminders_listview, R.anim.slide_in_from_right);
            settingsPosition = Positions.REMINDERS;
        } else {
            Alerts.showAlert(getActivity(), getString(R.string.nothing_to_reminder_title),
                    getString(R.string.nothing_to_reminder_text),
                    getString(R.string.ok));
        }
    }


    /**
     * Opens the subscriber panel. The first open binds its views, hides username, reference number
     * and email for a hotel reseller, fills the labelled user fields and builds the device list.
     * Later opens only reload the devices from storage. The panel then slides in either way.
     */
    private void showSubscriberInfo() {
        // All three must exist for the reload path. The list and the adapter are static, while the
        // wrapper belongs to this instance.
        if (settings_subscriber_wrapper != null && settings_subscriber_devices_listview != null &&
                topMenuUserDevicesAdapter != null) {
            topMenuUserDevicesAdapter.clear();
            List<UserDevice> userDevices = SharedPreferencesHelper.getUserDevices();
            if (userDevices != null) {
                topMenuUserDevicesAdapter.addAll(userDevices);
                topMenuUserDevicesAdapter.notifyDataSetChanged();
            }
        } else {
            settings_subscriber_wrapper = (LinearLayout) view.findViewById(R.id.settings_subscriber_wrapper);
            settings_subscriber_devices_listview = (ListView) view.findViewById(R.id.settings_subscriber_devices_listview);
            settings_subscriber_firstname = (TextView) view.findViewById(R.id.settings_subscriber_firstname);
            settings_subscriber_lastname = (TextView) view.findViewById(R.id.settings_subscriber_lastname);
            settings_subscriber_email = (TextView) view.findViewById(R.id.settings_subscriber_email);
            settings_subscriber_username = (TextView) view.findViewById(R.id.settings_subscriber_username);
            settings_subscriber_city = (TextView) view.findViewById(R.id.settings_subscriber_city);
            settings_subscriber_country = (TextView) view.findViewById(R.id.settings_subscriber_country);
            settings_subscriber_ref_number = (TextView) view.findViewById(R.id.settings_subscriber_ref_number);
            settings_subscriber_pin = (Button) view.findViewById(R.id.settings_subscriber_pin);
            Reseller reseller = SharedPreferencesHelper.getReseller();
            if (reseller != null) {
                // For a hotel reseller, username, reference number and email stay hidden even when
                // the user has values for them.
                if (reseller.type == Constants.RESELLER_TYPE_HOTEL) {
                    settings_subscriber_username.setVisibility(View.GONE);
                    settings_subscriber_ref_number.setVisibility(View.GONE);
                    settings_subscriber_email.setVisibility(View.GONE);
                }
            }

            // Also loads the static user that showChangeUserPinDialog() and
            // sendPostToChangeUserPin() read.
            user = SharedPreferencesHelper.getUser();
            if (user != null) {
                // Each field is written only when its value is not null, as label, space and
                // value. A null value leaves the layout's own text in place.
                if (user.lastname != null) {
                    settings_subscriber_lastname.setText(getString(R.string.lastname) + " " + user.lastname);
                }
                if (user.firstname != null) {
                    settings_subscriber_firstname.setText(getString(R.string.firstname) + " " + user.firstname);
                }
                if (user.email != null) {
                    settings_subscriber_email.setText(getString(R.string.email) + " " + user.email);
                }
                if (user.username != null) {
                    settings_subscriber_username.setText(getString(R.string.login_userName) + " " + user.username);
                }
                if (user.city != null) {
                    settings_subscriber_city.setText(getString(R.string.city) + " " + user.city);
                }
                if (user.country != null) {
                    settings_subscriber_country.setText(getString(R.string.country) + " " + user.country);
                }
                if (user.referenceNumber != null) {
                    settings_subscriber_ref_number.setText(getString(R.string.ref_number) + " " + user.referenceNumber);
                }
                // The PIN button is wired only when a user is stored.
                settings_subscriber_pin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChangeUserPinDialog();
                    }
                });
            }

            topMenuUserDevicesAdapter = new TopMenuUserDevicesAdapter(getActivity());
            List<UserDevice> userDevices = SharedPreferencesHelper.getUserDevices();
            // With no stored devices, the adapter is not attached to the list and the list gets no
            // listeners.
            if (userDevices != null) {
                topMenuUserDevicesAdapter.addAll(SharedPreferencesHelper.getUserDevices());
                settings_subscriber_devices_listview.setAdapter(topMenuUserDevicesAdapter);
                settings_subscriber_devices_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showDeviceAlert((UserDevice) parent.getItemAtPosition(position));
                    }
                });
                settings_subscriber_devices_listview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            hideAfterSeconds(Constants.HIDE_SECONDS);
                        else {
                            if (hideHandler != null) {
                                hideHandler.removeCallbacksAndMessages(null);
                                hideHandler = null;
                            }
                        }
                        return false;
                    }
                });
                // Same single-column rule as the reminders list, except that left and right are
                // not consumed here.
                settings_subscriber_devices_listview.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Logger.log("settings_reminders_listview.setOnKeyListener");
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            hideAfterSeconds(Constants.HIDE_SECONDS);
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                if (((settings_subscriber_devices_listview.getSelectedItemPosition() + 1)
                                        == settings_subscriber_devices_listview.getCount())) {
                                    settings_subscriber_devices_listview.setSelection(0);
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
            }
        }
        Animations.hideView(getActivity(), settings_gridview, R.anim.slide_out_to_left);
        Animations.showView(getActivity(), settings_subscriber_wrapper, R.anim.slide_in_from_right);
        settingsPosition = Positions.SUBSCRIBER;
    }

    /**
     * Chooses the dialog for a tapped device. The device running the app cannot be deleted. A
     * device with gcmEnabled offers cast on the positive button and delete on the negative one.
     * Any other device offers cancel or delete, and only the delete button gets a listener here.
     */
    private void showDeviceAlert(final UserDevice userDevice) {
        // Matches by comparing the MAC address text with the one the helper reads for this device.
        if (userDevice.macAddress.equals(Helper.getMacAdress(getActivity()))) {
            Alerts.showAlert(getActivity(), getString(R.string.cannot_delete_this_device_title),
                    getString(R.string.cannot_delete_this_device_text),
                    getString(R.string.ok));
        } else if (userDevice.gcmEnabled) {
            final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), getString(R.string.delete_or_send_title),
                    getString(R.string.delete_or_send_text),
                    getString(R.string.cast_title),
                    getString(R.string.delete_device));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    castListener.castToDevice(userDevice, getActivity());
                }
            });
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    showDeleteDeviceDialog(userDevice);
                }
            });
        } else {
            final AlertDialog alertDialog = Alerts.showTwoButtonsDialog(getActivity(), getString(R.string.delete_device),
                    getString(R.string.delete_device_text),
                    getString(R.string.words_cancel),
                    getString(R.string.delete_device));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    showDeleteDeviceDialog(userDevice);
                }
            });
        }
    }

    /**
     * Asks for a second confirmation, then calls removeUserDevice starting from the active server.
     */
    private void showDeleteDeviceDialog(final UserDevice userDevice) {
        {
            final AlertDialog alertDialog = Alerts.showAreYouSureDialog(getActivity(),
                    getString(R.string.delete_device_title),
                    getString(R.string.delete_device_text));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    removeUserDevice(-1, getActivity(), userDevice);
                }
            });
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Deletes a user device on the server, trying the next core server on error.
     */
    public static void removeUserDevice(final int hostServerPositionInServerList, final Context context, final UserDevice userDevice) {
        Logger.log("removeUserDevice" + userDevice);
        // A null device skips the request and runs only the network check helper.
        if (userDevice != null) {
            // Same position walk as the other requests: -1 for the stored active server, then each
            // list index after an error.
            if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
                String dns = SharedPreferencesHelper.getActiveCoreServer();
                String url = SharedPreferencesHelper.getActiveCoreServer()
                        + "/zalvomex/userdevices/device/" + userDevice.macAddress + "/devices";
                if (hostServerPositionInServerList != -1) {
                    url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/userdevices/device/"
                            + userDevice.macAddress + "/devices";
                    dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
                }
                Logger.log(" url " + url);

                final String finalDns = dns;
                StringRequest request = null;
                try {
                    // A StringRequest carries the DELETE, so the body is parsed into a JSONObject
                    // here, and a parse failure is only printed.
                    request = new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonObjectResponse) {
                            try {
                                JSONObject response = new JSONObject(jsonObjectResponse);
                                // The replying server becomes the active one before the code is
                                // read.
                                SharedPreferencesHelper.putActiveCoreServer(finalDns);
                                Logger.log("response  removeUserDevice " + jsonObjectResponse);
                                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                                if (metaMessage.code == ErrorCodes.OK) {
                                    try {
                                        // data holds the remaining devices, either as an array or
                                        // as a single object. Both become the new stored device
                                        // list.
                                        Object responseObject = response.get("data");
                                        Alerts.showAlert(context, context.getString(R.string.removed_device_title),
                                                context.getString(R.string.removed_device_text),
                                                context.getString(R.string.ok));
                                        if (responseObject instanceof JSONArray) {
                                            JSONArray jsonArray = response.getJSONArray("data");
                                            List<UserDevice> listFromWeb = new Gson().fromJson(jsonArray.toString(),
                                                    new TypeToken<List<UserDevice>>() {
                                                    }.getType());
                                            SharedPreferencesHelper.putUserDevices(listFromWeb);
                                        } else if (responseObject instanceof JSONObject) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            UserDevice objectFromWeb = new Gson().fromJson(jsonObject.toString(),
                                                    new TypeToken<UserDevice>() {
                                                    }.getType());
                                            List<UserDevice> listFromWeb = new ArrayList<>();
                                            listFromWeb.add(objectFromWeb);
                                            SharedPreferencesHelper.putUserDevices(listFromWeb);
                                        }
                                        // The static list is redrawn from storage only while it is
                                        // visible, using the static adapter, which is created on
                                        // demand. This works from a static method because both are
                                        // static.
                                        if (settings_subscriber_devices_listview.getVisibility() == View.VISIBLE) {
                                            if (topMenuUserDevicesAdapter == null) {
                                                topMenuUserDevicesAdapter = new TopMenuUserDevicesAdapter(context);
                                            }
                                            topMenuUserDevicesAdapter.clear();
                                            topMenuUserDevicesAdapter.addAll(SharedPreferencesHelper.getUserDevices());
                                            topMenuUserDevicesAdapter.notifyDataSetChanged();
                                            settings_subscriber_devices_listview.requestFocus();
                                        }
                                    } catch (Exception e) {
                                        Logger.logError("removeUserDevice response ", e);
                                    }
                                } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                        && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                        && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                        && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                    // Code 710 is ignored. Account-state codes open the
                                    // user-not-active dialog. Code 639 means the device is already
                                    // gone, so the removed alert is shown and the device list is
                                    // fetched again from the same position.
                                    if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {
                                    } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                            || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606 || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                            || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                            || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                            || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {
                                        VolleyTasks.showUserNotActiveDialog(context);
                                    } else if (metaMessage.code == ErrorCodes.USER_DEVICE_NOT_FOUND_639) {
                                        Alerts.showAlert(context, context.getString(R.string.removed_device_title),
                                                context.getString(R.string.removed_device_text),
                                                context.getString(R.string.ok));
                                        VolleyTasks.getUserDevices(hostServerPositionInServerList, context);
                                    }

                                } else {
                                    // The auth codes 401, 700, 701 and 712 go to TokenRefresher
                                    // with the server position, a method-name tag and the device.
                                    TokenRefresher.getNewToken(hostServerPositionInServerList, context, "removeUserDevice", userDevice);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            int nextHostServerPosition = hostServerPositionInServerList + 1;
                            Logger.log("removeUserDevice error  " + nextHostServerPosition);
                            // Logs the HTTP status when the error carries a network response,
                            // otherwise null.
                            Logger.log("removeUserDevice error  " + (error.networkResponse != null ? error.networkResponse.statusCode : null));
                            removeUserDevice(nextHostServerPosition, context, userDevice);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                            // Adds a JSON content type to the token headers.
                            headers.put("Content-Type", "application/json");
                            return headers;
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // add the request object to the queue to be executed
                AppController.getInstance().addToRequestQueue(request);
            }
        } else {
            Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
        }
    }

    /**
     * Changes the subscriber PIN. The negative button is hidden, so unlike the local-user dialog
     * this one cannot clear the PIN. The old PIN must equal the static user's userPin exactly, and
     * the new one must have a trimmed length of 4.
     */
    public void showChangeUserPinDialog() {
        AlertDialog dialog = Alerts.showAlertForChangePin(getActivity(), getString(R.string.change_pin_title),
                getString(R.string.change_pin_text));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final EditText alert_enter_new_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_new_edittext);
        final EditText alert_enter_old_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_old_edittext);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user is the static field loaded by showSubscriberInfo(). The button that opens
                // this dialog is wired only after that load.
                if (!alert_enter_old_pin_edittext.getText().toString().equals(user.userPin)) {
                    alert_enter_old_pin_edittext.setError(getString(R.string.old_pin_error));
                } else if (alert_enter_new_pin_edittext.getText().toString().trim().length() == 4) {
                    sendPostToChangeUserPin(-1, getActivity(), alert_enter_new_pin_edittext.getText().toString());
                    dialog.dismiss();
                } else {
                    alert_enter_new_pin_edittext.setError(getString(R.string.pins_must_be_4_digits));
                }
            }
        });
    }

    /**
     * Sends the new user PIN to the server, trying the next core server on error.
     */
    public static void sendPostToChangeUserPin(final int hostServerPositionInServerList, final Context context, final String newPin) {

        Logger.log("VolleyTask-sendPostToChangeUserPin");
        // Same server walk as the other requests. The old PIN in the body, and the user updated on
        // success, both come from the static user.
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            String url = SharedPreferencesHelper.getActiveCoreServer()
                    + "/zalvomex/users/user/pin";
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/users/user/pin";
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }
            Logger.log(" url " + url);

            final String finalDns = dns;
            JSONObject jsonObject = null;
            try {
                // String.valueOf turns a null userPin into the text null rather than leaving the
                // key out.
                String oldPin = user.userPin;
                jsonObject = new JSONObject();
                jsonObject.put("oldPin", String.valueOf(oldPin));
                jsonObject.put("newPin", String.valueOf(newPin));
            } catch (JSONException ignored) {
            }
            Request request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("OTT", "sendPostToChangePin onResponse " + response);
                            SharedPreferencesHelper.putActiveCoreServer(finalDns);
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                            Log.d("OTT", "metaMessage.code " + metaMessage.code);
                            // On OK the new PIN goes into the static user and into storage, so
                            // later dialogs compare against it.
                            if (metaMessage.code == ErrorCodes.OK) {
                                user.userPin = newPin;
                                SharedPreferencesHelper.putUser(user);
                                Alerts.showAlert(context, context.getString(R.string.change_pin_title),
                                        context.getString(R.string.change_pin_success_title),
                                        context.getString(R.string.ok));
                            } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                    && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                    && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                                }
                            } else {
                                // The auth codes ask TokenRefresher for a new token with a
                                // method-name tag and the new PIN.
                                TokenRefresher.getNewToken(hostServerPositionInServerList, context, "sendPostToChangeUserPin", newPin);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError("sendPostToChangeUserPin onErrorResponse ", error);
                    int nextHostServerPosition = hostServerPositionInServerList + 1;
                    Logger.log("sendPostToChangeUserPin error  " + nextHostServerPosition);
                    // Transport errors retry the same PIN at the next server position.
                    sendPostToChangeUserPin(nextHostServerPosition, context, newPin);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                }
            };
            AppController.getInstance().addToRequestQueue(request);
        } else {
            Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
        }
    }

    /**
     * Opens parental control at once when no user or no PIN is stored, and a PIN of only spaces
     * counts as none. Otherwise it asks for the PIN first. The input is trimmed before the exact
     * comparison, so 1234 followed by a space matches a stored 1234; a mismatch shows an alert and
     * keeps the dialog open.
     */
    private void showParentalControlPinDialog() {
        final User user = SharedPreferencesHelper.getUser();
        if (user != null) {
            if (user.userPin == null || user.userPin.trim().equals(""))
                showParentalControl();
            else {
                final AlertDialog dialog = Alerts.showAlertForEnterPin(getActivity(),
                        getString(R.string.enter_pin_title),
                        getString(R.string.enter_pin_text));
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                final EditText alert_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_edittext);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alert_pin_edittext.getText().toString().trim().equals(user.userPin)) {
                            dialog.dismiss();
                            showParentalControl();
                        } else {
                            Alerts.showAlert(getActivity(), getString(R.string.wrongPin), getString(R.string.wrongPinText), getString(R.string.ok));
                        }
                    }
                });
            }
        } else {
            showParentalControl();
        }
    }

    /**
     * Builds the channel grid on its first open from all stored channels, marks each channel's
     * isAdult flag from the stored locked ids, and reuses the grid on later opens.
     */
    private void showParentalControl() {
        if (settings_parental_control == null) {
            settings_parental_control = (GridView) view.findViewById(R.id.settings_parental_control);
            topMenuParentalChannelAdapter = new TopMenuParentalChannelAdapter(getActivity());
            List<String> lockedChannels = SharedPreferencesHelper.getLockedChannels();
            List<Channel> allChannels = SharedPreferencesHelper.getChannels();
            for (Channel channel : allChannels) {
                // isAdult serves as the lock flag here: it is true exactly when the channel id is
                // in the stored locked list.
                if (lockedChannels.contains(channel.channelId)) {
                    channel.isAdult = true;
                } else {
                    channel.isAdult = false;
                }
                topMenuParentalChannelAdapter.add(channel);
            }
            settings_parental_control.setAdapter(topMenuParentalChannelAdapter);

            settings_parental_control.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Channel channel = (Channel) parent.getItemAtPosition(position);
                    hideAfterSeconds(Constants.HIDE_SECONDS_SETTINGS);
                    // The flag flips before the server answers. The success handlers then rebuild
                    // every flag from storage through refreshLockedChannels().
                    if (channel.isAdult) {
                        channel.isAdult = false;
                        sendDeleteLockedChannel(-1, channel);
                    } else {
                        channel.isAdult = true;
                        sendPostToLockChannel(-1, channel);
                    }
                }
            });
            // Same touch rule as the main grid.
            settings_parental_control.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        hideAfterSeconds(Constants.HIDE_SECONDS);
                    else {
                        if (hideHandler != null) {
                            hideHandler.removeCallbacksAndMessages(null);
                            hideHandler = null;
                        }
                    }
                    return false;
                }
            });
            // Same wrap-around D-pad and page-key handling as the main grid, applied to the
            // channel grid.
            settings_parental_control.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Logger.log("settings_parental_control.setOnKeyListener");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideAfterSeconds(Constants.HIDE_SECONDS);
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (((settings_parental_control.getSelectedItemPosition() + 1) == settings_parental_control.getCount())) {
                                settings_parental_control.setSelection(0);
                                return true;
                            } else if ((settings_parental_control.getSelectedItemPosition() + 1) % settings_parental_control.getNumColumns() == 0) {
                                settings_parental_control.setSelection(settings_parental_control.getSelectedItemPosition() + 1);
                                return true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (settings_parental_control.getSelectedItemPosition() == 0) {
                                settings_parental_control.setSelection(settings_parental_control.getCount() - 1);
                                return true;
                            } else if (settings_parental_control.getSelectedItemPosition() % settings_parental_control.getNumColumns() == 0) {
                                settings_parental_control.setSelection(settings_parental_control.getSelectedItemPosition() - 1);
                                return true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (((settings_parental_control.getSelectedItemPosition() + 1) == settings_parental_control.getCount())) {
                                settings_parental_control.setSelection(0);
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
        }
        Animations.hideView(getActivity(), settings_gridview, R.anim.slide_out_to_left);
        Animations.showView(getActivity(), settings_parental_control, R.anim.slide_in_from_right);
        settingsPosition = Positions.PARENTAL_CONTROL;
    }

    /**
     * Delete Locked Channel to server
     */
    public void sendDeleteLockedChannel(final int hostServerPositionInServerList, final Channel channel) {

        Logger.log("sendDeleteLockedChannel");
        // Same server walk as the other requests. The DELETE goes to the channel's id with an
        // empty JSON body.
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            String url = SharedPreferencesHelper.getActiveCoreServer()
                    + "/zalvomex/lockedchannels/" + channel.channelId;
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/lockedchannels/" + channel.channelId;
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }
            Logger.log(" url " + url);

            final String finalDns = dns;
            Request request = new JsonObjectRequest(Request.Method.DELETE, url, new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log("response  sendDeleteLockedChannel " + response);
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, getActivity());
                            Log.d("OTT", "metaMessage.code " + metaMessage.code);
                            SharedPreferencesHelper.putActiveCoreServer(finalDns);
                            // Not-found (628) takes the same path as OK. The id is removed from
                            // the stored locked list, which is saved, confirmed with an alert and
                            // redrawn.
                            if (metaMessage.code == ErrorCodes.OK
                                    || metaMessage.code == ErrorCodes.LOCKED_CHANNEL_NOT_FOUND_628) {

                                SharedPreferencesHelper.getUser();
                                List<String> lockedChannels = SharedPreferencesHelper.getLockedChannels();
                                List<String> newLockedChannels = new ArrayList<>();
                                for (String channelId : lockedChannels) {
                                    if (!channelId.equals(channel.channelId)) {
                                        newLockedChannels.add(channelId);
                                    }
                                }
                                SharedPreferencesHelper.putLockedChannels(newLockedChannels, false);
                                Alerts.showAlert(getActivity(), getString(R.string.channel_unlocked_title),
                                        getString(R.string.channel_unlocked_text),
                                        getString(R.string.ok));
                                refreshLockedChannels();
                            } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                    && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                    && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                // Code 627 refetches all locked channels from the same position.
                                // Account-state codes open the user-not-active dialog. Code 710
                                // and the auth codes get no handling.
                                if (metaMessage.code == ErrorCodes.LOCKED_CHANNELS_ALREADY_EXIST_627) {
                                    VolleyTasks.getAllLockedChannels(hostServerPositionInServerList, getActivity(),
                                            false);
                                } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                        || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606 || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                        || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                        || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                        || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {
                                    VolleyTasks.showUserNotActiveDialog(getActivity());
                                } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError("onErrorResponse.put ", error);
                    int nextHostServerPosition = hostServerPositionInServerList + 1;
                    Logger.log("sendDeleteLockedChannel error  " + nextHostServerPosition);
                    // Transport errors retry the same channel at the next server position.
                    sendDeleteLockedChannel(nextHostServerPosition, channel);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return Helper.generateTokenAuthParams(getActivity(), SharedPreferencesHelper.getToken());
                }
            };
            AppController.getInstance().addToRequestQueue(request);
        } else {

            Helper.pingGoogleToCheckNetwork(getActivity(), "FR", true, null);
        }
    }

    /**
     * Rebuilds the parental grid from the stored channels and locked ids, recomputing each isAdult
     * flag, then gives focus back to the grid. It does nothing before the grid is first built.
     */
    private void refreshLockedChannels() {
        if (topMenuParentalChannelAdapter != null) {
            topMenuParentalChannelAdapter.clear();
            List<Channel> allChannels = SharedPreferencesHelper.getChannels();
            List<String> lockedChannels = SharedPreferencesHelper.getLockedChannels();
            for (Channel channel : allChannels) {
                if (lockedChannels.contains(channel.channelId)) {
                    channel.isAdult = true;
                } else {
                    channel.isAdult = false;
                }
                topMenuParentalChannelAdapter.add(channel);
            }
            topMenuParentalChannelAdapter.notifyDataSetChanged();
            settings_parental_control.requestFocus();
        }
    }

    /**
     * Locks a channel by POSTing an empty body to its id, with the same server walk. On OK the id
     * is appended to the stored locked list, saved and redrawn. Codes 627 and 628 refetch the
     * locked list from the server.
     */
    public void sendPostToLockChannel(final int hostServerPositionInServerList, final Channel channel) {
        Logger.log("VolleyTask-sendPostToLockChannel");
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            String url = SharedPreferencesHelper.getActiveCoreServer()
                    + "/zalvomex/lockedchannels/" + channel.channelId;
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/lockedchannels/" + channel.channelId;
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }
            Logger.log(" url " + url);

            final String finalDns = dns;
            Request request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log("response sendPostToLockChannel " + response);
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, getActivity());
                            SharedPreferencesHelper.putActiveCoreServer(finalDns);
                            if (metaMessage.code == ErrorCodes.OK) {
                                List<String> lockedChannels = SharedPreferencesHelper.getLockedChannels();
                                lockedChannels.add(channel.channelId);
                                SharedPreferencesHelper.putLockedChannels(lockedChannels, false);
                                Alerts.showAlert(getActivity(), getString(R.string.channel_locked_title),
                                        getString(R.string.channel_locked_text),
                                        getString(R.string.ok));
                                refreshLockedChannels();
                            } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                    && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                    && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                if (metaMessage.code == ErrorCodes.LOCKED_CHANNELS_ALREADY_EXIST_627 ||
                                        metaMessage.code == ErrorCodes.LOCKED_CHANNEL_NOT_FOUND_628) {
                                    VolleyTasks.getAllLockedChannels(hostServerPositionInServerList, getActivity(), false);
                                } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                        || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606 || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                        || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                        || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                        || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {
                                    VolleyTasks.showUserNotActiveDialog(getActivity());
                                } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int nextHostServerPosition = hostServerPositionInServerList + 1;
                    Logger.log("getServers error  " + nextHostServerPosition);
                    // Transport errors retry the same channel at the next server position.
                    sendPostToLockChannel(nextHostServerPosition, channel);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return Helper.generateTokenAuthParams(getActivity(), SharedPreferencesHelper.getToken());
                }
            };
            AppController.getInstance().addToRequestQueue(request);
        } else {

            Helper.pingGoogleToCheckNetwork(getActivity(), "FR", true, null);
        }
    }

    /**
     * The debug view belongs to the activity; this only forwards the tile click.
     */
    private void showDebugInfo() {
        showDebugInfoListener.showDebugInfo();
    }

    /**
     * Which part of the overlay is in front: MAIN for the tile grid, or one value per sub-panel.
     */
    public enum Positions {
        MAIN, LANGUAGES, PARENTAL_CONTROL, REMINDERS, LOCALUSERS, SUBSCRIBER
    }

    /**
     * Implemented by the hosting activity. The device dialog calls it to cast to another of the
     * user's devices.
     */
    public interface CastListener {
        void castToDevice(UserDevice userDevice, Context context);
    }

    /**
     * Implemented by the activity. It receives the newly active local user after a colour is
     * chosen.
     */
    public interface OnLocalUserChangeListener {
        void onLocalUserChangeListener(LocalUser localUser);
    }

    /**
     * Implemented by the activity. It shows debug info for the debug tile.
     */
    public interface ShowDebugInfoListener {
        void showDebugInfo();
    }

    /**
     * BackHandledFragment
     */
    @Override
    public boolean onBackPressed() {
        Logger.log("onBackPressed " + settingsPosition);
        // Returns true when back closed a sub-panel and the grid is in front again. At MAIN it
        // returns false and leaves the back press to the caller.
        boolean isSet = false;
        if (settingsPosition == Positions.LOCALUSERS) {
            isSet = true;
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), settings_local_users_wrapper, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), settings_gridview, R.anim.slide_in_from_left);
            // Each branch selects the tile of the panel it closes, with the same numbers hide()
            // uses, so the grid reopens on the tile that led to that panel.
            settings_gridview.setSelection(3);
            settingsPosition = Positions.MAIN;
        } else if (settingsPosition == Positions.LANGUAGES) {
            isSet = true;
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), settings_languages, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), settings_gridview, R.anim.slide_in_from_left);
            settings_gridview.setSelection(0);
            settingsPosition = Positions.MAIN;
        } else if (settingsPosition == Positions.PARENTAL_CONTROL) {
            isSet = true;
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), settings_parental_control, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), settings_gridview, R.anim.slide_in_from_left);
            settings_gridview.setSelection(5);
            settingsPosition = Positions.MAIN;
        } else if (settingsPosition == Positions.REMINDERS) {
            isSet = true;
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), settings_reminders_listview, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), settings_gridview, R.anim.slide_in_from_left);
            settings_gridview.setSelection(1);
            settingsPosition = Positions.MAIN;
        } else if (settingsPosition == Positions.SUBSCRIBER) {
            isSet = true;
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), settings_subscriber_wrapper, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), settings_gridview, R.anim.slide_in_from_left);
            settings_gridview.setSelection(2);
            settingsPosition = Positions.MAIN;
        }
        return isSet;
    }

    @Override
    public void onDestroy() {
        // Removes a pending hide so hide() does not run after the fragment is destroyed.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Lets the activity ask which panel is open.
     */
    public Positions getCurrentPosition() {
        return settingsPosition;
    }


    /**
     * Delete TvProgram from Reminder
     */
    public void removeTvProgramFromReminder(final int hostServerPositionInServerList,
                                            final Context context,
                                            final TvProgramReminder reminder) {
        Logger.log("removeTvProgramFromReminder" + reminder);
        // A null reminder skips the request and runs only the network check helper.
        if (reminder != null) {
            if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
                String dns = SharedPreferencesHelper.getActiveCoreServer();
                String url = SharedPreferencesHelper.getActiveCoreServer()
                        + "/zalvomex/tvprogramreminders/" + reminder.tvProgramReminderId;
                if (hostServerPositionInServerList != -1) {
                    url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/tvprogramreminders/" + reminder.tvProgramReminderId;
                    dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
                }
                Logger.log(" url " + url);

                final String finalDns = dns;
                // DELETE by reminder id with an empty body, using the same server walk as the
                // other requests.
                Request request = new JsonObjectRequest(Request.Method.DELETE, url,
                        new JSONObject(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.log("response  removeTvProgramFromReminder " + response);
                                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                                SharedPreferencesHelper.putActiveCoreServer(finalDns);
                                if (metaMessage.code == ErrorCodes.OK) {

                                    try {
                                        // A missing data key throws here and is caught below;
                                        // after that nothing else changes.
                                        Object responseObject = response.get("data");
                                        Alerts.showAlert(context, context.getString(R.string.removed_reminder_title),
                                                context.getString(R.string.removed_reminder_text),
                                                context.getString(R.string.ok));
                                        // Starts empty, so data that is neither an array nor an
                                        // object refreshes with no reminders and returns the panel
                                        // to the grid, while the stored list stays as it was.
                                        List<TvProgramReminder> reminders = new ArrayList<>();
                                        if (responseObject instanceof JSONArray) {
                                            JSONArray jsonArray = response.getJSONArray("data");
                                            List<TvProgramReminder> listFromWeb = new Gson().fromJson(jsonArray.toString(),
                                                    new TypeToken<List<TvProgramReminder>>() {
                                                    }.getType());
                                            // An array, or a single object wrapped in a list,
                                            // becomes both the stored reminders and the list that
                                            // refreshReminders() shows.
                                            reminders = listFromWeb;
                                            SharedPreferencesHelper.putReminders(listFromWeb, context);
                                        } else if (responseObject instanceof JSONObject) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            TvProgramReminder objectFromWeb = new Gson().fromJson(jsonObject.toString(),
                                                    new TypeToken<TvProgramReminder>() {
                                                    }.getType());
                                            List<TvProgramReminder> listFromWeb = new ArrayList<>();
                                            listFromWeb.add(objectFromWeb);
                                            reminders = listFromWeb;
                                            SharedPreferencesHelper.putReminders(listFromWeb, context);
                                        }
                                        refreshReminders(reminders);
                                    } catch (Exception e) {
                                        Logger.logError("response reminders ", e);
                                    }
                                } else if (metaMessage.code != ErrorCodes.UNAUTHORIZED_401
                                        && metaMessage.code != ErrorCodes.TOKEN_EXPIRED_700
                                        && metaMessage.code != ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                        && metaMessage.code != ErrorCodes.INVALID_AUTHENTICATION_712) {
                                    // Code 710 and the account-state codes get no handling here.
                                    // Code 638 means the reminder is already gone, so the removed
                                    // alert is shown and the list is redrawn from the stored
                                    // reminders.
                                    if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {
                                    } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                            || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606 || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                            || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                            || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                            || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {
                                    } else if (metaMessage.code == ErrorCodes.REMINDER_NOT_FOUND_638) {

                                        Alerts.showAlert(context, context.getString(R.string.removed_reminder_title),
                                                context.getString(R.string.removed_reminder_text),
                                                context.getString(R.string.ok));
                                        refreshReminders(SharedPreferencesHelper.getReminders());
                                    }

                                } else {
                                    // The auth codes ask TokenRefresher for a new token with a
                                    // method-name tag and the reminder.
                                    TokenRefresher.getNewToken(hostServerPositionInServerList, context, "removeTvProgramFromReminder", reminder);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int nextHostServerPosition = hostServerPositionInServerList + 1;
                        Logger.log("removeTvProgramFromReminder error  " + nextHostServerPosition);
                        // Transport errors retry the same reminder at the next server position.
                        removeTvProgramFromReminder(nextHostServerPosition, context, reminder);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                    }
                };
                // add the request object to the queue to be executed
                AppController.getInstance().addToRequestQueue(request);
            }
        } else {
            Helper.pingGoogleToCheckNetwork(context, "VT22", true, null);
        }
    }
}
