/*
 * Stand-in for libmangosip, the native SIP engine of com.pelmebex.sip (the real engine can't be had).
 * It implements the JNI entry points that com.pelmebex.sip.impl.MangoSIP and the ICall_* functions
 * declare, keeps real state (library, core, accounts, calls, media layer, devices, codecs, tone
 * generator, each reference counted) and reports every change to the app's event handlers from its
 * own engine thread, attached to the JVM, as the real engine does.
 *
 * The remote side is plain text over UDP on loopback, one command a datagram:
 *  - the engine listens on 127.0.0.1:<core port> (ICallManager.Settings.localPort). A remote party
 *    sends there: "INVITE <uri> [display name]" raises an incoming call; "TRYING", "RINGING", "ANSWER",
 *    "BUSY", "BYE" and "DTMF <digits>" act on the newest live call of that sender (or the newest
 *    live call).
 *  - the engine sends to the outbound proxy ("ip:port" of the account) "INVITE <uri> <call-id>" for
 *    each outgoing call, and to a call's peer "RINGING", "OK", "BYE", "HOLD", "RESUME",
 *    "DTMF <digit> <mode>", "REFER <uri>" and "REINVITE", each followed by the call-id.
 *  - lines after the first are headers: as a PBX hands them to a phone, "Switch-Call-ID: <switch>:<call>"
 *    and "Switch-Call-Context: <context>" of an INVITE (incoming) or an ANSWER (the 200 OK of an
 *    outgoing call) name the call's switch session and context.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define ERROR_BASE 200000
#define ERROR_INVALID_CALL (ERROR_BASE + 1)
#define ERROR_INVALID_ARG (ERROR_BASE + 2)
#define ERROR_NOT_IMPLEMENTED (ERROR_BASE + 3)
#define ERROR_INVALID_OPERATION (ERROR_BASE + 4)
#define ERROR_INVALID_STATE (ERROR_BASE + 8)
#define ERROR_NOT_SUPPORTED (ERROR_BASE + 20)

#define GUID_ILibrary "{89CD9209-DC2A-4EB1-997B-4B48B763F478}"
#define GUID_IDevice "{25EEF4AD-E600-4BF2-B719-73078E016C8E}"
#define GUID_IAudioDevice "{9DE4271D-9459-440F-A011-5576A706FD71}"
#define GUID_IAudioInputDevice "{89060032-54C7-48E3-A20E-81186FA49430}"
#define GUID_IAudioOutputDevice "{31170B46-24F9-4948-983B-EC6EBED6CD08}"
#define GUID_IToneGenerator "{83AFF66D-9874-4272-B2A3-4101F65E5A33}"

/* ICall.State, IAccount.State and ICall.Direction ordinals */
enum { S_UNKNOWN, S_DISCONNECTED, S_PROCEEDING, S_ALERTING, S_CONNECTING, S_OFFERED, S_RINGING,
	S_ANSWERING, S_CONNECTED, S_HOLD, S_ONHOLD, S_REPLACED, S_TRANSFERRING, S_TRANSFERRED,
	S_REDIRECTION, S_IDLE, S_TRYING };
enum { A_UNREGISTERED, A_REGISTERED, A_REGISTERING, A_UNREGISTERING };
enum { D_UNKNOWN, D_INBOUND, D_OUTBOUND };

enum { T_LIBRARY = 1, T_CORE, T_ACCOUNT, T_CALL, T_MEDIA, T_DEVMGR, T_DEVICE, T_CODEC, T_TONEGEN };

#define MAX_OBJS 65536
#define HANDLE_BASE 0x4D470000L
#define NDEV 2
#define NCODEC 4

typedef struct obj {
	int type, refs, idx;
	int core;              /* owning core, for everything below the library */
	jobject handler;       /* account, call or plug-and-play handler (global ref) */
	/* core */
	int port, maxCalls, telephoneEvents, running, sock, aec;
	char userAgent[128], nameServer[64];
	pthread_t thread;
	struct event *qhead, *qtail;
	int media, devmgr, tonegen, dev[NDEV], codec[NCODEC];
	/* account */
	jobject settings;      /* IAccount.Settings (global ref) */
	int state, statusCode, expiration;
	char statusText[64], user[64], registrar[128];
	/* call */
	int account, direction, muted, dropped, answered, rx, tx, recording, video, conference;
	char callId[64], remoteUri[128], displayName[64], participant[64], conferenceId[64], switchId[64], switchContext[64];
	struct sockaddr_in peer;
	int hasPeer;
	long long created, connected, ended;
	/* device, codec, tone generator */
	char name[64], desc[64], codecName[64];
	int capture, render, isDefault, priority, enabled, tone;
	double volume;
	int opus[5];
} obj;

static obj *objs[MAX_OBJS];
static int nobjs;
static pthread_mutex_t lock;
static JavaVM *jvm;

/* events, delivered by the engine thread of the core */
enum { E_REGSTATE, E_REGFAILED, E_INCOMING, E_RECORD, E_PENDING, E_SMS, E_CALL, E_AUDIO, E_DTMF, E_PNP };
typedef struct event {
	int kind, target, arg, arg2;
	const char *method;
	char text[128], text2[64];
	struct event *next;
} event;

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static obj *get(jlong h, int type) {
	long i = (long) h - HANDLE_BASE;
	if (i < 0 || i >= nobjs || !objs[i] || objs[i]->refs <= 0) return NULL;
	if (type && objs[i]->type != type) return NULL;
	return objs[i];
}

static jlong handle(obj *o) { return o ? HANDLE_BASE + o->idx : 0; }

static obj *create(int type, int core) {
	if (nobjs >= MAX_OBJS) return NULL;
	obj *o = calloc(1, sizeof(obj));
	o->type = type;
	o->refs = 1;
	o->idx = nobjs;
	o->core = core;
	o->sock = -1;
	objs[nobjs++] = o;
	return o;
}

static void post(int kind, obj *target, const char *method, int arg, int arg2, const char *text, const char *text2) {
	event *e = calloc(1, sizeof(event));
	e->kind = kind;
	e->target = target->idx;
	e->method = method;
	e->arg = arg;
	e->arg2 = arg2;
	if (text) snprintf(e->text, sizeof e->text, "%s", text);
	if (text2) snprintf(e->text2, sizeof e->text2, "%s", text2);
	obj *core = objs[target->core];
	if (core->qtail) core->qtail->next = e; else core->qhead = e;
	core->qtail = e;
}

static void set_handler(JNIEnv *env, obj *o, jobject handler) {
	if (o->handler) (*env)->DeleteGlobalRef(env, o->handler);
	o->handler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
}

