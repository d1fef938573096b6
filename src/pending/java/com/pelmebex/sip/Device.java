/*
 * Wrapper around a native device handle: each accessor passes the handle to a MangoSIP native
 * function, and none checks the handle first. getType clamps unknown values, and setDefault turns
 * a nonzero result into OperationError.
 */
package com.pelmebex.sip;

class Device
        extends Reference
        implements IDevice {
    /**
     * protected constructor
     * @param pthis handle
     */
    protected Device(final long pthis) {
        super(pthis);
    }

    public String getDriverName() {
        return MangoSIP.IDevice_GetDriverName(getPthis(), this);
    }

    public String getName() {
        return MangoSIP.IDevice_GetName(getPthis(), this);
    }

    public Type getType() {
        int value = MangoSIP.IDevice_GetType(getPthis(), this);

        // Out-of-range native values, such as -1, fall back to AUDIO, so indexing values() cannot
        // go out of bounds.
        if(value < Type.AUDIO.ordinal() || value > Type.VIDEO.ordinal()) {
            value = Type.AUDIO.ordinal();
        }

        return Type.values()[value];
    }

    public int getId() {
        return MangoSIP.IDevice_GetId(getPthis(), this);
    }

    public boolean isCapture() {
        return MangoSIP.IDevice_IsCapture(getPthis(), this);
    }

    public boolean isRender() {
        return MangoSIP.IDevice_IsRender(getPthis(), this);
    }

    public boolean isDefault() {
        return MangoSIP.IDevice_IsDefault(getPthis(), this);
    }

    public void setDefault() throws OperationError {
        // The nonzero native code becomes the OperationError code.
        int result = MangoSIP.IDevice_SetDefault(getPthis(), this);
        if(result != 0){
            throw new OperationError(result);
        }
    }

    public boolean isRemoved() {
        return MangoSIP.IDevice_IsRemoved(getPthis(), this);
    }
}
