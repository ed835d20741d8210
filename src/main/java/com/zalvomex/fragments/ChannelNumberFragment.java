/*
 * Shows a channel-number overlay and turns digits typed by the user into a channel switch.
 * appendChannelNumber builds the number in channel_number_position and restarts a 2000 ms Timer on
 * each digit; when it fires, the task moves to the UI thread, looks up the channel at that
 * position, asks the host activity to switch and hides the overlay. hideAfterSeconds schedules
 * hide() through a Handler, and onDestroy cancels whatever is pending. The host activity must
 * implement both BackHandlerInterface and ChangeChannelListener.
 */
package com.zalvomex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the fragment responsible for indication of channel selection.
 */
public class ChannelNumberFragment extends BackHandledFragment {
    
    private ChangeChannelListener changeChannelListener;
    protected BackHandlerInterface backHandlerInterface;
    private LinearLayout channel_number_wrapper;
    private TextView channel_number_position;
    private TextView channel_number_name;
    /**
     * These hold the most recently scheduled jobs; old ones are cancelled before a reference is
     * replaced, because an unreferenced Timer would still fire.
     */
    private Handler hideChannelsHandler;
    private Timer changeChannelNumberTimer;
    private Timer hideChannelNumberTimer;
    
    public static ChannelNumberFragment newInstance() {
        return new ChannelNumberFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners are bound before super.onCreate, once the fragment is attached; a host
        // activity missing either interface fails here with ClassCastException.
        init();
        super.onCreate(savedInstanceState);
    }
    
    private void init() {
        backHandlerInterface = (BackHandlerInterface) getActivity();
        changeChannelListener = (ChangeChannelListener) getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_number, container, false);
        initViews(view);
        return view;
    }
    
    private void initViews(View view) {
        channel_number_position = (TextView) view.findViewById(R.id.channel_number_position);
        channel_number_name = (TextView) view.findViewById(R.id.channel_number_name);
        channel_number_wrapper = (LinearLayout) view.findViewById(R.id.channel_number_wrapper);
    }
    
    public void populate(String channelName, int channelPosition) {
        channel_number_position.setText(String.valueOf(channelPosition));
        channel_number_name.setText(". " + channelName);
    }
    
    public void appendChannelNumber(int number) {
        Logger.log("appendChannelNumber");
        // The empty check runs first so Integer.valueOf never gets an empty string; after that,
        // digits are accepted only while the shown number is below 100, so 1, 12 and 123 can be
        // built, but a fourth digit is ignored because 123 is not below 100.
        if (channel_number_position.getText().toString().equals("") || Integer.valueOf(channel_number_position.getText().toString()) < 100) {
            // Cancelling both timers makes each new digit restart the countdown, so an earlier,
            // shorter number cannot switch channels.
            if (changeChannelNumberTimer != null) {
                changeChannelNumberTimer.cancel();
            }
            if (hideChannelNumberTimer != null) {
                hideChannelNumberTimer.cancel();
            }
            
            // A visible overlay means a number is in progress, so the digit is appended; otherwise
            // the digit starts a new number and the overlay slides in.
            if (channel_number_wrapper.getVisibility() == View.VISIBLE) {
                String stringNumber = channel_number_position.getText().toString();
                stringNumber += String.valueOf(number);
                channel_number_position.setText(stringNumber);
            } else {
                channel_number_position.setText(String.valueOf(number));
                channel_number_wrapper.setVisibility(View.VISIBLE);
                Animations.showView(getActivity(), channel_number_wrapper, R.anim.slide_in_from_left);
            }
            
            // The parsed value drops leading zeros, so typing 0 then 5 shows 05 but switches to
            // position 5.
            changeChannelAfterSeconds(Integer.valueOf(channel_number_position.getText().toString()), 2000);
        }
    }
    
    /**
     * It changes channel after x seconds.
     *
     * @param position channel position to switch to
     * @param speedInMiliseconds delay in milliseconds
     */
    private void changeChannelAfterSeconds(final int position, int speedInMiliseconds) {
        Logger.log("changeChannelAfterSeconds");
        // Timer runs its task on a background thread, so the work is posted to the UI thread where
        // views and the listener may be touched; position is fixed when the task is scheduled.
        changeChannelNumberTimer = new Timer();
        changeChannelNumberTimer.schedule(new TimerTask() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Channel channel = SharedPreferencesHelper.getChannelByPosition(position);
                        // The overlay is hidden whether or not a channel exists at that position,
                        // so an unknown number simply disappears.
                        if (channel != null) {
                            changeChannelListener.changeChannel(channel);
                            hide();
                        } else {
                            hide();
                        }
                    }
                });
            }
        }, speedInMiliseconds);
    }
    
    /**
     * It hides channel number after x seconds.
     *
     * @param speedInMiliseconds delay in milliseconds
     */
    private void hideChannelNumberAfterSeconds(int speedInMiliseconds) {
        Logger.log("hideChannelNumberAfterSeconds");
        hideChannelNumberTimer = new Timer();
        hideChannelNumberTimer.schedule(new TimerTask() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (channel_number_wrapper != null && channel_number_wrapper.getVisibility() == View.VISIBLE) {
                            channel_number_wrapper.setVisibility(View.GONE);
                            Animations.hideView(getActivity(), channel_number_wrapper, R.anim.slide_out_to_left);
                        }
                    }
                });
            }
        }, speedInMiliseconds);
    }
    
    /**
     * It hides after x seconds.
     */
    public void hideAfterSeconds(int hideSeconds) {
        // Removing earlier callbacks keeps only the newest hide pending; postDelayed reads the
        // value in milliseconds, and new Handler() binds to the calling thread's Looper, so this
        // must be called from a thread that has one, such as the UI thread.
        if (hideChannelsHandler != null) {
            hideChannelsHandler.removeCallbacksAndMessages(null);
        }
        hideChannelsHandler = new Handler();
        hideChannelsHandler.postDelayed(new Runnable() {
            public void run() {
                hide();
            }
        }, hideSeconds);
    }
    
    /**
     * Hides the fragment.
     *
     * @return true if the channel number was visible and got hidden
     */
    public boolean hide() {
        boolean hidden = false;
        // Does nothing and returns false when the views are not created yet or the overlay is not
        // visible.
        if (channel_number_wrapper != null && channel_number_wrapper.getVisibility() == View.VISIBLE) {
            Animations.hideView(getActivity(), channel_number_wrapper, R.anim.slide_out_to_left);
            
            
            hidden = true;
            
            backHandlerInterface.setSelectedFragment(null);
            
            // Clearing the position lets the next appendChannelNumber start from empty and pass
            // its empty-text check.
            channel_number_position.setText("");
            channel_number_name.setText("");
        }
        
        return hidden;
    }
    
    /**
     * On back pressed action implementation.
     *
     * @return always false
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    @Override
    public void onDestroy() {
        // Pending hide callbacks and timers are removed so they cannot run after the fragment is
        // destroyed.
        if (hideChannelsHandler != null) {
            hideChannelsHandler.removeCallbacksAndMessages(null);
        }
        if (changeChannelNumberTimer != null) {
            changeChannelNumberTimer.cancel();
        }
        if (hideChannelNumberTimer != null) {
            hideChannelNumberTimer.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * It listens for channel change triggering events.
     */
    public interface ChangeChannelListener {
        /**
         * Called on the UI thread with the channel found at the typed position.
         */
        public void changeChannel(Channel channel);
    }
}
