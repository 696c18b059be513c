/*
 * Base for models stored in the database: the string id is the decimal form of the numeric id, so
 * id 42 gives "42".
 */
package se.brisatra.quizkampen.models;

import se.brisatra.quizkampen.database.QkDatabaseCompatible;

public abstract class QkModel implements QkDatabaseCompatible {

    @Override
    public String getStringId() {
        return String.valueOf(getId());
    }

    @Override
    public abstract long getId();
}
