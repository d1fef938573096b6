/*
 * Java wrapper around a native codec handle: each call forwards the handle to a MangoSIP native
 * function and converts the result. It clamps unknown type values and turns nonzero native results
 * into OperationError.
 */
package com.pelmebex.sip;

class Codec
        extends Reference
        implements ICodec {
    /**
     * protected constructor
     * @param pthis handle
     */
    protected Codec(final long pthis) {
        super(pthis);
    }

    public String getName(){
        return MangoSIP.ICodec_GetName(getPthis(), this);
    }

    public String getDescription() {
        return MangoSIP.ICodec_GetDescription(getPthis(), this);
    }

    /**
     * Any native value outside the UNKNOWN..VIDEO ordinal range, such as -1, is mapped to UNKNOWN,
     * so indexing values() cannot go out of bounds.
     */
    public Type getType() {
        int value = MangoSIP.ICodec_GetType(getPthis(), this);

        if(value < Type.UNKNOWN.ordinal() || value > Type.VIDEO.ordinal()) {
            value = Type.UNKNOWN.ordinal();
        }

        return Type.values()[value];
    }

    public int getPriority() {
        return MangoSIP.ICodec_GetPriority(getPthis(), this);
    }

    /**
     * Unlike the other accessors, this fails with 200022 before reaching native code when the
     * handle is no longer valid.
     */
    public int setPriority(int priority) throws OperationError {
        if(!isRefValid()){
            throw new OperationError(200022);
        }

        return MangoSIP.ICodec_SetPriority(getPthis(), this, priority);
    }

    public boolean isEnabled() {
        return MangoSIP.ICodec_IsEnabled(getPthis(), this);
    }

    public void enable() {
        MangoSIP.ICodec_Enable(getPthis(), this);
    }

    public void disable() {
        MangoSIP.ICodec_Disable(getPthis(), this);
    }

    public Object getParam(int code) throws OperationError {
        throw new OperationError(200003);
    }

    /**
     * Only code 1 is accepted. Its param must then be an ICallManager.OpusSettings or the cast
     * throws ClassCastException, and a nonzero native result is rethrown as OperationError
     * carrying that code.
     */
    public void setParam(int code, Object param) throws OperationError {
        switch(code) {
            // Opus settings
            case 1:
                ICallManager.OpusSettings settings = (ICallManager.OpusSettings)param;
                int result = MangoSIP.ICodec_SetParam(getPthis(), this,  code, settings);
                if(result != 0){
                    throw new OperationError(result);
                }
            break;
            default:
                throw new OperationError(200003);
        }
    }
}
