/*
 * Keeps Android TvTrackInfo lists for the current channel in step with the video and audio
 * components that a gateway client library reports, and hands them to a listener. After
 * registerComponentsChange, each component-change event posts a rebuild through the Handler. A
 * rebuild asks the service manager for components, converts them to TvTrackInfo objects, swaps
 * them into mVideoTracks or mAudioTracks and into the combined mAllTracks, and raises
 * mPushContent. notifyChannelChange empties all lists and starts the mCheckChange polling
 * runnable, which publishes mAllTracks whenever mPushContent is raised. selectTrack forwards a
 * selection to the service manager and reports the audio PID back, while
 * unregisterComponentsChange nulls the handler, lists and manager so the instance cannot be
 * started again.
 */
package de.brilario.apptvinputservice;

import android.media.tv.TvTrackInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.brilario.appinarisgateway.GatewayClientServiceManager;
import de.brilario.appinarisgateway.model.GatewayClientComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * All state sits in plain fields with no synchronization, and the posted rebuilds and checks run
 * on the thread of the Handler created in the constructor.
 */
public class TvInputTrackInfoManager {
    public static final String TAG = "TvInputTrackInfoManager";
    /**
     * setOnTracksCreatedListener only ever sets this to a non-null value, and
     * unregisterComponentsChange clears it. While it is null, mCheckChange still counts runs but
     * publishes nothing and leaves mPushContent raised.
     */
    private OnTracksCreatedListener mOnTracksCreatedListener;
    /**
     * Null after unregisterComponentsChange. Every method that talks to the gateway checks it
     * first and only logs a warning when it is null.
     */
    private GatewayClientServiceManager mServiceManager;

    //check is run up to MAX_CHECK_TIMES + 1 times, the delay grows by CHECK_INTERVAL ms with every run
    private static final int CHECK_INTERVAL = 800;
    private static final int MAX_CHECK_TIMES = 5;

    /**
     * Set to null by unregisterComponentsChange, after which notifyChannelChange does nothing and
     * registerComponentsChange only logs.
     */
    private Handler mHandler;

    /**
     * Each successful video or audio rebuild raises this flag. It is lowered when mCheckChange
     * publishes, on a channel change, or when listening stops, so several rebuilds between two
     * checks lead to one publication.
     */
    private boolean mPushContent;

    /**
     * Combined video and audio tracks handed to the listener. Rebuilds and channel changes edit
     * this list in place instead of replacing it.
     */
    private List<TvTrackInfo> mAllTracks;
    private List<TvTrackInfo> mVideoTracks;
    private List<TvTrackInfo> mAudioTracks;

    /**
     * Only selectTrack writes these, and only for audio, through setActiveTrackId;
     * notifyChannelChange resets both to null.
     */
    private String mActiveVideoTrackId;
    private String mActiveAudioTrackId;

    /**
     * Counts runs of mCheckChange since the last notifyChannelChange and sets the delay before the
     * next run.
     */
    private int mTimesChecked;

    //Check with a delay growing by CHECK_INTERVAL milliseconds
    private final Runnable mCheckChange = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Check for track change.");

            // Counting before posting makes each delay CHECK_INTERVAL times the run number. With
            // the first run at 800 ms, later runs fall at 1600, 3200, 5600, 8800 and 12800 ms, and
            // the sixth run, with mTimesChecked at 6, posts nothing more.
            mTimesChecked++;

            // Publishing needs both a listener and a pending change. If either is missing, the
            // flag keeps its value and a later run may still publish.
            if (mOnTracksCreatedListener != null && mPushContent) {
                //publish available tracks
                mOnTracksCreatedListener.onTracksCreated(mAllTracks);
                // Lowered right after publishing so that the next run does not send the same state
                // again; a rebuild finishing later raises it again.
                mPushContent = false;
            }

