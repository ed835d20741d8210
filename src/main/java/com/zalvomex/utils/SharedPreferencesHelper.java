/*
 * Keeps the app's server responses and user state in one SharedPreferences file, storing objects
 * as Gson JSON strings and simple values as primitives, and rebuilds domain objects from them on
 * every read. Each getter parses the stored JSON again, so it returns new objects, and changes
 * made to them are saved only if they are passed back to a put method. Some writers do more than
 * store: they queue image downloads through VolleyTasks for logos, flags and setting images not
 * yet on disk, reschedule reminder alarms, ask the registered EPG listener to refresh, or reload
 * ConnectionHelper's server lists. logoutUser clears the per-user keys in a single sequence and
 * leaves reseller, settings, server, device and language data in place.
 */
package com.zalvomex.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.R;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.application.AppController;
import com.zalvomex.application.RefreshEPGInterface;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.database.ContentProviderHelper;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.CategoryDTO;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.ChannelPosition;
import com.zalvomex.domain.content.OTTPackagesPlan;
import com.zalvomex.domain.content.PurchasedVOD;
import com.zalvomex.domain.content.Radio;
import com.zalvomex.domain.content.RadioDTO;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.domain.content.VideoOnDemandDTO;
import com.zalvomex.domain.reseller.Help;
import com.zalvomex.domain.reseller.Language;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.reseller.ResellerDTO;
import com.zalvomex.domain.reseller.Server;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.LocalUser;
import com.zalvomex.domain.user.Service;
import com.zalvomex.domain.user.Token;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.receivers.ReminderReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and the class holds no fields. Each value lives under a string key in the
 * shared preferences, so the put, get and remove methods for the same data must spell that key
 * exactly alike.
 */
public class SharedPreferencesHelper {

	/**
	 * Every read and write in the class goes through this accessor, so all keys share the one
	 * preferences file that AppController hands out.
	 */
	private static SharedPreferences getContentSP()
	{
		return AppController.getInstance().getAppSharedPreferences();
	}

	/**
	 * Saves the reseller as JSON and then reads it back through getAllLanguages, so the commit
	 * must happen before the loop or the old reseller's languages would be used. Each language
	 * flag that Helper.imageExist reports as missing is queued for download. Any exception in the
	 * download pass is logged and swallowed, so the reseller stays stored even if a flag lookup
	 * fails.
	 */
	public static void putResellerBasic(ResellerDTO reseller)
	{
		Logger.log("putResellerBasic sendDebugInfo "+reseller.sendDebugInfo);
		getContentSP().edit().putString("responseReseller", new Gson().toJson(reseller)).commit();

		// DOWNLOAD IMAGES
		try{
			for(Language language : getAllLanguages())
			{
				if(Helper.imageExist(language.getFlagLocation())==null) {
					Logger.log("DWIMAGES language not exist " +language.getFlagLocation());
					VolleyTasks.downloadImage(language.getFlagLocation());
				}
			}
		}catch(Exception e){
			Logger.logError("DWIMAGES language not exist error ",e);
		}
	}
	public static Reseller getReseller()
	{
		// An absent key gives an empty string, which Gson parses to null, so this returns null
		// until a reseller has been stored. Otherwise the DTO is wrapped in a new Reseller on each
		// call.
		ResellerDTO resellerDTO =  new Gson().fromJson(getContentSP().getString("responseReseller", ""), new TypeToken<ResellerDTO>() {}.getType());
		return resellerDTO!=null?new Reseller(resellerDTO):null;
	}

	public static void putHelps(List<Help> responseHelps)
	{
		getContentSP().edit().putString("responseHelps", new Gson().toJson(responseHelps)).commit();
	}
	/**
	 * Keeps only the helps whose languageCode equals the selected language. The match is
	 * case-sensitive, and getSelectedLanguage always returns upper case. The result is an empty
	 * list, never null, when nothing is stored or nothing matches.
	 */
	public static List<Help> getHelps()
	{
		List<Help> selectedAllHelps = new ArrayList<>();
		List<Help> allHelps = new Gson().fromJson(getContentSP().getString("responseHelps", ""), new TypeToken<List<Help>>() {}.getType());
		if(allHelps!=null)
		{
			String selectedLang = SharedPreferencesHelper.getSelectedLanguage();
			for(Help help:allHelps){
				if(help.languageCode.equals(selectedLang)){
					selectedAllHelps.add(help);
				}
			}
		}
		return selectedAllHelps;
	}
	public static void putResellerPlans(List<OTTPackagesPlan> responsePlans)
	{
		getContentSP().edit().putString("responsePlans", new Gson().toJson(responsePlans)).commit();
	}
	/**
	 * Unlike getHelps, this returns null instead of an empty list when no plans have been stored.
	 */
	public static List<OTTPackagesPlan> getResellerPlans()
	{
		return new Gson().fromJson(getContentSP().getString("responsePlans", ""), new TypeToken<List<OTTPackagesPlan>>() {}.getType());
	}
	/**
	 * The VOD getters read these plans back and take the price and payment id of the first payment
	 * of each plan that carries a video.
	 */
	public static void putResellerSingleVodsPlans(List<OTTPackagesPlan> responsePlans)
	{
		getContentSP().edit().putString("responseSingleVodsPlans", new Gson().toJson(responsePlans)).commit();
	}

	/**
	 * Stores the settings first and then queues a download for each setting image that is not
	 * already on disk. responseSettings is iterated after the commit, so it must not be null.
	 */
	public static void putSettings(List<Setting> responseSettings)
	{
		Logger.log("DWIMAGES putSettings " );
		getContentSP().edit().putString("responseSettings", new Gson().toJson(responseSettings)).commit();

		// FETCH IMAGES
		for(Setting setting : responseSettings)
		{
			Logger.log("DWIMAGES putSettings imagePath "+setting.imagePath );
			if(Helper.imageExist(setting.imagePath)==null) {
				Logger.log("DWIMAGES setting not exist "+setting.imagePath );
				VolleyTasks.downloadImage(setting.imagePath);
			}
		}
	}
	/**
	 * Builds the top menu from the settings whose parentSettingId is "1", in stored order, and
	 * writes into FullscreenActivity's static fields the index at which each special entry ends
	 * up. The counter i grows only when an entry is added, so those indexes match positions in the
	 * returned list. Example for a non-tester with stored order liveTv, vod, epg: liveTv is added
	 * at 0, vod is skipped without touching i, and epg is added at 1, so EPG_SETTINGS_POSITION
	 * becomes 1.
	 */
	public static List<Setting> getTopMenuSettings(Context mContext)
	{
		List<Setting> topMenuSettings = new ArrayList<>();
		int i=0;
		List<Setting> allSettings = new Gson().fromJson(getContentSP().getString("responseSettings", ""), new TypeToken<List<Setting>>() {}.getType());
		if(allSettings!=null){
			for(Setting setting : allSettings)
			{
				if(setting.parentSettingId!=null && setting.parentSettingId.equals("1"))
				{
					if(setting.tag.equals("vod"))
					{
						if(SharedPreferencesHelper.hasMoviesSettings()) {// movie settings are only shown to testers
							topMenuSettings.add(SharedPreferencesHelper.translateSettings(mContext,setting));
							// VOD_SETTINGS_POSITION is written only when the vod entry is shown.
							// For non-testers it keeps whatever value it held before.
							FullscreenActivity.VOD_SETTINGS_POSITION = i;
							i++;
						}
					}else {
						// Each position field is set before the add and the increment, so it
						// receives the index of its own entry.
						if(setting.tag.equals("myVideos"))
						{
							FullscreenActivity.MY_VIDEOS_SETTINGS_POSITION = i;
						}
							else if(setting.tag.equals("radios"))
							{
								FullscreenActivity.RADIOS_SETTINGS_POSITION = i;
							}
						else if(setting.tag.equals("epg"))
							{
								FullscreenActivity.EPG_SETTINGS_POSITION = i;
							}
							topMenuSettings.add(SharedPreferencesHelper.translateSettings(mContext,setting));
							i++;

					}
				}
			}
		}
		return topMenuSettings;
	}
	/**
	 * Collects the children of setting "6" in stored order, translating each name. The debug entry
	 * is added only when the stored device's kind is "STB". The device is read once before the
	 * loop and is dereferenced only when a debug entry is reached.
	 */
	public static List<Setting> getTopMenuSettingSettings(Context mContext)
	{
		List<Setting> topMenuSettings = new ArrayList<>();
		List<Setting> allSettings = new Gson().fromJson(getContentSP().getString("responseSettings", ""), new TypeToken<List<Setting>>() {}.getType());
		UserDevice userDevice = getDevice();
		if(allSettings!=null){
			for(Setting setting : allSettings)
			{
				if(setting.parentSettingId!=null && setting.parentSettingId.equals("6")) {
					if (!setting.tag.equals("debug")) {
						topMenuSettings.add(SharedPreferencesHelper.translateSettings(mContext,setting));
					}else{
						if(userDevice.deviceKind.equals("STB"))
							topMenuSettings.add(SharedPreferencesHelper.translateSettings(mContext,setting));
					}
				}
			}
		}
		return topMenuSettings;
	}

