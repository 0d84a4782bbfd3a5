/*
 * STAND-IN for SerialChannelNative, the JNI library that talks to the AVR board through FTDI's
 * D2XX driver. Neither the driver nor the board can be had here, so this file plays both: it
 * implements the native methods of local.serialchannel.impl.SerialChannelImpl and
 * SerialD2XXEnumeratorImpl and answers as the board protocol design lays out.
 *
 * Java system properties, read when a port is listed or opened:
 *   serialchannel.stub.ports        attached devices, vid:pid:serial:description (ids in hex), ';' between
 *   serialchannel.stub.hwVersion    the board's hardware version (0x00000a1f)
 *   serialchannel.stub.swVersion    its bootloader's software version (104)
 *   serialchannel.stub.resetByHand  true: the application ignores requests, and 3 s after the first
 *                                   ignored one the board is reset by hand into the bootloader
 *   serialchannel.stub.imageDir     when set, boot writes space0.bin, space1.bin, space2.bin there
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DEFAULT_PORTS "0403:6037:AVR00001:AVR board;0403:6001:FT000002:USB serial cable"
#define MAX_BOARDS 16
#define MAX_PACKETS 64
#define PAGE_SIZE 256
#define PAGES 256
#define SPACES 3
#define DEVICE_INTERFACE 0x7F
#define RUN_MODE_APPLICATION 0x00
#define RUN_MODE_BOOTLOADER 0xFF
#define HAND_RESET_DELAY_MS 3000

enum { RESULT_SUCCESS = 0, RESULT_WRONG_MODE = 1, RESULT_BAD_PARAM = 2, RESULT_UNKNOWN_COMMAND = 3 };

typedef struct {
    int deviceInterface;
    int length;
    unsigned char *data;
} Packet;

/* One board, kept by its serial from one open to the next while the program runs. */
typedef struct {
    char serial[64];
    int open;
    int closing;          /* close_Native woke the channel's calls */
    int runMode;
    int inReset;          /* held in reset by the mode lines */
    int handResetPending; /* the hand reset is on its way */
    long long handResetDue; /* when, in monotonic ms */
    unsigned hwVersion;
    unsigned swVersion;
    int resetByHand;
    char imageDir[1024];
    unsigned char buffer[PAGE_SIZE];
    unsigned char memory[SPACES][PAGES * PAGE_SIZE];
    Packet packets[MAX_PACKETS];
    int firstPacket;
    int packetCount;
} Board;

static Board boards[MAX_BOARDS];
static int boardCount;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

static jfieldID handleField;
static jclass replyClass, packetClass, channelExceptionClass, timeoutExceptionClass;

/* === Java helpers ================================================================ */

static void throwChannelException(JNIEnv *env, const char *message)
{
    (*env)->ThrowNew(env, channelExceptionClass, message);
}

static void getProperty(JNIEnv *env, const char *name, const char *def, char *out, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) {
        snprintf(out, size, "%s", def);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static jbyteArray newByteArray(JNIEnv *env, const unsigned char *data, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)data);
    return array;
}

static jobject newReply(JNIEnv *env, int result, const unsigned char *params, int length)
{
    jmethodID init = (*env)->GetMethodID(env, replyClass, "<init>", "(I[B)V");
    return (*env)->NewObject(env, replyClass, init, result, newByteArray(env, params, length));
}

/* Copies the params of a request or packet (null gives none) into a new buffer; the caller frees it. */
static unsigned char *copyParams(JNIEnv *env, jobject holder, int *length)
{
    jmethodID getParams = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, holder), "getParams", "()[B");
    jbyteArray array = (*env)->CallObjectMethod(env, holder, getParams);
    *length = array != NULL ? (*env)->GetArrayLength(env, array) : 0;
    unsigned char *data = malloc(*length > 0 ? *length : 1);
    if (*length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *)data);
    }
    return data;
}

/* === The attached devices ========================================================== */

typedef struct {
    int vid;
    int pid;
    char serial[64];
    char description[256];
} Port;

/* Parses serialchannel.stub.ports; returns how many ports it lists. */
static int listPorts(JNIEnv *env, Port *ports, int max)
{
    char text[4096];
    getProperty(env, "serialchannel.stub.ports", DEFAULT_PORTS, text, sizeof(text));
    int count = 0;
    char *save = NULL;
    for (char *entry = strtok_r(text, ";", &save); entry != NULL && count < max; entry = strtok_r(NULL, ";", &save)) {
        char *vid = entry, *pid = strchr(vid, ':');
        char *serial = pid != NULL ? strchr(pid + 1, ':') : NULL;
        char *description = serial != NULL ? strchr(serial + 1, ':') : NULL;
        if (description == NULL) {
            continue;
        }
        *pid++ = *serial++ = *description++ = '\0';
        ports[count].vid = (int)strtol(vid, NULL, 16);
        ports[count].pid = (int)strtol(pid, NULL, 16);
        snprintf(ports[count].serial, sizeof(ports[count].serial), "%s", serial);
        snprintf(ports[count].description, sizeof(ports[count].description), "%s", description);
        count++;
    }
    return count;
}

