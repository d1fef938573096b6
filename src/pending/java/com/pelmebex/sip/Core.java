/*
 * Keeps SIP stack settings in Java fields and serves as its own ISettings. start() asks a
 * temporary Library to create the native core from this object and attaches the returned handle,
 * and shutdown() releases it. Most setters only change a field, while setLogger and setLogLevel
 * also forward to native code at once, and enableTelephoneEvents goes straight to native code when
 * started. Methods that need the native core throw OperationError 200001 when no valid handle is
 * held; start() uses the same code for the opposite case.
 */
package com.pelmebex.sip;

class Core
        extends Reference
        implements ICore, ICore.ISettings {

    // user agent
    private String mUserAgent = new String("mango-android-agent");
    // name server
    private String mNameServer = null;
    // STUN
    private String mSTUN = new String();
    // TURN
    private String mTURN = new String();
    // log handler
    private ILogger mLogger = null;
    // log level
    private int mLogLevel = 3;
    // use acoustic echo cancellation
    private boolean mAecEnabled = false;
    // don't use VAD
    private boolean mVADDisabled = true;
    /**
     * mVADDisabled above is stored inverted; isVADEnabled and enableVAD flip it, so VAD starts out
     * reported as disabled.
     */
    private boolean mUseTCP = false;
    // don't use ICE
    private boolean mUseICE = false;

    private int mMaxCalls = 0;

    private int mDtmfPayload = 96;

    private int mPort = 5060;
    private int mPortRange = 65535;

    private int mRtpPort = 5060;
    private int mRtpPortRange = 65535;

    private int mJitterBuffer = -1;

    /**
     * Begins with a zero handle; start() is what attaches a native core later.
     */
    protected Core() {
        super(0);
    }

    protected Core(long pthis) {
        super(pthis);
    }

    /**
     * Only builds an Account tied to this core; no native call is made here.
     */
    public IAccount createAccount() {
        return new Account(this);
    }

    public IMediaLayer getMediaLayer() throws OperationError {
        if(!isRefValid()){
            throw new OperationError(200001);
        }

        // A nonzero handle gets a new MediaLayer wrapper on each call, while zero yields null.
        long layer = MangoSIP.ICore_GetMediaLayer(getPthis(), this);
        if(layer != 0){
            return new MediaLayer(layer);
        }

        return null;
    }

    /**
     * Refuses with 200001 if a handle is already attached, and turns a zero handle from creation
     * into 200018.
     */
    public void start() throws OperationError{
        if(isRefValid()){
            throw new OperationError(200001);
        }

        Library library = new Library();
        long core = library.createCore(this);
        // Deleted before the zero check, so the temporary Library is released on both successful
        // and zero results.
        library.delete();

        if(core == 0){
            throw new OperationError(200018);
        }

        attach(core);
    }

    public void shutdown() throws OperationError {
        if(isRefValid()){
            int result = MangoSIP.ICore_Shutdown(getPthis(), this);
            // The handle is released before the result is checked, so a nonzero result is thrown
            // only after the reference has already been given up.
            releaseRef();
            if(result != 0){
                throw new OperationError(result);
            }
        }
    }

    /**
     * Returns the raw native account handle, not a wrapper.
     */
    public long createAccount(IAccountSettings settings) throws OperationError {
        if(!isRefValid()){
            throw new OperationError(200001);
        }

        return MangoSIP.ICore_CreateAccount(getPthis(), this, settings);
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String val) {
        mUserAgent = val;
    }

    public String getNameServer() {
        return mNameServer;
    }

    public void setNameServer(String val) {
        mNameServer = val;
    }

    public String getSTUN() {
        return mSTUN;
    }

    public void setSTUN(String val) {
        mSTUN = val;
    }

    public String getTURN() {
        return mTURN;
    }

    public void setTURN(String val) {
        mTURN = val;
    }

    public ILogger getLogger() {
        return mLogger;
    }

    public void setLogger(ILogger logger) {
        mLogger = logger;
        // Also pushed to native code immediately, using whatever handle is held at the time.
        MangoSIP.ICore_SetLogger(getPthis(), this, logger);
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int val) {
        mLogLevel = val;
        MangoSIP.ICore_SetLogLevel(getPthis(), this, val);
    }

    public boolean isAecEnabled() {
        return mAecEnabled;
    }

    public void enableAec(boolean val) {
        mAecEnabled = val;
    }

    public boolean isVADEnabled() {
        return !mVADDisabled;
    }

    public void enableVAD(boolean val) {
        mVADDisabled = !val;
    }

    public boolean isUseTCP() {
        return mUseTCP;
    }

    public void setUseTCP(boolean val) {
        mUseTCP = val;
    }

    public boolean isUseICE() {
        return mUseICE;
    }

    public void setUseICE(boolean val) {
        mUseICE = val;
    }

    public int getDtmfPayload(){
        return mDtmfPayload;
    }

    public void setDtmfPayload(int val){
        mDtmfPayload = val;
    }

    public int getMaxCalls() {
        return mMaxCalls;
    }

    public void setMaxCalls(int val) {
        mMaxCalls = val;
    }

    public int getPort(){
        return mPort;
    }

    public void setPort(int val){
        mPort = val;
    }

    public int getPortRange(){
        return mPortRange;
    }

    public void setPortRange(int val){
        mPortRange = val;
    }

    public int getRtpPort(){
        return mRtpPort;
    }

    public void setRtpPort(int val){
        mRtpPort = val;
    }

    public int getRtpPortRange(){
        return mRtpPortRange;
    }

    public void setRtpPortRange(int val){
        mRtpPortRange = val;
    }

    public int getJitterBuffer() {
        return mJitterBuffer;
    }

    public void setJitterBuffer(int val) {
        mJitterBuffer = val;
    }

    /**
     * Silently does nothing before start(). The value is not kept in a field, so it has to be
     * applied again after a later start.
     */
    public void enableTelephoneEvents(boolean enable) {
        if(!isRefValid()){
            return;
        }

        MangoSIP.ICore_EnableTelephoneEvents(getPthis(), this, enable);
    }

    /**
     * Returns this object, so setters on the settings change the core itself.
     */
    public ISettings getSettings() {
        return this;
    }
}
