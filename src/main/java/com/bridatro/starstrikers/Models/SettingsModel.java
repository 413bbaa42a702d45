/*
 * Holds a user's account settings copied from a key-to-value map, with a getter and setter for
 * each field. The constructor reads every key in a fixed order and assigns each one through its
 * setter. The three integer flags fall back to 0 when absent, so unboxing never sees null. A null
 * map leaves every field at its Java default, and no flag records that case.
 */
package com.bridatro.starstrikers.Models;

import android.util.Log;

import java.util.HashMap;

public class SettingsModel {

  private String password;
  private int emailenabled;
  private int thirdcontact;
  private String twitter;
  private String dob;
  private String mobile;
  private String image;
  private String email;
  private String lastname;
  private String supports;
  private String firstname;
  private int pushenabled;
  private String country;

  public SettingsModel(HashMap<String, Object> aDictionary){
    if(aDictionary != null){
      // Every key except country is read without a presence check. A missing string key stores
      // null, and a missing emailenabled, thirdcontact or pushenabled stores 0.
      try {
        setPassword((String) aDictionary.get("password"));
        // The value is looked up twice, once for the null test and once for the cast. When present
        // it must be an Integer; any other number type throws ClassCastException.
        setEmailenabled(aDictionary.get("emailenabled") != null ? (Integer) aDictionary.get("emailenabled") : 0);
        setThirdcontact(aDictionary.get("thirdcontact") != null ? (Integer) aDictionary.get("thirdcontact") : 0);
        setTwitter((String) aDictionary.get("twitter"));
        setDob((String) aDictionary.get("dob"));
        setMobile((String) aDictionary.get("mobile"));
        setImage((String) aDictionary.get("image"));
        setEmail((String) aDictionary.get("email"));
        setLastname((String) aDictionary.get("lastname"));
        setSupports((String) aDictionary.get("supports"));
        setFirstname((String) aDictionary.get("firstname"));
        // This flag is read after the string fields, so a wrong type in any of them stops the copy
        // before it is reached. In that case pushenabled stays 0 even when the map held a value.
        setPushenabled(aDictionary.get("pushenabled") != null ? (Integer) aDictionary.get("pushenabled") : 0);
        if(aDictionary.containsKey("country")) {
          setCountry((String) aDictionary.get("country"));
        }
      } catch(ClassCastException e){
        e.printStackTrace();
        Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + e.getMessage());
      }
    }
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getEmailenabled() {
    return emailenabled;
  }

  public void setEmailenabled(int emailenabled) {
    this.emailenabled = emailenabled;
  }

  public int getThirdcontact() {
    return thirdcontact;
  }

  public void setThirdcontact(int thirdcontact) {
    this.thirdcontact = thirdcontact;
  }

  public String getTwitter() {
    return twitter;
  }

  public void setTwitter(String twitter) {
    this.twitter = twitter;
  }

  public String getDob() {
    return dob;
  }

  public void setDob(String dob) {
    this.dob = dob;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public String getSupports() {
    return supports;
  }

  public void setSupports(String supports) {
    this.supports = supports;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public int getPushenabled() {
    return pushenabled;
  }

  public void setPushenabled(int pushenabled) {
    this.pushenabled = pushenabled;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

}
