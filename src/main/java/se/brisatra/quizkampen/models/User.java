/*
 * Models a quiz player: server id, display and real names, linked Facebook and VK ids, avatar code
 * or photo URL, account flags, tag line and coin balance. Users travel between Android components
 * as Parcelables, and the constructor taking a Parcel must read fields in exactly the order
 * writeToParcel writes them. Lists of users sort by name through compareTo. The coin balance adds
 * locally earned unsynced coins to the server QkCoins count. getCurrentCoins can leave out the
 * tutorial starting grant until the lifelines tutorial has been seen.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import se.brisatra.quizkampen.act.game.TutorialLifelines4;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class User extends QkModel implements Parcelable, Comparable<User> {

    /**
     * Public and mutable; it is carried through the parcel, so a restored copy keeps its value.
     */
    public boolean fromServer = false;

    private long id;
    private String name;
    private String gender;
    private String facebookId;
    private String vkId;
    private String photoAvatar;
    private String realName;
    /**
     * Final, so every constructor must assign it; it may hold null, which getTagLine turns into an
     * empty string.
     */
    private final String mTagLine;

    private String email;
    private String avatarCode;
    private String tvToken;

    /**
     * Boxed, so it stays null until setOef is called; writeToParcel stores null as false, so a
     * parcelled copy never returns null from isFeo.
     */
    private Boolean oef;
    private boolean questionContributor;

    private String apnToken;
    private boolean apnTokenUploaded;

    private boolean fulmium;
    private boolean showGift;

    private boolean guest;
    private boolean boardGamePlayer;

    /**
     * Null until setCoins is called or a parcel supplies it; getCoinsAfterTutorialRattle reads it
     * directly, so coins must be set before any balance getter runs.
     */
    private QkCoins qkCoins;
    /**
     * Coins counted locally on top of the server count; updateUnsyncedCoins adds to it and
     * getCoinsAfterTutorialRattle includes it in the balance.
     */
    private long unsyncedCoins;

    /**
     * Fields not passed in keep Java defaults: null strings and coins, false flags and zero
     * unsynced coins.
     */
    public User(long id, String name, String avatarCode, @Nullable String tagLine) {
        this.name = name;
        this.id = id;
        this.avatarCode = avatarCode;
        mTagLine = tagLine;
    }

    public User(long id, String name, String email, String avatarCode, @Nullable String tagLine) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.avatarCode = avatarCode;
        mTagLine = tagLine;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side alone misaligns every later read. photoAvatar is not in the parcel, so a restored user
     * reports no photo avatar.
     */
    public User(@NonNull Parcel in) {
        id = in.readLong();
        name = in.readString();
        gender = in.readString();
        facebookId = in.readString();
        email = in.readString();
        avatarCode = in.readString();
        oef = in.readByte() != 0;
        questionContributor = (in.readByte() != 0);
        boardGamePlayer = (in.readByte() != 0);
        apnToken = in.readString();
        apnTokenUploaded = (in.readByte() != 0);
        fulmium = (in.readByte() != 0);
        showGift = (in.readByte() != 0);
        guest = (in.readByte() != 0);
        tvToken = in.readString();
        qkCoins = in.readParcelable(QkCoins.class.getClassLoader());
        unsyncedCoins = in.readLong();
        fromServer = (in.readByte() != 0);
        realName = in.readString();
        mTagLine = in.readString();
        vkId = in.readString();
    }

    /**
     * Leaves id at 0 and name null, so compareTo orders such users by realName.
     */
    public User(String fid, String realName, @Nullable String tagLine) {
        this.realName = realName;
        facebookId = fid;
        mTagLine = tagLine;
    }

    /**
     * Orders strings case-insensitively with null first: (null, "bob") gives -1, ("bob", null)
     * gives 1, (null, null) gives 0, and ("Anna", "anna") gives 0.
     */
    public static int nullSafeStringComparator(String one, String two) {

        // The XOR is true only when exactly one side is null.
        if ((one == null) ^ (two == null)) {
            return (one == null) ? -1 : 1;
        }

        if ((one == null) && (two == null)) {
            return 0;
        }

        // Both are non-null here, since the two checks above return for every case with a null.
        int comparison = one.compareToIgnoreCase(two);

        return comparison;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNotHuman() {
        return false;
    }

    public boolean hasAvatar() {
        // An avatar code counts only when no photo avatar is set, so at most one of hasAvatar and
        // hasPhotoAvatar is true; with code "a1" and a photo URL, only hasPhotoAvatar holds.
        return !TextUtils.isEmpty(avatarCode) && !hasPhotoAvatar();
    }

    public boolean hasPhotoAvatar() {
        return !TextUtils.isEmpty(photoAvatar);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhotoAvatar(String photoAvatar) {
        this.photoAvatar = photoAvatar;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getApnTokenDeprecated() {
        return apnToken;
    }

    public void setApnTokenDeprecated(String apnToken) {
        this.apnToken = apnToken;
    }

    public String getAvatarCode() {
        return avatarCode;
    }

    /**
     * Downloads photoAvatar on a background thread and applies it on the UI thread; the view is
     * made visible even when the result is null. The URL is read when the background work starts,
     * not when this method is called.
     */
    public void setPhotoAvatarForView(@NonNull final ImageView view) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return FeoGraphicsHelper.getBitmapFromURL(photoAvatar);
            }

            @Override
            protected void onPostExecute(Bitmap btmp) {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(btmp);
            }
        }.execute();
    }

    public void setAvatarCode(String avatarCode) {
        this.avatarCode = avatarCode;
    }

    public boolean isApnTokenUploaded() {
        return apnTokenUploaded;
    }

    public void setApnTokenUploaded(boolean apnTokenUploaded) {
        this.apnTokenUploaded = apnTokenUploaded;
    }

    /**
     * May return null if setOef was never called and the user was not restored from a parcel.
     */
    public Boolean isFeo() {
        return oef;
    }

    public void setOef(Boolean oef) {
        this.oef = oef;
    }

    public boolean isQuestionContributor() {
        return questionContributor;
    }

    public void setQuestionContributor(boolean questionContributor) {
        this.questionContributor = questionContributor;
    }

    public boolean isBoardGamePlayer() {
        return boardGamePlayer;
    }

    public void setBoardGamePlayer(boolean boardGamePlayer) {
        this.boardGamePlayer = boardGamePlayer;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getVkId() {
        return vkId;
    }

    public void setVkId(String vkId) {
        this.vkId = vkId;
    }

    public boolean isConnectedToFacebook() {
        // IDs of two characters or fewer count as not connected, so null, "" and "0" all give
        // false.
        return facebookId != null && facebookId.length() > 2;
    }

    public boolean isConnectedToVk() {
        return vkId != null && vkId.length() > 2;
    }

    public void setShowGift(boolean show) {
        showGift = show;
    }

    public boolean showGift() {
        return showGift;
    }

    public boolean isFulmium() {
        return fulmium;
    }

    public void setFulmium(boolean fulmium) {
        this.fulmium = fulmium;
    }

    /**
     * Sorts by name; realName decides only when both names are null. A null name sorts before any
     * set name, so a user with a null name against one named "Eva" gives -1 without looking at
     * realName.
     */
    @Override
    public int compareTo(User another) {

        int result;

        result = nullSafeStringComparator(name, another.name);

        if (name == null && another.name == null) {
            result = nullSafeStringComparator(realName, another.realName);

        }
        return result;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getTvToken() {
        return tvToken;
    }

    public void setTvToken(String tvToken) {
        this.tvToken = tvToken;
    }

    /**
     * Builds a new QkCoins rather than changing the current one, so an object fetched earlier from
     * getCoins keeps its old values.
     */
    public void setCoins(long coins, long coinsToGenerate, long coinsNextGeneration) {
        QkCoins qkCoins = new QkCoins();
        qkCoins.nCoins = coins;
        qkCoins.nCoinsToGenerate = coinsToGenerate;
        qkCoins.nextCoinGenerationTime = coinsNextGeneration;

        this.qkCoins = qkCoins;
    }

    /**
     * Outside the PIXDUEL product, and until the lifelines tutorial is marked seen, the shown
     * balance leaves out the starting grant; otherwise it is the full balance.
     */
    public long getCurrentCoins(Context context, QkSettingsHelper qkSettingsHelper) {
        long balance = getCoinsAfterTutorialRattle();

        if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL && !TutorialView.isSeen(context, TutorialView.TUTORIAL_ID_LIFELINES_4, TutorialLifelines4.SEEN_TIME)) {
            balance = getCoinsBeforeTutorialRattle(qkSettingsHelper);
        }

        return balance;
    }

    /**
     * Example: 120 server coins plus 5 unsynced with 100 starting coins gives 25; 30 coins with
     * none unsynced gives -70, clamped to 0.
     */
    public long getCoinsBeforeTutorialRattle(QkSettingsHelper qkSettingsHelper) {
        long nCoins = getCoinsAfterTutorialRattle();

        nCoins -= qkSettingsHelper.getStartingCoins();
        if (nCoins < 0) {
            nCoins = 0;
        }

        return nCoins;
    }

    /**
     * Sum of the server count and the unsynced coins; throws NullPointerException if qkCoins was
     * never set.
     */
    public long getCoinsAfterTutorialRattle() {
        long unsyncedCoins = getUnsyncedCoins();
        long nCoins = qkCoins.nCoins;
        long balance = nCoins + unsyncedCoins;
        return balance;
    }

    public QkCoins getCoins() {

        return qkCoins;
    }

    public void setCoins(QkCoins qkCoins) {
        this.qkCoins = qkCoins;
    }

    public long getUnsyncedCoins() {
        return unsyncedCoins;
    }

    public void setUnsyncedCoins(long unsyncedCoins) {
        this.unsyncedCoins = unsyncedCoins;
    }

    /**
     * Adds a delta, so a negative argument lowers the unsynced count.
     */
    public void updateUnsyncedCoins(long coins) {
        unsyncedCoins += coins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract read back by User(Parcel); keep both lists in step.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(facebookId);
        dest.writeString(email);
        dest.writeString(avatarCode);
        // A null oef is written as 0, the same as false.
        dest.writeByte((byte) (oef != null && oef ? 1 : 0));
        dest.writeByte((byte) (questionContributor ? 1 : 0));
        dest.writeByte((byte) (boardGamePlayer ? 1 : 0));
        dest.writeString(apnToken);
        dest.writeByte((byte) (apnTokenUploaded ? 1 : 0));
        dest.writeByte((byte) (fulmium ? 1 : 0));
        dest.writeByte((byte) (showGift ? 1 : 0));
        dest.writeByte((byte) (guest ? 1 : 0));
        dest.writeString(tvToken);
        dest.writeParcelable(qkCoins, 0);
        dest.writeLong(unsyncedCoins);
        dest.writeByte((byte) (fromServer ? 1 : 0));
        dest.writeString(realName);
        dest.writeString(mTagLine);
        dest.writeString(vkId);

    }

    /**
     * Required by Parcelable; Android uses it to rebuild single users and arrays of users from a
     * parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns an empty string for a null or empty tag line, and also for the literal text "null".
     */
    public String getTagLine() {
        return !TextUtils.isEmpty(mTagLine) && !mTagLine.contentEquals("null") ? mTagLine : "";
    }
}
