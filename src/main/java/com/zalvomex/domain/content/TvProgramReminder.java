/*
 * Reminder for a TV programme, tied to a local user setting, with an expiry time and display
 * details such as the programme name, description, channel logo and image. The constructor sets
 * only the programme id, the expiry and the user setting id. The id, timestamp, status, colour and
 * display fields stay null or 0 until assigned.
 */
package com.zalvomex.domain.content;

public class TvProgramReminder {

    public long tvProgramReminderId;
    public long timestamp;
    public String status;

    public String tvProgramId;

    public long localUserSettingId;
    public String localUserColor;

    public long expireDateTime;

    public String tvProgramDescription;
    public String channelLogoPath;
    public String channelImage;
    public String tvProgramName;
    public String channelId;

    public TvProgramReminder(String tvProgramId, long expireDateTime, long localUserSettingId) {
        this.tvProgramId = tvProgramId;
        this.expireDateTime = expireDateTime;
        this.localUserSettingId = localUserSettingId;
    }

    /**
     * Prints every field, including those the constructor does not set.
     */
    @Override
    public String toString() {
        return "TvProgramReminder{" +
                "tvProgramReminderId=" + tvProgramReminderId +
                ", timestamp=" + timestamp +
                ", status='" + status + '\'' +
                ", tvProgramId='" + tvProgramId + '\'' +
                ", localUserSettingId=" + localUserSettingId +
                ", expireDateTime=" + expireDateTime +
                ", tvProgramDescription='" + tvProgramDescription + '\'' +
                ", channelLogoPath='" + channelLogoPath + '\'' +
                ", channelId='" + channelId + '\'' +
                ", tvProgramName='" + tvProgramName + '\'' +
                ", localUserColor='" + localUserColor + '\'' +
                ", channelImage='" + channelImage + '\'' +
                '}';
    }
}
