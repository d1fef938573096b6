/*
 * Loads the native mangosip library and exposes it to the rest of the package as static JNI entry
 * points, together with the GUID strings and integer status codes those calls use. Most native
 * methods take the raw native pointer (pthis) of the object they act on, plus the Java wrapper for
 * that object. Calls that produce another native object return it as a long pointer. GetInterface
 * and QueryInterface turn such pointers into typed wrapper objects through ObjectFactory, keyed by
 * GUID. The static initializer must have loaded the library before any native method here can run.
 */
package com.pelmebex.sip;

import android.util.Log;

/**
 * 
 * Native bridge of the SDK: interface GUIDs, error codes and JNI entry points.
 * 
 */
public class MangoSIP
{	
    /**
     * Runs once, when the class is first initialized, so the library load is attempted before any
     * native method below is called for the first time.
     */
    static
    {
      // Throwable is caught because a failed load throws an Error such as UnsatisfiedLinkError, or
      // a SecurityException, rather than a checked exception.
      try
      {
    	// On Android, System.loadLibrary maps the name to the platform file name, so this looks
    	// for libmangosip.so.
    	System.loadLibrary("mangosip");
      }
      catch(Throwable e)
      {
    	  // The failure is only logged, not rethrown, so the class still initializes. The problem
    	  // then surfaces later, as an UnsatisfiedLinkError, when a native method is first
    	  // invoked.
    	  Log.e("mangosip", "Can't load library (exception " + e.getClass().getName() + "): " + e.getMessage());
      }
    }
	
	/**
	 * Resolved in the native library, so it works only if the static load above succeeded. It
	 * takes one of the int codes defined below.
	 */
	protected static final native String GetErrorText(int errorCode);

    /**
     * Interface identifiers passed as the guid argument to QueryInterface and GetInterface.
     * ObjectFactory compares them with equalsIgnoreCase, so a caller's letter case does not
     * matter.
     */
    public static final String GUID_ILibrary = "{89CD9209-DC2A-4EB1-997B-4B48B763F478}";
    public static final String GUID_ICore = "{8AE17034-3AFE-416B-9F0C-4A2FF7DBA7EE}";
    public static final String GUID_IAccount = "{C29349A3-8F71-4B45-B614-F2AF091F8837}";
    public static final String GUID_ICall = "{E1D8310D-6172-4B62-9B3A-9C1913F2EC48}";
    public static final String GUID_ICallInfo = "{DA90C4BD-FEEB-4824-973A-F0D6586A9D0C}";
    public static final String GUID_IMediaLayer = "{4D37EEC1-F112-4304-AE65-4C584B6BA3DC}";
    /**
     * IMediaLayer2 and IMediaLayer3 have no branch in ObjectFactory, so a pointer fetched with
     * either GUID is wrapped as a plain Reference.
     */
    public static final String GUID_IMediaLayer2 = "{5E1062B5-7073-4321-97E3-6395C415BADC}";
    public static final String GUID_IMediaLayer3 = "{9D62BDE4-354E-4801-9ABD-969E702C5A69}";
    public static final String GUID_IAudioDeviceManager = "{62CE1046-3FD4-4942-8555-2638463B82B6}";
    public static final String GUID_IVideoDeviceManager = "{1751D803-310C-4A90-89E7-F524F12E44C6}";
    public static final String GUID_IWindow = "{3B9DFF20-6651-44E4-8966-206EE64867E7}";
    public static final String GUID_ICodec = "{BA61C477-614B-46AF-A4F2-2AE9A9FA02B4}";
    public static final String GUID_IDevice = "{25EEF4AD-E600-4BF2-B719-73078E016C8E}";
    public static final String GUID_IAudioDevice = "{9DE4271D-9459-440F-A011-5576A706FD71}";
    public static final String GUID_IAudioInputDevice = "{89060032-54C7-48E3-A20E-81186FA49430}";
    public static final String GUID_IAudioOutputDevice = "{31170B46-24F9-4948-983B-EC6EBED6CD08}";
    public static final String GUID_IVideoDevice = "{1990F3C5-CD6E-41ED-BF94-D37F5C7A76E9}";
    public static final String GUID_IVideoCaptureDevice = "{D0531241-687A-4E21-970A-1928CD1BDC34}";
    public static final String GUID_IVideoRenderDevice = "{AA33327D-5738-4F69-9254-8BB3E550C51D}";
    public static final String GUID_IToneGenerator = "{83AFF66D-9874-4272-B2A3-4101F65E5A33}";
    public static final String GUID_IRecorder = "{5B99C33D-124A-4419-AA05-8CCCA4ED8B47}";
    public static final String GUID_IPlayer = "{4397FE1A-27B2-4FC2-9986-CF991EEF2726}";
    /**
     * IVolumeControl and ICallRecordInfo likewise have no branch in ObjectFactory and fall through
     * to the generic Reference wrapper.
     */
    public static final String GUID_IVolumeControl = "{E3EAEDDA-E45B-4FB5-AE78-019B9F31D6A1}";
    public static final String GUID_ICallRecordControl = "{E1070E57-69B7-4813-B34F-B835979099C1}";
    public static final String GUID_ICallRecordInfo = "{E76159A9-E016-4727-A3BD-C80CA450807D}";
    
