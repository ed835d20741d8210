/*
 * Holds one language's reseller texts, a name plus top and bottom messages, tagged with a
 * languageCode.
 */
package com.zalvomex.domain.reseller;

public class ResellerInfo {

	public Long resellerInfoId;
	/**
	 * Reseller upper-cases this before comparing it with the selected language, so it must not be
	 * null when it gets there.
	 */
	public String languageCode;
	public String name;
	public String topMessage;
	public String bottomMessage;
	
	public ResellerInfo(Long resellerInfoId, String languageCode, String name,
			String topMessage, String bottomMessage) {
		super();
		this.resellerInfoId = resellerInfoId;
		this.languageCode = languageCode;
		this.name = name;
		this.topMessage = topMessage;
		this.bottomMessage = bottomMessage;
	}

	@Override
	public String toString() {
		return "ResellerInfo [resellerInfoId=" + resellerInfoId
				+ ", languageCode=" + languageCode + ", name=" + name
				+ ", topMessage=" + topMessage + ", bottomMessage="
				+ bottomMessage + "]";
	}
}
