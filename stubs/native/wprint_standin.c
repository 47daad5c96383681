/*
 * Stand-in for the native wPrint printer library and PDF preview renderer that
 * com.hp.mobileprint.jni (WprintJNI, PDFPreviewJNI) binds to. It renders nothing and speaks no
 * print protocol: it opens PDF files and counts their pages, checks that a printer's port
 * answers, reports a plain set of capabilities for a printer that answers, and hands out job ids.
 * A submitted job's files are sent as they are over a connection to the printer's port, on a
 * thread of the job's own, which reports the job running and, once the printer has closed the
 * connection (or the job is cancelled), done through the job handler that startJob was given, as
 * the library's job callback does; a job that could not be sent ends blocked on the printer being
 * offline.
 * Built as libhpmp.so by the Maven build (gcc); the other hpmp* libraries the Java side loads are
 * empty libraries built beside it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <sys/socket.h>
#include <sys/time.h>

/* ---------------------------------------------------------------- PDF preview */

typedef struct {
    int open;
    int pages;
    int current;
    int orientation;
    int quality;
    float width;
    float height;
    jobject errorCallback;
} Preview;

static Preview *preview(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mNativeHandle", "J");
    return (Preview *) (intptr_t) (*env)->GetLongField(env, self, fid);
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeInitialize(JNIEnv *env, jobject self) {
    Preview *p = calloc(1, sizeof(Preview));
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mNativeHandle", "J");
    (*env)->SetLongField(env, self, fid, (jlong) (intptr_t) p);
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeDestroy(JNIEnv *env, jobject self) {
    Preview *p = preview(env, self);
    if (p == NULL) return;
    if (p->errorCallback) (*env)->DeleteGlobalRef(env, p->errorCallback);
    free(p);
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"), 0);
}

/* Counts "/Type /Page" objects (not "/Pages") and reads the first MediaBox. */
static int scan_pdf(const char *path, Preview *p) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc(size + 1);
    if (data == NULL) { fclose(f); return -1; }
    size_t got = fread(data, 1, size, f);
    fclose(f);
    data[got] = 0;
    if (got < 5 || memcmp(data, "%PDF", 4) != 0) { free(data); return -1; }
    int pages = 0;
    for (size_t i = 0; i + 5 < got; i++) {
        if (memcmp(data + i, "/Type", 5) == 0) {
            size_t j = i + 5;
            while (j < got && (data[j] == ' ' || data[j] == '\r' || data[j] == '\n')) j++;
            if (j + 5 <= got && memcmp(data + j, "/Page", 5) == 0 && (j + 5 == got || data[j + 5] != 's')) pages++;
        }
    }
    p->width = 612;
    p->height = 792;
    for (size_t i = 0; i + 9 < got; i++) {
        if (memcmp(data + i, "/MediaBox", 9) == 0) {
            float a, b, c, d;
            const char *s = data + i + 9;
            while (*s == ' ' || *s == '[') s++;
            if (sscanf(s, "%f %f %f %f", &a, &b, &c, &d) == 4) {
                p->width = c - a;
                p->height = d - b;
            }
            break;
        }
    }
    free(data);
    return pages;
}

JNIEXPORT jlong JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeOpenFile(JNIEnv *env, jobject self, jstring path) {
    Preview *p = preview(env, self);
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int pages = scan_pdf(cpath, p);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (pages <= 0) {
        p->open = 0;
        p->pages = 0;
        return -1;
    }
    p->open = 1;
    p->pages = pages;
    p->current = 0;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeCloseFile(JNIEnv *env, jobject self) {
    Preview *p = preview(env, self);
    p->open = 0;
    p->pages = 0;
}

/* Nothing is drawn: the bitmap keeps what it held. */
JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeDrawPage(JNIEnv *env, jobject self, jobject bitmap, jint w, jint h) {
}

JNIEXPORT jint JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeGetPageCount(JNIEnv *env, jobject self) {
    return preview(env, self)->pages;
}

JNIEXPORT jint JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeGetCurrentPage(JNIEnv *env, jobject self) {
    return preview(env, self)->current;
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeSetCurrentPage(JNIEnv *env, jobject self, jint page) {
    Preview *p = preview(env, self);
    if (page >= 0 && page < p->pages) p->current = page;
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeSetOrientation(JNIEnv *env, jobject self, jint o) {
    preview(env, self)->orientation = o;
}

JNIEXPORT jint JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeGetOrientation(JNIEnv *env, jobject self) {
    return preview(env, self)->orientation;
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeSetPreviewQuality(JNIEnv *env, jobject self, jint q) {
    preview(env, self)->quality = q;
}

JNIEXPORT jint JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeGetPreviewQuality(JNIEnv *env, jobject self) {
    return preview(env, self)->quality;
}

JNIEXPORT jfloat JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeGetPageWidth(JNIEnv *env, jobject self) {
    Preview *p = preview(env, self);
    return p->open ? p->width : 0;
}

JNIEXPORT jfloat JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeGetPageHeight(JNIEnv *env, jobject self) {
    Preview *p = preview(env, self);
    return p->open ? p->height : 0;
}

/* A page whose orientation differs from the paper's is rotated to fit it; otherwise nothing. */
JNIEXPORT jobject JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeCheckRotation(JNIEnv *env, jobject self, jfloat w, jfloat h) {
    Preview *p = preview(env, self);
    const char *name = "DO_NOTHING";
    if (p->open && ((p->width > p->height) != (w > h))) name = "FIT__ROTATE";
    jclass cls = (*env)->FindClass(env, "com/hp/mobileprint/jni/PDFPreviewJNI$RotationAlgorithmOptions");
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, "Lcom/hp/mobileprint/jni/PDFPreviewJNI$RotationAlgorithmOptions;");
    return (*env)->GetStaticObjectField(env, cls, fid);
}

JNIEXPORT void JNICALL Java_com_hp_mobileprint_jni_PDFPreviewJNI_nativeRegisterErrorHandlerCallback(JNIEnv *env, jobject self, jobject cb) {
    Preview *p = preview(env, self);
    if (p->errorCallback) (*env)->DeleteGlobalRef(env, p->errorCallback);
    p->errorCallback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
}

/* ---------------------------------------------------------------- printer library */

static int next_job_id = 1;

/* The job handler (WPrintService.JobHandler) and the status class, kept from startJob. */
static JavaVM *vm = NULL;
static jobject job_handler = NULL;
static jclass callback_class = NULL;
static pthread_mutex_t handler_lock = PTHREAD_MUTEX_INITIALIZER;

#define MAX_CANCELLED 1024
static volatile char cancelled[MAX_CANCELLED];

static int get_int(JNIEnv *env, jobject o, const char *field) {
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, field, "I"));
}

static void set_int(JNIEnv *env, jobject o, const char *field, int v) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, field, "I"), v);
}

