package de.brilario.appinarisgateway;

import de.brilario.appinarisgateway.model.GatewayClientChannel;
import de.brilario.appinarisgateway.model.GatewayClientComponent;

import java.util.List;

/**
 * The GatewayClientServiceManager interface provides the possibility to access and/or set information of services.
 */
public interface GatewayClientServiceManager {

    /**
     * Contains stringified values for all available service scanner states.
     */
    enum SCANNER_STATE {
        /**
         * The lowercase strings are the values exchanged with the gateway. getEnum matches them
         * without regard to case.
         */
        UNKNOWN ("unknown"),
        SCANNING ("scanning"),
        STOPPED ("stopped"),
        PAUSED ("paused");

        private final String valueString;

        SCANNER_STATE(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * Linear search over all constants. Unknown text throws IllegalArgumentException instead
         * of returning UNKNOWN.
         */
        public static SCANNER_STATE getEnum(String enumString) {
            for (SCANNER_STATE v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            // A null argument also ends up here, because equalsIgnoreCase(null) is false.
            throw new IllegalArgumentException();
        }
    };

    /**
     * Component types.
     */
    enum COMPONENT_TYPE {
        UNKNOWN ("unknown"),
        VIDEO ("video"),
        AUDIO ("audio"),
        TELETEXT ("teletext"),
        SUBTITLE ("subtitle"),
        APPLICATION ("application"),
        OTHER ("other"),
        /**
         * LAST has a string like every other constant, so getEnum will also accept "last".
         */
        LAST ("last");

        private final String valueString;

        COMPONENT_TYPE(String value) {
            valueString = value;
        }

        @Override
        public String toString() {
            return valueString;
        }

        /**
         * Same matching rule as SCANNER_STATE.getEnum: case-insensitive, and it throws on unknown
         * text.
         */
        public static COMPONENT_TYPE getEnum(String enumString) {
            for (COMPONENT_TYPE v : values()) {
                if (v.toString().equalsIgnoreCase(enumString)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    };

    /**
     * Video aspect ratio.
     */
    enum VIDEO_ASPECT_RATIO {
        /**
         * These constants carry no string value, so code that converts them depends on their
         * declaration order. New constants belong at the end.
         */
        UNKNOWN,
        ASPECT_RATION_4_3,
        ASPECT_RATION_16_9,
        ASPECT_RATION_GT_16_9,
    };

    /**
     * Video definition (resolution).
     */
    enum VIDEO_DEFINITION {
        /**
         * No string value here either. Any mapping to them relies on declaration order.
         */
        UNKNOWN,
        SD,
        HD,
    };

    /**
     * Audio channel information.
     */
    enum AUDIO_CHANNEL_INFO {
        /**
         * Declaration order matters if these are mapped by index. Keep new constants at the end.
         */
        UNKNOWN,
        MONO,
        DUAL_MONO,
        DUAL_MONO_LEFT,
        DUAL_MONO_RIGHT,
        STEREO,
        MULTICHANNEL,
        SURROUND,
        MULTIPROG
    };


    /**
     * Destroy all callback registrations.
     */
    void destroy();

    /****** service management **************************************************/

    /**
     * Method to get number of stored services.
     * @param aBouquetName name of bouquet to get the number of services off
     * @param aOnGetNoOfServices determines the number of services
     */
    void getNoOfServices(String aBouquetName, OnGetNoOfServicesCallback aOnGetNoOfServices);

    /**
     * Method to get services.
     *
     * @param aBouquetName name of bouquet to get list of services off
     * @param aStartIndex index of start pointed service
     * @param aCount number of services to be returned
     * @param aOnGetServices determines list of services
     */
    void getServices(String aBouquetName, int aStartIndex, int aCount, OnGetChannelsCallback aOnGetServices);

    /**
     * Method to get single service by service id.
     *
     * @param aServiceId id of searched service
     * @param aOnGetServiceById determines the single service
     */
    void getServiceById(String aServiceId, OnGetServiceByIdCallback aOnGetServiceById);

    /**
     * Method to get single service by triplet of original network id, transport stream id and service id.
     *
     * @param aOnid original network id
     * @param aTsid transport stream id
     * @param aSid service id
     * @param aOnGetServiceByTriplet determines the single service
     */
    void getServiceByDvbTriplet(int aOnid, int aTsid, int aSid, OnGetServiceByDvbTripletCallback aOnGetServiceByTriplet);

    /**
     * Method to set path where the tuner data is stored.
     *
     * @param aType path to tuner data
     * @param aOnSetTunerType is invoked when tunerpath is set
     */
    void setTunerDirPath(String aConfigPath, OnSetTunerDirPathCallback aOnSetTunerDirPath);

    /**
     * Method to start scan.
     *
     * @param aOnStartScan is invoked when scan has been started
     */
    void startScan(OnStartScanCallback aOnStartScan);

    /**
     * Method to stop scan.
     *
     * @param aOnStopScan is invoked when scan has been stopped
     */
    void stopScan(OnStopScanCallback aOnStopScan);

    /**
     * Method to set the language in which the services should be returned.
     * The language values should be given in ISO 639-2 format.
     *
     * @param aAudioLanguage string value of audio language in ISO format
     * @param aSubtitleLanguage string value of subtitle language in ISO format
     * @param aOnSetLanguage is invoked when language has been set
     */
    void setLanguage(String aAudioLanguage, String aSubtitleLanguage, OnSetLanguageCallback aOnSetLanguage);

    /**
     * Method to get the language in which services (ISO 639-2 format) are returned.
     *
     * @param aOnGetLanguage is invoked when language was successful read
     */
    void getLanguage(OnGetLanguageCallback aOnGetLanguage);

    /**
     * Method to select a component of the given type.
     *
     * @param aComponentType the component type
     * @param aComponentId   the component ID
     * @param aOnSelectComponent is invoked when the component has been selected
     */
    void selectComponent(COMPONENT_TYPE aComponentType, int aComponentId, OnSelectComponentCallback aOnSelectComponent);

    /**
     * Method to get the active component of the given type.
     *
     * @param aComponentType the component type
     * @param aOnGetActiveComponentId is invoked when the active component id has been read
     */
    void getActiveComponentId(COMPONENT_TYPE aComponentType, OnGetActiveComponentIdCallback aOnGetActiveComponentId);

    /**
     * Method to get the video components.
     *
     * @param aOnGetVideoComponents is invoked with the video components
     */
    void getVideoComponents(OnGetVideoComponentsCallback aOnGetVideoComponents);

    /**
     * Method to get the audio components.
     *
     * @param aOnGetAudioComponents is invoked with the audio components
     */
    void getAudioComponents(OnGetAudioComponentsCallback aOnGetAudioComponents);

    /**
     * Method to get the subtitle components.
     *
     * @param aOnGetSubtitleComponents is invoked with the subtitle components
     */
    void getSubtitleComponents(OnGetSubtitleComponentsCallback aOnGetSubtitleComponents);

    /**
     * Method to get progress of current scan job.
     *
     * @param aOnGetScanProgress is invoked when scan is in progress
     */
    void getScanProgress(OnGetScanProgressCallback aOnGetScanProgress);

    /**
     * Method to register a scanner state hanged callback. When listener is called a state will be in context as {@link GatewayClientServiceManager.SCANNER_STATE}.
     *
     * @param aOnScannerStateChanged
     */
    void registerOnScannerStateChanged(OnScannerStateChangedCallback aOnScannerStateChanged);

    /**
     * Method to register a component list changed callback.
     * When listener is called a list of types which are changed will be in context as List<{@link GatewayClientServiceManager.COMPONENT_TYPE}.
     *
     * @param aOnComponentListChange
     */
    void registerOnComponentListChanged(OnComponentListChangeCallback aOnComponentListChange);

    /**
     * Method to unregister scanner state changed callback.
     */
    void unregisterOnScannerStateChanged();

    /**
     * Method to unregister component list changed callback.
     */
    void unregisterOnComponentListChanged();

    /**
     * Callback interface for {@link #getNoOfServices(String, OnGetNoOfServicesCallback)}.
     */
    interface OnGetNoOfServicesCallback {
        /**
         * Callback interface for number of services.
         *
         * @param aCount number of services
         */
        void onGetNoOfServices(int aCount);
    }

    /**
     * Callback interface for {@link #getServices(String, int, int, OnGetChannelsCallback)}.
     */
    interface OnGetChannelsCallback {
        /**
         * Callback interface for list of services.
         *
         * @param aServices list of services
         */
        void onGetChannels(List<GatewayClientChannel>aServices);
    }

    /**
     * Callback interface for {@link #getServiceById(String, OnGetServiceByIdCallback)}.
     */
    interface OnGetServiceByIdCallback {
        /**
         * Callback interface for single service.
         *
         * @param aService single service
         */
        void onGetServiceById(GatewayClientChannel aService);
    }

    /**
     * Callback interface for {@link #getServiceByDvbTriplet(int, int, int, OnGetServiceByDvbTripletCallback)}.
     */
    interface OnGetServiceByDvbTripletCallback {
        /**
         * Callback interface for single service.
         *
         * @param aService single service
         */
        void onGetServiceByDvbTriplet(GatewayClientChannel aService);
    }

    /**
     * Callback interface for {@link #setTunerDirPath(String, OnSetTunerDirPathCallback)}.
     */
    interface OnSetTunerDirPathCallback {
        /**
         * Callback interface for tuner path.
         *
         * @param aSuccess true if the tuner path has been set; otherwise false
         */
        void onSetTunerDirPath(boolean aSuccess);
    }

    /**
     * Callback interface for {@link #startScan(OnStartScanCallback)}.
     */
    interface OnStartScanCallback {
        /**
         * Callback interface for scan start success.
         *
         * @param aSuccess true if scan is in progress; otherwise false is set.
         */
        void onStartScan(boolean aSuccess);
    }

    /**
     * Callback interface for {@link #stopScan(OnStopScanCallback)}.
     */
    interface OnStopScanCallback {
        /**
         * Callback interface for scan stop success.
         *
         * @param aSuccess true if scan is stopped; otherwise false is set.
         */
        void onStopScan(boolean aSuccess);
    }

    /**
     * Callback interface for {@link #getScanProgress(OnGetScanProgressCallback)}.
     */
    interface OnGetScanProgressCallback {
        /**
         * Callback interface for the scan progress.
         *
         * @param progress current scan progress
         */
        void onGetScanProgress(int progress);
    }

    /**
     * Callback interface for {@link #registerOnScannerStateChanged(OnScannerStateChangedCallback)}.
     */
    interface OnScannerStateChangedCallback {
        /**
         * Callback interface for scanner state changes.
         *
         * @param aState the new scanner state
         */
        void onScannerStateChanged(SCANNER_STATE aState);
    }

    /**
     *  Callback interface for {@link #selectComponent(COMPONENT_TYPE, int, OnSelectComponentCallback)}.
     */
    interface OnSelectComponentCallback {
        /**
         * aSuccess is true if the gateway selected the component.
         */
        void onSelectComponent(boolean aSuccess);
    }

    /**
     *  Callback interface for {@link #getActiveComponentId(COMPONENT_TYPE, OnGetActiveComponentIdCallback)}.
     */
    interface OnGetActiveComponentIdCallback {
        /**
         * The ID arrives as a String, though selectComponent takes an int.
         */
        void onGetActiveComponentId(String aComponentId);
    }

    /**
     * Callback interface for {@link #registerOnComponentListChanged(OnComponentListChangeCallback)}.
     */
    interface OnComponentListChangeCallback {
        /**
         * Lists every component type whose component list has changed.
         */
        void onComponentListChange(List<COMPONENT_TYPE> aComponentTypes);
    }

    /**
     * Callback interface for {@link #setLanguage(String, String, OnSetLanguageCallback)}.
     */
    interface OnSetLanguageCallback {
        void onSetLanguage(boolean aSuccess);
    }

    /**
     * Callback interface for {@link #getLanguage(OnGetLanguageCallback)}.
     */
    interface OnGetLanguageCallback {
        /**
         * Raw list of the current language values as sent by the gateway.
         */
        void onGetLanguage(List aLanguages);
    }

    /**
     * Callback interface for distinct RPC call {@link #getVideoComponents(OnGetVideoComponentsCallback)}.
     */
    interface OnGetVideoComponentsCallback {
        /**
         * Receives the video components of the current service.
         */
        void onGetVideoComponents(List<GatewayClientComponent.Video> aVideoComponent);
    }

    /**
     * Callback interface for distinct RPC call {@link #getAudioComponents(OnGetAudioComponentsCallback)}.
     */
    interface OnGetAudioComponentsCallback {
        /**
         * Receives the audio components of the current service.
         */
        void onGetAudioComponents(List<GatewayClientComponent.Audio> aAudioComponent);
    }

    /**
     * Callback interface for distinct RPC call {@link #getSubtitleComponents(OnGetSubtitleComponentsCallback)}.
     */
    interface OnGetSubtitleComponentsCallback {
        /**
         * Receives the subtitle components of the current service.
         */
        void onGetSubtitleComponents(List<GatewayClientComponent.Subtitle> aSubtitleComponent);
    }

}
