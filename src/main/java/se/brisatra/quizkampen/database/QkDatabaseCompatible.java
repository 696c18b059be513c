/*
 * Declares the two accessors, a numeric id and its string form, that implementing models provide.
 */
package se.brisatra.quizkampen.database;

public interface QkDatabaseCompatible
{
    long getId();
    String getStringId();
}
