/*
 * Carries a media id and its URL between Android components as a mutable Parcelable, written and
 * read as two strings with the id first.
 */
package de.brilario.appinarisgateway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable pair of media id and url compared and hashed by both fields.
 */
public class GatewayClientMedia implements Parcelable {

    private String mId;
    private String mUrl;

    public GatewayClientMedia(String id, String url) {
        mId = id;
        mUrl = url;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Reads id then URL, the order writeToParcel writes them; changing one side's order without
     * the other would swap the two fields.
     */
    private GatewayClientMedia(Parcel in) {
        mId = in.readString();
        mUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mUrl);
    }

    public static final Creator<GatewayClientMedia> CREATOR = new Creator<GatewayClientMedia>() {
        @Override
        public GatewayClientMedia createFromParcel(Parcel in) {
            return new GatewayClientMedia(in);
        }

        @Override
        public GatewayClientMedia[] newArray(int size) {
            return new GatewayClientMedia[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof GatewayClientMedia) {
            GatewayClientMedia o = (GatewayClientMedia) obj;
            // Dereferences the other object's id and URL, so a null there throws
            // NullPointerException; a null in this object only makes the result false, for example
            // an id of "a" on the other side against a null id here gives "a".equals(null), which
            // is false.
            isEqual = o.getId().equals(this.getId()) && o.getUrl().equals(this.getUrl());
        } else {
            // obj is not a GatewayClientMedia here, so Object's identity check is always false,
            // including for null.
            isEqual = super.equals(obj);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, so hashing does not throw even where equals would.
        return Objects.hash(mId, mUrl);
    }

    @Override
    public String toString() {
        return "GatewayClientMedia{" +
                "mId='" + mId + '\'' +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }

}
