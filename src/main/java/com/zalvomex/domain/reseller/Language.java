package com.zalvomex.domain.reseller;

/**
 * As in Server, and unlike the other reseller types, fields are private and changed through
 * setters. Reseller holds the same instance it got from the DTO, so later setter calls show there
 * too.
 */
public class Language {

	/**
	 * This is a Long, so it may be null, unlike the primitive long ids elsewhere.
	 */
	private Long languageId;
	private String flagLocation;
	private String languageCode;
	private String name;
	private String nameCyrillic;

	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public String getFlagLocation() {
		return flagLocation;
	}

	public void setFlagLocation(String flagLocation) {
		this.flagLocation = flagLocation;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameCyrillic() {
		return nameCyrillic;
	}

	public void setNameCyrillic(String nameCyrillic) {
		this.nameCyrillic = nameCyrillic;
	}

	public Language(Long languageId, String flagLocation, String languageCode, String name, String nameCyrillic) {
		super();
		this.languageId = languageId;
		this.flagLocation = flagLocation;
		this.languageCode = languageCode;
		this.name = name;
		this.nameCyrillic = nameCyrillic;
	}

	@Override
	public String toString() {
		return "Language [languageId=" + languageId + ", flagLocation=" + flagLocation + ", languageCode="
				+ languageCode + ", name=" + name + ", nameCyrillic=" + nameCyrillic + "]";
	}

}
