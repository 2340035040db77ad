/*
 * Carries an email address, a dam id and a description as a Gson-serialized body. damId is written
 * under the key "dam_id", and the other fields under their own names.
 */
package com.mitemex.android.bibleis.dataclasses;

import com.google.gson.annotations.SerializedName;

public class EmailCaptureBody {

    String email;
    @SerializedName("dam_id")
    String damId;
    String description;

    public EmailCaptureBody(String email, String damId, String description) {
        this.email = email;
        this.damId = damId;
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public String getDamId() {
        return damId;
    }

    public String getDescription() {
        return description;
    }
}
