/*
 * Wraps a WAMP connection that is already connected, to call remote "ServiceManager:" procedures
 * and to subscribe to two of its event topics. Each public request method checks the connection
 * and stores the caller's callback in a field kept for that operation. It then builds a positional
 * argument list and starts an asynchronous call. The reply handler reads that field only when the
 * reply arrives, converts the raw list reply with getBooleanResult, getIntegerResult,
 * toGatewayChannel or an inline code mapping, and passes the value on. Remote errors are only
 * logged and never reach a callback. destroy drops both subscriptions and clears every stored
 * callback, so replies that arrive later are ignored.
 */
package de.brilario.appinarisgateway;

import android.util.Log;

import de.brilario.appinarisgateway.model.GatewayClientChannel;
import de.brilario.appinarisgateway.model.GatewayClientComponent;
import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

public class GatewayClientServiceManagerImpl
	implements GatewayClientServiceManager {

	private static final String TAG = "GtwClientServiceManager";
	/**
	 * Every method goes through this connection. Each method checks isConnected again because the
	 * connection can drop after construction.
	 */
	private WampConnection mWampConnection = null;

	/**
	 * Event listeners. The register methods set them, and the unregister methods and destroy set
	 * them back to null. The event handlers test for null at delivery time.
	 */
	private OnScannerStateChangedCallback mOnScannerStateChanged = null;
	private OnComponentListChangeCallback mOnComponentListChanged = null;
	
	/**
	 * Each pending-call callback below holds one slot per operation. A second request of the same
	 * kind before the first reply replaces the slot, so both replies go to the newest callback.
	 */
	private OnGetNoOfServicesCallback mOnGetNoOfServicesCallback = null;
	private OnGetChannelsCallback mOnGetChannelsCallback = null;
	private OnGetServiceByIdCallback mOnGetServiceByIdCallback = null;
	private OnGetServiceByDvbTripletCallback mOnGetServiceByDvbTripletCallback = null;
	private OnSetTunerDirPathCallback mOnSetTunerDirPathCallback = null;
	private OnStartScanCallback mOnStartScanCallback = null;
	private OnStopScanCallback mOnStopScanCallback = null;
	private OnGetScanProgressCallback mOnGetScanProgressCallback = null;
	private OnGetLanguageCallback mOnGetLanguageCallback = null;
	private OnSetLanguageCallback mOnSetLanguageCallback = null;
	private OnGetAudioComponentsCallback mOnGetAudioComponentsCallback = null;
	private OnGetVideoComponentsCallback mOnGetVideoComponentsCallback = null;
	private OnGetSubtitleComponentsCallback mOnGetSubtitleComponentsCallback = null;
	private OnSelectComponentCallback mOnSelectComponentCallback = null;
	private OnGetActiveComponentIdCallback mOnGetActiveComponentIdCallback = null;

	/**
	 * Throws java.lang.Error, not an Exception, when the connection is not open. A catch
	 * (Exception e) block will therefore not stop it.
	 */
	public GatewayClientServiceManagerImpl(WampConnection aConnection){
		mWampConnection = aConnection;
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "ServiceManager instantiated successfully.");
	}
	
	/**
	 * Unregisters the event topics first. Both unregister methods throw Error when the connection
	 * is closed, so on a dropped connection destroy throws before the fields below are cleared.
	 */
	@Override
	public void destroy() {

		unregisterOnComponentListChanged();
		unregisterOnScannerStateChanged();
		
		mOnGetNoOfServicesCallback = null;
		mOnGetChannelsCallback = null;
		mOnGetServiceByIdCallback = null;
		mOnGetServiceByDvbTripletCallback = null;
		mOnSetTunerDirPathCallback = null;
		mOnStartScanCallback = null;
		mOnStopScanCallback = null;
		mOnGetScanProgressCallback = null;
		mOnGetLanguageCallback = null;
		mOnSetLanguageCallback = null;
		mOnGetAudioComponentsCallback = null;
		mOnGetVideoComponentsCallback = null;
		mOnGetSubtitleComponentsCallback = null;
		mOnSelectComponentCallback = null;
		mOnGetActiveComponentIdCallback = null;
	}

	@Override
	public void getNoOfServices(String aListType,
			OnGetNoOfServicesCallback onGetNoOfServices) {

		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getNoOfServices");
		
		// Stored before the call is started so that the reply handler, which reads the field and
		// not the argument, finds it set.
		mOnGetNoOfServicesCallback = onGetNoOfServices;
		
		List<Object> rpcPayload = new ArrayList<Object>();
		rpcPayload.add(aListType);

		// List.class asks the library to decode the reply as a list. getIntegerResult takes its
		// first element: a reply of [42] gives 42, and an empty or null reply gives 0.
		mWampConnection.call("ServiceManager:GetNoOfServices",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {

						Log.i(TAG, "GetNoOfServices success: " + result);
						
						if(mOnGetNoOfServicesCallback != null){
							mOnGetNoOfServicesCallback.onGetNoOfServices(getIntegerResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						// Errors end here; the caller's callback is not invoked, so a caller
						// waiting on it gets no answer.
						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getServices(String aListType, int aOffset, int aCount,
			OnGetChannelsCallback onGetServices) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getServices");
		
		mOnGetChannelsCallback = onGetServices;
		
		// The remote side reads arguments by position: list type, offset, count.
		List<Object> rpcPayload = new ArrayList<Object>();
		rpcPayload.add(aListType);
		rpcPayload.add(aOffset);
		rpcPayload.add(aCount);

		mWampConnection.call("ServiceManager:GetServices",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetServices success: " + result);
						
						if(mOnGetChannelsCallback != null){
							
							// The reply is expected to be a list of channel rows. Each row must
							// have at least six entries, or toGatewayChannel throws inside this
							// handler.
							List<List<Object>> channelsObjects = (List<List<Object>>) result;
							
							List<GatewayClientChannel> channels = new ArrayList<GatewayClientChannel>();
							
							for (List<Object> channelsObject : channelsObjects) {
								channels.add(toGatewayChannel(channelsObject));
							}
							
							mOnGetChannelsCallback.onGetChannels(channels);
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@Override
	public void getServiceById(String aId,
			OnGetServiceByIdCallback onGetServiceById) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getServiceById");
		
		// Assigned before the id is checked, so an id that fails the check below still replaces
		// the previously stored callback.
		mOnGetServiceByIdCallback = onGetServiceById;
		
		// Ids have the form "dvb:<number>". For example "dvb:1234" splits into ["dvb", "1234"] and
		// sends [1234], and "dvb:12:34" sends only 12. An id without a colon throws
		// ArrayIndexOutOfBoundsException at splitId[1], and a non-numeric second part throws
		// NumberFormatException.
		String[] splitId = aId.split(":");
		
		if(!splitId[0].equals("dvb")){
			throw new Error("No valid service id given.");
		}
		
		List<Integer> rpcPayload = new ArrayList<Integer>();
		rpcPayload.add(Integer.valueOf(splitId[1]));

		mWampConnection.call("ServiceManager:GetServiceById",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetServiceById success: " + result);
						
						if(mOnGetServiceByIdCallback != null){
							// Here the whole reply is treated as a single channel row, not as a
							// list of rows as in getServices.
							mOnGetServiceByIdCallback.onGetServiceById(toGatewayChannel((List<Object>)result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@Override
	public void getServiceByDvbTriplet(int aOnid, int aTsid, int aSid,
			OnGetServiceByDvbTripletCallback onGetServiceByDvbTriplet) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getServiceByDvbTriplet");
		
		mOnGetServiceByDvbTripletCallback = onGetServiceByDvbTriplet;
		
		// Sent in the order aOnid, aTsid, aSid. The remote side reads them by position.
		List<Integer> rpcPayload = new ArrayList<Integer>();
		rpcPayload.add(aOnid);
		rpcPayload.add(aTsid);
		rpcPayload.add(aSid);

		mWampConnection.call("ServiceManager:GetServiceByDvbTriplet",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetServiceByDvbTriplet success: " + result);
						
						if(mOnGetServiceByDvbTripletCallback != null){
							mOnGetServiceByDvbTripletCallback.onGetServiceByDvbTriplet(toGatewayChannel((List<Object>)result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@Override
	public void setTunerDirPath(String aConfigPath,
			OnSetTunerDirPathCallback onSetTunerDirPath) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: setTunerDirPath(" + aConfigPath + ")");
		
		mOnSetTunerDirPathCallback = onSetTunerDirPath;
		
		List<String> rpcPayload = new ArrayList<String>();
		rpcPayload.add(aConfigPath);

		mWampConnection.call("ServiceManager:SetTunerDirPath",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "SetTunerDirPath success: " + result);
						
						if(mOnSetTunerDirPathCallback != null){
							// getBooleanResult turns [true] into true, and a null or empty reply
							// into false.
							mOnSetTunerDirPathCallback.onSetTunerDirPath(getBooleanResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@Override
	public void startScan(OnStartScanCallback onStartScan) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: startScan");
		
		mOnStartScanCallback = onStartScan;
		
		// This overload of call passes no argument list, so the remote procedure receives no
		// parameters.
		mWampConnection.call("ServiceManager:StartScan",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "StartScan success: " + result);
						
						if(mOnStartScanCallback != null){
							mOnStartScanCallback.onStartScan(getBooleanResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@Override
	public void stopScan(OnStopScanCallback onStopScan) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: stopScan");
		
		mOnStopScanCallback = onStopScan;
		
		mWampConnection.call("ServiceManager:StopScan",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "StopScan success: " + result);
						
						if(mOnStopScanCallback != null){
							mOnStopScanCallback.onStopScan(getBooleanResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@Override
	public void getScanProgress(OnGetScanProgressCallback onGetScanProgress) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getScanProgress");
		
		mOnGetScanProgressCallback = onGetScanProgress;
		
		mWampConnection.call("ServiceManager:GetScanProgress",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetScanProgress success: " + result);
						
						if(mOnGetScanProgressCallback != null){
							// An empty reply also reports 0, so a caller cannot tell it apart from
							// a real progress of 0.
							mOnGetScanProgressCallback.onGetScanProgress(getIntegerResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@Override
	public void getLanguage(OnGetLanguageCallback onGetLanguage) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getLanguage");
		
		mOnGetLanguageCallback = onGetLanguage;
		
		mWampConnection.call("ServiceManager:GetLanguage",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetLanguage success: " + result);
						
						if(mOnGetLanguageCallback != null){
							// Passes the reply through unconverted. The cast is unchecked, so
							// elements that are not strings only fail when the callback reads
							// them.
							mOnGetLanguageCallback.onGetLanguage((List<String>)result);
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@Override
	public void setLanguage(String aPrimaryLanguage,
			String aSecondaryLanguage, OnSetLanguageCallback onSetLanguage) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: setLanguage");
		
		mOnSetLanguageCallback = onSetLanguage;
		
		// Primary language goes first and secondary second. Either may be null; it is added to the
		// list as it is.
		List<String> rpcPayload = new ArrayList<String>();
		rpcPayload.add(aPrimaryLanguage);
		rpcPayload.add(aSecondaryLanguage);

		mWampConnection.call("ServiceManager:SetLanguage",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "SetLanguage success: " + result);
						
						if(mOnSetLanguageCallback != null){
							mOnSetLanguageCallback.onSetLanguage(getBooleanResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getAudioComponents(OnGetAudioComponentsCallback onGetAudioComponents) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getAudioComponents");
		
		mOnGetAudioComponentsCallback = onGetAudioComponents;
		
		mWampConnection.call("ServiceManager:GetAudioComponents",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetAudioComponents success: " + result);
						
						if(mOnGetAudioComponentsCallback != null){
							
							List<GatewayClientComponent.Audio> audioComponents = new ArrayList<GatewayClientComponent.Audio>();
							
							// Each audio row holds, by index: 0 the id (any type, turned into a
							// string), 1 an Integer, 2 a String, and 3 the channel code mapped
							// below.
							for (List<Object> audioObject : (List<List<Object>>)result) {
								
								AUDIO_CHANNEL_INFO audioChannelInfo;
								
								// Codes 0 to 8 map to fixed constants, and any other code falls
								// back to UNKNOWN. For example 5 gives STEREO and 42 gives
								// UNKNOWN. A null at index 3 throws NullPointerException when it
								// is unboxed.
								switch((Integer)audioObject.get(3)){
									case 0:
										audioChannelInfo = AUDIO_CHANNEL_INFO.UNKNOWN;
										break;
									case 1:
										audioChannelInfo = AUDIO_CHANNEL_INFO.MONO;
										break;
									case 2:
										audioChannelInfo = AUDIO_CHANNEL_INFO.DUAL_MONO;
										break;
									case 3:
										audioChannelInfo = AUDIO_CHANNEL_INFO.DUAL_MONO_LEFT;
										break;
									case 4:
										audioChannelInfo = AUDIO_CHANNEL_INFO.DUAL_MONO_RIGHT;
										break;
									case 5:
										audioChannelInfo = AUDIO_CHANNEL_INFO.STEREO;
										break;
									case 6:
										audioChannelInfo = AUDIO_CHANNEL_INFO.MULTICHANNEL;
										break;
									case 7:
										audioChannelInfo = AUDIO_CHANNEL_INFO.SURROUND;
										break;
									case 8:
										audioChannelInfo = AUDIO_CHANNEL_INFO.MULTIPROG;
										break;
									default:
										audioChannelInfo = AUDIO_CHANNEL_INFO.UNKNOWN;
										break;
								}
								
								// The casts are not checked in advance. A row whose index 1 is not
								// an Integer or whose index 2 is not a String throws
								// ClassCastException and stops the whole list from being
								// delivered.
								audioComponents.add(new GatewayClientComponent.Audio(audioObject.get(0).toString(), (Integer)audioObject.get(1), (String)audioObject.get(2), audioChannelInfo));
							}
							
							mOnGetAudioComponentsCallback.onGetAudioComponents(audioComponents);
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getVideoComponents(OnGetVideoComponentsCallback onGetVideoComponents) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getVideoComponents");
		
		mOnGetVideoComponentsCallback = onGetVideoComponents;
		
		mWampConnection.call("ServiceManager:GetVideoComponents",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetVideoComponents success: " + result);
						
						if(mOnGetVideoComponentsCallback != null){
							
							List<GatewayClientComponent.Video> videoComponents = new ArrayList<GatewayClientComponent.Video>();
							
							// Each video row holds the id at index 0, a definition code at index 1
							// and an aspect-ratio code at index 2.
							for (List<Object> videoObject : (List<List<Object>>) result) {
								
								VIDEO_DEFINITION videoDefinition;
								
								// Definition codes 0 to 2 map to UNKNOWN, SD and HD. Anything else
								// also becomes UNKNOWN.
								switch((Integer)videoObject.get(1)){
									case 0:
										videoDefinition = VIDEO_DEFINITION.UNKNOWN;
										break;
									case 1:
										videoDefinition = VIDEO_DEFINITION.SD;
										break;
									case 2:
										videoDefinition = VIDEO_DEFINITION.HD;
										break;
									default:
										videoDefinition = VIDEO_DEFINITION.UNKNOWN;
										break;
								}
								
								VIDEO_ASPECT_RATIO videoAspectRatio;
								
								// Aspect codes 0 to 3 map to UNKNOWN, 4:3, 16:9 and wider than
								// 16:9. Any other value becomes UNKNOWN.
								switch((Integer)videoObject.get(2)){
									case 0:
										videoAspectRatio = VIDEO_ASPECT_RATIO.UNKNOWN;
										break;
									case 1:
										videoAspectRatio = VIDEO_ASPECT_RATIO.ASPECT_RATION_4_3;
										break;
									case 2:
										videoAspectRatio = VIDEO_ASPECT_RATIO.ASPECT_RATION_16_9;
										break;
									case 3:
										videoAspectRatio = VIDEO_ASPECT_RATIO.ASPECT_RATION_GT_16_9;
										break;
									default:
										videoAspectRatio = VIDEO_ASPECT_RATIO.UNKNOWN;
										break;
								}
								
								videoComponents.add(new GatewayClientComponent.Video(videoObject.get(0).toString(),videoDefinition, videoAspectRatio));
							}
							
							mOnGetVideoComponentsCallback.onGetVideoComponents(videoComponents);
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getSubtitleComponents(OnGetSubtitleComponentsCallback onGetSubtitleComponents) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getSubtitleComponents");
		
		mOnGetSubtitleComponentsCallback = onGetSubtitleComponents;
		
		mWampConnection.call("ServiceManager:GetSubtitleComponents",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetSubtitleComponents success: " + result);
						
						if(mOnGetSubtitleComponentsCallback != null){
							
							List<GatewayClientComponent.Subtitle> subtitleComponents = new ArrayList<GatewayClientComponent.Subtitle>();
							
							for (List<Object> subtitleObject : (List<List<Object>>) result) {
								// Subtitle rows need only two entries: an id of any type, turned
								// into a string, and a String at index 1.
								subtitleComponents.add(new GatewayClientComponent.Subtitle(subtitleObject.get(0).toString(),(String)subtitleObject.get(1)));
							}
							
							mOnGetSubtitleComponentsCallback.onGetSubtitleComponents(subtitleComponents);
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				});
	}

	@Override
	public void selectComponent(COMPONENT_TYPE componentType,
			int component, OnSelectComponentCallback onSelectComponent) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: selectComponent");
		
		mOnSelectComponentCallback = onSelectComponent;
		
		List<Object> rpcPayload = new ArrayList<Object>();
		// The component type is sent as its string form, followed by the number of the chosen
		// component.
		rpcPayload.add(componentType.toString());
		rpcPayload.add(Integer.valueOf(component));

		mWampConnection.call("ServiceManager:SelectComponent",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "SelectComponent success: " + result);
						
						if(mOnSelectComponentCallback != null){
							mOnSelectComponentCallback.onSelectComponent(getBooleanResult(result));
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getActiveComponentId(COMPONENT_TYPE componentType,
			OnGetActiveComponentIdCallback onGetActiveComponentId) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		Log.i(TAG, "Call: getActiveComponentId");
		
		mOnGetActiveComponentIdCallback = onGetActiveComponentId;
		
		List<Object> rpcPayload = new ArrayList<Object>();
		rpcPayload.add(componentType.toString());

		// The remote procedure name is GetActiveComponent, not GetActiveComponentId.
		mWampConnection.call("ServiceManager:GetActiveComponent",
				List.class, new Wamp.CallHandler() {

					@Override
					public void onResult(Object result) {
						
						Log.i(TAG, "GetActiveComponent success: " + result);
						
						if(mOnGetActiveComponentIdCallback != null){
							
							List<Object> activeComponentList = (List<Object>) result;
							
							// An empty reply skips the callback completely instead of reporting a
							// default value, unlike the getIntegerResult and getBooleanResult
							// paths.
							if(activeComponentList.size() >= 1){
								// Only the first element is used, turned into a string whatever
								// its type. For example [7] gives "7".
								mOnGetActiveComponentIdCallback.onGetActiveComponentId(activeComponentList.get(0).toString());
							}
						}
					}

					@Override
					public void onError(String errorUri,
							String errorDesc) {

						Log.e(TAG, "errorUri: "
								+ errorUri
								+ "\nerrorDesc: "
								+ errorDesc);
					}
				}, rpcPayload);
	}

	@Override
	public void registerOnScannerStateChanged(
			OnScannerStateChangedCallback onScannerStateChanged) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		// Calling this again replaces the listener and subscribes to the topic again with a new
		// handler.
		mOnScannerStateChanged = onScannerStateChanged;
		
		mWampConnection.subscribe("ServiceManager:ScannerStateChanged",
				List.class, new Wamp.EventHandler() {
					
					@Override
					public void onEvent(String topicUri, Object event) {
						
						Log.i(TAG, "ScannerStateChanged topic:" + topicUri + ", event: " + event);
						
						if(mOnScannerStateChanged != null){
							
							List<Object> eventList = (List<Object>) event;
							
							// Events with no entries are dropped. Otherwise the first entry must
							// be a String, or the cast throws ClassCastException.
							if(eventList.size() >= 1){
								
								String eventString = (String)eventList.get(0);
								mOnScannerStateChanged.onScannerStateChanged(SCANNER_STATE.getEnum(eventString));
							}
						}
					}
				});
		
		Log.i(TAG, "ServiceManager:ScannerStateChanged registered.");
	}

	@Override
	public void unregisterOnScannerStateChanged() {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		if(mOnScannerStateChanged != null){
			mOnScannerStateChanged = null;
		}
		
		// Unsubscribes even when nothing was registered, so destroy can call it without checking
		// first.
		mWampConnection.unsubscribe("ServiceManager:ScannerStateChanged");
		
		Log.i(TAG, "ServiceManager:ScannerStateChanged unregistered.");
	}

	@Override
	public void registerOnComponentListChanged(
			OnComponentListChangeCallback onComponentListChanged) {
		
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		mOnComponentListChanged = onComponentListChanged;
		
		mWampConnection.subscribe("ServiceManager:ComponentListChanged",
				List.class, new Wamp.EventHandler() {
					
					@Override
					public void onEvent(String topicUri, Object event) {
						
						Log.i(TAG, "ComponentListChanged topic:" + topicUri + ", event: " + event);
						
						if(mOnComponentListChanged != null){
							
							List<Object> eventList = (List<Object>) event;
							
							List<COMPONENT_TYPE> enumList = new ArrayList<COMPONENT_TYPE>();
							
							// Every entry of the event must be a String, or the cast throws. An
							// empty event still reaches the listener, as an empty list.
							for (int i = 0; i < eventList.size(); i++) {
								
								String eventString = (String)eventList.get(i);
								enumList.add(COMPONENT_TYPE.getEnum(eventString));
							}
							
							mOnComponentListChanged.onComponentListChange(enumList);
						}
					}
				});
		
		Log.i(TAG, "ServiceManager:ComponentListChanged registered.");
	}

	@Override
	public void unregisterOnComponentListChanged() {
				
		if(!mWampConnection.isConnected()){
			throw new Error("Client is not connected.");
		}
		
		if(mOnComponentListChanged != null){
			mOnComponentListChanged = null;
		}
		
		// Unsubscribes regardless of earlier state, like unregisterOnScannerStateChanged.
		mWampConnection.unsubscribe("ServiceManager:ComponentListChanged");
		
		Log.i(TAG, "ServiceManager:ComponentListChanged unregistered.");	
	}
	
	/**
	 * Reads the first element of a list reply as the result. For example [false] gives false, and
	 * null or [] gives false. A first element that is not a Boolean throws ClassCastException on
	 * return.
	 */
	private Boolean getBooleanResult(Object result){
		
		List<Boolean> booleanList = (List<Boolean>)result;
		
		if(booleanList == null){
			return false;
		}
		else if(booleanList.size() < 1){
			return false;
		}
		else{
			return booleanList.get(0);
		}
	}
	
	/**
	 * Same rule as getBooleanResult for integers: [3] gives 3, and null or [] gives 0.
	 */
	private Integer getIntegerResult(Object result){
		
		List<Integer> integerList = (List<Integer>)result;
		
		if(integerList == null){
			return 0;
		}
		else if(integerList.size() < 1){
			return 0;
		}
		else{
			return integerList.get(0);
		}	
	}
	
	/**
	 * Builds a channel from a row of six positional entries. Index 0 must be an Integer and index
	 * 5 a Boolean. Indexes 1 to 4 go through String.valueOf, so a null entry becomes the text
	 * "null" rather than null. For example [5, "A", "B", "C", "D", true] gives 5, "A", "B", "C",
	 * "D", true.
	 */
	private GatewayClientChannel toGatewayChannel(List<Object> channelObject){
		return new GatewayClientChannel((Integer)channelObject.get(0), String.valueOf(channelObject.get(1)), String.valueOf(channelObject.get(2)), String.valueOf(channelObject.get(3)), String.valueOf(channelObject.get(4)), (Boolean)channelObject.get(5));
	}
}