static void release(JNIEnv *env, obj *o) {
	if (--o->refs > 0) return;
	if (o->handler) (*env)->DeleteGlobalRef(env, o->handler);
	if (o->settings) (*env)->DeleteGlobalRef(env, o->settings);
	o->handler = o->settings = NULL;
}

/* ---- Java helpers (called without the lock) ---- */

static void get_string(JNIEnv *env, jobject o, const char *getter, char *out, size_t size) {
	out[0] = 0;
	if (!o) return;
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, getter, "()Ljava/lang/String;");
	jstring s = m ? (*env)->CallObjectMethod(env, o, m) : NULL;
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return; }
	if (!s) return;
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", u);
	(*env)->ReleaseStringUTFChars(env, s, u);
}

static int get_int(JNIEnv *env, jobject o, const char *getter, const char *sig) {
	if (!o) return 0;
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, getter, sig);
	int v = 0;
	if (m) v = sig[2] == 'Z' ? (*env)->CallBooleanMethod(env, o, m) : (*env)->CallIntMethod(env, o, m);
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
	return v;
}

static void copy_utf(JNIEnv *env, jstring s, char *out, size_t size) {
	out[0] = 0;
	if (!s) return;
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", u);
	(*env)->ReleaseStringUTFChars(env, s, u);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

/* ---- signalling to the remote side ---- */

static int parse_addr(const char *s, struct sockaddr_in *a) {
	char host[64];
	int port = 5060;
	const char *colon = strchr(s, ':');
	size_t n = colon ? (size_t) (colon - s) : strlen(s);
	if (n == 0 || n >= sizeof host) return 0;
	memcpy(host, s, n);
	host[n] = 0;
	if (colon) port = atoi(colon + 1);
	memset(a, 0, sizeof *a);
	a->sin_family = AF_INET;
	a->sin_port = htons(port);
	return inet_pton(AF_INET, host, &a->sin_addr) == 1;
}

static void send_peer(obj *call, const char *fmt, const char *arg) {
	obj *core = objs[call->core];
	if (!call->hasPeer || core->sock < 0) return;
	char msg[256];
	int n = snprintf(msg, sizeof msg, fmt, arg ? arg : "");
	n += snprintf(msg + n, sizeof msg - n, " %s", call->callId);
	sendto(core->sock, msg, n, 0, (struct sockaddr *) &call->peer, sizeof call->peer);
}

/* ---- calls ---- */

static const char *codec_of(obj *c);

static void call_state(obj *c, int state, const char *method) {
	c->state = state;
	if (state == S_CONNECTED && !c->connected) {
		c->connected = now_ms();
		snprintf(c->codecName, sizeof c->codecName, "%s", codec_of(c));
	}
	post(E_CALL, c, method, 0, 0, NULL, NULL);
}

static void audio(obj *c, int on) {
	c->rx = c->tx = on;
	post(E_AUDIO, c, NULL, on, on, NULL, NULL);
}

static void disconnect(JNIEnv *env, obj *c, int code, const char *text) {
	if (c->state == S_DISCONNECTED) return;
	c->rx = c->tx = 0;
	c->statusCode = code;
	snprintf(c->statusText, sizeof c->statusText, "%s", text);
	c->ended = now_ms();
	call_state(c, S_DISCONNECTED, "onDisconnect");
	release(env, c); /* the engine's own reference */
}

static obj *new_call(obj *acc, int direction, const char *uri) {
	obj *core = objs[acc->core];
	int live = 0;
	for (int i = 0; i < nobjs; i++)
		if (objs[i]->type == T_CALL && objs[i]->refs > 0 && objs[i]->core == acc->core && objs[i]->state != S_DISCONNECTED) live++;
	if (core->maxCalls > 0 && live >= core->maxCalls) return NULL;
	obj *c = create(T_CALL, acc->core);
	if (!c) return NULL;
	c->refs = 2; /* the caller's and the engine's */
	c->account = acc->idx;
	c->direction = direction;
	c->created = now_ms();
	snprintf(c->remoteUri, sizeof c->remoteUri, "%s", uri);
	snprintf(c->callId, sizeof c->callId, "%08lx%04x@mangosip", (unsigned long) time(NULL), c->idx);
	return c;
}

static obj *make_call(JNIEnv *env, jlong pthis, jobject handler, jstring target) {
	obj *acc = get(pthis, T_ACCOUNT);
	if (!acc) return NULL;
	char uri[128], proxy[128];
	copy_utf(env, target, uri, sizeof uri);
	get_string(env, acc->settings, "getOutboundProxyResolved", proxy, sizeof proxy);
	pthread_mutex_lock(&lock);
	obj *c = acc->state == A_REGISTERED && uri[0] ? new_call(acc, D_OUTBOUND, uri) : NULL;
	if (c) {
		set_handler(env, c, handler);
		c->hasPeer = parse_addr(proxy, &c->peer);
		call_state(c, S_TRYING, "onTrying");
		send_peer(c, "INVITE %s", uri);
	}
	pthread_mutex_unlock(&lock);
	return c;
}

static obj *newest_call(int core, struct sockaddr_in *from) {
	obj *any = NULL;
	for (int i = nobjs - 1; i >= 0; i--) {
		obj *c = objs[i];
		if (c->type != T_CALL || c->refs <= 0 || c->core != core || c->state == S_DISCONNECTED) continue;
		if (c->hasPeer && c->peer.sin_port == from->sin_port && c->peer.sin_addr.s_addr == from->sin_addr.s_addr) return c;
		if (!any) any = c;
	}
	return any;
}

/* the switch session and context that the PBX names in the headers of an INVITE or its 200 OK */
static void switch_headers(obj *c, const char *msg) {
	const char *h;
	if ((h = strstr(msg, "\nSwitch-Call-ID: "))) sscanf(h + 17, "%63[^\r\n]", c->switchId);
	if ((h = strstr(msg, "\nSwitch-Call-Context: "))) sscanf(h + 22, "%63[^\r\n]", c->switchContext);
}

/* a datagram of the remote party, under the lock */
static void remote_command(JNIEnv *env, obj *core, char *msg, struct sockaddr_in *from) {
	char cmd[16] = "", arg[128] = "", line[256];
	int n = 0;
	snprintf(line, sizeof line, "%.*s", (int) strcspn(msg, "\r\n"), msg);
	sscanf(line, "%15s %127s %n", cmd, arg, &n);
	if (!strcmp(cmd, "INVITE")) {
		obj *acc = NULL;
		for (int i = 0; i < nobjs; i++)
			if (objs[i]->type == T_ACCOUNT && objs[i]->refs > 0 && objs[i]->core == core->idx && objs[i]->state == A_REGISTERED) { acc = objs[i]; break; }
		obj *c = acc && arg[0] ? new_call(acc, D_INBOUND, arg) : NULL;
		if (!c) {
			sendto(core->sock, "486 Busy Here", 13, 0, (struct sockaddr *) from, sizeof *from);
			return;
		}
		c->refs = 1; /* the engine's; the app takes its own */
		c->peer = *from;
		c->hasPeer = 1;
		if (n > 0) snprintf(c->displayName, sizeof c->displayName, "%s", line + n);
		switch_headers(c, msg);
		c->state = S_OFFERED;
		post(E_INCOMING, acc, NULL, c->idx, 0, NULL, NULL);
		return;
	}
	obj *c = newest_call(core->idx, from);
	if (!c) return;
	int early = c->direction == D_OUTBOUND && (c->state == S_TRYING || c->state == S_PROCEEDING || c->state == S_ALERTING);
	if (!strcmp(cmd, "TRYING") && early && c->state == S_TRYING) {
		call_state(c, S_PROCEEDING, "onProceeding");
	} else if (!strcmp(cmd, "RINGING") && early && c->state != S_ALERTING) {
		call_state(c, S_ALERTING, "onAlerting");
	} else if (!strcmp(cmd, "ANSWER") && early) {
		c->answered = 1;
		switch_headers(c, msg);
		call_state(c, S_CONNECTED, "onConnect");
		audio(c, 1);
	} else if (!strcmp(cmd, "BUSY")) {
		disconnect(env, c, 486, "Busy Here");
	} else if (!strcmp(cmd, "BYE")) {
		disconnect(env, c, 200, "OK");
	} else if (!strcmp(cmd, "DTMF") && c->state == S_CONNECTED) {
		for (char *d = arg; *d; d++) post(E_DTMF, c, NULL, *d, 0, NULL, NULL);
	}
}

/* ---- the engine thread: reads the remote side and delivers the queued events ---- */

static void deliver(JNIEnv *env, event *e) {
	pthread_mutex_lock(&lock);
	obj *o = objs[e->target];
	jlong sender = handle(o);
	jobject h = o->handler ? (*env)->NewLocalRef(env, o->handler) : NULL;
	pthread_mutex_unlock(&lock);
	if (!h) return;
	jclass c = (*env)->GetObjectClass(env, h);
	jmethodID m;
	switch (e->kind) {
	case E_REGSTATE:
		m = (*env)->GetMethodID(env, c, "onRegStateChanged", "(J)V");
		(*env)->CallVoidMethod(env, h, m, sender);
		break;
	case E_REGFAILED:
		m = (*env)->GetMethodID(env, c, "onRegisterFailed", "(JILjava/lang/String;)V");
		(*env)->CallVoidMethod(env, h, m, sender, e->arg, str(env, e->text));
		break;
	case E_INCOMING:
		m = (*env)->GetMethodID(env, c, "onIncomingCall", "(JJ)V");
		(*env)->CallVoidMethod(env, h, m, sender, HANDLE_BASE + e->arg);
		break;
	case E_RECORD:
		m = (*env)->GetMethodID(env, c, "onCallRecordStatus", "(JLjava/lang/String;IILjava/lang/String;)V");
		(*env)->CallVoidMethod(env, h, m, sender, str(env, e->text), e->arg, e->arg2, str(env, e->text2));
		break;
	case E_PENDING:
		m = (*env)->GetMethodID(env, c, "onPendingInviteState", "(JLjava/lang/String;ZLjava/lang/String;)V");
		(*env)->CallVoidMethod(env, h, m, sender, str(env, e->text), (jboolean) e->arg, str(env, e->text2));
		break;
	case E_SMS:
		m = (*env)->GetMethodID(env, c, "onSMSDeliveryStatus", "(JJLjava/lang/String;ILjava/lang/String;)V");
		(*env)->CallVoidMethod(env, h, m, sender, (jlong) e->arg2, str(env, e->text), e->arg, str(env, e->text2));
		break;
	case E_CALL:
		m = (*env)->GetMethodID(env, c, e->method, "(J)V");
		(*env)->CallVoidMethod(env, h, m, sender);
		break;
	case E_AUDIO:
		m = (*env)->GetMethodID(env, c, "onAudioActive", "(JZZ)V");
		(*env)->CallVoidMethod(env, h, m, sender, (jboolean) e->arg, (jboolean) e->arg2);
		break;
	case E_DTMF:
		m = (*env)->GetMethodID(env, c, "onDtmfDigit", "(JI)V");
		(*env)->CallVoidMethod(env, h, m, sender, e->arg);
		break;
	case E_PNP:
		m = (*env)->GetMethodID(env, c, "onDeviceListChanged", "(J)V");
		(*env)->CallVoidMethod(env, h, m, sender);
		break;
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, h);
	(*env)->DeleteLocalRef(env, c);
}

static void *engine(void *arg) {
	obj *core = arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
	for (;;) {
		struct pollfd p = { core->sock, POLLIN, 0 };
		if (poll(&p, core->sock >= 0 ? 1 : 0, 20) > 0) {
			char msg[512];
			struct sockaddr_in from;
			socklen_t len = sizeof from;
			ssize_t n = recvfrom(core->sock, msg, sizeof msg - 1, 0, (struct sockaddr *) &from, &len);
			if (n > 0) {
				msg[n] = 0;
				pthread_mutex_lock(&lock);
				remote_command(env, core, msg, &from);
				pthread_mutex_unlock(&lock);
			}
		}
		for (;;) {
			pthread_mutex_lock(&lock);
			event *e = core->qhead;
			if (e) {
				core->qhead = e->next;
				if (!core->qhead) core->qtail = NULL;
			}
			pthread_mutex_unlock(&lock);
			if (!e) break;
			deliver(env, e);
			free(e);
		}
		pthread_mutex_lock(&lock);
		int running = core->running || core->qhead;
		pthread_mutex_unlock(&lock);
		if (!running) break;
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &a);
	jvm = vm;
	return JNI_VERSION_1_6;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_pelmebex_sip_impl_MangoSIP_##name
#define CALLFN(ret, name) JNIEXPORT ret JNICALL Java_com_pelmebex_sip_impl_CallNativesKt_##name

/* ---- library and references ---- */

FN(jstring, GetErrorText)(JNIEnv *env, jobject self, jint code) {
	static const char *texts[] = { "no error", "invalid call", "invalid argument", "not implemented",
		"invalid operation", "bad logic", "no memory", "factory failed", "invalid state", "", "not exists",
		"unknown interface", "underlying call failed", "device removed", "bad device", "unknown device",
		"no media active", "internal error", "invalid parameters", "", "not supported", "invalid code",
		"bad interface", "bad source", "interface does not exist" };
	char buf[64];
	if (code >= ERROR_BASE && code <= ERROR_BASE + 24 && texts[code - ERROR_BASE][0])
		snprintf(buf, sizeof buf, "%s", texts[code - ERROR_BASE]);
	else
		snprintf(buf, sizeof buf, "error %d", code);
	return str(env, buf);
}

FN(jstring, PrintStackTraces)(JNIEnv *env, jobject self) { return str(env, ""); }

FN(jlong, QueryInterface)(JNIEnv *env, jobject self, jstring guid) {
	char g[64];
	copy_utf(env, guid, g, sizeof g);
	if (strcasecmp(g, GUID_ILibrary)) return 0;
	pthread_mutex_lock(&lock);
	jlong h = handle(create(T_LIBRARY, 0));
	pthread_mutex_unlock(&lock);
	return h;
}

FN(jint, IReference_1AddRef)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *o = get(pthis, 0);
	int r = o ? ++o->refs : 0;
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jint, IReference_1ReleaseRef)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *o = get(pthis, 0);
	int r = 0;
	if (o) {
		release(env, o);
		r = o->refs;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jlong, IReference_1QueryInterface)(JNIEnv *env, jobject self, jlong pthis, jstring guid) {
	char g[64];
	copy_utf(env, guid, g, sizeof g);
	pthread_mutex_lock(&lock);
	obj *o = get(pthis, 0), *r = NULL;
	if (o && o->type == T_DEVICE) {
		if (!strcasecmp(g, GUID_IDevice) || !strcasecmp(g, GUID_IAudioDevice)
				|| (!strcasecmp(g, GUID_IAudioInputDevice) && o->capture)
				|| (!strcasecmp(g, GUID_IAudioOutputDevice) && o->render))
			r = o;
		else if (!strcasecmp(g, GUID_IToneGenerator) && o->render)
			r = objs[objs[o->core]->tonegen];
	}
	if (r) r->refs++;
	pthread_mutex_unlock(&lock);
	return handle(r);
}

FN(jstring, ILibrary_1GetVersion)(JNIEnv *env, jobject self, jlong pthis) { return str(env, "mangosip-stand-in 1.0"); }

FN(jlong, ILibrary_1CreateCore)(JNIEnv *env, jobject self, jlong pthis, jobject settings) {
	char ua[128], ns[64];
	get_string(env, settings, "getUserAgent", ua, sizeof ua);
	get_string(env, settings, "getNameServer", ns, sizeof ns);
	int port = get_int(env, settings, "getPort", "()I");
	int maxCalls = get_int(env, settings, "getMaxCalls", "()I");
	pthread_mutex_lock(&lock);
	obj *core = get(pthis, T_LIBRARY) ? create(T_CORE, 0) : NULL;
	if (core) {
		static const char *devs[NDEV] = { "Microphone", "Speaker" };
		static const char *codecs[NCODEC][2] = { { "opus/48000", "Opus" }, { "PCMA/8000", "G.711 A-law" },
			{ "PCMU/8000", "G.711 u-law" }, { "G729/8000", "G.729" } };
		core->core = core->idx;
		core->port = port;
		core->maxCalls = maxCalls;
		core->telephoneEvents = 1;
		snprintf(core->userAgent, sizeof core->userAgent, "%s", ua);
		snprintf(core->nameServer, sizeof core->nameServer, "%s", ns);
		core->media = create(T_MEDIA, core->idx)->idx;
		core->devmgr = create(T_DEVMGR, core->idx)->idx;
		core->tonegen = create(T_TONEGEN, core->idx)->idx;
		for (int i = 0; i < NDEV; i++) {
			obj *d = create(T_DEVICE, core->idx);
			snprintf(d->name, sizeof d->name, "%s", devs[i]);
			d->capture = i == 0;
			d->render = i == 1;
			d->isDefault = 1;
			d->volume = 1.0;
			core->dev[i] = d->idx;
		}
		for (int i = 0; i < NCODEC; i++) {
			obj *c = create(T_CODEC, core->idx);
			snprintf(c->name, sizeof c->name, "%s", codecs[i][0]);
			snprintf(c->desc, sizeof c->desc, "%s", codecs[i][1]);
			c->enabled = 1;
			c->priority = NCODEC - i;
			core->codec[i] = c->idx;
		}
		core->sock = socket(AF_INET, SOCK_DGRAM, 0);
		struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
		a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		if (core->sock >= 0 && bind(core->sock, (struct sockaddr *) &a, sizeof a) < 0) {
			fprintf(stderr, "mangosip: can't bind 127.0.0.1:%d, no incoming calls\n", port);
			close(core->sock);
			core->sock = -1;
		}
		core->running = 1;
		pthread_create(&core->thread, NULL, engine, core);
	}
	pthread_mutex_unlock(&lock);
	return handle(core);
}

/* ---- core ---- */

FN(jlong, ICore_1CreateAccount)(JNIEnv *env, jobject self, jlong pthis, jobject settings) {
	jobject handler = NULL;
	if (settings) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, settings), "getEventHandler", "()Lcom/pelmebex/sip/IAccountEventHandler;");
		handler = m ? (*env)->CallObjectMethod(env, settings, m) : NULL;
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	}
	pthread_mutex_lock(&lock);
	obj *core = get(pthis, T_CORE), *acc = NULL;
	if (core && core->running) {
		acc = create(T_ACCOUNT, core->idx);
		acc->settings = settings ? (*env)->NewGlobalRef(env, settings) : NULL;
		set_handler(env, acc, handler);
		snprintf(acc->statusText, sizeof acc->statusText, "Unregistered");
	}
	pthread_mutex_unlock(&lock);
	return handle(acc);
}

