/*
 * Drives a slide-in side menu that lists channel categories and, once one is picked, that
 * category's channels, for a host activity that must implement the listener interfaces cast in
 * onCreateView. init builds the category list (favorites first, stored categories, then all) and a
 * category-to-channels map, and populateCategories and populateChannels both refill one shared
 * adapter, with menuPosition recording which level is showing. A click on a channel hands it to
 * the activity; a long click opens dialogs that add or remove a favorite through a core-server
 * request or change the channel's position. Favorite requests fall back across core servers and
 * refresh the token on auth errors before running again. A Handler hides the menu after a delay
 * that touches and key presses restart.
 */
package com.zalvomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.R;
import com.zalvomex.adapter.LeftMenuAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.CategoryInfo;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.ChannelPosition;
import com.zalvomex.domain.user.LocalUser;
import com.zalvomex.domain.user.Token;
import com.zalvomex.domain.user.User;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import com.zalvomex.utils.Validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own list for both clicks and long clicks; as a BackHandledFragment it receives
 * back presses while it is the selected fragment, which show and onItemClick set and hideLeftMenu
 * clears.
 */
public class LeftMenuFragment extends BackHandledFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * Keyed by category id, plus the localized all string mapped to every stored channel; static
     * like the list view, adapter and categories, so the static populateCategories can rebuild and
     * redisplay them without an instance.
     */
    private static Map<String, List<Channel>> channelsInCategories;
    private static ListView chanels_listview;
    /**
     * Adapter row of the last opened category; populateCategories selects it again, so going back
     * from a channel list lands on the category that was opened. Starts at 0, the favorites row.
     */
    private static int lastSelectedCategoryPosition = 0;
    private LinearLayout chanels_listview_wrapper;
    private static LeftMenuAdapter leftMenuAdapter;
    private PlayingInterfaces.OnChannelClickListener onChannelClickListener;

    /**
     * Whether the shared adapter currently holds the category list or one category's channels;
     * onBackPressed consumes back only when this is CHANNELS.
     */
    private static Positions menuPosition = Positions.CATEGORIES;
    private static PositionChangedListener positionChangedListener;
    private static List<Category> categories;

    /**
     * Holds the pending auto-hide callback; null after a touch has cancelled it.
     */
    private Handler hideChannelsHandler;

    private AlertDialog channelPositionDialog;
    /**
     * Category whose channels were last shown; both favorite requests call populateChannels with
     * it after a change to redraw the favorite flags.
     */
    private Category activeCategory;

    private int channelPositionForChanging;
    private Channel channelForChangingPosition;

    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    protected BackHandledFragment.BackHandlerInterface backHandlerInterface;

    public static LeftMenuFragment newInstance() {
        return new LeftMenuFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fills the static categories, map and adapter; onCreateView later attaches this adapter
        // to the list.
        init(getActivity());
        super.onCreate(savedInstanceState);
    }

    private void init(Context context) {
        Logger.log("LeftMenuFragment init");
        // Order decides the rows: favorites first, stored categories next, all last, so adapter
        // row 0 is always favorites.
        categories = new ArrayList<>();

        categories.add(new Category(context.getString(R.string.favorites), new CategoryInfo(context.getString(R.string.favorites))));

        categories.addAll(SharedPreferencesHelper.getChannelCategories());

        categories.add(new Category(context.getString(R.string.all), new CategoryInfo(context.getString(R.string.all))));


        // The map is built from stored data for the list above; the all entry is then added by
        // hand with every stored channel, keyed by the localized all string.
        channelsInCategories = SharedPreferencesHelper.getChannelsInCategories(categories);

        channelsInCategories.put(context.getString(R.string.all), SharedPreferencesHelper.getChannels());



        // Each init creates a new adapter for the static field, replacing any left by an earlier
        // instance.
        leftMenuAdapter = new LeftMenuAdapter(context);
        leftMenuAdapter.addAll(categories);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_left_channels, container, false);

        initViews(rootView);

        // The host activity must implement all four interfaces cast here, otherwise creation fails
        // with a ClassCastException.
        onChannelClickListener = (PlayingInterfaces.OnChannelClickListener) getActivity();
        positionChangedListener = (PositionChangedListener) getActivity();

        backHandlerInterface = (BackHandledFragment.BackHandlerInterface) getActivity();

        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();



        // Starts focused on the first row so the D-pad keys handled in setUpListener act on the
        // list at once.
        chanels_listview.setAdapter(leftMenuAdapter);
        chanels_listview.requestFocus();
        chanels_listview.setSelection(0);
        chanels_listview.setOnItemClickListener(this);
        chanels_listview.setOnItemLongClickListener(this);

        setUpListener();


        return rootView;
    }



    private void initViews(View view) {
        chanels_listview = view.findViewById(R.id.chanels_listview);

        chanels_listview_wrapper = view.findViewById(R.id.chanels_listview_wrapper);

    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Category rows open that category's channels; channel rows either play the channel or,
        // for the header row, go back.
        if (parent.getItemAtPosition(position) instanceof Category) {
            Logger.log("categoryIdcategoryId" + ((Category) parent.getItemAtPosition(position)).categoryId);
            // Stored before populating, so a later return to categories restores this row even
            // when populateChannels shows an alert instead.
            lastSelectedCategoryPosition = position;
            populateChannels((Category) parent.getItemAtPosition(position));
        } else if (parent.getItemAtPosition(position) instanceof Channel && onChannelClickListener != null) {
            // The "-1" entry is the header row that leads back to the categories
            if (!((Channel) parent.getItemAtPosition(position)).channelId.equals("-1")) {
                // The chosen channel goes to the host activity, then the menu slides out.
                onChannelClickListener.OnChannelClick((Channel) parent.getItemAtPosition(position));

                hideLeftMenu();

            } else {
                populateCategories(false, getActivity());
            }
        }
        // Every click marks this fragment as the back-press target again, since hideLeftMenu
        // clears it.
        backHandlerInterface.setSelectedFragment(this);
    }


    /**
     * Replaces the adapter contents with a header row (channelId "-1", whose click returns to
     * categories) followed by the category's channels, then switches to CHANNELS. A null category
     * does nothing, which happens if a favorite request finishes before any category was opened.
     */
    private void populateChannels(Category category) {
        if (category != null) {

            // The favorites entry is recognised by its categoryId equalling the localized
            // favorites string, and its channels come from the active local user rather than from
            // the map.
            if (category.categoryId.equals(getString(R.string.favorites))) {


                leftMenuAdapter.clear();
                leftMenuAdapter.add(new Channel("-1", getString(R.string.favorites)));


                // With no active local user the adapter is left holding only the header row and
                // menuPosition stays unchanged.
                LocalUser activeLocalUser = SharedPreferencesHelper.getActiveLocalUser();

                if (activeLocalUser != null) {


                    if (activeLocalUser.favoriteChannels.size() > 0) {

                        for (Channel channelChosenAsFavorite : activeLocalUser.favoriteChannels) {

                            // Each favorite is resolved by id to the stored channel object and
                            // flagged, so the row shows stored channel data rather than the copy
                            // kept in the user's favorites.
                            Channel favoriteChannel = SharedPreferencesHelper.getChannelById(channelChosenAsFavorite.channelId);
                            Logger.log("favorite ch " + channelChosenAsFavorite);

                            favoriteChannel.isFavorite = true;

                            leftMenuAdapter.add(favoriteChannel);

                        }


                        activeCategory = category;

                        leftMenuAdapter.notifyDataSetChanged();
                        chanels_listview.requestFocus();
                        chanels_listview.setSelection(0);
                        menuPosition = Positions.CHANNELS;
                    } else {
                        // With no favorites the user gets an alert and the menu falls back to the
                        // category list.
                        Alerts.showAlert(getActivity(), getString(R.string.no_favorites_title), getString(R.string.no_favorites_text), getString(R.string.ok));
                        populateCategories(false, getActivity());
                    }

                }
            } else {

                // A missing key or an empty list shows an alert and leaves the current rows in
                // place.
                List<Channel> channelsInCategory = channelsInCategories.get(category.categoryId);

                if (channelsInCategory != null && channelsInCategory.size() > 0) {

                    leftMenuAdapter.clear();
                    leftMenuAdapter.add(new Channel("-1", category.categoryInfo.categoryName));
                    LocalUser activeLocalUser = SharedPreferencesHelper.getActiveLocalUser();
                    // The flag is set or cleared on every channel because these Channel objects
                    // live in the shared map and keep flags from earlier passes; for example a
                    // channel just removed from favorites would otherwise still be marked as one.
                    for (Channel channel : channelsInCategory) {

                        if (activeLocalUser != null && activeLocalUser.favoriteChannelsIds.contains(channel.channelId)) {
                            channel.isFavorite = true;
                        } else {
                            channel.isFavorite = false;
                        }
                        leftMenuAdapter.add(channel);
                    }


                    activeCategory = category;

                    leftMenuAdapter.notifyDataSetChanged();
                    chanels_listview.requestFocus();
                    chanels_listview.setSelection(0);
                    menuPosition = Positions.CHANNELS;
                } else {
                    Alerts.showAlert(getActivity(), getString(R.string.noChannelsForCategoryTitle), getString(R.string.noChannelsForCategory), getString(R.string.ok));
                }
            }
        }
    }

    /**
     * A long press on a real channel row offers the favorite action plus change position; the
     * header row and category rows are ignored. Returning true consumes the long press so
     * onItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log("parent.getItemAtPosition onItemLongClick " + parent.getItemAtPosition(position));
        if (parent.getItemAtPosition(position) instanceof Channel) {
            final Channel channel = (Channel) parent.getItemAtPosition(position);
            if (channel != null && !channel.channelId.equals("-1")) {

                String selectedLang = SharedPreferencesHelper.getSelectedLanguage();
                String channelName = channel.channelName;
                // These four language codes switch the displayed name to the Cyrillic one;
                // showConfirmationDialog applies the same rule.
                if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU")) {
                    channelName = channel.channelNameInCyrillic;
                }
                // The flag set by populateChannels picks the dialog: a favorite gets a remove
                // option, any other channel an add option.
                if (channel.isFavorite) {

                    final AlertDialog dialog = Alerts.showTwoButtonsDialog(getActivity(), getString(R.string.remove_from_favorites_title), getString(R.string.remove_from_favorites_text_I) + " " + channelName + " " +
                            getString(R.string.remove_from_favorites_text_II), getString(R.string.remove_from_favorites), getString(R.string.change_position));

                    final String finalChannelName = channelName;
                    // Replacing the listeners on the shown dialog's buttons stops the default
                    // dismiss on click, so each handler dismisses the dialog itself.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // -1 makes the request go to the active core server first.
                            removeChannelFromFavorites(-1, SharedPreferencesHelper.getActiveLocalUser(), channel);
                            dialog.dismiss();
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            showChannelPositionDialog(channel, finalChannelName);

                            dialog.dismiss();

                        }
                    });

                    // Focus starts on the favorite action rather than on change position.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();


                } else {

                    final AlertDialog dialog = Alerts.showTwoButtonsDialog(getActivity(), getString(R.string.add_to_favorites_title), getString(R.string.add_to_favorites_text_I) + " " + channelName +" " +
                            getString(R.string.add_to_favorites_text_II), getString(R.string.add_to_favorites), getString(R.string.change_position));

                    final String finalChannelNameToAdd = channelName;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addChannelToFavorites(-1, SharedPreferencesHelper.getActiveLocalUser(), channel);
                            dialog.dismiss();
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showChannelPositionDialog(channel, finalChannelNameToAdd);
                            dialog.dismiss();
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                }
            }
        }
        return true;
    }


    /**
     * Asks for a new position number. Non-integers and values of 1000 or more get an error alert
     * and keep the dialog open; a free position dismisses it and is sent to the server; a taken
     * one keeps it open and shows an alert naming the channel that holds it.
     */
    private void showChannelPositionDialog(final Channel channel, String channelName) {
        final AlertDialog alertDialog = Alerts.showAlertForChangingPosition(getActivity(), getString(R.string.change_position), getString(R.string.change_position_text_I) + " " + channelName + "?");
        // Keeps the soft keyboard hidden when the dialog opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final EditText alert_pin_edittext = alertDialog.findViewById(R.id.alert_pin_edittext);
        // Restricts input to numbers.
        alert_pin_edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: 25 passes both checks and looks up the channel at exact position 25;
                // 1200 or abc shows the invalid-number alert instead.
                if (Validation.isInteger(alert_pin_edittext.getText().toString().trim()) && Integer.valueOf(alert_pin_edittext.getText().toString().trim()) < 1000) {
                    Channel existingChannel = SharedPreferencesHelper.getChannelByExactPosition(Integer.valueOf((alert_pin_edittext.getText().toString().trim())));
                    if (existingChannel == null) {
                        alertDialog.dismiss();
                    }
                    showConfirmationDialog(channel.channelId, alert_pin_edittext.getText().toString(), alertDialog, existingChannel);


                } else {
                    Alerts.showAlert(getActivity(), getString(R.string.enter_valid_number), getString(R.string.enter_valid_number_text), getString(R.string.ok));
                }
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();

            }
        });

        // Only when a view in the activity has focus is the field focused and the keyboard hidden;
        // the log records whether hiding succeeded.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            alert_pin_edittext.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            Logger.log(" hide keyboard " + imm.hideSoftInputFromWindow(alert_pin_edittext.getWindowToken(), 0));
        }

    }

    /**
     * channel is the one already at the requested position, or null when the position is free. A
     * free position is sent as a one-entry ChannelPosition list through VolleyTasks starting from
     * the active server (-1); a taken one only produces an alert. Any exception is swallowed.
     */
    private void showConfirmationDialog(String channelId, String newPosition, AlertDialog dialog, Channel channel) {
        try {

            if (channel == null) {
                List<ChannelPosition> channelPositions = new ArrayList<>();
                channelPositions.add(new ChannelPosition(channelId, Integer.valueOf(newPosition)));

                VolleyTasks.sendPostToChangeChannelPosition(-1, getActivity(), channelPositions);

                dialog.dismiss();
            } else {
                String selectedLang = SharedPreferencesHelper.getSelectedLanguage();
                String channelName = channel.channelName;
                if (selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU")) {
                    channelName = channel.channelNameInCyrillic;
                }
                Alerts.showAlert(getActivity(), getString(R.string.position_taken_title), channelName + " " + getString(R.string.position_taken_text), getString(R.string.ok));
            }
        } catch (Exception ignore) {

        }

    }


    /**
     * Shows the category list again and sets menuPosition to CATEGORIES. With reloadCategories
     * true it first rebuilds categories and the map from stored data the same way init does and
     * asks the host activity to reload its channels. Static so it can run without a fragment
     * reference; any exception ends it silently.
     */
    public static void populateCategories(boolean reloadCategories, Context context) {
        try {
            if (reloadCategories) {
                categories = new ArrayList<>();
                channelsInCategories = null;

                categories.add(new Category(context.getString(R.string.favorites), new CategoryInfo(context.getString(R.string.favorites))));

                categories.addAll(SharedPreferencesHelper.getChannelCategories());

                categories.add(new Category(context.getString(R.string.all), new CategoryInfo(context.getString(R.string.all))));


                channelsInCategories = SharedPreferencesHelper.getChannelsInCategories(categories);

                channelsInCategories.put(context.getString(R.string.all), SharedPreferencesHelper.getChannels());

                // The activity is told to reload only on a full rebuild, not when simply going
                // back from a channel list.
                positionChangedListener.reloadChannels();

            }


            // Before any init has created the adapter, nothing is redisplayed.
            if (leftMenuAdapter != null) {
                leftMenuAdapter.clear();
                leftMenuAdapter.addAll(categories);
                leftMenuAdapter.notifyDataSetChanged();
                chanels_listview.requestFocus();
                // Restores the row of the category that was last opened.
                chanels_listview.setSelection(lastSelectedCategoryPosition);
                menuPosition = Positions.CATEGORIES;
            }

        } catch (Exception ignore) {

        }
    }




    /**
     * Wires touch and key handling that keep the auto-hide timer in step with user activity and
     * add wrap-around and channel-stepping keys.
     */
    private void setUpListener() {


        chanels_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger restarts the hide countdown; any other action, such as down or
                // move, cancels it so the menu stays while the user touches it.
                if (event.getAction() == MotionEvent.ACTION_UP) {


                    hideLeftMenuAfterSeconds(Constants.HIDE_SECONDS);
                } else if (hideChannelsHandler != null) {

                    hideChannelsHandler.removeCallbacksAndMessages(null);
                    hideChannelsHandler = null;
                }

                // Returning false leaves scrolling and item clicks to the list itself.
                return false;
            }
        });


        chanels_listview.setOnKeyListener(new View.OnKeyListener() {


            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // A hidden list gives up focus, yet the countdown below still restarts.
                if (chanels_listview.getVisibility() != View.VISIBLE) {

                    chanels_listview.clearFocus();
                }
                // Every key event, down or up, restarts the countdown.
                hideLeftMenuAfterSeconds(Constants.HIDE_SECONDS);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Wrap the selection around at both ends of the list
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Example: with 5 rows and row 4 selected, 4 + 1 == 5, so selection jumps
                        // to row 0 and the event is consumed; otherwise normal navigation runs.
                        if (chanels_listview.getSelectedItemPosition() + 1 == chanels_listview.getCount()) {
                            chanels_listview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (chanels_listview.getSelectedItemPosition() == 0) {
                            // From row 0, up selects the last row, count - 1, and consumes the
                            // event.
                            chanels_listview.setSelection(chanels_listview.getCount() - 1);

                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // Page up and page down close the menu and tell the activity to step the
                        // channel, true for up and false for down; these events are not consumed.
                        hideLeftMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        hideLeftMenu();

                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }

                return false;
            }
        });

    }

    /**
     * Slides the menu in only when it is not already visible and returns whether it did; it also
     * returns false before the views exist. Focus moves to the list when the animation ends, the
     * auto-hide countdown starts, and this fragment becomes the back-press target.
     */
    public boolean show() {

        if (chanels_listview_wrapper != null && chanels_listview_wrapper.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left);
            chanels_listview_wrapper.setAnimation(animation);
            chanels_listview_wrapper.setVisibility(View.VISIBLE);
            chanels_listview.setVisibility(View.VISIBLE);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    chanels_listview.requestFocus();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hideLeftMenuAfterSeconds(Constants.HIDE_SECONDS);
            backHandlerInterface.setSelectedFragment(this);
            return true;
        }

        return false;
    }


    /**
     * Keeps one pending hide: any earlier callback is removed before a new Handler posts
     * hideLeftMenu. The argument goes straight to postDelayed, so it is read as milliseconds.
     */
    public void hideLeftMenuAfterSeconds(int delayMillis) {
        if (hideChannelsHandler != null) {

            hideChannelsHandler.removeCallbacksAndMessages(null);
        }
        hideChannelsHandler = new Handler();
        hideChannelsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLeftMenu();
            }
        }, delayMillis);


    }

    /**
     * Slides the menu out if visible and returns whether it did. The views become GONE only when
     * the animation ends so the slide-out can play; back-press handling is released and the list
     * drops focus at once.
     */
    public boolean hideLeftMenu() {
        if (chanels_listview_wrapper != null && chanels_listview_wrapper.getVisibility() == View.VISIBLE) {
            Animation animation = Animations.hideView(getActivity(), chanels_listview_wrapper, R.anim.slide_out_to_left);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    chanels_listview_wrapper.setVisibility(View.GONE);
                    chanels_listview.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            backHandlerInterface.setSelectedFragment(null);

            chanels_listview.clearFocus();

            return true;
        }
        return false;
    }

    /**
     * Adds the channel to the local user's favorites on a core server. Index -1 uses the active
     * core server; each network error retries with the next index in ConnectionHelper.coreServers
     * until the index reaches the list size, when a network check runs instead. Example with 2
     * servers: -1, 0, 1, then 2 fails the size check.
     */
    private void addChannelToFavorites(final int hostServerPositionInServerList, final LocalUser localUser, final Channel channel) {


        // -1 always passes this check, so the first attempt is always sent.
        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {


            String dns = SharedPreferencesHelper.getActiveCoreServer();

            String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/localusersettings/" + localUser.localUserSettingId + "/favoritechannels/" + channel.channelId;
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/localusersettings/" + localUser.localUserSettingId + "/favoritechannels/" + channel.channelId;
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }

            Logger.log(" url " + url);


            Logger.log("VolleyTask-addChannelToFavorites");

            final String finalDns = dns;
            final JsonObjectRequest addChannelToFavoritesRequest = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Logger.log("response addChannelToFavorites " + response);
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, getActivity());

                            // Whichever server answered becomes the active core server, before the
                            // result code is examined.
                            SharedPreferencesHelper.putActiveCoreServer(finalDns);

                            if (metaMessage.code == ErrorCodes.OK) {

                                // On success the in-memory user is updated, then the stored user
                                // list is rewritten with this user in place of the entry sharing
                                // its localUserSettingId; other users are kept as stored.
                                localUser.favoriteChannels.add(channel);
                                localUser.favoriteChannelsIds.add(channel.channelId);

                                List<LocalUser> localUsers = new ArrayList<>();

                                for (LocalUser localUserFromShared : SharedPreferencesHelper.getLocalUsers()) {
                                    if (localUserFromShared.localUserSettingId.equals(localUser.localUserSettingId)) {
                                        localUserFromShared = localUser;
                                    }
                                    localUsers.add(localUserFromShared);

                                }

                                SharedPreferencesHelper.putLocalUsers(localUsers);

                                // Redraws the open category so its favorite flags match.
                                populateChannels(activeCategory);

                            } else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401
                                    || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700
                                    || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712) {

                                // Auth and token errors fetch a new token; getNewToken repeats
                                // this add because of the method name passed here.
                                getNewToken(-1, getActivity(), "addChannelToFavorites", localUser, channel);


                            } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                    || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606
                                    || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                    || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                    || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                    || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {

                                // Account problems show the inactive-user dialog and go no
                                // further.
                                VolleyTasks.showUserNotActiveDialog(getActivity());

                            } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logError("onErrorResponse addChannelToFavorites ", error);
                            // Retry with the next core server
                            int position = hostServerPositionInServerList + 1;
                            Logger.log("addChannelToFavorites error  " + position);
                            addChannelToFavorites(position, localUser, channel);
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // Each attempt sends the token stored at send time, so a repeat after
                    // getNewToken carries the refreshed one.
                    return Helper.generateTokenAuthParams(getActivity(), SharedPreferencesHelper.getToken());
                }


            };
            AppController.getInstance().addToRequestQueue(addChannelToFavoritesRequest);

        } else {
            // Reached once the index has run past every listed core server.
            Helper.pingGoogleToCheckNetwork(getActivity(), "FR", true, null);
        }
    }


    /**
     * Counterpart of addChannelToFavorites: a DELETE to the same URL, with the same server
     * fallback, token refresh and account-error handling.
     */
    private void removeChannelFromFavorites(final int hostServerPositionInServerList, final LocalUser localUser, final Channel channel) {

        Logger.log("VolleyTask-removeChannelFromFavorites");

        if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {


            String dns = SharedPreferencesHelper.getActiveCoreServer();

            String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/localusersettings/" + localUser.localUserSettingId + "/favoritechannels/" + channel.channelId;
            if (hostServerPositionInServerList != -1) {
                url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/localusersettings/" + localUser.localUserSettingId + "/favoritechannels/" + channel.channelId;
                dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
            }

            Logger.log(" url " + url);

            final String finalDns = dns;
            final JsonObjectRequest removeChannelFromFavoritesRequest = new JsonObjectRequest(Request.Method.DELETE, url,
                    new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Logger.log("response removeChannelFromFavorites " + response);
                            ErrorCodesModel metaMessage = Helper.getMetaMessage(response, getActivity());


                            SharedPreferencesHelper.putActiveCoreServer(finalDns);

                            if (metaMessage.code == ErrorCodes.OK) {

                                // On success the favorites are rebuilt as new sets that skip the
                                // removed channelId, comparing by id so a different object for the
                                // same channel is still dropped; the user is then stored and the
                                // category redrawn as in the add path.
                                Set<Channel> newFavoriteChannels = new HashSet<>();
                                Set<String> newFavoriteChannelsIds = new HashSet<>();

                                Logger.log("response removeChannelFromFavorites newFavoriteChannels fav " + localUser.favoriteChannels.size());
                                for (Channel channelFavorite : localUser.favoriteChannels) {
                                    Logger.log("response removeChannelFromFavorites newFavoriteChannels fav " + channelFavorite);
                                    if (!channel.channelId.equals(channelFavorite.channelId)) {
                                        Logger.log("response removeChannelFromFavorites newFavoriteChannels add " + channelFavorite);
                                        newFavoriteChannels.add(channelFavorite);
                                        newFavoriteChannelsIds.add(channelFavorite.channelId);
                                    }
                                }

                                localUser.favoriteChannels = newFavoriteChannels;
                                localUser.favoriteChannelsIds = newFavoriteChannelsIds;

                                List<LocalUser> localUsers = new ArrayList<>();

                                for (LocalUser localUserFromShared : SharedPreferencesHelper.getLocalUsers()) {
                                    if (localUserFromShared.localUserSettingId.equals(localUser.localUserSettingId)) {
                                        localUserFromShared = localUser;
                                    }
                                    localUsers.add(localUserFromShared);

                                }

                                SharedPreferencesHelper.putLocalUsers(localUsers);

                                populateChannels(activeCategory);

                            } else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401
                                    || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700
                                    || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                    || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712) {

                                getNewToken(-1, getActivity(), "removeChannelFromFavorites", localUser, channel);


                            } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                    || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606
                                    || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                    || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                    || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                    || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {

                                VolleyTasks.showUserNotActiveDialog(getActivity());

                            } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710) {

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Retry with the next core server
                            int position = hostServerPositionInServerList + 1;
                            Logger.log("removeChannelFromFavorites error  " + position);
                            removeChannelFromFavorites(position, localUser, channel);
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return Helper.generateTokenAuthParams(getActivity(), SharedPreferencesHelper.getToken());
                }


            };
            AppController.getInstance().addToRequestQueue(removeChannelFromFavoritesRequest);

        } else {
            Helper.pingGoogleToCheckNetwork(getActivity(), "FR", true, null);
        }
    }




    /**
     * Fetches a fresh token with the stored username and password as basic auth, walking the core
     * servers from -1 like the favorite requests. On OK the data object is parsed into a Token and
     * stored, then methodFrom picks which favorite request to repeat from the active server; any
     * other string only stores the token. Account and device errors show their dialogs; exceptions
     * are swallowed.
     */
    private void getNewToken(final int hostServerPositionInServerList, final Context context, final String methodFrom, final LocalUser localUser, final Channel channel) {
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
                // A null body makes this a GET in Volley.
                final JsonObjectRequest getNewTokenRequest = new JsonObjectRequest(url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Logger.log("getNewTokenLeftMenu response");

                                SharedPreferencesHelper.putActiveCoreServer(finalDns);

                                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);

                                if (metaMessage.code == ErrorCodes.OK) {


                                    try {
                                        JSONObject userSmallJson = response.getJSONObject("data");


                                        Token token = new Gson().fromJson(userSmallJson.toString(), new TypeToken<Token>() {
                                        }.getType());

                                        SharedPreferencesHelper.putToken(token);
                                        // These names must match exactly the strings the favorite
                                        // requests pass in.
                                        if (methodFrom.equals("addChannelToFavorites")) {
                                            addChannelToFavorites(-1, localUser, channel);
                                        } else if (methodFrom.equals("removeChannelFromFavorites")) {
                                            removeChannelFromFavorites(-1, localUser, channel);
                                        }


                                    } catch (JSONException ignore) {
                                    }


                                } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                        || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606
                                        || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                        || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                        || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                        || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {

                                    VolleyTasks.showUserNotActiveDialog(context);

                                } else if (metaMessage.code == ErrorCodes.USER_DEVICE_NOT_EXIST_609) {

                                    VolleyTasks.showDeviceNotActiveDialog(context);
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Retry with the next core server
                                int position = hostServerPositionInServerList + 1;
                                Logger.log("getServers error  " + position);
                                getNewToken(position, context, methodFrom, localUser, channel);
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        User user = SharedPreferencesHelper.getUser();

                        return Helper.generateUserBasicAuth(context, user.username, SharedPreferencesHelper.getUserPassword());
                    }


                };
                AppController.getInstance().addToRequestQueue(getNewTokenRequest);
            } else {

                Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
            }
        } catch (Exception ignore) {
        }
    }


    /**
     * Implemented by the host activity; reloadChannels is called after populateCategories rebuilds
     * the data from storage.
     */
    public interface PositionChangedListener {
        public void reloadChannels();

    }

    /**
     * In a channel list, back returns to the categories and is consumed; in the category list it
     * returns false so the back press is handled elsewhere.
     */
    @Override
    public boolean onBackPressed() {

        boolean isOnBack = false;
        Logger.log("onBackPressed LEFTMENU ");

        if (menuPosition == Positions.CHANNELS) {
            populateCategories(false, getActivity());
            isOnBack = true;
        }

        return isOnBack;
    }

    /**
     * Removes the pending auto-hide so it cannot run against this fragment's views after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (hideChannelsHandler != null) {
            hideChannelsHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * The two levels the shared adapter can show.
     */
    private enum Positions {
        CATEGORIES, CHANNELS;
    }


}
