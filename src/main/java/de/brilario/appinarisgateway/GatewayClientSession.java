package de.brilario.appinarisgateway;

import java.util.List;

/**
 * Interface representation of a session object which manages those actions related to
 * the player instance connected with the current session via the
 * {@link GatewayClientSessionManager}.
 * Callbacks are implemented for:
 * <ul>
 * <li>Player state.</li>
 * <li>Session state.</li>
 * </ul>
 * The gateway client provides all methods with the following callbacks to be called
 * asynchronously by the gateway after processing has been finished.
 *
 */
public interface GatewayClientSession {
    /**
     * Contains stringified values for the boundaries of the current media.
     */
    enum BOUNDARY {
        /**
         * The lowercase strings are the wire values. getEnum matches them without regard to case
         * and throws on unknown text.
         */
        UNKNOWN ("unknown"),
        BEGIN ("begin"),
        END ("end");

        private final String valueString;

        BOUNDARY(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * A null or unknown string throws IllegalArgumentException; it is not mapped to UNKNOWN.
         */
        public static BOUNDARY getEnum(String enumString) {
            for (BOUNDARY v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    } // BOUNDARY

    /**
     * Contains stringified values for all available streaming states.
     */
    enum STREAMING_STATE {
        /**
         * The push-event list carries this state as an int, so any int mapping depends on the
         * declaration order here.
         */
        UNKNOWN ("unknown"),
        STOPPED ("stopped"), /*not streaming*/
        STREAMING ("streaming"), /*streaming in progress*/
        PAUSED ("paused"), /*paused streaming*/
        ERROR ("error"); /*error during streaming*/

        private final String valueString;

        STREAMING_STATE(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * Same rule as BOUNDARY.getEnum: case-insensitive match, and IllegalArgumentException for
         * anything else.
         */
        public static STREAMING_STATE getEnum(String enumString) {
            for (STREAMING_STATE v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    } // STREAMING_STATE

    /**
     * Contains stringified values for all available app types.
     */
    enum APPLICATION_TYPE {
        /**
         * Sent as an int in push events, so reordering these constants would change the meaning of
         * those values.
         */
        UNKNOWN ("unknown"),
        LIVE ("live"), /*TV*/
        ARCHIVE ("archive"),
        IMAGE ("image"),
        MUSIC ("music");

        private final String valueString;

        APPLICATION_TYPE(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * A null or unknown string throws instead of giving UNKNOWN.
         */
        public static APPLICATION_TYPE getEnum(String enumString) {
            for (APPLICATION_TYPE v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    } // APPLICATION_TYPE

    /**
     * Contains stringified values for all available session types.
     */
    enum SESSION_TYPE {
        /**
         * The string value names the kind of client when a session is created.
         */
        UNKNOWN ("unknown"),
        PHONE ("phone"),
        TABLET ("tablet"),
        TV ("tv"),
        WEB ("web");

        private final String valueString;

        SESSION_TYPE(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * Case-insensitive lookup that throws on unknown text.
         */
        public static SESSION_TYPE getEnum(String enumString) {
            for (SESSION_TYPE v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    } // SESSION_TYPE

    /**
     * Contains stringified values for all available session states.
     */
    enum SESSION_STATE {
        /**
         * The lowercase strings are the gateway's session state names.
         */
        UNKNOWN ("unknown"),
        CREATED ("created"),
        DESTROYED ("destroyed");

        private final String valueString;

        SESSION_STATE(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * Case-insensitive lookup that throws on unknown text.
         */
        public static SESSION_STATE getEnum(String enumString) {
            for (SESSION_STATE v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    } // SESSION_STATE

    /**
     * Destroys all registered callbacks for events on "Player" and "Session".
     */
    void destroy();

    /**
     * Checks if this instance was created by this session.
     *
     * @param aId instance ID of requester to check
     * @return true if the instance was created by this session; otherwise false
     */
    boolean isMyId(int aId);

    /**
     * Returns the internal ID of the player instance.
     *
     * @return a numeric ID representing an instance of the gateway internal component Player
     */
    int getId();

    /**
     * Starts the player using the previously set source.
     *
     * @param aOnPlay to receive if play could be started or not
     */
    void play(OnPlayCallback aOnPlay);

    /**
     * Stops the player if already started.
     *
     * @param aOnStop to receive if stop was successful or not
     */
    void stop(OnStopCallback aOnStop);

    /**
     * Pauses or resumes play depending on the state of the player instance.
     *
     * @param aOnPause to receive if pause/resume was successful or not
     */
    void pause(OnPauseCallback aOnPause);

    /**
     * Sets the position the player starts at.
     *
     * @param aAtTime position iin milliseconds the player starts at
     * @param aOnSetPosition to receive if the start time has set correctly or not
     */
    void setPosition(long aAtTime, OnSetPositionCallback aOnSetPosition);

    /**
     * Gets the current media position.
     *
     * @param aOnGetPosition to receive the current media position
     */
    void getPosition(OnGetPositionCallback aOnGetPosition);

    /**
     * Sets the current subtitle STC.
     *
     * @param aStc          current subtitle STC
     * @param aOnSetSubtitleStc to receive if setting subtitle stc was successful
     */
    void setSubtitleStc(long aStc, OnSetSubtitleStcCallback aOnSetSubtitleStc);

    /**
     * Gets the duration of the current media.
     *
     * @param aOnGetDuration to receive the duration of the current media
     */
    void getDuration(OnGetDurationCallback aOnGetDuration);

    /**
     * Gets the current streaming state.
     *
     * @param aOnGetStreamingState STREAMING_STATE of player
     */
    void getStreamingState(OnGetStreamingStateCallback aOnGetStreamingState);

    /**
     * Start receiving and decoding of teletext for the player instance.
     *
     * @param aPath            directory holding the teletext engine
     * @param aOnStartTeletext to receive the result of the call invocation
     */
    void startTeletext(String aPath, OnStartTeletextCallback aOnStartTeletext);

    /**
     * Stops receiving and decoding of teletext for the player instance.
     *
     * @param aOnStopTeletext to receive the result of the call invocation
     */
    void stopTeletext(OnStopTeletextCallback aOnStopTeletext);

    /**
     * Register a {@link OnPushContentEventCallback}-callback.
     * It will be called on every pushed content event of the player.
     * Published events will create a mapped {@link List} containing the state,
     * the source and the state time of the current player instance:
     * List:at(0): string: A unique id for this content item
     * List:at(1): int: The state received aka APPLICATION_TYPE
     * List:at(2): string: A source of the content the player was started with
     * List:at(3): int: The state received aka STREAMING_STATE
     * List:at(4): int: The current media position in milliseconds
     * List:at(5): string:ain (MPEG Program Index) used to play e.g. multi program streams
     * List:at(6): boolean: If play is restrains like any advertisement restrictions
     *
     * @param aCallback to register
     */
    void registerOnPushContentEvent(OnPushContentEventCallback aCallback);

    /**
     * Send a playback notification which should be indicated to the user (e.g. TV).
     *
     * @param aContentId The id of the content item.
     * @param aApplicationType The app type aka APPLICATION_TYPE.
     * @param aStreamingState The playback state aka STREAMING_STATE.
     * @param aSource The totally qualified source address corresponding to the state change.
     * @param aStateTime The playback related time of the state change in milliseconds.
     * @param aParam An additional parameter.
     * @param aPostShowHide true: The consumer shall show/hide services according to {@link STREAMING_STATE} together with showing the notification, otherwise not.
     * @param aOnSendPushContentEvent Result notification to caller.
     */
    void sendPushContentEvent(int aContentId, APPLICATION_TYPE aApplicationType, STREAMING_STATE aStreamingState, String aSource, long aStateTime, String aParam, boolean aPostShowHide, OnSendPushContentEventCallback aOnSendPushContentEvent);

    /**
     * Unregister an already registered {@link OnPushContentEventCallback}.
     */
    void unregisterOnPushContentEvent();

    /**
     * Returns the current application type of the player instance.
     *
     * @param aOnGetApplication to receive the changed app type aka APPLICATION_TYPE.
     */
    void getApplication(OnGetApplicationCallback aOnGetApplication);

    /**
     * Sets the current application type of the player instance.
     *
     * @param aApplicationType the new application type aka APPLICATION_TYPE to set.
     * @param aOnSetApplication will be called if processing has been finished.
     */
    void setApplication(APPLICATION_TYPE aApplicationType, OnSetApplicationCallback aOnSetApplication);

    /**
     * Register a {@link OnApplicationChangedCallback}-callback.
     * It will be called on every app type change of the player.
     *
     * @param aOnApplicationChangedCallback for notification if app type has changed
     */
    void registerOnApplicationChanged(OnApplicationChangedCallback aOnApplicationChangedCallback);

    /**
     * Unregister an already registered {@link OnApplicationChangedCallback}.
     */
    void unregisterOnApplicationChanged();

    /**
     * Returns the current source of the player instance.
     *
     * @param aOnGetSource to receive the changed source.
     */
    void getSource(OnGetSourceCallback aOnGetSource);

    /**
     * Sets the current source of the player instance.
     *
     * @param aSourceUri the new source id to set.
     * @param aOnSetSource will be called if processing has been finished.
     */
    void setSource(String aSourceUri, OnSetSourceCallback aOnSetSource);

    /**
     * Register a {@link OnSourceChangedCallback}-callback.
     * It will be called on every source change of the player.
     *
     * @param aOnSourceChangedCallback for notification if source has been changed
     */
    void registerOnSourceChanged(OnSourceChangedCallback aOnSourceChangedCallback);

    /**
     * Unregister an already registered {@link OnSourceChangedCallback}.
     */
    void unregisterOnSourceChanged();

    /**
     * Register a {@link OnBoundaryChangedCallback}-callback.
     * It will be called on every boundary change of the player.
     *
     * @param aOnBoundariesChangedCallback for notification if boundary has been changed
     */
    void registerOnBoundaryChanged(OnBoundaryChangedCallback aOnBoundariesChangedCallback);

    /**
     * Unregister an already registered {@link OnBoundaryChangedCallback}.
     */
    void unregisterOnBoundaryChanged();

    /**
     * Register a {@link OnStreamingStateChangedCallback}-callback.
     * It will be called on every streaming state change of the player.
     *
     * @param aOnStreamingStateChangedCallback for notification if streaming state has been changed
     */
    void registerOnStreamingStateChanged(final OnStreamingStateChangedCallback aOnStreamingStateChangedCallback);

    /**
     * Unregister an already registered {@link OnStreamingStateChangedCallback}.
     */
    void unregisterOnStreamingStateChanged();

    /**
     * Register a {@link OnSessionChangedCallback}-callback.
     * It will be called on session change of the player.
     *
     * @param aOnSessionChangedCallback for notification if session has been changed
     */
    void registerOnSessionChanged(final OnSessionChangedCallback aOnSessionChangedCallback);

    /**
     * Unregister an already registered {@link OnSessionChangedCallback}.
     */
    void unregisterOnSessionChanged();

    /**
     * Interface definition to be called when method {@link #play(OnPlayCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnPlayCallback {
        /**
         * Callback after processing method {@link #play(OnPlayCallback)} has been finished.
         *
         * @param aBoolSuccess true if the player could be started; otherwise false
         */
        void onPlay(boolean aBoolSuccess);
    }

    /**
     * Interface definition to be called when method {@link #stop(OnStopCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnStopCallback {
        /**
         * Callback after processing method {@link #stop(OnStopCallback)} has been finished.
         *
         * @param aBoolSuccess true if the player could be stopped; otherwise false
         */
        void onStop(boolean aBoolSuccess);
    }

    /**
     * Interface definition to be called when method {@link #pause(OnPauseCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnPauseCallback {
        /**
         * Callback after processing method {@link #pause(OnPauseCallback)} has been finished.
         *
         * @param aBoolSuccess true if the player could be paused/resumed; otherwise false
         */
        void onPause(boolean aBoolSuccess);
    }



    /**
     * Interface definition to be called when method {@link #setPosition(long, OnSetPositionCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnSetPositionCallback {
        /**
         * Callback after processing method {@link #setPosition(long, OnSetPositionCallback)} has been finished.
         *
         * @param aBoolSuccess true if the player could set start position; otherwise false
         */
        void onSetPosition(boolean aBoolSuccess);
    }

    /**
     * Interface definition to be called when method {@link #setSubtitleStc(long, OnSetSubtitleStcCallback)}
     * has been processed by the gateway and has a result as argument.
     */
    interface OnSetSubtitleStcCallback {
        /**
         * Callback after processing method {@link #setSubtitleStc(long, OnSetSubtitleStcCallback)} has been finished.
         *
         * @param aBoolSuccess true if the STC could be set; otherwise false
         */
        void onSetSubtitleStc(boolean aBoolSuccess);
    }

    /**
     * Interface definition to be called method {@link #getPosition(OnGetPositionCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnGetPositionCallback {
        /**
         * Callback after processing method {@link #getPosition(OnGetPositionCallback)} has been finished.
         *
         * @param aPosition the current position in the current media in milliseconds
         */
        void onGetPosition(int aPosition);
    }

    /**
     * Interface definition to be called when method {@link #getDuration(OnGetDurationCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnGetDurationCallback {
        /**
         * Callback after processing method {@link #getDuration(OnGetDurationCallback)} has been finished.
         *
         * @param aDuration the current duration in the current media in milliseconds
         */
        void onGetDuration(long aDuration);
    }

    /**
     * Interface definition to be called method {@link #getStreamingState(OnGetStreamingStateCallback)} has been
     * processed by the gateway and has a result as argument.
     */
    interface OnGetStreamingStateCallback {
        /**
         * Callback after processing method {@link #getStreamingState(OnGetStreamingStateCallback)} has been finished.
         *
         * @param aStreamingState the current {@link STREAMING_STATE}
         */
        void onGetStreamingState(STREAMING_STATE aStreamingState);
    }

    /**
     * Interface definition to be called method {@link #startTeletext(String, OnStartTeletextCallback)} has
     * been processed by the gateway and has a result as argument.
     */
    interface OnStartTeletextCallback {
        /**
         * Callback after processing method
         * {@link #startTeletext(String, OnStartTeletextCallback)} has been finished.
         *
         * @param aBoolSuccess true if the teletext could been started; otherwise false
         */
        void onStartTeletext(boolean aBoolSuccess);
    }

    /**
     * Interface definition to be called method {@link #stopTeletext(OnStopTeletextCallback)} has
     * been processed by the gateway and has a result as argument.
     */
    interface OnStopTeletextCallback {
        /**
         * Callback after processing method
         * {@link #stopTeletext(OnStopTeletextCallback)} has been finished.
         *
         * @param aBoolSuccess true if the teletext could been stopped; otherwise false
         */
        void onStopTeletext(boolean aBoolSuccess);
    }

    /**
     * Callback used within sendPushContentEvent method.
     */
    interface OnSendPushContentEventCallback {
        /**
         * Returns the result of {@link #sendPushContentEvent sendPushContentEvent(int, APPLICATION_TYPE, STREAMING_STATE, String, long, String, boolean, OnSendPushContentEventCallback)}.
         *
         * @param aBoolSuccess the result of procesing {@link #sendPushContentEvent sendPushContentEvent(int, APPLICATION_TYPE, STREAMING_STATE, String, long, String, boolean, OnSendPushContentEventCallback)}.
         */
        void onSendPushContentEvent(boolean aBoolSuccess);
    }

    /**
     * Callback used within push content.
     */
    interface OnPushContentEventCallback {
        /**
         * Returns the result of {@link #registerOnPushContentEvent}.
         *
         * @param aList
         * List.at(0): string: A unique id for this content item
         * List.at(1): int: The state received aka {APPLICATION_TYPE}
         * List.at(2): string: A source of the content the player was started with
         * List.at(3): int: The state received aka {STREAMING_STATE}
         * List.at(4): int: The current media position in milliseconds
         * List.at(5): string: ain (MPEG Program Index) used to play e.g. multi program streams
         * List.at(6): boolean: If play is restrains like any advertisement restrictions
         */
        void onPushContentEvent(List aList);
    }

    /**
     * Provides the type of the running app inside the player instance.
     */
    interface OnGetApplicationCallback {
        /**
         * Get the {@link #getApplication getApplication(OnGetApplicationCallback)} method with
         * the app type of the player instance.
         *
         * @param aApplicationType the changed app type aka {APPLICATION_TYPE}.
         */
        void onGetApplication(APPLICATION_TYPE aApplicationType);
    }

    /**
     * Result of setApplication. The new application type arrives as its raw String, not as an
     * APPLICATION_TYPE.
     */
    interface OnSetApplicationCallback {
        /**
         * Get the {@link #setApplication(APPLICATION_TYPE, OnSetApplicationCallback)} method with
         * the app type of the player instance.
         *
         * @param aApplication the changed app type aka {APPLICATION_TYPE}.
         */
        void onSetApplication(String aApplication);
    }

    /**
     * Provides the source of the running app inside the player instance.
     */
    interface OnGetSourceCallback {

        /**
         * Get the {@link #getSource(OnGetSourceCallback)} method with
         * the source of the player instance.
         *
         * @param aSourceUri the changed source (uri).
         */
        void onGetSource(String aSourceUri);
    }

    /**
     * Result of setSource.
     */
    interface OnSetSourceCallback {
        /**
         * Result of the {@link #setSource(String, OnSetSourceCallback)} method.
         *
         * @param aBoolSuccess true if the source could be set; otherwise false
         */
        void onSetSource(boolean aBoolSuccess);
    }

    /**
     * Callback for {@link #registerOnSessionChanged(OnSessionChangedCallback)}.
     * It will be called on session change of the player.
     */
    interface OnSessionChangedCallback {
        /**
         * Raw event list for a session change, passed on without parsing.
         */
        void onSessionChanged(List aList);
    }

    /**
     * Callback for {@link #registerOnStreamingStateChanged(OnStreamingStateChangedCallback)}.
     * It will be called on every streaming state change of the player.
     */
    interface OnStreamingStateChangedCallback {
        /**
         * Raw event list for a streaming state change, passed on without parsing.
         */
        void onStreamingStateChanged(List aList);
    }

    /**
     * Callback for {@link #registerOnBoundaryChanged(OnBoundaryChangedCallback)}.
     * It will be called on every boundary change of the player.
     */
    interface OnBoundaryChangedCallback {
        /**
         * Raw event list for a boundary change, passed on without parsing.
         */
        void onBoundaryChanged(List aList);
    }

    /**
     * Callback for {@link #registerOnApplicationChanged(OnApplicationChangedCallback)}.
     * It will be called on every app type change of the player.
     */
    interface OnApplicationChangedCallback {
        /**
         * Raw event list for an application type change, passed on without parsing.
         */
        void onApplicationChanged(List aList);
    }

    /**
     * Callback for {@link #registerOnSourceChanged(OnSourceChangedCallback)}.
     * It will be called on every source change of the player.
     */
    interface OnSourceChangedCallback {
        /**
         * Raw event list for a source change, passed on without parsing.
         */
        void onSourceChanged(List aList);
    }

}
