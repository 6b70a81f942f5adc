// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): OAuth tokens that can travel in
// an Intent; its fields carry the names of Box's token answer.
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxjavalibv2.dao.IAuthData;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxAndroidOAuthData implements IAuthData, Parcelable {
    private String access_token;
    private String refresh_token;
    private String token_type;
    private long expires_in;

    /** From the JSON answer of the OAuth token endpoint. */
    public static BoxAndroidOAuthData fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        BoxAndroidOAuthData data = new BoxAndroidOAuthData();
        data.access_token = object.getString("access_token");
        data.refresh_token = object.optString("refresh_token", null);
        data.token_type = object.optString("token_type", null);
        data.expires_in = object.optLong("expires_in");
        return data;
    }

    @Override
    public String getAccessToken() {
        return access_token;
    }

    @Override
    public String getRefreshToken() {
        return refresh_token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(access_token);
        out.writeString(refresh_token);
        out.writeString(token_type);
        out.writeLong(expires_in);
    }

    public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<BoxAndroidOAuthData>() {
        @Override
        public BoxAndroidOAuthData createFromParcel(Parcel in) {
            BoxAndroidOAuthData data = new BoxAndroidOAuthData();
            data.access_token = in.readString();
            data.refresh_token = in.readString();
            data.token_type = in.readString();
            data.expires_in = in.readLong();
            return data;
        }

        @Override
        public BoxAndroidOAuthData[] newArray(int size) {
            return new BoxAndroidOAuthData[size];
        }
    };
}
