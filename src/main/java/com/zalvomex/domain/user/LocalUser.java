/*
 * Holds one local user's settings as public mutable fields: linked social-account tokens and
 * names, display choices such as color and PIN, and favorite channels. Callers read and write the
 * fields directly, and toString prints every field, favoriteChannelsIds included.
 */
package com.zalvomex.domain.user;

import com.zalvomex.domain.content.Channel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class represents a local user entity.
 */
public class LocalUser {
    
    public Long localUserSettingId;
    public String facebookAccessToken;
    /**
     * Primitive long, so a user built with the no-arg constructor reads 0 here rather than null.
     */
    public long facebookAccessExpires;
    public String twitterToken;
    public String twitterSecretToken;
    public String color;
    public String pin;
    public String name;
    public String facebookName;
    public String twitterName;
    /**
     * Boxed Boolean: it stays null until set, so unboxing it in a condition before then would
     * throw NullPointerException.
     */
    public Boolean showStatuses;
    public String facebookProfilePhoto;
    public String twitterProfilePhoto;
    /**
     * LinkedHashSet keeps insertion order and drops entries that Channel's equals treats as
     * duplicates.
     */
    public Set<Channel> favoriteChannels = new LinkedHashSet<>();
    public Set<String> favoriteChannelsIds = new LinkedHashSet<>();
    
    public LocalUser() {
    }
    
    /**
     * Copies each argument as is; favoriteChannels replaces the default empty set with the
     * caller's set, so a null argument leaves the field null, and favoriteChannelsIds is not a
     * parameter, so it stays the empty set.
     */
    public LocalUser(Long localUserSettingId, String facebookAccessToken, long facebookAccessExpires, String twitterToken, String twitterSecretToken, String color, String pin, String name, String facebookName,
                     String twitterName, Boolean showStatuses, String facebookProfilePhoto, String twitterProfilePhoto, Set<Channel> favoriteChannels) {
        this.localUserSettingId = localUserSettingId;
        this.facebookAccessToken = facebookAccessToken;
        this.facebookAccessExpires = facebookAccessExpires;
        this.twitterToken = twitterToken;
        this.twitterSecretToken = twitterSecretToken;
        this.color = color;
        this.pin = pin;
        this.name = name;
        this.facebookName = facebookName;
        this.twitterName = twitterName;
        this.showStatuses = showStatuses;
        this.facebookProfilePhoto = facebookProfilePhoto;
        this.twitterProfilePhoto = twitterProfilePhoto;
        this.favoriteChannels = favoriteChannels;
    }
    
    @Override
    public String toString() {
        return "LocalUser{" +
               "localUserSettingId=" + localUserSettingId +
               ", facebookAccessToken='" + facebookAccessToken + '\'' +
               ", facebookAccessExpires=" + facebookAccessExpires +
               ", twitterToken='" + twitterToken + '\'' +
               ", twitterSecretToken='" + twitterSecretToken + '\'' +
               ", color='" + color + '\'' +
               ", pin='" + pin + '\'' +
               ", name='" + name + '\'' +
               ", facebookName='" + facebookName + '\'' +
               ", twitterName='" + twitterName + '\'' +
               ", showStatuses=" + showStatuses +
               ", facebookProfilePhoto='" + facebookProfilePhoto + '\'' +
               ", twitterProfilePhoto='" + twitterProfilePhoto + '\'' +
               ", favoriteChannels=" + favoriteChannels +
               ", favoriteChannelsIds=" + favoriteChannelsIds +
               '}';
    }
}
