/*
 * One payment option of a plan: descriptions, payment type, duration in days, price, subscription
 * period, image path and timestamps, plus a link to its plan and a list of localized descriptions.
 */
package com.zalvomex.domain.content;

import java.util.List;

public class OTTPackagesPlanPayment {

    /**
     * The id, duration and price are Long wrappers and can be null, while the two timestamps are
     * primitive longs that default to 0.
     */
    public Long ottPaymentId;
    public String shortDescription;
    public String description;
    public String paymentType;
    public Long durationInDays;
    public Long price;
    public String subscriptionPeriod;
    public String imagePath;
    public long createdTimestamp;
    public long modifiedTimestamp;

    /**
     * Back reference to the plan; together with the plan's payment list it forms a cycle.
     */
    public OTTPackagesPlan ottPackagesPlan;
    public List<OTTPackagesPlanPaymentInfo> ottPaymentInfos;

    public OTTPackagesPlanPayment(Long ottPaymentId, String shortDescription, String description, String paymentType, Long durationInDays, Long price, String subscriptionPeriod, String imagePath, long createdTimestamp, long modifiedTimestamp, OTTPackagesPlan ottPackagesPlan, List<OTTPackagesPlanPaymentInfo> ottPaymentInfos) {
        this.ottPaymentId = ottPaymentId;
        this.shortDescription = shortDescription;
        this.description = description;
        this.paymentType = paymentType;
        this.durationInDays = durationInDays;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
        this.imagePath = imagePath;
        this.createdTimestamp = createdTimestamp;
        this.modifiedTimestamp = modifiedTimestamp;
        this.ottPackagesPlan = ottPackagesPlan;
        this.ottPaymentInfos = ottPaymentInfos;
    }
}
