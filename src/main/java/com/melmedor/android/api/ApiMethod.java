/*
 * Describes an API call as a method name plus a JSON object of parameters. Each name and value is
 * folded into pseudoUniqId, a number used to tell calls apart. Backend builds one of these only to
 * compute that number for loader ids. The whole object can round-trip through a Bundle as JSON.
 */
package com.melmedor.android.api;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class ApiMethod {
    private static final String BUNDLE_KEY = "BUNDLE_KEY";

    /**
     * A running sum that wraps on int overflow. String, number and boolean values add their
     * stringToInt, Map values add only their size, and JsonElement values leave it unchanged.
     */
    public int pseudoUniqId = 0;
    public String methodName;
    public JsonObject methodParameters;
    public boolean allowCache = false;

    public ApiMethod(String methodName) {
        this.methodName         = methodName;
        this.methodParameters   = new JsonObject();
        pseudoUniqId            += stringToInt(methodName);
    }

    public ApiMethod addParameter(String name, String value) {
        methodParameters.addProperty(name, value);
        pseudoUniqId += stringToInt(value);
        return this;
    }

    public ApiMethod addParameter(String name, int value) {
        methodParameters.addProperty(name, value);
        pseudoUniqId += stringToInt(String.valueOf(value));
        return this;
    }

    public ApiMethod addParameter(String name, double value) {
        methodParameters.addProperty(name, value);
        pseudoUniqId += stringToInt(String.valueOf(value));
        return this;
    }

    public ApiMethod addParameter(String name, boolean value) {
        methodParameters.addProperty(name, value);
        pseudoUniqId += stringToInt(String.valueOf(value));
        return this;
    }

    public ApiMethod addParameter(String name, JsonElement value) {
        methodParameters.add(name, value);
        return this;
    }

    public ApiMethod addParameter(String name, Map<?, ?> value) {
        methodParameters.add(name, new Gson().toJsonTree(value));
        pseudoUniqId += value.size();
        return this;
    }

    /**
     * Gson writes every instance field, pseudoUniqId included, so fromBundle restores the id
     * without recomputing it.
     */
    public Bundle toBundle(Gson gson) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY, gson.toJson(this, ApiMethod.class));
        return bundle;
    }

    public static ApiMethod fromBundle(Bundle bundle, Gson gson) {
        return gson.fromJson(bundle.getString(BUNDLE_KEY), ApiMethod.class);
    }

    // Derives a pseudo-unique number from the MD5 hash of the string
    private int stringToInt(String string) {
        // An empty string counts as length 1, so the remainder taken below never divides by zero
        // through stringLength.
        int stringLength = string.length() == 0 ? 1 : string.length();
        int result = stringLength;

        string = MD5.getFrom(string);

        // Tripling the hash lengthens the loop. Each step adds the character, or from index 2 on
        // that character plus the one before it, plus a remainder of length and running result.
        string = string + string + string;

        for(int i = 0; i < string.length(); i++) {
            int tmpHashChar;

            if (i > 1)
                tmpHashChar = string.charAt(i) + string.charAt(i - 1);
            else
                tmpHashChar = string.charAt(i);

            result += tmpHashChar + (stringLength > result ? stringLength % result : result % stringLength);
        }

        return result;
    }
}