    /**
     * Three names for the same zero status. Wrappers such as MediaLayer compare native int results
     * against OK and treat any other value as an error code.
     */
    public static final int SUCCESS = 0;    
    public static final int OK = 0;
    public static final int NO_ERROR = 0;
    
    /**
     * Each error code is ERROR_BASE plus an offset; for example, ERROR_INVALID_ARG is 200000 + 2 =
     * 200002. No constant is defined for offsets 9 and 19, so the values do not form a contiguous
     * range.
     */
    public static final int ERROR_BASE = 200000;
    public static final int ERROR_INVALID_CALL = ERROR_BASE + 1;
    public static final int ERROR_INVALID_ARG  = ERROR_BASE + 2;
    public static final int ERROR_NOT_IMPLEMENTED  = ERROR_BASE + 3;
    public static final int ERROR_INVALID_OPERATION = ERROR_BASE + 4;
    public static final int ERROR_BAD_LOGIC = ERROR_BASE + 5;
    public static final int ERROR_NO_MEMORY = ERROR_BASE + 6;
    public static final int ERROR_FACTORY_FAILED = ERROR_BASE + 7;
    public static final int ERROR_INVALID_STATE = ERROR_BASE + 8;
    public static final int ERROR_NOT_EXISTS = ERROR_BASE + 10;
    public static final int ERROR_UNKNOWN_INTERFACE = ERROR_BASE + 11;
    public static final int ERROR_UNDERLINE_FAILED = ERROR_BASE + 12;
    public static final int ERROR_DEVICE_REMOVED = ERROR_BASE + 13;
    public static final int ERROR_BAD_DEVICE = ERROR_BASE + 14;
    public static final int ERROR_UNKNOWN_DEVICE = ERROR_BASE + 15;
    public static final int ERROR_NO_MEDIA_ACTIVE = ERROR_BASE + 16;
    public static final int ERROR_INTERNAL = ERROR_BASE + 17;
    public static final int ERROR_INVALID_PARAMETERS = ERROR_BASE + 18;
    public static final int ERROR_NOT_SUPPORTED = ERROR_BASE + 20;
    public static final int ERROR_INVALID_CODE = ERROR_BASE + 21;
    public static final int ERROR_BAD_INTERFACE = ERROR_BASE + 22;
    public static final int ERROR_BAD_SOURCE = ERROR_BASE + 23;
    public static final int ERROR_INTERFACE_NOT_EXISTS = ERROR_BASE + 24;

	/**
	 * Native lookup of a top-level interface by GUID string. It returns a raw native pointer, and
	 * ObjectFactory turns a 0 result into null.
	 */
	protected static final native long QueryInterface(String guid);
	