FN(jint, ICore_1Shutdown)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *core = get(pthis, T_CORE);
	if (!core || !core->running) {
		pthread_mutex_unlock(&lock);
		return ERROR_INVALID_STATE;
	}
	for (int i = 0; i < nobjs; i++) {
		obj *o = objs[i];
		if (o->refs <= 0 || o->core != core->idx) continue;
		if (o->type == T_CALL) disconnect(env, o, 200, "Shutdown");
		if (o->type == T_ACCOUNT) o->state = A_UNREGISTERED;
	}
	core->running = 0;
	pthread_mutex_unlock(&lock);
	pthread_join(core->thread, NULL);
	if (core->sock >= 0) close(core->sock);
	core->sock = -1;
	return 0;
}

FN(jlong, ICore_1GetMediaLayer)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *core = get(pthis, T_CORE), *m = core && core->running ? objs[core->media] : NULL;
	if (m) m->refs++;
	pthread_mutex_unlock(&lock);
	return handle(m);
}

FN(void, ICore_1EnableTelephoneEvents)(JNIEnv *env, jobject self, jlong pthis, jboolean on) {
	pthread_mutex_lock(&lock);
	obj *core = get(pthis, T_CORE);
	if (core) core->telephoneEvents = on;
	pthread_mutex_unlock(&lock);
}

