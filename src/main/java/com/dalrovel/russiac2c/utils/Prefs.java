/*
 * Static get and set helpers over one private SharedPreferences file, keyed by the public string
 * constants. init must store a Context before any other call, because every accessor opens the
 * preferences through it. Each setter commits synchronously. The news language methods keep one
 * key per supported code and rebuild a list from them.
 */
package com.dalrovel.russiac2c.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Prefs {

    public static final String PREFS_NAME = "RarusPrefs";

    private static Context context;

    public static void init(Context context) {
        Prefs.context = context;
    }

    private static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String UID = "UID";

    public static int getUID() {
        // Returns 0 when no UID has been stored.
        return getSharedPreferences().getInt(UID, 0);
    }

    public static void setUID(int uid) {
        getSharedPreferences().edit().putInt(UID, uid).commit();
    }


    public static String ADMIN = "admin";

    public static String USER_SERVICE = "USER_SERVICE";
    public static String USER_SERVICE_ID = "USER_SERVICE_ID";

    public static String MAP_STAT = "map_stat";

    /**
     * Each map gets its own key, such as "map_stat3" for map 3, and it defaults to inactive.
     */
    public static boolean isActiveMapStat(int map) {
        return getSharedPreferences().getBoolean(MAP_STAT+map, false);
    }

    public static void setActiveMapStat(int map, boolean value) {
        getSharedPreferences().edit().putBoolean(MAP_STAT+map, value).commit();
    }

    public static boolean isAdmin() {
        return getSharedPreferences().getBoolean(ADMIN, false);
    }

    public static void setAdmin(boolean admin) {
        getSharedPreferences().edit().putBoolean(ADMIN, admin).commit();
    }

    public static String getUserService() {
        return getSharedPreferences().getString(USER_SERVICE, "");
    }

    public static void setUserService(String userService) {
        getSharedPreferences().edit().putString(USER_SERVICE, userService).commit();
    }

    public static String getUserServiceID() {
        return getSharedPreferences().getString(USER_SERVICE_ID, "");
    }

    public static void setUserServiceID(String userService) {
        getSharedPreferences().edit().putString(USER_SERVICE_ID, userService).commit();
    }

    public static String FIRST_RUN = "first_run";

    public static boolean isFirstRun() {
        // Defaults to true, so it reports a first run until setFirstRun(false) is stored.
        return getSharedPreferences().getBoolean(FIRST_RUN, true);
    }

    public static void setFirstRun(boolean firstRun) {
        getSharedPreferences().edit().putBoolean(FIRST_RUN, firstRun).commit();
    }

    public static String CHOOSE_LANG_NEWS_EN = "choose_lang_news_en";
    public static String CHOOSE_LANG_NEWS_RU = "choose_lang_news_ru";
    public static String CHOOSE_LANG_NEWS_DE = "choose_lang_news_de";

    /**
     * Clears all three language keys to "", then writes each recognized code back under its key;
     * codes other than "en", "ru" and "de" are ignored. Saving ["ru"] leaves only the "ru" key
     * set.
     */
    public static synchronized void setLangNews(List<String> lang) {
        getSharedPreferences().edit().putString(CHOOSE_LANG_NEWS_EN, "").commit();
        getSharedPreferences().edit().putString(CHOOSE_LANG_NEWS_RU, "").commit();
        getSharedPreferences().edit().putString(CHOOSE_LANG_NEWS_DE, "").commit();
        for (String l : lang) {
            if(l.equals("en")) {
                getSharedPreferences().edit().putString(CHOOSE_LANG_NEWS_EN, l).commit();
            }
            if(l.equals("ru")) {
                getSharedPreferences().edit().putString(CHOOSE_LANG_NEWS_RU, l).commit();
            }
            if(l.equals("de")) {
                getSharedPreferences().edit().putString(CHOOSE_LANG_NEWS_DE, l).commit();
            }
        }
    }

    /**
     * The defaults equal the codes, so with nothing saved all three are returned, while a key
     * cleared to "" is left out. After saving an empty list this returns an empty list. Both
     * methods lock the Prefs class, so a read does not see a save halfway done.
     */
    public static synchronized List<String> getLangNews() {
        List<String> lang = new ArrayList<>();
        String en = getSharedPreferences().getString(CHOOSE_LANG_NEWS_EN, "en");
        String ru = getSharedPreferences().getString(CHOOSE_LANG_NEWS_RU, "ru");
        String de = getSharedPreferences().getString(CHOOSE_LANG_NEWS_DE, "de");
        if(en.equals("en")) {
            lang.add(en);
        }
        if(ru.equals("ru")) {
            lang.add(ru);
        }
        if(de.equals("de")) {
            lang.add(de);
        }
        return lang;
    }

}
