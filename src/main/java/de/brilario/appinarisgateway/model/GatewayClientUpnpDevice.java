/*
 * Lets a device's name and IP string cross between Android components through Parcel, written and
 * read in the order name then IP, and treats two devices as equal only when both fields match.
 */
package de.brilario.appinarisgateway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable record of a UPnP device's display name and IP address string; hashCode follows
 * equals.
 */
public class GatewayClientUpnpDevice implements Parcelable {

    private String mName;
    private String mIp;

    public GatewayClientUpnpDevice(String name, String ip) {
        mName = name;
        mIp = ip;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    /**
     * Reads name then IP, matching writeToParcel; changing one order without the other would swap
     * the fields.
     */
    private GatewayClientUpnpDevice(Parcel in) {
        mName = in.readString();
        mIp = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIp);
    }

    public static final Creator<GatewayClientUpnpDevice> CREATOR = new Creator<GatewayClientUpnpDevice>() {
        @Override
        public GatewayClientUpnpDevice createFromParcel(Parcel in) {
            return new GatewayClientUpnpDevice(in);
        }

        @Override
        public GatewayClientUpnpDevice[] newArray(int size) {
            return new GatewayClientUpnpDevice[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof GatewayClientUpnpDevice) {
            GatewayClientUpnpDevice o = (GatewayClientUpnpDevice) obj;
            // The other device's name and IP are dereferenced, so a null there throws
            // NullPointerException; a null field on this side just yields false.
            isEqual = o.getName().equals(this.getName()) && o.getIp().equals(this.getIp());
        } else {
            // For any other type, including null, Object's identity check applies and is always
            // false here.
            isEqual = super.equals(obj);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates null fields, and equal name and IP strings give equal hashes.
        return Objects.hash(mName, mIp);
    }

    @Override
    public String toString() {
        return "GatewayClientUpnpDevice{" +
                "mName='" + mName + '\'' +
                ", mIp='" + mIp + '\'' +
                '}';
    }

}