static void set_bool(JNIEnv *env, jobject o, const char *field, int v) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, c, field, "Z"), v ? JNI_TRUE : JNI_FALSE);
}

static void set_string(JNIEnv *env, jobject o, const char *field, const char *v) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"),
                           v ? (*env)->NewStringUTF(env, v) : NULL);
}

static jstring get_string(JNIEnv *env, jobject o, const char *field) {
    jclass c = (*env)->GetObjectClass(env, o);
    return (jstring) (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"));
}

static void set_ints(JNIEnv *env, jobject o, const char *field, const int *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, field, "[I"), a);
}

/* A TCP connection to the printer's address and port (waiting up to two seconds), or -1. */
static int open_printer(const char *host, int port_number) {
    char port[16];
    snprintf(port, sizeof port, "%d", port_number);
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    int connected = -1;
    if (getaddrinfo(host, port, &hints, &res) == 0) {
        for (struct addrinfo *ai = res; ai != NULL && connected < 0; ai = ai->ai_next) {
            int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd < 0) continue;
            struct timeval tv = {2, 0};
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
            if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) connected = fd;
            else close(fd);
        }
        freeaddrinfo(res);
    }
    return connected;
}

/* True when the printer accepts a TCP connection on its port within two seconds; a file
 * connection (type 0) needs none. */
