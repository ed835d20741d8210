/*
 * Describes a user's device: hardware identifiers such as MAC address, serial number and IMEI, the
 * OS and several software versions, and the GCM registration id with its enabled flag. All fields
 * are public and mutable, filled through the single constructor, and toString prints each of them.
 */
package com.zalvomex.domain.user;

/**
 * This class represents a user device entity.
 */
public class UserDevice {
    
    public String macAddress;
    public String userAgent;
    public String GCMRegistrationId;
    public String deviceOS;
    public String deviceOSVersion;
    public String deviceType;
    public String serialNumber;
    public String deviceKind;
    /**
     * gcmEnabled is not a constructor parameter, so it starts false and only direct assignment
     * makes it true.
     */
    public boolean gcmEnabled;
    public String applicationVersion;
    public String launcherVersion;
    public String firmwareVersion;
    public String playServicesVersion;
    public String teamViewerVersion;
    public String qostsVersion;
    public String imei;
    
    /**
     * No no-arg constructor exists, so every value must be passed, possibly as null; all fifteen
     * parameters are Strings, so swapping two of them still compiles, and arguments must follow
     * this order, where deviceKind comes before six version fields and imei comes last.
     */
    public UserDevice(String macAddress, String userAgent, String GCMRegistrationId, String deviceOS, String deviceOSVersion, String deviceType, String serialNumber, String deviceKind,
                      String applicationVersion, String launcherVersion, String firmwareVersion, String playServicesVersion, String teamViewerVersion, String qostsVersion, String imei) {
        this.macAddress = macAddress;
        this.userAgent = userAgent;
        this.GCMRegistrationId = GCMRegistrationId;
        this.deviceOS = deviceOS;
        this.deviceOSVersion = deviceOSVersion;
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.deviceKind = deviceKind;
        this.applicationVersion = applicationVersion;
        this.launcherVersion = launcherVersion;
        this.firmwareVersion = firmwareVersion;
        this.playServicesVersion = playServicesVersion;
        this.teamViewerVersion = teamViewerVersion;
        this.qostsVersion = qostsVersion;
        this.imei = imei;
    }
    
    @Override
    public String toString() {
        // gcmEnabled is printed between deviceKind and applicationVersion, following field order
        // rather than constructor order.
        return "UserDevice{" +
               "macAddress='" + macAddress + '\'' +
               ", userAgent='" + userAgent + '\'' +
               ", GCMRegistrationId='" + GCMRegistrationId + '\'' +
               ", deviceOS='" + deviceOS + '\'' +
               ", deviceOSVersion='" + deviceOSVersion + '\'' +
               ", deviceType='" + deviceType + '\'' +
               ", serialNumber='" + serialNumber + '\'' +
               ", deviceKind='" + deviceKind + '\'' +
               ", gcmEnabled=" + gcmEnabled +
               ", applicationVersion='" + applicationVersion + '\'' +
               ", launcherVersion='" + launcherVersion + '\'' +
               ", firmwareVersion='" + firmwareVersion + '\'' +
               ", playServicesVersion='" + playServicesVersion + '\'' +
               ", teamViewerVersion='" + teamViewerVersion + '\'' +
               ", qostsVersion='" + qostsVersion + '\'' +
               ", imei='" + imei + '\'' +
               '}';
    }
}