	/**
	 * Chains the native lookup into ObjectFactory, so the caller gets a typed wrapper for the same
	 * guid, or null when the native side returned 0.
	 */
	protected static final IReference GetInterface(String guid)
	{
		return ObjectFactory(QueryInterface(guid), guid);
	}

	/**
	 * Asks an existing native object (pthis, with its Java wrapper fromObject) for another
	 * interface, then wraps the resulting pointer exactly as GetInterface does, including null for
	 * 0.
	 */
	protected static final IReference QueryInterface(long pthis, IReference fromObject, String guid)
	{
		// The same guid is passed both to the native lookup and to ObjectFactory, so the wrapper
		// class chosen always matches the interface requested.
		long ptr = IReference_QueryInterface(pthis, fromObject, guid);
		
		return ObjectFactory(ptr, guid);
	}
	
	/**
	 * Maps a pointer and a GUID to the matching wrapper class. It returns null when ptr is 0 or
	 * guid is null, so callers must handle null. A nonzero pointer with an unrecognized GUID still
	 * yields a generic Reference rather than null.
	 */
	@SuppressWarnings("deprecation")
	private final static IReference ObjectFactory(long ptr, String guid)
	{
		IReference obj = null;
		
		if (ptr != 0 && guid != null)
		{
			// Matching is case-insensitive, and the first branch that matches wins. Both the audio
			// and the video device manager GUIDs produce a DeviceManager, which receives only the
			// pointer and no indication of which kind it is.
			if (guid.equalsIgnoreCase(GUID_ILibrary))
				obj = new Library(ptr);
			else if (guid.equalsIgnoreCase(GUID_ICore))
				obj = new Core(ptr);
			else if (guid.equalsIgnoreCase(GUID_IAccount))
				obj = new Account(ptr);
			else if (guid.equalsIgnoreCase(GUID_ICall))
				obj = new Call(ptr);
			else if (guid.equalsIgnoreCase(GUID_ICallInfo))
				obj = new CallInfo(ptr);
			else if (guid.equalsIgnoreCase(GUID_IMediaLayer))
				obj = new MediaLayer(ptr);
			else if (guid.equalsIgnoreCase(GUID_IAudioDeviceManager))
				obj = new DeviceManager(ptr);
			else if (guid.equalsIgnoreCase(GUID_IVideoDeviceManager))
				obj = new DeviceManager(ptr);
			else if (guid.equalsIgnoreCase(GUID_IWindow))
				obj = new Window(ptr);
			else if (guid.equalsIgnoreCase(GUID_ICodec))
				obj = new Codec(ptr);
			else if (guid.equalsIgnoreCase(GUID_IDevice))
				obj = new Device(ptr);
			else if (guid.equalsIgnoreCase(GUID_IAudioDevice))
				obj = new AudioDevice(ptr);
			else if (guid.equalsIgnoreCase(GUID_IAudioInputDevice))
				obj = new AudioInputDevice(ptr);
			else if (guid.equalsIgnoreCase(GUID_IAudioOutputDevice))
				obj = new AudioOutputDevice(ptr);
			else if (guid.equalsIgnoreCase(GUID_IVideoDevice))
				obj = new VideoDevice(ptr);
			else if (guid.equalsIgnoreCase(GUID_IVideoCaptureDevice))
				obj = new VideoCaptureDevice(ptr);
			else if (guid.equalsIgnoreCase(GUID_IVideoRenderDevice))
				obj = new VideoRenderDevice(ptr);
			else if (guid.equalsIgnoreCase(GUID_IToneGenerator))
				obj = new ToneGenerator(ptr);
			else if (guid.equalsIgnoreCase(GUID_IRecorder))
				obj = new Recorder(ptr);
			else if (guid.equalsIgnoreCase(GUID_IPlayer))
				obj = new Player(ptr);
			else if (guid.equalsIgnoreCase(GUID_ICallRecordControl))
				obj = new CallRecordControl(ptr);
			else
				obj = new Reference(ptr);
		}
		
		return obj;
	}
	
