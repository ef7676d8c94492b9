/*
 * Stand-in for the maker's native PCL library (libpclapi) and for the payment terminal behind it.
 * The real library and the device can't be had; this one keeps a simulated terminal in memory,
 * computes every answer from the call's inputs and that state, and writes what the terminal
 * prints or shows to stdout with a "[terminal]" prefix, and also to the file named by the
 * environment variable PCL_TERMINAL_OUTPUT when it is set (the tests read it there). Only the
 * natives that Java calls exist. Its stack listens where the Java side connects (see stack_link).
 *
 * TLV form used by the connect requests and by PclUtilities' broadcast decoder
 * (pclutilapi.c): a run of entries, each one tag byte, one length byte, then the value.
 *   0x01 name, 0x02 MAC (6 bytes), 0x03 IPv4 address (4 bytes, first octet first),
 *   0x04 SSL flag (1 byte), 0x05 mode (1 byte), 0x06 request, 0x07 response.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define SERIAL "1234567890"
#define VERSION "0207"
#define FIRMWARE "BCR-1.00"
#define MAX_MESSAGES 32
#define MAX_LOGOS 16
#define CONNECT_KO 0x40

/* TransactionIn / TransactionOut field offsets, in the order PclService packs them */
#define IN_AMOUNT 0
#define IN_CURRENCY 12
#define IN_TERM_NUM 36
#define IN_USER_DATA1 181
#define OUT_AMOUNT 0
#define OUT_CURRENCY 12
#define OUT_C3_ERROR 34
#define OUT_NUM_TERM 68
#define OUT_USER_DATA1 355

static int link_up, printer_open, bcr_open, log_enabled, backlight, wait_time;
static long time_offset;
static char font[64], settings_version[64];
static unsigned char symbologies[256];
static struct { char name[9]; int width, height; } logos[MAX_LOGOS];
static int logo_count;
static struct { jbyte *data; jint length; } messages[MAX_MESSAGES];
static int message_count;
static char *tms[4];
static const char *ssl_profiles[] = { "PROFILE_TMS", "PROFILE_FTP" };

/* Writes one line of what the terminal prints or shows. */
static void terminal(const char *format, ...)
{
    static FILE *output;
    va_list args;
    if (output == NULL && getenv("PCL_TERMINAL_OUTPUT") != NULL)
        output = fopen(getenv("PCL_TERMINAL_OUTPUT"), "a");
    va_start(args, format);
    printf("[terminal] ");
    vprintf(format, args);
    fflush(stdout);
    va_end(args);
    if (output != NULL) {
        va_start(args, format);
        fprintf(output, "[terminal] ");
        vfprintf(output, format, args);
        fflush(output);
        va_end(args);
    }
}

static void set_status(JNIEnv *env, jbyteArray status, jbyte value)
{
    if (status != NULL && (*env)->GetArrayLength(env, status) > 0)
        (*env)->SetByteArrayRegion(env, status, 0, 1, &value);
}

