/*
 * Holds the query for an API call as an ordered list of name/value string pairs, which
 * ApiClient.buildUrl turns into a URL. Each constructor adds the "php" path first and, optionally,
 * "action". The put methods append, so repeated names stay as separate entries. Booleans are sent
 * as "1" or "0".
 */
package net.zenvevan.iCare.api;

import android.util.Pair;

import java.util.ArrayList;

public class RequestParams extends ArrayList<Pair<String, String>> {
    public RequestParams(String path) {
        putString("php", path);
    }

    public RequestParams(String path, String action) {
        putString("php", path);
        putString("action", action);
    }

    public void putDouble(String name, double value) {
        add(new Pair<String, String>(name, String.valueOf(value)));
    }

    public void putInt(String name, int value) {
        add(new Pair<String, String>(name, String.valueOf(value)));
    }

    public void putString(String name, String value) {
        add(new Pair<String, String>(name, value));
    }

    public void putBoolean(String name, boolean value) {
        add(new Pair<String, String>(name, value ? "1" : "0"));
    }

}
