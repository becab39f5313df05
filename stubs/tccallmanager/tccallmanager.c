/*
 * Stand-in for libtccallmanager.so, the device's native SIP / video call stack, so that the app
 * can run under Robolectric on a PC. It is not the device library: there is no SIP, audio or
 * video here. It keeps the line configuration, one call (call id 0) and the gains, and reports
 * the registration and every change back to the ObbefenCallManagerAgent that asked for it, in
 * order, on a worker thread of its own, never on the caller's thread.
 *
 * Incoming calls come from the network, which this stand-in does not have; a test raises them by
 * calling ObbefenCallManagerAgent.OnCallStateChanged itself. Unless reports of ours are still on
 * their way, the agent's "state" field and "odpNum" (the number of its last state change) are
 * taken as the line's call, which can then be answered, rejected or ended here.
 *
 * An outgoing call rings for about a second, with the ringback tone reported (OnPlayTone 10, then
 * 0), before the far end answers.
 *
 * The door-station picture stream named in OnReportJPEGInfo is the Java system property
 * "tccallmanager.jpeg" ("host:port"), read at call time; default 127.0.0.1:18601.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LOG(...) (fprintf(stderr, "[tccallmanager] " __VA_ARGS__), fputc('\n', stderr))

enum { STATE_IDLE = 0, STATE_RINGING = 2, STATE_WAITANSWER = 3, STATE_CONNECT = 4 };
enum { JOB_REG, JOB_DIAL, JOB_CONNECT, JOB_IDLE };

#define JPEG_DEFAULT_HOST "127.0.0.1"
#define JPEG_DEFAULT_PORT 18601
#define TXT 256
#define GAINS 16

typedef struct job {
	int type, a;         /* REG: a = success; DIAL: a = call generation */
	char number[TXT];
	char host[TXT];
	int port;
	jobject agent;       /* global ref, deleted once the job is done */
	struct job *next;
} job;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static job *head, *tail;
static int worker_started;
static int pending;                  /* call-state reports queued, not yet started */
static int delivering;               /* a call-state report is being delivered: */
static int del_state;                /* its state, */
static jobject del_number;           /* and its number string (global ref) */

static char line_user[TXT], line_registrar[TXT];
static int line_seen;
static int call_state = STATE_IDLE, call_gen;
static char call_number[TXT];
static int tx_gain[GAINS], rx_gain[GAINS];
static char codec[3][16];             /* Line_Codec1-3: the codec order */