static int reachable(JNIEnv *env, jobject params) {
    if (params == NULL) return 0;
    if (get_int(env, params, "connectionType") == 0) return 1;
    jstring address = get_string(env, params, "address");
    if (address == NULL) return 0;
    const char *host = (*env)->GetStringUTFChars(env, address, NULL);
    int fd = open_printer(host, get_int(env, params, "port"));
    (*env)->ReleaseStringUTFChars(env, address, host);
    if (fd < 0) return 0;
    close(fd);
    return 1;
}

/* The capabilities every answering printer reports: letter and A4 plain paper from the main
 * tray, colour and monochrome, one- and two-sided, PDF and JPEG. */
static void fill_caps(JNIEnv *env, jobject params, jobject caps) {
    static const int sizes[] = {2, 26};
    static const int trays[] = {1};
    static const int types[] = {0};
    set_bool(env, caps, "is_supported", 1);
    set_bool(env, caps, "can_cancel", 1);
    set_bool(env, caps, "can_print_bordered", 1);
    set_bool(env, caps, "supports_quality_normal", 1);
    set_bool(env, caps, "supports_quality_draft", 1);
    set_int(env, caps, "supported_print_color_modes", 1 | 2);
    set_int(env, caps, "print_color_mode_default", 2);
    set_int(env, caps, "supported_sides", 1 | 2);
    set_int(env, caps, "sides_default", 1);
    set_int(env, caps, "supported_orientation_requested", (1 << 3) | (1 << 4) | (1 << 7));
    set_int(env, caps, "orientation_requested_default", 7);
    set_int(env, caps, "supported_collation", 2);
    set_int(env, caps, "collation_default", 2);
    set_int(env, caps, "supported_encryption_types", 1);
    set_int(env, caps, "print_quality_default", 4);
    set_int(env, caps, "media_size_default", 2);
    set_int(env, caps, "media_tray_default", 1);
    set_ints(env, caps, "supported_media_sizes", sizes, 2);
    set_ints(env, caps, "supported_media_trays", trays, 1);
    set_ints(env, caps, "supported_media_types", types, 1);
    jclass c = (*env)->GetObjectClass(env, caps);
    jclass setClass = (*env)->FindClass(env, "com/hp/mobileprint/common/MediaReadySet");
    (*env)->SetObjectField(env, caps, (*env)->GetFieldID(env, c, "media_ready_set", "[Lcom/hp/mobileprint/common/MediaReadySet;"),
                           (*env)->NewObjectArray(env, 0, setClass, NULL));
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray mimes = (*env)->NewObjectArray(env, 2, stringClass, NULL);
    (*env)->SetObjectArrayElement(env, mimes, 0, (*env)->NewStringUTF(env, "application/pdf"));
    (*env)->SetObjectArrayElement(env, mimes, 1, (*env)->NewStringUTF(env, "image/jpeg"));
    (*env)->SetObjectField(env, caps, (*env)->GetFieldID(env, c, "supported_mime_types", "[Ljava/lang/String;"), mimes);
    jstring address = get_string(env, params, "address");
    (*env)->SetObjectField(env, caps, (*env)->GetFieldID(env, c, "printer_name", "Ljava/lang/String;"), address);
    set_string(env, caps, "printer_make", "Network printer");
}

#define PL(name) Java_com_hp_mobileprint_jni_WprintJNI_##name