/* === The board =================================================================== */

/* The board sends a packet; one sent while the queue is full is lost. Mutex held. */
static void sendToHost(Board *board, int deviceInterface, const unsigned char *data, int length)
{
    if (board->packetCount == MAX_PACKETS) {
        return;
    }
    Packet *packet = &board->packets[(board->firstPacket + board->packetCount++) % MAX_PACKETS];
    packet->deviceInterface = deviceInterface;
    packet->length = length;
    packet->data = malloc(length > 0 ? length : 1);
    memcpy(packet->data, data, length);
    pthread_cond_broadcast(&changed);
}

static void dropPackets(Board *board)
{
    for (; board->packetCount > 0; board->packetCount--) {
        free(board->packets[board->firstPacket].data);
        board->firstPacket = (board->firstPacket + 1) % MAX_PACKETS;
    }
}

/* The board starts in the given run mode and tells so. Mutex held. */
static void startBoard(Board *board, int runMode)
{
    unsigned char mode = (unsigned char)runMode;
    board->runMode = runMode;
    board->handResetPending = 0;
    memset(board->buffer, 0xFF, sizeof(board->buffer));
    sendToHost(board, DEVICE_INTERFACE, &mode, 1);
}

static long long nowMs(void)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static void sleepMs(int ms)
{
    struct timespec delay = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&delay, NULL);
}

/* A hand reset armed again later is left to its own thread. */
static void *handReset(void *arg)
{
    Board *board = arg;
    sleepMs(HAND_RESET_DELAY_MS);
    pthread_mutex_lock(&mutex);
    if (board->handResetPending && nowMs() >= board->handResetDue) {
        startBoard(board, RUN_MODE_BOOTLOADER);
    }
    pthread_mutex_unlock(&mutex);
    return NULL;
}

static void writeImages(Board *board)
{
    for (int space = 0; space < SPACES; space++) {
        char path[1100];
        snprintf(path, sizeof(path), "%s/space%d.bin", board->imageDir, space);
        FILE *file = fopen(path, "wb");
        if (file == NULL || fwrite(board->memory[space], 1, sizeof(board->memory[space]), file) != sizeof(board->memory[space])) {
            fprintf(stderr, "SerialChannelNative stand-in: cannot write %s\n", path);
        }
        if (file != NULL) {
            fclose(file);
        }
    }
}

/* Checks the address space and page parameters of write-page and erase-page. */
static unsigned char *pageOf(Board *board, const unsigned char *params, int length)
{
    if (length != 3) {
        return NULL;
    }
    int space = params[0], page = params[1] | params[2] << 8;
    return space < SPACES && page < PAGES ? board->memory[space] + page * PAGE_SIZE : NULL;
}

/*
 * Answers one request; reply gets the reply params and replyLength their count. Returns the result.
 * Mutex held.
 */
static int answer(Board *board, int command, const unsigned char *params, int length, unsigned char *reply, int *replyLength)
{
    *replyLength = 0;
    if (command == 0x01) {
        startBoard(board, RUN_MODE_BOOTLOADER);
        return RESULT_SUCCESS;
    }
    if (command == 0x02) {
        reply[0] = (unsigned char)board->runMode;
        for (int i = 0; i < 4; i++) {
            reply[1 + i] = (unsigned char)(board->hwVersion >> (8 * i));
        }
        reply[5] = (unsigned char)board->swVersion;
        reply[6] = (unsigned char)(board->swVersion >> 8);
        *replyLength = 7;
        return RESULT_SUCCESS;
    }
    if (command < 0x10 || command > 0x14) {
        return RESULT_UNKNOWN_COMMAND;
    }
    if (board->runMode != RUN_MODE_BOOTLOADER) {
        return RESULT_WRONG_MODE;
    }
    unsigned char *page;
    switch (command) {
    case 0x10: {
        int offset = length >= 2 ? params[0] | params[1] << 8 : 0;
        if (length < 2 || offset + length - 2 > PAGE_SIZE) {
            return RESULT_BAD_PARAM;
        }
        memcpy(board->buffer + offset, params + 2, length - 2);
        return RESULT_SUCCESS;
    }
    case 0x11:
        if ((page = pageOf(board, params, length)) == NULL) {
            return RESULT_BAD_PARAM;
        }
        memcpy(page, board->buffer, PAGE_SIZE);
        memset(board->buffer, 0xFF, sizeof(board->buffer));
        return RESULT_SUCCESS;
    case 0x12:
        if ((page = pageOf(board, params, length)) == NULL) {
            return RESULT_BAD_PARAM;
        }
        memset(page, 0xFF, PAGE_SIZE);
        return RESULT_SUCCESS;
    case 0x13:
        reply[0] = 0xFF; /* no lock bit is ever programmed */
        *replyLength = 1;
        return RESULT_SUCCESS;
    default: /* 0x14 */
        if (board->imageDir[0] != '\0') {
            writeImages(board);
        }
        startBoard(board, RUN_MODE_APPLICATION);
        return RESULT_SUCCESS;
    }
}

