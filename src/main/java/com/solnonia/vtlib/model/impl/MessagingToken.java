/*
 * Pairs a token string and its type with a user's server id, which Gson writes as "userId"; all
 * three are set once by the constructor.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

public class MessagingToken extends Model {

    private String token;
    private String type;
    @SerializedName("userId")
    private long userServerId;

    public MessagingToken(String token, String type, long userServerId) {
        this.token = token;
        this.type = type;
        this.userServerId = userServerId;
    }
}
