/*
 * Holds the Android app version number with the URL and file name of its APK, the same three
 * values that Reseller and ResellerDTO carry under matching names.
 */
package com.zalvomex.domain.reseller;

public class AppVersion {
	
	public double androidAppVersion;
	
	public String androidAppApkFileURL;
	
	public String androidAppApkFileName;
	
	public AppVersion(double androidAppVersion, String androidAppApkFileURL,
			String androidAppApkFileName) {
		super();
		this.androidAppVersion = androidAppVersion;
		this.androidAppApkFileURL = androidAppApkFileURL;
		this.androidAppApkFileName = androidAppApkFileName;
	}

	@Override
	public String toString() {
		return "AppVersion [androidAppVersion=" + androidAppVersion
				+ ", androidAppApkFileURL=" + androidAppApkFileURL
				+ ", androidAppApkFileName=" + androidAppApkFileName + "]";
	}
}
