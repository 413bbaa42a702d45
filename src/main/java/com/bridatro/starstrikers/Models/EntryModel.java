/*
 * Builds one entry from a server map whose keys are "fixtureweekid", "points", "correct" and
 * "selections". Each number is taken only when its value is an Integer, so a missing key or a
 * value of another type leaves that field at 0. Each element of "selections" becomes a
 * PlayerModel. A cast that fails stops the parsing there: fields and selections read before it
 * keep their values, the rest keep their defaults, and the map is logged.
 */
package com.bridatro.starstrikers.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry as the server sends it: its week, its selections, its points and correct picks. The
 * map it was made from is kept, so a fresh copy can be built from it.
 */
public class EntryModel {

    private Map<String, Object> original;
    private int fixtureweekid, points, correct;
    private ArrayList<PlayerModel> selections = new ArrayList<>();

    public EntryModel(Map<String, Object> data) {

        // Kept as given, also when it is null; getOriginal hands back this same map.
        original = data;
        if(data != null) {
            try {
                if (data.get("fixtureweekid") instanceof Integer)
                    setFixtureweekid((Integer) data.get("fixtureweekid"));
                if (data.get("points") instanceof Integer)
                    setPoints((Integer) data.get("points"));
                if (data.get("correct") instanceof Integer)
                    setCorrect((Integer) data.get("correct"));
                if (data.get("selections") instanceof ArrayList) {
                    for (Object selection : (ArrayList) data.get("selections")) {
                        // A selection that is not a HashMap throws here, and the catch below ends
                        // the loop with the selections added so far.
                        selections.add(new PlayerModel((HashMap<String, Object>) selection));
                    }
                }
            }
            catch (ClassCastException ccex) {

                ccex.printStackTrace();
                Log.v(EntryModel.class.getCanonicalName(), "**** OH NO! ****" + data);
            }
        }
    }

    public Map<String, Object> getOriginal() {
        return original;
    }

    public int getFixtureweekid() {
        return fixtureweekid;
    }

    public void setFixtureweekid(int fixtureweekid) {
        this.fixtureweekid = fixtureweekid;
    }

    /**
     * The live list: whatever a caller adds or removes changes this entry.
     */
    public ArrayList<PlayerModel> getSelections() {
        return selections;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }
}
