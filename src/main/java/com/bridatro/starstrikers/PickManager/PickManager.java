/*
 * Keeps one process-wide record of picked players per gameweek id, reached through getInstance.
 * Adding a player first removes any entry with the same player id, so lists built this way hold
 * each id once. All instance methods are synchronized, but getPicksForGameweek hands out the
 * stored list itself.
 */
package com.bridatro.starstrikers.PickManager;

import com.bridatro.starstrikers.Models.PlayerModel;

import java.util.ArrayList;
import java.util.HashMap;

public class PickManager {
    private static PickManager instance;

    /**
     * A gameweek id that was never added or cleared has no key, so getPicksForGameweek returns
     * null for it.
     */
    private HashMap<String, ArrayList<PlayerModel>> data = new HashMap<>();

    private PickManager() {

    }

    private static void initInstance() {
        if (instance == null) {
            instance = new PickManager();
        }
    }

    public static synchronized PickManager getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    public synchronized void removeSelectionsForGameweek(String gwId) {
        // Clearing stores a fresh empty list, so later lookups get an empty list rather than null.
        data.put(gwId, new ArrayList<>());
    }

    public synchronized void addPlayerToPick(PlayerModel aPlayer, String gwId) {
        // Re-adding an already picked player moves it to the end of the list.
        removePlayerFromPick(aPlayer.getId(), gwId);

        if (!data.containsKey(gwId)){
            data.put(gwId, new ArrayList<>());
        }

        ArrayList<PlayerModel> picks = getPicksForGameweek(gwId);
        picks.add(aPlayer);
    }

    public synchronized void removePlayerFromPick(int aPlayerId, String gwId) {

        if (!data.containsKey(gwId)) {return;}

        ArrayList<PlayerModel> picks = getPicksForGameweek(gwId);

        for (PlayerModel pm : picks) {
            if(pm.getId() == aPlayerId){
                // Returning straight after the removal stops the for-each loop before its iterator
                // sees the changed list.
                picks.remove(pm);
                return;
            }
        }
    }

    public synchronized ArrayList<PlayerModel> getPicksForGameweek(String gwId) {
        return data.get(gwId);
    }

    public synchronized void reset () {
        // Lists handed out earlier keep their contents but are no longer part of the record.
        this.data = new HashMap<>();
    }

}