/* === The channel ================================================================= */

/* Locks the mutex and returns the channel's board; else throws, unlocked, and returns NULL. */
static Board *lockBoard(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mutex);
    int handle = (*env)->GetIntField(env, self, handleField);
    if (handle < 0 || boards[handle].closing) {
        pthread_mutex_unlock(&mutex);
        throwChannelException(env, "Channel is not open");
        return NULL;
    }
    return &boards[handle];
}

JNIEXPORT void JNICALL Java_local_serialchannel_impl_SerialChannelImpl_staticInit_1Native(JNIEnv *env, jclass cls)
{
    handleField = (*env)->GetFieldID(env, cls, "handle", "I");
    replyClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "local/serialchannel/SerialReply"));
    packetClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "local/serialchannel/SerialPacket"));
    channelExceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "local/serialchannel/SerialChannelException"));
    timeoutExceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "local/serialchannel/TimeoutException"));
}

JNIEXPORT void JNICALL Java_local_serialchannel_impl_SerialChannelImpl_open_1Native(JNIEnv *env, jobject self, jstring portName)
{
    Port ports[MAX_BOARDS];
    int count = listPorts(env, ports, MAX_BOARDS), listed = 0;
    const char *name = (*env)->GetStringUTFChars(env, portName, NULL);
    char serial[64];
    snprintf(serial, sizeof(serial), "%s", name);
    (*env)->ReleaseStringUTFChars(env, portName, name);
    for (int i = 0; i < count; i++) {
        listed |= strcmp(ports[i].serial, serial) == 0;
    }
    if (!listed) {
        throwChannelException(env, "No such port");
        return;
    }
    char hw[32], sw[32], byHand[16], imageDir[1024];
    getProperty(env, "serialchannel.stub.hwVersion", "0x00000a1f", hw, sizeof(hw));
    getProperty(env, "serialchannel.stub.swVersion", "104", sw, sizeof(sw));
    getProperty(env, "serialchannel.stub.resetByHand", "false", byHand, sizeof(byHand));
    getProperty(env, "serialchannel.stub.imageDir", "", imageDir, sizeof(imageDir));

    pthread_mutex_lock(&mutex);
    int handle = 0;
    while (handle < boardCount && strcmp(boards[handle].serial, serial) != 0) {
        handle++;
    }
    if (handle == boardCount) {
        if (boardCount == MAX_BOARDS) {
            pthread_mutex_unlock(&mutex);
            throwChannelException(env, "Too many boards");
            return;
        }
        Board *board = &boards[boardCount++];
        snprintf(board->serial, sizeof(board->serial), "%s", serial);
        board->runMode = RUN_MODE_APPLICATION;
        memset(board->buffer, 0xFF, sizeof(board->buffer));
        memset(board->memory, 0xFF, sizeof(board->memory));
    }
    Board *board = &boards[handle];
    if (board->open) {
        pthread_mutex_unlock(&mutex);
        throwChannelException(env, "Port is already open");
        return;
    }
    board->open = 1;
    board->closing = 0;
    board->hwVersion = (unsigned)strtoul(hw, NULL, 0);
    board->swVersion = (unsigned)strtoul(sw, NULL, 0);
    board->resetByHand = strcmp(byHand, "true") == 0;
    snprintf(board->imageDir, sizeof(board->imageDir), "%s", imageDir);
    dropPackets(board);
    (*env)->SetIntField(env, self, handleField, handle);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_local_serialchannel_impl_SerialChannelImpl_close_1Native(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mutex);
    int handle = (*env)->GetIntField(env, self, handleField);
    if (handle >= 0) {
        boards[handle].closing = 1;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_local_serialchannel_impl_SerialChannelImpl_cleanup_1Native(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mutex);
    int handle = (*env)->GetIntField(env, self, handleField);
    if (handle >= 0) {
        dropPackets(&boards[handle]);
        boards[handle].open = 0;
        (*env)->SetIntField(env, self, handleField, -1);
    }
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jobject JNICALL Java_local_serialchannel_impl_SerialChannelImpl_setModeLines_1Native(JNIEnv *env, jobject self, jboolean reset, jboolean bootloader)
{
    Board *board = lockBoard(env, self);
    if (board == NULL) {
        return NULL;
    }
    if (reset) {
        board->inReset = 1;
        board->handResetPending = 0;
    } else if (board->inReset) {
        board->inReset = 0;
        startBoard(board, bootloader ? RUN_MODE_BOOTLOADER : RUN_MODE_APPLICATION);
    }
    pthread_mutex_unlock(&mutex);
    return newReply(env, RESULT_SUCCESS, NULL, 0);
}

JNIEXPORT jobject JNICALL Java_local_serialchannel_impl_SerialChannelImpl_excuteRequest_1Native(JNIEnv *env, jobject self, jobject request, jint timeout)
{
    int command = (*env)->CallIntMethod(env, request, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, request), "getCommand", "()I"));
    int length;
    unsigned char *params = copyParams(env, request, &length);

    Board *board = lockBoard(env, self);
    if (board == NULL) {
        free(params);
        return NULL;
    }
    int answers = !board->inReset && !(board->resetByHand && board->runMode == RUN_MODE_APPLICATION);
    if (!answers && !board->inReset && !board->handResetPending) {
        pthread_t thread;
        board->handResetPending = 1;
        board->handResetDue = nowMs() + HAND_RESET_DELAY_MS;
        pthread_create(&thread, NULL, handReset, board);
        pthread_detach(thread);
    }
    unsigned char reply[8];
    int replyLength = 0, result = answers ? answer(board, command, params, length, reply, &replyLength) : 0;
    pthread_mutex_unlock(&mutex);
    free(params);

    if (!answers) {
        sleepMs(timeout);
        (*env)->ThrowNew(env, timeoutExceptionClass, "The board did not answer");
        return NULL;
    }
    return newReply(env, result, reply, replyLength);
}

