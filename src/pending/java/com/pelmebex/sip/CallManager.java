/*
 * Runs the SIP call core for one account: it creates the engine core, applies port, codec and DNS
 * settings, registers the account and keeps a registry of live calls. Engine callbacks enter
 * through two anonymous handlers, one for the account and one for calls. These map native
 * references to Call wrappers, drive audio focus, tones and the proximity sensor, and post each
 * event to every listener on that listener's own Handler. Registration recovery and phone-state
 * reactions run on a main-thread Handler. Calls must follow construct → startup → register/calls →
 * shutdown, because most methods return early or fail while mCore or mAccount is null.
 */
package com.pelmebex.sip;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.LongSparseArray;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Интерфейс ядра телефонного звонка. Управление учетными записями, звонками.
 */
final class CallManager implements ICallManager {
    /**
     * Системный обрабочик, пересоздается при запуске в потоке вызова.
     * Функция приема событий вызывается в обработчике, где добавлен EventHandler
     */
    public static volatile Handler syncHandler = new Handler();

    /**
     * Поддержка видео
     */
    public static volatile Boolean supportsVideo = true;

    /**
     * Служба логгирования
     */
    public static volatile ILogger logger = null;

    /**
     * Indexed by SipCodec.id; an id of 1 selects "PCMA". The entries are the names that the
     * engine's codec names are matched against after the text from the first "/" is cut off. Ids
     * outside 0..3 are skipped in createCodecsPriorityMap.
     */
    private static String[] codecIdMap = new String[] { "G729", "PCMA", "PCMU", "opus" };
    /**
     * Fallback DNS server, returned when the ConnectivityManager is missing, or when no connected
     * network gives a non-zero IPv4 DNS server and none gives an IPv6 one.
     */
    private static String defaultNameServer = "8.8.8.8";

    /**
     * Bound to the Looper of the thread that constructs the manager. It runs registration recovery
     * tasks, incoming-call handling, phone-state actions and the post-transfer drop timer, so all
     * of them run on that one thread.
     */
    private final Handler mMainHandler = new Handler();
    /**
     * Copy-on-write: writers build a new map under the class lock and swap the reference. Event
     * code reads whichever map instance is current and iterates it without locking, and never sees
     * a half-updated map.
     */
    private volatile Map<EventHandler, Handler> mHandlers = new LinkedHashMap<>();
    /**
     * Keyed by the engine's native call reference. Entries are added in createCallFromReference
     * and removed only in shutdown, so a reference still resolves to its Call after the call has
     * left mCallList on DISCONNECTED.
     */
    private final LongSparseArray<Call> mCallMap = new LongSparseArray<>();
    /**
     * Calls not yet disconnected, in creation order. This list is also the monitor that guards
     * both mCallList and mCallMap.
     */
    private final List<Call> mCallList = new LinkedList<>();
    /**
     * List order sets codec priority: the first codec with a mapped id gets the highest value in
     * createCodecsPriorityMap.
     */
    private ArrayList<SipCodec> mCodecs;

    private Context mContext;
    private ICore mCore;
    private ILibrary mLib;
    /**
     * Set by createAccounts and cleared by destroyAccounts; the public registration methods treat
     * null as "not started" and do nothing.
     */
    private IAccount mAccount;

    private ProximityListener mProximityListener;
    private AudioController mAudioController;
    private PhoneStateReceiver phoneStateReceiver = null;
    /**
     * When true, createCallFromReference rejects every new inbound call with dropBusy.
     */
    private Boolean mBusy = false;

    /**
     * Updated by setForeground. When false, playCallStateTone is told the app is in the
     * background.
     */
    private volatile Boolean mIsForeground = false;
    /**
     * Chooses which of the two outbound proxy settings the account uses. recoverByProxyChange
     * flips it after each registration error.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Boolean useProxyIP = false;

    /**
     * At most one pending re-registration runnable on mMainHandler. While it is non-null,
     * recoverByProxyChange does nothing more, and cancelRegisterRecovering or a run of the task
     * resets it.
     */
    private Runnable recoveringTask = null;
    /**
     * Replaced wholesale by startup. Single fields are then changed by changeRegistrationSettings
     * and configureSipCodecs. Codec setup reads allowOpusOnly and opus from it, and proxy recovery
     * reads both proxy addresses.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Settings currentSettings =
        new Settings(false, "", "", 5080, 60455, 604800, 60, 10000, 55535, true, -1, ICall.DialMode.RFC2833, 96, false, 6, false, new OpusSettings(5, false, 0, 48000, 5));
    /**
     * Together with keepAliveTimeout, sets when recoverByProxyChange switches back from the IP
     * proxy to the named proxy. When keepAlive is false, that switch-back run registers nothing.
     */
    private Boolean keepAlive = true;
    private long keepAliveTimeout = 5000;

    /**
     * Each context entry suppresses exactly one future call: createCallFromReference removes the
     * entry when it rejects a matching call.
     */
    private volatile Set<String> incomingCallsToIgnore = new LinkedHashSet<>();

    /**
     * The logger and the video flag are static, so the last constructed instance sets them for
     * every user of CallManager. When no codec list is passed, the default Opus/G.711a/G.729 list
     * is used.
     */
    CallManager(String clientName, Context context, ILogger logger, List<SipCodec> codecs, Boolean supportsVideo,
            IAudioRouteManager audioRouteManager) {
        CallManager.logger = logger;
        CallManager.supportsVideo = supportsVideo;
        mContext = context;
        mLib = MangoSIPLibrary.GetInterface();
        mAudioController = new AudioController(mContext, audioRouteManager);
        mCodecs = (codecs != null)
            ? new ArrayList<>(codecs)
            : createDefaultCodecsList();
        // If the library cannot create a core, construction stops here; mCore stays null and
        // startup then returns false.
        ICore core = (mCore = mLib.createCore());
        if (core == null) {
            return;
        }
        ICore.ISettings settings = core.getSettings();
        settings.setUseTCP(true);
        settings.setLogger(logger);
        settings.setLogLevel(6);
        // The video suffix is added only when supportsVideo is true, so the peer can tell the two
        // client kinds apart.
        settings.setUserAgent("M.TALKER " + clientName + (supportsVideo ? " VCS" : ""));
        // The DNS server is chosen once, from the networks connected at construction time, and is
        // not refreshed by handleNetworkChange.
        settings.setNameServer(getIpv4NameServer());
        mProximityListener = new ProximityListener(mContext);
    }

