/*
 * Wraps a native SIP call, identified by a long handle held in Reference, and forwards call
 * control and state queries to MangoSIP static methods, turning nonzero return codes into
 * OperationError. The static factories build a Call with handle 0 and give its event handler to
 * the native side while placing the call, then attach the handle that comes back. Native callbacks
 * reach the inner EventHandler, which passes each event to the listeners registered for that event
 * type, posting each one onto the Android Handler stored at registration. Two local flags,
 * mDropped and mPendingHold, override the native state in getState and getStatusCode. This lets a
 * hold requested before connection show at once and be applied once onCallStateChanged finds the
 * call CONNECTED.
 */
package com.pelmebex.sip;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

class Call extends Reference implements ICall {
	/**
	 * Account this call belongs to; set by the constructors, or filled in lazily by getAccount
	 * from the native side when still null.
	 */
	private IAccount mOwner = null;
	private Direction mDirection = Direction.UNKNOWN;
	/**
	 * State passed to the previous onStateChange dispatch, so listeners receive a previous and a
	 * new state pair.
	 */
	private State mPrevState = State.UNKNOWN;
	/**
	 * Last state read from native by getRealState, returned unchanged while the handle is invalid.
	 */
	private volatile State mState = State.UNKNOWN;
	/**
	 * The cached values below keep the last value each getter read from native, so they can still
	 * be returned after the handle becomes invalid.
	 */
	private int mStatusCode = 0;
	private String mStatusText = "";
	private String mCallID = "";
	private String mSwitchCallID = "";
	private String mSwitchContextID = "";
	private String mLocalURI = "";
	private String mLocalContact = "";
	private String mRemoteURI = "";
	private String mRemoteContact = "";
	private String mRemoteName = "";
	private String mRemoteDisplayName = "";
	private long mConnectDuration = 0;
	private long mTotalDuration = 0;
	/**
	 * Set locally by drop and dropBusy, or by isDropped from native; once true, getState reports
	 * DISCONNECTED and getStatusCode reports STATUS_CODE_DISCONNECTED_BY_USER whatever native
	 * says.
	 */
	private boolean mDropped = false;
	/**
	 * Becomes true only after answer() returns without error.
	 */
	private boolean mIsAnswered = false;
	private RecordingState mRecordingState = RecordingState.NONE;
	private String mParticipantUuid = "";
	private String mConferenceId = "";
	private boolean mIsVideoConf = false;

	/**
	 * Copied from CallManager when the Call is constructed; when false, the participant and
	 * conference getters return empty values without calling native.
	 */
	private boolean supportsVideo = CallManager.supportsVideo;

	/**
	 * Queue used for the posted disconnect notification and for the deferred answer in
	 * answerWithPendingHold.
	 */
	private Handler mPendingHandler = CallManager.syncHandler;
	/**
	 * True while a hold has been requested but the call is not yet in a state where the native
	 * hold can be applied; it makes getState report HOLD.
	 */
	private boolean mPendingHold = false;

	static final int STATUS_CODE_DISCONNECTED_BY_USER = 1110;

	/**
	 * Callback object last handed to native through setEventHandler; delete sets it to null.
	 */
	private ICallEventHandler mEventHandler;

	/**
	 * Each map pairs a listener with an Android Handler created by the register method on the
	 * calling thread, so dispatch runs the listener on that thread's Looper. Registering the same
	 * listener again replaces its Handler, and the maps are only read or changed while holding the
	 * Call's monitor.
	 */
	private final Map<ICall.IStateChangeEventHandler, Handler> mStateChangeHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mDisconnectHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mProceedingHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mTryingHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mSwitchCallIDHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mAlertingHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mRingingHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mAnsweringHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mConnectingHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mConnectedHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mReplacedHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mTransferringHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mTransferredHandlers = new HashMap<>();
	private final Map<ICall.IRedirectionEventHandler, Handler> mRedirectionHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mPutOnHoldHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mResumeHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mHoldHandlers = new HashMap<>();
	private final Map<ICall.IEventHandler, Handler> mUnHoldHandlers = new HashMap<>();
	private final Map<ICall.ITransferEventHandler, Handler> mTransferHandlers = new HashMap<>();
	private final Map<ICall.IDTMFEventHandler, Handler> mDTMFHandlers = new HashMap<>();
	private final Map<ICall.IMediaEventHandler, Handler> mAudioMediaHandlers = new HashMap<>();
	private final Map<ICall.IMediaEventHandler, Handler> mVideoMediaHandlers = new HashMap<>();
	/**
	 * Created on the first dial call and reused for every later digit.
	 */
	private Handler mDialHandler = null;

	/**
	 * Creates a wrapper with no event handler; getAccount fills in the owner later from native.
	 */
	protected Call(long pthis) {
		super(pthis);
		setAccount(null);
	}

	/**
	 * Installs the default EventHandler and passes it to native for the existing handle.
	 */
	protected Call(long pthis, IAccount owner) {
		super(pthis);
		setAccount(owner);
		setEventHandler(getEventHandler());
	}

	protected Call(long pthis, IAccount owner, ICallEventHandler eventHandler) {
		super(pthis);
		setAccount(owner);
		setEventHandler(eventHandler);
	}

	/**
	 * Starts with handle 0; the factory attaches the real handle. The listener is registered
	 * before the native call exists so the first state change already reaches it.
	 */
	protected Call(IAccount account, ICall.IStateChangeEventHandler eventHandler) {
		super(0);
		setAccount(account);
		setEventHandler(getEventHandler());
		if (eventHandler != null) {
			registerStateChangeEventHandler(eventHandler);
		}
	}

