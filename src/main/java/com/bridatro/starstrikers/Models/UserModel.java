/*
 * Holds one user's leaderboard entry, filled from a key-to-value map and exposed through getters
 * and setters. Each key is read in its own try, so a value of the wrong type affects only that
 * field. The bad value is logged together with the whole map and replaced by a fallback, and the
 * other keys are still read. A null map leaves every field at its Java default.
 */
package com.bridatro.starstrikers.Models;

import android.util.Log;

import java.util.HashMap;

public class UserModel {

  private int entryid;
  private String firstname;
  private String image;
  private String lastname;
  private int points;
  private int position;
  private int entries;

  public UserModel(HashMap<String, Object> aDictionary){
    if(aDictionary != null){
      try {
        // A missing name key stores null, whereas a wrong type stores an empty string, so callers
        // may see either.
        setFirstname((String) aDictionary.get("firstname"));
      } catch(ClassCastException e){
        e.printStackTrace();
        Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
        setFirstname("");
      }
      try {
        setImage((String) aDictionary.get("image"));
      } catch(ClassCastException e){
        e.printStackTrace();
        Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
        setImage("");
      }
      try {
        setLastname((String) aDictionary.get("lastname"));
      } catch(ClassCastException e){
        e.printStackTrace();
        Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
        setLastname("");
      }
      try {
        // Points is read without a presence check. A missing value stores 0.
        setPoints(aDictionary.get("points") != null ? (Integer) aDictionary.get("points") : 0);
      } catch(ClassCastException e){
        e.printStackTrace();
        Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
        setPoints(0);
      }
      // Position, entryid and entries are assigned only when their key exists. A present key with
      // a null value fails unboxing with a NullPointerException, which the handler below does not
      // catch.
      if(aDictionary.containsKey("position")) {
        try {
          setPosition((Integer) aDictionary.get("position"));
        } catch (ClassCastException e) {
          e.printStackTrace();
          Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
          setPosition(0);
        }
      }
      if(aDictionary.containsKey("entryid")) {
        try {
          setEntryid((Integer) aDictionary.get("entryid"));
        } catch (ClassCastException e) {
          e.printStackTrace();
          Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
          // Entryid falls back to -1 on a wrong type, while a missing key leaves it at 0, so the
          // two cases stay distinguishable.
          setEntryid(-1);
        }
      }
      if(aDictionary.containsKey("entries")) {
        try {
          setEntries((Integer) aDictionary.get("entries"));
        } catch (ClassCastException e) {
          e.printStackTrace();
          Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
          setEntries(0);
        }
      }
    }
  }

  public int getEntryid() {
    return entryid;
  }

  public void setEntryid(int entryid) {
    this.entryid = entryid;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public int getPoints() {
    return points;
  }

  public void setPoints(int points) {
    this.points = points;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getEntries() {
    return entries;
  }

  public void setEntries(int entries) {
    this.entries = entries;
  }
}