JNIEXPORT jint JNICALL PL(queryCapabilities)(JNIEnv *env, jobject self, jobject params, jobject caps) {
    if (!reachable(env, params)) return -1;
    fill_caps(env, params, caps);
    return 0;
}

JNIEXPORT jint JNICALL PL(validateCapabilities)(JNIEnv *env, jobject self, jobject params, jobject caps) {
    return PL(queryCapabilities)(env, self, params, caps);
}

JNIEXPORT void JNICALL PL(updateCapabilities)(JNIEnv *env, jobject self, jobject params, jobject caps) {
    PL(queryCapabilities)(env, self, params, caps);
}

JNIEXPORT jint JNICALL PL(getCapabilities)(JNIEnv *env, jobject self, jobject params, jobject caps, jobject status) {
    if (!reachable(env, params)) return -1;
    fill_caps(env, params, caps);
    if (status != NULL) set_string(env, status, "printer_state", "print-state-idle");
    return 0;
}

JNIEXPORT jint JNICALL PL(startJobWithCallback)(JNIEnv *env, jobject self, jobject params, jobject caps, jobject status) {
    return PL(getCapabilities)(env, self, params, caps, status);
}

/* The job defaults are the printer's defaults. */
JNIEXPORT jint JNICALL PL(initJobParams)(JNIEnv *env, jobject self, jobject params, jobject job, jobject caps) {
    set_int(env, job, "media_size", get_int(env, caps, "media_size_default"));
    set_int(env, job, "media_tray", get_int(env, caps, "media_tray_default"));
    set_int(env, job, "color_space", get_int(env, caps, "print_color_mode_default"));
    set_int(env, job, "duplex", get_int(env, caps, "sides_default"));
    return 0;
}

JNIEXPORT jint JNICALL PL(checkJobParams)(JNIEnv *env, jobject self, jobject params, jobject job, jobject caps) {
    return get_int(env, job, "num_copies") > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL PL(getFinalParams)(JNIEnv *env, jobject self, jobject params, jobject job, jobject caps) {
    return PL(checkJobParams)(env, self, params, job, caps);
}

JNIEXPORT jint JNICALL PL(printPages)(JNIEnv *env, jobject self, jobject params, jobject job, jobject caps) {
    return reachable(env, params) ? 0 : -1;
}

JNIEXPORT jint JNICALL PL(startPrintJob)(JNIEnv *env, jobject self, jobject params, jobject job, jobject caps) {
    return reachable(env, params) ? next_job_id++ : -1;
}

JNIEXPORT jint JNICALL PL(authenticate)(JNIEnv *env, jobject self, jobject params, jstring user, jcharArray password) {
    return (user != NULL && password != NULL) ? 0 : -7000;
}

/* ---------------------------------------------------------------- job thread */

typedef struct {
    int id;
    int file_connection;
    char *host;
    int port;
    int count;
    char **files;
} Job;

/* Hands a status of the job to the job handler's callback, as the library does. */
static void report(JNIEnv *env, int id, const char *state, const char *done_result, const char *blocked_reason) {
    pthread_mutex_lock(&handler_lock);
    jobject handler = job_handler != NULL ? (*env)->NewLocalRef(env, job_handler) : NULL;
    jclass statusClass = callback_class != NULL ? (*env)->NewLocalRef(env, callback_class) : NULL;
    pthread_mutex_unlock(&handler_lock);
    if (handler == NULL || statusClass == NULL) return;
    jobject status = (*env)->NewObject(env, statusClass, (*env)->GetMethodID(env, statusClass, "<init>", "()V"));
    set_int(env, status, "job_id", id);
    set_string(env, status, "job_state", state);
    set_string(env, status, "job_done_result", done_result);
    if (blocked_reason != NULL) {
        jobjectArray reasons = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"),
                                                      (*env)->NewStringUTF(env, blocked_reason));
        (*env)->SetObjectField(env, status, (*env)->GetFieldID(env, statusClass, "blocked_reasons", "[Ljava/lang/String;"), reasons);
    }
    jclass handlerClass = (*env)->GetObjectClass(env, handler);
    jmethodID callback = (*env)->GetMethodID(env, handlerClass, "jobCallback", "(ILcom/hp/mobileprint/jni/wPrintCallbackParams;)V");
    (*env)->CallVoidMethod(env, handler, callback, 0, status);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, status);
    (*env)->DeleteLocalRef(env, handler);
    (*env)->DeleteLocalRef(env, statusClass);
}

