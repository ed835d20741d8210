/*
 * Row data that combines a channel, its logo path and a programme with flags for image, header,
 * recording and reminder display. The single constructor supplies every value.
 */
package com.zalvomex.domain.content;

public class EpgSmallItemModel {


    /**
     * This is the only final field, so the row cannot be pointed at another channel, but the
     * channel's own public fields can still change.
     */
    public final Channel channel;
    public String channelLogoPath;
    public TvProgram program;
    public boolean isImageItem;
    public boolean isHeader;
    public boolean forRecording;
    public boolean inReminder;
    public String headerText;

    public EpgSmallItemModel(Channel channel, String channelLogoPath, TvProgram program, boolean isImageItem, boolean isHeader, boolean forRecording, boolean inReminder, String headerText) {
        this.channel = channel;
        this.channelLogoPath = channelLogoPath;
        this.program = program;
        this.isImageItem = isImageItem;
        this.isHeader = isHeader;
        this.forRecording = forRecording;
        this.inReminder = inReminder;
        this.headerText = headerText;
    }

    /**
     * Nests the full Channel and TvProgram strings. TvProgram's output includes its channel again,
     * so the channel dump can appear twice in one row's text.
     */
    @Override
    public String toString() {
        return "EpgSmallItemModel{" +
                "channel=" + channel +
                ", channelLogoPath='" + channelLogoPath + '\'' +
                ", program=" + program +
                ", isImageItem=" + isImageItem +
                ", isHeader=" + isHeader +
                ", forRecording=" + forRecording +
                ", inReminder=" + inReminder +
                ", headerText='" + headerText + '\'' +
                '}';
    }
}
