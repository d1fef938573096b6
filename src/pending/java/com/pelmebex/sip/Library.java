/*
 * Entry point to the native library, obtained by querying an interface by identifier string.
 * createCore() returns an unstarted Core, while createCore(settings) returns the raw native core
 * handle that Core.start uses.
 */
package com.pelmebex.sip;

class Library
        extends Reference
        implements ILibrary {

    public Library() {
        super(getInterface());
    }

    protected Library(long pthis) {
        super(pthis);
    }

    private static long getInterface() {
        return MangoSIP.QueryInterface("{89CD9209-DC2A-4EB1-997B-4B48B763F478}");
    }

    public String getVersion() {
        return MangoSIP.ILibrary_GetVersion(getPthis(), this);
    }

    public ICore createCore() {
        return new Core();
    }

    public long createCore(ICore.ISettings settings) {
        return MangoSIP.ILibrary_CreateCore(getPthis(), this, settings);
    }
}
