/*
 * A non-human opponent: a User with the fixed ID -2 and a fixed avatar code, built from a name
 * only.
 */
package se.brisatra.quizkampen.models;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

@SuppressLint("ParcelCreator")
public class BotUser extends User {
    private static final String AVATAR_CODE = "0499999999";
    public static final long ID = -2;

    public BotUser(@NonNull String name) {
        super(ID, name, AVATAR_CODE, null);
    }

    @Override
    public boolean isNotHuman() {
        return true;
    }
}
