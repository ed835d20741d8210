/*
 * Data record for a live channel: identity, position, display names, logo, feature flags such as
 * HD, recording, time shift and subtitles, three durations, and its categories. The full
 * constructor sets everything except categories and isFavorite, which stay null and false until
 * assigned directly. The short constructor sets only the id and the names. toString prints every
 * field, including the category list.
 */
package com.zalvomex.domain.content;

import java.util.List;

public class Channel {

    public String channelId;
    public int channelPosition;
    public String channelName;
    public String description;
    public String channelType;
    public String logoLocation;
    public boolean isAdult;
    public boolean recordingAvailability;
    public boolean isHD;
    public boolean timeShiftAvailability;
    public boolean timeshiftWithImages;
    public long chunkDuration;
    public long dvrDuration;
    public long recordingArchiveHours;
    public int audioChannels;
    public boolean hasSubtitles;
    public boolean hasTeletext;
    public boolean isActive;
    public int subtitleType;
    public boolean userCanRecord;

    /**
     * Neither constructor sets this, so it is null unless assigned after construction.
     */
    public List<CategoryDTO> categories;

    public String channelNameInCyrillic;
    /**
     * Not a constructor argument, so it starts as false.
     */
    public boolean isFavorite;



    /**
     * Takes every field except categories and isFavorite, in declaration order with
     * channelNameInCyrillic last. Many booleans of the same type sit in a row, so swapped
     * arguments still compile; keep call sites in the listed order.
     */
    public Channel(String channelId, int channelPosition, String channelName, String description, String channelType, String logoLocation, boolean isAdult, boolean recordingAvailability, boolean isHD, boolean timeShiftAvailability, boolean timeshiftWithImages, long chunkDuration, long dvrDuration, long recordingArchiveHours, int audioChannels, boolean hasSubtitles, boolean hasTeletext, boolean isActive, int subtitleType, boolean userCanRecord, String channelNameInCyrillic) {
        this.channelId = channelId;
        this.channelPosition = channelPosition;
        this.channelName = channelName;
        this.description = description;
        this.channelType = channelType;
        this.logoLocation = logoLocation;
        this.isAdult = isAdult;
        this.recordingAvailability = recordingAvailability;
        this.isHD = isHD;
        this.timeShiftAvailability = timeShiftAvailability;
        this.timeshiftWithImages = timeshiftWithImages;
        this.chunkDuration = chunkDuration;
        this.dvrDuration = dvrDuration;
        this.recordingArchiveHours = recordingArchiveHours;
        this.audioChannels = audioChannels;
        this.hasSubtitles = hasSubtitles;
        this.hasTeletext = hasTeletext;
        this.isActive = isActive;
        this.subtitleType = subtitleType;
        this.userCanRecord = userCanRecord;
        this.channelNameInCyrillic = channelNameInCyrillic;
    }


    /**
     * Copies channelName into channelNameInCyrillic, so both name fields hold the same value. All
     * flags stay false, the numbers stay 0 and categories stays null.
     */
    public Channel(String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelNameInCyrillic = channelName;
    }

    /**
     * Prints categories through the list's own toString, so the output grows with the number of
     * categories.
     */
    @Override
    public String toString() {
        return "Channel{" +
                "channelId='" + channelId + '\'' +
                ", channelPosition=" + channelPosition +
                ", channelName='" + channelName + '\'' +
                ", description='" + description + '\'' +
                ", channelType='" + channelType + '\'' +
                ", logoLocation='" + logoLocation + '\'' +
                ", isAdult=" + isAdult +
                ", recordingAvailability=" + recordingAvailability +
                ", isHD=" + isHD +
                ", timeShiftAvailability=" + timeShiftAvailability +
                ", timeshiftWithImages=" + timeshiftWithImages +
                ", chunkDuration=" + chunkDuration +
                ", dvrDuration=" + dvrDuration +
                ", recordingArchiveHours=" + recordingArchiveHours +
                ", audioChannels=" + audioChannels +
                ", hasSubtitles=" + hasSubtitles +
                ", hasTeletext=" + hasTeletext +
                ", isActive=" + isActive +
                ", subtitleType=" + subtitleType +
                ", userCanRecord=" + userCanRecord +
                ", categories=" + categories +
                ", channelNameInCyrillic='" + channelNameInCyrillic + '\'' +
                ", isFavorite=" + isFavorite +
                '}';
    }
}
