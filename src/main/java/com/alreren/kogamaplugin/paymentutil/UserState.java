package com.alreren.kogamaplugin.paymentutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile's state as the user status service answers it.
 */
public class UserState {
    private final String userName;

    public UserState(JSONObject userStateJson) throws JSONException {
        userName = userStateJson.getString("username");
    }

    public String getUserName() {
        return userName;
    }
}
