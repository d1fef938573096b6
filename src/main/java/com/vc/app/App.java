/*
 * Holds the app's static globals: the application context, an atomically shared app state, account
 * name and type, the native storage path, the device preset, a list of server hosts that
 * connections rotate through, and cached helper objects. Most accessors read these statics
 * directly, and getName, getVersionName, getNativeLibPath and checkIsAccountExist all go through
 * getAppContext, so AppContext must be assigned before they run. Connections and the event handler
 * are fetched from the SDK singleton. Activity types are mapped to concrete activity classes here.
 */
package com.vc.app;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import com.vc.TrueConfSDK;
import com.vc.data.enums.AppState;
import com.vc.data.value_object.JniExternalStorageDir;
import com.vc.gui.activities.Call;
import com.vc.gui.activities.PermissionActivity;
import com.vc.gui.activities.TCBaseActivity;
import com.vc.gui.logic.GuiHelper;
import com.vc.gui.model.AppCustomLogic;
import com.vc.hwlib.DevicePreset;
import com.vc.interfaces.AppCustomizableBehavior;
import com.vc.interfaces.AppGuiCompatibilityHelper;
import com.vc.interfaces.ILightHandler;
import com.vc.interfaces.IManagersStorage;
import com.vc.model.ActivitySwitcher;
import com.vc.model.JsonDeviceDataParser;
import com.vc.model.RunConfig;
import com.vc.security.LightHandler;
import com.vc.security.ManagersStorage;
import com.vc.utils.PackageHelper;
import com.vc.videochat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class describes App settings.
 * <p>
 * Attributes that set application specific behavior.
 */

public class App {

    public static final int STOP_APP_CODE = -1;
    /**
     * Public and set by callers; everything reached through getAppContext or getConfig reads it.
     */
    public static Context AppContext;

    // states of current application
    private static final AtomicReference<AppState> mState = new AtomicReference<>(AppState.INIT);

    // account
    public static String ACCOUNT_NAME = "";
    public static String ACCOUNT_TYPE = "";

    public static String getCrashInfo() {
        return "";
    }

    /**
     * Setter and getter share this one wrapper object and write only its path field.
     */
    private static JniExternalStorageDir jniExternalStorageDir = new JniExternalStorageDir();

    public static void setJniExternalStoragePath(final String path) {
        jniExternalStorageDir.path = path;
    }

    public static String getJniExternalStorageDirPath() {
        return jniExternalStorageDir.path;
    }

    public static Pair<String, String> getNativeLibPath() {

        // Pairs the installed app's native library directory with a fixed library name.
        return new Pair<>(getAppContext().getApplicationInfo().nativeLibraryDir, "TrueConf");
    }

    private static final GuiHelper mGuiHelper = new GuiHelper();
    private static final AppCustomLogic mAppCustomLogic = new AppCustomLogic();

    private static List<String> hosts = new ArrayList<>();
    /**
     * Index in hosts of the host used by the last connectToServer call.
     */
    private static int index = 0;
    /**
     * Set by setHosts so that the next connectToServer call connects once even if its other checks
     * fail.
     */
    private static boolean firstConnect = false;

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; null or empty input only
     * clears the list and index.
     */
    public static void setHosts(String hostsIp) {
        hosts.clear();
        index = 0;
        if (hostsIp != null && !hostsIp.isEmpty()) {
            firstConnect = true;
            String[] strings = hostsIp.split(",");
            for (int i = 0; i < strings.length; i++) {
                hosts.add(strings[i]);
            }
        }
    }

    private static DevicePreset m_devicePreset = new DevicePreset();

    public void initDeviceInfo() {
        // An instance method, yet it replaces the static preset every caller shares.
        m_devicePreset = JsonDeviceDataParser.fillPresetData(getAppContext());
    }

    public static DevicePreset getDevPreset() {
        return m_devicePreset;
    }

    public static void connectToServer() {
        // && binds tighter than ||, so the call connects when firstConnect is set or when it is
        // not connected and has two or more hosts.
        if (!TrueConfSDK.getInstance().isConnectedToServer() && hosts.size() >= 2
                || firstConnect) {
            // Rotation steps forward before connecting: after setHosts with "a,b,c" the first call
            // moves index to 1 and uses "b", and a single host stays at index 0.
            if (index == hosts.size() - 1) {
                index = 0;
                TrueConfSDK.getInstance().connectToServer(hosts.get(index));
            } else {
                index++;
                TrueConfSDK.getInstance().connectToServer(hosts.get(index));
            }
            firstConnect = false;
        }
    }

    // Application custom native libraries
    public static Pair<File, File> getCustomNativeLibs(final String dir, final String libName) {
        // Only builds paths without touching the filesystem: name "foo" gives libfoo.so and
        // libfoov7a.so in dir.
        final File directory = new File(dir);
        final File customArmLib = new File(directory, "lib" + libName + ".so");
        final File customV7aLib = new File(directory, "lib" + libName + "v7a.so");
        return new Pair<>(customArmLib, customV7aLib);
    }

    /**
     * Gets current app foreground state
     *
     * @return app foreground status
     */
    public static boolean isAppForeground() {
        return TCBaseActivity.isAppForeground();
    }

    public static boolean isCrashReportMode() {
        return false;
    }

    public static String getVersionName() {
        return PackageHelper.getVersionName(getAppContext(), true);
    }

    /**
     * Gets name of app from resources
     *
     * @return Application name
     */
    public static String getName() {
        return getAppContext().getString(R.string.app_name);
    }

    public static Context getAppContext() {
        return AppContext;
    }

    public static final String LOAD_NATIVE_LIBRARY_FAILED = "loadNativeLibrary() failed";


    public static IManagersStorage getManagers() {
        return managersStorage;
    }

    private static ManagersStorage managersStorage = new ManagersStorage();

    public static LightHandler handler;

    public static ILightHandler getHandler() {
        // Fetched from the SDK on first use and cached in the public field afterwards.
        if (handler == null) {
            handler = TrueConfSDK.getInstance().getHandler();
        }
        return handler.getSafeHandler(false);
    }

    public static String getHost() {
        return "";
    }

    public static RunConfig getConfig() {
        // Builds a new RunConfig from the global context on every call.
        return new RunConfig(App.AppContext);
    }

    /**
     * Maps {@link ActivitySwitcher.ActivityType} to App specific {@link TCBaseActivity} derived classes.
     */
    public static Class<?> getActivity(ActivitySwitcher.ActivityType type) {
        // Stays null for any type other than CALL and PERMISSIONS.
        Class<?> activity = null;
        switch (type) {
            case CALL:
                activity = Call.class;
                break;
            case PERMISSIONS:
                activity = PermissionActivity.class;
                break;
        }
        return activity;
    }

    public static AppGuiCompatibilityHelper getGuiHelper() {
        return mGuiHelper;
    }

    public static AppCustomizableBehavior getCustomizableLogicHelper() {
        return mAppCustomLogic;
    }

    public static boolean checkIsAccountExist() {
        // Selects raw contacts whose account type equals ACCOUNT_TYPE; at least one row means the
        // account exists.
        String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?";
        String[] selectionArgs = {App.ACCOUNT_TYPE};
        Cursor cursor = App.getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, selection, selectionArgs, null);
        // The cursor is closed on both paths, and a null cursor from the query counts as no
        // account.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) cursor.close();
            return false;
        }
    }

    public static AtomicReference<AppState> getAppState() {
        // Returns the shared reference itself, so callers can read and swap the state atomically.
        return mState;
    }

}
