/*
 * Holds one app setting entry: its id, a timestamp, a name and description, a type and tag, an
 * image path and a selected image path, and a parentSettingId stored as a string.
 */
package com.zalvomex.domain.reseller;

public class Setting {
	
	public long androidAppSettingId;
	public long timestamp;
	public String name;
	public String imagePath;
	public String type;
	public String tag;
	public String description;
	/**
	 * Held as a String, while androidAppSettingId is a long, so matching a parent to a setting's
	 * id needs a conversion.
	 */
	public String parentSettingId;
	public String selectedImagePath;
	
	public Setting(long androidAppSettingId, long timestamp, String name,
			String imagePath, String type, String tag, String description,
			String parentSettingId, String selectedImagePath) {
		super();
		this.androidAppSettingId = androidAppSettingId;
		this.timestamp = timestamp;
		this.name = name;
		this.imagePath = imagePath;
		this.type = type;
		this.tag = tag;
		this.description = description;
		this.parentSettingId = parentSettingId;
		this.selectedImagePath = selectedImagePath;
	}

	@Override
	public String toString() {
		// Labels its output "AndroidAppSetting" instead of using the class name.
		return "AndroidAppSetting [androidAppSettingId="
				+ androidAppSettingId + ", timestamp=" + timestamp + ", name="
				+ name + ", imagePath=" + imagePath + ", type=" + type
				+ ", tag=" + tag + ", description=" + description
				+ ", parentSettingId=" + parentSettingId + "]";
	}
}
