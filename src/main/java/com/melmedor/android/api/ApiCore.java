/*
 * Holds the networking setup as process-wide static state. init must run once before any request;
 * it stores the application context, an HTTP client, a Gson with a Date adapter, the device UID
 * and the package name. Other classes read these through static getters, build endpoint URLs from
 * fixed base addresses, and keep the session UID and token in the default SharedPreferences.
 * checkInitialized lets callers fail fast when init has not run.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.AbstractHttpClient;

public class ApiCore {
    /**
     * If set before init, this turns on wire-level HTTP logging; Backend also reads it at request
     * time to log POST bodies.
     */
    public static boolean DEBUG = false;

    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SO_TIMEOUT = 300000;
    private static final String TAG = "ApiCore";
    private static final String KEY_SESSION_UUID        = "KEY_SESSION_UUID";
    private static final String KEY_TOKEN               = "KEY_TOKEN";

    public static final int MAX_OBJECTS_IN_CACHE = 20;

    private static Context applicationContext;
    private static AbstractHttpClient httpClient;
    private static Gson gson;
    private static String deviceUID;
    private static String packageName;

    public static void init(final Context applicationContext, final String deviceUID) {
        ApiCore.applicationContext  = applicationContext;
        ApiCore.httpClient          = new CustomHttpClient(applicationContext, CONNECTION_TIMEOUT);
        ApiCore.gson                = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
        ApiCore.deviceUID           = deviceUID;
        ApiCore.packageName         = applicationContext.getPackageName();

        if (DEBUG) {
            Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
        }
    }

    /**
     * Supplies exactly one joining slash, so "AutoLogin" and "/AutoLogin" produce the same URL.
     */
    public static String getAPIAddress(final String methodName) {
        return methodName.startsWith("/")
                ? Constants.API_ADDRESS + methodName
                : Constants.API_ADDRESS + "/" + methodName;
    }

    public static String getAlacarteAddress(final String methodName) {
        return methodName.startsWith("/")
                ? Constants.ALACARTE_ADDRESS + methodName
                : Constants.ALACARTE_ADDRESS + "/" + methodName;
    }

    /**
     * Both values go through one editor and are committed synchronously, so a read right after
     * this returns the new pair.
     */
    public static void saveTokensData(String sessionUID, String applicationToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        prefs
                .edit()
                .putString(KEY_SESSION_UUID, sessionUID)
                .putString(KEY_TOKEN, applicationToken)
                .commit();
    }

    /**
     * Returns null until saveTokensData has stored a token. Like the other preference readers, it
     * needs the context set by init.
     */
    public static String getAuthToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return prefs.getString(KEY_TOKEN, null);
    }

    public static String getSessionUID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return prefs.getString(KEY_SESSION_UUID, null);
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getDeviceUID() {
        return deviceUID;
    }

    public static Gson getGson() {
        return gson;
    }

    public static AbstractHttpClient getHttpClient() {
        return httpClient;
    }

    public static void checkInitialized() {
        if (applicationContext == null)
            throw new RuntimeException("ApiCore not initialized. Call ApiCore.init once when start the app");
    }

    /**
     * Expects strings shaped like /Date(ms)/. It drops the first six and the last two characters
     * and parses the rest as epoch milliseconds, so "/Date(1500)/" becomes 1500 ms after the
     * epoch. Any other shape throws NumberFormatException or StringIndexOutOfBoundsException.
     */
    public static class JsonDateDeserializer implements JsonDeserializer<Date> {
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            String dateString = json.getAsJsonPrimitive().getAsString();

            long millis = Long.parseLong(dateString.substring(6, dateString.length() - 2));
            return new Date(millis);
        }

    }
}