	/**
	 * Reference-count entry points shared by all wrapper types. They take the raw pointer and the
	 * Java wrapper, and their int results come straight from native code.
	 */
	protected static final native int IReference_AddRef(long pthis, IReference reference);
	protected static final native int IReference_ReleaseRef(long pthis, IReference reference);
	/**
	 * Returns a raw pointer for the requested GUID, or 0 if there is none. QueryInterface(long,
	 * IReference, String) above wraps this result.
	 */
	protected static final native long IReference_QueryInterface(long pthis, IReference reference, String guid);
	
	/**
	 * Creates a core from the library object and the given settings. The long result is a raw
	 * native pointer, not a wrapper object.
	 */
	protected static final native long ILibrary_CreateCore(long pthis, 
		ILibrary library,
		ICore.ISettings settings);
	
	protected static final native String ILibrary_GetVersion(long pthis, ILibrary library);
	
	/**
	 * Both logging calls pass their Java argument, a logger object or an int level, straight to
	 * native code and return nothing.
	 */
	protected static final native void ICore_SetLogger(long pthis, ICore core, ILogger logger);
	protected static final native void ICore_SetLogLevel(long pthis, ICore core, int level);

	/**
	 * Factory calls that return long, like this one, hand back raw addresses. Compare the result
	 * with 0 before wrapping it, as MediaLayer does for its device managers.
	 */
	protected static final native long ICore_CreateAccount(long pthis, ICore core, IAccountSettings settings);
	protected static final native int ICore_Shutdown(long pthis, ICore core);
	protected static final native long ICore_GetMediaLayer(long pthis, ICore core);
	protected static final native void ICore_EnableTelephoneEvents(long pthis, ICore core, boolean bEnable);
	
	protected static final native int IAccount_Register(long pthis, IAccount account);
	protected static final native int IAccount_UnRegister(long pthis, IAccount account);
	protected static final native int IAccount_Modify(long pthis, IAccount account, IAccountSettings settings); 
	/**
	 * The event handler, target string and video flag are passed to native code together, and the
	 * long result is the raw handle of the new call rather than a wrapper.
	 */
	protected static final native long IAccount_MakeCall(long pthis, IAccount account, ICallEventHandler handler, 
			String remoteTarget, boolean video);
	
	/**
	 * Takes two target strings plus a context string, and returns a raw long handle in the same
	 * way as MakeCall.
	 */
	protected static final native long IAccount_MakeConferenceCall(long pthis, IAccount account,  ICallEventHandler handler,
		  String target1, String target2, String context);
	protected static final native int IAccount_SendSMS(long pthis, IAccount account, String destination, String language, int contentType);
	protected static final native int IAccount_GetState(long pthis, IAccount account);
	protected static final native void IAccount_SetEventHandler(long pthis, IAccount account, IAccountEventHandler handler);
	protected static final native int IAccount_GetStatusCode(long pthis, IAccount account);
	protected static final native String IAccount_GetStatusText(long pthis, IAccount account);
	protected static final native int IAccount_GetExpiration(long pthis, IAccount account);
	protected static final native int IAccount_HandleNetworkChange(long pthis, IAccount account);
	/**
	 * Devices are passed here as raw long pointers rather than wrapper objects. The two getters
	 * below return pointers of the same kind.
	 */
	protected static final native int IAccount_SetVideoCaptureDevice(long pthis, IAccount account, long device);
	protected static final native int IAccount_SetVideoRenderDevice(long pthis, IAccount account, long device);
	protected static final native long IAccount_GetVideoCaptureDevice(long pthis, IAccount account);
	protected static final native long IAccount_GetVideoRenderDevice(long pthis, IAccount account);
	
	protected static final native int ICall_Dial(long pthis, ICall call, String destination, int media);
	protected static final native int ICall_Answer(long pthis, ICall call, boolean withVideo);

	protected static final native int IMediaLayer_EnableAEC(long pthis, IMediaLayer mediaLayer, int options);
	protected static final native int IMediaLayer_DisableAEC(long pthis, IMediaLayer mediaLayer);
	
