/*
 * Fetches a fresh user token from a core server, stores it, then replays the call that needed it.
 * getNewToken picks a server address, queues a Volley JSON request authenticated with the stored
 * username and password, and handles the reply in its listener. On success it records that server
 * as the active one, saves the decoded Token, and matches methodFrom against a fixed set of names
 * to call the matching VolleyTasks, fragment or Alerts method, passing object cast to the argument
 * type that method takes. Account or device error codes show a dialog instead of replaying
 * anything.
 */
package com.zalvomex.background;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.DebugInfo;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.user.Token;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.fragments.TopMenuSettingsFragment;
import com.zalvomex.fragments.TopMenuShopFragment;
import com.zalvomex.fragments.TopMenuVodsFragment;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to refresh user token and reload data
 * 
 */

public class TokenRefresher {

	/**
	 * An index of -1 means use the stored active core server; any other index selects an entry of
	 * ConnectionHelper.coreServers. methodFrom names the call to replay once the token is saved; a
	 * name not matched below saves the token and replays nothing. object is the replayed call's
	 * argument and must have the type cast for that name.
	 */
	public static void getNewToken(final int hostServerPositionInServerList, final Context context, final String methodFrom, final Object object) {
		try {
			// A -1 index always passes, since size() is never below 0. A real index must be below
			// the list size: with 3 servers, index 2 is used and index 3 falls to the network
			// check at the end.
			if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
				String dns = SharedPreferencesHelper.getActiveCoreServer();
				String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/users/user/authentication?createDeviceForbidden";
				// An explicit index overrides the stored server for both the request URL and the
				// address recorded on success.
				if (hostServerPositionInServerList != -1) {
					url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/users/user/authentication?createDeviceForbidden";
					dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
				}
				Logger.log(" url " + url);

				// Copied to a final local so the anonymous listener can capture it.
				final String finalDns = dns;
				Logger.log("TokenRefresher getNewToken CALLED ");
				JsonObjectRequest req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Logger.log("getNewUserToken response " + response);
						// Recorded before the error codes are checked, so any server that replies
						// becomes the stored default for later calls made with index -1.
						SharedPreferencesHelper.putActiveCoreServer(finalDns);
						ErrorCodesModel errorCode = Helper.getMetaMessage(response, context);
						if (errorCode.code == ErrorCodes.OK) {
							try {
								// The "data" object of the reply is turned back into a string so
								// Gson can map it onto Token.
								JSONObject userSmallJson = response.getJSONObject("data");
								Gson g = new Gson();

								String userJson = userSmallJson.toString();
								// convert the json to a token object
								java.lang.reflect.Type gsonType = new TypeToken<Token>() {
								}.getType();
								Token token = g.fromJson(userJson, gsonType);
								// Saved before the dispatch below, so the replayed call starts
								// only after the new token is in preferences.
								SharedPreferencesHelper.putToken(token);
								// retry the call that needed the new token
								if (methodFrom.equals("getChannelsForUser")) {
									// Each replay passes the same server index it was given, so it
									// goes to the same server choice as the failed call.
									VolleyTasks.getChannelsForUser(hostServerPositionInServerList, context,false);
								} else if (methodFrom.equals("getRadiosForUser")) {
									VolleyTasks.getRadiosForUser(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getAllLockedChannels")) {
									VolleyTasks.getAllLockedChannels(hostServerPositionInServerList, context,false);
								} else if (methodFrom.equals("getAllReminders")) {
									VolleyTasks.getAllReminders(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getAvailableRecordingSeconds")) {
									VolleyTasks.getAvailableRecordingSeconds(hostServerPositionInServerList, context, false);
								} else if (methodFrom.equals("getChannelsPositions")) {
									VolleyTasks.getChannelsPositions(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getUserVideos")) {
									VolleyTasks.getUserVideos(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getLocalUsers")) {
									VolleyTasks.getLocalUsers(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getVideoOnDemands")) {
									VolleyTasks.getVideoOnDemands(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getUserDevices")) {
									VolleyTasks.getUserDevices(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getHelpsForReseller")) {
									VolleyTasks.getHelpsForReseller(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getCategoriesForReseller")) {
									VolleyTasks.getCategoriesForReseller(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getSettingsForReseller")) {
									VolleyTasks.getSettingsForReseller(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getUserServices")) {
									VolleyTasks.getUserServices(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("addTvProgramToReminder")) {
									// object must be a TvProgram for this name; a different type
									// fails the cast when the reply arrives.
									VolleyTasks.addTvProgramToReminder(hostServerPositionInServerList, context, ((TvProgram) object));
								} else if (methodFrom.equals("removeTvProgramFromReminder")) {
									VolleyTasks.removeTvProgramFromReminder(hostServerPositionInServerList, context, ((TvProgramReminder) object));
								} else if (methodFrom.equals("sendPostToAddGCMDeviceId")) {
									VolleyTasks.sendPostToAddGCMDeviceId(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("getPurchasedVideosOnDemandForUser")) {
									VolleyTasks.getPurchasedVideosOnDemandForUser(hostServerPositionInServerList, context);
								} else if (methodFrom.equals("sendPostToChangeChannelPosition")) {
									VolleyTasks.sendPostToChangeChannelPosition(hostServerPositionInServerList, context, ((List) object));
								} else if (methodFrom.equals("sendPostToBuyVod")) {
									TopMenuVodsFragment.sendPostToBuyVod(hostServerPositionInServerList, context, ((VideoOnDemand) object));
								} else if (methodFrom.equals("sendPostToBuyPayment")) {
									TopMenuShopFragment.sendPostToBuyPayment(hostServerPositionInServerList, context, ((Long) object));
								} else if (methodFrom.equals("sendPostToChangeUserPin")) {
									TopMenuSettingsFragment.sendPostToChangeUserPin(hostServerPositionInServerList, context, ((String) object));
								} else if (methodFrom.equals("removeTvProgramFromMyVideos")) {
									VolleyTasks.removeTvProgramFromMyVideos(hostServerPositionInServerList, context, ((Long) object));
								} else if (methodFrom.equals("addTvProgramToMyVideos")) {
									VolleyTasks.addTvProgramToMyVideos(hostServerPositionInServerList, context, ((TvProgram) object));
								} else if (methodFrom.equals("removeUserDevice")) {
									TopMenuSettingsFragment.removeUserDevice(hostServerPositionInServerList, context, ((UserDevice) object));
								} else if (methodFrom.equals("sendPostToChangeChannel")) {
									// object holds the arguments joined by underscores; "12_34"
									// splits into "12" and "34". It needs at least two parts, and
									// no part may itself contain an underscore, or the arguments
									// shift.
									Alerts.sendPostToChangeChannel(hostServerPositionInServerList, context, ((String) object).split("_")[0],
											((String) object).split("_")[1]);
								} else if (methodFrom.equals("sendPostToChangeUserVideo")) {
									// Same encoding, with three underscore-separated parts;
									// "a_b_c" gives a, b and c in that order.
									Alerts.sendPostToChangeUserVideo(hostServerPositionInServerList,context,
											((String) object).split("_")[0],
											((String) object).split("_")[1],
											((String) object).split("_")[2]);
								} else if (methodFrom.equals("sendPostToChangeVod")) {
									// Four underscore-separated parts are needed here; fewer makes
									// index 3 out of bounds.
									Alerts.sendPostToChangeVod(hostServerPositionInServerList, context, 
											((String) object).split("_")[0],
											((String) object).split("_")[1],
											((String) object).split("_")[2],
											((String) object).split("_")[3]);
								} else if (methodFrom.equals("sendPostToChangeTVProgram")) {
									// Three underscore-separated parts, as for the user video
									// change.
									Alerts.sendPostToChangeTVProgram(hostServerPositionInServerList, context,
											((String) object).split("_")[0],
											((String) object).split("_")[1],
											((String) object).split("_")[2]);
								} else if (methodFrom.equals("sendDebugInfo")) {
									VolleyTasks.sendDebugInfo(hostServerPositionInServerList, context, ((DebugInfo) object));
								}
							} catch (JSONException e) {
							}
						} else if (errorCode.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600 || errorCode.code == ErrorCodes.USER_NOT_FOUND_606 || errorCode.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601
								|| errorCode.code == ErrorCodes.USER_SERVICES_EXPIRED_626 || errorCode.code == ErrorCodes.WRONG_PASSWORD_705 || errorCode.code == ErrorCodes.WRONG_USERNAME_706) {
							// Each of these codes concerns the account itself (suspended, missing,
							// expired or bad credentials), so no replay is tried and the user is
							// told instead.
							VolleyTasks.showUserNotActiveDialog(context);
						} else {
							if (errorCode.code == ErrorCodes.USER_DEVICE_NOT_EXIST_609) {
								// A missing device gets its own dialog; any other non-OK code ends
								// here with nothing shown and nothing replayed.
								VolleyTasks.showDeviceNotActiveDialog(context);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {

					/**
					 * Passing some request headers
					 * */
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						// Headers are built when Volley sends the request, so they use the
						// username and password stored at that moment, not at the time getNewToken
						// was called.
						User currentUser = SharedPreferencesHelper.getUser();
						Map<String, String> headers = Helper.generateUserBasicAuth(context, currentUser.username, SharedPreferencesHelper.getUserPassword());
						return headers;
					}

				};

				// Adding request to request queue
				AppController.getInstance().addToRequestQueue(req);
			} else {
				// Reached only when the given index is past the end of the server list; a
				// connectivity check runs instead of a token request.
				Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
			}
		} catch (Exception e) {
		}

	}

}
