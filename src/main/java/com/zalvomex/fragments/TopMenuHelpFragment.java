/*
 * Shows help entries in a panel that slides down from the top and hides itself on a timer. When it
 * closes, back-press selection returns to a top-menu fragment. init loads the entries and appends
 * the app's version name to entries of type "3". The host activity must implement the three
 * interfaces cast there. Touches and key presses restart the timer, and channel up/down keys close
 * the panel before the activity changes channel.
 */
package com.zalvomex.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalvomex.R;
import com.zalvomex.adapter.TopMenuHelpAdapter;
import com.zalvomex.domain.reseller.Help;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class TopMenuHelpFragment extends BackHandledFragment {

    private List<Help> helps = new ArrayList<>();
    private TopMenuHelpAdapter topMenuHelpAdapter;
    private ListView help_listview;
    /**
     * Null until a timer is started; the touch listener also sets it back to null while a finger
     * is down.
     */
    private Handler hideHandler;
    protected BackHandlerInterface backHandlerInterface;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    private LinearLayout help_listview_wrapper;
    private AutoHideSubmenu autoHideSubmenu;

    public static TopMenuHelpFragment newInstance() {
        return new TopMenuHelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        topMenuHelpAdapter = new TopMenuHelpAdapter(getActivity());
        List<Help> helps = SharedPreferencesHelper.getHelps();

        if (helps != null) {
            for (Help help : helps) {
                if (help.type != null) {
                    // Entries of type "3" get a space and the installed package's versionName
                    // appended to their answer. Other entries, and those with a null type, pass
                    // through unchanged.
                    if (help.type.equals("3")) { // version
                        PackageInfo pInfo = null;
                        try {
                            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        help.answer = help.answer + " " + pInfo.versionName;
                    }
                }
            }
            // When getHelps returns null, the adapter stays empty.
            topMenuHelpAdapter.addAll(helps);
        }
        backHandlerInterface = (BackHandlerInterface) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_menu_help, container, false);
        initViews(view);
        help_listview.setAdapter(topMenuHelpAdapter);
        setUpListener();
        return view;
    }

    private void initViews(View view) {
        help_listview = (ListView) view.findViewById(R.id.help_listview);
        help_listview_wrapper = (LinearLayout) view.findViewById(R.id.help_listview_wrapper);
        backHandlerInterface = (BackHandlerInterface) getActivity();
    }

    private void setUpListener() {

        help_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_UP restarts the timer. Every other action cancels it and drops the
                // Handler, so the panel stays open while a finger is on the list.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    hideHelpAfterSeconds(Constants.HIDE_SECONDS);
                else if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler = null;
                }
                return false;
            }
        });

        help_listview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Runs for both key-down and key-up events, so each key press restarts the timer
                // twice.
                hideHelpAfterSeconds(Constants.HIDE_SECONDS);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN on the last row wraps to the top. With 4 entries, position 3 gives
                        // 3 + 1 == 4, so selection jumps to 0.
                        if (help_listview.getSelectedItemPosition() + 1 == help_listview.getCount()) {
                            help_listview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // LEFT and RIGHT are consumed so focus cannot leave the list sideways.
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // Channel keys close the panel and the submenu before the activity changes
                        // channel. They return false so the event still propagates.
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

    /**
     * Returns true only when it actually revealed the panel. It then starts the hide timer and
     * makes this fragment the target for back presses.
     */
    public boolean show() {
        if (help_listview_wrapper != null && help_listview_wrapper.getVisibility() != View.VISIBLE) {
            help_listview_wrapper.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
            help_listview_wrapper.setVisibility(View.VISIBLE);
            hideHelpAfterSeconds(Constants.HIDE_SECONDS);
            backHandlerInterface.setSelectedFragment(TopMenuHelpFragment.this);
            help_listview.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Cancels any pending hide and posts a new one; hideSeconds goes straight to postDelayed,
     * which reads it as milliseconds. When it fires, the submenu is hidden as well, even if the
     * panel was already gone.
     */
    public void hideHelpAfterSeconds(int hideSeconds) {
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);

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
        if (help_listview_wrapper != null && help_listview_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(getActivity(), help_listview_wrapper, R.anim.slide_out_to_top);
            // Back-press selection passes to a newly constructed TopMenuFragment, not to an
            // existing instance.
            backHandlerInterface.setSelectedFragment(new TopMenuFragment());
            if (hideHandler != null)
                hideHandler.removeCallbacksAndMessages(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        Logger.log("onBackPressed LEFTMENU ");
        // Returns false, so the back press is never consumed here.
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancels pending hides so the Runnable never runs against a destroyed fragment.
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
