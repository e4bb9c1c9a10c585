/* Stand-in for libm7-c.so, the camera library that com.ralvazo.m7.common.M7ST loads: each native hands
   its call to the static Java method of the same name and parameters in m7native.ST, which does the work. */
#include <jni.h>
#include "com_ralvazo_m7_common_M7ST.h"

static jclass look(JNIEnv *env, const char *name, const char *sig, jmethodID *m) {
    jclass c = (*env)->FindClass(env, "m7native/ST");
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL;
}

#define P(...) __VA_ARGS__
#define DEF(RT, NAME, PARAMS) JNIEXPORT RT JNICALL Java_com_ralvazo_m7_common_M7ST_##NAME(JNIEnv *env, jclass k P PARAMS)
#define FWD(RT, KIND, NAME, SIG, PARAMS, ...) DEF(RT, NAME, PARAMS) { jmethodID m; jclass c = look(env, #NAME, SIG, &m); \
    return c ? (RT)(*env)->CallStatic##KIND##Method(env, c, m, ##__VA_ARGS__) : (RT)0; }
#define S "Ljava/lang/String;"
#define INFO "Lcom/ralvazo/m7/data/M7CameraBroadcastInfo;"

FWD(jint, Int, init, "()I", ())
FWD(jint, Int, deinit, "()I", ())
FWD(jobject, Object, searchDevice, "()Ljava/util/ArrayList;", ())
FWD(jlong, Long, initServerInfo, "(" S "I" S S ")J", (, jstring ip, jint port, jstring u, jstring p), ip, port, u, p)
FWD(jint, Int, deinitServerInfo, "(J)I", (, jlong h), h)
FWD(jint, Int, getHeartbeatStatus, "(J)I", (, jlong h), h)
FWD(jint, Int, userLogin, "(J)I", (, jlong h), h)
FWD(jint, Int, userLogout, "(J)I", (, jlong h), h)
FWD(jint, Int, broadcastSetIp, "(" INFO ")I", (, jobject info), info)
FWD(jint, Int, broadcastDefaultSetting, "(I)I", (, jint i), i)
FWD(jint, Int, broadcastFactorySetting, "(I)I", (, jint i), i)
FWD(jint, Int, getDeviceType, "(J)I", (, jlong h), h)
FWD(jobject, Object, getParam, "(JI)Ljava/lang/Object;", (, jlong h, jint r), h, r)
FWD(jobject, Object, getVersionInfo, "(J)Lcom/ralvazo/m7/data/M7VersionInfo;", (, jlong h), h)
FWD(jint, Int, downloadPicture, "(JI" S ")I", (, jlong h, jint ch, jstring path), h, ch, path)
FWD(jint, Int, ptzControl, "(JILcom/ralvazo/m7/data/M7PtzCtrlInfo;)I", (, jlong h, jint d, jobject info), h, d, info)
FWD(jstring, Object, getIPAddress, "(" S ")" S, (, jstring d), d)
