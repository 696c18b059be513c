/*
 * Tracks a player's coin balance plus coins still to be granted over time. checkCoinGeneration
 * moves due coins from the pending count into nCoins, stepping nextCoinGenerationTime forward once
 * per step; getRelativeCoinGenerationTime formats the wait until that time. The three longs travel
 * through a Parcel in a fixed order.
 */
package se.brisatra.quizkampen.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

public class QkCoins implements Parcelable {
    /**
     * @param freeCoinGenerationAmount how many coins each generation step gives
     * @param freeCoinGenerationTime time between two generation steps, in milliseconds
     */
    public void checkCoinGeneration(long freeCoinGenerationAmount, long freeCoinGenerationTime) {
        long now = (new Date()).getTime();

        // Catches up on every step already due. Example: amount 1, interval 60000 ms, next time
        // 150 s in the past, 5 pending: three steps run (next moves to 90 s ago, 30 s ago, then 30
        // s ahead), leaving nCoins up by 3 and 2 pending.
        while (nextCoinGenerationTime < now && nCoinsToGenerate > 0) {
            nCoins += freeCoinGenerationAmount;
            nCoinsToGenerate -= freeCoinGenerationAmount;
            nextCoinGenerationTime += freeCoinGenerationTime;
        }
        // Clearing the time marks generation as done, which makes getRelativeCoinGenerationTime
        // return null.
        if (nCoinsToGenerate == 0) {
            nextCoinGenerationTime = 0;
        }
    }

    public String getRelativeCoinGenerationTime() {
        long now = (new Date()).getTime();

        String str = null;
        if (nextCoinGenerationTime == 0) {
            str = null;
        } else {
            // Integer division truncates: 150 s gives "2 m", 7200 s gives "2 h". From 30 days up
            // the value is in 30-day units, also labelled "m".
            long diffSec = (nextCoinGenerationTime - now) / 1000;

            if (diffSec < 60) {
                str = String.format("%d s", diffSec);
            } else if (diffSec < 60 * 60) {
                str = String.format("%d m", diffSec / 60);
            } else if (diffSec < 3600*24) {
                str = String.format("%d h", diffSec / 3600);
            } else if (diffSec < 3600*24*30) {
                str = String.format("%d d", diffSec / (3600*24));
            } else {
                str = String.format("%d m", diffSec / (3600*24*30));
            }
        }
        return str;
    }

    public static long generateFutureCoinsGenerationTime(double nextGenerationSeconds) {
        long millis = 0;
        if (nextGenerationSeconds > 0) {
            Date d = new Date();
            long now = d.getTime();
            // Converts a delay in seconds to epoch milliseconds: 2.5 gives now + 2500. Zero or
            // negative delays return 0, the value the class uses for nothing pending.
            millis = now + (long) (1000.f * nextGenerationSeconds);
        }
        return millis;
    }

    /** Absolute time point, in milliseconds, of the next coin generation; 0 when nothing is left to generate. */
    public long nCoinsToGenerate;
    public long nCoins;
    public long nextCoinGenerationTime;

    @Override
    public String toString() {
        return "Coins=" + nCoins + ", CoinsToGenerate=" + nCoinsToGenerate + ", CoinsTime=" + nextCoinGenerationTime;
    }

    public QkCoins() {

    }

    public static final Parcelable.Creator<QkCoins> CREATOR = new Parcelable.Creator<QkCoins>() {
        @Override
        public QkCoins createFromParcel(Parcel in) {
            return new QkCoins(in);
        }

        @Override
        public QkCoins[] newArray(int size) {
            return new QkCoins[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public QkCoins(@NonNull Parcel in) {
        // Reads must follow the order writeToParcel writes: nCoinsToGenerate, nCoins,
        // nextCoinGenerationTime.
        nCoinsToGenerate = in.readLong();
        nCoins = in.readLong();
        nextCoinGenerationTime = in.readLong();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(nCoinsToGenerate);
        dest.writeLong(nCoins);
        dest.writeLong(nextCoinGenerationTime);
    }
}
