/*
 * Holds the two custom permission name strings as constants, each prefixed by the application id
 * shown in BuildConfig.
 */
package se.brisatra.quizkampen.base;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest
{
    public static final class permission
    {
        public static final String ACTION_LOG_OUT = "se.brisatra.pixduel.us.premium.permission.ACTION_LOG_OUT";
        public static final String C2D_MESSAGE = "se.brisatra.pixduel.us.premium.permission.C2D_MESSAGE";
    }
}
