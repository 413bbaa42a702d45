/*
 * Holds four integers for a past entry: the fixture week id, the correct count, the entry id and
 * the points, copied from a decoded response map through the setters.
 */
package com.bridatro.starstrikers.Models;

import android.util.Log;

import java.util.HashMap;

public class HistoryModel {

    private int fixtureweekid, correct, entryid, points;

    /**
     * A null map leaves all four at 0. A non-Integer value stops the copy at its key, so a String
     * under "entryid" keeps fixtureweekid and correct but leaves entryid and points at 0. A
     * missing key throws NullPointerException on unboxing.
     */
    public HistoryModel(HashMap<String, Object> data) {

        if(data != null) {
            try {
                setFixtureweekid((Integer) data.get("fixtureweekid"));
                setCorrect((Integer) data.get("correct"));
                setEntryid((Integer) data.get("entryid"));
                setPoints((Integer) data.get("points"));
            }
            catch (ClassCastException ccex) {

                ccex.printStackTrace();
                Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + data);
            }
        }
    }

    public int getFixtureweekid() {
        return fixtureweekid;
    }

    public void setFixtureweekid(int fixtureweekid) {
        this.fixtureweekid = fixtureweekid;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getEntryid() {
        return entryid;
    }

    public void setEntryid(int entryid) {
        this.entryid = entryid;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
