/*
 * Record of a purchased video: its id, the position watched up to, the purchase time, the time it
 * stays available until, and the video itself. The single constructor sets all five public fields.
 */
package com.zalvomex.domain.content;

public class PurchasedVOD {

    public long purchasedVODId;
    public long watchedToPosition;
    public long purchasedDateTime;
    public long availableToDateTime;

    public VideoOnDemandDTO videoOnDemand;

    public PurchasedVOD(long purchasedVODId, long watchedToPosition, long purchasedDateTime, long availableToDateTime, VideoOnDemandDTO videoOnDemand) {
        this.purchasedVODId = purchasedVODId;
        this.watchedToPosition = watchedToPosition;
        this.purchasedDateTime = purchasedDateTime;
        this.availableToDateTime = availableToDateTime;
        this.videoOnDemand = videoOnDemand;
    }
}