	protected static final native int ICall_Mute(long pthis, ICall call, boolean muteIn);
	protected static final native int ICall_Accept(long pthis, ICall call);
	protected static final native boolean ICall_IsMuted(long pthis, ICall call);
	protected static final native int ICall_Hold(long pthis, ICall call);
	protected static final native int ICall_UnHold(long pthis, ICall call);
	protected static final native int ICall_Drop(long pthis, ICall call, int reason);
	protected static final native int ICall_Terminate(long pthis, ICall call, int status);
	protected static final native int ICall_BlindTransfer(long pthis, ICall call, String target);
	protected static final native int ICall_SetVideoCaptureDevice(long pthis, ICall call, long device);
	protected static final native long ICall_GetVideoCaptureDevice(long pthis, ICall call);
	protected static final native int ICall_StartVideo(long pthis, ICall call, boolean preview, boolean start);
	protected static final native int ICall_StopVideo(long pthis, ICall call, boolean preview, boolean start);
	/**
	 * Takes and returns raw long values rather than wrappers, so no ObjectFactory step happens
	 * here.
	 */
	protected static final native long ICall_StartIncomingVideo(long pthis, ICall call, long ptr);
	protected static final native int ICall_StopIncomingVideo(long pthis, ICall call);
	protected static final native long ICall_GetIncomingVideoWindow(long pthis, ICall call);
	/**
	 * Returns a raw long handle. CompleteTransfer and the conference calls below likewise take the
	 * other call as a raw long, not as an ICall wrapper.
	 */
	protected static final native long ICall_SetupTransfer(long pthis, ICall call, String target, ICallEventHandler handler);
	protected static final native int ICall_CompleteTransfer(long pthis, ICall call, long other);
	protected static final native int ICall_ProcessRedirect(long pthis, ICall call, int redirectAction);
	protected static final native int ICall_AddToConference(long pthis, ICall call, long consultCall);
	protected static final native int ICall_RemoveFromConference(long pthis, ICall call, long consultCall);
	protected static final native void ICall_SetEventHandler(long pthis, ICall call, ICallEventHandler handler);
	
	/**
	 * Quality figures come back as a plain int array built on the native side.
	 */
	protected static final native int[] ICall_GetQuality(long pthis, ICall call);
	protected static final native int ICall_GetRxPeakLevel(long pthis, ICall call);
	protected static final native int ICall_GetTxPeakLevel(long pthis, ICall call);
	
	protected static final native int ICall_GetStatusCode(long pthis, ICall call);
	protected static final native String ICall_GetStatusText(long pthis, ICall call);
	
	protected static final native String ICall_GetParticipantUuid(long pthis, ICall call);
	protected static final native String ICall_GetConferenceId(long pthis, ICall call);
	
	protected static final native int ICall_ConnectAudioInput(long pthis, ICall call);
	protected static final native int ICall_DisconnectAudioInput(long pthis, ICall call);
	protected static final native int ICall_ConnectAudioOutput(long pthis, ICall call);
	protected static final native int ICall_DisconnectAudioOutput(long pthis, ICall call);
	protected static final native boolean ICall_IsActive(long pthis, ICall call);
	protected static final native boolean ICall_IsValid(long pthis, ICall call);
	protected static final native boolean ICall_IsDropped(long pthis, ICall call);
	
	protected static final native boolean ICall_IsAudioActive(long pthis, ICall call);
	protected static final native boolean ICall_IsAudioTxActive(long pthis, ICall call);
	protected static final native boolean ICall_IsAudioRxActive(long pthis, ICall call);
	
	protected static final native boolean ICall_IsVideoActive(long pthis, ICall call);
	protected static final native boolean ICall_IsVideoTxActive(long pthis, ICall call);
	protected static final native boolean ICall_IsVideoRxActive(long pthis, ICall call);
    protected static final native boolean ICall_IsVideoConf(long pthis, ICall call);
	
