/*
 * Builds the app-side reseller configuration from a ResellerDTO by copying each field one to one,
 * including branding, language, EPG database, app update, payment and preroll settings. The only
 * derived value is resellerInfo: getReselerInfo reduces the DTO's list of per-language infos to
 * one entry, using the language selected in SharedPreferencesHelper when the constructor runs.
 * Object and list fields such as defaultLanguageObject and additionalLanguagesObjects are shared
 * with the DTO, not copied.
 */
package com.zalvomex.domain.reseller;

import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;

public class Reseller {

	public String resellerId;
	public String city;
	public long startDateTime;
	public long validTo;
	public String logoPath;
	public String splashScreenPath;
	public String defaultColor;
	public String defaultLanguage;
	public String defaultLanguageCode;
	public String facebookAppId;
	public String twitterKey;
	public String twitterSecret;
	public long epgSQLiteDatabaseVersion;
	public String epgSQLiteDatabaseURL;
	public double androidAppVersion;
	public String androidAppApkFileURL;
	public String androidAppApkFileName;
	public boolean isSystemApplication;
	public boolean canRegisterUserFromApp;
	public String currency;
	public String stripeKeyPublic;
	public String timeshiftImagesServerURL;
	public String googleCloudProjectId;
	public String paymentGateway;
	public String additionalLanguages;
	public Language defaultLanguageObject;
	public List<Language> additionalLanguagesObjects;
	public int prerollRepeatTimeInMinutes;
	public String prerollURLs;
	public int type;
	public boolean sendDebugInfo;

	/**
	 * Null when the DTO has no infos; otherwise holds the entry for the selected language, or the
	 * first entry.
	 */
	public ResellerInfo resellerInfo;
	
	public boolean hasFreeOttPackagePlans;

	public Reseller(ResellerDTO reseller) {
		super();

		this.resellerId = reseller.resellerId;
		this.city = reseller.city;
		this.startDateTime = reseller.startDateTime;
		this.validTo = reseller.validTo;
		this.logoPath = reseller.logoPath;
		this.splashScreenPath = reseller.splashScreenPath;
		this.defaultColor = reseller.defaultColor;
		this.defaultLanguage = reseller.defaultLanguage;
		this.defaultLanguageCode = reseller.defaultLanguageCode;
		this.facebookAppId = reseller.facebookAppId;
		this.twitterKey = reseller.twitterKey;
		this.twitterSecret = reseller.twitterSecret;
		this.epgSQLiteDatabaseVersion = reseller.epgSQLiteDatabaseVersion;
		this.epgSQLiteDatabaseURL = reseller.epgSQLiteDatabaseURL;
		this.androidAppVersion = reseller.androidAppVersion;
		this.androidAppApkFileURL = reseller.androidAppApkFileURL;
		this.androidAppApkFileName = reseller.androidAppApkFileName;
		this.isSystemApplication = reseller.isSystemApplication;
		this.canRegisterUserFromApp = reseller.canRegisterUserFromApp;

		this.currency = reseller.currency;
		this.stripeKeyPublic = reseller.stripeKeyPublic;
		this.timeshiftImagesServerURL = reseller.timeshiftImagesServerURL;
		this.googleCloudProjectId = reseller.googleCloudProjectId;
		this.paymentGateway = reseller.paymentGateway;
		this.additionalLanguages = reseller.additionalLanguages;
		this.defaultLanguageObject= reseller.defaultLanguageObject;
		this.additionalLanguagesObjects= reseller.additionalLanguagesObjects;
		
		this.prerollRepeatTimeInMinutes = reseller.prerollRepeatTimeInMinutes;
		this.prerollURLs = reseller.prerollURLs;
		this.type = reseller.type;
		this.sendDebugInfo = reseller.sendDebugInfo;

		// pick the reseller info matching the selected language
		this.resellerInfo = getReselerInfo(reseller.resellerInfos);

	}

	
	/**
	 * Uses the same matching as VideoOnDemand's info lookup: it upper-cases each languageCode,
	 * compares it with the selected language and falls back to the first entry. Example: with
	 * codes "sr" and "en" and "EN" selected, the second entry is returned; when nothing matches,
	 * the first.
	 */
	private ResellerInfo getReselerInfo(List<ResellerInfo> resellerInfos) {
		ResellerInfo resultInfo = null;

		if (resellerInfos != null && resellerInfos.size() > 0) {
			// checking language
			for (ResellerInfo info : resellerInfos) {
				// Reads the selected language again on every pass of the loop. Each info needs a
				// non-null languageCode.
				if (info.languageCode.toUpperCase().equals(SharedPreferencesHelper.getSelectedLanguage())) {
					resultInfo = info;
					break;
				}
			}
			// if not found in selected language taking first one
			if (resultInfo == null) {
				resultInfo = resellerInfos.get(0);
			}
		}

		// Null only when resellerInfos is null or empty.
		return resultInfo;
	}
}
