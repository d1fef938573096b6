/*
 * Snapshot of a call's details read once from native code: the constructor calls getInfo, which
 * converts the direction and state indexes into enums and copies every string field into a map.
 * Each getter then returns the cached enum or map entry, so later changes on the native side are
 * not reflected.
 */
package com.pelmebex.sip;

import java.util.HashMap;
import java.util.Map;

class CallInfo extends Reference implements ICallInfo {
    private Map<String, String> mInfo = new HashMap<>();
    private ICall.State mState = ICall.State.UNKNOWN;
    private ICall.Direction mDir = ICall.Direction.UNKNOWN;

    protected CallInfo(long pThis) {
        super(pThis);
        getInfo();
    }

    @Override
    public String getCallID() {
        return mInfo.get("call-id");
    }

    @Override
    public String getSwitchCallID() {
        return mInfo.get("switch-id");
    }

    @Override
    public ICall.Direction getDirection() {
        return mDir;
    }

    @Override
    public ICall.State getState() {
        return mState;
    }

    @Override
    public String getLocalURI() {
        return mInfo.get("local-uri");
    }

    @Override
    public String getLocalContact() {
        return mInfo.get("local-contact");
    }

    @Override
    public String getLocalName() {
        return mInfo.get("local-name");
    }

    @Override
    public String getLocalDisplayName() {
        return mInfo.get("local-display");
    }

    @Override
    public String getRemoteURI() {
        return mInfo.get("remote-uri");
    }

    @Override
    public String getRemoteContact() {
        return mInfo.get("remote-contact");
    }

    @Override
    public String getRemoteName() {
        return mInfo.get("remote-name");
    }

    @Override
    public String getRemoteDisplayName() {
        return mInfo.get("remote-display");
    }


    @Override
    public Map<String, String> toText() {
        // Returns the internal map itself, so changes made through it show up in the string
        // getters.
        return mInfo;
    }

    private void getInfo() {
        int dirIndex = MangoSIP.ICallInfo_GetDirection(getPthis(), this);
        // An index outside the enum's ordinal range leaves UNKNOWN in place; the conversion
        // depends on native numbering matching the Java declaration order.
        if (dirIndex >= ICall.Direction.UNKNOWN.ordinal() && dirIndex <= ICall.Direction.OUTBOUND.ordinal()) {
            mDir = ICall.Direction.values()[dirIndex];
        }

        int stateIndex = MangoSIP.ICallInfo_GetState(getPthis(), this);
        if (stateIndex >= ICall.State.UNKNOWN.ordinal() && stateIndex <= ICall.State.TRYING.ordinal()) {
            mState = ICall.State.values()[stateIndex];
        }

        // Fixed values, not read from native code.
        mInfo.put("status-code", "200");
        mInfo.put("status-text", "OK");

        mInfo.put("call-id", MangoSIP.ICallInfo_GetCallID(getPthis(), this));
        mInfo.put("switch-id", MangoSIP.ICallInfo_GetSwitchCallID(getPthis(), this));

        // Stored as enum names, e.g. OUTBOUND, so toText carries them as text.
        mInfo.put("state", mState.name());
        mInfo.put("direction", mDir.name());

        mInfo.put("local-uri", MangoSIP.ICallInfo_GetLocalURI(getPthis(), this));
        mInfo.put("local-contact", MangoSIP.ICallInfo_GetLocalContact(getPthis(), this));
        mInfo.put("local-name", MangoSIP.ICallInfo_GetLocalName(getPthis(), this));
        mInfo.put("local-display", MangoSIP.ICallInfo_GetLocalDisplayName(getPthis(), this));

        mInfo.put("remote-uri", MangoSIP.ICallInfo_GetRemoteURI(getPthis(), this));
        mInfo.put("remote-contact", MangoSIP.ICallInfo_GetRemoteContact(getPthis(), this));
        mInfo.put("remote-name", MangoSIP.ICallInfo_GetRemoteName(getPthis(), this));
        mInfo.put("remote-display", MangoSIP.ICallInfo_GetRemoteDisplayName(getPthis(), this));
    }
}
