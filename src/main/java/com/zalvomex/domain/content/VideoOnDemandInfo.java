/*
 * Holds the language-specific texts of one video-on-demand item: a title, a description and four
 * short descriptions, tagged with a languageCode. VideoOnDemand picks one of these per item by
 * language.
 */
package com.zalvomex.domain.content;

public class VideoOnDemandInfo {
	
	public long videoOnDemandInfoId;
	public String title;
	public String description;
	public String shortDescription1;
	public String shortDescription2;
	public String shortDescription3;
	public String shortDescription4;
	/**
	 * Must not be null when it reaches VideoOnDemand.getInfo, which upper-cases it before
	 * comparing.
	 */
	public String languageCode;
	/**
	 * Points back at the owning DTO, which also lists this info in its videoOnDemandInfos.
	 */
	public VideoOnDemandDTO videoOnDemand;
	
	public VideoOnDemandInfo(long videoOnDemandInfoId, String title,
			String description, String shortDescription1,
			String shortDescription2, String shortDescription3,
			String shortDescription4, String languageCode,
			VideoOnDemandDTO videoOnDemand) {
		super();
		this.videoOnDemandInfoId = videoOnDemandInfoId;
		this.title = title;
		this.description = description;
		this.shortDescription1 = shortDescription1;
		this.shortDescription2 = shortDescription2;
		this.shortDescription3 = shortDescription3;
		this.shortDescription4 = shortDescription4;
		this.languageCode = languageCode;
		this.videoOnDemand = videoOnDemand;
	}

	@Override
	public String toString() {
		// Leaves out videoOnDemand, so printing an info does not print the DTO, whose toString
		// would print its infos again.
		return "VideoOnDemandInfo [videoOnDemandInfoId="
				+ videoOnDemandInfoId + ", title=" + title + ", description="
				+ description + ", shortDescription1=" + shortDescription1
				+ ", shortDescription2=" + shortDescription2
				+ ", shortDescription3=" + shortDescription3
				+ ", shortDescription4=" + shortDescription4
				+ ", languageCode=" + languageCode 
				+ "]";
	}
}