static jboolean answer(JNIEnv *env, jbyteArray status, int ok)
{
    set_status(env, status, ok ? 0 : 1);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Prints "[terminal] what" followed by the bytes of text up to its first NUL. Returns 0, having
 * printed nothing, when the text holds no NUL and one is needed.
 */
static int show(JNIEnv *env, const char *what, jbyteArray text, int need_nul)
{
    jsize length = text ? (*env)->GetArrayLength(env, text) : 0;
    jbyte *bytes = text ? (*env)->GetByteArrayElements(env, text, NULL) : NULL;
    jsize n = 0;
    while (n < length && bytes[n] != 0)
        n++;
    if (n < length || !need_nul)
        terminal("%s%.*s\n", what, (int) n, bytes ? (char *) bytes : "");
    if (bytes)
        (*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
    return n < length || !need_nul;
}

/* Width and height of a BMP, or 0 when the buffer holds none. */
static int bmp_size(const unsigned char *bmp, jint size, int *width, int *height)
{
    if (bmp == NULL || size < 26 || bmp[0] != 'B' || bmp[1] != 'M')
        return 0;
    *width = bmp[18] | bmp[19] << 8 | bmp[20] << 16 | bmp[21] << 24;
    *height = bmp[22] | bmp[23] << 8 | bmp[24] << 16 | bmp[25] << 24;
    return 1;
}

static int tlv_put(jbyte *out, int at, int capacity, int tag, const void *value, int length)
{
    if (at < 0 || length > 255 || at + 2 + length > capacity)
        return -1;
    out[at] = (jbyte) tag;
    out[at + 1] = (jbyte) length;
    memcpy(out + at + 2, value, length);
    return at + 2 + length;
}

/* Keeps the bytes of value, NUL-terminated, in to; fails when they don't fit or ready is 0. */
static jboolean keep(JNIEnv *env, jbyteArray value, char *to, jsize size, int ready, jbyteArray status)
{
    jsize n = (*env)->GetArrayLength(env, value);
    if (!ready || n >= size)
        return answer(env, status, 0);
    memset(to, 0, size);
    (*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *) to);
    return answer(env, status, 1);
}

static void copy_text(JNIEnv *env, jbyteArray to, const char *text)
{
    jsize length = (*env)->GetArrayLength(env, to);
    jsize n = (jsize) strlen(text) < length ? (jsize) strlen(text) + 1 : length;
    (*env)->SetByteArrayRegion(env, to, 0, n, (const jbyte *) text);
}

/* Link */

JNIEXPORT void JNICALL Java_com_alnolix_pclservice_PclService_StartPCLFromJNI(JNIEnv *env, jobject self,
        jboolean enable_debug, jboolean is_llt, jstring serial_path)
{
    const char *path = serial_path ? (*env)->GetStringUTFChars(env, serial_path, NULL) : NULL;
    terminal("PCL started on %s%s\n", path ? path : "the bridge", is_llt ? " (LLT)" : "");
    if (path)
        (*env)->ReleaseStringUTFChars(env, serial_path, path);
    log_enabled = enable_debug;
    link_up = 1;
}

JNIEXPORT void JNICALL Java_com_alnolix_pclservice_PclService_StopPCLFromJNI(JNIEnv *env, jobject self)
{
    link_up = 0;
}

/*
 * The stack's side of the link: it listens on 127.0.0.1, 5183 for the bridge (Bluetooth, USB) or
 * 5181 and 5182 for an IP terminal, one thread a port taking one connection at a time. It can't
 * speak the terminal's protocol; it counts what arrives, and tells the PclService that started it
 * when the terminal's link comes and goes.
 */
static JavaVM *vm;
static jobject service;
static int listeners[2] = { -1, -1 }, peers[2] = { -1, -1 };
static pthread_t stack_threads[2];
static pthread_mutex_t peers_lock = PTHREAD_MUTEX_INITIALIZER;

static void notify(JNIEnv *env, const char *method)
{
    jclass type = (*env)->GetObjectClass(env, service);
    (*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, type, method, "()V"));
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, type);
}