	/**
	 * Stores the caller's handler; if it is null, the factory's later getEventHandler call creates
	 * the default EventHandler instead.
	 */
	protected Call(IAccount account, ICallEventHandler eventHandler) {
		super(0);
		setAccount(account);
		setEventHandler(eventHandler);
	}

	/**
	 * Normalizes the target through getAOR, which here delegates to the account, and passes this
	 * call's event handler to native. A null account or a zero handle from native both throw
	 * OperationError with code 200002, so callers never get an unattached Call.
	 */
	protected static ICall make(Account account, ICallEventHandler eventHandler, String to, boolean withVideo)
			throws OperationError {
		if (account != null) {
			Call call = new Call(account, eventHandler);
			long pthis = MangoSIP.IAccount_MakeCall(account.getPthis(), account, call.getEventHandler(),
					call.getAOR(to), withVideo);
			if (pthis != 0) {
				call.attach(pthis);
				return call;
			}
		}
		throw new OperationError(200002);
	}

	/**
	 * Same flow as the handler-based overload, but native receives the default EventHandler, which
	 * forwards events to the listener registered by the constructor.
	 */
	protected static ICall make(Account account, ICall.IStateChangeEventHandler eventHandler, String to,
			boolean withVideo) throws OperationError {
		if (account != null) {
			Call call = new Call(account, eventHandler);
			long pthis = MangoSIP.IAccount_MakeCall(account.getPthis(), account, call.getEventHandler(),
					call.getAOR(to), withVideo);
			if (pthis != 0) {
				call.attach(pthis);
				return call;
			}
		}
		throw new OperationError(200002);
	}

	/**
	 * Conference variant of make; option1 and option2 go to native unchanged, and failure throws
	 * the same OperationError code.
	 */
	protected static ICall makeConference(Account account, ICallEventHandler eventHandler, String to,
			String option1, String option2) throws OperationError {
		if (account != null) {
			Call call = new Call(account, eventHandler);
			long pthis = MangoSIP.IAccount_MakeConferenceCall(account.getPthis(), account, call.getEventHandler(),
					call.getAOR(to), option1, option2);
			if (pthis != 0) {
				call.attach(pthis);
				return call;
			}
		}
		throw new OperationError(200002);
	}

	/**
	 * Detaches the event handler from the native call before super.delete releases the handle. It
	 * synchronizes on the same monitor as registration and dispatch.
	 */
	@Override
	public synchronized void delete() {
		log(5, "#MangoJava : Call__delete: this=" + getPthis() + " #call");
		if (mEventHandler != null) {
			setEventHandler(null);
		}
		super.delete();
	}

	/**
	 * Logs every construction, since all constructors pass through here.
	 */
	private void setAccount(IAccount owner) {
		log(3, "#call created - " + this.toString());
		mOwner = owner;
	}

	/**
	 * With an owner the account builds the address. Otherwise the host is trimmed and lowercased.
	 * For example " Alice@Host " becomes "alice@host", which does not match "sip:...@...", so it
	 * becomes "sip:alice@host". "skype:bob" becomes "sip:bob@skype". "sip:bob" has no @, but since
	 * it starts with "sip:" it is returned unchanged.
	 */
	protected final String getAOR(String host) {
		if (mOwner != null) {
			return mOwner.getAOR(host);
		}
		String aor = host.trim().toLowerCase();
		if (!aor.matches("sip:(.*)@(.*)")) {
			if (aor.startsWith("skype:")) {
				aor = aor.replace("skype:", "sip:") + "@skype";
			} else if (!aor.startsWith("sip:")) {
				aor = "sip:" + aor;
			}
		}
		return aor;
	}

	/**
	 * Lazily creates the default EventHandler, so the factories always have a non-null handler to
	 * give to native.
	 */
	private ICallEventHandler getEventHandler() {
		if (mEventHandler == null) {
			mEventHandler = new EventHandler();
		}
		return mEventHandler;
	}

	/**
	 * Stores the handler and passes it to native together with the current handle, which is still
	 * 0 when called from the handle-less constructors.
	 */
	@Override
	public void setEventHandler(ICallEventHandler value) {
		mEventHandler = value;
		MangoSIP.ICall_SetEventHandler(getPthis(), this, value);
	}

	/**
	 * Applies a deferred hold once the native state is CONNECTED. The flag is cleared before
	 * hold() so getState returns the real state and a failed hold is not retried; a failure is
	 * only logged.
	 */
	void onCallStateChanged() {
		if (getRealState() == ICall.State.CONNECTED && mPendingHold) {
			mPendingHold = false;
			try {
				hold();
			} catch (OperationError e) {
				log(1, "#call failed to apply hold " + e.toString());
			}
		}
	}

