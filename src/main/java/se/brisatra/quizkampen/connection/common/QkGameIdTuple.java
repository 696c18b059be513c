package se.brisatra.quizkampen.connection.common;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;

/**
 * The games saved from a user request, with the id of the user they belong to.
 */
public class QkGameIdTuple {
    private final ArrayList<Game> games;
    private final long uid;

    public QkGameIdTuple(ArrayList<Game> games, long uid) {
        this.games = games;
        this.uid = uid;
    }

    public ArrayList<Game> getGames() {
        return games;
    }

    public long getUid() {
        return uid;
    }
}
