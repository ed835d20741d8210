/*
 * Wraps each core server endpoint in a static method. The method names a path, picks device or
 * token signing, and passes an OnOk. That OnOk turns the answer's data into models with list or
 * Gson, stores them through SharedPreferencesHelper, and sometimes redraws LeftMenuFragment or
 * TopMenuUserVideosFragment. Every request goes through send, which sorts an answer by its code.
 * OK goes to onOk, account and device codes open the one shared logout dialog, 710 is dropped, and
 * the rest go to onCode. getEverythingForUser fans out the full reload and
 * syncEverythingFromServer throttles it; the answers come back in any order.
 */
package com.zalvomex.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.R;
import com.zalvomex.activity.LoginActivity;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.DebugInfo;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.CategoryDTO;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.ChannelPosition;
import com.zalvomex.domain.content.OTTPackagesPlan;
import com.zalvomex.domain.content.PurchasedVOD;
import com.zalvomex.domain.content.RadioDTO;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemandDTO;
import com.zalvomex.domain.reseller.Help;
import com.zalvomex.domain.reseller.ResellerDTO;
import com.zalvomex.domain.reseller.Server;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.LocalUser;
import com.zalvomex.domain.user.Service;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.fragments.LeftMenuFragment;
import com.zalvomex.fragments.TopMenuUserVideosFragment;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to the core server. Each one follows the inline requests of the fragments: index
 * -1 is the active core server, 0 and up the entries of ConnectionHelper.coreServers, a transport
 * error moves on to the next one and an index past the list checks the network. The server that
 * answers becomes the active one. Auth codes get a new token through TokenRefresher, which then
 * repeats the call under the same name.
 */
public class VolleyTasks {

    /**
     * syncEverythingFromServer runs every minute; the full reload happens at most this often.
     */
    private static final long SYNC_INTERVAL = DateTimeParser.minutes(15);
    /**
     * A missing guide is reported at most this often, however many channels lack one.
     */
    private static final long LOST_EPG_REPORT_INTERVAL = DateTimeParser.minutes(10);

    /**
     * The one logout dialog on screen, so that several failing calls do not stack dialogs.
     */
    private static AlertDialog logoutDialog;

    /**
     * What a call does with the "data" of an OK answer: a JSONArray, a JSONObject or null.
     */
    private interface OnOk {
        void ok(Object data) throws Exception;
    }

    /**
     * What a call does with an error code that no common branch handles.
     */
    private interface OnCode {
        void code(ErrorCodesModel metaMessage);
    }

    /**
     * Plain token-signed reads with no onCode, so an error code that send does not handle itself
     * ends without notice.
     */
    private static void get(String path, int host, Context context, String tokenRefresherName, OnOk onOk) {
        send(Request.Method.GET, path, null, host, context, false, tokenRefresherName, null, onOk, null);
    }

    /**
     * Servers and reseller data are read even when no user is signed in, so they are signed with
     * the device's MAC address instead of a token, and TokenRefresher has no name for them.
     */
    private static void getAsDevice(String path, int host, Context context, OnOk onOk) {
        send(Request.Method.GET, path, null, host, context, true, null, null, onOk, null);
    }