	/**
	 * Marks the call dropped first, so the drop() inside the runnable skips its own notification.
	 * The runnable then drops with status 486 and fires onDisconnect once, directly.
	 */
	void dropBusy() {
		mDropped = true;
		mPendingHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					drop(486);
					mEventHandler.onDisconnect(getPthis());
					log(1, "CallManager: busy due to telephony offhook");
				} catch (OperationError e) {
					log(1, "CallManager: #busy-drop failed - " + e.getMessage());
				}
			}
		});
	}

	/**
	 * The first call marks the call dropped and posts exactly one onDisconnect; later calls skip
	 * the notification but still reach the native drop. The notification is queued before the
	 * native result is known, so it is still delivered when native returns a nonzero code and this
	 * method throws.
	 */
	@Override
	public void drop(int statusCode) throws OperationError {
		if (!mDropped) {
			mDropped = true;
			mPendingHandler.post(new Runnable() {
				@Override
				public void run() {
					// The handler is read when the runnable runs, so a delete in between (which
					// nulls it) suppresses the callback.
					ICallEventHandler handler = mEventHandler;
					if (handler != null)
						handler.onDisconnect(getPthis());
				}
			});
		}
		int rc = MangoSIP.ICall_Drop(getPthis(), this, statusCode);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void terminate(int statusCode) throws OperationError {
		int rc = MangoSIP.ICall_Terminate(getPthis(), this, statusCode);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void accept() throws OperationError {
		int rc = MangoSIP.ICall_Accept(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * mIsAnswered is set only after native reports success, so a thrown OperationError leaves it
	 * false.
	 */
	@Override
	public void answer(boolean withVideo) throws OperationError {
		int rc = MangoSIP.ICall_Answer(getPthis(), this, withVideo);
		if (rc != 0)
			throw new OperationError(rc);
		mIsAnswered = true;
	}

	/**
	 * Uses the native state, ignoring the pending-hold override. Connected-like states go straight
	 * to the native hold. DISCONNECTED and HOLD only clear any pending hold. Every other state,
	 * such as RINGING or PROCEEDING, becomes a pending hold.
	 */
	@Override
	public void hold() throws OperationError {
		boolean ok = false;
		switch (getRealState()) {
		case CONNECTED:
		case ONHOLD:
		case REPLACED:
		case TRANSFERRING:
		case TRANSFERRED:
		case REDIRECTION:
			ok = true;
			break;
		case DISCONNECTED:
		case HOLD:
			mPendingHold = false;
			return;
		default:
			break;
		}
		if (!ok) {
			this.answerWithPendingHold();
			return;
		}
		int rc = MangoSIP.ICall_Hold(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	// Marks the call as held before it is connected; a ringing call is answered
	// and the real hold is applied once it reaches CONNECTED.
	private void answerWithPendingHold() {
		// Repeated requests return here, so listeners are notified once and at most one answer is
		// posted.
		if (mPendingHold)
			return;
		mPendingHold = true;
		// The flag is set before notifying, so listeners calling getState, including
		// EventHandler.onStateChange, already see HOLD.
		if (mEventHandler != null && isRefValid()) {
			mEventHandler.onPutOnHold(getPthis());
			mEventHandler.onStateChange(getPthis());
		}
		// Only a ringing call is answered automatically; in other pre-connect states the hold just
		// waits until onCallStateChanged sees CONNECTED.
		if (getRealState() == ICall.State.RINGING) {
			mPendingHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						answer(false);
					} catch (OperationError e) {
						// When answering fails, the pending hold is dropped and a state change is
						// re-fired so listeners move from HOLD back to the real state.
						mPendingHold = false;
						log(1, "#call failed to answer with pending hold " + e.toString());
						if (mEventHandler != null && isRefValid()) {
							mEventHandler.onStateChange(getPthis());
						}
					}
				}
			});
		}
	}

	/**
	 * Mirror of hold. In connected-like states there is nothing to undo and it returns.
	 * DISCONNECTED and HOLD reach the native unhold. Any other state means only a pending hold
	 * exists: it is cleared and the event matching the current state is re-fired, so listeners
	 * leave the HOLD they were shown.
	 */
	@Override
	public void unHold() throws OperationError {
		boolean ok = false;
		switch (getRealState()) {
		case CONNECTED:
		case ONHOLD:
		case REPLACED:
		case TRANSFERRING:
		case TRANSFERRED:
		case REDIRECTION:
			return;
		case DISCONNECTED:
		case HOLD:
			ok = true;
			break;
		default:
			break;
		}
		if (!ok) {
			mPendingHold = false;
			if (mEventHandler != null && isRefValid()) {
				switch (getRealState()) {
				case PROCEEDING:
					mEventHandler.onProceeding(getPthis());
					break;
				case ALERTING:
					mEventHandler.onAlerting(getPthis());
					break;
				case CONNECTING:
					mEventHandler.onConnecting(getPthis());
					break;
				case RINGING:
					mEventHandler.onRinging(getPthis());
					break;
				case ANSWERING:
					mEventHandler.onAnswering(getPthis());
					break;
				default:
					break;
				}
			}
			return;
		}
		int rc = MangoSIP.ICall_UnHold(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * The enum ordinal is sent to native, so RedirectionCode's declaration order must match the
	 * native numbering.
	 */
	@Override
	public void processRedirect(RedirectionCode rc) throws OperationError {
		int cc = MangoSIP.ICall_ProcessRedirect(getPthis(), this, rc.ordinal());
		if (cc != 0)
			throw new OperationError(cc);
	}

	@Override
	public void blindTransfer(String to) throws OperationError {
		int rc = MangoSIP.ICall_BlindTransfer(getPthis(), this, this.getAOR(to));
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * Requires a valid handle, then creates the second call on the same account with its handle
	 * attached only if native returns nonzero; with a null eventHandler the default EventHandler
	 * is used.
	 */
	@Override
	public ICall setupTransfer(String to, ICallEventHandler eventHandler) throws OperationError {
		if (!isRefValid())
			throw new OperationError(200008);
		Call call = new Call(getAccount(), eventHandler);
		long pthis = MangoSIP.ICall_SetupTransfer(getPthis(), this, this.getAOR(to), call.getEventHandler());
		if (pthis == 0) {
			throw new OperationError(200002);
		}
		call.attach(pthis);
		return call;
	}

	/**
	 * Any Reference supplies its handle; null or a non-Reference ICall sends 0 to native.
	 */
	@Override
	public void completeTransfer(ICall cl) throws OperationError {
		long replaceId = 0;
		if (cl instanceof Reference) {
			replaceId = ((Reference) cl).getPthis();
		}
		int rc = MangoSIP.ICall_CompleteTransfer(getPthis(), this, replaceId);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * Each character is sent as its own one-digit string with the mode's ordinal. Every digit is
	 * scheduled 200 ms after this call, so all run in string order about 200 ms later. The native
	 * result is not checked, so failed digits raise nothing. The first call must come from a
	 * thread with a Looper, because Handler() binds to it.
	 */
	@Override
	public void dial(String digits, final DialMode mode) throws OperationError {
		if (!this.isRefValid())
			throw new OperationError(200008);
		if (mDialHandler == null) {
			mDialHandler = new Handler();
		}
		for (final char digit : digits.toCharArray()) {
			mDialHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MangoSIP.ICall_Dial(getPthis(), Call.this, "" + digit, mode.ordinal());
				}
			}, 200);
		}
	}

	@Override
	public void mute(boolean bOn) throws OperationError {
		int rc = MangoSIP.ICall_Mute(getPthis(), this, bOn);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * The four audio connect and disconnect methods are direct forwards that throw OperationError
	 * with the native code when it is nonzero.
	 */
	@Override
	public void connectAudioInput() throws OperationError {
		int rc = MangoSIP.ICall_ConnectAudioInput(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void connectAudioOutput() throws OperationError {
		int rc = MangoSIP.ICall_ConnectAudioOutput(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void disconnectAudioInput() throws OperationError {
		int rc = MangoSIP.ICall_DisconnectAudioInput(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void disconnectAudioOutput() throws OperationError {
		int rc = MangoSIP.ICall_DisconnectAudioOutput(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * bCam and bScreen select which video sources start or stop, and are passed to native as
	 * given; stopVideo uses the same pair.
	 */
	@Override
	public void startVideo(boolean bCam, boolean bScreen) throws OperationError {
		int rc = MangoSIP.ICall_StartVideo(getPthis(), this, bCam, bScreen);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void stopVideo(boolean bCam, boolean bScreen) throws OperationError {
		int rc = MangoSIP.ICall_StopVideo(getPthis(), this, bCam, bScreen);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * Returns silently when already RECORDING or when the queried control interface is absent.
	 * Otherwise it reports STARTING to the event handler before starting. The control is deleted
	 * in the finally block even if start throws, which leaves the state at STARTING. Nothing here
	 * sets RECORDING; only setRecordingState changes the state further.
	 */
	@Override
	public void startRecording() throws OperationError {
		if (mRecordingState == RecordingState.RECORDING) {
			return;
		}
		ICallRecordControl control = (ICallRecordControl) this
				.queryInterface("{E1070E57-69B7-4813-B34F-B835979099C1}");
		if (control == null) {
			return;
		}
		try {
			mRecordingState = RecordingState.STARTING;
			if (mEventHandler != null && this.isRefValid()) {
				mEventHandler.onRecordingStateChange(getPthis(), mRecordingState);
			}
			control.start();
		} finally {
			control.delete();
		}
	}

	/**
	 * Only a Call supplies its handle here; any other ICall, or null, sends 0. completeTransfer
	 * instead accepts any Reference.
	 */
	@Override
	public void addToConference(ICall cl) throws OperationError {
		long callId = 0;
		if (cl instanceof Call) {
			callId = ((Call) cl).getPthis();
		}
		int rc = MangoSIP.ICall_AddToConference(getPthis(), this, callId);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public void removeFromConference(ICall cl) throws OperationError {
		long callId = 0;
		if (cl instanceof Call) {
			callId = ((Call) cl).getPthis();
		}
		int rc = MangoSIP.ICall_RemoveFromConference(getPthis(), this, callId);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * When no owner is known, asks native for the account handle and wraps it once in a new
	 * Account; a zero handle leaves the result null.
	 */
	@Override
	public IAccount getAccount() {
		if (mOwner == null) {
			long account = MangoSIP.ICall_GetAccount(getPthis(), this);
			if (account != 0) {
				mOwner = new Account(account);
			}
		}
		return mOwner;
	}

	/**
	 * Accepts native values strictly above UNKNOWN's ordinal up to OUTBOUND's, so any other value
	 * maps to UNKNOWN. With an invalid handle the last cached direction is returned.
	 */
	@Override
	public Direction getDirection() {
		if (this.isRefValid()) {
			int direction = MangoSIP.ICall_GetDirection(getPthis(), this);
			if (direction > Direction.UNKNOWN.ordinal()
					&& direction <= Direction.OUTBOUND.ordinal()) {
				mDirection = Direction.values()[direction];
			} else {
				mDirection = Direction.UNKNOWN;
			}
		}
		return mDirection;
	}

	/**
	 * Precedence is dropped, then pending hold, then native state. A dropped call with a pending
	 * hold therefore reports DISCONNECTED.
	 */
	@Override
	public ICall.State getState() {
		if (mDropped) {
			return State.DISCONNECTED;
		}
		if (mPendingHold) {
			return State.HOLD;
		}
		return this.getRealState();
	}

	/**
	 * Native values are trusted only strictly above UNKNOWN's ordinal up to TRYING's. This relies
	 * on TRYING being the last native state in the enum's declaration order; anything outside maps
	 * to UNKNOWN.
	 */
	private State getRealState() {
		if (this.isRefValid()) {
			int state = MangoSIP.ICall_GetState(getPthis(), this);
			if (state > ICall.State.UNKNOWN.ordinal()
					&& state <= ICall.State.TRYING.ordinal()) {
				mState = ICall.State.values()[state];
			} else {
				mState = ICall.State.UNKNOWN;
			}
		}
		return mState;
	}

	/**
	 * A locally dropped call always reports STATUS_CODE_DISCONNECTED_BY_USER, without asking
	 * native.
	 */
	@Override
	public int getStatusCode() {
		if (mDropped) {
			return STATUS_CODE_DISCONNECTED_BY_USER;
		}
		if (this.isRefValid()) {
			mStatusCode = MangoSIP.ICall_GetStatusCode(getPthis(), this);
		}
		return mStatusCode;
	}

	/**
	 * Like the string and duration getters that follow, it refreshes the cache while the handle is
	 * valid and otherwise returns the last value read, initially empty or zero.
	 */
	@Override
	public String getStatusText() {
		if (this.isRefValid()) {
			mStatusText = MangoSIP.ICall_GetStatusText(getPthis(), this);
		}
		return mStatusText;
	}

	@Override
	public String getCallID() {
		if (this.isRefValid()) {
			mCallID = MangoSIP.ICall_GetCallID(getPthis(), this);
		}
		return mCallID;
	}

	@Override
	public String getSwitchCallID() {
		if (this.isRefValid()) {
			mSwitchCallID = MangoSIP.ICall_GetSwitchCallID(getPthis(), this);
		}
		return mSwitchCallID;
	}

	@Override
	public String getSwitchCallContext() {
		if (this.isRefValid()) {
			mSwitchContextID = MangoSIP.ICall_GetSwitchCallContext(getPthis(),
					this);
		}
		return mSwitchContextID;
	}

	@Override
	public String getLocalURI() {
		if (this.isRefValid()) {
			mLocalURI = MangoSIP.ICall_GetLocalURI(getPthis(), this);
		}
		return mLocalURI;
	}

	@Override
	public String getLocalContact() {
		if (this.isRefValid()) {
			mLocalContact = MangoSIP.ICall_GetLocalContact(getPthis(), this);
		}
		return mLocalContact;
	}

	@Override
	public String getRemoteURI() {
		if (this.isRefValid()) {
			mRemoteURI = MangoSIP.ICall_GetRemoteURI(getPthis(), this);
		}
		return mRemoteURI;
	}

	@Override
	public String getRemoteContact() {
		if (this.isRefValid()) {
			mRemoteContact = MangoSIP.ICall_GetRemoteContact(getPthis(), this);
		}
		return mRemoteContact;
	}

	@Override
	public String getRemoteName() {
		if (this.isRefValid()) {
			mRemoteName = MangoSIP.ICall_GetRemoteName(getPthis(), this);
		}
		return mRemoteName;
	}

	@Override
	public String getRemoteDisplayName() {
		if (this.isRefValid()) {
			mRemoteDisplayName = MangoSIP.ICall_GetRemoteDisplayName(getPthis(),
					this);
		}
		return mRemoteDisplayName;
	}

	@Override
	public long getConnectDuration() {
		if (this.isRefValid()) {
			mConnectDuration = MangoSIP.ICall_GetConnectDuration(getPthis(),
					this);
		}
		return mConnectDuration;
	}

	@Override
	public long getTotalDuration() {
		if (this.isRefValid()) {
			mTotalDuration = MangoSIP.ICall_GetTotalDuration(getPthis(), this);
		}
		return mTotalDuration;
	}

	/**
	 * Unlike the cached getters, the peak levels and the boolean activity checks below go to
	 * native without an isRefValid check.
	 */
	@Override
	public int getRxPeakLevel() {
		return MangoSIP.ICall_GetRxPeakLevel(getPthis(), this);
	}

	@Override
	public int getTxPeakLevel() {
		return MangoSIP.ICall_GetTxPeakLevel(getPthis(), this);
	}

	/**
	 * Purely local: changed by startRecording and setRecordingState, never read from native.
	 */
	@Override
	public RecordingState getRecordingState() {
		return mRecordingState;
	}

	@Override
	public void setRecordingState(RecordingState value) {
		mRecordingState = value;
	}

	@Override
	public boolean isValid() {
		return MangoSIP.ICall_IsValid(getPthis(), this);
	}

	@Override
	public boolean isActive() {
		return MangoSIP.ICall_IsActive(getPthis(), this);
	}

	@Override
	public boolean isAudioActive() {
		return MangoSIP.ICall_IsAudioActive(getPthis(), this);
	}

	@Override
	public boolean isAudioRxActive() {
		return MangoSIP.ICall_IsAudioRxActive(getPthis(), this);
	}

	@Override
	public boolean isAudioTxActive() {
		return MangoSIP.ICall_IsAudioTxActive(getPthis(), this);
	}

	@Override
	public boolean isVideoActive() {
		return MangoSIP.ICall_IsVideoActive(getPthis(), this);
	}

	@Override
	public boolean isVideoRxActive() {
		return MangoSIP.ICall_IsVideoRxActive(getPthis(), this);
	}

	@Override
	public boolean isVideoTxActive() {
		return MangoSIP.ICall_IsVideoTxActive(getPthis(), this);
	}

	@Override
	public boolean isMuted() {
		return MangoSIP.ICall_IsMuted(getPthis(), this);
	}

	/**
	 * Once true, the flag is never re-queried. A native true also changes what getState and
	 * getStatusCode report.
	 */
	@Override
	public boolean isDropped() {
		if (!mDropped) {
			if (this.isRefValid()) {
				mDropped = MangoSIP.ICall_IsDropped(getPthis(), this);
			}
		}
		return mDropped;
	}

	@Override
	public boolean isAnswered() {
		return mIsAnswered;
	}

	/**
	 * Returns a new wrapper on every call, or null when native has no device.
	 */
	@Override
	public IVideoCaptureDevice getVideoCaptureDevice() {
		long obj = MangoSIP.ICall_GetVideoCaptureDevice(getPthis(), this);
		return obj != 0 ? new VideoCaptureDevice(obj) : null;
	}

	/**
	 * A null device, or one that is not a Reference, sends handle 0 to native.
	 */
	@Override
	public void setVideoCaptureDevice(IVideoCaptureDevice device) throws OperationError {
		int rc;
		long pthisId = 0;
		if (device instanceof Reference)
			pthisId = ((Reference) device).getPthis();
		rc = MangoSIP.ICall_SetVideoCaptureDevice(getPthis(), this, pthisId);
		if (rc != 0)
			throw new OperationError(rc);
	}

	@Override
	public IWindow getIncomingVideoWindow() {
		long obj = MangoSIP.ICall_GetIncomingVideoWindow(getPthis(), this);
		return obj != 0 ? new Window(obj) : null;
	}

	/**
	 * A zero handle from native yields null rather than an exception; only an invalid call handle
	 * throws.
	 */
	@Override
	public IWindow startIncomingVideo(IVideoRenderDevice renderDevice) throws OperationError {
		if (!isRefValid())
			throw new OperationError(200008);
		long renderDeviceId = 0;
		if (renderDevice instanceof Reference)
			renderDeviceId = ((Reference) renderDevice).getPthis();

		long pthisId = MangoSIP.ICall_StartIncomingVideo(getPthis(), this, renderDeviceId);
		if (pthisId != 0)
			return new Window(pthisId);
		return null;
	}

	@Override
	public void stopIncomingVideo() throws OperationError {
		int rc = MangoSIP.ICall_StopIncomingVideo(getPthis(), this);
		if (rc != 0)
			throw new OperationError(rc);
	}

	/**
	 * Without video support it returns an empty string and leaves the cache untouched; the two
	 * getters after it follow the same rule.
	 */
	@Override
	public String getParticipantUuid() {
		if (!supportsVideo) {
			return "";
		}
		if (this.isRefValid()) {
			mParticipantUuid = MangoSIP.ICall_GetParticipantUuid(getPthis(), this);
		}
		return mParticipantUuid;
	}

	@Override
	public String getConferenceId() {
		if (!supportsVideo) {
			return "";
		}
		if (this.isRefValid()) {
			mConferenceId = MangoSIP.ICall_GetConferenceId(getPthis(), this);
		}
		return mConferenceId;
	}

	@Override
	public boolean isVideoConf() {
		if (!supportsVideo) {
			return false;
		}
		if (this.isRefValid()) {
			mIsVideoConf = MangoSIP.ICall_IsVideoConf(getPthis(), this);
		}
		return mIsVideoConf;
	}

	/**
	 * Any Throwable from the native call is logged and turned into null, the same result as an
	 * invalid handle. getCodecName follows the same pattern.
	 */
	@Override
	public int[] getQuality() {
		try {
			if (this.isRefValid()) {
				return MangoSIP.ICall_GetQuality(getPthis(), this);
			}
		} catch (Throwable e) {
			log(1, "#getQuality " + e.toString());
		}
		return null;
	}

	@Override
	public String getCodecName() {
		try {
			if (this.isRefValid()) {
				return MangoSIP.ICall_GetCodecName(getPthis(), this);
			}
		} catch (Throwable e) {
			log(1, "#getCodecName " + e.toString());
		}
		return null;
	}

	/**
	 * Removes the listener and clears every runnable still queued on its own Handler, so
	 * already-posted events for that listener are discarded.
	 */
	private void removeHandler(Map<?, Handler> handlers, Object key) {
		Handler handler = handlers.remove(key);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Registration and the dispatch loops lock the same Call monitor, so a map is never changed
	 * while an event is iterating over it.
	 */
	@Override
	public synchronized void registerStateChangeEventHandler(
			ICall.IStateChangeEventHandler l) {
		this.mStateChangeHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterStateChangeEventHandler(
			ICall.IStateChangeEventHandler l) {
		removeHandler(mStateChangeHandlers, l);
	}

	@Override
	public synchronized void registerDisconnectEventHandler(
			ICall.IEventHandler l) {
		this.mDisconnectHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterDisconnectEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mDisconnectHandlers, l);
	}

	@Override
	public synchronized void registerProceedingEventHandler(
			ICall.IEventHandler l) {
		this.mProceedingHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterProceedingEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mProceedingHandlers, l);
	}

	@Override
	public synchronized void registerSwitchCallIDEventHandler(
			ICall.IEventHandler l) {
		this.mSwitchCallIDHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterSwitchCallIDEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mSwitchCallIDHandlers, l);
	}

	@Override
	public synchronized void registerAlertingEventHandler(ICall.IEventHandler l) {
		this.mAlertingHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterAlertingEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mAlertingHandlers, l);
	}

	@Override
	public synchronized void registerRingingEventHandler(ICall.IEventHandler l) {
		this.mRingingHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterRingingEventHandler(ICall.IEventHandler l) {
		removeHandler(mRingingHandlers, l);
	}

	@Override
	public synchronized void registerAnsweringEventHandler(
			ICall.IEventHandler l) {
		this.mAnsweringHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterAnsweringEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mAnsweringHandlers, l);
	}

	@Override
	public synchronized void registerConnectingEventHandler(
			ICall.IEventHandler l) {
		this.mConnectingHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterConnectingEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mConnectingHandlers, l);
	}

	@Override
	public synchronized void registerConnectedEventHandler(ICall.IEventHandler l) {
		this.mConnectedHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterConnectedEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mConnectedHandlers, l);
	}

	@Override
	public synchronized void registerReplacedEventHandler(ICall.IEventHandler l) {
		this.mReplacedHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterReplacedEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mReplacedHandlers, l);
	}

	@Override
	public synchronized void registerTransferringEventHandler(
			ICall.IEventHandler l) {
		this.mTransferringHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterTransferringEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mTransferringHandlers, l);
	}

	@Override
	public synchronized void registerTransferredEventHandler(
			ICall.IEventHandler l) {
		this.mTransferredHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterTransferredEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mTransferredHandlers, l);
	}

	@Override
	public synchronized void registerRedirectionEventHandler(
			ICall.IRedirectionEventHandler l) {
		this.mRedirectionHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterRedirectionEventHandler(
			ICall.IRedirectionEventHandler l) {
		removeHandler(mRedirectionHandlers, l);
	}

	@Override
	public synchronized void registerPutOnHoldEventHandler(ICall.IEventHandler l) {
		this.mPutOnHoldHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterPutOnHoldEventHandler(
			ICall.IEventHandler l) {
		removeHandler(mPutOnHoldHandlers, l);
	}

	@Override
	public synchronized void registerResumeEventHandler(ICall.IEventHandler l) {
		this.mResumeHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterResumeEventHandler(ICall.IEventHandler l) {
		removeHandler(mResumeHandlers, l);
	}

	@Override
	public synchronized void registerHoldEventHandler(ICall.IEventHandler l) {
		this.mHoldHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterHoldEventHandler(ICall.IEventHandler l) {
		removeHandler(mHoldHandlers, l);
	}

	@Override
	public synchronized void registerUnHoldEventHandler(ICall.IEventHandler l) {
		this.mUnHoldHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterUnHoldEventHandler(ICall.IEventHandler l) {
		removeHandler(mUnHoldHandlers, l);
	}

	@Override
	public synchronized void registerTransferEventHandler(
			ICall.ITransferEventHandler l) {
		this.mTransferHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterTransferEventHandler(
			ICall.ITransferEventHandler l) {
		removeHandler(mTransferHandlers, l);
	}

	@Override
	public synchronized void registerDTMFEventHandler(ICall.IDTMFEventHandler l) {
		this.mDTMFHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterDTMFEventHandler(
			ICall.IDTMFEventHandler l) {
		removeHandler(mDTMFHandlers, l);
	}

	@Override
	public synchronized void registerAudioMediaEventHandler(
			ICall.IMediaEventHandler l) {
		this.mAudioMediaHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterAudioMediaEventHandler(
			ICall.IMediaEventHandler l) {
		removeHandler(mAudioMediaHandlers, l);
	}

	@Override
	public synchronized void registerVideoMediaEventHandler(
			ICall.IMediaEventHandler l) {
		this.mVideoMediaHandlers.put(l, new Handler());
	}

	@Override
	public synchronized void unregisterVideoMediaEventHandler(
			ICall.IMediaEventHandler l) {
		removeHandler(mVideoMediaHandlers, l);
	}

	private void log(int type, String text) {
		CallManager.log(type, "mangosip.Call", text);
	}

	/**
	 * Default native callback. Each method runs under this object's monitor, then takes the Call's
	 * monitor while posting to the listeners, so the lock order is EventHandler first, then Call.
	 */
	private class EventHandler implements ICallEventHandler {
		/**
		 * Bound to the thread that constructs the EventHandler; only onProceeding uses it.
		 */
		private Handler mHandler = new Handler();

		/**
		 * Posts onEvent for each listener onto that listener's Handler. Only the posting happens
		 * under the Call lock; the listeners run later without it.
		 */
		private void runHandler(Map<ICall.IEventHandler, Handler> handlers) {
			synchronized (Call.this) {
				for (Map.Entry<ICall.IEventHandler, Handler> entry : handlers
						.entrySet()) {
					final ICall.IEventHandler h = entry.getKey();
					Handler handler = entry.getValue();
					handler.post(new Runnable() {
						@Override
						public void run() {
							h.onEvent(getCall());
						}
					});
				}
			}
		}

		/**
		 * Same fan-out as runHandler for media listeners, passing on the receive and transmit
		 * flags.
		 */
		private void runMediaHandler(
				Map<ICall.IMediaEventHandler, Handler> handlers, boolean bRx,
				boolean bTx) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.IMediaEventHandler, Handler> entry : handlers
					.entrySet()) {
				final ICall.IMediaEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onActivate(getCall(), bRx, bTx);
					}
				});
			}
			}
		}

		/**
		 * Attaches the handle native reports, then reads the state through getState so the dropped
		 * and pending-hold overrides are visible. For example, after a pending hold on a ringing
		 * call, listeners receive RINGING as previous and HOLD as new. mPrevState is updated
		 * before posting so the next event pairs correctly.
		 */
		@Override
		public synchronized void onStateChange(long pthis) {
			getCall().attach(pthis);
			final State state = getCall().getState();
			final State prev = mPrevState;
			mPrevState = state;
			synchronized (Call.this) {
			for (Map.Entry<ICall.IStateChangeEventHandler, Handler> entry : mStateChangeHandlers.entrySet()) {
				final ICall.IStateChangeEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onChange(getCall(), prev, state);
					}
				});
			}
			}
		}

		final Call getCall() {
			return Call.this;
		}

		/**
		 * Reached both from native and from the runnables posted by drop and dropBusy.
		 */
		@Override
		public synchronized void onDisconnect(long pthis) {
			runHandler(mDisconnectHandlers);
		}

		/**
		 * Adds one extra hop through mHandler before the per-listener posts, so proceeding
		 * listeners run after two queued steps.
		 */
		@Override
		public synchronized void onProceeding(long pthis) {
			Call.this.attach(pthis);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					runHandler(Call.this.mProceedingHandlers);
				}
			});
		}

		@Override
		public synchronized void onTrying(long pthis) {
			runHandler(mTryingHandlers);
		}

		@Override
		public synchronized void onAlerting(long pthis) {
			runHandler(mAlertingHandlers);
		}

		@Override
		public synchronized void onRinging(long pthis) {
			runHandler(mRingingHandlers);
		}

		@Override
		public synchronized void onAnswering(long pthis) {
			runHandler(mAnsweringHandlers);
		}

		@Override
		public synchronized void onConnecting(long pthis) {
			runHandler(mConnectingHandlers);
		}

		@Override
		public void onConnect(long pthis) {
			runHandler(mConnectedHandlers);
		}

		@Override
		public synchronized void onReplaced(long pthis) {
			runHandler(mReplacedHandlers);
		}

		@Override
		public synchronized void onTransferring(long pthis) {
			runHandler(mTransferringHandlers);
		}

		@Override
		public synchronized void onTransferred(long pthis) {
			runHandler(mTransferredHandlers);
		}

		/**
		 * Listeners run asynchronously, so native gets PENDING right away; a decision can only
		 * come later, for example through processRedirect.
		 */
		@Override
		public synchronized int onRedirection(long pthis, final String uri) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.IRedirectionEventHandler, Handler> entry : mRedirectionHandlers
					.entrySet()) {
				final ICall.IRedirectionEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onRedirection(getCall(), uri);
					}
				});
			}
			}
			return RedirectionCode.PENDING.ordinal();
		}

		@Override
		public synchronized void onPutOnHold(long pthis) {
			runHandler(mPutOnHoldHandlers);
		}

		@Override
		public synchronized void onResume(long pthis) {
			runHandler(mResumeHandlers);
		}

		@Override
		public synchronized void onHold(long pthis) {
			runHandler(mHoldHandlers);
		}

		@Override
		public synchronized void onUnHold(long pthis) {
			runHandler(mUnHoldHandlers);
		}

		/**
		 * Accepted, unavailable, complete and fail all go to the same listener map, each calling a
		 * different method on the listener.
		 */
		@Override
		public synchronized void onTransferAccepted(long pthis) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.ITransferEventHandler, Handler> entry : mTransferHandlers
					.entrySet()) {
				final ICall.ITransferEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onAccepted(getCall());
					}
				});
			}
			}
		}

		@Override
		public synchronized void onTransferUnavailable(long pthis) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.ITransferEventHandler, Handler> entry : mTransferHandlers
					.entrySet()) {
				final ICall.ITransferEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onUnavailable(getCall());
					}
				});
			}
			}
		}

		@Override
		public synchronized void onTransferComplete(long pthis) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.ITransferEventHandler, Handler> entry : mTransferHandlers
					.entrySet()) {
				final ICall.ITransferEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onComplete(getCall());
					}
				});
			}
			}
		}

		@Override
		public synchronized void onTransferFail(long pthis) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.ITransferEventHandler, Handler> entry : mTransferHandlers
					.entrySet()) {
				final ICall.ITransferEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onFail(getCall());
					}
				});
			}
			}
		}

		@Override
		public synchronized void onAudioActive(long pthis, boolean bRx,
				boolean bTx) {
			runMediaHandler(mAudioMediaHandlers, bRx, bTx);
		}

		@Override
		public synchronized void onVideoActive(long pthis, boolean bRx,
				boolean bTx) {
			runMediaHandler(mVideoMediaHandlers, bRx, bTx);
		}

		@Override
		public synchronized void onDtmfDigit(long pthis, final int digit) {
			synchronized (Call.this) {
			for (Map.Entry<ICall.IDTMFEventHandler, Handler> entry : mDTMFHandlers
					.entrySet()) {
				final ICall.IDTMFEventHandler h = entry.getKey();
				Handler handler = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						h.onDigit(getCall(), digit);
					}
				});
			}
			}
		}

		/**
		 * The passed value is not used; the getter refreshes the cached switch call ID from native
		 * before listeners are notified. onContextID reuses the same listener map.
		 */
		@Override
		public synchronized void onSwitchCallID(long pthis, String switchCallID) {
			getCall().getSwitchCallID();
			runHandler(mSwitchCallIDHandlers);
		}

		@Override
		public synchronized void onContextID(long pthis, String contextID) {
			getCall().getSwitchCallContext();
			runHandler(mSwitchCallIDHandlers);
		}

		/**
		 * Only refreshes the cached participant UUID; no listeners are notified.
		 */
		@Override
		public synchronized void onParticipantUuid(long pthis, String uuid) {
			getCall().getParticipantUuid();
		}

		@Override
		public void onRecordingStateChange(long pthis, RecordingState state) {
		}
	}
}