	/**
	 * False when no user is stored, otherwise the user's tester flag. getTopMenuSettings uses it
	 * to decide whether the vod entry is shown.
	 */
	public static boolean hasMoviesSettings()
	{
		User user = getUser();
		return user != null ? user.isTester : false;
	}
	/**
	 * Replaces the server-given name with a localized string resource chosen by tag, changing and
	 * returning the same object. A tag not listed keeps its original name. Settings are parsed
	 * again on each read, so the new name is never written back to storage.
	 */
	private static Setting translateSettings(Context mContext, Setting setting)
	{
		if(setting.tag.equals("myVideos"))
		{
			setting.name = mContext.getString(R.string.menu_myVideos);
		}
		else if(setting.tag.equals("liveTv"))
		{
			setting.name = mContext.getString(R.string.menu_liveTv);
		}
		else if(setting.tag.equals("vod"))
		{
			setting.name = mContext.getString(R.string.menu_vod);
		}
		else if(setting.tag.equals("radios"))
		{
			setting.name = mContext.getString(R.string.menu_radio);
		}
		else if(setting.tag.equals("epg"))
		{
			setting.name = mContext.getString(R.string.menu_epg);
		}
		else if(setting.tag.equals("programList"))
		{
			setting.name = mContext.getString(R.string.menu_programList);
		}
		else if(setting.tag.equals("settings"))
		{
			setting.name = mContext.getString(R.string.menu_settings);
		}
		else if(setting.tag.equals("shop"))
		{
			setting.name = mContext.getString(R.string.menu_shop);
		}
		else if(setting.tag.equals("help"))
		{
			setting.name = mContext.getString(R.string.menu_help);
		}
		else if(setting.tag.equals("user"))
		{
			setting.name = mContext.getString(R.string.settings_user);
		}
		else if(setting.tag.equals("localUsers"))
		{
			setting.name = mContext.getString(R.string.settings_local_user);
		}
		else if(setting.tag.equals("language"))
		{
			setting.name = mContext.getString(R.string.settings_language);
		}
		else if(setting.tag.equals("parentalControl"))
		{
			setting.name = mContext.getString(R.string.settings_parental);
		}
		else if(setting.tag.equals("reminder"))
		{
			setting.name = mContext.getString(R.string.settings_reminder);
		}
		else if(setting.tag.equals("logOut"))
		{
			setting.name = mContext.getString(R.string.settings_logout);
		}
		else if(setting.tag.equals("teamViewerSupport"))
		{
			setting.name = mContext.getString(R.string.settings_support);
		}
		else if(setting.tag.equals("network"))
		{
			setting.name = mContext.getString(R.string.settings_network);
		}
		else if(setting.tag.equals("debug"))
		{
			setting.name = mContext.getString(R.string.settings_debug);
		}

		return setting;
	}

	/**
	 * Starts from the reseller's default language object and adds each additional language whose
	 * code differs from the default code, so the default is not added a second time from the
	 * additional list. An empty set is returned when no reseller is stored. Being a HashSet, the
	 * result has no defined order.
	 */
	public static Set<Language> getAllLanguages()
	{
		Set<Language> allLanguages = new HashSet<>();
		Reseller reseller = getReseller();
		if(reseller!=null) {
			if(reseller.defaultLanguage!=null) {
				allLanguages.add(reseller.defaultLanguageObject);
			}
			if(reseller.additionalLanguagesObjects!=null) {
				for(Language language : reseller.additionalLanguagesObjects)
				{
					if(!reseller.defaultLanguage.equals(language.getLanguageCode()))
						allLanguages.add(language);
				}
			}
		}
		return allLanguages;
	}

	public static void putUser(User responseUser)
	{
		getContentSP().edit().putString("responseUser", new Gson().toJson(responseUser)).commit();
	}
	/**
	 * Null when no user has been stored, or after removeUser or logoutUser.
	 */
	public static User getUser()
	{
		return  new Gson().fromJson(getContentSP().getString("responseUser", ""), new TypeToken<User>() {}.getType());
	}
	/**
	 * Stores the username encrypted with SimpleCrypto. If encryption throws, the plain value is
	 * written under the same key instead, and getUserUsername mirrors this by returning the raw
	 * stored string when decryption throws.
	 */
	public static void putUserUsername(String username)
	{
		try {
			getContentSP().edit().putString("userUsername", SimpleCrypto.encrypt(username)).commit();
		}catch (Exception e){
			getContentSP().edit().putString("userUsername", username).commit();
		}
	}
	/**
	 * With nothing stored, decrypt is handed an empty string. The result is whatever decrypt
	 * returns, or the empty raw value if it throws.
	 */
	public static String getUserUsername()
	{
		String response = "";
		try {
			response = SimpleCrypto.decrypt(getContentSP().getString("userUsername", ""));
		}catch (Exception e){
			response =  getContentSP().getString("userUsername", "");
		}
		return response;
	}
	/**
	 * Follows the same rule as putUserUsername, encrypting when possible and storing the raw value
	 * otherwise, under its own key.
	 */
	public static void putUserPassword(String password)
	{
		try {
			getContentSP().edit().putString("userPassword", SimpleCrypto.encrypt(password)).commit();
		}catch (Exception e){
			getContentSP().edit().putString("userPassword", password).commit();
		}

	}
	/**
	 * Decrypts the stored password and falls back to the raw stored string when decryption throws,
	 * matching putUserPassword.
	 */
	public static String getUserPassword()
	{
		String response = "";
		try {
			response = SimpleCrypto.decrypt(getContentSP().getString("userPassword", ""));
		}catch (Exception e){
			response =  getContentSP().getString("userPassword", "");
		}
		return response;
	}
	/**
	 * Removes only the user JSON. The stored username and password stay in place, and logoutUser
	 * does not clear them either.
	 */
	public static void removeUser()
	{
		getContentSP().edit().remove("responseUser").commit();
	}


	public static void putLocalUsers(List<LocalUser> responseLocalUsers)
	{
		getContentSP().edit().putString("responseLocalUser", new Gson().toJson(responseLocalUsers)).commit();
	}
	/**
	 * Null when nothing is stored. The lookups below each guard against that before they iterate.
	 */
	public static List<LocalUser> getLocalUsers()
	{
		return  new Gson().fromJson(getContentSP().getString("responseLocalUser", ""), new TypeToken<List<LocalUser>>() {}.getType());
	}
	public static void removeLocalUsers()
	{
		getContentSP().edit().remove("responseLocalUser").commit();
	}
	public static void putActiveLocalUserColor(String color)
	{
		getContentSP().edit().putString("activeLocalUserColor", color).commit();
	}
	/**
	 * Defaults to "red" when no color has been chosen, and getActiveLocalUser looks up a user by
	 * that value.
	 */
	public static String getActiveLocalUserColor()
	{
		return getContentSP().getString("activeLocalUserColor", "red");
	}

