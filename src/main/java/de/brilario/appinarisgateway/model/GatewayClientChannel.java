/*
 * Carries one channel between Android components as a mutable Parcelable: an Integer id, a display
 * name, three id strings for original network, transport stream and service, and an HD flag.
 * writeToParcel and the private Parcel constructor, reached through CREATOR, must handle the
 * fields in the same order: id, display name, original network id, transport stream id, service
 * id, then the HD byte. Channels are matched by id only, and toString yields just the display
 * name.
 */
package de.brilario.appinarisgateway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class GatewayClientChannel implements Parcelable {

    private Integer mId;
    private String mDisplayName;
    private String mOriginalNetworkId;
    private String mTransportStreamId;
    private String mServiceId;
    private boolean mIsHd;

    public GatewayClientChannel(Integer id,
                                String displayName,
                                String originalNetworkId,
                                String transportStreamId,
                                String serviceId,
                                boolean isHd) {
        mId = id;
        mDisplayName = displayName;
        mOriginalNetworkId = originalNetworkId;
        mTransportStreamId = transportStreamId;
        mServiceId = serviceId;
        mIsHd = isHd;
    }

    public Integer getId() {
        return mId;
    }

    /**
     * Takes a primitive int, so the id can be replaced through this setter but never cleared to
     * null.
     */
    public void setId(int id) {
        mId = id;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getOriginalNetworkId() {
        return mOriginalNetworkId;
    }

    public void setOriginalNetworkId(String originalNetworkId) {
        mOriginalNetworkId = originalNetworkId;
    }

    public String getTransportStreamId() {
        return mTransportStreamId;
    }

    public void setTransportStreamId(String transportStreamId) {
        mTransportStreamId = transportStreamId;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public boolean getIsHd() {
        return mIsHd;
    }

    /**
     * Sets the flag returned by getIsHd; true marks the channel as HD.
     */
    public void setVideoFormat(boolean isHd) {
        mIsHd = isHd;
    }

    /**
     * Reads fields back in writeToParcel order; readInt returns a primitive, so a rebuilt channel
     * always has a non-null id.
     */
    private GatewayClientChannel(Parcel in) {
        mId = in.readInt();
        mDisplayName = in.readString();
        mOriginalNetworkId = in.readString();
        mTransportStreamId = in.readString();
        mServiceId = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        mIsHd = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes mId, so a channel with a null id throws NullPointerException when parceled.
        dest.writeInt(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mOriginalNetworkId);
        dest.writeString(mTransportStreamId);
        dest.writeString(mServiceId);
        dest.writeByte((byte) (mIsHd ? 1 : 0));
    }

    public static final Creator<GatewayClientChannel> CREATOR = new Creator<GatewayClientChannel>() {
        @Override
        public GatewayClientChannel createFromParcel(Parcel in) {
            return new GatewayClientChannel(in);
        }

        @Override
        public GatewayClientChannel[] newArray(int size) {
            return new GatewayClientChannel[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof GatewayClientChannel) {
            GatewayClientChannel o = (GatewayClientChannel) obj;
            // Identity is the id alone, so two channels with different names or service ids still
            // compare equal. Throws NullPointerException when this channel's id is null. hashCode
            // follows the id too.
            isEqual = mId.equals(o.getId());
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id instead of throwing, unlike equals.
        return Objects.hashCode(mId);
    }

    @Override
    public String toString() {
        // Returns the display name itself, which is null if none was set.
        return mDisplayName;
    }

}
