/*
 * Server user record that Gson fills from snake_case JSON keys. It has only getters, so its values
 * come from parsing, as ProfileFragment does with a response's data object before saving it
 * through LoginManager.
 */
package com.fensalor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as the server writes it.
 */
public class User {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("email")
    private String email;
    @SerializedName("mobile")
    private String mobile;

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
