/*
 * Shows the top-menu settings as a single-row grid that slides in from the top of the host
 * activity and hides itself on a timer. Settings are loaded once, when the fragment is created.
 * The host activity must implement the five interfaces that init casts it to. showTopMenu and
 * hideTopMenu do nothing until onCreateView has built the grid. Item clicks and channel up/down
 * keys are forwarded to the activity, and key presses keep restarting any running hide timer.
 */
package com.zalvomex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalvomex.R;
import com.zalvomex.adapter.TopMenuAdapter;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class TopMenuFragment extends BackHandledFragment implements AdapterView.OnItemClickListener {

    private List<Setting> settings = new ArrayList<>();
    private TopMenuAdapter topMenuAdapter;
    public GridView top_menu_gridview;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Null until the first hideTopMenuAfterSeconds call. Each later call clears the old Handler's
     * queue and replaces it with a fresh one.
     */
    private Handler hideTopMenuHandler;
    private HideTopMenuInterface hideTopMenuInterface;
    protected BackHandlerInterface backHandlerInterface;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    private AutoHideSubmenu autoHideSubmenu;

    public GridView getTopMenuGridView() {
        return top_menu_gridview;
    }

    public static TopMenuFragment newInstance() {
        return new TopMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs before super.onCreate. getActivity() is already set at that point because the
        // fragment is attached before onCreate.
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        settings.addAll(SharedPreferencesHelper.getTopMenuSettings(getActivity()));
        topMenuAdapter = new TopMenuAdapter(getActivity());
        topMenuAdapter.addAll(settings);
        // Each cast throws ClassCastException if the host activity does not implement that
        // interface.
        onMenuItemClickListener = (OnMenuItemClickListener) getActivity();
        hideTopMenuInterface = (HideTopMenuInterface) getActivity();
        backHandlerInterface = (BackHandlerInterface) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_menu, container, false);
        top_menu_gridview = (GridView) view.findViewById(R.id.top_menu_gridview);
        // One column per item puts every setting on a single row, which the left/right wrapping in
        // setUpListeners relies on.
        top_menu_gridview.setNumColumns(topMenuAdapter.getCount());
        top_menu_gridview.setAdapter(topMenuAdapter);
        top_menu_gridview.setOnItemClickListener(this);
        setUpListeners();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shows the grid with auto-hide only if it is currently hidden; otherwise showTopMenu
        // returns false. The Setting at the clicked position goes to the activity either way.
        showTopMenu(null, true);
        onMenuItemClickListener.OnMenuItemClick((Setting) parent.getItemAtPosition(position));
    }

    private void setUpListeners() {
        top_menu_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The timer is restarted only once one exists, so key presses alone never
                    // start auto-hide.
                    if (hideTopMenuHandler != null)
                        hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "topMenuS top_menu_gridview");
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        Logger.log("setOnKeyListener NAVRIGHT" + top_menu_gridview.getSelectedItemPosition());
                        // On one row the last item sits at numColumns - 1. With 5 items, RIGHT at
                        // position 4 gives 4 + 1 == 5, so selection wraps to 0 and the event is
                        // consumed.
                        if (top_menu_gridview.getSelectedItemPosition() + 1 == top_menu_gridview.getNumColumns()) {
                            Logger.log("setOnKeyListener NAVRIGHT IN ");
                            top_menu_gridview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        Logger.log("setOnKeyListener NAVLEFT" + top_menu_gridview.getSelectedItemPosition());
                        if (top_menu_gridview.getSelectedItemPosition() == 0) {
                            Logger.log("setOnKeyListener NAVLEFT IN ");
                            // LEFT on the first item wraps to the last column, e.g. position 4 of
                            // 5.
                            top_menu_gridview.setSelection(top_menu_gridview.getNumColumns() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Logger.log("setOnKeyListener top_menu_gridview NAVUP");
                        // UP is always consumed, so focus never leaves the grid upward; the
                        // activity decides which submenu to hide.
                        autoHideSubmenu.autoHideSubMenu();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // PAGE_UP and PAGE_DOWN hide the menu, then ask the activity to step the
                        // channel (true for up, false for down). They return false so the event
                        // still propagates.
                        hideTopMenu("");
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        hideTopMenu("");
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }
                return false;
            }
        });
        top_menu_gridview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.log("onFocusChange top_menu_gridview hasFocus " + hasFocus);
            }
        });
    }

    /**
     * Returns true only when it actually made the grid visible. If an EPG fragment is given, its
     * PopulateEPGAsync task is started. Registering this fragment as selected lets the activity
     * route back presses to it.
     */
    public boolean showTopMenu(TopMenuEpgFragment fragment_top_menu_epg, boolean autohide) {
        if (top_menu_gridview != null && top_menu_gridview.getVisibility() != View.VISIBLE) {
            Animations.showView(getActivity(), top_menu_gridview, R.anim.slide_in_from_top);
            top_menu_gridview.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
            top_menu_gridview.setVisibility(View.VISIBLE);

            if (autohide)
                hideTopMenuAfterSeconds(Constants.HIDE_SECONDS, "showTopMenu");

            if (fragment_top_menu_epg != null) {
                fragment_top_menu_epg.new PopulateEPGAsync().execute();
            }
            backHandlerInterface.setSelectedFragment(this);
            Logger.log("top_menu_gridview requestFocus() " + top_menu_gridview.requestFocus());
            top_menu_gridview.setFocusable(true);
            top_menu_gridview.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Cancels any pending hide, then posts a new one on a fresh Handler bound to the calling
     * thread's Looper. hideSeconds goes straight to postDelayed, which reads it as milliseconds;
     * from only appears in logs.
     */
    public void hideTopMenuAfterSeconds(int hideSeconds, String from) {
        Logger.log("hideTopMenu2212222uAfterSeconds " + from);
        if (hideTopMenuHandler != null) {
            hideTopMenuHandler.removeCallbacksAndMessages(null);
        }
        hideTopMenuHandler = new Handler();
        hideTopMenuHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTopMenu("after " + from);
            }
        }, hideSeconds);
    }

    /**
     * Returns true whenever the grid was visible, even if the activity's hideTopMenu() returned
     * false and the grid stayed shown. The pending timer is not cancelled here.
     */
    public boolean hideTopMenu(String from) {
        Logger.log("hideTopMenu2212222 " + from);
        if (top_menu_gridview != null && top_menu_gridview.getVisibility() == View.VISIBLE) {
            if (hideTopMenuInterface.hideTopMenu()) {
                Animations.hideView(getActivity(), top_menu_gridview, R.anim.slide_out_to_top);
                backHandlerInterface.setSelectedFragment(null);
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels the pending auto-hide but keeps the Handler, so the key listener keeps restarting
     * the timer afterwards.
     */
    public void stopHidingTimer() {
        if (hideTopMenuHandler != null) {
            Logger.log("stopHidingTimer hideTopMenuHandler ");
            hideTopMenuHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        Logger.log("onBackPressed TOP ");
        return false;
    }

    @Override
    public void onDestroy() {
        // Clears pending hides so no Runnable calls hideTopMenu after the fragment is destroyed.
        if (hideTopMenuHandler != null)
            hideTopMenuHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Implemented by the host activity; its boolean result decides whether hideTopMenu animates
     * the grid out.
     */
    public interface HideTopMenuInterface {
        boolean hideTopMenu();
    }

    public interface OnMenuItemClickListener {
        void OnMenuItemClick(Setting setting);
    }
}
