/*
 * Gathers the shared literal values the app compares against: setting keys, server, user, payment
 * and device kinds, notification intent keys, timeshift speeds, swipe thresholds and hide delays.
 * Every field is static and read through the class name, and the class keeps no instance state.
 * The only code that runs is the static block, which fills USER_COLORS once when the class is
 * first initialized. Several names share one string value, so equals() cannot tell them apart and
 * their meaning comes from where they are used.
 */
package com.zalvomex.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    public static final String TAG = "OTT";
    public static final String DATABASE_NAME = "OTT_EPG.db";

    /**
     * These ids are strings, so they match by equals() and not by numeric comparison; MY_VIDEOS_ID
     * further down is the int -3 and cannot be compared with them directly.
     */
    public static final String ALL_ID = "-1";
    public static final String AVAILABLE_ID = "-2";

    //connection types
    public static final String CONNECTION_NO_NETWORK = "noNetwork";
    public static final String CONNECTION_LAN = "LAN";
    public static final String CONNECTION_WIFI = "Wi-Fi";
    public static final String CONNECTION_3G = "3G";

    public static final String ANDROID = "android";

    //servers settings
    public static final String SERVER_TYPE_LOADBALANCER = "loadbalancer";
    public static final String SERVER_TYPE_CORE = "core";

    //User TYPE
    public static final String USERTYPE_SUBSCRIBER = "Subscriber";
    public static final String USERTYPE_NOT_SUBSCRIBER = "Not_Subscriber";

    //country codes
    public static final String COUNTRY_CODE_MACEDONIA = "MK";
    public static final String COUNTRY_CODE_EN = "EN";
    public static final String COUNTRY_CODE_SERBIA = "RS";
    public static final String COUNTRY_CODE_BULGARIA = "BG";
    public static final String COUNTRY_CODE_RUSSIA = "RU";

    public static final String CURRENCY_USD = "USD";
    public static final String CURRENCY_MKD = "MKD";

    public static final String PAYMENT_TYPE_ONETIME = "onetime";
    public static final String PAYMENT_GATEWAY_STRIPE = "stripe";
    public static final String PAYMENT_GATEWAY_NEOTEL_PRIPAID = "neotel_pripaid";

    public static final String PLAN_TYPE_BASIC = "basic";

    // left menu
    public static final String CATEGORY_ORIGIN_LEFT_MENU = "channel";
    /**
     * CATEGORY_ORIGIN_VOD, SETTINGS_VOD and VOD all hold "vod", so a string equal to one of them
     * equals the other two as well.
     */
    public static final String CATEGORY_ORIGIN_VOD = "vod";

    public static final String CATEGORY_ORIGIN_VIDEOS = "video";




    public static final String SUBS_DAY = "day";
    public static final String SUBS_WEEK = "week";
    public static final String SUBS_MONTH = "month";
    public static final String SUBS_YEAR = "year";


    //user colors
    public static final String USER_RED = "red";
    public static final String USER_GREEN = "green";
    public static final String USER_YELLOW = "yellow";
    public static final String USER_BLUE = "blue";


    /**
     * The map is final only as a reference, so put and remove still work on it at runtime. Keys
     * are the four USER_* names above and values are "#RRGGBB" colour strings; get() with any
     * other key, such as "purple", returns null, so callers need a fallback.
     */
    public static final Map<String, String> USER_COLORS = new HashMap<>();

    static {
        USER_COLORS.put(USER_RED, "#E42528");
        USER_COLORS.put(USER_GREEN, "#25E442");
        USER_COLORS.put(USER_YELLOW, "#DEE425");
        USER_COLORS.put(USER_BLUE, "#25B1E4");
    }

    //seting keys
    public static final String SETTINGS_PARENT_ID_TOP = "1";
    public static final String SETTINGS_PARENT_ID_SETTINGS = "6";

    public static final String SETTINGS_USER = "user";
    public static final String SETTINGS_WIFI = "wifi";
    public static final String SETTINGS_ETH = "ethernet";
    public static final String SETTINGS_LAUNCHER_PACKAGE = "launcherPackage";
    public static final String SETTINGS_LIVE_TV = "liveTv";
    public static final String SETTINGS_VOD = "vod";
    public static final String SETTINGS_RADIOS = "radios";
    public static final String SETTINGS_EPG = "epg";
    public static final String SETTINGS_MENU_ICON = "menuIcon";
    public static final String SETTINGS_SHORT_REGISTER = "shortRegister";
    public static final String SETTINGS_OPEN_CHANNELS_ON_START = "openChannelsGridOnStart";
    public static final String SETTINGS_DVR = "programList";
    public static final String SETTINGS_REMINDER = "reminder";
    public static final String SETTINGS_DEBUG = "debug";
    public static final String SETTINGS_USER_VIDEOS = "myVideos";
    public static final String SETTINGS_USER_PIN = "userPin";
    /**
     * SETTINGS_LANGUAGES and SETTINGS_LANGUAGE both hold "language", so the two names are
     * interchangeable wherever they are compared.
     */
    public static final String SETTINGS_LANGUAGES = "language";
    public static final String SETTINGS_DATE_TIME = "dateTime";
    public static final String SETTINGS_SOCIAL = "social";
    public static final String SETTINGS_TWITTER = "twitter";
    public static final String SETTINGS_FACEBOOK = "facebook";
    public static final String SETTINGS_CHANNELS_SCREEN = "channelsScreen";
    public static final String SETTINGS_CHANNELS_GRID = "channelsGrid";
    public static final String SETTINGS_DISPLAY = "display";
    public static final String SETTINGS_LANGUAGE = "language";
    public static final String SETTINGS_NETWORK = "network";
    public static final String SETTINGS_SHOP = "shop";
    public static final String SETTINGS_BILL = "bill";
    public static final String SETTINGS_LOCAL_USER = "localUsers";
    public static final String SETTINGS_LOG_OUT = "logOut";
    public static final String SETTINGS_TUTORIAL_FOR_BOXES = "tutorialsForBoxes";
    public static final String SETTINGS_TUTORIAL_FOR_SMALLER_DEVICES = "tutorialsForSmallerDevices";
    public static final String SETTINGS_HELP = "help";

    public static final String SETTINGS_USER_INFO = "userInfo";
    public static final String SETTINGS_USER_DEVICES = "userDevices";
    public static final String SETTINGS_PARENTAL = "parentalControl";
    public static final String SETTINGS_TEAM_VIEWER_SUPPORT = "teamViewerSupport";
    public static final String SETTINGS_WAIT_TO_ENTER = "waitToEnter";
    public static final String SETTINGS_SERVICES = "services";
    public static final String SETTINGS_SETTINGS = "settings";
    //PACKAGES
    public static final String PACKAGE_MBOX_SETTINGS = "com.mbx.settingsmbox";
    public static final String PACKAGE_PLAY_SERVICES = "com.google.android.gms";
    public static final String PACKAGE_TEAM_VIEWER = "com.teamviewer.quicksupport.market";
    public static final String PACKAGE_QOS = "mk.neotel.feit";
    public static final String LAUNCHER_PACKAGE = "com.zalvomex.launcher";

    public static final String TYPE_PACKAGE_VODS = "vods";

    //TVProgram status
    public static final String TVPROGRAM_STATUS_NOT_RECORDED = "0";
    public static final String TVPROGRAM_STATUS_RECORDED = "1";

    //TimeShift
    public static final int TIMESHIFT_FAST_FORWARD_STEP = 5;
    public static final int TIMESHIFT_REWIND_STEP = -5;
    /**
     * Each speed value is 160 divided by its multiplier: x2 gives 160 / 2 = 80, x4 gives 40 and x8
     * gives 20, so a faster playback speed maps to a smaller number here.
     */
    public static final int SPEED_X8 = 20;
    public static final int SPEED_X4 = 40;
    public static final int SPEED_X2 = 80;
    public static final int SPEED_NORMAL = 160;

    //play settings
    public static final String VOD = "vod";
    public static final String LIVE_CHANNEL = "liveChannel";
    public static final String USER_VIDEO = "userVideo";

    public static final int EPG_DVR_TIME_IN_HOURS = 24;

    //device kinds
    public static final String DEVICE_KIND = "DeviceKind";
    public static final String KIND_STB = "STB";
    public static final String KIND_SMARTPHONE = "Smartphone";
    public static final String KIND_TABLET = "Tablet";
    public static final String KIND_ANDROID_SMART_TV = "";
    public static final String KIND_SONY_SMART_TV = "AndroidSmartTV";
    public static final String KIND_SMART_TV = "SmartTV";
    public static final String KIND_STREAM_CHECKER = "StreamChecker";
    public static final String AUTHORIZATION = "authorization";

    public static final int MY_VIDEOS_ID = -3;


    public static final String SYNC = "fromSync";

    //GCM intents
    public static final String GCM_CODE = "gcmCode";
    public static final String INTENT_STARTED_FROM_GCM = "startedFromGCM";
    public static final String INTENT_STARTED_FROM_GCM_TYPE = "startedFromGCMType";
    public static final String INTENT_ID = "intentID";


    /**
     * Each play type begins with "startedFromGCM", the exact value of INTENT_STARTED_FROM_GCM, so
     * a prefix test matches all of them and both intent keys above; only the full string separates
     * them.
     */
    public static final String GCM_PLAY_TYPE_VOD = "startedFromGCMVod";
    public static final String GCM_PLAY_TYPE_VOD_TRAILER = "startedFromGCMVodTrailer";
    public static final String GCM_PLAY_TYPE_TV_PROGRAM = "startedFromGCMVodTvProgram";
    public static final String GCM_PLAY_TYPE_USER_VIDEO = "startedFromGCMVodUserVideo";

    public static final String GCM_PLAY_TYPE_CHANNEL = "startedFromGCMChannel";

    // GCM Message intent keys
    public static final String GCM_MESSAGE = "message";
    public static final String GCM_INTENT_VOD_ID = "vodId";
    public static final String GCM_INTENT_USERVIDEO_ID = "userVideoId";
    public static final String GCM_INTENT_TVPROGRAM_ID = "tvProgramId";
    public static final String GCM_INTENT_PURCHASED_VOD_ID = "purchasedVodId";
    public static final String GCM_INTENT_POSITION = "position";


    /**
     * This field is not final, so any code can reassign it at runtime; it is also not a
     * compile-time constant and cannot be a switch case label.
     */
    public static String CHANNEL_ID_FROM_CHANNELS = "channelIfFromChannels";

    public static final String INTENT_CALL_MAIN_ACTIVITY_FROM_GCM = "callMainActivityFromGCM";

    public static final float SWIPE_MIN_DISTANCE = 210;
    public static final float SWIPE_THRESHOLD_VELOCITY = 210;

    /**
     * 2 * 60 * 1000 is computed in int arithmetic as 120000 and then widened to long, which is 15
     * times HIDE_SECONDS (120000 / 8000 = 15).
     */
    public static final long HIDE_SECONDS_NOTIFICATION = 2 * 60 * 1000;
    public static final int HIDE_SECONDS = 8000;
    public static final int HIDE_SECONDS_SETTINGS = 30000;

    /**
     * Like CHANNEL_ID_FROM_CHANNELS, these fields are not final, so they can be reassigned and
     * cannot serve as switch case labels; reseller is 1 and hotel is 2.
     */
    public static int RESELLER_TYPE_RESELLER = 1;
    public static int RESELLER_TYPE_HOTEL = 2;


}
