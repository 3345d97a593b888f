/*
 * libsbxapplogic_bluetoothmanager_jni: the codec of the speaker's "general" command set.
 *
 * Every frame is 0x5A | command | payload length | payload. The encoders build the request frames
 * that SbxBluetoothManager sends; decode() parses a reply frame and calls the matching private
 * static callback of SbxBluetoothManager. It returns false for the frames that DeviceConnection
 * handles: command groups 0x9A to 0xA1, the extend-timeout frame 0x03 and acknowledgements of
 * those groups.
 *
 * Commands (payload starts with the operation where a command has several):
 *   0x02 acknowledgement [command, operation, status]
 *   0x10 control          1 request, 2 release; reply [op, granted]
 *   0x11 general info     reply [id lo, id hi, firmware entries]
 *   0x12 firmware entry   [index]; reply [index, major, minor, build, mcu]
 *   0x13 firmware string  reply [characters]
 *   0x14 max payload      reply [size lo, size hi]
 *   0x15 commit settings, 0x16 set time [seconds, 4 bytes], 0x1B factory reset
 *   0x17 battery          1 level support [max, min, step], 2 level [level],
 *                         3 status support, 4 status [low, charging]
 *   0x18 hardware buttons 1 state, 2 enabled, 3 support, 4 status support [mask, 4 bytes];
 *                         5 set [button id, value]
 *   0x19 BT auto-connect  1 get [status], 2 set [status]
 *   0x1A voice prompt     1 get [enabled], 2 set [enabled]
 *   0x1C voice profiles   1 active recording, 2 active megaphone [index, recording];
 *                         3/4 set recording/megaphone, 5/6 their previews [index];
 *                         7 recording profile info [stock, imported]
 *   0x1D audio            1 control info [index, in dB]; 2 level range [index] reply [index,
 *                         max, min, step (signed tenths of dB, 2 bytes each), steps, min, step];
 *                         3 level [index] reply [index, dB tenths (2), discrete]; 4 set [index, level (2)]
 *   0x98 file transfer    1 size [size (4), index], 2 block [last, data...], 3 cancel
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define SYNC 0x5A
#define ACK 0x02
#define MAX_FILE_BLOCK 200

static jbyteArray frame(JNIEnv *env, int cmd, const unsigned char *payload, int length) {
    unsigned char buffer[3 + 255];
    buffer[0] = SYNC;
    buffer[1] = (unsigned char) cmd;
    buffer[2] = (unsigned char) length;
    if (length > 0) {
        memcpy(buffer + 3, payload, length);
    }
    jbyteArray result = (*env)->NewByteArray(env, 3 + length);
    (*env)->SetByteArrayRegion(env, result, 0, 3 + length, (const jbyte *) buffer);
    return result;
}

static jbyteArray op(JNIEnv *env, int cmd, int operation) {
    unsigned char payload[1] = { (unsigned char) operation };
    return frame(env, cmd, payload, 1);
}

static jbyteArray op1(JNIEnv *env, int cmd, int operation, int value) {
    unsigned char payload[2] = { (unsigned char) operation, (unsigned char) value };
    return frame(env, cmd, payload, 2);
}

#define FN(name) Java_com_fennolor_logic_sbxapplogic_SbxBluetoothManager_##name
#define ENC0(name, cmd) JNIEXPORT jbyteArray JNICALL FN(name)(JNIEnv *env, jclass c) { return frame(env, cmd, NULL, 0); }
#define ENC_OP(name, cmd, operation) JNIEXPORT jbyteArray JNICALL FN(name)(JNIEnv *env, jclass c) { return op(env, cmd, operation); }
#define ENC_OP1(name, cmd, operation) JNIEXPORT jbyteArray JNICALL FN(name)(JNIEnv *env, jclass c, jint v) { return op1(env, cmd, operation, v); }

ENC_OP(requestControl, 0x10, 1)
ENC_OP(releaseControl, 0x10, 2)
ENC0(getGeneralInfo, 0x11)
ENC0(getDeviceFwString, 0x13)
ENC0(getMaxPayloadSize, 0x14)
ENC0(commitSettings, 0x15)
ENC0(resetFactoryDefault, 0x1B)
ENC_OP(getBatteryLevelSupport, 0x17, 1)
ENC_OP(getBatteryLevel, 0x17, 2)
ENC_OP(getBatteryStatusSupport, 0x17, 3)
ENC_OP(getBatteryStatus, 0x17, 4)
ENC_OP(getHwBtn, 0x18, 1)
ENC_OP(hwBtnEnabled, 0x18, 2)
ENC_OP(getHwBtnSupport, 0x18, 3)
ENC_OP(getHwBtnStatusSupport, 0x18, 4)
ENC_OP(getBtAutoConnect, 0x19, 1)
ENC_OP1(setBtAutoConnect, 0x19, 2)
ENC_OP(getVoicePromptCtrl, 0x1A, 1)
ENC_OP1(setVoicePromptCtrl, 0x1A, 2)
ENC_OP(getActiveProfileRec, 0x1C, 1)
ENC_OP(getActiveProfileMega, 0x1C, 2)
ENC_OP1(setActiveProfileRec, 0x1C, 3)
ENC_OP1(setActiveProfileMega, 0x1C, 4)
ENC_OP1(setActiveProfileRecVoicePreview, 0x1C, 5)
ENC_OP1(setActiveProfileMegaVoicePreview, 0x1C, 6)
ENC_OP(getProfileInfoRec, 0x1C, 7)
ENC_OP(getAudioCtrlInfo, 0x1D, 1)
ENC_OP1(getAudioLvlRange, 0x1D, 2)
ENC_OP1(getAudioLvl, 0x1D, 3)
ENC_OP(cancelFileTransfer, 0x98, 3)

JNIEXPORT jbyteArray JNICALL FN(getFwInfo)(JNIEnv *env, jclass c, jint index) {
    unsigned char payload[1] = { (unsigned char) index };
    return frame(env, 0x12, payload, 1);
}

JNIEXPORT jbyteArray JNICALL FN(setTime)(JNIEnv *env, jclass c, jint time) {
    unsigned char payload[4] = { time & 0xFF, (time >> 8) & 0xFF, (time >> 16) & 0xFF, (time >> 24) & 0xFF };
    return frame(env, 0x16, payload, 4);
}

JNIEXPORT jbyteArray JNICALL FN(setHwBtn)(JNIEnv *env, jclass c, jint id, jint value) {
    unsigned char payload[3] = { 5, (unsigned char) id, (unsigned char) value };
    return frame(env, 0x18, payload, 3);
}

JNIEXPORT jbyteArray JNICALL FN(setAudioLvl)(JNIEnv *env, jclass c, jint index, jshort level) {
    unsigned char payload[4] = { 4, (unsigned char) index, level & 0xFF, (level >> 8) & 0xFF };
    return frame(env, 0x1D, payload, 4);
}

JNIEXPORT jbyteArray JNICALL FN(setFileSize)(JNIEnv *env, jclass c, jint size, jint index) {
    unsigned char payload[6] = { 1, size & 0xFF, (size >> 8) & 0xFF, (size >> 16) & 0xFF, (size >> 24) & 0xFF,
                                 (unsigned char) index };
    return frame(env, 0x98, payload, 6);
}

JNIEXPORT jint JNICALL FN(getFileTransferMaxDataSize)(JNIEnv *env, jclass c) {
    return MAX_FILE_BLOCK;
}

JNIEXPORT jbyteArray JNICALL FN(getFileDataBlk)(JNIEnv *env, jclass c, jbyteArray data, jint length, jboolean last) {
    unsigned char payload[2 + 253];
    if (length < 0 || length > 253) {
        return NULL;
    }
    payload[0] = 2;
    payload[1] = last ? 1 : 0;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) payload + 2);
    return frame(env, 0x98, payload, 2 + length);
}

/* ---- decoding ---- */

