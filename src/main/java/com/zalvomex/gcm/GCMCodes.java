package com.zalvomex.gcm;

/**
 * Push codes arrive as strings under the "code" key and are matched with String.equals, so each
 * value must equal what the server sends exactly. The leading digit groups them: 2 added, 3
 * updated, 4 removed, 5 play, 6 refresh or control.
 */
public class GCMCodes {

    /**
     * Shows a system notification even when no user is logged in.
     */
    public static final String TEXT_MESSAGE_100 = "100";
    /**
     * The following are the events to trigger to refresh different contents in the app. This codes come with the
     * key-value pair code-data. The data is a json with a lot of data for each specific event.
     */

    public static final String ADDED_CHANNEL_FOR_LOCAL_USER_201 = "201"; //when a channel is added to a local user
    public static final String CREATED_USER_VIDEO_202 = "202"; //when a user video is created
    public static final String PURCHASE_VOD_203 = "203"; //for vod
    public static final String ADDED_LOCKED_CHANNEL_205 = "205"; //for the case the server updates locked channels

    public static final String UPDATED_USER_VIDEO_301 = "301"; //when a user video is updated

    public static final String REMOVED_CHANNEL_FOR_LOCAL_USER_401 = "401"; //when a channel added to a local user is removed
    public static final String DELETED_USER_VIDEO_402 = "402"; //when a personal video is removed
    /**
     * Handled together with channel codes 201 and 401 by reloading the local users.
     */
    public static final String REMOVED_LOCKED_CHANNEL_404 = "404";

    public static final String PLAY_CHANNEL_500 = "500"; //starts the player for a live channel.
    public static final String PLAY_USERVIDEO_501 = "501"; //starts the player for a user video
    public static final String PLAY_VOD_502 = "502"; //starts the player for a purchased vod.
    public static final String PLAY_TV_PROGRAM_503 = "503"; //for Catchup. starts the player for a program tvProgramId
    public static final String PLAY_VOD_TRAILER_504 = "504"; //starts the player for a vod trailer

    public static final String REFRESH_CHANNELS_600 = "600"; //to refresh all channels (local and region).
    public static final String REFRESH_VODS_601 = "601" ; //to refresh all vods
    public static final String REFRESH_RADIOS_602 = "602"; //to refresh all radios.
    public static final String REFRESH_EPG_603 =  "603"; //for reseller. to refresh, download and install the whole epg
    public static final String REFRESH_RESELLER_604 = "604"; //for reseller to refresh getReseller(), getResellerPackagePlans(), getResellerSingleVodsPackagePlans(), getSettingsForReseller(), getHelpsForReseller()
    public static final String REFRESH_MY_VIDEOS_605 = "605"; //to refresh getUserVideos(), getAvailableRecordingSeconds()
    public static final String REFRESH_REMINDERS_606 = "606"; //to refresh getAllReminders()
    public static final String REFRESH_LOCAL_USERS_607 = "607"; //for local viewers to refresh getLocalUsers()
    public static final String REFRESH_USER_DEVICES_608 = "608"; //for user devices. getUserDevices()
    public static final String REFRESH_USER_609 = "609"; //total refresh. getEverythingForUser()
    public static final String LOGOUT_USER_610 = "610"; //to tell the user he should exit to the login page.
    public static final String REFRESH_USER_SERVICES_611 = "611"; //to refresh getUserServices(-1, this); getChannelsForUser(-1, this, false); getRadiosForUser(-1, this); getAvailableRecordingSeconds(-1, this, false);
    public static final String CREATE_USER_DEVICE_620 = "620"; //to refresh getUserDevices()
    public static final String STOP_PLAYER_621 = "621";

    /**
     * An int, unlike the push codes above, so it is never matched against an incoming code.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