/* Sends each file as it is and waits until the printer has taken the job (closed its side) or
 * the job is cancelled; true when every byte went out and the printer took it. */
static int send_files(Job *job) {
    if (job->file_connection) return 1;
    int fd = open_printer(job->host, job->port);
    if (fd < 0) return 0;
    int ok = 1;
    char buffer[8192];
    for (int i = 0; i < job->count && ok && !cancelled[job->id % MAX_CANCELLED]; i++) {
        FILE *f = fopen(job->files[i], "rb");
        if (f == NULL) { ok = 0; break; }
        size_t n;
        while (ok && (n = fread(buffer, 1, sizeof buffer, f)) > 0) {
            size_t sent = 0;
            while (sent < n) {
                ssize_t w = send(fd, buffer + sent, n - sent, MSG_NOSIGNAL);
                if (w <= 0) { ok = 0; break; }
                sent += w;
            }
        }
        fclose(f);
    }
    /* the data is all there: the printer closes its side once it has printed it */
    shutdown(fd, SHUT_WR);
    struct timeval tv = {0, 200000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    while (ok && !cancelled[job->id % MAX_CANCELLED]) {
        ssize_t r = recv(fd, buffer, sizeof buffer, 0);
        if (r == 0) break;
        if (r < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) ok = 0;
    }
    close(fd);
    return ok;
}

static void *run_job(void *arg) {
    Job *job = arg;
    JNIEnv *env = NULL;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
        report(env, job->id, "print-job-running", NULL, NULL);
        int sent = send_files(job);
        if (cancelled[job->id % MAX_CANCELLED]) {
            report(env, job->id, "print-job-complete", "job-cancelled", NULL);
        } else if (sent) {
            report(env, job->id, "print-job-complete", "job-success", NULL);
        } else {
            /* the job could not be sent to the printer: it failed, the printer being offline */
            report(env, job->id, "print-job-blocked", "job-failed", "device-offline");
        }
        (*vm)->DetachCurrentThread(vm);
    }
    for (int i = 0; i < job->count; i++) free(job->files[i]);
    free(job->files);
    free(job->host);
    free(job);
    return NULL;
}

static void start_sending(JNIEnv *env, jobject params, jobjectArray files, int id) {
    if (vm == NULL) return;
    Job *job = calloc(1, sizeof(Job));
    job->id = id;
    cancelled[id % MAX_CANCELLED] = 0;
    job->file_connection = get_int(env, params, "connectionType") == 0;
    jstring address = get_string(env, params, "address");
    const char *host = address != NULL ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    job->host = strdup(host != NULL ? host : "");
    if (host != NULL) (*env)->ReleaseStringUTFChars(env, address, host);
    job->port = get_int(env, params, "port");
    job->count = (*env)->GetArrayLength(env, files);
    job->files = calloc(job->count, sizeof(char *));
    for (int i = 0; i < job->count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        const char *path = (*env)->GetStringUTFChars(env, s, NULL);
        job->files[i] = strdup(path);
        (*env)->ReleaseStringUTFChars(env, s, path);
    }
    pthread_t thread;
    if (pthread_create(&thread, NULL, run_job, job) == 0) {
        pthread_detach(thread);
    }
}

