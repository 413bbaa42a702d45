/*
 * Holds one fixture between a home and an away team, filled from a map of decoded response fields.
 * These cover names, abbreviations, badges, ids, scores, match time, period and each side's list
 * of goal maps. The constructor copies the map entries through the plain setters, and the getters
 * read them back.
 */
package com.bridatro.starstrikers.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class FixtureModel {

    /**
     * Numeric fields stay 0 and the others stay null until set, which is also what a null map or
     * an early cast failure leaves behind.
     */
    private int matchtime, awayscore, homescore, awayid, homeid, id;
    private String awayabbr, time, awaybadge, homebadge, home, homeabbr, away, period;
    private ArrayList<HashMap<String, Object>> awaygoals, homegoals;

    /**
     * Keys are read in the order below, and each value is cast before it is stored. A wrongly
     * typed value throws ClassCastException and stops the copy at that key. For example, a String
     * under "awayscore" leaves matchtime, awayabbr, time and awaybadge set and every later field
     * at its default.
     */
    public FixtureModel(HashMap<String, Object> data) {

        if(data != null) {
            try {
                // A missing key or a null value for an int field unboxes null and throws
                // NullPointerException, which the catch below does not handle, so it propagates
                // out of the constructor.
                setMatchtime((Integer) data.get("matchtime"));
                setAwayabbr((String) data.get("awayabbr"));
                setTime((String) data.get("time"));
                setAwaybadge((String) data.get("awaybadge"));
                setAwayscore((Integer) data.get("awayscore"));
                setHomebadge((String) data.get("homebadge"));
                setHome((String) data.get("home"));
                setHomeabbr((String) data.get("homeabbr"));
                setAway((String) data.get("away"));
                setId((Integer) data.get("id"));
                setAwayid((Integer) data.get("awayid"));
                setPeriod((String) data.get("period"));
                setHomeid((Integer) data.get("homeid"));
                setHomescore((Integer) data.get("homescore"));
                // The generic cast only checks that the value is an ArrayList, not its element
                // types. A list holding other objects fails later, where a caller reads an element
                // as a HashMap.
                setAwaygoals((ArrayList<HashMap<String, Object>>) data.get("awaygoals"));
                setHomegoals((ArrayList<HashMap<String, Object>>) data.get("homegoals"));
            }
            catch (ClassCastException ccex) {

                ccex.printStackTrace();
                Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + data);
            }
        }
    }

    public int getMatchtime() {
        return matchtime;
    }

    public void setMatchtime(int matchtime) {
        this.matchtime = matchtime;
    }

    public String getAwayabbr() {
        return awayabbr;
    }

    public void setAwayabbr(String awayabbr) {
        this.awayabbr = awayabbr;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAwaybadge() {
        return awaybadge;
    }

    public void setAwaybadge(String awaybadge) {
        this.awaybadge = awaybadge;
    }

    public int getAwayscore() {
        return awayscore;
    }

    public void setAwayscore(int awayscore) {
        this.awayscore = awayscore;
    }

    public String getHomebadge() {
        return homebadge;
    }

    public void setHomebadge(String homebadge) {
        this.homebadge = homebadge;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getHomeabbr() {
        return homeabbr;
    }

    public void setHomeabbr(String homeabbr) {
        this.homeabbr = homeabbr;
    }

    public String getAway() {
        return away;
    }

    public void setAway(String away) {
        this.away = away;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAwayid() {
        return awayid;
    }

    public void setAwayid(int awayid) {
        this.awayid = awayid;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public int getHomeid() {
        return homeid;
    }

    public void setHomeid(int homeid) {
        this.homeid = homeid;
    }

    public int getHomescore() {
        return homescore;
    }

    public void setHomescore(int homescore) {
        this.homescore = homescore;
    }

    public ArrayList<HashMap<String, Object>> getAwaygoals() {
        return awaygoals;
    }

    /**
     * Keeps the caller's list by reference, not a copy, so later changes to it show through the
     * getter; setHomegoals works the same way.
     */
    public void setAwaygoals(ArrayList<HashMap<String, Object>> awaygoals) {
        this.awaygoals = awaygoals;
    }

    public ArrayList<HashMap<String, Object>> getHomegoals() {
        return homegoals;
    }

    public void setHomegoals(ArrayList<HashMap<String, Object>> homegoals) {
        this.homegoals = homegoals;
    }
}
