/*
 * Programme guide entry with timing, descriptive text, cast, status, media links, category,
 * channel, and reminder and video-store flags. Each of the three constructors fills a different
 * subset of fields. Every field a constructor skips keeps its default of null, 0 or false, and
 * isCurentProgram starts as false rather than null.
 */
package com.zalvomex.domain.content;

public class TvProgram {

    public String programId;
    public String title;
    public String description;
    public long startDateTime;
    public long endDateTime;
    public int duration;
    public String language;
    public String programImagePath;
    public String seriesId;
    public String castDirector;
    public String castActors;
    public String status;
    public long vodSize;
    /**
     * The Boolean wrappers isCustomProgram, isInVideoStore and isInReminder stay null unless a
     * constructor or a caller sets them.
     */
    public Boolean isCustomProgram;
    public Boolean isCurentProgram = false;
    public String recordingName;
    public String streamingLink;

    public Boolean isInVideoStore;
    public Category category;
    public Channel channel;
    public Boolean isInReminder;

    /**
     * Sets only the start time; the id, the title and the channel stay null.
     */
    public TvProgram(long startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * The flags arrive as ints: exactly 1 gives true, and any other value, such as 0, 2 or -1,
     * gives false. In this constructor isInReminder comes before isInVideoStore.
     */
    public TvProgram(String programId, String title, long startDateTime, long endDateTime, int isInReminder, int isInVideoStore) {
        this.programId = programId;
        this.title = title;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.isInReminder = isInReminder == 1;
        this.isInVideoStore = isInVideoStore == 1;
    }

    /**
     * Takes the flags in the opposite order to the other constructor, isInVideoStore then
     * isInReminder, and also sets the channel. Passing them in the wrong order swaps the two flags
     * without any error.
     */
    public TvProgram(String programId, String title, long startDateTime, long endDateTime, Channel channel, int isInVideoStore, int isInReminder) {
        this.programId = programId;
        this.title = title;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.channel = channel;
        this.isInVideoStore = isInVideoStore == 1;
        this.isInReminder = isInReminder == 1;
    }


    @Override
    public String toString() {
        return "TvProgram{" +
                "programId='" + programId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", duration=" + duration +
                ", language='" + language + '\'' +
                ", programImagePath='" + programImagePath + '\'' +
                ", seriesId='" + seriesId + '\'' +
                ", castDirector='" + castDirector + '\'' +
                ", castActors='" + castActors + '\'' +
                ", status='" + status + '\'' +
                ", vodSize=" + vodSize +
                ", isCustomProgram=" + isCustomProgram +
                ", isCurentProgram=" + isCurentProgram +
                ", recordingName='" + recordingName + '\'' +
                ", streamingLink='" + streamingLink + '\'' +
                ", isInVideoStore=" + isInVideoStore +
                ", category=" + category +
                ", channel=" + channel +
                ", isInReminder=" + isInReminder +
                '}';
    }
}
