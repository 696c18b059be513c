/*
 * Every random user shares the fixed id -1 and passes null as the last User argument; isNotHuman
 * always returns true.
 */
package se.brisatra.quizkampen.models;

import android.annotation.SuppressLint;

/**
 * Helper class for creating a random user.
 */

@SuppressLint("ParcelCreator")
public class RandomUser extends User{
    public static final int ID = -1;

    public RandomUser(String name, String imageCode) {
        super(ID, name, imageCode, null);
    }

    @Override
    public boolean isNotHuman()
    {
        return true;
    }
}
