/*
 * Read-only account configuration: credentials, display name, SIP server addresses, registration
 * timeouts and retry, SRTP and STUN options, and the event handler. Core.createAccount passes an
 * instance to native code.
 */
package com.pelmebex.sip;

interface IAccountSettings {

    public String getRealm();

    public String getUserName();

    public String getPassword();

    public String getOutboundProxy();

    public String getRegistrar();

    public String getDomain();

    public boolean isDefault();

    public String getDisplayName();

    public IAccountEventHandler getEventHandler();

    public int getRegTimeot();

    public int getUnregTimeout();

    public int getRegRetry();

    public int getRegDelayBeforeRefresh();

    public boolean isUseSRTP();

    public String getSTUN();

    public boolean isSubscriber();
}
