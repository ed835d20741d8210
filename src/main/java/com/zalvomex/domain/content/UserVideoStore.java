/*
 * Saved programme details for a user video: programme id, title, description, start and end times,
 * duration, series id, and the channel id and logo location.
 */
package com.zalvomex.domain.content;

public class UserVideoStore {

    public String programId;
    public String title;
    public String description;
    /**
     * Start and end are Long wrappers and can be null, for example after the no-argument
     * constructor, which leaves every field null or 0.
     */
    public Long startDateTime;
    public Long endDateTime;
    public int duration;
    public String seriesId;
    public String channelId;
    public String channelLogoLocation;


    public UserVideoStore() {
    }

    public UserVideoStore(String programId, String title, String description, Long startDateTime, Long endDateTime, int duration, String seriesId, String channelId, String channelLogoLocation) {
        this.programId = programId;
        this.title = title;
        this.description = description;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.duration = duration;
        this.seriesId = seriesId;
        this.channelId = channelId;
        this.channelLogoLocation = channelLogoLocation;
    }

}
