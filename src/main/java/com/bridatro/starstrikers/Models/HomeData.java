/*
 * Holds the current and next fixture week details parsed from a JSON object: week ids, type id,
 * prize, number of selections, both deadlines and the current and next entry objects.
 */
package com.bridatro.starstrikers.Models;

import com.bridatro.starstrikers.Config.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeData {

    private int fixtureweekid, nextweekid, typeid, numsel, prize;
    private String deadline, nextdeadline;
    private JSONObject entry, nextentry;

    /**
     * Every field is required. getInt, getString and getJSONObject throw JSONException on a
     * missing key or unusable type, and that exception propagates out of the constructor, so no
     * object is returned. A null object instead gives zeros and nulls.
     */
    public HomeData(JSONObject data) throws JSONException {

        if(data != null) {
            // getInt also accepts a numeric string, so "12" is stored as 12.
            setFixtureweekid(data.getInt("fixtureweekid"));
            setNextweekid(data.getInt("nextweekid"));
            setTypeid(data.getInt("typeid"));
            // Stores the string returned by Utils.convertDateToLocalTimezone, not the raw response
            // value.
            setDeadline(Utils.convertDateToLocalTimezone(data.getString("deadline")));
            setNextdeadline(Utils.convertDateToLocalTimezone(data.getString("nextdeadline")));
            setPrize(data.getInt("prize"));
            setNumsel(data.getInt("numsel"));
            // getJSONObject accepts only an object, so an entry given as JSON null throws here
            // rather than storing null.
            setEntry(data.getJSONObject("entry"));
            setNextentry(data.getJSONObject("nextentry"));
        }
    }

    public int getFixtureweekid() {
        return fixtureweekid;
    }

    public void setFixtureweekid(int fixtureweekid) {
        this.fixtureweekid = fixtureweekid;
    }

    public int getNextweekid() {
        return nextweekid;
    }

    public void setNextweekid(int nextweekid) {
        this.nextweekid = nextweekid;
    }

    public int getTypeid() {
        return typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getNextdeadline() {
        return nextdeadline;
    }

    public void setNextdeadline(String nextdeadline) {
        this.nextdeadline = nextdeadline;
    }

    public int getPrize() {
        return prize;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public int getNumsel() {
        return numsel;
    }

    public void setNumsel(int numsel) {
        this.numsel = numsel;
    }

    public JSONObject getEntry() {
        return entry;
    }

    public void setEntry(JSONObject entry) {
        this.entry = entry;
    }

    public JSONObject getNextentry() {
        return nextentry;
    }

    public void setNextentry(JSONObject nextentry) {
        this.nextentry = nextentry;
    }
}