FN(void, ICore_1UpdateNameServer)(JNIEnv *env, jobject self, jlong pthis, jstring ns) {
	char s[64];
	copy_utf(env, ns, s, sizeof s);
	pthread_mutex_lock(&lock);
	obj *core = get(pthis, T_CORE);
	if (core) snprintf(core->nameServer, sizeof core->nameServer, "%s", s);
	pthread_mutex_unlock(&lock);
}

/* ---- account ---- */

FN(void, IAccount_1SetEventHandler)(JNIEnv *env, jobject self, jlong pthis, jobject handler) {
	pthread_mutex_lock(&lock);
	obj *acc = get(pthis, T_ACCOUNT);
	if (acc) set_handler(env, acc, handler);
	pthread_mutex_unlock(&lock);
}

#define ACC_GETTER(ret, name, expr, dflt) \
	FN(ret, IAccount_1##name)(JNIEnv *env, jobject self, jlong pthis) { \
		pthread_mutex_lock(&lock); \
		obj *acc = get(pthis, T_ACCOUNT); \
		ret r = acc ? (expr) : (dflt); \
		pthread_mutex_unlock(&lock); \
		return r; \
	}
ACC_GETTER(jint, GetState, acc->state, A_UNREGISTERED)
ACC_GETTER(jint, GetStatusCode, acc->statusCode, 0)
ACC_GETTER(jint, GetExpiration, acc->state == A_REGISTERED ? acc->expiration : 0, 0)
ACC_GETTER(jstring, GetStatusText, str(env, acc->statusText), str(env, ""))