JNIEXPORT void JNICALL Java_local_serialchannel_impl_SerialChannelImpl_sendPacket_1Native(JNIEnv *env, jobject self, jobject packet)
{
    int deviceInterface = (*env)->CallIntMethod(env, packet, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, packet), "getDeviceInterface", "()I"));
    int length;
    unsigned char *params = copyParams(env, packet, &length);
    Board *board = lockBoard(env, self);
    if (board != NULL) {
        // loopback
        sendToHost(board, deviceInterface, params, length);
        pthread_mutex_unlock(&mutex);
    }
    free(params);
}

JNIEXPORT void JNICALL Java_local_serialchannel_impl_SerialChannelImpl_sendWakeup_1Native(JNIEnv *env, jobject self)
{
    // The board is always awake.
    if (lockBoard(env, self) != NULL) {
        pthread_mutex_unlock(&mutex);
    }
}

JNIEXPORT jobject JNICALL Java_local_serialchannel_impl_SerialChannelImpl_receivePacket_1Native(JNIEnv *env, jobject self)
{
    Board *board = lockBoard(env, self);
    if (board == NULL) {
        return NULL;
    }
    while (board->packetCount == 0 && !board->closing) {
        pthread_cond_wait(&changed, &mutex);
    }
    if (board->closing) {
        pthread_mutex_unlock(&mutex);
        throwChannelException(env, "Channel closed");
        return NULL;
    }
    Packet packet = board->packets[board->firstPacket];
    board->firstPacket = (board->firstPacket + 1) % MAX_PACKETS;
    board->packetCount--;
    pthread_mutex_unlock(&mutex);

    jmethodID init = (*env)->GetMethodID(env, packetClass, "<init>", "(I[B)V");
    jobject result = (*env)->NewObject(env, packetClass, init, packet.deviceInterface, newByteArray(env, packet.data, packet.length));
    free(packet.data);
    return result;
}

/* === The enumerator ============================================================== */

JNIEXPORT jobjectArray JNICALL Java_local_serialchannel_impl_SerialD2XXEnumeratorImpl_getD2XXPort_1Native(JNIEnv *env, jclass cls)
{
    Port ports[MAX_BOARDS];
    int count = listPorts(env, ports, MAX_BOARDS);
    jclass portClass = (*env)->FindClass(env, "local/serialchannel/SerialD2XXEnumerator$SerialD2XXPort");
    jmethodID init = (*env)->GetMethodID(env, portClass, "<init>", "(IILjava/lang/String;Ljava/lang/String;)V");
    jobjectArray result = (*env)->NewObjectArray(env, count, portClass, NULL);
    for (int i = 0; i < count; i++) {
        jobject port = (*env)->NewObject(env, portClass, init, ports[i].pid, ports[i].vid,
                (*env)->NewStringUTF(env, ports[i].serial), (*env)->NewStringUTF(env, ports[i].description));
        (*env)->SetObjectArrayElement(env, result, i, port);
    }
    return result;
}