	/**
	 * Returns the owning account as a raw pointer that still needs wrapping.
	 */
	protected static final native long ICall_GetAccount(long pthis, ICall call);
	
	protected static final native String ICall_GetRemoteContact(long pthis, ICall call);
	protected static final native String ICall_GetRemoteDisplayName(long pthis, ICall call);
	protected static final native String ICall_GetRemoteName(long pthis, ICall call);
	protected static final native String ICall_GetRemoteURI(long pthis, ICall call);
	protected static final native String ICall_GetLocalContact(long pthis, ICall call);
	protected static final native String ICall_GetLocalURI(long pthis, ICall call);
	protected static final native String ICall_GetCodecName(long pthis, ICall call);
	protected static final native int ICall_GetDirection(long pthis, ICall call);
	protected static final native long ICall_GetConnectDuration(long pthis, ICall call);
	protected static final native long ICall_GetTotalDuration(long pthis, ICall call);
	
	protected static final native String ICall_GetCallID(long pthis, ICall call);
	protected static final native String ICall_GetSwitchCallID(long pthis, ICall call);
	protected static final native String ICall_GetSwitchCallContext(long pthis, ICall call);
	
	protected static final native int ICall_GetState(long pthis, ICall call);

	/**
	 * Both return raw pointers to device managers. MediaLayer wraps a nonzero result in
	 * DeviceManager and returns null for 0.
	 */
	protected static final native long IMediaLayer_GetAudioDeviceManager(long pthis, IMediaLayer mediaLayer);
	protected static final native long IMediaLayer_GetVideoDeviceManager(long pthis, IMediaLayer mediaLayer);
	
	/**
	 * GetCodec takes an index while GetDevice takes a deviceId. Both return raw pointers, and the
	 * two count calls report how many entries the manager holds.
	 */
	protected static final native long IDeviceManager_GetCodec(long pthis, IDeviceManager deviceManager, int index);
	protected static final native int IDeviceManager_GetCodecCount(long pthis, IDeviceManager deviceManager);
	protected static final native long IDeviceManager_GetDevice(long pthis, IDeviceManager deviceManager, int deviceId);
	protected static final native int IDeviceManager_GetDeviceCount(long pthis, IDeviceManager deviceManager);
	protected static final native void IDeviceManager_Refresh(long pthis, IDeviceManager deviceManager);
	/**
	 * The handler object is passed to native code, which keeps it for plug-and-play notifications.
	 */
	protected static final native void IDeviceManager_SetPlugAndPlayHandler(long pthis, IDeviceManager deviceManager, IPlugAndPlayEventHandler handler);
	
	protected static final native void ICodec_Enable(long pthis, ICodec codec);
	protected static final native void ICodec_Disable(long pthis, ICodec codec);
	protected static final native String ICodec_GetDescription(long pthis, ICodec codec);
	protected static final native String ICodec_GetName(long pthis, ICodec codec);
	protected static final native int ICodec_GetType(long pthis, ICodec codec);
	protected static final native boolean ICodec_IsEnabled(long pthis, ICodec codec);
	protected static final native int ICodec_GetPriority(long pthis, ICodec codec);
	protected static final native int ICodec_SetPriority(long pthis, ICodec codec, int priority);
	/**
	 * GetParam returns its value as a long, while SetParam below takes the value as an untyped
	 * Object for the same int id.
	 */
	protected static final native long ICodec_GetParam(long pthis, ICodec codec, int id);
	protected static final native int ICodec_SetParam(long pthis, ICodec codec, int id, Object what);
	