    /**
     * Queues one request. tokenRefresherName is the name TokenRefresher repeats after an auth code,
     * with arg as the call's argument; null leaves auth codes to onCode.
     */
    private static void send(final int method, final String path, final JSONObject body, final int host, final Context context,
                             final boolean asDevice, final String tokenRefresherName, final Object arg, final OnOk onOk, final OnCode onCode) {
        // -1 always passes the test, so the active server is tried even with an empty list. With
        // three listed servers the tries run -1, 0, 1, 2, and index 3 checks the network instead.
        if (ConnectionHelper.coreServers.size() > host) {
            String dns = SharedPreferencesHelper.getActiveCoreServer();
            if (host != -1) {
                dns = ConnectionHelper.coreServers.get(host).getServerDns();
            }
            final String finalDns = dns;
            Logger.log("VolleyTasks url " + dns + "/zalvomex/" + path);
            // body is null for GET and for DELETE, so those requests carry no JSON body.
            JsonObjectRequest request = new JsonObjectRequest(method, dns + "/zalvomex/" + path, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("VolleyTasks response " + path + " " + response);
                    // Set for any JSON answer, error codes included, so later calls start at the
                    // server that answered.
                    SharedPreferencesHelper.putActiveCoreServer(finalDns);
                    ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                    try {
                        if (metaMessage.code == ErrorCodes.OK) {
                            if (onOk != null) {
                                // opt returns null when the answer has no data field; an OnOk that
                                // calls toString on it then throws, and that is logged below.
                                onOk.ok(response.opt("data"));
                            }
                        } else if (tokenRefresherName != null && (metaMessage.code == ErrorCodes.UNAUTHORIZED_401
                                || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700
                                || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701
                                || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712)) {
                            // The same host index and arg are handed over with the call's name.
                            TokenRefresher.getNewToken(host, context, tokenRefresherName, arg);
                        } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600
                                || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606
                                || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
                                || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626
                                || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705
                                || metaMessage.code == ErrorCodes.WRONG_USERNAME_706) {
                            // These codes mean the account itself no longer works, so they lead to
                            // sign-out and never reach onCode.
                            showUserNotActiveDialog(context);
                        } else if (metaMessage.code == ErrorCodes.USER_DEVICE_NOT_EXIST_609) {
                            showDeviceNotActiveDialog(context);
                        } else if (metaMessage.code != ErrorCodes.INVALID_TIMESTAMP_710 && onCode != null) {
                            onCode.code(metaMessage);
                        }
                    } catch (Exception e) {
                        // A failure inside onOk or onCode, such as a payload Gson cannot parse or
                        // a wrong cast, is only logged; a store that had not run yet leaves the
                        // old data.
                        Logger.logError("VolleyTasks response " + path, e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log("VolleyTasks error " + path + " " + (host + 1));
                    // A transport failure, with no JSON answer at all, repeats the same call one
                    // index further.
                    send(method, path, body, host + 1, context, asDevice, tokenRefresherName, arg, onOk, onCode);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Built when Volley sends the request, so each retry reads the token stored at
                    // that moment.
                    return asDevice ? Helper.generateSTBMacAuth(context) : Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                }
            };
            AppController.getInstance().addToRequestQueue(request);
        } else {
            Helper.pingGoogleToCheckNetwork(context, "VT", true, null);
        }
    }

    /**
     * The server may send a list as an array or, for one element, as the object itself.
     */
    private static <T> List<T> list(Object data, Class<T> type) {
        // No data, or an explicit JSON null, gives an empty list, which callers store like any
        // other answer.
        if (data == null || data == JSONObject.NULL) {
            return new ArrayList<>();
        }
        // An object answer is wrapped in square brackets, so it parses as a one-element list.
        String json = data instanceof JSONArray ? data.toString() : "[" + data + "]";
        // The parameterized type carries T past erasure, so Gson builds T elements rather than
        // maps.
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }

    private static JSONObject json(Object object) {
        try {
            // Goes through Gson so the body uses the model's field names; if the result is not a
            // JSON object, an empty body is sent.
            return new JSONObject(new Gson().toJson(object));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Shows the message of the error code, as the shop and VOD screens do.
     */
    private static OnCode alertOnCode(final Context context) {
        return new OnCode() {
            @Override
            public void code(ErrorCodesModel metaMessage) {
                // The server's message text is shown as sent, on the context the call was given.
                Alerts.showAlert(context, context.getString(R.string.error), metaMessage.message, context.getString(R.string.ok));
            }
        };
    }

    /**
     * The signed-in user's account (PIN, tester flag, inactive time ...), stored at sign-in.
     */
    public static void getUser(int host, Context context) {
        get("users/user", host, context, null, new OnOk() {
            // No name is given, so an auth code here does not lead to a new token, and with no
            // onCode it ends here; a null data throws and is logged by send.
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putUser(new Gson().fromJson(data.toString(), User.class));
            }
        });
    }

    public static void getServers(int host, Context context) {
        // Signed as the device, so it works before anyone signs in; a missing list is stored as
        // empty.
        getAsDevice("servers", host, context, new OnOk() {
            @Override
            public void ok(Object data) {
                // also refills ConnectionHelper's lists
                SharedPreferencesHelper.putServers(list(data, Server.class));
            }
        });
    }

    /**
     * Stores the reseller and keeps the guide's address for later downloads. A guide version newer
     * than the stored one is downloaded now.
     */
    public static void getReseller(int host, final Context context) {
        getAsDevice("resellers/reseller", host, context, new OnOk() {
            @Override
            public void ok(Object data) {
                // The reseller is stored before the guide check, so it is updated even when no
                // download starts.
                ResellerDTO reseller = new Gson().fromJson(data.toString(), ResellerDTO.class);
                SharedPreferencesHelper.putResellerBasic(reseller);
                if (reseller.epgSQLiteDatabaseURL != null) {
                    ProgramDatabaseDownloader.EPG_LOCATION = reseller.epgSQLiteDatabaseURL;
                    // Example: a stored version of 5 and a reseller version of 6 start a download;
                    // 6 against 6, or a download already running, starts nothing.
                    if (reseller.epgSQLiteDatabaseVersion > SharedPreferencesHelper.getEpgVersion() && !ProgramDatabaseDownloader.DOWNLOADING_NOW) {
                        new ProgramDatabaseDownloader(context, reseller.epgSQLiteDatabaseVersion).execute(reseller.epgSQLiteDatabaseURL);
                    }
                }
            }
        });
    }

    public static void getResellerPackagePlans(int host, Context context) {
        // Signed as the device, like servers and reseller.
        getAsDevice("resellers/reseller/packageplans", host, context, new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putResellerPlans(list(data, OTTPackagesPlan.class));
            }
        });
    }

    public static void getResellerSingleVodsPackagePlans(int host, Context context) {
        getAsDevice("resellers/reseller/singlevodplans", host, context, new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putResellerSingleVodsPlans(list(data, OTTPackagesPlan.class));
            }
        });
    }

    public static void getSettingsForReseller(int host, Context context) {
        get("resellers/reseller/settings", host, context, "getSettingsForReseller", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putSettings(list(data, Setting.class));
            }
        });
    }

    /**
     * A reseller without helps answers 620 or 621, which clears the stored ones.
     */
    public static void getHelpsForReseller(int host, Context context) {
        // Written out with send because it is the one read here that needs an onCode.
        send(Request.Method.GET, "resellers/reseller/helps", null, host, context, false, "getHelpsForReseller", null, new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putHelps(list(data, Help.class));
            }
        }, new OnCode() {
            @Override
            public void code(ErrorCodesModel metaMessage) {
                // Any other code is ignored and the stored helps stay.
                if (metaMessage.code == ErrorCodes.HELP_DOESNT_HAVE_RESELLERS_620 || metaMessage.code == ErrorCodes.HELP_NOT_FOUND_621) {
                    SharedPreferencesHelper.putHelps(new ArrayList<Help>());
                }
            }
        });
    }

    public static void getCategoriesForReseller(int host, final Context context) {
        get("resellers/reseller/categories", host, context, "getCategoriesForReseller", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putCategories(list(data, CategoryDTO.class));
                // Called after the store, so a rebuild sees the new categories.
                LeftMenuFragment.populateCategories(true, context);
            }
        });
    }

    /**
     * The channel lookups by position need the list in position order. Every caller passes false;
     * the flag changes nothing.
     */
    public static void getChannelsForUser(int host, final Context context, boolean flag) {
        get("channels", host, context, "getChannelsForUser", new OnOk() {
            @Override
            public void ok(Object data) {
                List<Channel> channels = list(data, Channel.class);
                // Sorts ascending by explicit comparison; Collections.sort is stable, so channels
                // sharing a position keep the server's order.
                Collections.sort(channels, new Comparator<Channel>() {
                    public int compare(Channel object1, Channel object2) {
                        return object1.channelPosition < object2.channelPosition ? -1 : object1.channelPosition > object2.channelPosition ? 1 : 0;
                    }
                });
                SharedPreferencesHelper.putChannels(channels);
                // Recorded only after a successful answer, not when the request is sent.
                SharedPreferencesHelper.putLastSyncTymeForChannels(new Date().getTime());
                LeftMenuFragment.populateCategories(true, context);
            }
        });
    }

    public static void getChannelsPositions(int host, final Context context) {
        get("channels/positions", host, context, "getChannelsPositions", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.updateChannelsPositions(list(data, ChannelPosition.class));
                LeftMenuFragment.populateCategories(true, context);
            }
        });
    }

    /**
     * The server answers with every position; 613 means the position is taken.
     */
    public static void sendPostToChangeChannelPosition(int host, final Context context, List<ChannelPosition> channelPositions) {
        // Sent as {"positions": [...]}; the same list is the arg, so a repeat after a new token
        // sends it again.
        send(Request.Method.POST, "channels/positions", json(Collections.singletonMap("positions", channelPositions)), host, context, false,
                "sendPostToChangeChannelPosition", channelPositions, new OnOk() {
                    @Override
                    public void ok(Object data) {
                        SharedPreferencesHelper.updateChannelsPositions(list(data, ChannelPosition.class));
                        LeftMenuFragment.populateCategories(true, context);
                    }
                }, alertOnCode(context));
    }

    public static void getRadiosForUser(int host, Context context) {
        get("radios", host, context, "getRadiosForUser", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putRadios(list(data, RadioDTO.class));
            }
        });
    }

    /**
     * With adultBlackout the adult channels are locked too.
     */
    public static void getAllLockedChannels(int host, Context context, final boolean adultBlackout) {
        get("lockedchannels", host, context, "getAllLockedChannels", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putLockedChannels(list(data, String.class), adultBlackout);
            }
        });
    }

    public static void getAllReminders(int host, final Context context) {
        get("tvprogramreminders", host, context, "getAllReminders", new OnOk() {
            @Override
            public void ok(Object data) {
                // This store also takes the context.
                SharedPreferencesHelper.putReminders(list(data, TvProgramReminder.class), context);
            }
        });
    }

    /**
     * The reminder is kept for the active local user; the server answers with all reminders.
     */
    public static void addTvProgramToReminder(int host, final Context context, TvProgram tvProgram) {
        LocalUser localUser = SharedPreferencesHelper.getActiveLocalUser();
        // With no active local user, or one without a setting id, the reminder is stored under 0.
        TvProgramReminder reminder = new TvProgramReminder(tvProgram.programId, tvProgram.startDateTime,
                localUser != null && localUser.localUserSettingId != null ? localUser.localUserSettingId : 0);
        // The programme, not the built reminder, is the arg handed to TokenRefresher.
        send(Request.Method.POST, "tvprogramreminders/tvprogramreminder", json(reminder), host, context, false, "addTvProgramToReminder", tvProgram,
                new OnOk() {
                    @Override
                    public void ok(Object data) {
                        SharedPreferencesHelper.putReminders(list(data, TvProgramReminder.class), context);
                    }
                }, alertOnCode(context));
    }

    /**
     * A null reminder (none found for the programme) sends nothing. The server answers with the
     * remaining reminders; 638 means it was already gone.
     */
    public static void removeTvProgramFromReminder(int host, final Context context, TvProgramReminder reminder) {
        // A null reminder returns before anything is queued.
        if (reminder == null) {
            return;
        }
        send(Request.Method.DELETE, "tvprogramreminders/" + reminder.tvProgramReminderId, null, host, context, false, "removeTvProgramFromReminder", reminder,
                new OnOk() {
                    @Override
                    public void ok(Object data) {
                        SharedPreferencesHelper.putReminders(list(data, TvProgramReminder.class), context);
                        Alerts.showAlert(context, context.getString(R.string.removed_reminder_title),
                                context.getString(R.string.removed_reminder_text), context.getString(R.string.ok));
                    }
                }, new OnCode() {
                    @Override
                    public void code(ErrorCodesModel metaMessage) {
                        if (metaMessage.code == ErrorCodes.REMINDER_NOT_FOUND_638) {
                            Alerts.showAlert(context, context.getString(R.string.removed_reminder_title),
                                    context.getString(R.string.removed_reminder_text), context.getString(R.string.ok));
                            // Stores the list already held, so putReminders runs on it as it would
                            // after a success.
                            SharedPreferencesHelper.putReminders(SharedPreferencesHelper.getReminders(), context);
                        }
                    }
                });
    }

    /**
     * Every caller passes false; the flag changes nothing.
     */
    public static void getAvailableRecordingSeconds(int host, Context context, boolean flag) {
        get("uservideos/recordingseconds", host, context, "getAvailableRecordingSeconds", new OnOk() {
            @Override
            public void ok(Object data) {
                // The data must be a JSON object; anything else throws a ClassCastException that
                // send logs, and a missing field is stored as 0.
                JSONObject seconds = (JSONObject) data;
                SharedPreferencesHelper.putTotalRecordingSeconds(seconds.optLong("totalRecordingSeconds"));
                SharedPreferencesHelper.putAvailableRecordingSeconds(seconds.optLong("availableRecordingSeconds"));
                // Runs after both values are stored, so it reads the new pair.
                TopMenuUserVideosFragment.calculateRecordingAvalability();
            }
        });
    }

    public static void getUserVideos(int host, final Context context) {
        get("uservideos", host, context, "getUserVideos", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putUserVideo(list(data, UserVideo.class));
                // Called only after the store, so the fragment reads the new list.
                TopMenuUserVideosFragment.refreshUserVideos(context);
            }
        });
    }

    /**
     * Stores the user videos the server answers with; the recording takes from the user's seconds.
     * A missing programme, no seconds left or an existing recording is shown as an error.
     */
    public static void addTvProgramToMyVideos(int host, final Context context, TvProgram tvProgram) {
        // The body is {"programId": ...}; the programme is the arg for a repeat after a new token.
        send(Request.Method.POST, "uservideos/uservideo", json(Collections.singletonMap("programId", tvProgram.programId)), host, context, false,
                "addTvProgramToMyVideos", tvProgram, new OnOk() {
                    @Override
                    public void ok(Object data) {
                        userVideosChanged(context, list(data, UserVideo.class));
                    }
                }, alertOnCode(context));
    }

    /**
     * 612 means the video was already gone, so the list is reloaded.
     */
    public static void removeTvProgramFromMyVideos(int host, final Context context, Long userVideoId) {
        send(Request.Method.DELETE, "uservideos/" + userVideoId, null, host, context, false, "removeTvProgramFromMyVideos", userVideoId,
                new OnOk() {
                    @Override
                    public void ok(Object data) {
                        userVideosChanged(context, list(data, UserVideo.class));
                    }
                }, new OnCode() {
                    @Override
                    public void code(ErrorCodesModel metaMessage) {
                        // The list is reloaded from the active server rather than edited here;
                        // other codes are ignored.
                        if (metaMessage.code == ErrorCodes.USER_VIDEO_NOT_FOUND_612) {
                            getUserVideos(-1, context);
                        }
                    }
                });
    }

    /**
     * Shared by adding and removing: a recording changes the seconds left, so they are asked for
     * again before the list is redrawn.
     */
    private static void userVideosChanged(Context context, List<UserVideo> userVideos) {
        SharedPreferencesHelper.putUserVideo(userVideos);
        getAvailableRecordingSeconds(-1, context, false);
        TopMenuUserVideosFragment.refreshUserVideos(context);
    }

    /**
     * Silent; the stored video keeps the position, in milliseconds, so that it resumes there.
     */
    public static void sendPostToUpdateWatchedToPositionForUserVideos(int host, Context context, final UserVideo userVideo) {
        // Built by hand with the two fields the server takes; a JSONException leaves them out.
        JSONObject body = new JSONObject();
        try {
            body.put("userVideoId", userVideo.userVideoId);
            body.put("watchedToPosition", userVideo.watchedToPosition);
        } catch (JSONException ignored) {
        }
        // No name and no onCode, so an auth code does not lead to a repeat and every error code
        // goes without notice.
        send(Request.Method.POST, "uservideos/" + userVideo.userVideoId + "/watchedtoposition", body, host, context, false, null, null, new OnOk() {
            @Override
            public void ok(Object data) {
                List<UserVideo> userVideos = SharedPreferencesHelper.getUserVideo();
                if (userVideos != null) {
                    // The stored copy changes only after the server confirms, and every stored
                    // entry with the same id gets the new position.
                    for (UserVideo stored : userVideos) {
                        if (stored.userVideoId.equals(userVideo.userVideoId)) {
                            stored.watchedToPosition = userVideo.watchedToPosition;
                        }
                    }
                    SharedPreferencesHelper.putUserVideo(userVideos);
                }
            }
        }, null);
    }

    public static void getLocalUsers(int host, Context context) {
        get("localusersettings", host, context, "getLocalUsers", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putLocalUsers(list(data, LocalUser.class));
            }
        });
    }

    public static void getUserDevices(int host, Context context) {
        get("userdevices", host, context, "getUserDevices", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putUserDevices(list(data, UserDevice.class));
            }
        });
    }

    /**
     * Tells the server this device's push id; nothing is sent before one is known.
     */
    public static void sendPostToAddGCMDeviceId(int host, Context context) {
        UserDevice device = SharedPreferencesHelper.getDevice();
        // Returns when no device or no push id is stored; getGCMToken must not return null here.
        if (device == null || SharedPreferencesHelper.getGCMToken().isEmpty()) {
            return;
        }
        device.GCMRegistrationId = SharedPreferencesHelper.getGCMToken();
        // No onOk, so the answer is not read; arg is null because the call takes none.
        send(Request.Method.POST, "userdevices/device/gcm", json(device), host, context, false, "sendPostToAddGCMDeviceId", null, null, null);
    }

    public static void getUserServices(int host, Context context) {
        get("services", host, context, "getUserServices", new OnOk() {
            @Override
            public void ok(Object data) {
                List<Service> services = list(data, Service.class);
                // Starts false and ORs in each service's flag, so an empty list means no launcher
                // access.
                boolean hasLauncherAccess = false;
                for (Service service : services) {
                    hasLauncherAccess |= service.hasLauncherAccessPackage;
                }
                SharedPreferencesHelper.putServices(services);
                SharedPreferencesHelper.putHasLauncherAccess(hasLauncherAccess);
            }
        });
    }

    /**
     * After a purchase: what the new plan may have added.
     */
    public static void refreshServicesForUser(Context context) {
        // Six separate requests, all starting at the active server and answering in any order.
        getUserServices(-1, context);
        getChannelsForUser(-1, context, false);
        getRadiosForUser(-1, context);
        getAvailableRecordingSeconds(-1, context, false);
        getVideoOnDemands(-1, context);
        getPurchasedVideosOnDemandForUser(-1, context);
    }

    public static void getVideoOnDemands(int host, Context context) {
        get("videosondemand", host, context, "getVideoOnDemands", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putVideoOnDemands(list(data, VideoOnDemandDTO.class));
            }
        });
    }

    public static void getPurchasedVideosOnDemandForUser(int host, Context context) {
        get("videosondemand/purchased", host, context, "getPurchasedVideosOnDemandForUser", new OnOk() {
            @Override
            public void ok(Object data) {
                SharedPreferencesHelper.putPurchasedVods(list(data, PurchasedVOD.class));
            }
        });
    }

    /**
     * Reloads everything the server holds for the reseller and the user.
     */
    public static void getEverythingForUser(Context context) {
        // Stamped before any request goes out, so the next sync waits the full interval even if
        // every call fails.
        SharedPreferencesHelper.putLastSyncTyme(new Date().getTime());
        // The requests are only queued here; their answers arrive in any order.
        getServers(-1, context);
        getReseller(-1, context);
        getResellerPackagePlans(-1, context);
        getResellerSingleVodsPackagePlans(-1, context);
        getSettingsForReseller(-1, context);
        getHelpsForReseller(-1, context);
        getCategoriesForReseller(-1, context);
        getChannelsForUser(-1, context, false);
        getChannelsPositions(-1, context);
        getRadiosForUser(-1, context);
        getVideoOnDemands(-1, context);
        getPurchasedVideosOnDemandForUser(-1, context);
        getAllLockedChannels(-1, context, false);
        getAllReminders(-1, context);
        getUserVideos(-1, context);
        getAvailableRecordingSeconds(-1, context, false);
        getLocalUsers(-1, context);
        getUserDevices(-1, context);
        getUserServices(-1, context);
    }

    /**
     * Called every minute; reloads everything once SYNC_INTERVAL has passed since the last time.
     */
    public static void syncEverythingFromServer(Context context) {
        // Example: with the last sync at 1,000,000 ms and an interval of 900,000 ms, the reload
        // runs from 1,900,000 ms on.
        if (SharedPreferencesHelper.getLastSyncTyme() + SYNC_INTERVAL <= new Date().getTime()) {
            getEverythingForUser(context);
        }
    }

    /**
     * Silent report on how a stream started.
     */
    public static void sendDebugInfo(int host, Context context, DebugInfo debugInfo) {
        // No OnOk or OnCode, so the answer is not used; debugInfo is the arg for a repeat after a
        // new token.
        send(Request.Method.POST, "debuginfo", json(debugInfo), host, context, false, "sendDebugInfo", debugInfo, null, null);
    }

    /**
     * Reports a channel without guide data. It can come from any thread and for every channel on
     * each refresh, so at most one report goes out per LOST_EPG_REPORT_INTERVAL.
     */
    public static void sendPostNoEPG(Context context, String message) {
        long now = new Date().getTime();
        // After a report at time t, every call until t plus ten minutes returns here, whatever the
        // channel.
        if (SharedPreferencesHelper.getLastSendLostEPG() + LOST_EPG_REPORT_INTERVAL > now) {
            return;
        }
        // Stamped before sending, so a failed report still blocks the next one for the full
        // interval.
        SharedPreferencesHelper.putLastSendLostEPG(now);
        // Always starts at the active server and has no name, so an auth code does not lead to a
        // repeat.
        send(Request.Method.POST, "epg/missing", json(Collections.singletonMap("message", message)), -1, context, false, null, null, null, null);
    }

    /**
     * Keeps the image under the last segment of its URL, where Helper.imageExist looks for it.
     */
    public static void downloadImage(final String url) {
        // A null or empty URL queues nothing.
        if (url == null || url.isEmpty()) {
            return;
        }
        // Width and height of 0 make Volley decode the image at full size; a failed download is
        // only logged and nothing is saved.
        AppController.getInstance().addToImageRequestQueue(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                Helper.saveImageLocally(bitmap, Helper.getFileNameFromURL(url));
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log("DWIMAGES downloadImage error " + url);
            }
        }));
    }

    /**
     * The account is suspended, expired or its credentials no longer work: OK signs out.
     */
    public static void showUserNotActiveDialog(Context context) {
        // E600 is the text for every account code send routes here, not only 600.
        showLogoutDialog(context, R.string.E600);
    }

    /**
     * This device is no longer one of the user's: OK signs out.
     */
    public static void showDeviceNotActiveDialog(Context context) {
        showLogoutDialog(context, R.string.E609);
    }

    /**
     * As the remote logout: the login screen opens outside recents, the user's data goes and the
     * screen closes. Only an activity on screen can show it, and only one at a time.
     */
    private static void showLogoutDialog(Context context, int messageId) {
        // Nothing is shown for a non-Activity context such as the application context, for a
        // finishing activity, or while the shared dialog is still showing.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || (logoutDialog != null && logoutDialog.isShowing())) {
            return;
        }
        final Activity activity = (Activity) context;
        logoutDialog = Alerts.showAlert(activity, activity.getString(R.string.error), activity.getString(messageId), activity.getString(R.string.ok));
        if (logoutDialog != null) {
            // Not cancelable, so back or a touch outside cannot close it without signing out.
            logoutDialog.setCancelable(false);
            // Replaces the button's own click handling, so the dialog is dismissed by hand below.
            logoutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutDialog.dismiss();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                    // Runs after startActivity but before LoginActivity.onCreate, which comes
                    // later on the main thread, so its stored-session check sees the state after
                    // logoutUser.
                    SharedPreferencesHelper.logoutUser(activity);
                    activity.finish();
                }
            });
        }
    }
}