/* registration: a well-formed account (user name and registrar or domain) is accepted */
static jint do_register(JNIEnv *env, jlong pthis) {
	obj *acc = get(pthis, T_ACCOUNT);
	if (!acc) return ERROR_INVALID_CALL;
	char user[64], registrar[128];
	get_string(env, acc->settings, "getUserName", user, sizeof user);
	get_string(env, acc->settings, "getRegistrar", registrar, sizeof registrar);
	if (!registrar[0]) get_string(env, acc->settings, "getDomain", registrar, sizeof registrar);
	int timeout = get_int(env, acc->settings, "getRegTimeout", "()I");
	pthread_mutex_lock(&lock);
	snprintf(acc->user, sizeof acc->user, "%s", user);
	snprintf(acc->registrar, sizeof acc->registrar, "%s", registrar);
	acc->state = A_REGISTERING;
	post(E_REGSTATE, acc, NULL, 0, 0, NULL, NULL);
	if (user[0] && registrar[0] && !strchr(user, '@') && !strchr(registrar, '@')) {
		acc->state = A_REGISTERED;
		acc->statusCode = 200;
		acc->expiration = timeout > 0 ? timeout : 300;
		snprintf(acc->statusText, sizeof acc->statusText, "OK");
	} else {
		acc->state = A_UNREGISTERED;
		acc->statusCode = 400;
		snprintf(acc->statusText, sizeof acc->statusText, "Bad Request");
		post(E_REGFAILED, acc, NULL, 400, 0, "Bad Request", NULL);
	}
	post(E_REGSTATE, acc, NULL, 0, 0, NULL, NULL);
	pthread_mutex_unlock(&lock);
	return 0;
}

FN(jint, IAccount_1Register)(JNIEnv *env, jobject self, jlong pthis) { return do_register(env, pthis); }

FN(jint, IAccount_1UnRegister)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *acc = get(pthis, T_ACCOUNT);
	int r = ERROR_INVALID_CALL;
	if (acc) {
		r = 0;
		acc->state = A_UNREGISTERED;
		acc->statusCode = 200;
		snprintf(acc->statusText, sizeof acc->statusText, "Unregistered");
		post(E_REGSTATE, acc, NULL, 0, 0, NULL, NULL);
	}
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jint, IAccount_1Modify)(JNIEnv *env, jobject self, jlong pthis, jobject settings) {
	pthread_mutex_lock(&lock);
	obj *acc = get(pthis, T_ACCOUNT);
	if (acc && settings) {
		if (acc->settings) (*env)->DeleteGlobalRef(env, acc->settings);
		acc->settings = (*env)->NewGlobalRef(env, settings);
	}
	int registered = acc && acc->state == A_REGISTERED;
	pthread_mutex_unlock(&lock);
	if (!acc) return ERROR_INVALID_CALL;
	return registered ? do_register(env, pthis) : 0;
}

FN(jint, IAccount_1HandleNetworkChange)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *acc = get(pthis, T_ACCOUNT);
	int registered = acc && acc->state == A_REGISTERED;
	pthread_mutex_unlock(&lock);
	if (!acc) return ERROR_INVALID_CALL;
	return registered ? do_register(env, pthis) : 0;
}

FN(void, IAccount_1CheckPendingInvite)(JNIEnv *env, jobject self, jlong pthis, jstring contextId, jstring callId) {
	char ctx[128];
	copy_utf(env, contextId, ctx, sizeof ctx);
	pthread_mutex_lock(&lock);
	obj *acc = get(pthis, T_ACCOUNT);
	/* no invite is held back by the engine, so none will follow */
	if (acc) post(E_PENDING, acc, NULL, 0, 0, ctx, "no pending invite");
	pthread_mutex_unlock(&lock);
}

FN(jlong, IAccount_1MakeCall)(JNIEnv *env, jobject self, jlong pthis, jobject handler, jstring target, jboolean video) {
	obj *c = make_call(env, pthis, handler, target);
	if (c) c->video = video;
	return handle(c);
}

FN(jlong, IAccount_1MakeConferenceCall)(JNIEnv *env, jobject self, jlong pthis, jobject handler, jstring target, jstring participant, jstring conference) {
	obj *c = make_call(env, pthis, handler, target);
	if (c) {
		c->video = 1;
		copy_utf(env, participant, c->participant, sizeof c->participant);
		copy_utf(env, conference, c->conferenceId, sizeof c->conferenceId);
	}
	return handle(c);
}