	protected static final native String ICallInfo_GetSwitchCallID(long pthis, ICallInfo callInfo);
	protected static final native int ICallInfo_GetState(long pthis, ICallInfo callInfo);
	protected static final native int ICallInfo_GetDirection(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetCallID(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetLocalContact(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetLocalDisplayName(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetLocalName(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetLocalURI(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetRemoteContact(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetRemoteDisplayName(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetRemoteName(long pthis, ICallInfo callInfo);
	protected static final native String ICallInfo_GetRemoteURI(long pthis, ICallInfo callInfo);
	
	/**
	 * The volume level crosses as a double in both directions, while the peak level is read as an
	 * int.
	 */
	protected static final native double IAudioDevice_GetVolumeLevel(long pthis, IAudioDevice audioDevice);
	protected static final native void IAudioDevice_SetVolumeLevel(long pthis, IAudioDevice audioDevice, double level);
	protected static final native int IAudioDevice_GetPeakLevel(long pthis, IAudioDevice audioDevice);
	
	protected static final native int IDevice_GetId(long pthis, IDevice device);
	protected static final native int IDevice_GetType(long pthis, IDevice device);
	protected static final native String IDevice_GetName(long pthis, IDevice device);
	protected static final native String IDevice_GetDriverName(long pthis, IDevice device);
	protected static final native boolean IDevice_IsRemoved(long pthis, IDevice device);
	protected static final native boolean IDevice_IsDefault(long pthis, IDevice device);
	protected static final native int IDevice_SetDefault(long pthis, IDevice device);
	protected static final native boolean IDevice_IsRender(long pthis, IDevice device);
	protected static final native boolean IDevice_IsCapture(long pthis, IDevice device);
	
	/**
	 * Predefined tones are selected by an int, while DTMF digits are passed as a String.
	 */
	protected static final native int IToneGenerator_PlayTone(long pthis, IToneGenerator toneGenerator, int tone);
	protected static final native int IToneGenerator_PlayDTMF(long pthis, IToneGenerator toneGenerator, String tone);
	protected static final native int IToneGenerator_Stop(long pthis, IToneGenerator toneGenerator);
	
	/**
	 * Pause and UnPause report through a boolean, unlike Start and Stop, which return an int
	 * status code.
	 */
	protected static final native boolean IRecorder_IsStarted(long pthis, IRecorder recorder);
	protected static final native boolean IRecorder_IsPaused(long pthis, IRecorder recorder);
	protected static final native boolean IRecorder_UnPause(long pthis, IRecorder recorder);
	protected static final native boolean IRecorder_Pause(long pthis, IRecorder recorder);
	/**
	 * Takes the target file name, a maximum file size as a long and an overwrite flag.
	 */
	protected static final native int IRecorder_Start(long pthis, IRecorder recorder, String fileName, long maxFileSize, boolean overwriteFlag);
	protected static final native int IRecorder_Stop(long pthis, IRecorder recorder);
	
	protected static final native boolean IPlayer_IsStarted(long pthis, IPlayer player);
	protected static final native boolean IPlayer_IsPaused(long pthis, IPlayer player);
	/**
	 * Start plays a single uri, while StartEx takes an array of uris. Both take loop and blocking
	 * flags and an event handler that is passed to native code.
	 */
	protected static final native int IPlayer_Start(long pthis, IPlayer player, String uri, boolean loop, boolean blocking, IPlayerEventHandler handler);
	protected static final native int IPlayer_StartEx(long pthis, IPlayer player, String uri[], boolean loop, boolean blocking, IPlayerEventHandler handler);
	protected static final native int IPlayer_Stop(long pthis, IPlayer player);
	protected static final native boolean IPlayer_UnPause(long pthis, IPlayer player);
	protected static final native boolean IPlayer_Pause(long pthis, IPlayer player);
	
    /**
     * The flags value is passed to native code unchanged; the int result is a status code.
     */
    protected static final native int ICallRecordControl_Start(long pthis, ICallRecordControl recordControl, int flags);
    protected static final native int ICallRecordControl_Stop(long pthis, ICallRecordControl recordControl);
    protected static final native void ICallRecordControl_SetEventHandler(long pthis, ICallRecordControl recordControl, IRecordEventHandler handler);
	
    /**
     * Debug helper that returns a text dump produced natively. It is exposed publicly as
     * MangoSIPLibrary.PrintStackTraces.
     */
    protected static final native String PrintStackTraces();
}