	/**
	 * The long argument is autoboxed for the equals call. The first local user it matches is
	 * returned, or null when none match or no list is stored.
	 */
	public static LocalUser getLocalUserById(long attachedToLocalUserId)
	{
		List<LocalUser> localUsers = getLocalUsers();
		if(localUsers != null)
		{
			for(LocalUser localUser:localUsers)
			{
				if(localUser.localUserSettingId.equals(attachedToLocalUserId))
				{
					return localUser;
				}
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on color. Returns the first match, or null.
	 */
	public static LocalUser getLocalUserByColor(String color)
	{
		List<LocalUser> localUsers = getLocalUsers();
		if(localUsers != null)
		{
			for(LocalUser localUser:localUsers)
			{
				if(localUser.color.equals(color))
				{
					return localUser;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the local user whose color equals the stored active color, which defaults to "red".
	 * When no user has that color it falls back to the first user in the stored list. It returns
	 * null only when no list is stored at all.
	 */
	public static LocalUser getActiveLocalUser()
	{
		String activeColor = getActiveLocalUserColor();
		List<LocalUser> localUsers = getLocalUsers();
		if(localUsers != null)
		{
				for(LocalUser localUser:localUsers)
				{
					if(localUser.color.equals(activeColor))
					{
						return localUser;
					}
				}

				return localUsers.get(0);

		}
		return null;
	}

	public static void putUserDevices(List<UserDevice> responseUserDevices)
	{
		getContentSP().edit().putString("responseUserDevices", new Gson().toJson(responseUserDevices)).commit();
	}
	/**
	 * Null when nothing is stored. logoutUser clears this list through removeUserDevices.
	 */
	public static List<UserDevice> getUserDevices()
	{
		return  new Gson().fromJson(getContentSP().getString("responseUserDevices", ""), new TypeToken<List<UserDevice>>() {}.getType());
	}
	public static void removeUserDevices()
	{
		getContentSP().edit().remove("responseUserDevices").commit();
	}


	/**
	 * Calls updateUser on the content database with the stored user's id and false. This must run
	 * before removeUser, because afterwards getUser returns null and the id is lost. The sequence
	 * then clears the user, recordings, catalogue, channel, radio, reminder and token keys and
	 * resets the launcher and logged-in flags. Each remove commits on its own. Reseller, settings,
	 * servers, device, language, purchased VODs and stored credentials are left in place.
	 */
	public static void logoutUser(Context mContext)
	{
		Logger.log("logout user");

		ContentProviderHelper.DBHelper contentDbh = new ContentProviderHelper.DBHelper(mContext);
		User user = getUser();

		if(user!=null){
			contentDbh.updateUser(user.userId, false);
		}

		SharedPreferencesHelper.removeUser();
		SharedPreferencesHelper.removeAvailableRecordingSeconds();
		SharedPreferencesHelper.removeCategories();
		SharedPreferencesHelper.removeChannels();
		SharedPreferencesHelper.removeLastPlayedChannel();
		SharedPreferencesHelper.removeLocalUsers();
		SharedPreferencesHelper.removeLockedChannels();
		SharedPreferencesHelper.removeRadios();
		SharedPreferencesHelper.removeReminders();
		SharedPreferencesHelper.removeToken();
		SharedPreferencesHelper.removeTotalRecordingSeconds();
		SharedPreferencesHelper.removeVods();
		SharedPreferencesHelper.removeUserVideos();
		SharedPreferencesHelper.removeUserDevices();
		// Resetting these flags to false makes hasLauncherPackage and isLogged report no session,
		// the same as on a fresh install.
		SharedPreferencesHelper.putHasLauncherAccess(false);
		SharedPreferencesHelper.putIsLogged(false);
	}

	/**
	 * hasService reads this list back and matches plan ids exactly.
	 */
	public static void putServices(List<Service> serviceList)
	{
		getContentSP().edit().putString("responseServices", new Gson().toJson(serviceList)).commit();
	}
	public static void putHasLauncherAccess(boolean hasLauncherAccessPackage)
	{
		getContentSP().edit().putBoolean("hasLauncherAccessPackage", hasLauncherAccessPackage).commit();
	}
	/**
	 * Defaults to false until putHasLauncherAccess is called.
	 */
	public static boolean hasLauncherPackage()
	{
		return getContentSP().getBoolean("hasLauncherAccessPackage", false);
	}
	/**
	 * True when any stored service carries exactly the given plan id. False when none does or no
	 * services are stored.
	 */
	public static boolean hasService(String ottPlanId)
	{
		List<Service> userServices = new Gson().fromJson(getContentSP().getString("responseServices", ""), new TypeToken<List<Service>>() {}.getType());
		if(userServices != null)
		{
			for(Service service:userServices)
			{
				if(service.ottPlanId.equals(ottPlanId))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null device is allowed: logging is skipped, Gson writes the literal "null", and getDevice
	 * parses that back to null.
	 */
	public static void putDevice(UserDevice device)
	{
		if(device!=null)
		{
		Logger.log("putdevice "+device.toString());

		}
		getContentSP().edit().putString("device", new Gson().toJson(device)).commit();
	}
	public static UserDevice getDevice()
	{
		return  new Gson().fromJson(getContentSP().getString("device", ""), new TypeToken<UserDevice>() {}.getType());
	}

	/**
	 * Upper-cases the value before storing, so getHelps compares against a consistent case. A null
	 * argument throws.
	 */
	public static void putSelectedLanguage(String lang)
	{
		getContentSP().edit().putString("selectedLanguage", lang.toUpperCase()).commit();
	}
	/**
	 * Defaults to "MK" when nothing is stored, and the value is upper-cased again on read.
	 */
	public static String getSelectedLanguage()
	{
		return getContentSP().getString("selectedLanguage", "MK").toUpperCase();
	}

	public static void putServerTimeDifference(long milliseconds)
	{
		getContentSP().edit().putLong("serverTimeDifference", milliseconds).commit();
	}
	/**
	 * Signed offset in milliseconds as given by the caller, 0 until it has been stored.
	 */
	public static long getServerTimeDifference()
	{
		return getContentSP().getLong("serverTimeDifference", 0);
	}
	public static void putToken(Token token)
	{
		getContentSP().edit().putString("userToken", new Gson().toJson(token)).commit();
	}
	/**
	 * Returns an empty string, not null, when no token is stored. getTokenExpireTime returns 0 in
	 * the same case, and both parse the stored JSON separately.
	 */
	public static String getToken()
	{
		Token token = new Gson().fromJson(getContentSP().getString("userToken", ""), new TypeToken<Token>() {}.getType());
		return token!=null?token.getToken():"";
	}
	public static long getTokenExpireTime()
	{
		Token token = new Gson().fromJson(getContentSP().getString("userToken", ""), new TypeToken<Token>() {}.getType());

		return token!=null?token.getExpiresOn():0;
	}
	public static void removeToken()
	{
		getContentSP().edit().remove("userToken").commit();
	}

	public static void putEpgVersion(long epgVersion)
	{
		getContentSP().edit().putLong("epgVersion", epgVersion).commit();
	}
	/**
	 * 0 until a version has been stored.
	 */
	public static long getEpgVersion()
	{
		return getContentSP().getLong("epgVersion", 0);
	}

	/**
	 * Saves the channel list, queues a logo download for each channel whose logo is not on disk,
	 * and rebuilds the adult-channel id list from the isAdult flags. The adult list is replaced on
	 * every call, so it follows the latest list passed here, including lists reordered by
	 * updateChannelsPositions. The key carries a trailing apostrophe, and getChannels and
	 * removeChannels use the same spelling.
	 */
	public static void putChannels(List<Channel> responseChannels)
	{
		Logger.log("putChannels "+responseChannels);
		getContentSP().edit().putString("responseChannels'", new Gson().toJson(responseChannels)).commit();

        // DOWNLOAD IMAGES
		Logger.log("DWIMAGES putChannels "+responseChannels.size());
        List<String> channelsAdult = new ArrayList<>();
        for(Channel channel : responseChannels)
        {

			if(Helper.imageExist(channel.logoLocation)==null) {
				VolleyTasks.downloadImage(channel.logoLocation);
			}

            if(channel.isAdult){
                channelsAdult.add(channel.channelId);
            }

        }
        getContentSP().edit().putString("channelsAdult", new Gson().toJson(channelsAdult)).commit();
	}

	/**
	 * Null when no channels are stored. The lookups by position below treat the stored order as
	 * ascending position order.
	 */
	public static List<Channel> getChannels()  {
		return new Gson().fromJson(getContentSP().getString("responseChannels'", ""), new TypeToken<List<Channel>>()
		{}.getType());
	}

    /**
     * Channel ids flagged as adult by the last putChannels call. putLockedChannels appends these
     * when adult blackout is on.
     */
    public static List<String> getAdultChannels()  {
        return new Gson().fromJson(getContentSP().getString("channelsAdult", ""), new TypeToken<List<String>>()
        {}.getType());
    }

	/**
	 * Copies each new position onto the matching stored channel, where the first entry in lcp for
	 * an id wins and unmatched channels keep their old position. The channels are then sorted by
	 * position and stored through putChannels, which also reruns the logo and adult bookkeeping.
	 * Example: stored A(1), B(2), C(3) with lcp [C→1, A→3] gives C(1), B(2), A(3). When no
	 * channels are stored, an empty list is written.
	 */
	public static void updateChannelsPositions(List<ChannelPosition> lcp)  {

		List<Channel> allChannels = getChannels();
		List<Channel> allChannelsChanged = new ArrayList<>();
		if(allChannels!= null) {
			for (Channel channel : allChannels) {
				for (ChannelPosition chPosition : lcp) {
					if (channel.channelId.equals(chPosition.channelId)) {
						channel.channelPosition = chPosition.position;
						break;
					}
				}
				allChannelsChanged.add(channel);
			}
		}
		if(allChannelsChanged.size()>0){
			Collections.sort(allChannelsChanged, new Comparator<Channel>() {
				public int compare(Channel object1, Channel object2) {
					// Compares positions three ways with explicit tests instead of subtraction, so
					// large values cannot overflow the result. Collections.sort is stable, so
					// channels with equal positions keep their stored order.
					return object1.channelPosition < object2.channelPosition ? -1 : object1.channelPosition > object2.channelPosition ? 1 : 0;
				}
			});
		}
		putChannels(allChannelsChanged);
	}

	public static Channel getFirstChannel(int position, String activeChannelId)  {
		List<Channel> allChannels = getChannels();
		List<Channel> allChannelsResponse = new ArrayList<>();
		if (position > 1 && allChannels!=null) {
			for(int i=0; i<allChannels.size(); i++) {
				if (allChannels.get(i).channelPosition >= position){
					for(int j=i; j>0; j--) {
						if(allChannels.get(j-1).channelId != activeChannelId) {
							allChannelsResponse.add(allChannels.get(j - 1));
						}
						if(allChannelsResponse.size()==2){
                            break;
                        }
					}
					if(allChannelsResponse.size()==2){
						break;
					}
				}

			}
		}

		for(Channel channel:allChannelsResponse)
		{
			Logger.log("channel in twoChannels "+channel);

		}
		return null;
	}

	/**
	 * Returns the channel just before the first one at or after position, or the one before that
	 * when the nearer one is the active channel, or null when there is none. Needs the list sorted
	 * by position.
	 */
	public static Channel getSecondChannel(int position, String activeChannelId)  {
		// Example with stored positions 1, 2, 5 and position 4: the loop stops at index 2. Index 1
		// is returned unless it is the active channel, in which case index 0 is returned.
		List<Channel> allChannels = getChannels();
		if (position > 1 && allChannels!=null) {
				for(int i=0; i<allChannels.size(); i++) {
					if (allChannels.get(i).channelPosition >= position){
						return i > 0 && !allChannels.get(i - 1).channelId.equals(activeChannelId)?
								allChannels.get(i - 1) : i > 1 ? allChannels.get(i - 2) : null;
					}
				}
			}

		return null;
	}

	/**
	 * Finds the index of the first channel at or after the given position and returns two channels
	 * before it and two after it, wrapping around the ends of the list so the strip loops. If no
	 * channel reaches the position, the index stays 0 and the first branch runs. A missing list,
	 * or an index outside the list, throws inside the try and yields null.
	 */
	public static List<Channel> getFourChannels(int position, String activeChannelId)  {
		Logger.log("channelPosition fivechannels " + position);

        int activeChannelPosition=0;
		List<Channel> allChannelsResponse = new ArrayList<>();
        List<Channel> allChannels = getChannels();
        try {
            if (allChannels != null) {
                for (int i = 0; i < (allChannels.size()); i++) {
                    if (allChannels.get(i).channelPosition >= position) {
                        activeChannelPosition = i;
                        break;
                    }
                }
            }

            Logger.log("activeChannelPosition fivechannels " + activeChannelPosition);

            // Each branch wraps a different edge. Example with 10 channels: index 0 gives 8, 9, 1,
            // 2; index 1 gives 9, 0, 2, 3; index 9 gives 7, 8, 0, 1; index 8 gives 6, 7, 9, 0;
            // index 5 gives 3, 4, 6, 7.
            if(activeChannelPosition==0)
            {
				allChannelsResponse.add(allChannels.get(allChannels.size()-2));
                allChannelsResponse.add(allChannels.get(allChannels.size()-1));
                allChannelsResponse.add(allChannels.get(activeChannelPosition+1));
                allChannelsResponse.add(allChannels.get(activeChannelPosition+2));
            }else if(activeChannelPosition==1){
                allChannelsResponse.add(allChannels.get(allChannels.size()-1));
                allChannelsResponse.add(allChannels.get(0));
                allChannelsResponse.add(allChannels.get(activeChannelPosition+1));
                allChannelsResponse.add(allChannels.get(activeChannelPosition+2));
            }else if(activeChannelPosition == allChannels.size()-1){
                allChannelsResponse.add(allChannels.get(allChannels.size()-3));
                allChannelsResponse.add(allChannels.get(allChannels.size()-2));
                allChannelsResponse.add(allChannels.get(0));
                allChannelsResponse.add(allChannels.get(1));
            }else if(activeChannelPosition == allChannels.size()-2){
                allChannelsResponse.add(allChannels.get(allChannels.size()-4));
                allChannelsResponse.add(allChannels.get(allChannels.size()-3));
                allChannelsResponse.add(allChannels.get(allChannels.size()-1));
                allChannelsResponse.add(allChannels.get(0));
            }else {
                allChannelsResponse.add(allChannels.get(activeChannelPosition-2));
                allChannelsResponse.add(allChannels.get(activeChannelPosition-1));
                allChannelsResponse.add(allChannels.get(activeChannelPosition+1));
                allChannelsResponse.add(allChannels.get(activeChannelPosition+2));
            }

			for(Channel channel:allChannelsResponse)
			{
				Logger.log("channel in fivechannel s "+channel);

			}


            // Every branch adds exactly four channels, so the list is returned whenever no index
            // threw.
            return allChannelsResponse.size() == 4 ? allChannelsResponse : null;
        }catch (Exception e){
            return null;
        }

	}

	public static void removeChannels()
	{
		// Uses the same apostrophe-suffixed key as putChannels and getChannels.
		getContentSP().edit().remove("responseChannels'").commit();
	}

	/**
	 * Keeps the stored channel order. Returns an empty list, never null, when nothing is stored.
	 */
	public static List<Channel> getChannelsWithDRV(){
		List<Channel> channelsWithDVR = new ArrayList<>();
		List<Channel> channels = getChannels();
		if(channels != null) {
			for (Channel channel : channels) {
				if (channel.recordingAvailability) {
					channelsWithDVR.add(channel);
				}
			}
		}
		return channelsWithDVR;
	}
	/**
	 * When adultBlackout is true, the stored adult ids are appended to the caller's own list, so
	 * that list is changed and may hold an id twice. contains still answers correctly when an id
	 * appears twice. channelsArray must not be null because its size is logged first.
	 */
	public static void putLockedChannels(List<String> channelsArray, boolean adultBlackout)
	{
        Logger.log("putLockedChannels "+adultBlackout);
        Logger.log("putLockedChannels 1 "+channelsArray.size());
        if(adultBlackout) {
            List<String> adultChannels = getAdultChannels();
            if(adultChannels!=null) {
                channelsArray.addAll(adultChannels);
            }
        }
        Logger.log("putLockedChannels 2 "+channelsArray.size());
		getContentSP().edit().putString("responseLockedChannels", new Gson().toJson(channelsArray)).commit();
	}

	public static List<String> getLockedChannels()
	{
		return  new Gson().fromJson(getContentSP().getString("responseLockedChannels", ""), new TypeToken<List<String>>() {}.getType());
	}

	/**
	 * Parses the stored list up to twice. Returns false when nothing is stored.
	 */
	public static boolean isChannelLocked(String channelId)
	{
		return getLockedChannels() != null ? getLockedChannels().contains(channelId) : false;
	}

	public static void removeLockedChannels()
	{
		getContentSP().edit().remove("responseLockedChannels").commit();
	}

	public static void putLastPlayedChannel(Channel channel)
	{
		getContentSP().edit().putString("lastPlayedChannel", new Gson().toJson(channel)).commit();
	}

	public static Channel getLastPlayedChannel()
	{
		// Null until a channel has been played. logoutUser removes it.
		return  new Gson().fromJson(getContentSP().getString("lastPlayedChannel", ""), new TypeToken<Channel>() {}.getType());
	}
	public static void removeLastPlayedChannel()
	{
		getContentSP().edit().remove("lastPlayedChannel").commit();
	}

	public static void putLastSendLostEPG(long time){
		getContentSP().edit().putLong("lastSentLostEPG", time).commit();
	}

	public static long getLastSendLostEPG()
	{
		// 0 until a time has been stored, so the first comparison against the current time sees
		// the full epoch span.
		return  getContentSP().getLong("lastSentLostEPG", 0);
	}

	/**
	 * Returns the first channel in stored order, which after updateChannelsPositions has the
	 * lowest position, or null for a missing or empty list.
	 */
	public static Channel getFirstChannel()
	{
		List<Channel> channels = getChannels();
		if(channels != null && channels.size() > 0)
		{
			return channels.get(0);
		}
		return null;
	}

	// falls back to the last channel when no channel has the given id
	public static Channel getChannelById(String channelId)
	{
		// Returns null only when no list is stored. An empty list also gives null, because
		// channelPrev never leaves null.
		List<Channel> channels = getChannels();
		if(channels != null)
		{
			Channel channelPrev = null;
			for(Channel channel:channels)
			{
				channelPrev = channel;
				if(channel.channelId.equals(channelId))
				{
					return channel;
				}
			}
			return channelPrev;
		}
		return null;
	}

	public static Channel getChannelByExactPosition(int position)
	{
		// Exact match only. A position that no channel holds gives null, unlike
		// getChannelByPosition.
		List<Channel> channels = getChannels();
		if(channels != null)
		{
			for(Channel channel:channels)
			{
				if(channel.channelPosition == position)
				{
					return channel;
				}
			}
		}
		return null;
	}

	// first channel at or after the given position, otherwise the last channel
	public static Channel getChannelByPosition(int position)
	{
		// Relies on the list being sorted by position. Example with positions 1, 3, 7: a request
		// for 4 returns the channel at 7, and a request for 9 returns that same channel as the
		// last one.
		List<Channel> channels = getChannels();
		if(channels != null)
		{
			Channel channelPrev = null;
			for(Channel channel:channels)
			{
				channelPrev = channel;
				if(channel.channelPosition >= position)
				{
					return channel;
				}
			}
			return channelPrev;
		}
		return null;
	}


	/**
	 * Stores the radio list and queues a download for each logo not yet on disk. radios must not
	 * be null because it is iterated after the commit.
	 */
	public static void putRadios(List<RadioDTO> radios)
	{
		getContentSP().edit().putString("responseRadios", new Gson().toJson(radios)).commit();

		// FETCH IMAGES
		for(RadioDTO radio : radios)
		{

			if(Helper.imageExist(radio.logo)==null) {
				VolleyTasks.downloadImage(radio.logo);
			}
		}

	}

	/**
	 * Wraps each stored DTO in a Radio. Returns an empty list, never null, when nothing is stored.
	 */
	public static List<Radio> getRadios()
	{
		List<Radio> radios = new ArrayList<Radio>();
		List<RadioDTO> allRadios = new Gson().fromJson(getContentSP().getString("responseRadios", ""), new TypeToken<List<RadioDTO>>() {}.getType());

		if(allRadios!=null) {
			for (RadioDTO allRadio : allRadios) {
				radios.add(new Radio(allRadio));
			}
		}
		return radios;
	}

	public static void removeRadios()
	{
		getContentSP().edit().remove("responseRadios").commit();
	}


	/**
	 * Keeps only the reminders whose expiry is still in the future and stores them. It then
	 * cancels every alarm recorded by the previous call and schedules new wake-up alarms five
	 * minutes before each expiry. Finally it saves the new alarm ids, hands the reminders to the
	 * EPG database and asks any registered EPG listener to refresh. The ids have to be kept
	 * because an alarm can only be cancelled by rebuilding a matching PendingIntent with the same
	 * request code.
	 */
	public static void putReminders(List<TvProgramReminder> tvProgramReminders, Context context)
	{
		List<TvProgramReminder> tvProgramRemindersResponse = new ArrayList<>();

		if(tvProgramReminders !=null) {
			for (TvProgramReminder allReminder : tvProgramReminders) {
				if (allReminder.expireDateTime > new Date().getTime()) {
					tvProgramRemindersResponse.add(allReminder);
				}
			}
		}
		getContentSP().edit().putString("responseReminder", new Gson().toJson(tvProgramRemindersResponse)).commit();

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The rebuilt intent has the same component as the one that was scheduled, and
		// PendingIntent matching ignores extras, so cancel reaches the earlier alarm even without
		// its intentID extra.
		List<Integer> alarmsIntentsIds = getAlarmsIntentsIds();
		if(alarmsIntentsIds != null)
		{
			for (Integer alarmId:alarmsIntentsIds)
			{
				try {
					Intent updateServiceIntent = new Intent(context,ReminderReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId,
							updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					alarms.cancel(pendingIntent);
				} catch (Exception e) {
					Logger.logError("AlarmManager update was not setAlarm . ", e);
				}
			}
		}
		// Collects the request codes of this call's alarms, so the next call can cancel them.
		List<Integer> updateAlarmIntentsIds = new ArrayList<>();
		TvProgramReminder prevTvProgramReminder = null;
		int i=0;
		for (TvProgramReminder allReminder : tvProgramRemindersResponse) {

			// A reminder that expires within the next five minutes is still stored, but it gets no
			// alarm because its trigger time has already passed.
			if(allReminder.expireDateTime - DateTimeParser.minutes(5) > new Date().getTime()) {
				if(i!=0 && prevTvProgramReminder.expireDateTime==allReminder.expireDateTime){
					break;
				}
				Intent alarmIntent = new Intent(context, ReminderReceiver.class);
				// The request code is the reminder's timestamp cast to int, which keeps only its
				// low 32 bits. FLAG_CANCEL_CURRENT drops any existing PendingIntent with that
				// code, so the new extra is the one delivered.
				int alarmId = (int) allReminder.timestamp;
				// The reminder id travels as a Long extra named intentID.
				alarmIntent.putExtra("intentID", Long.valueOf(allReminder.tvProgramReminderId));
				updateAlarmIntentsIds.add(alarmId);
				Logger.log("test alarm ");

				PendingIntent recurringDownload =
						PendingIntent.getBroadcast(context, alarmId,
								alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				// Uses wall-clock time and wakes the device. Example: a reminder expiring at T
				// triggers at T minus 300000 ms.
				alarms.set(AlarmManager.RTC_WAKEUP, allReminder.expireDateTime - DateTimeParser.minutes(5), recurringDownload);
				Logger.log("test alarm "+allReminder.tvProgramName+" "+DateTimeParser.parseStartTimeyyyyMMddHHmmAMPM(allReminder.expireDateTime - DateTimeParser.minutes(5)));
			}
		}
		AppController.getInstance().getEpgDatabaseHelper().updateReminders(tvProgramRemindersResponse);

		// Saved only after all alarms are set, so the list matches exactly the alarms this call
		// scheduled.
		saveAlarmsIntentsIds(updateAlarmIntentsIds);

		RefreshEPGInterface refreshEPGInterface = AppController.getInstance().getRefreshEPGInterface();
		if(refreshEPGInterface!=null){
			refreshEPGInterface.refreshEPG();
		}
	}

	private static void saveAlarmsIntentsIds(List<Integer> alarmsIntentsIds)
	{
		getContentSP().edit().putString("alarmIntentsIds", new Gson().toJson(alarmsIntentsIds)).commit();
	}

	private static List<Integer> getAlarmsIntentsIds()
	{
		return new Gson().fromJson(getContentSP().getString("alarmIntentsIds", ""), new TypeToken<List<Integer>>() {}.getType());
	}

	/**
	 * Filters out expired reminders on read as well, because stored reminders can expire after
	 * putReminders ran. Returns an empty list, never null.
	 */
	public static List<TvProgramReminder> getReminders()
	{
		List<TvProgramReminder> tvProgramRemindersResponse = new ArrayList<>();
		List<TvProgramReminder> tvProgramReminders =  new Gson().fromJson(getContentSP().getString("responseReminder", ""), new TypeToken<List<TvProgramReminder>>() {}.getType());
		Logger.log("allReminders.size() "+(tvProgramReminders!=null?tvProgramReminders.size():0));

		if(tvProgramReminders!=null) {
			long dateNow = new Date().getTime();

			for(TvProgramReminder allReminder : tvProgramReminders)
			{
				if(allReminder.expireDateTime > dateNow) {
					tvProgramRemindersResponse.add(allReminder);
				}
			}
		}
		return tvProgramRemindersResponse;
	}

	/**
	 * Exact match on program id among the reminders that have not expired.
	 */
	public static boolean isInReminders(String tvProgramId)
	{
		List<TvProgramReminder> reminders = getReminders();
		if(reminders != null)
		{
			for(TvProgramReminder reminder : reminders)
			{
				Logger.log(reminder.tvProgramId+" isInReminders equals "+tvProgramId);
				if(reminder.tvProgramId.equals(tvProgramId))
				{
					return true;
				}
			}
		}
		return false;
	}
	public static void removeReminders()
	{
		getContentSP().edit().remove("responseReminder").commit();
	}

	/**
	 * Searches only reminders that have not expired, so the id of a reminder whose time has passed
	 * gives null.
	 */
	public static TvProgramReminder getReminderById(long reminderId)
	{
		List<TvProgramReminder> reminders = getReminders();
		for(TvProgramReminder reminder : reminders)
		{
			if(reminder.tvProgramReminderId == reminderId)
			{
				return reminder;
			}
		}
		return null;
	}
	/**
	 * Matches the program's programId against each unexpired reminder's tvProgramId and returns
	 * the first match, or null.
	 */
	public static TvProgramReminder findReminder(TvProgram tvProgram)
	{
		List<TvProgramReminder> reminders = getReminders();
		for(TvProgramReminder reminder : reminders)
		{
			if(reminder.tvProgramId.equals(tvProgram.programId))
			{
				return reminder;
			}
		}
		return null;
	}

	public static void putAvailableRecordingSeconds(long availableRecordingSeconds)
	{
		getContentSP().edit().putLong("availableRecordingSeconds", availableRecordingSeconds).commit();
	}
	/**
	 * 0 until stored. logoutUser clears both recording counters.
	 */
	public static long getAvailableRecordingSeconds()
	{
		return getContentSP().getLong("availableRecordingSeconds", 0);
	}
	public static void putTotalRecordingSeconds(long totalRecordingSeconds)
	{
		getContentSP().edit().putLong("totalRecordingSeconds", totalRecordingSeconds).commit();
	}
	public static long getTotalRecordingSeconds()
	{
		return getContentSP().getLong("totalRecordingSeconds", 0);
	}
	public static void removeTotalRecordingSeconds()
	{
		getContentSP().edit().remove("totalRecordingSeconds").commit();
	}
	public static void removeAvailableRecordingSeconds()
	{
		getContentSP().edit().remove("availableRecordingSeconds").commit();
	}

	/**
	 * Stores the recordings, mirrors them into the EPG database, and then asks the registered EPG
	 * listener, if any, to redraw.
	 */
	public static void putUserVideo(List<UserVideo> userVideos)
	{
		getContentSP().edit().putString("responseUserVideos", new Gson().toJson(userVideos)).commit();
		AppController.getInstance().getEpgDatabaseHelper().updateUserVideos(userVideos);

		RefreshEPGInterface refreshEPGInterface = AppController.getInstance().getRefreshEPGInterface();
		if(refreshEPGInterface!=null){
			refreshEPGInterface.refreshEPG();
		}
	}
	public static List<UserVideo> getUserVideo()
	{
		return  new Gson().fromJson(getContentSP().getString("responseUserVideos", ""), new TypeToken<List<UserVideo>>() {}.getType());
	}

	/**
	 * Returns null without parsing when no recordings are stored. Otherwise recordingId is parsed
	 * as an int before the search, so an id that is not numeric throws NumberFormatException.
	 */
	public static UserVideo getUserVideoById(String recordingId)
	{
		List<UserVideo> userVideos = getUserVideo();
		if(userVideos != null)
		{
			int validId = Integer.valueOf(recordingId);
			for(UserVideo userVideo : userVideos)
			{
				Logger.log("userVideo.userVideoId "+userVideo.userVideoId+" == "+recordingId);
				if(userVideo.userVideoId == validId)
				{
					return userVideo;
				}
			}
		}
		return null;
	}
	public static void removeUserVideos()
	{
		getContentSP().edit().remove("responseUserVideos").commit();
	}


	/**
	 * A null programId, or no stored recordings, gives null. Recordings without a store or program
	 * id are skipped.
	 */
	public static UserVideo isInUserVideos(String programId)
	{
		List<UserVideo> userVideos = getUserVideo();
		if(programId != null && userVideos != null) {
			for (UserVideo userVideo : userVideos) {
				if (userVideo.userVideoStore != null && userVideo.userVideoStore.programId != null && userVideo.userVideoStore.programId.equals(programId)) {
					return userVideo;
				}
			}
		}
		return null;
	}



	public static void putVideoOnDemands(List<VideoOnDemandDTO> videoOnDemands)
	{
		getContentSP().edit().putString("responseVods", new Gson().toJson(videoOnDemands)).commit();
	}

	/**
	 * Merges three sources into one set. Catalogue VODs and purchased VODs are added with price 0
	 * and no payment id. Single-VOD plans that have at least one payment are added with the first
	 * payment's price, converted with longValue, and its payment id. Whether a title found in
	 * several sources appears once depends on VideoOnDemand's equals and hashCode.
	 */
	public static Set<VideoOnDemand> getVideoOnDemands()
	{
		Set<VideoOnDemand> videoOnDemandsResponse = new HashSet<>();
		List<VideoOnDemandDTO> responseVods =  new Gson().fromJson(getContentSP().getString("responseVods", ""), new TypeToken<List<VideoOnDemandDTO>>() {}.getType());
		if(responseVods!=null) {
			for (VideoOnDemandDTO vod : responseVods) {
				videoOnDemandsResponse.add(new VideoOnDemand(vod, 0, null));
			}
		}
		List<PurchasedVOD> responsePurchasedVods =  new Gson().fromJson(getContentSP().getString("responsePurchasedVods", ""), new TypeToken<List<PurchasedVOD>>() {}.getType());
		if(responsePurchasedVods!=null) {
			for (PurchasedVOD vod : responsePurchasedVods) {
				if(vod.videoOnDemand!=null){
					videoOnDemandsResponse.add(new VideoOnDemand(vod.videoOnDemand, 0, null));
				}
			}
		}
		List<OTTPackagesPlan> responsePackages =  new Gson().fromJson(getContentSP().getString("responseSingleVodsPlans", ""), new TypeToken<List<OTTPackagesPlan>>() {}.getType());
		if(responsePackages!=null) {
			for (OTTPackagesPlan vod : responsePackages) {
				if(vod.videoOnDemand!=null && vod.ottPlanPayments!=null && vod.ottPlanPayments.size()>0){
					videoOnDemandsResponse.add(new VideoOnDemand(vod.videoOnDemand, vod.ottPlanPayments.get(0).price.longValue(), vod.ottPlanPayments.get(0).ottPaymentId));
				}
			}
		}
		return videoOnDemandsResponse;
	}

	/**
	 * Applies the same three sources and pricing as getVideoOnDemands, keeping only the titles
	 * with a category whose id equals categoryId. A title listed under that category twice is
	 * added twice, but the set absorbs equal entries.
	 */
	public static Set<VideoOnDemand> getVideoOnDemandsByCategory(String categoryId)
	{
		Set<VideoOnDemand> videoOnDemandsResponse = new HashSet<>();

		List<VideoOnDemandDTO> responseVods =  new Gson().fromJson(getContentSP().getString("responseVods", ""), new TypeToken<List<VideoOnDemandDTO>>() {}.getType());
		if(responseVods!=null) {
			for (VideoOnDemandDTO vod : responseVods) {
				if(vod.categories!=null) {
					for (Category category : vod.categories) {
						if (category.categoryId.equals(categoryId)) {
							videoOnDemandsResponse.add(new VideoOnDemand(vod, 0, null));
						}
					}
				}
			}
		}

		List<PurchasedVOD> responsePurchasedVods =  new Gson().fromJson(getContentSP().getString("responsePurchasedVods", ""), new TypeToken<List<PurchasedVOD>>() {}.getType());
		if(responsePurchasedVods!=null) {
			for (PurchasedVOD vod : responsePurchasedVods) {
				if(vod.videoOnDemand!=null && vod.videoOnDemand.categories!=null){
					for(Category category : vod.videoOnDemand.categories) {
						if (category.categoryId.equals(categoryId)) {
							videoOnDemandsResponse.add(new VideoOnDemand(vod.videoOnDemand, 0, null));
						}
					}
				}
			}
		}
		List<OTTPackagesPlan> responsePackages =  new Gson().fromJson(getContentSP().getString("responseSingleVodsPlans", ""), new TypeToken<List<OTTPackagesPlan>>() {}.getType());
		if(responsePackages!=null) {
			for (OTTPackagesPlan vod : responsePackages) {
				if(vod.videoOnDemand!=null && vod.videoOnDemand.categories!=null && vod.ottPlanPayments!=null && vod.ottPlanPayments.size()>0){
					for(Category category : vod.videoOnDemand.categories) {
						if (category.categoryId.equals(categoryId)) {
							videoOnDemandsResponse.add(new VideoOnDemand(vod.videoOnDemand, vod.ottPlanPayments.get(0).price.longValue(), vod.ottPlanPayments.get(0).ottPaymentId));
						}
					}
				}
			}
		}
		return videoOnDemandsResponse;
	}

	/**
	 * Unlike getVideoOnDemands, this leaves out the paid single-VOD plans, so it covers only
	 * catalogue and purchased titles, all at price 0.
	 */
	public static Set<VideoOnDemand> getAvailableVideoOnDemands()
	{
		Set<VideoOnDemand> videoOnDemandsResponse = new HashSet<>();
		List<VideoOnDemandDTO> responseVods =  new Gson().fromJson(getContentSP().getString("responseVods", ""), new TypeToken<List<VideoOnDemandDTO>>() {}.getType());
		if(responseVods!=null) {
			for (VideoOnDemandDTO vod : responseVods) {
				videoOnDemandsResponse.add(new VideoOnDemand(vod, 0, null));
			}
		}
		List<PurchasedVOD> responsePurchasedVods =  new Gson().fromJson(getContentSP().getString("responsePurchasedVods", ""), new TypeToken<List<PurchasedVOD>>() {}.getType());
		if(responsePurchasedVods!=null) {
			for (PurchasedVOD vod : responsePurchasedVods) {
				if(vod.videoOnDemand!=null){
					videoOnDemandsResponse.add(new VideoOnDemand(vod.videoOnDemand, 0, null));
				}
			}
		}
		return videoOnDemandsResponse;
	}

	/**
	 * Searches only the available VODs, so a title offered only as a paid plan is not found. The
	 * set is never null, so the guard always passes.
	 */
	public static VideoOnDemand getVodById(String vodId)
	{
		Set<VideoOnDemand> allVods = SharedPreferencesHelper.getAvailableVideoOnDemands();
		if (allVods != null) {
			for (VideoOnDemand videoOnDemand : allVods) {
				if (videoOnDemand.vodId.equals(vodId)) {
					return videoOnDemand;
				}
			}
		}
		return null;
	}

	/**
	 * The VOD getters read this list. Neither removeVods nor logoutUser clears it.
	 */
	public static void putPurchasedVods(List<PurchasedVOD> purchasedVODs)
	{
		getContentSP().edit().putString("responsePurchasedVods", new Gson().toJson(purchasedVODs)).commit();
	}

	public static void removeVods()
	{
		getContentSP().edit().remove("responseVods").commit();
	}


	/**
	 * The three category getters split this one stored list by categoryOrigin.
	 */
	public static void putCategories(List<CategoryDTO> categories)
	{
		getContentSP().edit().putString("responseCategories", new Gson().toJson(categories)).commit();
	}
	public static void removeCategories()
	{
		getContentSP().edit().remove("responseCategories").commit();
	}


	/**
	 * Keeps the categories whose origin is "channel", in stored order. Returns an empty list when
	 * nothing is stored.
	 */
	public static List<Category> getChannelCategories()
	{
		List<Category> categoriesResponse = new ArrayList<>();
		List<CategoryDTO> allCategories =  new Gson().fromJson(getContentSP().getString("responseCategories", ""), new TypeToken<List<CategoryDTO>>() {}.getType());
		if(allCategories!=null) {
			for(CategoryDTO category:allCategories)
			{
				if(category.categoryOrigin.equals("channel"))
				{
					categoriesResponse.add(new Category(category));
				}
			}
		}
		return categoriesResponse;
	}
	/**
	 * Keeps the categories whose origin is "vod", in stored order. Returns an empty list when
	 * nothing is stored.
	 */
	public static List<Category> getVodsCategories()
	{
		List<Category> categoriesResponse = new ArrayList<>();
		List<CategoryDTO> allCategories =  new Gson().fromJson(getContentSP().getString("responseCategories", ""), new TypeToken<List<CategoryDTO>>() {}.getType());
		if(allCategories!=null) {
			for(CategoryDTO category:allCategories)
			{
				if(category.categoryOrigin.equals("vod"))
				{
					categoriesResponse.add(new Category(category));
				}
			}
		}
		return categoriesResponse;
	}
	/**
	 * Keeps the categories whose origin is "video", in stored order. Returns an empty list when
	 * nothing is stored.
	 */
	public static List<Category> getVideosCategories()
	{
		List<Category> categoriesResponse = new ArrayList<>();
		List<CategoryDTO> allCategories =  new Gson().fromJson(getContentSP().getString("responseCategories", ""), new TypeToken<List<CategoryDTO>>() {}.getType());
		if(allCategories!=null) {
			for(CategoryDTO category:allCategories)
			{
				if(category.categoryOrigin.equals("video"))
				{
					categoriesResponse.add(new Category(category));
				}
			}
		}
		return categoriesResponse;
	}

	/**
	 * Maps each given category id to the stored channels that list it, in channel order. A channel
	 * that lists the same category twice appears twice. Every requested category gets an entry,
	 * possibly an empty list, but the map is empty when no channels are stored. Example:
	 * categories [news] with channels A(news) and B(sport) gives {news: [A]}.
	 */
	public static Map<String, List<Channel> > getChannelsInCategories(List<Category> categories)
	{
		Map<String, List<Channel>> channelsInCategories = new HashMap<>();
		List<Channel> allChannels = getChannels();
		if(allChannels!=null)
		{
			for(Category category:categories)
			{
				List<Channel> channelsInCategory = new ArrayList<>();
				for(Channel channel :allChannels)
				{
					for(CategoryDTO categoryIDs:channel.categories)
					{
						if(category.categoryId.equals(categoryIDs.categoryId))
						{
							channelsInCategory.add(channel);
						}
					}
				}
				channelsInCategories.put(category.categoryId, channelsInCategory);
			}
		}
		return channelsInCategories;
	}
	public static void putGCMToken(String token)
	{
		getContentSP().edit().putString("GCMToken", token).commit();
	}
	/**
	 * An empty string when no token has been stored.
	 */
	public static String getGCMToken()
	{
		return  getContentSP().getString("GCMToken", "");
	}
	public static void putRegisterToGCM(boolean registered)
	{
		getContentSP().edit().putBoolean("registerToGCM", registered).commit();
	}
	/**
	 * False until putRegisterToGCM(true) has been called.
	 */
	public static boolean getRegisterToGCM()
	{
		return  getContentSP().getBoolean("registerToGCM", false);
	}
	/**
	 * Returns whether the commit succeeded. Instructions count as shown by default.
	 */
	public static boolean putViewInstructions(boolean show)
	{
		return  getContentSP().edit().putBoolean("showInstructions", show).commit();
	}
	public static boolean getViewInstructions()
	{
		return  getContentSP().getBoolean("showInstructions", true);
	}
	/**
	 * Returns whether the commit succeeded. logoutUser sets this to false.
	 */
	public static boolean putIsLogged(boolean show)
	{
		return  getContentSP().edit().putBoolean("isLogged", show).commit();
	}
	public static boolean isLogged()
	{
		return  getContentSP().getBoolean("isLogged", false);
	}

	/**
	 * Writes the channel sync time first and then the general one, so both hold the same
	 * timestamp. The return value reflects only the second commit.
	 */
	public static boolean putLastSyncTyme(long time)
	{
		putLastSyncTymeForChannels(time);
		return  getContentSP().edit().putLong("lastSyncedTime", time).commit();
	}
	public static long getLastSyncTyme()
	{
		return  getContentSP().getLong("lastSyncedTime", 0);
	}

	/**
	 * Can also be set on its own, without moving the general sync time.
	 */
	public static boolean putLastSyncTymeForChannels(long time)
	{
		return  getContentSP().edit().putLong("lastSyncedTimeForChannels", time).commit();
	}
	public static long getLastSyncTymeForChannels()
	{
		return  getContentSP().getLong("lastSyncedTimeForChannels", 0);
	}
	public static boolean putLastSyncTimeForLoadbalancer(long time)
	{
		return  getContentSP().edit().putLong("lastSyncedTimeForLoadbalancer", time).commit();
	}
	/**
	 * 0 until a load-balancer sync time has been stored.
	 */
	public static long getLastSyncTimeForLoadbalancer()
	{
		return  getContentSP().getLong("lastSyncedTimeForLoadbalancer", 0);
	}

	/**
	 * Picks, among active servers, the core and the loadbalancer with the lowest priority value.
	 * Only a strictly lower value replaces the pick, so on a tie the first one seen stays.
	 * Example: active core priorities 2, 1, 1 pick the second server. The picks are written to the
	 * log. The full list, including inactive servers, is what gets stored and handed to
	 * ConnectionHelper. responseServers must not be null.
	 */
	public static void putServers(List<Server> responseServers)
	{
		Logger.log("putActiveLoadbalancerServer putServers ");
		Server firstActiveLoadbalancerServer = null;
		Server firstActiveCoreServer = null;

		for(Server server : responseServers)
		{
			if(server.isAppActive()) {
				if (server.getAppType().equals("core")) {
					if (firstActiveCoreServer == null) {
						firstActiveCoreServer = server;
					}else{
						if (server.getServerPriority() < firstActiveCoreServer.getServerPriority()) {
							firstActiveCoreServer = server;
						}
					}
				}
				if (server.getAppType().equals("loadbalancer")) {
					if (firstActiveLoadbalancerServer == null) {
						firstActiveLoadbalancerServer = server;
					}else {
						if (server.getServerPriority() < firstActiveLoadbalancerServer.getServerPriority()) {
							firstActiveLoadbalancerServer = server;
						}
					}
				}
			}
		}
		Logger.log("putActiveLoadbalancerServer activeLoadbalancer "+firstActiveLoadbalancerServer);
		Logger.log("putActiveLoadbalancerServer activeCore"+firstActiveCoreServer);

		getContentSP().edit().putString("responseServers", new Gson().toJson(responseServers)).commit();
		// Reloads from storage after the commit, so ConnectionHelper receives newly parsed copies
		// split by app type.
		ConnectionHelper.coreServers = getCoreServers();
		ConnectionHelper.loadbalancerServers = getLoadbalancerServers();
	}

	/**
	 * Filters by app type only, not by the active flag, and keeps stored order. Returns an empty
	 * list when nothing is stored.
	 */
	public static List<Server> getCoreServers()
	{
		List<Server> allCoreServers = new ArrayList<>();
		List<Server> allServers = new Gson().fromJson(getContentSP().getString("responseServers", ""), new TypeToken<List<Server>>() {}.getType());
		if(allServers!=null){
			for(Server server : allServers)
			{
				if(server.getAppType().equals("core"))
				{
					allCoreServers.add(server);
				}
			}
		}
		return allCoreServers;
	}
	/**
	 * Filters by app type only, as getCoreServers does, and returns an empty list when nothing is
	 * stored.
	 */
	public static List<Server> getLoadbalancerServers()
	{
		List<Server> allLoadbalancerServers = new ArrayList<>();
		List<Server> allServers = new Gson().fromJson(getContentSP().getString("responseServers", ""), new TypeToken<List<Server>>() {}.getType());

		if(allServers!=null){
			for(Server server : allServers)
			{
				if(server.getAppType().equals("loadbalancer"))
				{
					allLoadbalancerServers.add(server);
				}
			}
		}
		return allLoadbalancerServers;
	}

	public static void putActiveCoreServer(String server)
	{
		Logger.log("putActiveCoreServer "+server);
		getContentSP().edit().putString("activeCore", server).commit();
	}
	/**
	 * Falls back to a fixed default address when no core server has been stored.
	 */
	public static String getActiveCoreServer()
	{
		return getContentSP().getString("activeCore", "https://stream.provider.example/EPG_Server_production");
	}

	public static void putActiveLoadbalancerServer(String server)
	{
		getContentSP().edit().putString("activeLoadbalancer", server).commit();
	}

	/**
	 * Falls back to a fixed default address when no load balancer has been stored.
	 */
	public static String getActiveLoadbalancerServer()
	{
		return getContentSP().getString("activeLoadbalancer", "https://stream.provider.example/EPG_LoadBalancer_production");
	}

	/**
	 * Stores the current wall-clock time, so the caller passes nothing. getLastPlayedPrerollTime
	 * returns 0 until this has run once.
	 */
	public static void putLastPlayedPrerollTime()
	{
		getContentSP().edit().putLong("lastPlayedPrerol", new Date().getTime()).commit();
	}

	public static long getLastPlayedPrerollTime()
	{
		return  getContentSP().getLong("lastPlayedPrerol", 0);
	}
}
