/*
 * Wraps an account object addressed by a long reference and forwards settings, registration,
 * calls, video devices and SMS to static MangoSIP calls. All settings live in one AccountSettings
 * instance. The reference is created from the Core with those settings the first time modify or
 * register runs. Most other operations fail or return a default while it is invalid. Incoming
 * events reach the inner EventHandler, which fans each one out to every listener registered for
 * that event kind by posting a task to the Android Handler stored with that listener. The listener
 * maps are guarded by the Account monitor during both registration and dispatch.
 */
package com.pelmebex.sip;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/* internal */ class Account extends Reference implements IAccount {

	/**
	 * Each method is synchronized on this handler object, then takes the Account lock only while
	 * walking a map. The listeners themselves run later on their own Handler threads, outside both
	 * locks.
	 */
	private class EventHandler implements IAccountEventHandler {
		@Override
		public synchronized void onRegStateChanged(long pthis) {
			// Binds this Account to the reference passed with the event before getState reads it,
			// so the state is queried on the object that raised the event.
			attach(pthis);
			final IAccount.State prevState = mPrevState;
			final IAccount.State nextState = getState();

			// mPrevState is updated before any post, so every listener gets the same pair. A
			// listener is notified even when the previous and next states are equal.
			mPrevState = nextState;

			Handler threadPool;
			synchronized (Account.this) {
			for (Entry<IAccount.IRegistrationStateHandler, Handler> e : mRegStateHandlers
					.entrySet()) {
				final IAccount.IRegistrationStateHandler h = e.getKey();
				threadPool = e.getValue();

				threadPool.post(new Runnable() {
					public void run() {
						h.onChange(Account.this, prevState, nextState);
					}
				});
			}
			}
		}

		@Override
		public synchronized void onIncomingCall(long pthis, long pcall) {
			// A zero call reference is dropped with no Call created.
			if (pcall != 0) {
				Handler threadPool;

				Call call = new Call(pcall, Account.this);
				call.addRef();

				// Set when at least one post is accepted. Handler.post returns false when its
				// looper is exiting.
				boolean called = false;

				final Call call2 = call;
				synchronized (Account.this) {
				for (Entry<IAccount.IIncomingCallHandler, Handler> e : mIncomingHandlers
						.entrySet()) {
					final IAccount.IIncomingCallHandler h = e.getKey();
					threadPool = e.getValue();

					if (threadPool.post(new Runnable() {
						@Override
						public void run() {
							h.onCall(Account.this, call2);
						}
					}))
						called = true;
				}
				}

				// No queued task holds call2, so delete is called here. Otherwise each posted
				// handler is given the same Call instance.
				if (!called)
					call.delete();
			}
		}

		@Override
		public synchronized void onCallNotify(long pthis, long pcallInfo) {
			if (pcallInfo != 0) {
				// Same scheme as incoming calls: one CallInfo is shared by all posted tasks and
				// deleted only if no post succeeded.
				final CallInfo callInfo = new CallInfo(pcallInfo);
				callInfo.addRef();

				boolean called = false;

				Handler threadPool;
				synchronized (Account.this) {
				for (Entry<IAccount.ICallNotifyHandler, Handler> e : mCallNotifyHandlers
						.entrySet()) {
					final IAccount.ICallNotifyHandler h = e.getKey();
					threadPool = e.getValue();

					if (threadPool.post(new Runnable() {
						@Override
						public void run() {
							h.onNotify(Account.this, callInfo);
						}
					}))
						called = true;
				}
				}

				if (!called)
					callInfo.delete();
			}
		}

		@Override
		public synchronized void onSMSReceived(long pthis, final String from,
				final String text) {
			Handler threadPool;
			synchronized (Account.this) {
			for (Entry<IAccount.ISMSReceiveHandler, Handler> e : mSMSReceiverHandlers
					.entrySet()) {
				final IAccount.ISMSReceiveHandler h = e.getKey();
				threadPool = e.getValue();

				// The post result is ignored here because from and text need no cleanup.
				threadPool.post(new Runnable() {
					@Override
					public void run() {
						h.onReceive(Account.this, from, text);
					}
				});
			}
			}
		}

		@Override
		public synchronized void onSMSDeliveryStatus(long pthis,
				final long userData, final String to, final int code,
				final String reason) {
			Handler threadPool;
			synchronized (Account.this) {
			for (Entry<IAccount.ISMSDeliveryHandler, Handler> e : mSMSDeliveryHandlers
					.entrySet()) {
				final IAccount.ISMSDeliveryHandler h = e.getKey();
				threadPool = e.getValue();

				threadPool.post(new Runnable() {
					@Override
					public void run() {
						h.onDelivery(Account.this, userData, to, code, reason);
					}
				});
			}
			}
		}

		@Override
		public void onCallRecordStatus(long pthis, String cid, int t,
				int errorCode, String prevCallNumber) {
		}

		@Override
		public void onRegisterError(long pthis, int errorCode, String errorMessage) {
		}

		@Override
		public void onRegisterFailed(long pthis, int statusCode, String statusMessage) {
		}

		@Override
		public void onUnregisterError(long pthis, int errorCode, String errorMessage) {
		}

		@Override
		public void onUnregisterFailed(long pthis, int statusCode, String statusMessage) {
		}
	}

	/**
	 * Field initializers run after super(pthis) returns, so mSettings already exists when
	 * setEventHandler runs. This form leaves mCore null, so getNativeInterface cannot create a
	 * reference for it later.
	 */
	protected Account(long pthis) {
		super(pthis);
		setEventHandler(new EventHandler());
	}

	/**
	 * Starts with reference 0 so that the first modify or register creates the account from the
	 * core.
	 */
	protected Account(Core core) {
		super(0);
		mCore = core;
		setEventHandler(new EventHandler());
	}

	@Override
	public synchronized void delete() {
		// Clears the handler before super.delete() runs.
		setEventHandler(null);
		super.delete();
	}

	/**
	 * Creates the reference only when none is valid, using the current settings. It throws if
	 * there is no core or if createAccount returns 0 (error 200018).
	 */
	private final void getNativeInterface() throws OperationError {
		if (!isRefValid()) {
			if (mCore == null)
				throw new OperationError(
						"Can't create account - core unavailable!");

			long account = mCore.createAccount(mSettings);
			if (account == 0)
				throw new OperationError(200018);
			attach(account);
		}
	}

	@Override
	public String getAOR(String destination) {
		// Example: " 1001 " with domain "pbx" becomes "1001", gains "@pbx", then the "sip:"
		// prefix, giving "sip:1001@pbx". An input that already fully matches sip:…@… is only
		// trimmed and lowercased.
		destination = destination.trim().toLowerCase();
		if (!destination.matches("sip:(.*)@(.*)")) {
			// This prefix is swapped for sip: and given a fixed host suffix, so the final prefix
			// check leaves it unchanged.
			if (destination.startsWith("skype:")) {
				destination = destination.replace("skype:", "sip:");
				destination += "@skype";
			}

			else if (destination.indexOf('@') < 0) {
				// The registrar is the fallback host when the domain is null or empty. With
				// neither set, no host is appended.
				String d = getDomain();
				if (d == null || d.length() <= 0)
					d = getRegistrar();
				if (d != null && d.length() > 0)
					destination += "@" + d;
			}

			if (!destination.startsWith("sip:"))
				destination = "sip:" + destination;
		}
		return destination;
	}

	@Override
	public void setEventHandler(IAccountEventHandler eventHandler) {
		// Stores the handler in the settings first, so the same object is passed to MangoSIP and
		// kept for later reads.
		mSettings.setEventHandler(eventHandler);
		MangoSIP.IAccount_SetEventHandler(getPthis(), this,
				mSettings.getEventHandler());
	}

	@Override
	public synchronized void registerRegistrationStateHandler(
			IAccount.IRegistrationStateHandler stateHandler) {
		// Handler() binds to the looper of the calling thread, so this listener's callbacks run on
		// the thread that registered it. That thread needs a looper. Registering the same listener
		// again replaces its Handler.
		mRegStateHandlers.put(stateHandler, new Handler());
	}

	@Override
	public synchronized void unregisterRegistrationStateHandler(
			IAccount.IRegistrationStateHandler stateHandler) {
		removeHandler(mRegStateHandlers, stateHandler);
	}

	@Override
	public synchronized void registerIncomingCallHandler(
			IAccount.IIncomingCallHandler incomingHandler) {
		mIncomingHandlers.put(incomingHandler, new Handler());
	}

	@Override
	public synchronized void unregisterIncomingCallHandler(
			IAccount.IIncomingCallHandler incomingHandler) {
		removeHandler(mIncomingHandlers, incomingHandler);
	}

	@Override
	public synchronized void registerCallNotifyHandler(
			IAccount.ICallNotifyHandler callNotifyHandler) {
		mCallNotifyHandlers.put(callNotifyHandler, new Handler());
	}

	@Override
	public synchronized void unregisterCallNotifyHandler(
			IAccount.ICallNotifyHandler callNotifyHandler) {
		removeHandler(mCallNotifyHandlers, callNotifyHandler);
	}

	@Override
	public synchronized void registerSMSReceiveHandler(
			ISMSReceiveHandler smsReceiver) {
		mSMSReceiverHandlers.put(smsReceiver, new Handler());
	}

	@Override
	public synchronized void unregisterSMSReceiveHandler(
			ISMSReceiveHandler smsReceiver) {
		removeHandler(mSMSReceiverHandlers, smsReceiver);
	}

	@Override
	public synchronized void registerSMSDeliveryHandler(
			ISMSDeliveryHandler smsDelivery) {
		mSMSDeliveryHandlers.put(smsDelivery, new Handler());
	}

	@Override
	public synchronized void unregisterSMSDeliveryHandler(
			ISMSDeliveryHandler smsDelivery) {
		removeHandler(mSMSDeliveryHandlers, smsDelivery);
	}

	private void removeHandler(Map<?, Handler> map, Object handler) {
		Handler h = map.remove(handler);
		if (h != null) {
			// Each listener has its own Handler, so this drops only that listener's pending, not
			// yet run, tasks.
			h.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean isDefault() {
		return mSettings.isDefault();
	}

	@Override
	public void setDefault(boolean isDefault) {
		mSettings.setDefault(isDefault);
	}

	@Override
	public boolean isSubscriber() {
		return mSettings.isSubscriber();
	}

	@Override
	public void setSubscriber(boolean isSubscriber) {
		mSettings.setSubscriber(isSubscriber);
	}

	@Override
	public String getUserName() {
		return mSettings.getUserName();
	}

	@Override
	public void setUserName(String userName) {
		mSettings.setUserName(userName);
	}

	@Override
	public String getPassword() {
		return mSettings.getPassword();
	}

	@Override
	public void setPassword(String password) {
		mSettings.setPassword(password);
	}

	@Override
	public String getDisplayName() {
		return mSettings.getDisplayName();
	}

	@Override
	public void setDisplayName(String displayName) {
		mSettings.setDisplayName(displayName);
	}

	@Override
	public String getRegistrar() {
		return mSettings.getRegistrar();
	}

	@Override
	public void setRegistrar(String registrar) {
		mSettings.setRegistrar(registrar);
	}

	@Override
	public String getDomain() {
		return mSettings.getDomain();
	}

	@Override
	public void setDomain(String domain) {
		mSettings.setDomain(domain);
	}

	@Override
	public String getRealm() {
		return mSettings.getRealm();
	}

	@Override
	public void setRealm(String realm) {
		mSettings.setRealm(realm);
	}

	@Override
	public String getOutboundProxy() {
		return mSettings.getOutboundProxy();
	}

	@Override
	public void setOutboundProxy(String outboundProxy) {
		mSettings.setOutboundProxy(outboundProxy);
	}

	@Override
	public String getSTUN() {
		return mSettings.getSTUN();
	}

	@Override
	public void setSTUN(String stun) {
		mSettings.setSTUN(stun);
	}

	@Override
	public boolean isUseSRTP() {
		return mSettings.isUseSRTP();
	}

	@Override
	public void setUseSRTP(boolean useSRTP) {
		mSettings.setUseSRTP(useSRTP);
	}

	@Override
	public int getRegTimeot() {
		return mSettings.getRegTimeot();
	}

	@Override
	public void setRegTimeot(int regTimeot) {
		mSettings.setRegTimeot(regTimeot);
	}

	@Override
	public int getRegDelayBeforeRefresh() {
		return mSettings.getRegDelayBeforeRefresh();
	}

	@Override
	public void setRegDelayBeforeRefresh(int regDelayBeforeRefresh) {
		mSettings.setRegDelayBeforeRefresh(regDelayBeforeRefresh);
	}

	@Override
	public int getRegRetry() {
		return mSettings.getRegRetry();
	}

	@Override
	public void setRegRetry(int regRetry) {
		mSettings.setRegRetry(regRetry);
	}

	@Override
	public int getUnregTimeout() {
		return mSettings.getUnregTimeout();
	}

	@Override
	public void setUnregTimeout(int unregTimeout) {
		mSettings.setUnregTimeout(unregTimeout);
	}

	@Override
	public void modify() throws OperationError {
		// Makes sure the reference exists before the settings are pushed to it. A nonzero result
		// is raised as an OperationError.
		getNativeInterface();
		int err = MangoSIP.IAccount_Modify(getPthis(), this, mSettings);
		if (err != 0)
			throw new OperationError(err);
	}

	@Override
	public void register() throws OperationError {
		getNativeInterface();
		int err = MangoSIP.IAccount_Register(getPthis(), this);
		if (err != 0)
			throw new OperationError(err);
	}

	@Override
	public void unRegister() throws OperationError {
		// Without a valid reference there is nothing to unregister, and the call returns quietly.
		if (isRefValid()) {
			int err = MangoSIP.IAccount_UnRegister(getPthis(), this);
			if (err != 0)
				throw new OperationError(err);
		}
	}

	@Override
	public void handleNetworkChange() throws OperationError {
		if (isRefValid()) {
			int err = MangoSIP.IAccount_HandleNetworkChange(getPthis(), this);
			if (err != 0)
				throw new OperationError(err);
		}
	}

	@Override
	public State getState() {
		if (!isRefValid())
			return State.UNREGISTERED;

		int state = MangoSIP.IAccount_GetState(getPthis(), this);
		// Only values strictly above UNREGISTERED's ordinal and up to UNREGISTERING's ordinal map
		// to their enum constant. Anything else, including negatives, maps to UNREGISTERED.
		return (state > State.UNREGISTERED.ordinal() && state <= State.UNREGISTERING
				.ordinal()) ? State.values()[state] : State.UNREGISTERED;
	}

	@Override
	public int getStatusCode() {
		return MangoSIP.IAccount_GetStatusCode(getPthis(), this);
	}

	@Override
	public String getStatusText() {
		if (!isRefValid())
			return "Unregistered";
		return MangoSIP.IAccount_GetStatusText(getPthis(), this);
	}

	@Override
	public int getExpiration() {
		return MangoSIP.IAccount_GetExpiration(getPthis(), this);
	}

	@Override
	public ICall makeCall(ICall.IStateChangeEventHandler stateHandler,
			String destination, boolean withVideo) throws OperationError {
		// Error 200001 is raised when no reference exists. This also covers an account that has
		// never been registered or modified.
		if (!isRefValid())
			throw new OperationError(200001);
		return Call.make(this, stateHandler, destination, withVideo);
	}

	@Override
	public ICall makeCall(ICallEventHandler callHandler, String destination,
			boolean withVideo) throws OperationError {
		if (!isRefValid())
			throw new OperationError(200001);
		return Call.make(this, callHandler, destination, withVideo);
	}

	@Override
	public ICall makeConferenceCall(ICallEventHandler callHandler,
			String from, String to1, String to2) throws OperationError {
		if (!isRefValid())
			throw new OperationError(200001);
		return Call.makeConference(this, callHandler, from, to1, to2);
	}

	@Override
	public IVideoCaptureDevice getVideoCaptureDevice() {
		long p = MangoSIP.IAccount_GetVideoCaptureDevice(getPthis(), this);
		// A new wrapper is built on each call, and null is returned for a zero reference.
		return p != 0 ? new VideoCaptureDevice(p) : null;
	}

	@Override
	public void setVideoCaptureDevice(IVideoCaptureDevice device)
			throws OperationError {
		// A device that is not a Reference, including null, is passed as 0. An invalid account
		// reports 200001 without calling MangoSIP.
		int err = !isRefValid() ? 200001
				: MangoSIP.IAccount_SetVideoCaptureDevice(
						getPthis(),
						this,
						device instanceof Reference ? ((Reference) device)
								.getPthis() : 0);
		if (err != 0)
			throw new OperationError(err);
	}

	@Override
	public IVideoRenderDevice getVideoRenderDevice() {
		long p = MangoSIP.IAccount_GetVideoRenderDevice(getPthis(), this);
		return p != 0 ? new VideoRenderDevice(p) : null;
	}

	@Override
	public void setVideoRenderDevice(IVideoRenderDevice device)
			throws OperationError {
		int err = !isRefValid() ? 200001
				: MangoSIP.IAccount_SetVideoRenderDevice(getPthis(), this,
						device instanceof Reference ? ((Reference) device)
								.getPthis() : 0);
		if (err != 0)
			throw new OperationError(err);
	}

	@Override
	public void sendSMS(String destination, String message, int senderData)
			throws OperationError {
		// The destination goes through getAOR first, so a bare number gets the domain or registrar
		// host and the sip: prefix.
		int err = MangoSIP.IAccount_SendSMS(getPthis(), this,
				getAOR(destination), message, senderData);
		if (err != 0)
			throw new OperationError(err);
	}

	private final AccountSettings mSettings = new AccountSettings();
	/**
	 * Compared with the fresh state on each registration event. It starts UNREGISTERED to match
	 * what getState reports before a reference exists.
	 */
	private IAccount.State mPrevState = State.UNREGISTERED;
	private Core mCore;

	/**
	 * One map per event kind, keyed by listener. Each value is the Handler whose thread runs that
	 * listener, and all five maps are read and written under the Account lock.
	 */
	private final Map<IAccount.IRegistrationStateHandler, Handler> mRegStateHandlers = new HashMap<IAccount.IRegistrationStateHandler, Handler>();
	private final Map<IAccount.IIncomingCallHandler, Handler> mIncomingHandlers = new HashMap<IAccount.IIncomingCallHandler, Handler>();
	private final Map<IAccount.ICallNotifyHandler, Handler> mCallNotifyHandlers = new HashMap<IAccount.ICallNotifyHandler, Handler>();
	private final Map<IAccount.ISMSReceiveHandler, Handler> mSMSReceiverHandlers = new HashMap<IAccount.ISMSReceiveHandler, Handler>();
	private final Map<IAccount.ISMSDeliveryHandler, Handler> mSMSDeliveryHandlers = new HashMap<IAccount.ISMSDeliveryHandler, Handler>();

}
