/*
 * Stand-in for the vendor's libbd1jni.so and the BD1 satellite module behind
 * com.cydaza.bd1.Bd1Service. There is no module here: each request is answered at once, as the
 * module answers it, through Bd1Service's report methods, with values computed from the request:
 *   ICJC -> ICXX, the card the module is set up with (BD1_CARD_ID, default 250001);
 *   SJSC -> SJXX, the current UTC date and time;
 *   XTZJ -> ZJXX, its status (card and hardware fine, battery full) and six beam power levels;
 *   TXSQ -> FKXX (flag 0, "TXSQ") and, for a message addressed to its own card, the TXXX back;
 *   DWSQ -> DWXX, the position it is set up with (BD1_POSITION "lat,lon,height",
 *           default "55.7558,37.6173,144"), stamped with the current UTC time as hhmmss.
 * Requests before native_init, or after native_release, are refused.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static jmethodID report_dwxx, report_txxx, report_icxx, report_zjxx, report_sjxx, report_fkxx;
static jobject service_ref, weak_ref;

static int card_id(void)
{
    const char *id = getenv("BD1_CARD_ID");
    return id ? atoi(id) : 250001;
}

JNIEXPORT void JNICALL Java_com_cydaza_bd1_Bd1Service_class_1init_1native(JNIEnv *env, jclass cls)
{
    report_dwxx = (*env)->GetMethodID(env, cls, "reportDWXX", "(Ljava/lang/Object;DDDD)V");
    report_txxx = (*env)->GetMethodID(env, cls, "reportTXXX", "(Ljava/lang/Object;III[B)V");
    report_icxx = (*env)->GetMethodID(env, cls, "reportICXX", "(Ljava/lang/Object;IIIIIIII)V");
    report_zjxx = (*env)->GetMethodID(env, cls, "reportZJXX", "(Ljava/lang/Object;IIII[I)V");
    report_sjxx = (*env)->GetMethodID(env, cls, "reportSJXX", "(Ljava/lang/Object;IIIIII)V");
    report_fkxx = (*env)->GetMethodID(env, cls, "reportFKXX", "(Ljava/lang/Object;II[C)V");
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1init(JNIEnv *env, jobject thiz, jobject weak)
{
    if (service_ref != NULL) {
        (*env)->DeleteGlobalRef(env, service_ref);
        (*env)->DeleteGlobalRef(env, weak_ref);
    }
    service_ref = (*env)->NewGlobalRef(env, thiz);
    weak_ref = (*env)->NewGlobalRef(env, weak);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cydaza_bd1_Bd1Service_native_1release(JNIEnv *env, jobject thiz)
{
    if (service_ref != NULL) {
        (*env)->DeleteGlobalRef(env, service_ref);
        (*env)->DeleteGlobalRef(env, weak_ref);
        service_ref = weak_ref = NULL;
    }
    return 0;
}

static struct tm now_utc(void)
{
    time_t t = time(NULL);
    struct tm tm;
    gmtime_r(&t, &tm);
    return tm;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestICJC(JNIEnv *env, jobject thiz)
{
    if (service_ref == NULL)
        return JNI_FALSE;
    int id = card_id();
    /* address, frame id, broadcast id, user flag, service period (s), level, encrypted, users */
    (*env)->CallVoidMethod(env, service_ref, report_icxx, weak_ref, id, 0, id - id % 1000, 0, 60, 3, 0, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestSJSC(JNIEnv *env, jobject thiz, jint freq)
{
    if (service_ref == NULL)
        return JNI_FALSE;
    struct tm tm = now_utc();
    (*env)->CallVoidMethod(env, service_ref, report_sjxx, weak_ref, tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday,
            tm.tm_hour, tm.tm_min, tm.tm_sec);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestXTZJ(JNIEnv *env, jobject thiz, jint freq)
{
    if (service_ref == NULL)
        return JNI_FALSE;
    jint levels[6] = {4, 4, 3, 3, 2, 1};
    jintArray power = (*env)->NewIntArray(env, 6);
    (*env)->SetIntArrayRegion(env, power, 0, 6, levels);
    /* card status, hardware status, battery (%), inbound status */
    (*env)->CallVoidMethod(env, service_ref, report_zjxx, weak_ref, 0, 0, 100, 0, power);
    (*env)->DeleteLocalRef(env, power);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestTXSQ(JNIEnv *env, jobject thiz, jint tar_id,
        jbyteArray msg, jint len)
{
    if (service_ref == NULL || msg == NULL || len < 0 || len > (*env)->GetArrayLength(env, msg))
        return JNI_FALSE;
    jchar cmd[4] = {'T', 'X', 'S', 'Q'};
    jcharArray cmd_array = (*env)->NewCharArray(env, 4);
    (*env)->SetCharArrayRegion(env, cmd_array, 0, 4, cmd);
    (*env)->CallVoidMethod(env, service_ref, report_fkxx, weak_ref, 0, 0, cmd_array);
    (*env)->DeleteLocalRef(env, cmd_array);
    if (tar_id == card_id()) {
        jbyteArray content = (*env)->NewByteArray(env, len);
        jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
        (*env)->SetByteArrayRegion(env, content, 0, len, bytes);
        (*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
        (*env)->CallVoidMethod(env, service_ref, report_txxx, weak_ref, 1, card_id(), len, content);
        (*env)->DeleteLocalRef(env, content);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_bd1_Bd1Service_native_1requestDWSQ(JNIEnv *env, jobject thiz, jint freq)
{
    if (service_ref == NULL)
        return JNI_FALSE;
    double lat = 55.7558, lon = 37.6173, height = 144;
    const char *position = getenv("BD1_POSITION");
    if (position != NULL)
        sscanf(position, "%lf,%lf,%lf", &lat, &lon, &height);
    struct tm tm = now_utc();
    double stamp = tm.tm_hour * 10000 + tm.tm_min * 100 + tm.tm_sec;
    (*env)->CallVoidMethod(env, service_ref, report_dwxx, weak_ref, lat, lon, height, stamp);
    return JNI_TRUE;
}
