/*
 * Builds a player statistics record from a key-to-value map and exposes every field through plain
 * getters and setters. The constructor is the only code that reads the map. It copies each key
 * that is present through its setter, in the order the keys are tested, and stops at the first
 * value of the wrong type. A null map gives a record with every field at its Java default and
 * isEmpty set to true. A map that lacks some keys leaves only those fields at their defaults.
 */
package com.bridatro.starstrikers.Models;

import android.util.Log;

import java.util.HashMap;

public class PlayerModel {

    private int apps;
    private String fixture;
    private int fixtureid;
    private String form;
    private int goals;
    private boolean home;
    private int id;
    private String image;
    private int mins;
    private String name;
    private String oppabbr;
    private String opponent;
    private int rating;
    private String team;
    private String teamabbr;
    private String correct;
    /**
     * True only when the constructor was given a null map or setEmpty(true) is called. An empty
     * but non-null map still leaves it false.
     */
    private boolean isEmpty;
    private String display;
    private int shots;
    private int accuracy;
    private int conversion;
    private int mins_per_goal;
    private String competition;

    /**
     * Integer and Boolean values must be non-null whenever their key is present. A null fails
     * unboxing with a NullPointerException, which none of the ClassCastException handlers here
     * catch, so it escapes the constructor.
     */
    public PlayerModel(HashMap<String, Object> aDictionary) {
        if (aDictionary != null) {
            // One try covers every key, so a wrong type ends the copying at that key. Fields
            // tested before it keep their values and all later ones stay at their defaults. For
            // example, {accuracy: 80, apps: "12", goals: 3} sets accuracy to 80, fails on apps,
            // and leaves both apps and goals at 0.
            try {
                if (aDictionary.containsKey("accuracy")) {
                    // Numbers must already be boxed as Integer. A Long or Double under this key
                    // throws ClassCastException rather than being converted.
                    setAccuracy((Integer) aDictionary.get("accuracy"));
                }
                if (aDictionary.containsKey("apps")) {
                    setApps((Integer) aDictionary.get("apps"));
                }
                if (aDictionary.containsKey("competition")) {
                    // Competition has its own handler, so a non-string value becomes an empty
                    // string and the remaining keys are still read instead of aborting the outer
                    // try.
                    try {
                        setCompetition((String) aDictionary.get("competition"));
                    } catch (ClassCastException e) {
                        setCompetition("");
                    }
                }
                if (aDictionary.containsKey("conversion")) {
                    setConversion((Integer) aDictionary.get("conversion"));
                }
                if (aDictionary.containsKey("correct")) {
                    setCorrect((String) aDictionary.get("correct"));
                }
                if (aDictionary.containsKey("display")) {
                    setDisplay((String) aDictionary.get("display"));
                }
                if (aDictionary.containsKey("fixture")) {
                    setFixture((String) aDictionary.get("fixture"));
                }
                if (aDictionary.containsKey("fixtureid")) {
                    setFixtureid((Integer) aDictionary.get("fixtureid"));
                }
                if (aDictionary.containsKey("form")) {
                    // Like competition, a non-string form is replaced by an empty string without
                    // stopping the keys after it.
                    try {
                        setForm((String) aDictionary.get("form"));
                    } catch (ClassCastException e) {
                        setForm("");
                    }
                }
                if (aDictionary.containsKey("goals")) {
                    setGoals((Integer) aDictionary.get("goals"));
                }
                if (aDictionary.containsKey("home")) {
                    // The cast must be exactly Boolean. A value such as the string "true" or the
                    // number 1 throws and stops the copy here.
                    setHome((Boolean) aDictionary.get("home"));
                }
                if (aDictionary.containsKey("id")) {
                    setId((Integer) aDictionary.get("id"));
                }
                if (aDictionary.containsKey("image")) {
                    setImage((String) aDictionary.get("image"));
                }
                if (aDictionary.containsKey("mins")) {
                    setMins((Integer) aDictionary.get("mins"));
                }
                if (aDictionary.containsKey("mins_per_goal")) {
                    setMins_per_goal((Integer) aDictionary.get("mins_per_goal"));
                }
                if (aDictionary.containsKey("name")) {
                    setName((String) aDictionary.get("name"));
                }
                if (aDictionary.containsKey("oppabbr")) {
                    setOppabbr((String) aDictionary.get("oppabbr"));
                }
                if (aDictionary.containsKey("opponent")) {
                    setOpponent((String) aDictionary.get("opponent"));
                }
                if (aDictionary.containsKey("rating")) {
                    setRating((Integer) aDictionary.get("rating"));
                }
                if (aDictionary.containsKey("shots")) {
                    setShots((Integer) aDictionary.get("shots"));
                }
                if (aDictionary.containsKey("team")) {
                    setTeam((String) aDictionary.get("team"));
                }
                if (aDictionary.containsKey("teamabbr")) {
                    setTeamabbr((String) aDictionary.get("teamabbr"));
                }
            } catch (ClassCastException e) {
                // The failure is only logged. The partly filled object is still returned with
                // isEmpty false, so callers cannot tell it apart from a complete record.
                e.printStackTrace();
                Log.v(UserModel.class.getCanonicalName(), "**** OH NO! ****" + aDictionary);
            }
        } else {
            setEmpty(true);
        }
    }

    public int getApps() {
        return apps;
    }

    public void setApps(int apps) {
        this.apps = apps;
    }

    public String getFixture() {
        return fixture;
    }

    public void setFixture(String fixture) {
        this.fixture = fixture;
    }

    public int getFixtureid() {
        return fixtureid;
    }

    public void setFixtureid(int fixtureid) {
        this.fixtureid = fixtureid;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public int getGoals() {
        return goals;
    }

    public void setGoals(int goals) {
        this.goals = goals;
    }

    public boolean getHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getMins() {
        return mins;
    }

    public void setMins(int mins) {
        this.mins = mins;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOppabbr() {
        return oppabbr;
    }

    public void setOppabbr(String oppabbr) {
        this.oppabbr = oppabbr;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setOpponent(String opponent) {
        this.opponent = opponent;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getTeamabbr() {
        return teamabbr;
    }

    public void setTeamabbr(String teamabbr) {
        this.teamabbr = teamabbr;
    }

    public String getCorrect() {
        return correct;
    }

    public void setCorrect(String correct) {
        this.correct = correct;
    }

    /**
     * Reports the flag set by the constructor or setter, not whether any field actually holds
     * data.
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public int getShots() {
        return shots;
    }

    public void setShots(int shots) {
        this.shots = shots;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getConversion() {
        return conversion;
    }

    public void setConversion(int conversion) {
        this.conversion = conversion;
    }

    public int getMins_per_goal() {
        return mins_per_goal;
    }

    public void setMins_per_goal(int mins_per_goal) {
        this.mins_per_goal = mins_per_goal;
    }

    public String getCompetition() {
        return competition;
    }

    public void setCompetition(String competition) {
        this.competition = competition;
    }
}
