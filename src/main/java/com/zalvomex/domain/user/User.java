/*
 * Models an account user as public mutable fields covering credentials, profile details, status,
 * payment token, reseller link and app flags. Three constructors fill different subsets and a
 * no-arg constructor fills none; any field a constructor skips stays null, 0 or false until
 * assigned directly. toString prints every field.
 */
package com.zalvomex.domain.user;

/**
 * This class represents a user entity.
 */
public class User {
    
    public String userId;
    public String username;
    public String password;
    public String firstname;
    public String lastname;
    public String dateOfBirth;
    public String city;
    public String country;
    public String referenceNumber;
    /**
     * status, inactiveTimeInMinutes and resellerId appear in no constructor, so they stay 0, 0 and
     * null until a caller assigns them.
     */
    public int status;
    public String token;
    public String userType;
    public String email;
    public int gender;
    public int inactiveTimeInMinutes;
    public String stripeCreditCardToken;
    public String resellerId;
    public boolean isTester;
    public boolean skipWifiAlert;
    public String userPin;
    
    /**
     * Fills only the id, credentials and token; every profile field stays null and gender stays 0.
     */
    public User(String userId, String username, String password, String token) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.token = token;
    }
    
    /**
     * Fills only profile fields, leaving userId, username, password and token null.
     */
    public User(String firstname, String lastname, String dateOfBirth, String city, String country, String email, int gender) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.dateOfBirth = dateOfBirth;
        this.city = city;
        this.country = country;
        this.email = email;
        this.gender = gender;
    }
    
    /**
     * Fills every field except status, inactiveTimeInMinutes and resellerId; the parameter order
     * differs from the field order, with userPin between userType and email, so arguments must
     * follow this signature.
     */
    public User(String userId, String username, String password, String firstname, String lastname, String dateOfBirth, String city, String country, String referenceNumber, String token, String userType, String userPin, String email, int gender, String stripeCreditCardToken, boolean isTester, boolean skipWifiAlert) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.dateOfBirth = dateOfBirth;
        this.city = city;
        this.country = country;
        this.referenceNumber = referenceNumber;
        this.token = token;
        this.userType = userType;
        this.userPin = userPin;
        this.email = email;
        this.gender = gender;
        this.stripeCreditCardToken = stripeCreditCardToken;
        this.isTester = isTester;
        this.skipWifiAlert = skipWifiAlert;
    }
    
    @Override
    public String toString() {
        return "User{" +
               "userId='" + userId + '\'' +
               ", username='" + username + '\'' +
               ", password='" + password + '\'' +
               ", firstname='" + firstname + '\'' +
               ", lastname='" + lastname + '\'' +
               ", dateOfBirth='" + dateOfBirth + '\'' +
               ", city='" + city + '\'' +
               ", country='" + country + '\'' +
               ", referenceNumber='" + referenceNumber + '\'' +
               ", status=" + status +
               ", token='" + token + '\'' +
               ", userType='" + userType + '\'' +
               ", email='" + email + '\'' +
               ", gender=" + gender +
               ", inactiveTimeInMinutes=" + inactiveTimeInMinutes +
               ", stripeCreditCardToken='" + stripeCreditCardToken + '\'' +
               ", resellerId='" + resellerId + '\'' +
               ", isTester=" + isTester +
               ", skipWifiAlert=" + skipWifiAlert +
               ", userPin='" + userPin + '\'' +
               '}';
    }
    
    /**
     * Leaves every field at its default, for callers that set fields one by one.
     */
    public User() {
    }
    
    
}