static int u16(const unsigned char *p) {
    return p[0] | (p[1] << 8);
}

static int s16(const unsigned char *p) {
    return (short) u16(p);
}

static int u32(const unsigned char *p) {
    return (int) ((unsigned) p[0] | ((unsigned) p[1] << 8) | ((unsigned) p[2] << 16) | ((unsigned) p[3] << 24));
}

/* Calls the private static void method name(sig) of SbxBluetoothManager. */
static void call(JNIEnv *env, jclass c, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = (*env)->GetStaticMethodID(env, c, name, sig);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* 1-based bit of a button mask, as initProtocol reads the cached masks */
#define BIT(mask, n) (((mask) >> ((n) - 1)) & 1)

static void buttons(JNIEnv *env, jclass c, const char *name, int mask) {
    call(env, c, name, "(IZZZZZZZ)V", mask, BIT(mask, 1), BIT(mask, 4), BIT(mask, 19), BIT(mask, 20),
         BIT(mask, 18), BIT(mask, 5), BIT(mask, 8));
}

static int handled_by_device_connection(int cmd) {
    return cmd == 0x03 || (cmd >= 0x9A && cmd <= 0xA1);
}

JNIEXPORT jboolean JNICALL FN(decode)(JNIEnv *env, jclass c, jbyteArray data, jint length) {
    unsigned char f[3 + 255];
    if (data == NULL || length < 3 || length > (jint) sizeof(f) || length > (*env)->GetArrayLength(env, data)) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) f);
    int cmd = f[1], n = f[2];
    const unsigned char *p = f + 3;
    if (f[0] != SYNC || 3 + n > length || handled_by_device_connection(cmd)) {
        return JNI_FALSE;
    }
    switch (cmd) {
    case ACK:
        if (n < 3 || handled_by_device_connection(p[0])) {
            return JNI_FALSE;
        }
        if (p[0] == 0x98) {
            call(env, c, "fileAckCallback", "(III)V", p[0], p[2], p[1]);
        } else {
            jbyteArray assoc = (*env)->NewByteArray(env, 1);
            (*env)->SetByteArrayRegion(env, assoc, 0, 1, (const jbyte *) p + 1);
            call(env, c, "dataAckCallback", "(II[B)V", p[0], p[2], assoc);
        }
        break;
    case 0x10:
        if (n >= 2 && p[0] == 1) {
            call(env, c, "requestControlCallback", "(Z)V", p[1] != 0);
        }
        break;
    case 0x11:
        if (n >= 3) {
            call(env, c, "deviceInfoCallback", "(II)V", u16(p), p[2]);
        }
        break;
    case 0x12:
        if (n >= 5) {
            call(env, c, "fwInfoCallback", "(IIIII)V", p[0], p[1], p[2], p[3], p[4]);
        }
        break;
    case 0x13: {
        jintArray text = (*env)->NewIntArray(env, n + 1);
        jint chars[256];
        for (int i = 0; i < n; i++) {
            chars[i] = p[i];
        }
        chars[n] = 0;
        (*env)->SetIntArrayRegion(env, text, 0, n + 1, chars);
        call(env, c, "devicefwStringCallback", "([I)V", text);
        break;
    }
    case 0x14:
        if (n >= 2) {
            call(env, c, "maxPlsCallback", "(I)V", u16(p));
        }
        break;
    case 0x17:
        if (n >= 4 && p[0] == 1) {
            call(env, c, "batteryLevelSupportCallback", "(III)V", p[1], p[2], p[3]);
        } else if (n >= 2 && p[0] == 2) {
            call(env, c, "batteryLevelCallback", "(I)V", p[1]);
        } else if (n >= 3 && (p[0] == 3 || p[0] == 4)) {
            call(env, c, p[0] == 3 ? "batteryStatusSupportCallback" : "batteryStatusCallback", "(ZZ)V",
                 p[1] != 0, p[2] != 0);
        }
        break;
    case 0x18: {
        static const char *names[] = { NULL, "hwBtnCallback", "hwBtnEnabledCallback", "hwBtnSupportCallback",
                                       "hwBtnStatusSupportCallback" };
        if (n >= 5 && p[0] >= 1 && p[0] <= 4) {
            buttons(env, c, names[p[0]], u32(p + 1));
        }
        break;
    }
    case 0x19:
        if (n >= 2) {
            call(env, c, "btAutoConnectCallback", "(I)V", p[1]);
        }
        break;
    case 0x1A:
        if (n >= 2) {
            call(env, c, "voicePromptCtrlCallback", "(I)V", p[1]);
        }
        break;
    case 0x1C:
        if (n >= 3 && (p[0] == 1 || p[0] == 2)) {
            call(env, c, p[0] == 1 ? "activeProfileRecCallback" : "activeProfileMegaCallback", "(IZ)V", p[1],
                 p[2] != 0);
        } else if (n >= 3 && p[0] == 7) {
            call(env, c, "sbxProfileInfoCallback", "(II)V", p[1], p[2]);
        }
        break;
    case 0x1D:
        if (n >= 3 && p[0] == 1) {
            call(env, c, "audioCtrlCallback", "(IZ)V", p[1], p[2] != 0);
        } else if (n >= 11 && p[0] == 2) {
            call(env, c, "audioLvlRangeCallback", "(IFFFIII)V", p[1], (jdouble) (s16(p + 2) / 10.0f),
                 (jdouble) (s16(p + 4) / 10.0f), (jdouble) (s16(p + 6) / 10.0f), p[8], p[9], p[10]);
        } else if (n >= 5 && p[0] == 3) {
            call(env, c, "audioLvlCallback", "(IFI)V", p[1], (jdouble) (s16(p + 2) / 10.0f), p[4]);
        }
        break;
    default:
        return JNI_FALSE;
    }
    return JNI_TRUE;
}
