/*
 * Runs at launch and again after a sign-out. It records the device and asks for the servers and
 * the reseller, then either opens FullscreenActivity at once for a stored session or shows the
 * form. A sign-in walks the core servers through authenticate and keeps the token and credentials.
 * startWhenDataLoaded then waits until the writes from VolleyTasks have stored the user, channels,
 * locked channels and reseller. Only then is the local user row written and the player opened.
 */
package com.zalvomex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.database.ContentProviderHelper;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.user.Token;
import com.zalvomex.domain.user.User;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: saves the device, loads servers and reseller, then opens the player with the
 * stored session, or signs the user in first.
 */
public class LoginActivity extends Activity {

	/**
	 * Read only when the login button is pressed; the stored-session path returns before the
	 * layout exists, so these stay null there.
	 */
	private EditText login_username;
	private EditText login_password;

	/**
	 * Held here because SharedPreferences keeps its listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener dataLoadedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language is applied before super.onCreate and before any layout is inflated, so this
		// screen's strings use the stored language.
		Helper.changeLocale(this, SharedPreferencesHelper.getSelectedLanguage());
		super.onCreate(savedInstanceState);
		// The WebView inside needs the UI thread.
		Helper.saveDeviceData(this);
		// Both requests go out before the session check, so they run on the path that skips the
		// form too; their answers land after this method returns.
		VolleyTasks.getServers(-1, this);
		VolleyTasks.getReseller(-1, this);
		// A stored session needs both a stored user and a token other than the empty string;
		// either one missing shows the form.
		if (SharedPreferencesHelper.getUser() != null && !SharedPreferencesHelper.getToken().equals("")) {
			startFullscreenActivity();
			return;
		}
		setContentView(R.layout.activity_login);
		login_username = (EditText) findViewById(R.id.login_username);
		login_password = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is trimmed but the password is sent as typed, spaces included; the
				// search starts at -1, the active core server.
				authenticate(-1, login_username.getText().toString().trim(), login_password.getText().toString());
			}
		});
	}

	/**
	 * Same server order as TokenRefresher: -1 is the active core server, then each listed one, then
	 * a network check. Without ?createDeviceForbidden the server adds this device to the user's.
	 */
	private void authenticate(final int hostServerPositionInServerList, final String username, final String password) {
		// With -1 the test always passes, so the active server is tried even when the list is
		// empty. With two listed servers the tries go -1, 0, 1, and index 2 fails the test and
		// checks the network.
		if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
			String dns = SharedPreferencesHelper.getActiveCoreServer();
			if (hostServerPositionInServerList != -1)
				dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
			final String finalDns = dns;
			JsonObjectRequest req = new JsonObjectRequest(dns + "/zalvomex/users/user/authentication", null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Any JSON answer, an error code included, makes this server the active one.
					SharedPreferencesHelper.putActiveCoreServer(finalDns);
					ErrorCodesModel errorCode = Helper.getMetaMessage(response, LoginActivity.this);
					if (errorCode.code == ErrorCodes.OK) {
						try {
							// A missing or non-object data field throws JSONException, which is
							// only logged: nothing more is stored and the form stays.
							SharedPreferencesHelper.putToken(new Gson().fromJson(response.getJSONObject("data").toString(), Token.class));
							SharedPreferencesHelper.putUserUsername(username);
							SharedPreferencesHelper.putUserPassword(password);
							// The listener is registered before the requests below are queued, so
							// none of the writes they cause can be missed.
							startWhenDataLoaded(username);
							VolleyTasks.getUser(-1, LoginActivity.this);
							VolleyTasks.getEverythingForUser(LoginActivity.this);
						} catch (JSONException e) {
							Logger.logError("authenticate ", e);
						}
					} else {
						// the server's message (wrong credentials, an inactive user, expired services,
						// too many devices ...); the form stays for another try
						Alerts.showAlert(LoginActivity.this, getString(R.string.error), errorCode.message, getString(R.string.ok));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Only a transport failure moves on to the next server; an error code inside a
					// JSON answer is handled above and ends the search.
					authenticate(hostServerPositionInServerList + 1, username, password);
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return Helper.generateUserBasicAuth(LoginActivity.this, username, password);
				}

				/**
				 * Helper signs with now - difference, so the difference follows the server's clock
				 * (its HTTP Date header).
				 */
				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					Response<JSONObject> parsed = super.parseNetworkResponse(response);
					// Without a Date header there is no serverDate and the stored difference
					// stays. Example: a local clock at 10:00:05 against a server at 10:00:00
					// stores 5000 ms.
					if (parsed.cacheEntry != null && parsed.cacheEntry.serverDate > 0)
						SharedPreferencesHelper.putServerTimeDifference(new Date().getTime() - parsed.cacheEntry.serverDate);
					return parsed;
				}
			};
			AppController.getInstance().addToRequestQueue(req);
		} else {
			// Reached once every listed server has failed at the transport level.
			Helper.pingGoogleToCheckNetwork(this, "OTH", true, null);
		}
	}

	/**
	 * The player reads the user, the channels, the locked channels and the reseller without a check,
	 * so it opens once all four are stored; the user is recorded then.
	 */
	private void startWhenDataLoaded(final String username) {
		// Called on every write to the app preferences, whatever the key; the first write after
		// which all four values exist starts the player.
		dataLoadedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				User user = SharedPreferencesHelper.getUser();
				// The null check stops a second start from a callback that arrives after the
				// listener was cleared.
				if (dataLoadedListener != null && user != null && SharedPreferencesHelper.getChannels() != null
						&& SharedPreferencesHelper.getLockedChannels() != null && SharedPreferencesHelper.getReseller() != null) {
					// Unregistering first keeps the later writes of getEverythingForUser from
					// reaching this check again.
					sharedPreferences.unregisterOnSharedPreferenceChangeListener(dataLoadedListener);
					dataLoadedListener = null;
					new ContentProviderHelper.DBHelper(LoginActivity.this).insertUser(user.userId, username,
							SharedPreferencesHelper.getSelectedLanguage(), SharedPreferencesHelper.hasLauncherPackage());
					startFullscreenActivity();
				}
			}
		};
		AppController.getInstance().getAppSharedPreferences().registerOnSharedPreferenceChangeListener(dataLoadedListener);
	}

	private void startFullscreenActivity() {
		startActivity(new Intent(this, FullscreenActivity.class));
		// Finishing keeps the login screen off the back stack, so back from the player does not
		// return here.
		finish();
	}
}
