/*
 * Carries reseller configuration as supplied to the app, including per-language texts in
 * resellerInfos and the default and additional languages both as strings and as Language objects.
 * It declares no constructor, so Java supplies a no-argument one and every field starts at null, 0
 * or false until assigned. Reseller then copies these fields and picks a single ResellerInfo.
 */
package com.zalvomex.domain.reseller;

import java.util.List;

public class ResellerDTO {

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
	/**
	 * Kept alongside additionalLanguagesObjects. Reseller copies both and derives neither one from
	 * the other.
	 */
	public String additionalLanguages;
	public Language defaultLanguageObject;
	public List<Language> additionalLanguagesObjects;
	
	public int prerollRepeatTimeInMinutes;
	public String prerollURLs;
	public int type;
	
	public boolean sendDebugInfo;
	
	/*
	 * Per-language reseller infos ("languageCode", "name", "topMessage",
	 * "bottomMessage"). Reseller picks the one matching the selected
	 * language, or the first one if none matches.
	 */
	public List<ResellerInfo> resellerInfos;
	
	@Override
	public String toString() {
		// String fields print in single quotes, so a null prints as 'null'. Nested Language and
		// ResellerInfo values print through their own toString.
		return "ResellerDTO{" +
				"resellerId='" + resellerId + '\'' +
				", city='" + city + '\'' +
				", startDateTime=" + startDateTime +
				", validTo=" + validTo +
				", logoPath='" + logoPath + '\'' +
				", splashScreenPath='" + splashScreenPath + '\'' +
				", defaultColor='" + defaultColor + '\'' +
				", defaultLanguage='" + defaultLanguage + '\'' +
				", defaultLanguageCode='" + defaultLanguageCode + '\'' +
				", facebookAppId='" + facebookAppId + '\'' +
				", twitterKey='" + twitterKey + '\'' +
				", twitterSecret='" + twitterSecret + '\'' +
				", epgSQLiteDatabaseVersion=" + epgSQLiteDatabaseVersion +
				", epgSQLiteDatabaseURL='" + epgSQLiteDatabaseURL + '\'' +
				", androidAppVersion=" + androidAppVersion +
				", androidAppApkFileURL='" + androidAppApkFileURL + '\'' +
				", androidAppApkFileName='" + androidAppApkFileName + '\'' +
				", isSystemApplication=" + isSystemApplication +
				", canRegisterUserFromApp=" + canRegisterUserFromApp +
				", currency='" + currency + '\'' +
				", stripeKeyPublic='" + stripeKeyPublic + '\'' +
				", timeshiftImagesServerURL='" + timeshiftImagesServerURL + '\'' +
				", googleCloudProjectId='" + googleCloudProjectId + '\'' +
				", paymentGateway='" + paymentGateway + '\'' +
				", additionalLanguages='" + additionalLanguages + '\'' +
				", defaultLanguageObject=" + defaultLanguageObject +
				", additionalLanguagesObjects=" + additionalLanguagesObjects +
				", resellerInfos=" + resellerInfos +
				", prerollRepeatTimeInMinutes=" + prerollRepeatTimeInMinutes +
				", prerollURLs='" + prerollURLs + '\'' +
				", type=" + type +
				", sendDebugInfo=" + sendDebugInfo +
				'}';
	}
}