FN(jint, IAccount_1SendSMS)(JNIEnv *env, jobject self, jlong pthis, jstring to, jstring text, jlong userData) {
	char dest[128];
	copy_utf(env, to, dest, sizeof dest);
	pthread_mutex_lock(&lock);
	obj *acc = get(pthis, T_ACCOUNT);
	int r = !acc ? ERROR_INVALID_CALL : acc->state != A_REGISTERED ? ERROR_INVALID_STATE : 0;
	if (!r) post(E_SMS, acc, NULL, 200, (int) userData, dest, "OK");
	pthread_mutex_unlock(&lock);
	return r;
}

/* ---- media layer, devices, codecs, tones ---- */

FN(jint, IMediaLayer_1EnableAEC)(JNIEnv *env, jobject self, jlong pthis, jint tail) {
	pthread_mutex_lock(&lock);
	obj *m = get(pthis, T_MEDIA);
	if (m) objs[m->core]->aec = tail;
	pthread_mutex_unlock(&lock);
	return m ? 0 : ERROR_INVALID_CALL;
}

FN(jint, IMediaLayer_1DisableAEC)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *m = get(pthis, T_MEDIA);
	if (m) objs[m->core]->aec = 0;
	pthread_mutex_unlock(&lock);
	return m ? 0 : ERROR_INVALID_CALL;
}

static jlong child(jlong pthis, int type, int kind, int index) {
	pthread_mutex_lock(&lock);
	obj *o = get(pthis, type), *r = NULL;
	if (o) {
		obj *core = objs[o->core];
		if (kind == 0) r = objs[core->devmgr];
		else if (kind == 1 && index >= 0 && index < NDEV) r = objs[core->dev[index]];
		else if (kind == 2 && index >= 0 && index < NCODEC) r = objs[core->codec[index]];
	}
	if (r) r->refs++;
	pthread_mutex_unlock(&lock);
	return handle(r);
}

FN(jlong, IMediaLayer_1GetAudioDeviceManager)(JNIEnv *env, jobject self, jlong pthis) { return child(pthis, T_MEDIA, 0, 0); }
FN(jlong, IDeviceManager_1GetDevice)(JNIEnv *env, jobject self, jlong pthis, jint i) { return child(pthis, T_DEVMGR, 1, i); }
FN(jlong, IDeviceManager_1GetCodec)(JNIEnv *env, jobject self, jlong pthis, jint i) { return child(pthis, T_DEVMGR, 2, i); }

FN(void, IDeviceManager_1Refresh)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *m = get(pthis, T_DEVMGR);
	if (m) post(E_PNP, m, NULL, 0, 0, NULL, NULL);
	pthread_mutex_unlock(&lock);
}

FN(void, IDeviceManager_1SetPlugAndPlayHandler)(JNIEnv *env, jobject self, jlong pthis, jobject handler) {
	pthread_mutex_lock(&lock);
	obj *m = get(pthis, T_DEVMGR);
	if (m) set_handler(env, m, handler);
	pthread_mutex_unlock(&lock);
}

#define GETTER(ret, name, type, expr, dflt) \
	FN(ret, name)(JNIEnv *env, jobject self, jlong pthis) { \
		pthread_mutex_lock(&lock); \
		obj *o = get(pthis, type); \
		ret r = o ? (expr) : (dflt); \
		pthread_mutex_unlock(&lock); \
		return r; \
	}
GETTER(jint, IDevice_1GetId, T_DEVICE, o->idx, -1)
GETTER(jstring, IDevice_1GetName, T_DEVICE, str(env, o->name), str(env, ""))
GETTER(jint, IDevice_1GetType, T_DEVICE, 0, 0)
GETTER(jstring, IDevice_1GetDriverName, T_DEVICE, str(env, "loopback"), str(env, ""))
GETTER(jboolean, IDevice_1IsCapture, T_DEVICE, o->capture, 0)
GETTER(jboolean, IDevice_1IsRender, T_DEVICE, o->render, 0)
GETTER(jboolean, IDevice_1IsDefault, T_DEVICE, o->isDefault, 0)
GETTER(jboolean, IDevice_1IsRemoved, T_DEVICE, 0, 0)
GETTER(jdouble, IAudioDevice_1GetVolumeLevel, T_DEVICE, o->volume, 0.0)
GETTER(jint, IAudioDevice_1GetPeakLevel, T_DEVICE, 0, 0)
GETTER(jstring, ICodec_1GetName, T_CODEC, str(env, o->name), str(env, ""))
GETTER(jstring, ICodec_1GetDescription, T_CODEC, str(env, o->desc), str(env, ""))
GETTER(jint, ICodec_1GetType, T_CODEC, 1, 0)
GETTER(jint, ICodec_1GetPriority, T_CODEC, o->priority, 0)
GETTER(jboolean, ICodec_1IsEnabled, T_CODEC, o->enabled, 0)
GETTER(jint, IDeviceManager_1GetDeviceCount, T_DEVMGR, NDEV, 0)
GETTER(jint, IDeviceManager_1GetCodecCount, T_DEVMGR, NCODEC, 0)

FN(jint, IDevice_1SetDefault)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *d = get(pthis, T_DEVICE);
	if (d) {
		for (int i = 0; i < NDEV; i++) {
			obj *o = objs[objs[d->core]->dev[i]];
			if (o->capture == d->capture) o->isDefault = o == d;
		}
	}
	pthread_mutex_unlock(&lock);
	return d ? 0 : ERROR_INVALID_CALL;
}

FN(void, IAudioDevice_1SetVolumeLevel)(JNIEnv *env, jobject self, jlong pthis, jdouble level) {
	pthread_mutex_lock(&lock);
	obj *d = get(pthis, T_DEVICE);
	if (d) d->volume = level;
	pthread_mutex_unlock(&lock);
}

FN(void, ICodec_1SetPriority)(JNIEnv *env, jobject self, jlong pthis, jint priority) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CODEC);
	if (c) c->priority = priority;
	pthread_mutex_unlock(&lock);
}

FN(void, ICodec_1Enable)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CODEC);
	if (c) c->enabled = 1;
	pthread_mutex_unlock(&lock);
}

FN(void, ICodec_1Disable)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CODEC);
	if (c) c->enabled = 0;
	pthread_mutex_unlock(&lock);
}

FN(jint, ICodec_1SetParam)(JNIEnv *env, jobject self, jlong pthis, jint param, jobject value) {
	if (param != 1 || !value) return ERROR_NOT_SUPPORTED;
	int v[5] = { get_int(env, value, "getComplexity", "()I"), get_int(env, value, "getCbr", "()Z"),
		get_int(env, value, "getBitrate", "()I"), get_int(env, value, "getSampleRate", "()I"),
		get_int(env, value, "getExpectedPacketLoss", "()I") };
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CODEC);
	if (c) memcpy(c->opus, v, sizeof v);
	pthread_mutex_unlock(&lock);
	return c ? 0 : ERROR_INVALID_CALL;
}