    /**
     * Получение ipv4 dns сервера для sip стека.
     * Если в сети есть ipv6, и не найден ipv4 dns сервер, то возвращается null.
     * Иначе, если ipv4 dns сервер не найден, возвращается {@link #defaultNameServer}
     *
     * @return ipv4 dns сервер
     */
    private String getIpv4NameServer() {
        // Picks one IPv4 DNS server from the connected networks. Networks with a default route
        // take priority over the others; within each group the first network found wins. For each
        // network only its first non-zero IPv4 DNS server is taken.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return defaultNameServer;
        }
        List<String> servers = new ArrayList<>();
        List<String> ipv4ConnectedNetworkDns = new ArrayList<>();
        boolean hasIpv4Dns = false;
        boolean hasIpv6 = false;
        // Networks that are not connected or have no LinkProperties are skipped and do not affect
        // hasIpv6.
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo == null || !networkInfo.isConnected()) {
                continue;
            }
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) {
                continue;
            }
            List<InetAddress> dnsServers = lp.getDnsServers();
            // Both branches scan DNS servers the same way and differ only in the list they fill.
            // The break after the first usable IPv4 server means IPv6 servers listed after it do
            // not set hasIpv6.
            if (linkPropertiesHasDefaultRoute(lp)) {
                for (InetAddress address : dnsServers) {
                    if (address instanceof Inet6Address) {
                        hasIpv6 = true;
                    } else if (address instanceof Inet4Address) {
                        String ip = address.getHostAddress();
                        // The unspecified address is not a usable server, so scanning goes on to
                        // the next entry.
                        if (!"0.0.0.0".equals(ip)) {
                            servers.add(ip);
                            hasIpv4Dns = true;
                            break;
                        }
                    }
                }
            } else {
                for (InetAddress address : dnsServers) {
                    if (address instanceof Inet6Address) {
                        hasIpv6 = true;
                    } else if (address instanceof Inet4Address) {
                        String ip = address.getHostAddress();
                        if (!"0.0.0.0".equals(ip)) {
                            ipv4ConnectedNetworkDns.add(ip);
                            hasIpv4Dns = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!servers.isEmpty()) { // берем ipv4 dns сервер из сети, которая имеет маршрут по умолчанию в основной таблице маршрутизации
            return servers.get(0);
        }
        if (!ipv4ConnectedNetworkDns.isEmpty()) { // берем ipv4 dns сервер из сети, которая не имеет маршрута по умолчанию в основной таблице маршрутизации
            return ipv4ConnectedNetworkDns.get(0);
        }
        // When both lists are empty, hasIpv4Dns is necessarily false here. So null is returned
        // whenever any connected network listed an IPv6 DNS server, leaving resolution to the
        // stack instead of forcing the IPv4 fallback.
        if (hasIpv6 && !hasIpv4Dns) {
            return null; // нет ipv4 dns сервера, но в сети есть ipv6, возвращаем null
        }
        return defaultNameServer; // ipv4 dns сервер не найден
    }

    /**
     * True if any route of the link is a default route.
     */
    private boolean linkPropertiesHasDefaultRoute(LinkProperties lp) {
        for (RouteInfo routeInfo : lp.getRoutes()) {
            if (routeInfo.isDefaultRoute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids index codecIdMap: 3 is opus, 1 is PCMA, 0 is G729. Only Opus is enabled, so
     * createCodecsPriorityMap later adds PCMA unless Opus-only is allowed.
     */
    private static ArrayList<SipCodec> createDefaultCodecsList() {
        ArrayList<SipCodec> codecs = new ArrayList<>(4);
        codecs.add(new SipCodec(3, "Opus", true));
        codecs.add(new SipCodec(1, "G.711a", false));
        codecs.add(new SipCodec(0, "G.729", false));
        return codecs;
    }

    /**
     * Sends messages to the static logger with this class's fixed tag.
     */
    private void log(int level, String log) {
        log(level, "mangosip.CallManager", log);
    }

    /**
     * Does nothing once shutdown has cleared the logger or when none was passed in.
     */
    public static void log(int level, String tag, String log) {
        if (logger != null) {
            logger.log(level, tag, log);
        }
    }

    /**
     * Запуск воспроизвеления вызывов
     *
     * @param account учетная запись
     * @param password пароль
     * @return статус успеха операции
     */
    @Override
    public boolean startup(String account, String password, Settings settings) {
        // The Handler binds to the calling thread's Looper, so startup must run on a thread that
        // has one. Registration of event handlers locks on the class instead.
        syncHandler = new Handler();
        // No core means the constructor failed, and nothing can start.
        if (mCore == null) {
            return false;
        }
        // An existing account means startup already succeeded, so a repeated call is a no-op that
        // reports success and keeps the old settings.
        if (mAccount != null) {
            return true;
        }
        // Order matters: core settings must be set before start; codecs, devices and the tone
        // generator can be set up only on a started core; the dial mode and account follow.
        // Listeners hear onStartup only after all of this succeeds.
        try {
            configureCoreSettings(settings);
            mCore.start();
            checkDevices(mCore);
            setDialMode(settings.dtmfMode);
            createAccounts(account, password, settings);
            onStartup();
            // подписка на состояние телефонных вызовов устройства
            subscribeTelephoneState();
            return true;
        } catch (OperationError e) {
            log(1, "Core startup failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Stores the settings for later codec and proxy-recovery use, then copies the port, RTP,
     * jitter, DTMF, echo-cancellation and call-limit values into the core.
     */
    private void configureCoreSettings(Settings settings) {
        currentSettings = settings;
        ICore.ISettings coreSettings = mCore.getSettings();
        coreSettings.setUseTCP(settings.useTCP);
        coreSettings.setPort(settings.localPort);
        coreSettings.setPortRange(settings.localPortRange);
        coreSettings.setRtpPort(settings.rtpPort);
        coreSettings.setRtpPortRange(settings.rtpPortRange);
        coreSettings.setJitterBuffer(settings.jitterBufferSize);
        coreSettings.setDtmfPayload(settings.dtmfPayload);
        coreSettings.enableAec(settings.enableAEC);
        coreSettings.setMaxCalls(settings.maxCalls);
    }

    /**
     * Останов воспроизведения вызовов
     */
    @Override
    public void shutdown() {
        // Teardown order: stop sensor and phone-state listening, cancel any pending
        // re-registration, drop live calls, then release the account, call wrappers, core and
        // library, in that order.
        if (mProximityListener != null) {
            mProximityListener.enable(false);
        }
        // отмена подписки на состояние телефонных вызовов устройства
        unsubscribeTelephoneState();
        cancelRegisterRecovering();
        log(5, "#shutdown synchronized");
        // Iterates a snapshot, so drop callbacks that change mCallList during the loop do not
        // disturb it. A failing drop is skipped so the rest still get dropped.
        for (Call call : getCalls()) {
            try {
                call.drop(0);
            } catch (OperationError ignored) {
            }
        }
        if (mLib == null) {
            return;
        }
        if (mCore != null) {
            destroyAccounts();
            mHandlers = new LinkedHashMap<>();
            synchronized (mCallList) {
                // Each wrapper in the map is released, including calls that had already
                // disconnected and left mCallList.
                for (int i = 0, n = mCallMap.size(); i < n; ++i) {
                    mCallMap.valueAt(i).delete();
                }
                mCallMap.clear();
            }
            log(5, "#shutdown synchronized 2");
            synchronized (mCallList) {
                mCallList.clear();
            }
            mAudioController.reset();
            try {
                mCore.shutdown();
            } catch (OperationError e) {
                log(1, "Core shutdown failed: " + e.getMessage());
            }
            // Clearing mCore makes later startup, codec and dial-mode calls on this instance
            // return early.
            mCore = null;
            onShutdown();
        }
        // After the library is deleted and the context is cleared, the instance cannot be started
        // again.
        mLib.delete();
        mLib = null;
        mContext = null;
        logger = null;
    }

    /**
     * Регистрация текущей учетной записи sip
     */
    @Override
    public void register() {
        // Registration failures are only logged. The account state and the onRegistrationFailed
        // callback report the outcome.
        if (mAccount == null) {
            return;
        }
        try {
            mAccount.register();
        } catch (OperationError e) {
            log(1, "can't register account " + e.getMessage());
        }
    }

    /**
     * Разрегистрация текущей учетной записи sip
     */
    @Override
    public void unregister() {
        if (mAccount == null) {
            return;
        }
        try {
            mAccount.unRegister();
        } catch (OperationError e) {
            log(1, "can't unregister account " + e.getMessage());
        }
    }

    @Override
    public void handleNetworkChange() {
        // Catches Throwable, not just OperationError, so any failure inside the engine's
        // network-change handling is logged instead of reaching the caller.
        if (mAccount == null) {
            return;
        }
        try {
            mAccount.handleNetworkChange();
        } catch (Throwable e) {
            log(1, "can't handleNetworkChange account " + e.getMessage());
        }
    }

    /**
     * Статус регистрации текущей учетной записи
     *
     * @return true, если текущая учетная запись зарегистрировна
     */
    @Override
    public boolean isRegistered() {
        // False before startup and after shutdown, as well as in any non-REGISTERED state.
        return mAccount != null && mAccount.getState() == IAccount.State.REGISTERED;
    }

    /**
     * Статус текущей учетной записи
     */
    @Override
    public IAccount.State getAccountState() {
        // Before startup and after shutdown, this reports UNREGISTERED instead of null.
        return (mAccount == null) ? IAccount.State.UNREGISTERED : mAccount.getState();
    }

    /**
     * Код ошибки, полученной от сервера при последней регистрации
     *
     * @return код ошибки
     */
    @Override
    public int getRegistrationStatusCode() {
        // 0 means there is no account to report on.
        return (mAccount != null) ? mAccount.getStatusCode() : 0;
    }

    /**
     * Комментарий сервера после последней регистрации
     *
     * @return комментарий сервера
     */
    @Override
    public String getRegistrationStatusText() {
        // null means there is no account to report on.
        return (mAccount != null) ? mAccount.getStatusText() : null;
    }

    /**
     * Изменение настроек регистрации
     *
     * @param useTCP использовать tcp подключение
     * @param outboundProxy адрес прокси сервера
     * @param localPort порт приложения для sip-общения
     * @param localPortRange количество язычетованных портов для sip-общения
     */
    @Override
    public void changeRegistrationSettings(boolean useTCP, String outboundProxy, String outboundProxyIP, int localPort, int localPortRange) {
        // Reads both references once so that a concurrent shutdown cannot null them halfway. Does
        // nothing unless the manager is started.
        ICore core = mCore;
        IAccount account = mAccount;
        if (core == null || account == null) {
            return;
        }
        ICore.ISettings settings = core.getSettings();
        // The values are stored in currentSettings as well, so later proxy recovery and codec
        // setup see the new proxy and ports.
        log(3, "#portass1 " + outboundProxy + ", " + localPort + "-" + localPortRange);
        currentSettings.useTCP = useTCP;
        currentSettings.outboundProxy = outboundProxy;
        currentSettings.outboundProxyIP = outboundProxyIP;
        currentSettings.localPort = localPort;
        currentSettings.localPortRange = localPortRange;
        account.setOutboundProxy(outboundProxy);
        settings.setUseTCP(useTCP);
        settings.setPort(localPort);
        settings.setPortRange(localPortRange);
        // Повторная регистрация выполняется с задержкой после разрегистрации
        if (recoveringTask != null) {
            mMainHandler.removeCallbacks(recoveringTask);
        }
        recoveringTask = new Runnable() {
            @Override
            public void run() {
                // Reads mAccount again when it runs, so a shutdown during the 200 ms delay makes
                // the task do nothing.
                IAccount account = mAccount;
                if (account == null) {
                    return;
                }
                // Clearing the field before re-registering allows proxy recovery to schedule a new
                // task if this registration fails.
                recoveringTask = null;
                log(3, "#portass2");
                try {
                    account.modify();
                    account.register();
                } catch (Exception ignored) {
                }
            }
        };
        // Unregistering first and re-registering after a short delay lets the engine apply the
        // changed transport and ports to a fresh registration.
        try {
            account.unRegister();
        } catch (Exception ignored) {
        }
        mMainHandler.postDelayed(recoveringTask, 200L);
    }

    /**
     * Обработчик событий. Вызывается в контексте обработчика,
     * созданного в текущем потоке
     * @param handler обработчик событий
     */
    @Override
    public void addEventHandler(EventHandler handler) {
        // The new Handler binds to the calling thread's Looper, so that thread must have one and
        // receives this listener's callbacks. Adding the same listener again replaces its Handler
        // but keeps its first position in the map.
        synchronized (CallManager.class) {
            Map<EventHandler, Handler> handlers = new LinkedHashMap<>(mHandlers);
            handlers.put(handler, new Handler());
            mHandlers = handlers;
        }
    }

    /**
     * Обработчик событий. Вызывается в контексте переданного обработчика
     * @param handler обработчик событий
     * @param h системный обработчик, в контексте которого вызывается handler
     */
    @Override
    public void addEventHandler(EventHandler handler, Handler h) {
        // Events for this listener are posted to the given Handler and run on that Handler's
        // thread.
        synchronized (CallManager.class) {
            Map<EventHandler, Handler> handlers = new LinkedHashMap<>(mHandlers);
            handlers.put(handler, h);
            mHandlers = handlers;
        }
    }

    /**
     * Обработчик событий
     * @param handler обработчик событий
     */
    @Override
    public void removeEventHandler(EventHandler handler) {
        // Removes every callback and message still queued on that listener's Handler, so no
        // further events reach the listener, even ones already posted.
        synchronized (CallManager.class) {
            Map<EventHandler, Handler> handlers = new LinkedHashMap<>(mHandlers);
            Handler h = handlers.remove(handler);
            if (h != null) {
                h.removeCallbacksAndMessages(null);
            }
            mHandlers = handlers;
        }
    }

    /**
     * Создание нового исходящего вызова
     *
     * @param string адрес получателя
     * @return интерфейс к новому вызову
     * @throws OperationError ошибка во время создания вызова
     */
    @Override
    public ICall makeCall(String string) throws OperationError {
        // A null address returns null without contacting the engine. An engine error is logged and
        // rethrown.
        if (string == null) {
            return null;
        }
        try {

            // The engine returns a temporary wrapper. Its native pointer is registered through
            // createCallFromReference, and the temporary wrapper is then deleted, so only the
            // registered Call keeps a reference.
            Call callRef = (Call) mAccount.makeCall(mCallEventHandler, string, false);
            Call call = createCallFromReference(callRef.getPthis(), true);
            // null means the call was rejected as a duplicate call ID or an ignored context; the
            // engine call is dropped so it does not linger.
            if (call == null) {
                callRef.drop(0);
                callRef.delete();
                return null;
            }
            callRef.delete();
            call.setEventHandler(mCallEventHandler);
            // Voice calls turn on the proximity sensor at once. The video variant below does not.
            mProximityListener.enable(true);
            return call;
        } catch (OperationError e) {
            log(1, "can't make call: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public ICall makeVideoCall(String string, String type, String callerName) throws OperationError {
        if (string == null) {
            return null;
        }
        try {
            // Same registration path as makeCall, but the proximity sensor is left off;
            // notifyStateChange also skips it for video conferences.
            Call callRef = (Call) mAccount.makeConferenceCall(mCallEventHandler, string, type, callerName);
            Call call = createCallFromReference(callRef.getPthis(), true);
            if (call == null) {
                callRef.drop(0);
                callRef.delete();
                return null;
            }
            callRef.delete();
            call.setEventHandler(mCallEventHandler);
            return call;
        } catch (OperationError e) {
            log(1, "can't make video call: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public ICall setupTransfer(ICall call, String string) throws OperationError {
        if (string == null) {
            return null;
        }
        try {

            // The consultation call for the transfer is created by the existing call and then
            // registered like a normal outgoing call.
            Call callRef = (Call) call.setupTransfer(string, mCallEventHandler);
            Call call1 = createCallFromReference(callRef.getPthis(), true);
            if (call1 == null) {
                callRef.drop(0);
                callRef.delete();
                return null;
            }
            callRef.delete();
            call1.setEventHandler(mCallEventHandler);
            mProximityListener.enable(true);
            return call1;
        } catch (OperationError e) {
            log(1, "can't make call for transferring: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Последовательный доступ к вызовам
     *
     * @return итератор изменяемых активных вызовов
     */
    @Override
    public Iterator<ICall> getActiveCalls() {
        // Returns an iterator over a snapshot taken when it is created. Calls added or removed
        // later do not affect it, and remove is unsupported.
        return new Iterator<ICall>() {

            private final Call[] calls = copyCalls();
            private int index = 0;

            private Call[] copyCalls() {
                log(5, "#copyCalls synchronized");
                synchronized (mCallList) {
                    return mCallList.toArray(new Call[mCallList.size()]);
                }
            }

            @Override
            public boolean hasNext() {
                return index < calls.length;
            }

            @Override
            public ICall next() {
                return calls[index++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Количество активных вызовов
     *
     * @return количество активных вызовов
     */
    @Override
    public int getActiveCallCount() {
        // Read without the list lock, so the count may be stale while calls are being added or
        // removed.
        return mCallList.size();
    }

    /**
     * Copies under the list lock so callers can iterate without holding it.
     */
    private List<Call> getCalls() {
        synchronized (mCallList) {
            return new ArrayList<>(mCallList);
        }
    }

    /**
     * Вызов по идентификатору вызова
     *
     * @return вызов
     */
    @Override
    public ICall callById(String callID) {
        // Linear search over a snapshot of live calls. Disconnected calls are no longer in the
        // list and are not found.
        if (callID == null) {
            return null;
        }
        log(5, "#callById synchronized");
        for (Call call : getCalls()) {
            if (callID.equals(call.getCallID())) {
                return call;
            }
        }
        return null;
    }

    /**
     * Переключение источника звука
     */
    @Override
    public void setSpeakerOn(boolean flag) {
        mAudioController.setSpeakerOn(flag);
    }

    /**
     * Установка громкости микрофона
     *
     * @param levelInPercent громкость микрофона в процентах
     */
    @Override
    public void setMicGain(double levelInPercent) {
        // Sets the volume of every capture device that exposes the audio input interface, not only
        // the default one. Each wrapper obtained is deleted after use.
        try {
            IMediaLayer mediaLayer = mCore.getMediaLayer();
            {
                IDeviceManager deviceManager = mediaLayer.getAudioDeviceManager();
                if (deviceManager != null) {
                    {
                        List<IDevice> devices = deviceManager.getDeviceList();
                        for (IDevice device : devices) {
                            if (device.isCapture()) {
                                // Devices that do not expose this interface return null and are
                                // only logged.
                                IAudioInputDevice inputDevice = (IAudioInputDevice) device.queryInterface("{89060032-54C7-48E3-A20E-81186FA49430}");
                                if (inputDevice != null) {
                                    log(3, "#media found capture device: name='" + device.getName() +
                                        "', isCapture='" + device.isCapture() + "', isRender=" + device.isRender() + ", isDefault=" + device.isDefault());
                                    log(3, "#media changing capture volume[" + device.getName() + "]: from " + inputDevice.getVolumeLevel() + " to " + levelInPercent);
                                    inputDevice.setVolumeLevel(levelInPercent);
                                    inputDevice.delete();
                                } else {
                                    log(3, "#media changing capture volume[" + device.getName() + ": not audio input device");
                                }
                            }
                        }
                        // Clearing drops the Java references to the device wrappers before the
                        // manager itself is deleted.
                        devices.clear();
                    }
                    deviceManager.delete();
                }
            }
            mediaLayer.delete();
        } catch (OperationError e) {
            log(1, "can't get IMediaLayer: " + e.getMessage());
        }
    }

    /**
     * Установка громкости динамика
     *
     * @param levelInPercent громкость динамика в процентах
     */
    @Override
    public void setSpeakerGain(double levelInPercent) {
        // Same walk as setMicGain, but over render devices and their audio output interface.
        try {
            IMediaLayer mediaLayer = mCore.getMediaLayer();
            {
                IDeviceManager deviceManager = mediaLayer.getAudioDeviceManager();
                if (deviceManager != null) {
                    {
                        List<IDevice> devices = deviceManager.getDeviceList();
                        for (IDevice device : devices) {
                            if (device.isRender()) {
                                IAudioOutputDevice outputDevice = (IAudioOutputDevice) device.queryInterface("{31170B46-24F9-4948-983B-EC6EBED6CD08}");
                                if (outputDevice != null) {
                                    log(3, "#media found render device: name='" + device.getName() +
                                        "', isCapture='" + device.isCapture() + "', isRender=" + device.isRender() + ", isDefault=" + device.isDefault());
                                    log(3, "#media changing render volume[" + device.getName() + "]: from " + outputDevice.getVolumeLevel() + " to " + levelInPercent);
                                    outputDevice.setVolumeLevel(levelInPercent);
                                    outputDevice.delete();
                                } else {
                                    log(3, "#media changing render volume[" + device.getName() + ": not audio output device");
                                }
                            }
                        }
                        devices.clear();
                    }
                    deviceManager.delete();
                }
            }
            mediaLayer.delete();
        } catch (OperationError e) {
            log(1, "can't get IMediaLayer: " + e.getMessage());
        }
    }

    /**
     * Posts onStartup to each listener on its own Handler, so listeners run asynchronously after
     * startup returns.
     */
    private void onStartup() {
        for (Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
            final EventHandler eventHandler = entry.getKey();
            entry.getValue().post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onStartup(CallManager.this);
                }
            });
        }
    }

    /**
     * Posts to the listeners present in mHandlers at the moment of the call.
     */
    private void onShutdown() {
        for (Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
            final EventHandler eventHandler = entry.getKey();
            entry.getValue().post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onShutdown(CallManager.this);
                }
            });
        }
    }

    /**
     * Сопоставление имени кодека с приоритетом
     * @return имена кодеков в сопоставлении с приоритетом
     */
    private Map<String, Integer> createCodecsPriorityMap() {
        // Example with the default list: opus gets 128 (enabled), PCMA gets 0 (disabled), G729
        // gets 0 (disabled), and the counter ends at 125. With one enabled codec, which is Opus,
        // and allowOpusOnly false, PCMA is then set to 125. A disabled codec gets 0 but still uses
        // up one priority step.
        Map<String, Integer> priorities = new LinkedHashMap<>();
        int priority = 0x80;
        boolean hasOpus = false;
        int enabledCodecCount = 0;
        for (SipCodec codec : mCodecs) {
            // Ids with no name in codecIdMap are skipped and do not use up a priority step.
            if (codec.id < 0 || codec.id >= codecIdMap.length) {
                continue;
            }
            String id = codecIdMap[codec.id];
            priorities.put(id, codec.enabled ? priority : 0);
            priority--;
            // The counter reaches 0 only after 128 mapped codecs; 0 is the "disabled" value, so an
            // enabled codec must never be given it.
            if (priority == 0) {
                throw new IllegalStateException("Codec priority underflowed");
            }
            if (codec.enabled) {
                enabledCodecCount++;
                if (id.equals(codecIdMap[3])) {
                    hasOpus = true;
                }
            }
        }
        // Opus-only with the flag off would leave no fallback codec. PCMA is then given the next
        // free priority, below Opus, even if it was disabled or absent from the list.
        if (hasOpus && enabledCodecCount < 2 && !currentSettings.allowOpusOnly) {
            // Если включен только OPUS, добавляется PCMA
            priorities.put(codecIdMap[1], priority);
            log(2, "#createCodecsPriorityMap insert PCMA");
        } else {
            log(2, "#createCodecsPriorityMap count=" + enabledCodecCount);
        }

        return priorities;
    }

    /**
     * Returns the text before the first occurrence of ch, or the whole string; for example
     * "PCMA/8000" cut at '/' gives "PCMA".
     */
    private String substringUpto(String str, int ch) {
        int index = str.indexOf(ch);
        return (index != -1)
            ? str.substring(0, index)
            : str;
    }

    /**
     * Sets each engine codec's priority from the map. Engine codecs not named in the map are set
     * to 0.
     */
    private void configureCodecs(IDeviceManager deviceManager) {
        Map<String, Integer> priorities = createCodecsPriorityMap();
        try {
            List<ICodec> codecs = deviceManager.getCodecList();
            for (ICodec codec : codecs) {
                String name = codec.getName();
                // Engine names may carry a "/…" suffix, so only the part before it is looked up.
                Integer priorityFound = priorities.get(substringUpto(name, '/'));
                int priority = (priorityFound != null) ? priorityFound : 0;
                int prevPriority = codec.setPriority(priority);
                log(3, "#configureCodecs found codec: name='" + name +
                    "', description='" + codec.getDescription() +
                    "', priority was: " + prevPriority + " now: " + priority);
                // Opus codecs also get the current OpusSettings object, whether or not Opus is
                // enabled.
                if (name.startsWith("opus")) {
                    codec.setParam(1, currentSettings.opus);
                }
            }
            codecs.clear();
        } catch (OperationError e) {
            log(1, "#configureCodecs failed to apply codecs " + e.getMessage());
        }
    }

    /**
     * Runs right after core start. It applies codec priorities and hands the tone generator of
     * each render device that exposes one to the audio controller; with several render devices,
     * the last one processed is kept.
     */
    private void checkDevices(ICore core) {
        try {
            IMediaLayer mediaLayer = core.getMediaLayer();
            {
                IDeviceManager deviceManager = mediaLayer.getAudioDeviceManager();
                if (deviceManager != null) {
                    configureCodecs(deviceManager);

                    {
                        List<IDevice> devices = deviceManager.getDeviceList();
                        for (IDevice device : devices) {
                            log(3, "#media found device: name='" + device.getName() +
                                "', isCapture='" + device.isCapture() + "', isRender=" + device.isRender() + ", isDefault=" + device.isDefault());
                            if (device.isRender()) {
                                IAudioOutputDevice outputDevice = (IAudioOutputDevice) device.queryInterface("{31170B46-24F9-4948-983B-EC6EBED6CD08}");
                                if (outputDevice != null) {
                                    IToneGenerator toneGenerator = (IToneGenerator) outputDevice.queryInterface("{83AFF66D-9874-4272-B2A3-4101F65E5A33}");
                                    mAudioController.setToneGenerator(toneGenerator);
                                    outputDevice.delete();
                                }
                            }
                        }
                        devices.clear();
                    }
                    deviceManager.delete();
                }
            }
            mediaLayer.delete();
        } catch (OperationError e) {
            log(1, "can't get IMediaLayer: " + e.getMessage());
        }
    }

    /**
     * Получение списка SipCodec
     * @return копия списка SipCodec
     */
    @Override
    public List<SipCodec> getSipCodecs() {
        // Rebuilds the default list if none is set, and returns a copy so callers cannot change
        // the internal list.
        if (mCodecs == null) {
            mCodecs = createDefaultCodecsList();
        }
        return new ArrayList<>(mCodecs);
    }

    /**
     * Установка списка SipCodec
     * @param codecs список SipCodec
     */
    @Override
    public void configureSipCodecs(List<SipCodec> codecs, boolean allowOpusOnly, OpusSettings opusSettings) {
        // Settings and codec order are stored even without a core. They then take effect at the
        // next startup through checkDevices; with a running core they are applied at once.
        currentSettings.allowOpusOnly = allowOpusOnly;
        currentSettings.opus = opusSettings;
        mCodecs = new ArrayList<>(codecs);
        ICore core = mCore;
        if (core == null) {
            return;
        }
        try {
            IMediaLayer mediaLayer = core.getMediaLayer();
            {
                IDeviceManager deviceManager = mediaLayer.getAudioDeviceManager();
                if (deviceManager != null) {
                    configureCodecs(deviceManager);
                    deviceManager.delete();
                }
                mediaLayer.delete();
            }
        } catch (OperationError e) {
            log(1, "failed to configure codecs " + e.getMessage());
        }
    }

    /**
     * Установка статуса "Занят"
     * @param busy Фдаг занятости
     */
    @Override
    public void setBusy(Boolean busy) {
        // Affects only calls created after this point; existing calls are untouched.
        mBusy = busy;
    }

    /**
     * Получение статуса "Занят"
     * @return Фдаг занятости
     */
    @Override
    public Boolean getBusy() {
        return mBusy;
    }

    /**
     * Установка режима набора
     * @param mode Режим набора
     */
    @Override
    public void setDialMode(ICall.DialMode mode) {
        // RFC2833 mode turns on telephone-event DTMF in the core; every other mode turns it off.
        // Without a core, nothing is stored.
        ICore core = mCore;
        if (core == null) {
            return;
        }
        core.enableTelephoneEvents(mode == ICall.DialMode.RFC2833);
    }

    private void createAccounts(String account, String password, Settings settings) {

        // The account object is created before the address is checked. An address without exactly
        // one "@" leaves mAccount set but unconfigured.
        mAccount = mCore.createAccount();

        String[] userInfo = account.split("@");
        if (userInfo.length != 2) {
            log(1, "invalid account " + account);
            return;
        }
        String user_name = userInfo[0];
        String user_host = userInfo[1];

        mAccount.setUserName(user_name);
        mAccount.setPassword(password);
        mAccount.setRegistrar(user_host);
        // Starts with whichever proxy the last recovery switch selected.
        if (useProxyIP) {
            mAccount.setOutboundProxy(settings.outboundProxyIP);
        } else {
            mAccount.setOutboundProxy(settings.outboundProxy);
        }

        mAccount.setDisplayName(user_name);
        // The retry count is fixed here and does not come from Settings.
        mAccount.setRegRetry(10);
        mAccount.setRegTimeot(settings.registerTimeoutSeconds);
        // Refresh delay is the expiry minus the update period, not below 0: a 600 s expiry with a
        // 60 s period gives 540; a 30 s expiry with a 60 s period gives 0.
        mAccount.setRegDelayBeforeRefresh(Math.max(settings.registerTimeoutSeconds - settings.registerUpdatePeriodSeconds, 0));
        mAccount.setEventHandler(mAccountEventHandler);
        mAccount.setSubscriber(false);
        mAccount.setUseSRTP(settings.useSRTP);
    }

    /**
     * The event handler is detached before delete so the engine does not call back into a deleted
     * account.
     */
    private void destroyAccounts() {
        if (mAccount != null) {
            mAccount.setEventHandler(null);
            mAccount.delete();
            mAccount = null;
        }
    }

    @Override
    public void setKeepAlive(boolean flag, long timeout) {
        // Enabling keep-alive restarts a pending recovery task with the full timeout. Disabling it
        // leaves any pending task scheduled.
        keepAliveTimeout = timeout;
        keepAlive = flag;
        log(5, "#proxy7 keepAlive=" + flag);
        if (flag) {
            if (recoveringTask != null) {
                mMainHandler.removeCallbacks(recoveringTask);
                mMainHandler.postDelayed(recoveringTask, keepAliveTimeout);
            }
        }
    }

    /**
     * Runs on each registration error. It unregisters, flips between the IP proxy and the named
     * proxy, and schedules re-registration: 200 ms after switching to the IP, or keepAliveTimeout
     * after switching back. While a task is pending, further errors are ignored.
     */
    private void recoverByProxyChange() {
        final Settings settings = currentSettings;
        if (recoveringTask != null) {
            log(3, "#proxy1");
            return;
        }
        log(3, "#proxy2");
        recoveringTask = new Runnable() {
            @Override
            public void run() {
                // When the switch-back run finds keep-alive off, it returns without clearing
                // recoveringTask. Later errors then stay ignored until setKeepAlive(true) reposts
                // the task, or cancelRegisterRecovering clears it.
                if (!CallManager.this.useProxyIP && !keepAlive) {
                    log(5, "#proxy6 keepAlive=false");
                    return;
                }
                recoveringTask = null;
                log(3, "#proxy3");
                try {
                    mAccount.modify();
                    mAccount.register();
                } catch (Exception ignored) {
                }
            }
        };
        try {
            mAccount.unRegister();
        } catch (Exception ignored) {
        }
        // Flipping before choosing the proxy makes consecutive errors alternate: name → IP → name
        // and so on.
        useProxyIP = !useProxyIP;
        if (useProxyIP) {
            mAccount.setOutboundProxy(settings.outboundProxyIP);
            mMainHandler.postDelayed(recoveringTask, 200L);
        } else {
            mAccount.setOutboundProxy(settings.outboundProxy);
            mMainHandler.postDelayed(recoveringTask, keepAliveTimeout);
        }

    }

    /**
     * Removes and forgets any pending re-registration. Called on shutdown and when registration
     * succeeds.
     */
    private void cancelRegisterRecovering() {
        if (recoveringTask == null) {
            log(3, "#proxy4");
            return;
        }
        log(3, "#proxy5");
        mMainHandler.removeCallbacks(recoveringTask);
        recoveringTask = null;
    }

    /**
     * Runs on whatever thread the engine uses for callbacks. Anything that touches call setup UI
     * or audio is posted to mMainHandler or to the listeners' Handlers.
     */
    private final IAccountEventHandler mAccountEventHandler = new IAccountEventHandler() {
        @Override
        public void onRegStateChanged(long pref) {
            // The state is read once and captured, so every listener sees the same value even if
            // it changes before their runnable runs.
            final IAccount.State state = mAccount.getState();
            // A successful registration ends proxy recovery, and the current proxy choice stays as
            // it is.
            if (state == IAccount.State.REGISTERED) {
                cancelRegisterRecovering();
            }
            for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                final EventHandler eventHandler = entry.getKey();
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onRegistrationChanged(state);
                    }
                });
            }
        }

        @Override
        public void onIncomingCall(long pref, long callRef) {
            // The wrapper is registered on the engine thread so later call events can find it by
            // reference. null means duplicate or ignored; nothing more happens in that case.
            final Call call = createCallFromReference(callRef, true);
            if (call == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onIncomingCall(call);
                }
            });
        }

        private void onIncomingCall(final Call call) {

            // The event handler is set before the in-call check, so engine events for a call
            // rejected busy are still tracked.
            call.setEventHandler(mCallEventHandler);

            // check device state
            if (isDeviceInCall()) {
                return;
            }

            {
                log(6, "will handleStateChange - incoming call");
                {
                    playCallStateTone(call);
                    try {
                        call.accept();
                    } catch (OperationError e) {
                        log(1, "accept failed - " + e.getMessage());
                    }
                    // Ringing focus is taken only when this is the sole live call. A second
                    // incoming call does not take focus from the current one.
                    if (mCallList.size() == 1) {
                        mAudioController.requestFocusRinging();
                    }
                }

                // Уведомление источника
                {
                    for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                        final EventHandler eventHandler = entry.getKey();
                        entry.getValue().post(new Runnable() {
                            @Override
                            public void run() {
                                eventHandler.onCallIncoming(call);
                            }
                        });
                    }
                }

            }
        }

        @Override
        public void onCallNotify(long pref, long callRef) {

        }

        @Override
        public void onRegisterError(long pref, int code, String reason) {
            // Each error flips to the other proxy and re-registers, unless a recovery is already
            // pending.
            log(1, "#onRegisterError #" + code + " " + reason);
            recoverByProxyChange();
        }

        @Override
        public void onRegisterFailed(long pref, final int code, final String description) {
            // Failures go only to the listeners; proxy recovery is not started here.
            for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                final EventHandler eventHandler = entry.getKey();
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onRegistrationFailed(code, description);
                    }
                });
            }
        }

        @Override
        public void onUnregisterError(long pref, int code, String reason) {

        }

        @Override
        public void onUnregisterFailed(long pref, int code, String reason) {

        }

        // Finds the call by call ID, not by native reference, so calls that have left the live
        // list are reported as unknown.
        @Override
        public void onCallRecordStatus(long pRef, String cid, int status, int errorCode, String errorMsg) {

            log(6, "call #record info - callId: " + cid + ", status: " + status + ", error: " + errorMsg + " ("+errorCode+")");
            ICall call = callById(cid);
            if (call == null) {
                log(1, "call #record info - callId: " + cid + " is unknown");
                return;
            }

            ICall.RecordingState rs;

            // 1 maps to RECORDING, 2 to NONE, and 3 with error code 502 to NOT_AVAILABLE. Any
            // other status, or any other error code, returns without changing the call or
            // notifying anyone.
            switch (status) {
            case 1: // START
                rs = ICall.RecordingState.RECORDING;
                break;

            case 2: // STOP
                rs = ICall.RecordingState.NONE;
                 break;

            case 3: // ERROR
                switch (errorCode) {
                case 502:
                    rs = ICall.RecordingState.NOT_AVAILABLE;
                     break;

                default:
                    return;
                }
                break;

            default:
                return;
            }

            call.setRecordingState(rs);
            notifyCallRecordingStateChange(call, rs);
        }

        @Override
        public void onSMSReceived(long cRef, String from, String message) {
        }

        @Override
        public void onSMSDeliveryStatus(long pRef, long sRef, String cid, int status, String statusText) {
        }

    };

    /**
     * Finds calls that have already disconnected as well, because map entries stay until shutdown.
     */
    private Call getCallFromReference(long ref) {
        synchronized (mCallList) {
            return mCallMap.get(ref);
        }
    }

    /**
     * Idempotent per native reference: a second event for the same pointer returns the same
     * wrapper. Synchronizing on this serializes creation between the engine thread and the callers
     * of makeCall.
     */
    private synchronized Call createCallFromReference(final long pref, boolean ignoreDuplicates) {
        Call call = getCallFromReference(pref);
        if (call != null) {
            return call;
        }
        call = new Call(pref, mAccount, mCallEventHandler);
        // The wrapper holds its own reference to the native call. Each rejection path below
        // releases it.
        call.addRef();

        // защита от дублирования вызова с тем же идентификатором
        if (ignoreDuplicates) {
            String cid = call.getCallID();
            for (Call c : getCalls()) {
                if (cid.equals(c.getCallID())) {
                    call.releaseRef();
                    return null;
                }
            }
        }

        // Игнорирование вызовов из списка игнорируемых контекстов
        {
            // A matching context is removed as it is used, so each ignoreNextIncomingContextId
            // entry rejects only one call.
            String context = call.getSwitchCallContext();
            if (context != null && incomingCallsToIgnore.contains(context)) {
                log(3, "ignored (flip ignore-list)");
                try {
                    incomingCallsToIgnore.remove(context);
                    call.releaseRef();
                } catch (Throwable e) {
                    log(1, "ignored failed - " + e.getMessage());
                }
                return null;
            }
        }
        synchronized (mCallList) {
            // Only the first call of a session clears any pending end-of-call action and saves the
            // audio state that the last disconnect restores. The saved state records whether that
            // first call was outgoing.
            if (mCallList.size() == 0) {
                mAudioController.setOnEndTone(null);
                mAudioController.saveState(call.getDirection() == ICall.Direction.OUTBOUND);
            }
            mCallMap.put(pref, call);
        }
        log(5, "#callFromReference synchronized");
        synchronized (mCallList) {
            mCallList.add(call);
        }

        // Calls are still registered and announced when rejected busy, so their DISCONNECTED event
        // cleans them up normally.
        if (isDeviceInCall()) {
            log(3, "#dropBusy CALL_STATE_OFFHOOK or CALL_STATE_RINGING : true");
            call.dropBusy();
        }
        // Busy status rejects only incoming calls; outgoing calls made while busy proceed.
        if (mBusy && call.getDirection() == ICall.Direction.INBOUND) {
            log(3, "#dropBusy isBusy");
            call.dropBusy();
        }

        final Call newCall = call;

        // Уведомления
        {
            // Each listener hears onActiveCallAdded from its own Handler, after this method has
            // returned.
            for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                final EventHandler eventHandler = entry.getKey();
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onActiveCallAdded(newCall);
                    }
                });
            }
        }
        return call;
    }


    /**
     * On Android 11 and later without phone-state permission, this reports no cellular call, so
     * busy rejection and incoming-call suppression never trigger.
     */
    private boolean isDeviceInCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        TelephonyManager phoneMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneMgr != null && phoneMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Every state callback runs on the engine's thread, looks up the wrapper by native reference
     * and ignores references it does not know.
     */
    private final ICallEventHandler mCallEventHandler = new ICallEventHandler() {
        private void notifyStateChange(long pref, final ICall.State state) {
            final Call call = getCallFromReference(pref);
            if (call == null) {
                return;
            }
            // The wrapper refreshes its state first, so the call.getState() checks below see the
            // engine's current value.
            call.onCallStateChanged();
            // включаем датчик приближения в момент соединения,
            // кроме видеоконференций
            switch (state) {
            // The proximity sensor is turned on at the first connected or answering event, except
            // for video conferences.
            case CONNECTED:
            case ANSWERING:
                if (!mProximityListener.isEnabled() && !call.isVideoConf()) {
                    mProximityListener.enable(true);
                }
                break;
            default:
                break;
            }
            // при HOLD эти состояния не обрабатываются
            switch (state) {
            // A call whose state is HOLD ignores late connect-type events: no focus change,
            // listener notice, cleanup or tone.
            case CONNECTED:
            case ANSWERING:
            case CONNECTING:
                if (call.getState() == ICall.State.HOLD) {
                    return;
                }
                break;
            default:
                break;
            }

            {
                log(6, "will handleStateChange - callStateChange " + state);
                {
                    switch (state) {
                    // Alerting already takes communication focus, so the early media of outgoing
                    // calls gets audio.
                    case CONNECTED:
                    case ALERTING:
                        if (!call.isVideoConf()) {
                            mAudioController.requestFocusConnected();
                        }
                        break;

                    // Both hold directions detach the microphone and speaker from the call.
                    case HOLD:
                    case ONHOLD:
                        deactivateAudio(call);
                        break;

                    default:
                        break;
                    }
                }

                // Уведомления
                {
                    // Listeners get the state event before onActiveCallRemoved for the same call.
                    for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                        final EventHandler eventHandler = entry.getKey();
                        entry.getValue().post(new Runnable() {
                            @Override
                            public void run() {
                                eventHandler.onCallState(call, state);
                            }
                        });
                    }
                }

                // Чистка неактуальных вызовов из списка
                if (state == ICall.State.DISCONNECTED) {
                    log(5, "#notifyStateChange synchronized");
                    final int count;
                    synchronized (mCallList) {
                        mCallList.remove(call);
                        count = mCallList.size();
                    }
                    for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                        final EventHandler eventHandler = entry.getKey();
                        entry.getValue().post(new Runnable() {
                            @Override
                            public void run() {
                                eventHandler.onActiveCallRemoved(call);
                            }
                        });
                    }

                    // Сброс состояния источника после звука отбоя
                    if (count == 0) {
                        mAudioController.setOnEndTone(new Runnable() {
                            @Override
                            public void run() {
                                // Проверка, что нет активных вызовов (вышедших из HOLD)
                                if (getCalls().size() != 0) {
                                    return;
                                }
                                mProximityListener.enable(false);
                                mAudioController.restoreState();
                                mAudioController.releaseFocus(AudioController.FocusState.NONE);
                            }
                        });
                    }
                }

                // A tone plays for every state that gets this far, including DISCONNECTED.
                playCallStateTone(call);
            }
        }

        // Listeners only get a notice here; the result goes back to the engine from onRedirection.
        private void notifyRedirection(long pref, final String uri) {
            final Call call = getCallFromReference(pref);
            if (call == null) {
                return;
            }

            for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                final EventHandler eventHandler = entry.getKey();
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onCallRedirection(call, uri);
                    }
                });
            }
        }

        @Override
        public void onDisconnect(long pref) {
            notifyStateChange(pref, ICall.State.DISCONNECTED);
        }

        @Override
        public void onProceeding(long pref) {
            notifyStateChange(pref, ICall.State.PROCEEDING);
        }

        @Override
        public void onAlerting(long pref) {
            notifyStateChange(pref, ICall.State.ALERTING);
        }

        @Override
        public void onRinging(long pref) {
            notifyStateChange(pref, ICall.State.RINGING);
        }

        // Trying is reported through its own listener callback and does not go through
        // notifyStateChange.
        @Override
        public void onTrying(long pref) {
            log(3, "onTrying");
            final Call call = getCallFromReference(pref);
            if (call == null) {
                return;
            }

            for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
                final EventHandler eventHandler = entry.getKey();
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onCallTrying(call);
                    }
                });
            }
        }

        @Override
        public void onHold(long pref) {
        }

        @Override
        public void onUnHold(long pref) {
        }

        @Override
        public void onDtmfDigit(long pref, int digit) {

        }

        @Override
        public void onAnswering(long pref) {
            notifyStateChange(pref, ICall.State.ANSWERING);
        }

        @Override
        public void onConnecting(long pref) {
            notifyStateChange(pref, ICall.State.CONNECTING);
        }

        @Override
        public void onConnect(long pref) {
            notifyStateChange(pref, ICall.State.CONNECTED);
        }

        @Override
        public void onReplaced(long pref) {
            notifyStateChange(pref, ICall.State.REPLACED);
        }

        @Override
        public void onSwitchCallID(long pref, String newCallID) {

        }

        @Override
        public void onStateChange(long pref) {

        }


        @Override
        public void onTransferring(long pref) {
            notifyStateChange(pref, ICall.State.TRANSFERRING);
        }

        @Override
        public void onTransferAccepted(long pref) {

        }

        @Override
        public void onTransferred(long pref) {
            notifyStateChange(pref, ICall.State.TRANSFERRED);
        }

        @Override
        public void onTransferFail(long pref) {

        }
        // Returns the ordinal of PENDING to the engine as the redirection result, so the engine
        // does not follow or refuse the redirect at this point.
        @Override
        public int onRedirection(long pref, String uri) {
            notifyRedirection(pref, uri);
            return ICall.RedirectionCode.PENDING.ordinal();
        }

        @Override
        public void onPutOnHold(long pref) {
            notifyStateChange(pref, ICall.State.HOLD);
        }

        // Resume is reported as CONNECTED. It therefore also retakes focus and restarts the
        // sensor, unless the call's refreshed state is still HOLD.
        @Override
        public void onResume(long pref) {
            notifyStateChange(pref, ICall.State.CONNECTED);
        }

        @Override
        public void onTransferUnavailable(long pref) {
        }

        // One second after the transfer completes, this call is dropped if the other side has not
        // already ended it.
        @Override
        public void onTransferComplete(long pref) {
            final Call call = getCallFromReference(pref);
            if (call == null) {
                return;
            }
            log(6, "onTransferComplete " + call.getCallID());
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log(6, "onTransferComplete timeout " + call.getCallID());
                    try {
                        if (call.getState() != ICall.State.DISCONNECTED) {
                            call.drop(0);
                        } else {
                            log(6, "onTransferComplete already disconnected" + call.getCallID());
                        }
                    } catch (OperationError ignore) {
                    }
                }
            }, 1000L);
        }

        @Override
        public void onParticipantUuid(long pf, String uuid)
        {
        }

        @Override
        public void onVideoActive(long pref, boolean isRx, boolean isTx) {
        }

        // Both the rx and tx flags are only logged; activateAudio reads the call's own active
        // flags.
        @Override
        public void onAudioActive(long pref, boolean isRx, boolean isTx) {
            log(3, "onAudioActive rx="+isRx+" tx="+isTx);
            final Call call = getCallFromReference(pref);
            if (call == null) {
                return;
            }
            activateAudio(call);
        }

        @Override
        public void onRecordingStateChange(long pref, ICall.RecordingState state) {
            final Call call = getCallFromReference(pref);
            if (call == null) {
                return;
            }
            notifyCallRecordingStateChange(call, state);
        }

        @Override
        public void onContextID(long pref, String contextID) {
        }

    };

    /*
     * Подключение звука вызова
     */
    private void activateAudio(Call call) {
        // Video conferences keep their audio mode and device routing as they are; only the tone is
        // played for them.
        if (!call.isVideoConf()) {
            log(5, "#activateAudio");
            // режим звука для голосовой связи
            mAudioController.changeAudioManagerMode(AudioManager.MODE_IN_COMMUNICATION);

            // Input and output are attached on their own, each only while its direction is active
            // and the call is not on hold.
            if (call.isAudioTxActive() && call.getState() != ICall.State.HOLD) {
                try {
                    call.connectAudioInput();
                } catch (OperationError e) {
                    log(1, "activateAudioTx failed - " + e.getMessage());
                }
            }
            if (call.isAudioRxActive() && call.getState() != ICall.State.HOLD) {
                try {
                    call.connectAudioOutput();
                } catch (OperationError e) {
                    log(1, "activateAudioRx failed - " + e.getMessage());
                }
            }
        }
        playCallStateTone(call);
    }

    /*
     * Отключение звука вызова
     */
    private void deactivateAudio(Call call) {
        // Each active direction is detached on its own, so a failure on one still lets the other
        // be detached.
        if (!call.isVideoConf()) {
            log(5, "#deactivateAudio");
            if (call.isAudioTxActive()) {
                try {
                    call.disconnectAudioInput();
                    log(6, "deactivatedTx");
                } catch (OperationError e) {
                    log(1, "activateTx failed - " + e.getMessage());
                }
            }
            if (call.isAudioRxActive()) {
                try {
                    call.disconnectAudioOutput();
                    log(6, "deactivatedRx");
                } catch (OperationError e) {
                    log(1, "deactivateRx failed - " + e.getMessage());
                }
            }
        }
    }

    /**
     * The last argument is true when the app is in the background or the proximity sensor has
     * blocked the screen.
     */
    private void playCallStateTone(Call call) {
        mAudioController.playCallStateTone(call, getCalls(), !mIsForeground || mProximityListener.isScreenBlocked());
    }

    /**
     * Shared by the engine's recording callback and the record-status path of the account handler,
     * so listeners hear both through onCallRecordingState.
     */
    private void notifyCallRecordingStateChange(final ICall call, final ICall.RecordingState rs) {
        for (final Map.Entry<EventHandler, Handler> entry : mHandlers.entrySet()) {
            final EventHandler eventHandler = entry.getKey();
            entry.getValue().post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onCallRecordingState(call, rs);
                }
            });
        }
    }

    /**
     * Registers once. If the system refuses with SecurityException, the receiver stays set, so
     * unsubscribe still runs its listen call.
     */
    private void subscribeTelephoneState() {
        if (phoneStateReceiver != null) {
            return;
        }
        phoneStateReceiver = new PhoneStateReceiver();
        TelephonyManager phoneMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            try {
                //noinspection deprecation
                phoneMgr.listen(phoneStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Stops listening and clears the receiver so a later startup can subscribe again.
     */
    private void unsubscribeTelephoneState() {
        if (phoneStateReceiver == null) {
            return;
        }
        TelephonyManager phoneMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            //noinspection deprecation
            phoneMgr.listen(phoneStateReceiver, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateReceiver = null;
    }

    /**
     * Runs on mMainHandler when the phone goes off-hook: established and on-hold calls are put on
     * hold; calls still being set up are dropped.
     */
    private void onTelephoneInCall() {
        log(5, "#onTelephoneInCall synchronized");
        for (final Call call : getCalls()) {
            try {
                ICall.State state;
                // Incoming calls in RINGING, and calls already disconnected, are left untouched.
                switch (state = call.getState()) {
                case CONNECTED:
                case ANSWERING:
                case ONHOLD:
                    call.hold();
                    break;

                case CONNECTING:
                case ALERTING:
                case TRYING:
                case PROCEEDING:
                    call.drop(0);
                    break;
                default:
                    break;
                }
                // Every call is handled in turn; a hold or drop that throws does not stop the
                // loop.
                continue;
            } catch (OperationError ignore) {
            }
        }
    }

    private void onTelephoneInIdle() {
    }

    @Override
    public void setForeground(boolean flag) {
        // Only sets the flag; the next tone decision in playCallStateTone reads it.
        mIsForeground = flag;
    }

    // Контекст, вызов с которым будет проигнорирован один раз
    @Override
    public void ignoreNextIncomingContextId(String contextID) {
        // Adding the same context twice still ignores only one call, because the set keeps one
        // entry.
        incomingCallsToIgnore.add(contextID);
    }

    /**
     * Listens for cellular call state and moves the reaction onto mMainHandler, off the telephony
     * callback thread.
     */
    private class PhoneStateReceiver extends PhoneStateListener {
        private int callState = TelephonyManager.CALL_STATE_IDLE;

        /**
         * Reads callState when it runs. If several changes arrive before the posts run, each run
         * sees the newest state.
         */
        private Runnable onCallStateAction = new Runnable() {
            @Override
            public void run() {
                switch (callState) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        onTelephoneInCall();
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        onTelephoneInIdle();
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                    default:
                        break;
                }
            }
        };

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            // The state is stored before posting so the queued action sees it. The same runnable
            // instance is posted each time.
            callState = state;
            mMainHandler.post(onCallStateAction);
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
