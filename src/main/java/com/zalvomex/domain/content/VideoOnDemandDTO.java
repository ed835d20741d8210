/*
 * Carries a video-on-demand item as supplied to the app, with every text that varies by language
 * held in videoOnDemandInfos. VideoOnDemand copies these fields, replaces price with its own
 * argument and keeps only one info from the list. planId, isBought and videoType go across
 * unchanged.
 */
package com.zalvomex.domain.content;

import java.util.List;

public class VideoOnDemandDTO {

	public String vodId;
	public int duration;
	/**
	 * Not read by the VideoOnDemand constructor, which takes the price as a separate argument.
	 */
	public double price;
	
	public String trailerURL;
	public String vodURL;
	
	public String imagePath;
	
	public String imagePathSmall;
	
	public String vodPublishingPoint;
	public String vodName;
	public int smilCount;
	public boolean canBuy;
	public boolean hasSubtitles;
	public int subtitleType;
	public int audioChannels;
	public long availabilityDuration;
	public long createdTimestamp;
	public long modifiedTimestamp;
	
	
	public String idbmRating;

	public List<Category> categories;
	
	/**
	 * per-language texts; the one matching the current player language is picked,
	 * otherwise the first one
	 */
	public List<VideoOnDemandInfo> videoOnDemandInfos; //title, shortDesc, description etc.
	
	public long planId;
	
	public boolean isBought;
	
	public String videoType;

	
	/**
	 * Assigns every argument to the field of the same name. The lists are kept as passed and not
	 * copied, so later changes to them show here.
	 */
	public VideoOnDemandDTO(String vodId, int duration, double price,
			String trailerURL, String vodURL, String imagePath,
			String imagePathSmall, String vodPublishingPoint, String vodName,
			int smilCount, boolean canBuy, boolean hasSubtitles,
			int subtitleType, int audioChannels, long availabilityDuration,
			long createdTimestamp, long modifiedTimestamp, String idbmRating,
			List<Category> categories, List<VideoOnDemandInfo> videoOnDemandInfos, long planId, boolean isBought, String videoType) {
		super();
		this.vodId = vodId;
		this.duration = duration;
		this.price = price;
		this.trailerURL = trailerURL;
		this.vodURL = vodURL;
		this.imagePath = imagePath;
		this.imagePathSmall = imagePathSmall;
		this.vodPublishingPoint = vodPublishingPoint;
		this.vodName = vodName;
		this.smilCount = smilCount;
		this.canBuy = canBuy;
		this.hasSubtitles = hasSubtitles;
		this.subtitleType = subtitleType;
		this.audioChannels = audioChannels;
		this.availabilityDuration = availabilityDuration;
		this.createdTimestamp = createdTimestamp;
		this.modifiedTimestamp = modifiedTimestamp;
		this.idbmRating = idbmRating;
		this.categories = categories;
		this.videoOnDemandInfos = videoOnDemandInfos;
		this.planId=planId;
		this.isBought = isBought;
		this.videoType = videoType;
	}

	@Override
	public String toString() {
		// Nested lists print through each element's toString. VideoOnDemandInfo.toString leaves
		// out its videoOnDemand back-reference, so an info that points back at this DTO does not
		// print it again in an endless loop.
		return "VideoOnDemand [vodId=" + vodId + ", duration=" + duration
				+ ", price=" + price + ", trailerURL=" + trailerURL
				+ ", vodURL=" + vodURL + ", imagePath=" + imagePath
				+ ", imagePathSmall=" + imagePathSmall
				+ ", vodPublishingPoint=" + vodPublishingPoint + ", vodName="
				+ vodName + ", smilCount=" + smilCount + ", canBuy=" + canBuy
				+ ", hasSubtitles=" + hasSubtitles + ", subtitleType="
				+ subtitleType + ", audioChannels=" + audioChannels
				+ ", availabilityDuration=" + availabilityDuration
				+ ", createdTimestamp=" + createdTimestamp
				+ ", modifiedTimestamp=" + modifiedTimestamp + ", idbmRating="
				+ idbmRating + ", categories=" + categories+ "," +
						", videoOnDemandInfos=" + videoOnDemandInfos
				+ ", planId=" + planId
				+ ", isBought=" + isBought + "]";
	}

	
}