FN(jint, IToneGenerator_1PlayTone)(JNIEnv *env, jobject self, jlong pthis, jint tone) {
	pthread_mutex_lock(&lock);
	obj *t = get(pthis, T_TONEGEN);
	int r = !t ? ERROR_INVALID_CALL : tone < 0 || tone > 23 ? ERROR_INVALID_ARG : 0;
	if (!r) t->tone = tone;
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jint, IToneGenerator_1PlayDTMF)(JNIEnv *env, jobject self, jlong pthis, jstring digits) {
	pthread_mutex_lock(&lock);
	obj *t = get(pthis, T_TONEGEN);
	if (t) t->tone = 1;
	pthread_mutex_unlock(&lock);
	return t ? 0 : ERROR_INVALID_CALL;
}

FN(jint, IToneGenerator_1Stop)(JNIEnv *env, jobject self, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *t = get(pthis, T_TONEGEN);
	if (t) t->tone = 0;
	pthread_mutex_unlock(&lock);
	return t ? 0 : ERROR_INVALID_CALL;
}

/* ---- call ---- */

CALLFN(void, ICall_1SetEventHandler)(JNIEnv *env, jclass cls, jlong pthis, jobject handler) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL);
	if (c) set_handler(env, c, handler);
	pthread_mutex_unlock(&lock);
}

#define CALL_GETTER(ret, name, expr, dflt) \
	CALLFN(ret, ICall_1##name)(JNIEnv *env, jclass cls, jlong pthis) { \
		pthread_mutex_lock(&lock); \
		obj *c = get(pthis, T_CALL); \
		ret r = c ? (expr) : (dflt); \
		pthread_mutex_unlock(&lock); \
		return r; \
	}

static const char *codec_of(obj *c) {
	obj *best = NULL;
	for (int i = 0; i < NCODEC; i++) {
		obj *k = objs[objs[c->core]->codec[i]];
		if (k->enabled && k->priority > 0 && (!best || k->priority > best->priority)) best = k;
	}
	return best ? best->name : "";
}

static const char *user_of(const char *uri, char *out, size_t size) {
	const char *s = strncmp(uri, "sip:", 4) ? uri : uri + 4;
	snprintf(out, size, "%.*s", (int) strcspn(s, "@"), s);
	return out;
}

CALL_GETTER(jlong, GetAccount, (objs[c->account]->refs++, handle(objs[c->account])), 0)
CALL_GETTER(jint, GetState, c->state, S_UNKNOWN)
CALL_GETTER(jint, GetDirection, c->direction, D_UNKNOWN)
CALL_GETTER(jint, GetStatusCode, c->statusCode, 0)
CALL_GETTER(jstring, GetStatusText, str(env, c->statusText), str(env, ""))
CALL_GETTER(jstring, GetCallID, str(env, c->callId), str(env, ""))
CALL_GETTER(jstring, GetSwitchCallID, str(env, c->switchId), str(env, ""))
CALL_GETTER(jstring, GetSwitchCallContext, str(env, c->switchContext), str(env, ""))
CALL_GETTER(jstring, GetRemoteURI, str(env, c->remoteUri), str(env, ""))
CALL_GETTER(jstring, GetRemoteContact, str(env, c->remoteUri), str(env, ""))
CALL_GETTER(jstring, GetRemoteDisplayName, str(env, c->displayName), str(env, ""))
CALL_GETTER(jstring, GetParticipantUuid, str(env, c->participant), str(env, ""))
CALL_GETTER(jstring, GetConferenceId, str(env, c->conferenceId), str(env, ""))
CALL_GETTER(jstring, GetCodecName, str(env, c->codecName), str(env, ""))
/* durations in seconds */
CALL_GETTER(jlong, GetConnectDuration, c->connected ? ((c->ended ? c->ended : now_ms()) - c->connected) / 1000 : 0, 0)
CALL_GETTER(jlong, GetTotalDuration, ((c->ended ? c->ended : now_ms()) - c->created) / 1000, 0)
CALL_GETTER(jint, GetRxPeakLevel, c->rx ? 1 : 0, 0)
CALL_GETTER(jint, GetTxPeakLevel, c->tx && !c->muted ? 1 : 0, 0)
CALL_GETTER(jboolean, IsVideoConf, c->video && c->conferenceId[0], 0)
CALL_GETTER(jboolean, IsValid, c->state != S_DISCONNECTED, 0)
CALL_GETTER(jboolean, IsActive, c->state == S_CONNECTED, 0)
CALL_GETTER(jboolean, IsAudioActive, c->rx || c->tx, 0)
CALL_GETTER(jboolean, IsAudioRxActive, c->rx, 0)
CALL_GETTER(jboolean, IsAudioTxActive, c->tx, 0)
CALL_GETTER(jboolean, IsMuted, c->muted, 0)
CALL_GETTER(jboolean, IsDropped, c->dropped, 0)

CALLFN(jstring, ICall_1GetRemoteName)(JNIEnv *env, jclass cls, jlong pthis) {
	char user[128] = "";
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL);
	if (c) user_of(c->remoteUri, user, sizeof user);
	pthread_mutex_unlock(&lock);
	return str(env, user);
}

static void local_uri(obj *c, int contact, char *out, size_t size) {
	obj *acc = objs[c->account];
	if (contact) snprintf(out, size, "sip:%s@127.0.0.1:%d", acc->user, objs[c->core]->port);
	else snprintf(out, size, "sip:%s@%s", acc->user, acc->registrar);
}

CALLFN(jstring, ICall_1GetLocalURI)(JNIEnv *env, jclass cls, jlong pthis) {
	char uri[256] = "";
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL);
	if (c) local_uri(c, 0, uri, sizeof uri);
	pthread_mutex_unlock(&lock);
	return str(env, uri);
}

CALLFN(jstring, ICall_1GetLocalContact)(JNIEnv *env, jclass cls, jlong pthis) {
	char uri[256] = "";
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL);
	if (c) local_uri(c, 1, uri, sizeof uri);
	pthread_mutex_unlock(&lock);
	return str(env, uri);
}

CALLFN(jintArray, ICall_1GetQuality)(JNIEnv *env, jclass cls, jlong pthis) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL);
	int connected = c && c->state == S_CONNECTED;
	pthread_mutex_unlock(&lock);
	if (!connected) return NULL;
	jint q[3] = { 100, 0, 0 }; /* quality %, jitter ms, loss %: loopback loses nothing */
	jintArray a = (*env)->NewIntArray(env, 3);
	(*env)->SetIntArrayRegion(env, a, 0, 3, q);
	return a;
}

