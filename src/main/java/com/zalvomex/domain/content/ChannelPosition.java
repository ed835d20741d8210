/*
 * Pairs a channel id with an integer position; the constructor sets both, they stay public and
 * mutable, and toString prints both.
 */
package com.zalvomex.domain.content;

public class ChannelPosition {

    public String channelId;
    public int position;

    public ChannelPosition(String channelId, int position) {
        this.channelId = channelId;
        this.position = position;
    }

    @Override
    public String toString() {
        return "ChannelPosition{" +
                "channelId='" + channelId + '\'' +
                ", position=" + position +
                '}';
    }
}
