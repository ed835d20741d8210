/*
 * Entry in a user's saved videos: id, watched-to position, time added, the stored programme as
 * both an object and an id, and the local user setting and colour it belongs to.
 */
package com.zalvomex.domain.content;

public class UserVideo {

    /**
     * The id and addedDateTime are Long wrappers and can be null; watchedToPosition is an int,
     * unlike the long used in PurchasedVOD.
     */
    public Long userVideoId;
    public int watchedToPosition;
    public Long addedDateTime;

    public UserVideoStore userVideoStore;
    public String userVideoStoreId;

    public long localUserSettingId;
    public String localUserColor;

    public UserVideo(Long userVideoId, int watchedToPosition, Long addedDateTime, UserVideoStore userVideoStore, String userVideoStoreId, long localUserSettingId, String localUserColor) {
        this.userVideoId = userVideoId;
        this.watchedToPosition = watchedToPosition;
        this.addedDateTime = addedDateTime;
        this.userVideoStore = userVideoStore;
        this.userVideoStoreId = userVideoStoreId;
        this.localUserSettingId = localUserSettingId;
        this.localUserColor = localUserColor;
    }

    @Override
    public String toString() {
        // Omits localUserColor.
        return "UserVideo{" +
                "userVideoId=" + userVideoId +
                ", watchedToPosition=" + watchedToPosition +
                ", addedDateTime=" + addedDateTime +
                ", userVideoStore=" + userVideoStore +
                ", userVideoStoreId='" + userVideoStoreId + '\'' +
                ", localUserSettingId=" + localUserSettingId +
                '}';
    }
}