/* Copies the trimmed text of <tag>..</tag> (or "" for <tag/>); returns 0 when the tag is absent. */
static int xml_tag(const char *xml, const char *tag, char *out, size_t n)
{
	char open[96], empty[96], close[96];
	snprintf(open, sizeof open, "<%s>", tag);
	snprintf(empty, sizeof empty, "<%s/>", tag);
	snprintf(close, sizeof close, "</%s>", tag);
	const char *s = strstr(xml, open), *e;
	if (!s) {
		if (!strstr(xml, empty))
			return 0;
		out[0] = '\0';
		return 1;
	}
	s += strlen(open);
	if (!(e = strstr(s, close)))
		return 0;
	while (s < e && (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n'))
		s++;
	while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n'))
		e--;
	size_t len = (size_t)(e - s) < n - 1 ? (size_t)(e - s) : n - 1;
	memcpy(out, s, len);
	out[len] = '\0';
	return 1;
}

static int line_configured(void)
{
	return line_user[0] && line_registrar[0] && strcmp(line_registrar, "0.0.0.0") != 0;
}

static void jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
	out[0] = '\0';
	if (!s)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c) {
		snprintf(out, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

/* Reads System.getProperty("tccallmanager.jpeg") on the caller's thread. */
static void jpeg_address(JNIEnv *env, char *host, size_t n, int *port)
{
	char val[TXT] = "";
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	if (get) {
		jstring key = (*env)->NewStringUTF(env, "tccallmanager.jpeg");
		jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		else
			jstr(env, v, val, sizeof val);
	} else {
		(*env)->ExceptionClear(env);
	}
	snprintf(host, n, "%s", JPEG_DEFAULT_HOST);
	*port = JPEG_DEFAULT_PORT;
	if (!val[0])
		return;
	char *colon = strrchr(val, ':'), *end;
	long p = colon ? strtol(colon + 1, &end, 10) : 0;
	if (!colon || colon == val || *end || p <= 0 || p > 65535) {
		LOG("tccallmanager.jpeg \"%s\" is not host:port, using %s:%d", val, host, *port);
		return;
	}
	*colon = '\0';
	snprintf(host, n, "%s", val);
	*port = (int)p;
}

/* The agent's "state" and static "odpNum" fields; 0 when it has no such fields. */
static int agent_fields(JNIEnv *env, jobject agent, jclass *cls, jfieldID *st, jfieldID *num)
{
	*cls = (*env)->GetObjectClass(env, agent);
	*st = (*env)->GetFieldID(env, *cls, "state", "I");
	*num = *st ? (*env)->GetStaticFieldID(env, *cls, "odpNum", "Ljava/lang/String;") : NULL;
	if (*num)
		return 1;
	(*env)->ExceptionClear(env);
	return 0;
}

/*
 * Takes the agent's call state as the line's, unless our own reports are ahead of it: queued
 * ones, or the one being delivered, which the agent holds from its start (see emit_state); any
 * other state there is a change from elsewhere. Called with the lock held; it only reads
 * fields, so no Java code runs under the lock.
 */
static void sync_with_agent(JNIEnv *env, jobject agent)
{
	jclass cls;
	jfieldID st, num;
	char number[TXT];
	if (pending || !agent_fields(env, agent, &cls, &st, &num))
		return;
	int state = (*env)->GetIntField(env, agent, st);
	jstring s = (jstring)(*env)->GetStaticObjectField(env, cls, num);
	if (delivering && state == del_state && (*env)->IsSameObject(env, s, del_number))
		return;
	jstr(env, s, number, sizeof number);
	if (state == call_state && !strcmp(number, call_number))
		return;
	LOG("the agent reports state %d with \"%s\"", state, number);
	call_state = state;
	call_gen++;
	snprintf(call_number, sizeof call_number, "%s", number);
}

static void worker_call(JNIEnv *env, jobject agent, const char *name, const char *sig, ...);

static void emit_state(JNIEnv *env, jobject agent, int state, const char *number)
{
	jstring num = (*env)->NewStringUTF(env, number), nm = (*env)->NewStringUTF(env, "");
	jclass cls;
	jfieldID st, fnum;
	/*
	 * The agent's OnCallStateChanged first stores the state and the number; they are stored
	 * here already, under the lock, so sync_with_agent never sees them half done.
	 */
	pthread_mutex_lock(&lock);
	if (agent_fields(env, agent, &cls, &st, &fnum)) {
		(*env)->SetIntField(env, agent, st, state);
		(*env)->SetStaticObjectField(env, cls, fnum, num);
	}
	(*env)->DeleteLocalRef(env, cls);
	if (!delivering) {
		pending--; /* the agent now holds this job's state */
		delivering = 1;
	}
	del_state = state;
	if (del_number)
		(*env)->DeleteGlobalRef(env, del_number);
	del_number = (*env)->NewGlobalRef(env, num);
	pthread_mutex_unlock(&lock);
	worker_call(env, agent, "OnCallStateChanged", "(IIIILjava/lang/String;Ljava/lang/String;)V",
			0, state, 0, 0, num, nm);
	(*env)->DeleteLocalRef(env, num);
	(*env)->DeleteLocalRef(env, nm);
}

static void worker_call(JNIEnv *env, jobject agent, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->GetObjectClass(env, agent);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (!m) {
		(*env)->ExceptionClear(env);
		LOG("agent has no %s%s", name, sig);
		return;
	}
	va_list ap;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, agent, m, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		LOG("%s threw:", name);
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* The picture stream is named first, so a screen told of the connect can already show it. */
static void emit_connect(JNIEnv *env, const job *j)
{
	jstring h = (*env)->NewStringUTF(env, j->host);
	worker_call(env, j->agent, "OnReportJPEGInfo", "(Ljava/lang/String;I)V", h, j->port);
	(*env)->DeleteLocalRef(env, h);
	emit_state(env, j->agent, STATE_CONNECT, j->number);
}

static void run_job(JNIEnv *env, job *j)
{
	int answered;
	struct timespec until;
	switch (j->type) {
	case JOB_REG:
		worker_call(env, j->agent, "OnRegistrationStateChanged", "(III)V", 0, 0, j->a);
		break;
	case JOB_DIAL:
		emit_state(env, j->agent, STATE_WAITANSWER, j->number);
		worker_call(env, j->agent, "OnPlayTone", "(II)V", 0, 10); /* ringback */
		/*
		 * The far end rings for a second, then answers unless the call was ended (or the agent
		 * told of another state) meanwhile. Only this thread waits on "wake": an end, or any job
		 * queued, wakes it, and the queue is run once this job is done.
		 */
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec++;
		pthread_mutex_lock(&lock);
		while (call_gen == j->a && pthread_cond_timedwait(&wake, &lock, &until) == 0)
			;
		sync_with_agent(env, j->agent);
		answered = call_gen == j->a && call_state == STATE_WAITANSWER;
		if (answered)
			call_state = STATE_CONNECT;
		pthread_mutex_unlock(&lock);
		worker_call(env, j->agent, "OnPlayTone", "(II)V", 0, 0);
		if (answered)
			emit_connect(env, j);
		break;
	case JOB_CONNECT:
		emit_connect(env, j);
		break;
	case JOB_IDLE:
		emit_state(env, j->agent, STATE_IDLE, j->number);
		break;
	}
}

/* Attached to the JVM while there is work, detached while the queue is empty. */
static void *worker(void *arg)
{
	(void)arg;
	JNIEnv *env = NULL;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "tccallmanager-callback", NULL };
	for (;;) {
		pthread_mutex_lock(&lock);
		while (!head) {
			if (env) {
				pthread_mutex_unlock(&lock);
				(*vm)->DetachCurrentThread(vm);
				env = NULL;
				pthread_mutex_lock(&lock);
				continue;
			}
			pthread_cond_wait(&wake, &lock);
		}
		job *j = head;
		if (!(head = j->next))
			tail = NULL;
		pthread_mutex_unlock(&lock);

		if (!env && (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args) != JNI_OK) {
			LOG("cannot attach the callback thread, report dropped");
			env = NULL;
		} else {
			run_job(env, j);
			(*env)->DeleteGlobalRef(env, j->agent);
		}
		pthread_mutex_lock(&lock);
		if (j->type != JOB_REG && !delivering)
			pending--; /* dropped before its first report */
		delivering = 0;
		pthread_mutex_unlock(&lock);
		free(j);
	}
	return NULL;
}

/* Queues a report for the worker; called with the lock held. */
static job *enqueue(JNIEnv *env, jobject agent, int type)
{
	job *j = calloc(1, sizeof *j);
	if (!j)
		return NULL;
	j->type = type;
	j->agent = (*env)->NewGlobalRef(env, agent);
	if (!worker_started) {
		pthread_t t;
		if (pthread_create(&t, NULL, worker, NULL) != 0) {
			LOG("cannot start the callback thread");
			(*env)->DeleteGlobalRef(env, j->agent);
			free(j);
			return NULL;
		}
		pthread_detach(t);
		worker_started = 1;
	}
	if (tail)
		tail->next = j;
	else
		head = j;
	tail = j;
	if (type != JOB_REG)
		pending++;
	pthread_cond_signal(&wake);
	return j;
}

static void report_registration(JNIEnv *env, jobject agent, int success)
{
	job *j = enqueue(env, agent, JOB_REG);
	if (j)
		j->a = success;
	LOG("registration of \"%s\" at \"%s\": %d", line_user, line_registrar, success);
}

/* Ends the current call (lock held): 0, or -1 with no call. */
static int end_call(JNIEnv *env, jobject agent, const char *why)
{
	sync_with_agent(env, agent);
	if (call_state == STATE_IDLE) {
		LOG("%s: no call", why);
		return -1;
	}
	LOG("%s: call with \"%s\" ends", why, call_number);
	call_state = STATE_IDLE;
	call_gen++;
	job *j = enqueue(env, agent, JOB_IDLE);
	if (j)
		snprintf(j->number, sizeof j->number, "%s", call_number);
	return 0;
}

#define FN(name) JNICALL Java_com_obbefen_soho_ipphone_ObbefenCallManagerAgent_##name
#define LOCKED(...) do { pthread_mutex_lock(&lock); int r_ = (__VA_ARGS__); pthread_mutex_unlock(&lock); return r_; } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	(void)reserved;
	vm = jvm;
	return JNI_VERSION_1_6;
}

JNIEXPORT jint FN(MySystemCmd)(JNIEnv *env, jobject self, jstring path, jstring arg)
{
	(void)self;
	char p[TXT], a[TXT];
	jstr(env, path, p, sizeof p);
	jstr(env, arg, a, sizeof a);
	LOG("MySystemCmd not run: \"%s\" \"%s\"", p, a);
	return 0;
}

JNIEXPORT jint FN(ConfigCallManager)(JNIEnv *env, jobject self, jstring xml)
{
	(void)self;
	if (!xml)
		return -1;
	const char *x = (*env)->GetStringUTFChars(env, xml, NULL);
	if (!x)
		return -1;
	pthread_mutex_lock(&lock);
	/* A partial configuration (the codec order alone) keeps the line settings it does not name. */
	if (xml_tag(x, "Line_User", line_user, sizeof line_user))
		line_seen = 1;
	if (xml_tag(x, "Line_SipRegistrar", line_registrar, sizeof line_registrar))
		line_seen = 1;
	for (int i = 0; i < 3; i++) {
		char tag[16];
		snprintf(tag, sizeof tag, "Line_Codec%d", i + 1);
		xml_tag(x, tag, codec[i], sizeof codec[i]);
	}
	LOG("config: user \"%s\", registrar \"%s\"%s", line_user, line_registrar,
			line_configured() ? "" : " (line not configured)");
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, xml, x);
	return 0;
}

JNIEXPORT jint FN(InitCallManager)(JNIEnv *env, jobject self) { (void)env; (void)self; return 0; }

JNIEXPORT jint FN(StartCallManager)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	/* Starting with a line configured registers it, as Reregister does. */
	if (line_seen)
		report_registration(env, self, line_configured());
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint FN(Reregister)(JNIEnv *env, jobject self, jint timeout)
{
	(void)timeout;
	pthread_mutex_lock(&lock);
	report_registration(env, self, line_configured());
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint FN(MakeCall)(JNIEnv *env, jobject self, jint type, jstring userid)
{
	char number[TXT], host[TXT];
	int port;
	jstr(env, userid, number, sizeof number);
	if (!number[0]) {
		LOG("MakeCall: no number");
		return -1;
	}
	jpeg_address(env, host, sizeof host, &port);
	pthread_mutex_lock(&lock);
	sync_with_agent(env, self);
	if (call_state != STATE_IDLE) {
		LOG("MakeCall(%d, \"%s\"): line busy (state %d)", type, number, call_state);
		pthread_mutex_unlock(&lock);
		return -1;
	}
	LOG("MakeCall(%d, \"%s\")", type, number);
	call_state = STATE_WAITANSWER;
	snprintf(call_number, sizeof call_number, "%s", number);
	job *j = enqueue(env, self, JOB_DIAL);
	if (j) {
		j->a = ++call_gen;
		snprintf(j->number, sizeof j->number, "%s", number);
		snprintf(j->host, sizeof j->host, "%s", host);
		j->port = port;
	}
	pthread_mutex_unlock(&lock);
	return 0; /* the call id */
}

JNIEXPORT jint FN(AnswerCall)(JNIEnv *env, jobject self, jint callid)
{
	char host[TXT];
	int port;
	jpeg_address(env, host, sizeof host, &port);
	pthread_mutex_lock(&lock);
	sync_with_agent(env, self);
	/* A ringing call, or one connected but not yet answered (options 1), can be answered. */
	if (call_state != STATE_RINGING && call_state != STATE_CONNECT) {
		LOG("AnswerCall(%d): no call to answer (state %d)", callid, call_state);
		pthread_mutex_unlock(&lock);
		return -1;
	}
	LOG("AnswerCall(%d): \"%s\"", callid, call_number);
	call_state = STATE_CONNECT;
	job *j = enqueue(env, self, JOB_CONNECT);
	if (j) {
		snprintf(j->number, sizeof j->number, "%s", call_number);
		snprintf(j->host, sizeof j->host, "%s", host);
		j->port = port;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint FN(EndCall)(JNIEnv *env, jobject self, jint callid)
{
	(void)callid;
	LOCKED(end_call(env, self, "EndCall"));
}

JNIEXPORT jint FN(CancelCall)(JNIEnv *env, jobject self, jint callid)
{
	(void)callid;
	LOCKED(end_call(env, self, "CancelCall"));
}

JNIEXPORT jint FN(RejectCall)(JNIEnv *env, jobject self, jint callid, jint errcode)
{
	(void)callid;
	LOG("RejectCall with code %d", errcode);
	LOCKED(end_call(env, self, "RejectCall"));
}

/* Muting (no audio path here) needs a call: -1 without one. */
static int in_call(JNIEnv *env, jobject self, const char *what)
{
	pthread_mutex_lock(&lock);
	sync_with_agent(env, self);
	int ok = call_state != STATE_IDLE;
	pthread_mutex_unlock(&lock);
	LOG("%s%s", what, ok ? "" : ": no call");
	return ok ? 0 : -1;
}

JNIEXPORT jint FN(MuteOnCall)(JNIEnv *env, jobject self, jint c) { (void)c; return in_call(env, self, "MuteOnCall"); }
JNIEXPORT jint FN(MuteOffCall)(JNIEnv *env, jobject self, jint c) { (void)c; return in_call(env, self, "MuteOffCall"); }

JNIEXPORT jint FN(PlayDTMF)(JNIEnv *env, jobject self, jint sessionid, jint mode, jchar tone, jint ms, jint volume)
{
	pthread_mutex_lock(&lock);
	sync_with_agent(env, self);
	int ok = call_state != STATE_IDLE;
	pthread_mutex_unlock(&lock);
	LOG("PlayDTMF session %d mode %d '%c' %d ms volume %d%s", sessionid, mode,
			tone < 128 ? (char)tone : '?', ms, volume, ok ? "" : ": no call");
	return ok ? 0 : -1;
}

static int set_gain(int *gains, int index, int value)
{
	if (index < 0 || index >= GAINS)
		return -1;
	LOCKED(gains[index] = value, 0);
}

static int get_gain(const int *gains, int index)
{
	if (index < 0 || index >= GAINS)
		return -1;
	LOCKED(gains[index]);
}

JNIEXPORT jint FN(UpdateITRITXGain)(JNIEnv *env, jobject self, jint i, jint v) { (void)env; (void)self; return set_gain(tx_gain, i, v); }
JNIEXPORT jint FN(UpdateITRIRXGain)(JNIEnv *env, jobject self, jint i, jint v) { (void)env; (void)self; return set_gain(rx_gain, i, v); }
JNIEXPORT jint FN(GetITRITXGain)(JNIEnv *env, jobject self, jint i) { (void)env; (void)self; return get_gain(tx_gain, i); }
JNIEXPORT jint FN(GetITRIRXGain)(JNIEnv *env, jobject self, jint i) { (void)env; (void)self; return get_gain(rx_gain, i); }

/* The audio/video middleware settings for a device type; its gains are the ones Get* returns. */
JNIEXPORT jint FN(ConfigITRIMW)(JNIEnv *env, jobject self, jstring xml, jint type)
{
	(void)self;
	char v[TXT];
	if (!xml || type < 0 || type >= GAINS)
		return -1;
	const char *x = (*env)->GetStringUTFChars(env, xml, NULL);
	if (!x)
		return -1;
	if (xml_tag(x, "Audio_TX_GAIN", v, sizeof v) && v[0])
		set_gain(tx_gain, type, atoi(v));
	if (xml_tag(x, "Audio_RX_GAIN", v, sizeof v) && v[0])
		set_gain(rx_gain, type, atoi(v));
	(*env)->ReleaseStringUTFChars(env, xml, x);
	LOG("ConfigITRIMW type %d: gains tx %d rx %d", type, tx_gain[type], rx_gain[type]);
	return 0;
}

JNIEXPORT jint FN(SendIGNotify)(JNIEnv *env, jobject self, jint sessionid, jstring event)
{
	(void)self;
	char e[TXT];
	jstr(env, event, e, sizeof e);
	LOG("SendIGNotify session %d \"%s\"", sessionid, e);
	return 0;
}

JNIEXPORT jint FN(CustomizeVideoParameter)(JNIEnv *env, jobject self, jstring p)
{
	(void)env;
	(void)self;
	return p ? 0 : -1;
}

/* Puts the configured codec order in use; it shows as System property "tccallmanager.codecs". */
JNIEXPORT jint FN(CodecForceUpdate)(JNIEnv *env, jobject self)
{
	(void)self;
	char order[64];
	pthread_mutex_lock(&lock);
	snprintf(order, sizeof order, "%s,%s,%s", codec[0], codec[1], codec[2]);
	pthread_mutex_unlock(&lock);
	LOG("codec order in use: %s", order);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID set = sys ? (*env)->GetStaticMethodID(env, sys, "setProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;") : NULL;
	if (set)
		(*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, "tccallmanager.codecs"),
				(*env)->NewStringUTF(env, order));
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return 0;
}

/* No audio path here: these only succeed. */
JNIEXPORT void FN(initCaptureJNI)(JNIEnv *env, jclass cls, jint size, jint rate) { (void)env; (void)cls; (void)size; (void)rate; }
JNIEXPORT void FN(initPlaybackJNI)(JNIEnv *env, jclass cls, jint size, jint rate) { (void)env; (void)cls; (void)size; (void)rate; }
JNIEXPORT void FN(prepareQuitCapture)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }
JNIEXPORT void FN(prepareQuitPlayback)(JNIEnv *env, jclass cls) { (void)env; (void)cls; }
