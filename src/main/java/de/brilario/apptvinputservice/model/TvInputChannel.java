/*
 * Adapts a gateway channel record into the fields used for TV input channels, or takes them
 * directly through the field-by-field constructor. The only derived value is the video format,
 * which the gateway constructor computes from the HD flag; every other value is copied as given.
 * All fields are public and mutable, so callers can read or overwrite them after construction.
 */
package de.brilario.apptvinputservice.model;

import android.media.tv.TvContract;

import de.brilario.appinarisgateway.model.GatewayClientChannel;

public class TvInputChannel {
    public Integer mId;
    public String mDisplayName;
    public String mOriginalNetworkId;
    public String mTransportStreamId;
    public String mServiceId;
    public String mVideoFormat;

    public TvInputChannel (
            Integer id,
            String displayName,
            String originalNetworkId,
            String transportStreamId,
            String serviceId,
            String videoFormat)
    {
        this.mId = id;
        this.mDisplayName = displayName;
        this.mOriginalNetworkId = originalNetworkId;
        this.mTransportStreamId = transportStreamId;
        this.mServiceId = serviceId;
        this.mVideoFormat = videoFormat;
    }

    public TvInputChannel(GatewayClientChannel gateway) {
        this.mId = gateway.getId();
        this.mDisplayName = gateway.getDisplayName();
        this.mOriginalNetworkId = gateway.getOriginalNetworkId();
        this.mTransportStreamId = gateway.getTransportStreamId();
        this.mServiceId = gateway.getServiceId();
        // A true HD flag yields the 720p format constant and false yields 480p; no other format is
        // produced here.
        this.mVideoFormat = retrieveVideoFormat(gateway.getIsHd());
    }

    /**
     * If the channel is a HD channel, set video format to HD,
     * else set to 480 (SD) output
     *
     * @param isHd values from the inaris middleware as boolean
     * @return video Format as string
     */
    private String retrieveVideoFormat(boolean isHd){
        String videoFormat;
        if (isHd) {
            videoFormat = TvContract.Channels.VIDEO_FORMAT_720P;
        } else {
            videoFormat = TvContract.Channels.VIDEO_FORMAT_480P;
        }
        return videoFormat;
    }

    @Override
    public String toString() {
        // Only the id and display name are printed; the network, stream and service ids and the
        // video format are left out.
        return "TvInputChannel{" +
                "mId=" + mId +
                ", mDisplayName='" + mDisplayName + '\'' +
                '}';
    }
}
