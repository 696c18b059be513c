/*
 * Holds one chat message: the server's string id, receiver and sender ids, sent date, read flag
 * and an optional rubyId. The id is exposed both as the string and, for the database interface, as
 * a number.
 */
package se.brisatra.quizkampen.act.game;

import se.brisatra.quizkampen.database.QkDatabaseCompatible;

/**
 * A chat message between two players. The id is the server's (a string);
 * a message that is being written has none yet.
 */
public class QkMessage implements QkDatabaseCompatible {
    private String id;
    private String message;
    private long toId;
    private long fromId;
    private String sentDate;
    private boolean read;
    /**
     * Boxed so that null means no value was set; the setter takes a primitive, so once set it
     * cannot go back to null.
     */
    private Long rubyId;

    public QkMessage(String message, long toId, long fromId, String sentDate) {
        this(null, message, toId, fromId, sentDate);
    }

    public QkMessage(String id, String message, long toId, long fromId, String sentDate) {
        this.id = id;
        this.message = message;
        this.toId = toId;
        this.fromId = fromId;
        this.sentDate = sentDate;
    }

    @Override
    public long getId() {
        // Gives 0 when the id is not a decimal long; a null id from the four-argument constructor
        // also lands here, since Long.parseLong(null) throws NumberFormatException.
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getStringId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public long getToId() {
        return toId;
    }

    public long getFromId() {
        return fromId;
    }

    public String getSentDate() {
        return sentDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Long getRubyId() {
        return rubyId;
    }

    public void setRubyId(long rubyId) {
        this.rubyId = rubyId;
    }
}
