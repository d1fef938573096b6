/*
 * Read-only details of one call: direction, state, call identifiers, and the local and remote
 * display names, names, URIs and contacts, plus a toText method returning a String-to-String map.
 */
package com.pelmebex.sip;

import java.util.Map;

public interface ICallInfo
        extends IReference {
    public ICall.Direction getDirection();

    public ICall.State getState();

    public String getCallID();

    public String getSwitchCallID();

    public String getLocalDisplayName();

    public String getLocalName();

    public String getLocalURI();

    public String getRemoteDisplayName();

    public String getRemoteName();

    public String getRemoteURI();

    public String getLocalContact();

    public String getRemoteContact();

    public Map<String, String> toText();
}
