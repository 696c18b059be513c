/*
 * Chooses the User type for an id: the RandomUser and BotUser ids get those types, and any other
 * id gets a plain User.
 */
package se.brisatra.quizkampen.models;

import android.support.annotation.Nullable;

public class UserFactory {

    public static final long ID_INVALID = -9223372036854775808L;

    /**
     * Only plain users keep the tag line; BotUser also drops the avatar code.
     */
    public static User createUser(long id, String name, String avatarCode, @Nullable String tagLine) {
        User user;
        // -1 marks a random opponent, -2 a bot opponent
        if (id == RandomUser.ID) {
            user = new RandomUser(name, avatarCode);
        } else if (id == BotUser.ID) {
            user = new BotUser(name);
        } else {
            user = new User(id, name, avatarCode, tagLine);
        }

        return user;
    }

}
