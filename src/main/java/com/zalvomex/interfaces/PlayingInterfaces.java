/*
 * Groups two single-method listeners: one carries the chosen Channel, the other only a direction
 * flag, so the implementer picks the neighbouring channel itself.
 */
package com.zalvomex.interfaces;

import com.zalvomex.domain.content.Channel;

/**
 * Playback callbacks that the fragments call on the activity.
 */
public interface PlayingInterfaces {

    interface OnChannelClickListener {
        void OnChannelClick(Channel channel);
    }

    /**
     * isPlus is true for the next channel, false for the previous one.
     */
    interface OnChanelPlusMinusClickListener {
        void onChanelPlusMinusClickListener(boolean isPlus);
    }
}