            if (mTimesChecked <= MAX_CHECK_TIMES) {
                mHandler.postDelayed(this, CHECK_INTERVAL * mTimesChecked);
            }
        }
    };

    /**
     * new Handler() binds to the Looper of the constructing thread, so the instance must be
     * created on a thread that has one, and every posted runnable runs on that thread.
     */
    public TvInputTrackInfoManager(GatewayClientServiceManager aGatewayClientServiceManager) {
        mServiceManager = aGatewayClientServiceManager;

        mAllTracks = new ArrayList<>();

        mVideoTracks = new ArrayList<>();
        mAudioTracks = new ArrayList<>();

        mTimesChecked = 0;

        mHandler = new Handler();
    }

    /**
     * Register to inaris library to get notified when a component changes occur. If not,
     * Android will not be notified when available components are changed.
     */
    public void registerComponentsChange() {

        // Both the manager and the handler must still be present, which holds only before
        // unregisterComponentsChange.
        if (mServiceManager == null) {
            Log.w(TAG, "Inaris service manager was null !");

        } else if (mHandler == null) {
            Log.w(TAG, "Handler was null !");

        } else {
            // Each changed component type posts its rebuild to mHandler instead of running it
            // inside the library callback, so each rebuild request is issued from the Handler's
            // thread.
            mServiceManager.registerOnComponentListChanged(new GatewayClientServiceManager.OnComponentListChangeCallback() {
                @Override
                public void onComponentListChange(List<GatewayClientServiceManager.COMPONENT_TYPE> aEvent) {
                    // aEvent is a list of components that have changed

                    for (GatewayClientServiceManager.COMPONENT_TYPE aComponent : aEvent) {
                        switch (aComponent) {
                            case VIDEO:
                                Log.i(TAG, "VIDEO");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        createVideoTracks();
                                    }
                                });
                            case AUDIO:
                                Log.i(TAG, "AUDIO");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        createAudioTracks();
                                    }
                                });
                            // Component types other than VIDEO and AUDIO trigger no rebuild.
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Stop listening for Event of Component change.
     */
    public void unregisterComponentsChange() {
        // Clearing the listener and the flag first, then removing the pending check, stops any
        // further publication before the lists are dropped. Rebuild runnables already posted still
        // run, but they find the manager or the lists null and only log or return.
        mOnTracksCreatedListener = null;
        mPushContent = false;
        mHandler.removeCallbacks(mCheckChange);
        mHandler = null;
        mAllTracks = null;
        mVideoTracks = null;
        mAudioTracks = null;
        mActiveVideoTrackId = null;
        mActiveAudioTrackId = null;

        if (mServiceManager == null) {
            Log.w(TAG, "Inaris service manager was null !");
        } else {
            // An Error thrown here is caught and logged, and mServiceManager is still cleared
            // afterwards.
            try {
                mServiceManager.unregisterOnComponentListChanged();
            } catch (Error unregisterError) {
                Log.w(TAG, "Service Manager client is not connected.");
            }
            mServiceManager = null;
        }
    }

    /**
     * Start checking available tracks. this function should be called on channel/service change.
     */
    public void notifyChannelChange() {
        // After unregisterComponentsChange these fields are null, so the call is ignored.
        if (mHandler != null && mAllTracks != null && mVideoTracks != null && mAudioTracks != null) {
            mTimesChecked = 0;
            mPushContent = false;

            // Removing a pending check before posting a new one keeps a single polling chain per
            // channel. Without it, two chains would run side by side and share the same counter.
            mHandler.removeCallbacks(mCheckChange);

            // The lists are cleared in place, so a reference to mAllTracks that the listener kept
            // from an earlier publication also becomes empty.
            mAllTracks.clear();

            mVideoTracks.clear();
            mAudioTracks.clear();

            mActiveVideoTrackId = null;
            mActiveAudioTrackId = null;

            // The first check comes after CHECK_INTERVAL. Nothing is published for the new channel
            // until a rebuild has raised mPushContent.
            mHandler.postDelayed(mCheckChange, CHECK_INTERVAL);
        }
    }

    /**
     * A null argument is ignored and the current listener stays; only unregisterComponentsChange
     * clears it.
     */
    public void setOnTracksCreatedListener(OnTracksCreatedListener aOnTracksCreatedListener) {
        if (aOnTracksCreatedListener != null) {
            mOnTracksCreatedListener = aOnTracksCreatedListener;
        }
    }

    /**
     * Called for a client to select a track, identified by id
     */
    public void selectTrack(final int aType, final String aTrackId, final OnTrackSelectedListener aOnTrackSelectedListener) {
        if (aTrackId == null) {
            Log.w(TAG, "Track to be selected is null !");
        } else if (mServiceManager == null) {
            Log.w(TAG, "Inaris service manager was null !");
        } else {
            // The id is parsed with Integer.valueOf, so it must be a decimal integer string, or a
            // NumberFormatException is thrown before any request. The type goes through
            // mapTvTrackInfoType, so types other than audio, video and subtitle are sent as
            // UNKNOWN.
            mServiceManager.selectComponent(mapTvTrackInfoType(aType), Integer.valueOf(aTrackId), new GatewayClientServiceManager.OnSelectComponentCallback() {
                @Override
                public void onSelectComponent(boolean aSuccess) {
                    // When the gateway reports failure, the listener is not called at all.
                    if (aSuccess) {
                        // After unregisterComponentsChange the lists are null and -1 is reported.
                        if (aType == TvTrackInfo.TYPE_AUDIO && mAudioTracks != null) {
                            // Only audio selections are matched against known tracks and recorded.
                            // A video selection, or an audio id not in mAudioTracks, gives the
                            // listener -1 and leaves the active id unchanged.
                            for (TvTrackInfo trackInfo : mAudioTracks) {
                                if (trackInfo.getId().equals(aTrackId)) {
                                    setActiveTrackId(aType, aTrackId);

                                    // The PID comes from the Bundle extra that createAudioTracks
                                    // stored under "pid" when it built the track.
                                    aOnTrackSelectedListener.onTrackSelected(trackInfo.getExtra().getInt("pid"));
                                    return;
                                }
                            }
                        }

                        aOnTrackSelectedListener.onTrackSelected(-1);
                    }
                }
            });
        }
    }

    /**
     * Add trackInfoList to mAllTracks list of all tracks, replace existing entries with same id
     */
    private void addToAllTracks(List<TvTrackInfo> trackInfoList) {
        // Does nothing when either list is null, as after unregisterComponentsChange.
        if (trackInfoList == null || mAllTracks == null)
            return;
        //remove items with same id
        for (int i = 0; i < mAllTracks.size(); i++) {
            for (int j = 0; j < trackInfoList.size(); j++) {
                // Each entry of mAllTracks whose id matches any new track is removed, and i--
                // makes the loop look again at the index the next entry has shifted into. Example:
                // ids [1,2,3] with new ids [2] leave [1,3], and the append then gives [1,3,2].
                if (mAllTracks.get(i).getId().equals(trackInfoList.get(j).getId())) {
                    mAllTracks.remove(i);
                    i--;
                    break;
                }
            }
        }
        // New tracks go to the end, so a replaced track moves from its old position to the back.
        mAllTracks.addAll(trackInfoList);
    }

    /**
     * Compare two lists of type List<TvTrackInfo> by the ids of their tracks, in order
     */
    private boolean listsEqual(List<TvTrackInfo> aListA, List<TvTrackInfo> aListB) {
        if (aListA.size() == aListB.size()) {
            for (int _i = 0; _i < aListA.size(); _i++) {
                if (!aListA.get(_i).getId().equals(aListB.get(_i).getId())) {
                    return false;
                }
            }
            return true;
        } else return false;
    }

    /**
     * Note: mAllTracks will be updated
     */
    private void createVideoTracks() {
        if (mServiceManager == null) {
            Log.w(TAG, "Inaris service manager was null !");
        } else {
            mServiceManager.getVideoComponents(new GatewayClientServiceManager.OnGetVideoComponentsCallback() {
                @Override
                public void onGetVideoComponents(List<GatewayClientComponent.Video> aVideoComponents) {
                    // A null mVideoTracks means listening has stopped, and the reply is dropped.
                    if (mVideoTracks != null) {
                        List<TvTrackInfo> _tempVideoTracks = new ArrayList<>();

                        // A null component list counts as no video components. The old video
                        // tracks are still removed below, and mPushContent is raised with nothing
                        // in their place.
                        if (aVideoComponents != null) {
                            for (GatewayClientComponent.Video VideoComp : aVideoComponents) {
                                int _height = 0, _width = 0;
                                float _frequenz = 0;

                                // Each definition fixes a nominal size and frame rate, and the
                                // width is then recomputed from the aspect ratio.
                                GatewayClientServiceManager.VIDEO_DEFINITION _definition = VideoComp.mVideoDefinition;
                                GatewayClientServiceManager.VIDEO_ASPECT_RATIO _ratio = VideoComp.mVideoAspectRatio;

                                // _definition must not be null, because switching on a null enum
                                // throws NullPointerException.
                                switch (_definition) {
                                    case UNKNOWN:
                                        _height = 576;
                                        _width = 720;
                                        _frequenz = 25;
                                        _width = modifyWidthByAspectRatio(_width, _height, _ratio);
                                        break;
                                    case SD:
                                        _height = 576;
                                        _width = 720;
                                        _frequenz = 50;
                                        _width = modifyWidthByAspectRatio(_width, _height, _ratio);
                                        break;
                                    case HD:
                                        _height = 720;
                                        _width = 1280;
                                        _frequenz = 50;
                                        _width = modifyWidthByAspectRatio(_width, _height, _ratio);
                                        break;
                                    // Any other definition leaves width, height and frame rate at
                                    // 0, and the aspect ratio is not applied.
                                    default:
                                }

                                //width stays 0 when the aspect ratio is unknown
                                if(_ratio == GatewayClientServiceManager.VIDEO_ASPECT_RATIO.UNKNOWN) _width = 0;
                                //Set TrackInfo for application
                                TvTrackInfo videoTrackInfo = new TvTrackInfo.Builder(TvTrackInfo.TYPE_VIDEO, VideoComp.mId)
                                        //set Width Args for application
                                        .setVideoWidth(_width)
                                        //set Height Args for application
                                        .setVideoHeight(_height)
                                        //set frequenz for application
                                        .setVideoFrameRate(_frequenz)
                                        .build();
                                // Tracks keep the order in which the gateway listed the
                                // components.
                                _tempVideoTracks.add(videoTrackInfo);
                                Log.i(TAG, "TrackInfo VIDEO created with " + _width + "x" + _height + " " + _frequenz + "Hz");
                            }
                        }

                        // The list is rebuilt in place and not replaced, because selectTrack and
                        // addToAllTracks read mVideoTracks and mAudioTracks directly.
                        // The old video tracks leave the combined list, so none that is gone stays.
                        mAllTracks.removeAll(mVideoTracks);
                        mVideoTracks.clear();
                        mVideoTracks.addAll(_tempVideoTracks);
                        addToAllTracks(mVideoTracks);

                        // The tracks reach the listener on the next run of mCheckChange, if one is
                        // still scheduled.
                        mPushContent = true;
                    }
                }
            });
        }
    }

    /**
     * Derives the width from the height with integer arithmetic, which truncates. A height of 576
     * gives 768 for 4:3 and 1024 for 16:9, and 720 gives 1280 for 16:9. Any ratio not tested here
     * keeps the default width passed in.
     */
    private int modifyWidthByAspectRatio(int aWidth, int aHeight, GatewayClientServiceManager.VIDEO_ASPECT_RATIO aAspectRatio) {
        int _tempWidth = aWidth;//default width
        if(aAspectRatio == GatewayClientServiceManager.VIDEO_ASPECT_RATIO.ASPECT_RATION_4_3) _tempWidth = aHeight *4/3;
        if(aAspectRatio == GatewayClientServiceManager.VIDEO_ASPECT_RATIO.ASPECT_RATION_16_9) _tempWidth = aHeight *16/9;
        if(aAspectRatio == GatewayClientServiceManager.VIDEO_ASPECT_RATIO.ASPECT_RATION_GT_16_9) _tempWidth = aHeight *16/10;
        return _tempWidth;
    }

    /**
     * Note: mAllTracks will be updated
     */
    private void createAudioTracks() {
        if (mServiceManager == null) {
            Log.w(TAG, "Inaris service manager was null !");
        } else {
            mServiceManager.getAudioComponents(new GatewayClientServiceManager.OnGetAudioComponentsCallback() {
                @Override
                public void onGetAudioComponents(List<GatewayClientComponent.Audio> aAudioComponents) {
                    // A null mAudioTracks means listening has stopped, and the reply is dropped.
                    if (mAudioTracks != null) {
                        List<TvTrackInfo> _tempAudioTracks = new ArrayList<>();

                        if (aAudioComponents != null) {
                            for (GatewayClientComponent.Audio AudioComp : aAudioComponents) {

                                Bundle extra = new Bundle();
                                // The PID is kept in the extra so that selectTrack can return it
                                // after a successful selection.
                                extra.putInt("pid", AudioComp.mPid);
                                // The language goes through mapLanguage and the channel count
                                // through mapAudioChannelInfo. Every track gets the same 48000
                                // sample rate.
                                TvTrackInfo audioTrackInfo = new TvTrackInfo.Builder(TvTrackInfo.TYPE_AUDIO, AudioComp.mId)
                                        //set language for application
                                        .setLanguage(mapLanguage(AudioComp.mLanguageCode))
                                        // set AudioChannelCount for application
                                        .setAudioChannelCount(mapAudioChannelInfo(AudioComp.mAudioChannelInfo))
                                        //set sample rate for application
                                        .setAudioSampleRate(48000)
                                        .setExtra(extra)    //pass pid as extra
                                        .build();
                                _tempAudioTracks.add(audioTrackInfo);
                            }

                            // Unlike the video path, a null component list here leaves the old
                            // audio tracks and mPushContent untouched. The old audio tracks leave
                            // the combined list.
                            mAllTracks.removeAll(mAudioTracks);
                            mAudioTracks.clear();
                            mAudioTracks.addAll(_tempAudioTracks);
                            addToAllTracks(mAudioTracks);

                            mPushContent = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Called for a client to get a current selected track, identified by id
     */
    public String getActiveTrackId(int aType) {
        // Types other than video and audio, such as subtitles, give null, as does a type whose
        // track was never selected.
        switch (aType) {
            case TvTrackInfo.TYPE_VIDEO:
                return mActiveVideoTrackId;
            case TvTrackInfo.TYPE_AUDIO:
                return mActiveAudioTrackId;
        }

        return null;
    }

    /**
     * Returns whether the type was recognised; selectTrack ignores the result.
     */
    private boolean setActiveTrackId(int aType, String aId) {
        switch (aType) {
            case TvTrackInfo.TYPE_VIDEO:
                mActiveVideoTrackId = aId;
                return true;
            case TvTrackInfo.TYPE_AUDIO:
                mActiveAudioTrackId = aId;
                return true;
        }

        return false;
    }

    /**
     * Turns three-letter codes into two-letter ones, accepting both forms where two exist, such as
     * "ger" and "deu". Codes not listed, including ones already in two-letter form, are returned
     * unchanged. A null code throws NullPointerException, because a switch on a String calls
     * hashCode.
     */
    private String mapLanguage(String aLanguage) {
        switch (aLanguage) {
            case "eng":
                aLanguage = "en";
                break;
            case "deu": {
                aLanguage = "de";
                break;
            }
            case "ger": {
                aLanguage = "de";
                break;
            }
            case "tur": {
                aLanguage = "tr";
                break;
            }
            case "fre": {
                aLanguage = "fr";
                break;
            }
            case "fra": {
                aLanguage = "fr";
                break;
            }

            case "ita": {
                aLanguage = "it";
                break;
            }

            case "swe": {
                aLanguage = "sv";
                break;
            }

            case "spa": {
                aLanguage = "es";
                break;
            }

            case "ara": {
                aLanguage = "ar";
                break;
            }

            case "rum": {
                aLanguage = "ro";
                break;
            }

            case "rus": {
                aLanguage = "ru";
                break;
            }

            case "fas": {
                aLanguage = "fa";
                break;
            }

            case "per": {
                aLanguage = "fa";
                break;
            }

            case "dut": {
                aLanguage = "nl";
                break;
            }

            case "nld": {
                aLanguage = "nl";
                break;
            }

            case "pol": {
                aLanguage = "pl";
                break;
            }

            case "ron": {
                aLanguage = "ro";
                break;
            }
            case "ukr": {
                aLanguage = "uk";
                break;
            }

            case "nor": {
                aLanguage = "no";
                break;
            }

            case "por": {
                aLanguage = "pt";
                break;
            }

            case "hun": {
                aLanguage = "hu";
                break;
            }

        }

        return aLanguage;
    }

    /**
     * Enum values not listed give 0 channels, and a null value throws NullPointerException in the
     * switch.
     */
    private int mapAudioChannelInfo(GatewayClientServiceManager.AUDIO_CHANNEL_INFO aAudioChannelInfo) {
        int _channels = 0;

        switch (aAudioChannelInfo) {
            case SURROUND:
                _channels = 6; // check if 5.1 or 7.1
                break;
            case STEREO:
                _channels = 2;
                break;
            case DUAL_MONO:
                _channels = 2;
                break;
            case DUAL_MONO_RIGHT:
                _channels = 2;
                break;
            case DUAL_MONO_LEFT:
                _channels = 2;
                break;
            case MONO:
                _channels = 1;
                break;
        }

        return _channels;
    }

    /**
     * Maps Android event id of type "TvTrackInfoType" to Inaris library event id of type COMPONENTS_TYPE
     * Possible components are VIDEO, AUDIO, TELETEXT/SUBTITLE
     */
    private GatewayClientServiceManager.COMPONENT_TYPE mapTvTrackInfoType(int aType) {
        // Starts as UNKNOWN, which is sent for any Android track type without a case below.
        GatewayClientServiceManager.COMPONENT_TYPE _componentType = GatewayClientServiceManager.COMPONENT_TYPE.UNKNOWN;

        switch (aType) {
            case TvTrackInfo.TYPE_AUDIO:
                _componentType = GatewayClientServiceManager.COMPONENT_TYPE.AUDIO;
                break;
            case TvTrackInfo.TYPE_VIDEO:
                _componentType = GatewayClientServiceManager.COMPONENT_TYPE.VIDEO;
                break;
            case TvTrackInfo.TYPE_SUBTITLE:
                _componentType = GatewayClientServiceManager.COMPONENT_TYPE.SUBTITLE;
                break;
        }

        return _componentType;
    }

    /**
     * Maps Inaris library component id of type COMPONENTS_TYPE to Android event id of type "TvTrackInfoType"
     */
    private int mapComponentType(GatewayClientServiceManager.COMPONENT_TYPE aType) {
        int _trackInfoType = -1;

        switch (aType) {
            case VIDEO:
                _trackInfoType = TvTrackInfo.TYPE_VIDEO;
                break;
            case AUDIO:
                _trackInfoType = TvTrackInfo.TYPE_AUDIO;
                break;
            case SUBTITLE:
                _trackInfoType = TvTrackInfo.TYPE_SUBTITLE;
                break;
        }

        return _trackInfoType;
    }

    /**
     * called when tracks are available
     */
    public interface OnTracksCreatedListener {
        /**
         * Receives mAllTracks itself, not a copy, so later rebuilds and channel changes edit the
         * very list the listener was given.
         */
        public abstract void onTracksCreated(List<TvTrackInfo> aTracks);
    }

    /**
     * is called, when a track was selected successfully
     */
    public interface OnTrackSelectedListener {
        /**
         * Gets the PID of the selected audio track, or -1 when the selection succeeded but no
         * audio track with that id is known, which includes every video selection.
         */
        public abstract void onTrackSelected(int aPid);
    }
}
