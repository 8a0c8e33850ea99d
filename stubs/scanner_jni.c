/*
 * Device stand-in: a plain replacement for the scanner vendor's native ScannerJni library, which
 * can't be had here. It implements the native methods of com.rallelia.scanner.ScannerJni and plays
 * a scanner fed by a text file (path in SCANNER_FEED, default scanner.feed in the working
 * directory). Each line appended after Open3 is one thing the scanner reports:
 *   "<type> <data>"         a barcode of ScanDataType <type>
 *   "<n>"                   a power state (2001 to 2004) or another status (2100 to 2205)
 *   anything else non-empty a communication error, dropped and counted
 * The feed file's presence stands for the device being connected.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_EVENTS 256
#define MAX_LINE 4096

#define E_OFFLINE 108

/* Action selectors, as in ScannerImpl. */
enum {
    act_get_scandatatype = 0,
    act_get_event_count = 1,
    act_get_event = 2,
    act_is_connected = 3,
    act_get_commu_error_count = 4,
    act_enable_device = 20,
    act_enable_decode = 21,
    act_check_health = 22,
    act_set_power_notify = 23
};

typedef struct {
    int code;           /* 1 for a barcode, else the status number */
    int type;
    char *data;
} event_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject holder;              /* the ScannerJni object that has the device open */
static FILE *feed;
static char feed_path[MAX_LINE];
static char partial[MAX_LINE];      /* the start of a line not yet ended */
static size_t partial_len;
static int commtype, enabled, decode, power_notify, comm_errors;
static event_t events[MAX_EVENTS];
static int event_count;
static event_t current;             /* the barcode that Action(2) took last */

static void drop_events(void)
{
    for (int i = 0; i < event_count; i++)
        free(events[i].data);
    event_count = 0;
}

static void add_event(int code, int type, const char *data)
{
    if (event_count == MAX_EVENTS)
        return;
    events[event_count].code = code;
    events[event_count].type = type;
    events[event_count].data = data ? strdup(data) : NULL;
    event_count++;
}

static void handle_line(char *line)
{
    size_t len = strlen(line);
    if (len > 0 && line[len - 1] == '\r')
        line[--len] = '\0';
    if (len == 0 || !enabled)
        return;

    char *end;
    long number = strtol(line, &end, 10);
    if (end != line && *end == '\0') {
        if (number >= 2001 && number <= 2004) {
            if (power_notify)
                add_event((int) number, 0, NULL);
            return;
        }
        if (number >= 2100 && number <= 2205) {
            add_event((int) number, 0, NULL);
            return;
        }
    } else if (end != line && *end == ' ' && end[1] != '\0') {
        add_event(1, (int) number, end + 1);
        return;
    }
    comm_errors++;
}

/* Reads the lines appended to the feed since the last call. */
static void read_feed(void)
{
    char buf[MAX_LINE];
    size_t n;

    if (!feed)
        return;
    clearerr(feed);
    while ((n = fread(buf, 1, sizeof buf, feed)) > 0) {
        for (size_t i = 0; i < n; i++) {
            if (buf[i] == '\n') {
                partial[partial_len] = '\0';
                handle_line(partial);
                partial_len = 0;
            } else if (partial_len < MAX_LINE - 1) {
                partial[partial_len++] = buf[i];
            }
        }
    }
}

static int connected(void)
{
    return access(feed_path, F_OK) == 0;
}

static int is_holder(JNIEnv *env, jobject self)
{
    return holder != NULL && (*env)->IsSameObject(env, holder, self);
}

JNIEXPORT jint JNICALL Java_com_rallelia_scanner_ScannerJni_Open3(JNIEnv *env, jobject self,
        jint scannertype, jint comm, jint portNo, jint baudrate, jint compat, jint statistics)
{
    int ret = 1;
    pthread_mutex_lock(&lock);
    if (holder == NULL) {
        const char *path = getenv("SCANNER_FEED");
        snprintf(feed_path, sizeof feed_path, "%s", path && *path ? path : "scanner.feed");
        feed = fopen(feed_path, "r");
        if (feed) {
            fseek(feed, 0, SEEK_END);
            holder = (*env)->NewGlobalRef(env, self);
            commtype = comm;
            partial_len = 0;
            enabled = 0;
            decode = 0;
            power_notify = 1;
            comm_errors = 0;
            drop_events();
            ret = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rallelia_scanner_ScannerJni_Close(JNIEnv *env, jobject self)
{
    int ret = 1;
    pthread_mutex_lock(&lock);
    if (is_holder(env, self)) {
        fclose(feed);
        feed = NULL;
        drop_events();
        free(current.data);
        memset(&current, 0, sizeof current);
        (*env)->DeleteGlobalRef(env, holder);
        holder = NULL;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rallelia_scanner_ScannerJni_ClaimDevice(JNIEnv *env, jobject self,
        jint timeout)
{
    pthread_mutex_lock(&lock);
    int ret = is_holder(env, self) ? 0 : 1;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rallelia_scanner_ScannerJni_ClearInput(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (is_holder(env, self)) {
        read_feed();
        drop_events();
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_rallelia_scanner_ScannerJni_GetPropertyData(JNIEnv *env,
        jobject self, jint propidx)
{
    const char *value = "";
    pthread_mutex_lock(&lock);
    if (is_holder(env, self) && current.data != NULL) {
        if (propidx == 0 || (propidx == 1 && decode))
            value = current.data;
    }
    jsize len = (jsize) strlen(value);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    if (bytes != NULL)
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) value);
    pthread_mutex_unlock(&lock);
    return bytes;
}

JNIEXPORT jstring JNICALL Java_com_rallelia_scanner_ScannerJni_GetInfo(JNIEnv *env, jobject self,
        jint level)
{
    static const char *interfaces[] = { "", "CDC", "VCOM", "HID-POS", "HID-KBW", "HID" };
    char info[MAX_LINE] = "";
    pthread_mutex_lock(&lock);
    if (is_holder(env, self)) {
        if (level == 0)
            snprintf(info, sizeof info, "%s", feed_path);
        else if (level == 1 && commtype >= 1 && commtype <= 5)
            snprintf(info, sizeof info, "%s", interfaces[commtype]);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jint JNICALL Java_com_rallelia_scanner_ScannerJni_Action(JNIEnv *env, jobject self,
        jint act, jint value)
{
    int ret = 0;
    pthread_mutex_lock(&lock);
    if (!is_holder(env, self)) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    switch (act) {
    case act_get_scandatatype:
        ret = current.type;
        break;
    case act_get_event_count:
        read_feed();
        ret = event_count;
        break;
    case act_get_event:
        if (event_count > 0) {
            event_t next = events[0];
            memmove(events, events + 1, (event_count - 1) * sizeof(event_t));
            event_count--;
            if (next.code == 1) {
                free(current.data);
                current = next;
            }
            ret = next.code;
        }
        break;
    case act_is_connected:
        ret = connected();
        break;
    case act_get_commu_error_count:
        ret = comm_errors;
        break;
    case act_enable_device:
        read_feed();    /* what came while disabled is dropped */
        if (value && !connected())
            ret = E_OFFLINE;
        else
            enabled = value != 0;
        break;
    case act_enable_decode:
        decode = value != 0;
        break;
    case act_check_health:
        ret = connected() ? 0 : E_OFFLINE;
        break;
    case act_set_power_notify:
        power_notify = value != 0;
        break;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}
