/*
 * Builds the app-side video-on-demand record from a VideoOnDemandDTO, copying its fields one to
 * one with two exceptions. The price and ottPaymentId come from constructor arguments instead of
 * the DTO. The DTO's list of per-language infos is reduced to a single VideoOnDemandInfo by
 * getInfo, which reads the selected language from SharedPreferencesHelper when the constructor
 * runs.
 */
package com.zalvomex.domain.content;

import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;

public class VideoOnDemand {

	public String vodId;
	public int duration;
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
	
	public long planId;
	
	public boolean isBought;
	
	public String videoType;

	/**
	 * related to current player language
	 * NOTE: if no text on selected language it doesn't matter and will choose first one
	 */
	
	public VideoOnDemandInfo videoOnDemandInfo;

	public Long ottPaymentId;
	

	/**
	 * Creates VideoOnDemand object from VideoOnDemandDTO and sets
	 * certain attributes needed for building VideoOnDemand object correctly
	 * 
	 * @param videoOnDemand
	 * @param price
	 * @param ottPaymentId
	 */
	public VideoOnDemand(VideoOnDemandDTO videoOnDemand, double price, Long ottPaymentId) {
		
		this.vodId = videoOnDemand.vodId;
		this.duration = videoOnDemand.duration;
		// Taken from the argument, not from videoOnDemand.price, so the DTO's own price is dropped
		// here.
		this.price = price;
		
		this.trailerURL = videoOnDemand.trailerURL;
		this.vodURL = videoOnDemand.vodURL;
		this.imagePath = videoOnDemand.imagePath;
		this.imagePathSmall = videoOnDemand.imagePathSmall;
		this.vodPublishingPoint = videoOnDemand.vodPublishingPoint;
		this.vodName = videoOnDemand.vodName;
		this.smilCount = videoOnDemand.smilCount;
		
		this.canBuy = videoOnDemand.canBuy;
		this.hasSubtitles = videoOnDemand.hasSubtitles;
		this.subtitleType = videoOnDemand.subtitleType;
		this.audioChannels = videoOnDemand.audioChannels;
		this.availabilityDuration = videoOnDemand.availabilityDuration;
		this.createdTimestamp = videoOnDemand.createdTimestamp;
		this.modifiedTimestamp = videoOnDemand.modifiedTimestamp;
		this.idbmRating = videoOnDemand.idbmRating;
		     
		// Copies the list reference, so this object and the DTO share one categories list.
		this.categories = videoOnDemand.categories;
		this.planId = videoOnDemand.planId;
		this.isBought = videoOnDemand.isBought;
		this.videoType = videoOnDemand.videoType;
		this.videoOnDemandInfo = getInfo(videoOnDemand.videoOnDemandInfos);
		
		this.ottPaymentId = ottPaymentId;
	}

	/**
	 * Returns the info whose upper-cased languageCode equals the selected language, otherwise the
	 * first info, and null when the list is null or empty. Example: with codes "de" and "en" and a
	 * selected value of "EN", the second info is returned; with "FR" selected, the first.
	 */
	private VideoOnDemandInfo getInfo(List<VideoOnDemandInfo> videoOnDemandInfos) {
		
		VideoOnDemandInfo resultInfo = null;
		
		if(videoOnDemandInfos!=null && videoOnDemandInfos.size()>0)
		{		
			//checking language
			String selectedLanguage = SharedPreferencesHelper.getSelectedLanguage();
			for(VideoOnDemandInfo info : videoOnDemandInfos)
			{
				// Each info needs a non-null languageCode. Only the stored code is upper-cased, so
				// "en" matches a selected value of "EN" but not one of "en".
				if(info.languageCode.toUpperCase().equals(selectedLanguage))
				{
					resultInfo = info;
					break;
				}
			}
			//if not found in selected language taking first one
			if(resultInfo==null)
			{
				resultInfo = videoOnDemandInfos.get(0);
			}
		}
		return resultInfo;
	}

}