static void *stack_link(void *index)
{
    int i = (int) (intptr_t) index, peer;
    char buffer[1024];
    ssize_t n;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    while ((peer = accept(listeners[i], NULL, NULL)) >= 0) {
        pthread_mutex_lock(&peers_lock);
        peers[i] = peer;
        pthread_mutex_unlock(&peers_lock);
        notify(env, "notifyConnection");
        while ((n = read(peer, buffer, sizeof(buffer))) > 0)
            terminal("link received %zd bytes\n", n);
        pthread_mutex_lock(&peers_lock);
        peers[i] = -1;
        close(peer);
        pthread_mutex_unlock(&peers_lock);
        notify(env, "notifyDisconnection");
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Closes the listening sockets and any open connection, and waits for their threads. */
static void stack_stop(JNIEnv *env)
{
    int i;
    for (i = 0; i < 2; i++) {
        if (listeners[i] < 0)
            continue;
        shutdown(listeners[i], SHUT_RDWR);
        pthread_mutex_lock(&peers_lock);
        if (peers[i] >= 0)
            shutdown(peers[i], SHUT_RDWR);
        pthread_mutex_unlock(&peers_lock);
        pthread_join(stack_threads[i], NULL);
        close(listeners[i]);
        listeners[i] = -1;
    }
    if (service != NULL)
        (*env)->DeleteGlobalRef(env, service);
    service = NULL;
}

static void stack_listen(int i, int port)
{
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    int on = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    if (bind(fd, (struct sockaddr *) &address, sizeof(address)) != 0 || listen(fd, 1) != 0) {
        terminal("stack can't listen on %d\n", port);
        close(fd);
        return;
    }
    listeners[i] = fd;
    pthread_create(&stack_threads[i], NULL, stack_link, (void *) (intptr_t) i);
}

JNIEXPORT jstring JNICALL Java_com_alnolix_pclservice_PclService_startServiceC(JNIEnv *env, jobject self,
        jboolean enable_debug, jboolean is_ip, jboolean is_ssl)
{
    log_enabled = enable_debug;
    link_up = 1;
    stack_stop(env);
    (*env)->GetJavaVM(env, &vm);
    service = (*env)->NewGlobalRef(env, self);
    stack_listen(0, is_ip ? 5181 : 5183);
    if (is_ip)
        stack_listen(1, 5182);
    return (*env)->NewStringUTF(env, is_ip ? (is_ssl ? "IP SSL" : "IP") : "BRIDGE");
}

JNIEXPORT jstring JNICALL Java_com_alnolix_pclservice_PclService_stopServiceC(JNIEnv *env, jobject self)
{
    link_up = 0;
    stack_stop(env);
    return (*env)->NewStringUTF(env, "STOPPED");
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_serverStatusC(JNIEnv *env, jobject self, jbyteArray status)
{
    set_status(env, status, link_up ? 1 : 0);
    return JNI_TRUE;
}

/* Printer */

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_openPrinterC(JNIEnv *env, jobject self, jbyteArray status)
{
    printer_open = link_up;
    return answer(env, status, link_up);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_closePrinterC(JNIEnv *env, jobject self, jbyteArray status)
{
    int was_open = printer_open;
    printer_open = 0;
    return answer(env, status, link_up && was_open);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_printTextC(JNIEnv *env, jobject self,
        jbyteArray text, jbyteArray status)
{
    return answer(env, status, link_up && printer_open && show(env, "", text, 1));
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_printBitmapC(JNIEnv *env, jobject self,
        jobject bitmap, jint size, jbyteArray status)
{
    int width, height;
    int ok = link_up && printer_open && bmp_size((*env)->GetDirectBufferAddress(env, bitmap), size, &width, &height);
    if (ok) {
        terminal("bitmap %dx%d\n", width, height);
    }
    return answer(env, status, ok);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_storeLogoC(JNIEnv *env, jobject self,
        jstring name, jint type, jobject bmp, jint size, jbyteArray status)
{
    int width, height, i;
    const char *logo = (*env)->GetStringUTFChars(env, name, NULL);
    int ok = link_up && strlen(logo) <= 8 && bmp_size((*env)->GetDirectBufferAddress(env, bmp), size, &width, &height);
    for (i = 0; ok && i < logo_count && strcmp(logos[i].name, logo) != 0; i++)
        ;
    if (ok && i == MAX_LOGOS)
        ok = 0;
    if (ok) {
        strcpy(logos[i].name, logo);
        logos[i].width = width;
        logos[i].height = height;
        if (i == logo_count)
            logo_count++;
    }
    (*env)->ReleaseStringUTFChars(env, name, logo);
    return answer(env, status, ok);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_printLogoC(JNIEnv *env, jobject self,
        jstring name, jbyteArray status)
{
    int i, ok = 0;
    const char *logo = (*env)->GetStringUTFChars(env, name, NULL);
    for (i = 0; link_up && printer_open && i < logo_count; i++) {
        if (strcmp(logos[i].name, logo) == 0) {
            terminal("logo %s %dx%d\n", logo, logos[i].width, logos[i].height);
            ok = 1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, logo);
    return answer(env, status, ok);
}

/* 0x00 while the printer is open, CONNECT_KO while closed, 0xFF while the terminal is off. */
JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getPrinterStatusC(JNIEnv *env, jobject self, jbyteArray status)
{
    set_status(env, status, (jbyte) (!link_up ? 0xFF : printer_open ? 0x00 : CONNECT_KO));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_setPrinterFontC(JNIEnv *env, jobject self,
        jbyteArray name, jbyteArray status)
{
    return keep(env, name, font, sizeof(font), link_up, status);
}

/* Time, kept as an offset to the host clock */

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_setTerminalTimeC(JNIEnv *env, jobject self, jbyteArray time_text)
{
    char text[13] = { 0 };
    struct tm tm = { 0 };
    if (!link_up || (*env)->GetArrayLength(env, time_text) < 12)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, time_text, 0, 12, (jbyte *) text);
    if (strspn(text, "0123456789") != 12
            || sscanf(text, "%2d%2d%2d%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min, &tm.tm_sec) != 6)
        return JNI_FALSE;
    tm.tm_year += 100;
    tm.tm_mon -= 1;
    time_offset = (long) (timegm(&tm) - time(NULL));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getTerminalTimeC(JNIEnv *env, jobject self, jbyteArray time_text)
{
    char text[13];
    struct tm tm;
    time_t now = time(NULL) + time_offset;
    if (!link_up || (*env)->GetArrayLength(env, time_text) < 12)
        return JNI_FALSE;
    gmtime_r(&now, &tm);
    strftime(text, sizeof(text), "%y%m%d%H%M%S", &tm);
    copy_text(env, time_text, text);
    return JNI_TRUE;
}

/* Identity */

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getTerminalInfoC(JNIEnv *env, jobject self, jbyteArray info)
{
    jbyte reply[8];
    int i;
    if (!link_up || (*env)->GetArrayLength(env, info) < 8)
        return JNI_FALSE;
    for (i = 0; i < 4; i++)
        reply[i] = (jbyte) ((SERIAL[2 * i] - '0') << 4 | (SERIAL[2 * i + 1] - '0'));
    memcpy(reply + 4, VERSION, 4);
    (*env)->SetByteArrayRegion(env, info, 0, 8, reply);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getFullSerialNumberC(JNIEnv *env, jobject self, jbyteArray serial)
{
    if (!link_up)
        return JNI_FALSE;
    copy_text(env, serial, SERIAL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getTerminalComponentsC(JNIEnv *env, jobject self, jstring file_path)
{
    const char *path = (*env)->GetStringUTFChars(env, file_path, NULL);
    FILE *file = link_up ? fopen(path, "w") : NULL;
    (*env)->ReleaseStringUTFChars(env, file_path, path);
    if (file == NULL)
        return JNI_FALSE;
    fprintf(file, "3628020611\n813700" VERSION "\n3460010100\n");
    fclose(file);
    return JNI_TRUE;
}

/* Messages: the terminal's application echoes each one */

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_sendMessageC(JNIEnv *env, jobject self,
        jbyteArray message, jint length, jintArray status)
{
    jint sent = 0;
    if (link_up && message_count < MAX_MESSAGES && length >= 0 && length <= (*env)->GetArrayLength(env, message)) {
        messages[message_count].data = malloc(length + 1);
        messages[message_count].length = length;
        (*env)->GetByteArrayRegion(env, message, 0, length, messages[message_count].data);
        message_count++;
        sent = length;
    }
    (*env)->SetIntArrayRegion(env, status, 0, 1, &sent);
    return sent == length && link_up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_receiveMessageC(JNIEnv *env, jobject self,
        jbyteArray message, jint length, jintArray status)
{
    jint n = 0;
    if (!link_up || message_count == 0) {
        (*env)->SetIntArrayRegion(env, status, 0, 1, &n);
        return JNI_FALSE;
    }
    n = messages[0].length < length ? messages[0].length : length;
    (*env)->SetByteArrayRegion(env, message, 0, n, messages[0].data);
    (*env)->SetIntArrayRegion(env, status, 0, 1, &n);
    free(messages[0].data);
    memmove(messages, messages + 1, (message_count - 1) * sizeof(messages[0]));
    message_count--;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_flushMessagesC(JNIEnv *env, jobject self)
{
    while (message_count > 0)
        free(messages[--message_count].data);
    return link_up ? JNI_TRUE : JNI_FALSE;
}

/* Transactions: a non-zero amount is approved */

static jboolean transaction(JNIEnv *env, jbyteArray in_array, jbyteArray out_array)
{
    jbyte *in = (*env)->GetByteArrayElements(env, in_array, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, out_array, NULL);
    int i, approved = 0;
    for (i = 0; i < 12; i++)
        if (in[IN_AMOUNT + i] >= '1' && in[IN_AMOUNT + i] <= '9')
            approved = 1;
    memcpy(out + OUT_AMOUNT, in + IN_AMOUNT, 12);
    memcpy(out + OUT_CURRENCY, in + IN_CURRENCY, 3);
    memcpy(out + OUT_NUM_TERM, in + IN_TERM_NUM, 8);
    memcpy(out + OUT_USER_DATA1, in + IN_USER_DATA1, 32);
    memcpy(out + OUT_C3_ERROR, approved ? "0000" : "0001", 4);
    terminal("transaction %.12s %s\n", (char *) in + IN_AMOUNT, approved ? "approved" : "refused");
    (*env)->ReleaseByteArrayElements(env, in_array, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out_array, out, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_doTransactionC(JNIEnv *env, jobject self,
        jbyteArray in, jbyteArray out)
{
    return link_up ? transaction(env, in, out) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_doTransactionExC(JNIEnv *env, jobject self,
        jbyteArray in, jbyteArray out, jint flags, jbyteArray poi_data, jlong poi_data_size,
        jbyteArray out_buffer, jlongArray out_buffer_size)
{
    jlong n = 0;
    if (!link_up)
        return JNI_FALSE;
    if (poi_data != NULL) {
        n = poi_data_size < (*env)->GetArrayLength(env, poi_data) ? poi_data_size : (*env)->GetArrayLength(env, poi_data);
        if (n > (*env)->GetArrayLength(env, out_buffer))
            n = (*env)->GetArrayLength(env, out_buffer);
        jbyte *data = (*env)->GetByteArrayElements(env, poi_data, NULL);
        (*env)->SetByteArrayRegion(env, out_buffer, 0, (jsize) n, data);
        (*env)->ReleaseByteArrayElements(env, poi_data, data, JNI_ABORT);
    }
    (*env)->SetLongArrayRegion(env, out_buffer_size, 0, 1, &n);
    return transaction(env, in, out);
}

/* Barcode reader: every bcr call fails while the reader is closed */

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_openBarcodeC(JNIEnv *env, jobject self,
        jint inactivity_to, jbyteArray status)
{
    bcr_open = link_up;
    return answer(env, status, bcr_open);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_closeBarcodeC(JNIEnv *env, jobject self, jbyteArray status)
{
    int was_open = bcr_open;
    bcr_open = 0;
    return answer(env, status, was_open);
}

/* The reader's answer text, with its NUL, when the reader is open and it fits in size. */
static jboolean bcr_text(JNIEnv *env, jbyteArray to, jint size, const char *text)
{
    if (!bcr_open || size <= (jint) strlen(text))
        return JNI_FALSE;
    copy_text(env, to, text);
    return JNI_TRUE;
}

#define BCR_CALL(name) \
    JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_##name(JNIEnv *env, jobject self, jbyteArray status) \
    { return answer(env, status, bcr_open); }
#define BCR_SETTING(name) \
    JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_##name(JNIEnv *env, jobject self, jint value, jbyteArray status) \
    { return answer(env, status, bcr_open); }

BCR_CALL(bcrStartScanC)
BCR_CALL(bcrStopScanC)
BCR_CALL(bcrSoftResetC)
BCR_SETTING(bcrSetReaderModeC)
BCR_SETTING(bcrSetGoodScanBeepC)
BCR_SETTING(bcrEnableTriggerC)
BCR_SETTING(bcrSetImagerModeC)
BCR_SETTING(bcrSetLightingModeC)
BCR_SETTING(bcrSetNonVolatileModeC)

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_bcrSetBeepC(JNIEnv *env, jobject self,
        jint frequency, jint duration, jbyteArray status)
{
    return answer(env, status, bcr_open);
}

/* status[0] receives how many symbologies are enabled after the call. */
static jboolean set_symbologies(JNIEnv *env, jintArray list, jint size, jbyteArray status, unsigned char enabled)
{
    jint i, count = 0;
    jint *codes;
    if (!bcr_open || size < 0 || size > (*env)->GetArrayLength(env, list))
        return answer(env, status, 0);
    codes = (*env)->GetIntArrayElements(env, list, NULL);
    for (i = 0; i < size; i++)
        if (codes[i] > 0 && codes[i] < 256)
            symbologies[codes[i]] = enabled;
    (*env)->ReleaseIntArrayElements(env, list, codes, JNI_ABORT);
    for (i = 0; i < 256; i++)
        count += symbologies[i];
    set_status(env, status, (jbyte) count);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_bcrEnableSymbologiesC(JNIEnv *env, jobject self,
        jintArray list, jint size, jbyteArray status)
{
    return set_symbologies(env, list, size, status, 1);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_bcrDisableSymbologiesC(JNIEnv *env, jobject self,
        jintArray list, jint size, jbyteArray status)
{
    return set_symbologies(env, list, size, status, 0);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getFirmwareVersionC(JNIEnv *env, jobject self,
        jbyteArray version, jint size)
{
    return bcr_text(env, version, size, FIRMWARE);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_bcrSetSettingsVersionC(JNIEnv *env, jobject self,
        jbyteArray version, jbyteArray status)
{
    return keep(env, version, settings_version, sizeof(settings_version), bcr_open, status);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_bcrGetSettingsVersionC(JNIEnv *env, jobject self,
        jbyteArray version, jint size)
{
    return bcr_text(env, version, size, settings_version);
}

/* TMS parameters */

static void append(JNIEnv *env, jobject buffer, const char *text)
{
    jclass type = (*env)->GetObjectClass(env, buffer);
    jmethodID method = (*env)->GetMethodID(env, type, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    jstring string = (*env)->NewStringUTF(env, text ? text : "");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, method, string));
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, type);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_writeTmsParamC(JNIEnv *env, jobject self,
        jstring resource_id, jstring tms_host_url, jstring ftp_host_url, jstring current_ssl_profile, jbyteArray status)
{
    jstring values[4] = { resource_id, tms_host_url, ftp_host_url, current_ssl_profile };
    int i;
    if (!link_up)
        return answer(env, status, 0);
    for (i = 0; i < 4; i++) {
        const char *value = values[i] ? (*env)->GetStringUTFChars(env, values[i], NULL) : "";
        free(tms[i]);
        tms[i] = strdup(value);
        if (values[i])
            (*env)->ReleaseStringUTFChars(env, values[i], value);
    }
    return answer(env, status, 1);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_readTmsParamC(JNIEnv *env, jobject self,
        jobject resource_id, jobject tms_host_url, jobject ftp_host_url, jobjectArray profiles,
        jobject current_ssl_profile, jbyteArray status)
{
    jsize i;
    if (!link_up)
        return answer(env, status, 0);
    append(env, resource_id, tms[0]);
    append(env, tms_host_url, tms[1]);
    append(env, ftp_host_url, tms[2]);
    append(env, current_ssl_profile, tms[3]);
    for (i = 0; i < (*env)->GetArrayLength(env, profiles) && i < 2; i++) {
        jobject profile = (*env)->GetObjectArrayElement(env, profiles, i);
        append(env, profile, ssl_profiles[i]);
        (*env)->DeleteLocalRef(env, profile);
    }
    return answer(env, status, 1);
}

/* Terminal control */

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_resetTerminalC(JNIEnv *env, jobject self, jint mode)
{
    if (link_up) {
        terminal("reset in %d s\n", mode);
    }
    return link_up ? JNI_TRUE : JNI_FALSE;
}

/* The link, and the stack's sockets, stay down until the next startServiceC. */
JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_powerOffTerminalC(JNIEnv *env, jobject self, jint mode)
{
    int was_up = link_up;
    if (was_up) {
        terminal("power off in %d s\n", mode);
    }
    link_up = printer_open = bcr_open = 0;
    stack_stop(env);
    return was_up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_inputSimulC(JNIEnv *env, jobject self, jbyteArray scenario)
{
    if (link_up)
        show(env, "input ", scenario, 0);
    return link_up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_launchM2OSShortcutC(JNIEnv *env, jobject self, jbyteArray name)
{
    if (link_up)
        show(env, "shortcut ", name, 0);
    return link_up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_doUpdateC(JNIEnv *env, jobject self, jbyteArray path)
{
    if (link_up)
        show(env, "update from ", path, 0);
    return link_up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_setBacklightLockC(JNIEnv *env, jobject self,
        jint lock_time, jbyteArray status)
{
    if (link_up)
        backlight = lock_time;
    return answer(env, status, link_up);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_getBatteryLevelC(JNIEnv *env, jobject self, jintArray result)
{
    jint level = 100;
    if (!link_up)
        return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, result, 0, 1, &level);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alnolix_pclservice_PclService_enableLogC(JNIEnv *env, jobject self, jboolean active)
{
    log_enabled = active;
}

JNIEXPORT jint JNICALL Java_com_alnolix_pclservice_PclService_SetExchangeWaitTime1us(JNIEnv *env, jobject self, jint param)
{
    wait_time = param;
    return wait_time;
}

JNIEXPORT jint JNICALL Java_com_alnolix_pclservice_PclService_AddDynamicBridge(JNIEnv *env, jobject self, jint handle, jint option_flag)
{
    return link_up ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_alnolix_pclservice_PclService_AddDynamicBridgeLocal(JNIEnv *env, jobject self, jint handle, jint option_flag)
{
    return link_up ? 0 : -1;
}

/* Connect requests, in the TLV form above */

static jboolean encode_end(JNIEnv *env, jbyteArray buffer, jbyte *out, int length, jintArray size)
{
    (*env)->ReleaseByteArrayElements(env, buffer, out, length < 0 ? JNI_ABORT : 0);
    if (length < 0)
        return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, size, 0, 1, &length);
    return JNI_TRUE;
}

static int tlv_put_array(JNIEnv *env, jbyte *out, int at, int capacity, int tag, jbyteArray value, jint length)
{
    jbyte *bytes;
    if (length < 0 || length > (*env)->GetArrayLength(env, value))
        return -1;
    bytes = (*env)->GetByteArrayElements(env, value, NULL);
    at = tlv_put(out, at, capacity, tag, bytes, length);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    return at;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_SendConnectIpTerminals_encodeConnectRequestC(JNIEnv *env, jobject self,
        jint ip_addr, jbyteArray name, jint name_length, jbyteArray mac, jint mac_length, jint ssl,
        jbyteArray request, jintArray out_length)
{
    unsigned char ip[4] = { ip_addr & 0xFF, ip_addr >> 8 & 0xFF, ip_addr >> 16 & 0xFF, ip_addr >> 24 & 0xFF };
    unsigned char flag = (unsigned char) ssl;
    int capacity = (*env)->GetArrayLength(env, request);
    jbyte *out = (*env)->GetByteArrayElements(env, request, NULL);
    int at = tlv_put_array(env, out, 0, capacity, 0x01, name, name_length);
    at = tlv_put_array(env, out, at, capacity, 0x02, mac, mac_length);
    at = tlv_put(out, at, capacity, 0x03, ip, 4);
    at = tlv_put(out, at, capacity, 0x04, &flag, 1);
    return encode_end(env, request, out, at, out_length);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_encodeConnectRequestC(JNIEnv *env, jobject self,
        jint mode, jbyteArray request, jbyteArray response, jint request_length, jint response_length,
        jbyteArray buffer, jintArray size)
{
    unsigned char flag = (unsigned char) mode;
    int capacity = (*env)->GetArrayLength(env, buffer);
    jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
    int at = tlv_put(out, 0, capacity, 0x05, &flag, 1);
    at = tlv_put_array(env, out, at, capacity, 0x06, request, request_length);
    at = tlv_put_array(env, out, at, capacity, 0x07, response, response_length);
    return encode_end(env, buffer, out, at, size);
}
