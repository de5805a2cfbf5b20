/*
 * Holds three small track descriptions for a stream (audio, subtitle and video), each filled once
 * by its constructor and read through public fields rather than getters. Audio's fields are final,
 * while Subtitle and Video fields can be reassigned after construction. The channel-layout,
 * definition and aspect-ratio values are enum types declared in GatewayClientServiceManager.
 */
package de.brilario.appinarisgateway.model;

import de.brilario.appinarisgateway.GatewayClientServiceManager;

public class GatewayClientComponent {

    public static class Audio {
        public final String mId;
        /**
         * Boxed, so an audio track may be built with a null PID.
         */
        public final Integer mPid;
        public final String mLanguageCode;
        public final GatewayClientServiceManager.AUDIO_CHANNEL_INFO mAudioChannelInfo;

        public Audio(String id, Integer pid, String languageCode, GatewayClientServiceManager.AUDIO_CHANNEL_INFO audioChannelInfo) {
            mId = id;
            mPid = pid;
            mLanguageCode = languageCode;
            mAudioChannelInfo = audioChannelInfo;
        }

    }

    public static class Subtitle {
        public String mId;
        public String mLanguageCode;

        public Subtitle(String id, String languageCode) {
            mId = id;
            mLanguageCode = languageCode;
        }

    }

    public static class Video {
        public String mId;
        public GatewayClientServiceManager.VIDEO_DEFINITION mVideoDefinition;
        public GatewayClientServiceManager.VIDEO_ASPECT_RATIO mVideoAspectRatio;

        public Video(String id, GatewayClientServiceManager.VIDEO_DEFINITION videoDefinition, GatewayClientServiceManager.VIDEO_ASPECT_RATIO videoAspectRatio) {
            mId = id;
            mVideoDefinition = videoDefinition;
            mVideoAspectRatio = videoAspectRatio;
        }

    }
}
