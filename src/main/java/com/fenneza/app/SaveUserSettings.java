/*
 * Static accessors over the app's default SharedPreferences, with a setter and usually a getter
 * for each key. Each setter opens an editor, writes one value and calls apply, which updates the
 * in-memory store at once and writes to disk in the background, so a getter called right after a
 * setter already sees the new value. Each getter supplies its own default for a key that was never
 * written.
 */
package com.fenneza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveUserSettings {

    /**
     * These strings are the keys stored on disk; renaming one would leave values saved under the
     * old key unread.
     */
    static final String PREF_USER_MESSENGER_LINE = "PREF_USER_MESSENGER_LINE";
    static final String PREF_USER_MESSENGER_TELEGRAM = "PREF_USER_MESSENGER_TELEGRAM";
    static final String PREF_USER_MESSENGER_WHATSAPP = "PREF_USER_MESSENGER_WHATSAPP";
    static final String PREF_USER_MESSENGER_VIBER = "PREF_USER_MESSENGER_VIBER";
    static final String SETTING_DONE = "SETTING_DONE";
    static final String PREF_USER_VOTE = "PREF_USER_VOTE";
    static final String LATEST_TAB = "LATEST_TAB";
    static final String POPUP_VISIBILITY = "POPUP_VISIBILITY";
    static final String PREF_USER_IMG_FORMAT = "PREF_USER_IMG_FORMAT";
    static final String PREF_USER_SEEN_TIME = "PREF_USER_SEEN_TIME";
    static final String USER_PRO_CHEAT = "USER_PRO_CHEAT";
    static final String USER_USED = "USER_USED";
    static final String PREF_USER_SEEN_NOTI = "PREF_USER_SEEN_NOTI";
    static final String POPUP_PACKAGE = "POPUP_PACKAGE";
    static final String AVAILABLE_PACKS = "AVAILABLE_PACKS";

    /**
     * Stores the flag under USER_PRO_CHEAT; getCheater returns false until this has been called.
     */
    public static void setUserCheated(Context ctx , boolean cheated){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(USER_PRO_CHEAT,cheated);
        editor.apply();
    }
    public static boolean getCheater(Context ctx){
        return getSharedPreferences(ctx).getBoolean(USER_PRO_CHEAT,false);
    }

    /**
     * Overwrites the stored count with the given value; it does not add to it.
     */
    public static void setUserUse(Context ctx , int value){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putInt(USER_USED,value);
        editor.apply();
    }
    /**
     * Returns 0 when nothing was stored.
     */
    public static int getUserUse(Context ctx){
        return getSharedPreferences(ctx).getInt(USER_USED,0);
    }

    /**
     * The Boolean is unboxed for putBoolean, so a null value throws a NullPointerException instead
     * of being saved; the same holds for the other Boolean setters.
     */
    public static void setVoted(Context ctx,Boolean value){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_VOTE,value);
        editor.apply();

    }
    public static Boolean getUserVoted(Context ctx){
        return getSharedPreferences(ctx).getBoolean(PREF_USER_VOTE,false);
    }

    /**
     * Stores the count as given, with no range check.
     */
    public static void setAvailablePacks(Context ctx, int value){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putInt(AVAILABLE_PACKS, value);
        editor.apply();
    }

    /**
     * Falls back to 1, not 0, when no count has been saved.
     */
    public static int getAvailablePacks(Context ctx){
        return getSharedPreferences(ctx).getInt(AVAILABLE_PACKS, 1);
    }

    /**
     * Saves the index as given, with no range check.
     */
    public static void setLatestTab(Context ctx, int tabIndex){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putInt(LATEST_TAB, tabIndex);
        editor.apply();
    }
    public static int getLatestTab(Context ctx){
        // Also defaults to 1, so before any save this reports tab index 1 rather than index 0.
        return getSharedPreferences(ctx).getInt(LATEST_TAB, 1);
    }

    public static void setPopupVisibility(Context ctx, Boolean visibility){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(POPUP_VISIBILITY, visibility);
        editor.apply();
    }

    public static void setPopupModePackage(Context ctx, String packageName){
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(POPUP_PACKAGE, packageName);
        editor.apply();
    }

    public static String getPopupPackage(Context ctx){
        // Returns an empty string when no package has been saved.
        return getSharedPreferences(ctx).getString(POPUP_PACKAGE, "");
    }

    /**
     * False when never set, so the popup counts as hidden by default.
     */
    public static Boolean getPopupVisibility(Context ctx){
        return getSharedPreferences(ctx).getBoolean(POPUP_VISIBILITY, false);
    }

        public static void setTelegram(Context ctx, Boolean selected) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_MESSENGER_TELEGRAM, selected);
        editor.apply();
    }

    public static void setLine(Context ctx, Boolean selected) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_MESSENGER_LINE, selected);
        editor.apply();
    }

    public static void setViber(Context ctx, Boolean selected) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_MESSENGER_VIBER, selected);
        editor.apply();
    }

    public static void setWhatsapp(Context ctx, Boolean selected) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_MESSENGER_WHATSAPP, selected);
        editor.apply();
    }

    /**
     * Telegram is the only messenger here whose default is true; Line, Viber and WhatsApp default
     * to false, so before any save Telegram counts as selected.
     */
    public static Boolean getTelegram(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_MESSENGER_TELEGRAM, true);
    }

    public static Boolean getLine(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_MESSENGER_LINE, false);
    }

    public static Boolean getViber(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_MESSENGER_VIBER, false);
    }

    public static Boolean getWhatsapp(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_MESSENGER_WHATSAPP, false);
    }

    public static void setSettingDone(Context ctx , Boolean done) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(SETTING_DONE, done);
        editor.apply();
    }

    /**
     * False until setSettingDone stores true.
     */
    public static Boolean getSettingDone(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(SETTING_DONE, false);
    }

    /**
     * Every accessor goes through this default preferences file, so all keys here share one store
     * with anything else reading the default preferences.
     */
    static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setImageFormat(Context ctx , String imageFormat) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USER_IMG_FORMAT, imageFormat);
        editor.apply();
    }

    public static String getImageFormat(Context ctx) {
        // Empty string when no format was saved.
        return getSharedPreferences(ctx).getString(PREF_USER_IMG_FORMAT, "");
    }

    /**
     * Writes PREF_USER_SEEN_NOTI, a key separate from the time stored by setSeenNotificationTime.
     */
    public static void setSeenNotificationToday(Context ctx , Boolean seenNotificationToday) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_SEEN_NOTI, seenNotificationToday);
        editor.apply();
    }

    /**
     * The value is stored as given; getSeenTime's 0 default marks that none has been recorded.
     */
    public static void setSeenNotificationTime(Context ctx , long value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putLong(PREF_USER_SEEN_TIME, value);
        editor.apply();
    }

    public static long getSeenTime(Context ctx) {
        return getSharedPreferences(ctx).getLong(PREF_USER_SEEN_TIME, 0);
    }

}
