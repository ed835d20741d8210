/*
 * Carries the data sent when a user registers: name, surname, email, reseller id and device, plus
 * Facebook and Twitter ids that only direct assignment sets.
 */
package com.zalvomex.domain.user;

/**
 * This class represents a user entity.
 */
public class RegisterUser {
    
    // facebook
    public String facebookId;
    
    // twitter
    public String twitterId;
    
    // basic data
    public String name;
    public String surname;
    public String email;
    public String resellerId;
    public String device;
    
    /**
     * facebookId and twitterId are not parameters, so they stay null unless assigned afterwards;
     * toString leaves them out as well.
     */
    public RegisterUser(String name, String surname, String email, String resellerId, String device) {
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.resellerId = resellerId;
        this.device = device;
    }
    
    public RegisterUser() {
    }
    
    @Override
    public String toString() {
        return "RegisterUser{" +
               "name='" + name + '\'' +
               ", surname='" + surname + '\'' +
               ", email='" + email + '\'' +
               ", resellerId='" + resellerId + '\'' +
               ", device='" + device + '\'' +
               '}';
    }
}
