/*
 * Shows radio stations in a grid panel that slides down from the top and hides itself on a timer.
 * Picking a station closes the panel and the submenu and passes the Radio to the host activity.
 * Stations are loaded once in init, and the activity must implement the four interfaces cast
 * there. Left and right navigation walks the grid as one continuous sequence across row ends and
 * wraps between the first and last station. Channel up/down keys close the panel before the
 * activity changes channel.
 */
package com.zalvomex.fragments;

import android.os.Bundle;
import android.os.Handler;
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

import com.zalvomex.R;
import com.zalvomex.adapter.TopMenuRadiosAdapter;
import com.zalvomex.domain.content.Radio;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class TopMenuRadiosFragment extends BackHandledFragment {

    private List<Radio> radios = new ArrayList<>();
    private TopMenuRadiosAdapter radiosAdapter;
    private GridView radios_gridview;
    /**
     * Null until a timer is started; the touch listener sets it back to null while a finger is
     * down.
     */
    private Handler hideHandler;
    protected BackHandlerInterface backHandlerInterface;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;
    private AutoHideSubmenu autoHideSubmenu;

    /**
     * The view that show and hide animate; it is null until onCreateView runs.
     */
    LinearLayout radios_gridview_wrapper;
    private OnRadioClickListener onRadioClickListener;

    public static TopMenuRadiosFragment newInstance() {
        return new TopMenuRadiosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        radiosAdapter = new TopMenuRadiosAdapter(getActivity());
        radiosAdapter.addAll(SharedPreferencesHelper.getRadios());
        backHandlerInterface = (BackHandlerInterface) getActivity();
        onRadioClickListener = (OnRadioClickListener) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_menu_radios, container, false);
        initViews(view);
        radios_gridview.setAdapter(radiosAdapter);
        radios_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Radio is read before hide and autoHideSubMenu run, then handed to the
                // activity.
                Radio radio = (Radio) parent.getItemAtPosition(position);
                hide();
                autoHideSubmenu.autoHideSubMenu();
                onRadioClickListener.onRadioClickListener(radio);
            }
        });
        setUpListener();
        return view;
    }

    private void initViews(View view) {
        radios_gridview_wrapper = (LinearLayout) view.findViewById(R.id.radios_gridview_wrapper);
        radios_gridview = (GridView) view.findViewById(R.id.radios_gridview);
        backHandlerInterface = (BackHandlerInterface) getActivity();
    }

    private void setUpListener() {
        radios_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_UP restarts the timer. Any other action cancels it and drops the Handler,
                // keeping the panel open while a finger is on the grid.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                else if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler = null;
                }
                return false;
            }
        });
        radios_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Only key-down events restart the timer here.
                    hideAfterSeconds(Constants.HIDE_SECONDS);

                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // RIGHT on the last station wraps to the first. Otherwise, at the end of a
                        // row it moves to the next row's first cell: with 4 columns, position 3
                        // gives (3 + 1) % 4 == 0, so selection goes to 4.
                        if (radios_gridview.getSelectedItemPosition() + 1 == radios_gridview.getCount()) {
                            radios_gridview.setSelection(0);
                            return true;
                        } else if ((radios_gridview.getSelectedItemPosition() + 1) % radios_gridview.getNumColumns() == 0) {
                            radios_gridview.setSelection(radios_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // LEFT on the first station wraps to the last. At the start of any other
                        // row it moves to the end of the previous row: with 4 columns, position 4
                        // gives 4 % 4 == 0, so selection goes to 3.
                        if (radios_gridview.getSelectedItemPosition() == 0) {
                            radios_gridview.setSelection(radios_gridview.getCount() - 1);
                            return true;
                        } else if ((radios_gridview.getSelectedItemPosition()) % radios_gridview.getNumColumns() == 0) {
                            radios_gridview.setSelection(radios_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN on the last station wraps to position 0.
                        if (radios_gridview.getSelectedItemPosition() + 1 == radios_gridview.getCount()) {
                            radios_gridview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        // Channel keys close the panel and submenu, then ask the activity to
                        // change channel (true for up, false for down). They return false so the
                        // event still propagates.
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

    public boolean show() {
        // An adapter holding no stations keeps the panel hidden, so show returns false when the
        // list is empty.
        if ((radiosAdapter == null || radiosAdapter.getCount() != 0) && radios_gridview_wrapper != null && radios_gridview_wrapper.getVisibility() != View.VISIBLE) {
            Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
            radios_gridview_wrapper.setAnimation(slideIn);
            radios_gridview_wrapper.setVisibility(View.VISIBLE);
            hideAfterSeconds(Constants.HIDE_SECONDS);
            backHandlerInterface.setSelectedFragment(TopMenuRadiosFragment.this);
            // Focus is requested once right away, inside this log message, and again when the
            // slide-in ends, through the listener attached to the same Animation.
            Logger.log("radios_gridview.requestFocus " + radios_gridview.requestFocus());

            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    radios_gridview.requestFocus();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });


            // Returns true only when it revealed the panel.
            return true;
        }
        return false;
    }


    /**
     * Cancels the pending hide and posts a new one on a fresh Handler; hideSeconds goes straight
     * to postDelayed, which reads it as milliseconds.
     */
    public void hideAfterSeconds(int hideSeconds) {
        // hide menu after seconds
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);

        hideHandler = new Handler();
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
                // The submenu is hidden even when hide() found the panel already gone.
                autoHideSubmenu.autoHideSubMenu();

            }
        }, hideSeconds);
    }

    public boolean hide() {
        if (radios_gridview_wrapper != null && radios_gridview_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(getActivity(), radios_gridview_wrapper, R.anim.slide_out_to_top);
            // Back-press selection passes to a newly constructed TopMenuFragment rather than an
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
        // Returns false, so back presses are never consumed here.
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancels pending hides so no Runnable runs after the fragment is destroyed.
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Implemented by the host activity, which receives the Radio chosen in the grid.
     */
    public interface OnRadioClickListener {
        void onRadioClickListener(Radio radio);
    }
}
