/*
 * Holds the settings of one SIP account as plain mutable fields, read back through the
 * IAccountSettings getters. Nothing here checks or copies values, so callers see exactly what was
 * last set. The constructors fill only some credential and server fields and leave the rest null,
 * false or at their declared defaults.
 */
package com.pelmebex.sip;

/* internal */ final class AccountSettings implements IAccountSettings {

	public AccountSettings() {
	}

	/**
	 * Sets only the credentials and display name, so registrar, domain, outbound proxy and the
	 * other fields stay null until their setters run.
	 */
	public AccountSettings(String userName, String password, String displayName) {
		this.userName = userName;
		this.password = password;
		this.displayName = displayName;
	}

	/**
	 * Leaves displayName null, unlike the three-argument form.
	 */
	public AccountSettings(String userName, String password, String registrar,
			String outboundProxy) {
		this.userName = userName;
		this.password = password;
		this.registrar = registrar;
		this.outboundProxy = outboundProxy;
	}

	/**
	 * Sets every field the other two constructors cover; domain, realm and STUN are still left
	 * null.
	 */
	public AccountSettings(String userName, String password, String registrar,
			String outboundProxy, String displayName) {
		this.userName = userName;
		this.password = password;
		this.registrar = registrar;
		this.outboundProxy = outboundProxy;
		this.displayName = displayName;
	}

	@Override
	public IAccountEventHandler getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(IAccountEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	@Override
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public boolean isSubscriber() {
		return isSubscriber;
	}

	public void setSubscriber(boolean isSubscriber) {
		this.isSubscriber = isSubscriber;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getRegistrar() {
		return registrar;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	@Override
	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	@Override
	public String getSTUN() {
		return STUN;
	}

	/**
	 * The parameter is lowercase, but the field it writes is STUN, the same field getSTUN returns.
	 */
	public void setSTUN(String stun) {
		this.STUN = stun;
	}

	@Override
	public boolean isUseSRTP() {
		return useSRTP;
	}

	public void setUseSRTP(boolean useSRTP) {
		this.useSRTP = useSRTP;
	}

	@Override
	public int getRegTimeot() {
		return regTimeot;
	}

	public void setRegTimeot(int regTimeot) {
		this.regTimeot = regTimeot;
	}

	@Override
	public int getRegDelayBeforeRefresh() {
		return regDelayBeforeRefresh;
	}

	public void setRegDelayBeforeRefresh(int regDelayBeforeRefresh) {
		this.regDelayBeforeRefresh = regDelayBeforeRefresh;
	}

	@Override
	public int getRegRetry() {
		return regRetry;
	}

	public void setRegRetry(int regRetry) {
		this.regRetry = regRetry;
	}

	@Override
	public int getUnregTimeout() {
		return unregTimeout;
	}

	public void setUnregTimeout(int unregTimeout) {
		this.unregTimeout = unregTimeout;
	}

	/**
	 * Stored only; this class never calls the handler.
	 */
	private IAccountEventHandler eventHandler;
	private String userName;
	private String password;
	private String displayName;
	private String registrar;
	private String domain;
	private String realm;
	private String outboundProxy;
	private String STUN;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean isDefault = false;
	private boolean isSubscriber = false;
	/**
	 * No initializer, so it is false by Java default like the two flags above.
	 */
	private boolean useSRTP;
	/**
	 * These four defaults apply unless changed. The fields are package-private, so code in
	 * com.pelmebex.sip can also write them directly without the setters.
	 */
	int regTimeot = 300;
	int regDelayBeforeRefresh = 5;
	int regRetry = 15;
	int unregTimeout = 5;
}