/* Every input file must exist; the job then gets an id. */
JNIEXPORT jint JNICALL PL(submitJob)(JNIEnv *env, jobject self, jobject params, jstring user, jcharArray password,
                                     jstring format, jobject job, jobject caps, jobjectArray files, jstring debugPath) {
    if (!reachable(env, params) || files == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, files);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        if (s == NULL) return -1;
        const char *path = (*env)->GetStringUTFChars(env, s, NULL);
        int exists = access(path, R_OK) == 0;
        (*env)->ReleaseStringUTFChars(env, s, path);
        if (!exists) return -5000;
    }
    int id = next_job_id++;
    start_sending(env, params, files, id);
    return id;
}

JNIEXPORT jint JNICALL PL(getJobStatus)(JNIEnv *env, jobject self, jobject params) {
    return reachable(env, params) ? 0 : -1;
}

JNIEXPORT jint JNICALL PL(cancelJob)(JNIEnv *env, jobject self, jint job) {
    if (job <= 0 || job >= next_job_id) return -1;
    cancelled[job % MAX_CANCELLED] = 1;
    return 0;
}

JNIEXPORT jint JNICALL PL(getJobState)(JNIEnv *env, jobject self, jint job) {
    return job > 0 && job < next_job_id ? 0 : -1;
}

JNIEXPORT jobject JNICALL PL(getCallbackParams)(JNIEnv *env, jobject self, jobject params) {
    jclass cls = (*env)->FindClass(env, "com/hp/mobileprint/jni/wPrintCallbackParams");
    jobject status = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    set_string(env, status, "printer_state", reachable(env, params) ? "print-state-idle" : "unable-to-connect");
    return status;
}

JNIEXPORT jint JNICALL PL(openStatusMonitor)(JNIEnv *env, jobject self, jobject params) {
    return 0;
}

JNIEXPORT jint JNICALL PL(registerPrinter)(JNIEnv *env, jobject self, jobject params, jobject caps) {
    return reachable(env, params) ? 0 : -1;
}

JNIEXPORT jint JNICALL PL(queryPrinter)(JNIEnv *env, jobject self, jobject params, jobject caps) {
    return reachable(env, params) ? 0 : -1;
}

JNIEXPORT jint JNICALL PL(startJob)(JNIEnv *env, jobject self, jlong memory, jobject handler) {
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&handler_lock);
    if (job_handler != NULL) (*env)->DeleteGlobalRef(env, job_handler);
    job_handler = handler != NULL ? (*env)->NewGlobalRef(env, handler) : NULL;
    /* the status class of the handler's own class loader */
    if (callback_class != NULL) (*env)->DeleteGlobalRef(env, callback_class);
    callback_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/hp/mobileprint/jni/wPrintCallbackParams"));
    pthread_mutex_unlock(&handler_lock);
    return 0;
}

JNIEXPORT void JNICALL PL(setStatusMonitor)(JNIEnv *env, jobject self, jint id, jobject monitor) {}
JNIEXPORT jint JNICALL PL(getStatus)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL PL(setDuplexMode)(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL PL(setUserName)(JNIEnv *env, jobject self, jstring s) {}
JNIEXPORT void JNICALL PL(setJobName)(JNIEnv *env, jobject self, jstring s) {}
JNIEXPORT void JNICALL PL(setPrinterName)(JNIEnv *env, jobject self, jstring s) {}
JNIEXPORT void JNICALL PL(stopStatusMonitor)(JNIEnv *env, jobject self, jint id) {}
JNIEXPORT void JNICALL PL(setApplicationId)(JNIEnv *env, jobject self, jstring s) {}
JNIEXPORT void JNICALL PL(setDebugMode)(JNIEnv *env, jobject self, jint m) {}
JNIEXPORT void JNICALL PL(setDefaultMediaSize)(JNIEnv *env, jobject self, jstring s) {}
JNIEXPORT void JNICALL PL(setLocale)(JNIEnv *env, jobject self, jstring s) {}
JNIEXPORT void JNICALL PL(shutdown)(JNIEnv *env, jobject self) {}
