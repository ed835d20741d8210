/*
 * Describes a sellable plan: identity, name, several nullable Boolean flags, timestamps, a plan
 * type, its payment options, its localized info records and a linked video. OTTPackagesPlanModel
 * flattens one plan and one chosen payment into a single-language view.
 */
package com.zalvomex.domain.content;

import java.util.List;

public class OTTPackagesPlan {

    public String ottPlanId;
    public String name;
    /**
     * These flags are Boolean wrappers, so each can be null as well as true or false; unboxing a
     * null one into a boolean throws NullPointerException.
     */
    public Boolean billByPlan;
    public long createdTimestamp;
    public long modifiedTimestamp;
    public Boolean createdFromBilling;
    public Boolean isSingleVodPlan;
    public String planType;
    public Boolean isForSale;

    /**
     * The child records point back to a plan (OTTPackagesPlanPayment.ottPackagesPlan and
     * OTTPackagesPlanInfo.ottPlan), so the object graph can form cycles.
     */
    public List<OTTPackagesPlanPayment> ottPlanPayments;
    public List<OTTPackagesPlanInfo> ottPlanInfos;
    public VideoOnDemandDTO videoOnDemand;

    public OTTPackagesPlan(String ottPlanId, String name, Boolean billByPlan, long createdTimestamp, long modifiedTimestamp, Boolean createdFromBilling, Boolean isSingleVodPlan, String planType, Boolean isForSale, List<OTTPackagesPlanPayment> ottPlanPayments, List<OTTPackagesPlanInfo> ottPlanInfos, VideoOnDemandDTO videoOnDemand) {
        this.ottPlanId = ottPlanId;
        this.name = name;
        this.billByPlan = billByPlan;
        this.createdTimestamp = createdTimestamp;
        this.modifiedTimestamp = modifiedTimestamp;
        this.createdFromBilling = createdFromBilling;
        this.isSingleVodPlan = isSingleVodPlan;
        this.planType = planType;
        this.isForSale = isForSale;
        this.ottPlanPayments = ottPlanPayments;
        this.ottPlanInfos = ottPlanInfos;
        this.videoOnDemand = videoOnDemand;
    }

    /**
     * Prints the payment list, the info list and the linked video through their own toString
     * methods.
     */
    @Override
    public String toString() {
        return "OTTPackagesPlan{" +
                "ottPlanId='" + ottPlanId + '\'' +
                ", name='" + name + '\'' +
                ", billByPlan=" + billByPlan +
                ", createdTimestamp=" + createdTimestamp +
                ", modifiedTimestamp=" + modifiedTimestamp +
                ", createdFromBilling=" + createdFromBilling +
                ", isSingleVodPlan=" + isSingleVodPlan +
                ", planType='" + planType + '\'' +
                ", isForSale=" + isForSale +
                ", ottPlanPayments=" + ottPlanPayments +
                ", ottPlanInfos=" + ottPlanInfos +
                ", videoOnDemand=" + videoOnDemand +
                '}';
    }
}