/* operations: each runs under the lock on a live call */
#define COMMA ,
#define CALL_OP(name, params, ...) \
	CALLFN(jint, ICall_1##name)(JNIEnv *env, jclass cls, jlong pthis params) { \
		pthread_mutex_lock(&lock); \
		obj *c = get(pthis, T_CALL); \
		int r = ERROR_INVALID_CALL; \
		if (c) { r = 0; __VA_ARGS__ } \
		pthread_mutex_unlock(&lock); \
		return r; \
	}

CALL_OP(Accept, , {
	if (c->direction != D_INBOUND || c->state != S_OFFERED) r = ERROR_INVALID_OPERATION;
	else { call_state(c, S_RINGING, "onRinging"); send_peer(c, "RINGING", NULL); }
})

CALL_OP(Answer, COMMA jboolean video, {
	if (c->direction != D_INBOUND || (c->state != S_OFFERED && c->state != S_RINGING)) r = ERROR_INVALID_OPERATION;
	else {
		c->answered = 1;
		c->video = c->video || video;
		call_state(c, S_ANSWERING, "onAnswering");
		send_peer(c, "OK", NULL);
		call_state(c, S_CONNECTED, "onConnect");
		audio(c, 1);
	}
})

CALL_OP(Drop, COMMA jint code, {
	if (c->state != S_DISCONNECTED) {
		c->dropped = 1;
		send_peer(c, "BYE", NULL);
		disconnect(env, c, code ? code : 200, "Dropped");
	}
})

CALL_OP(Terminate, COMMA jint code, {
	if (c->state != S_DISCONNECTED) {
		send_peer(c, "BYE", NULL);
		disconnect(env, c, code, "Terminated");
	}
})

CALL_OP(Hold, , {
	if (c->state != S_CONNECTED) r = ERROR_INVALID_OPERATION;
	else { send_peer(c, "HOLD", NULL); c->rx = c->tx = 0; call_state(c, S_HOLD, "onPutOnHold"); }
})

CALL_OP(UnHold, , {
	if (c->state != S_HOLD) r = ERROR_INVALID_OPERATION;
	else { send_peer(c, "RESUME", NULL); call_state(c, S_CONNECTED, "onResume"); audio(c, 1); }
})

CALL_OP(Reinvite, , {
	if (c->state == S_CONNECTED || c->state == S_HOLD) send_peer(c, "REINVITE", NULL);
})

CALL_OP(ProcessRedirect, COMMA jint code, {
	if (code < 0 || code > 3) r = ERROR_INVALID_ARG;
})

CALL_OP(Dial, COMMA jstring digit COMMA jint mode, {
	char d[8], msg[16];
	copy_utf(env, digit, d, sizeof d);
	if (c->state != S_CONNECTED) r = ERROR_INVALID_OPERATION;
	else if (mode == 0 && !objs[c->core]->telephoneEvents) r = ERROR_NOT_SUPPORTED;
	else { snprintf(msg, sizeof msg, "DTMF %s %d", d, mode); send_peer(c, "%s", msg); }
})

CALL_OP(Mute, COMMA jboolean on, { c->muted = on; })

CALL_OP(ConnectAudioInput, , { if (c->state == S_CONNECTED) c->tx = 1; else r = ERROR_BASE + 16; })
CALL_OP(ConnectAudioOutput, , { if (c->state == S_CONNECTED) c->rx = 1; else r = ERROR_BASE + 16; })
CALL_OP(DisconnectAudioInput, , { c->tx = 0; })
CALL_OP(DisconnectAudioOutput, , { c->rx = 0; })

CALL_OP(StartRecording, , {
	if (c->state != S_CONNECTED) r = ERROR_INVALID_OPERATION;
	else { c->recording = 1; post(E_RECORD, objs[c->account], NULL, 1, 0, c->callId, ""); }
})

CALL_OP(BlindTransfer, COMMA jstring target, {
	char uri[128];
	copy_utf(env, target, uri, sizeof uri);
	if (c->state != S_CONNECTED && c->state != S_HOLD) r = ERROR_INVALID_OPERATION;
	else {
		send_peer(c, "REFER %s", uri);
		call_state(c, S_TRANSFERRING, "onTransferring");
		call_state(c, S_TRANSFERRED, "onTransferred");
		post(E_CALL, c, "onTransferComplete", 0, 0, NULL, NULL);
	}
})

/* attended transfer: the consultation call is replaced by this one's remote party */
static jint join(JNIEnv *env, jlong pthis, jlong other, int mode) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL), *o = get(other, T_CALL);
	int r = 0;
	if (!c || !o || c == o) r = ERROR_INVALID_CALL;
	else if (mode == 0) {
		if ((c->state != S_CONNECTED && c->state != S_HOLD) || o->state == S_DISCONNECTED) r = ERROR_INVALID_OPERATION;
		else {
			send_peer(c, "REFER %s", o->remoteUri);
			call_state(c, S_TRANSFERRING, "onTransferring");
			call_state(c, S_TRANSFERRED, "onTransferred");
			post(E_CALL, c, "onTransferComplete", 0, 0, NULL, NULL);
			call_state(o, S_REPLACED, "onReplaced");
			disconnect(env, o, 200, "Replaced");
		}
	} else if (mode == 1) {
		if (!c->conference) c->conference = c->idx + 1;
		o->conference = c->conference;
	} else {
		if (!o->conference || o->conference != c->conference) r = ERROR_INVALID_OPERATION;
		else o->conference = 0;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

CALLFN(jint, ICall_1CompleteTransfer)(JNIEnv *env, jclass cls, jlong pthis, jlong other) { return join(env, pthis, other, 0); }
CALLFN(jint, ICall_1AddToConference)(JNIEnv *env, jclass cls, jlong pthis, jlong other) { return join(env, pthis, other, 1); }
CALLFN(jint, ICall_1RemoveFromConference)(JNIEnv *env, jclass cls, jlong pthis, jlong other) { return join(env, pthis, other, 2); }

CALLFN(jlong, ICall_1SetupTransfer)(JNIEnv *env, jclass cls, jlong pthis, jstring target, jobject handler) {
	pthread_mutex_lock(&lock);
	obj *c = get(pthis, T_CALL);
	jlong acc = c && (c->state == S_CONNECTED || c->state == S_HOLD) ? handle(objs[c->account]) : 0;
	pthread_mutex_unlock(&lock);
	obj *t = acc ? make_call(env, acc, handler, target) : NULL;
	return handle(t);
}
