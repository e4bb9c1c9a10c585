/* Stand-in for libm7-nb.so, the camera library that com.ralvazo.m7.common.M7NB loads: each native hands
   its call to the static Java method of the same name and parameters in m7native.NB, which does the work. */
#include <jni.h>
#include "com_ralvazo_m7_common_M7NB.h"

static jclass look(JNIEnv *env, const char *name, const char *sig, jmethodID *m) {
    jclass c = (*env)->FindClass(env, "m7native/NB");
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL;
}

#define P(...) __VA_ARGS__
#define DEF(RT, NAME, PARAMS) JNIEXPORT RT JNICALL Java_com_ralvazo_m7_common_M7NB_##NAME(JNIEnv *env, jclass k P PARAMS)
#define FWD(RT, KIND, NAME, SIG, PARAMS, ...) DEF(RT, NAME, PARAMS) { jmethodID m; jclass c = look(env, #NAME, SIG, &m); \
    return c ? (RT)(*env)->CallStatic##KIND##Method(env, c, m, ##__VA_ARGS__) : (RT)0; }
#define FWDV(NAME, SIG, PARAMS, ...) DEF(void, NAME, PARAMS) { jmethodID m; jclass c = look(env, #NAME, SIG, &m); \
    if (c) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); }
#define S "Ljava/lang/String;"
#define INFO "Lcom/ralvazo/m7/data/M7CameraBroadcastInfo;"

FWD(jint, Int, versionLaterThan, "(" S S ")I", (, jstring a, jstring b), a, b)
FWD(jstring, Object, GetIniValue, "(" S S S ")" S, (, jstring a, jstring b, jstring c2), a, b, c2)
FWD(jstring, Object, GetXmlValue, "(" S S ")" S, (, jstring a, jstring b), a, b)
FWD(jint, Int, GetXmlValueInt, "(" S S "I)I", (, jstring a, jstring b, jint d), a, b, d)
FWD(jstring, Object, GetXmlAttr, "(" S S S ")" S, (, jstring a, jstring b, jstring c2), a, b, c2)
FWD(jint, Int, GetXmlAttrInt, "(" S S S "I)I", (, jstring a, jstring b, jstring c2, jint d), a, b, c2, d)
FWD(jstring, Object, GetXmlTypeValue, "(" S S S ")" S, (, jstring a, jstring b, jstring c2), a, b, c2)
FWDV(init, "(I)V", (, jint lvl), lvl)
FWDV(deinit, "()V", ())
FWD(jstring, Object, getParam, "(" S "I" S S S "I)" S, (, jstring ip, jint port, jstring u, jstring p, jstring cmd, jint to), ip, port, u, p, cmd, to)
FWD(jstring, Object, setParam, "(" S "I" S S S "I)" S, (, jstring ip, jint port, jstring u, jstring p, jstring cmd, jint to), ip, port, u, p, cmd, to)
FWD(jstring, Object, getParamP2P, "(J" S S S "I)" S, (, jlong h, jstring u, jstring p, jstring cmd, jint to), h, u, p, cmd, to)
FWD(jstring, Object, setParamP2P, "(J" S S S "I)" S, (, jlong h, jstring u, jstring p, jstring cmd, jint to), h, u, p, cmd, to)
FWD(jstring, Object, getParamStringValue, "(" S S ")" S, (, jstring a, jstring b), a, b)
FWD(jstring, Object, getParamStringValueNoVar, "(" S S ")" S, (, jstring a, jstring b), a, b)
FWD(jint, Int, getParamIntValue, "(" S S "I)I", (, jstring a, jstring b, jint d), a, b, d)
FWD(jint, Int, getParamIntValueNoVar, "(" S S "I)I", (, jstring a, jstring b, jint d), a, b, d)
FWD(jbyteArray, Object, PCM2G711A, "([BI)[B", (, jbyteArray pcm, jint n), pcm, n)
FWD(jbyteArray, Object, PCM2G711U, "([BI)[B", (, jbyteArray pcm, jint n), pcm, n)
FWD(jint, Int, getCamType, "(" S ")I", (, jstring v), v)
FWD(jlong, Long, initServerInfo, "(" S S "I" S "II)J", (, jstring a, jstring b, jint p, jstring d, jint q, jint f), a, b, p, d, q, f)
FWDV(deinitServerInfo, "(J)V", (, jlong h), h)
FWD(jint, Int, getStatus, "(J)I", (, jlong h), h)
FWD(jboolean, Boolean, downloadFile, "(J" S S S S S "IZI)Z",
    (, jlong h, jstring a, jstring b, jstring c2, jstring d, jstring e, jint p, jboolean o, jint to), h, a, b, c2, d, e, p, o, to)
FWD(jobject, Object, searchDevice, "()Ljava/util/ArrayList;", ())
FWD(jint, Int, broadcastSetIp, "(" INFO ")I", (, jobject info), info)
FWD(jint, Int, broadcastReboot, "(I)I", (, jint i), i)
FWD(jint, Int, broadcastFactorySetting, "(I)I", (, jint i), i)
FWD(jstring, Object, getRtspUrl, "(J" S "I)" S, (, jlong h, jstring s, jint to), h, s, to)
FWDV(p2pVlcStop, "(J)V", (, jlong h), h)
FWDV(attachTalkCallbackInstance, "(Ljava/lang/Object;)V", (, jobject o), o)
FWDV(detachTalkCallbackInstance, "()V", ())
FWDV(p2pVlcCallback, "(JIJJI)V", (, jlong a, jint b, jlong c2, jlong d, jint e), a, b, c2, d, e)
FWD(jlong, Long, startTalk, "(I" S "I" S S S "IJZI)J",
    (, jint t, jstring a, jint p, jstring u, jstring w, jstring d, jint q, jlong h, jboolean o, jint to), t, a, p, u, w, d, q, h, o, to)
FWDV(stopTalk, "(J)V", (, jlong h), h)
FWD(jint, Int, sendTalkData, "(IJ[BIIJ)I", (, jint a, jlong h, jbyteArray d, jint n, jint t, jlong x), a, h, d, n, t, x)
FWD(jstring, Object, getMasterServer, "(" S "I" S ")" S, (, jstring ip, jint port, jstring b), ip, port, b)
FWD(jstring, Object, urlEncode, "(" S ")" S, (, jstring s), s)
