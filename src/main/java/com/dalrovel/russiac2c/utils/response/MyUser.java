/*
 * Holds the signed-in user's profile; Gson fills serviceId from the JSON key named in the
 * annotation.
 */
package com.dalrovel.russiac2c.utils.response;

import com.google.gson.annotations.SerializedName;

public class MyUser {
    public String name;
    public String avatar;
    public int uid;
    @SerializedName("facebook")
    public String serviceId;
    public int admin;
}
