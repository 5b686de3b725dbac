/* Stand-in for the native engine client_android-jni: each native method of PhoneAndroidService
 * forwards to the static method of the same name and signature in nativeengine.NativeEngine
 * (stubs/nativeengine/NativeEngine.java), found through the class loader of the caller. */
#include <jni.h>

#define SERVICE "Lcom/pridebex/phoneandroid/PhoneAndroidService;"
#define ENGINE_METHOD(name, sig) \
    jclass engine = (*env)->FindClass(env, "nativeengine/NativeEngine"); \
    jmethodID method = engine ? (*env)->GetStaticMethodID(env, engine, name, sig) : NULL; \
    if (!method) return

#define F(name) Java_com_pridebex_phoneandroid_PhoneAndroidService_##name

JNIEXPORT void JNICALL F(setThis)(JNIEnv *env, jclass cls, jobject service, jobject ctxt, jbyteArray dx, jobject h,
        jobject runnable, jstring assets_path, jstring data_path, jstring assets_version) {
    ENGINE_METHOD("setThis", "(" SERVICE "Landroid/content/Context;[BLandroid/os/Handler;Ljava/lang/Runnable;"
                  "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, engine, method, service, ctxt, dx, h, runnable, assets_path, data_path, assets_version);
}

JNIEXPORT void JNICALL F(enqueueEvent)(JNIEnv *env, jclass cls, jint type, jobjectArray params) {
    ENGINE_METHOD("enqueueEvent", "(I[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, engine, method, type, params);
}

JNIEXPORT void JNICALL F(dequeueAsync)(JNIEnv *env, jclass cls) {
    ENGINE_METHOD("dequeueAsync", "()V");
    (*env)->CallStaticVoidMethod(env, engine, method);
}

JNIEXPORT void JNICALL F(connectivity)(JNIEnv *env, jclass cls, jboolean wwan, jboolean wlan) {
    ENGINE_METHOD("connectivity", "(ZZ)V");
    (*env)->CallStaticVoidMethod(env, engine, method, wwan, wlan);
}

JNIEXPORT void JNICALL F(requestRestartDsp)(JNIEnv *env, jclass cls) {
    ENGINE_METHOD("requestRestartDsp", "()V");
    (*env)->CallStaticVoidMethod(env, engine, method);
}

JNIEXPORT void JNICALL F(wifiInfoChange)(JNIEnv *env, jclass cls, jstring ssid, jstring bssid, jint rssi, jint speed) {
    ENGINE_METHOD("wifiInfoChange", "(Ljava/lang/String;Ljava/lang/String;II)V");
    (*env)->CallStaticVoidMethod(env, engine, method, ssid, bssid, rssi, speed);
}

JNIEXPORT void JNICALL F(timerExpiry)(JNIEnv *env, jclass cls) {
    ENGINE_METHOD("timerExpiry", "()V");
    (*env)->CallStaticVoidMethod(env, engine, method);
}

JNIEXPORT jbyteArray JNICALL F(getDynOpenSLES)(JNIEnv *env, jclass cls) {
    ENGINE_METHOD("getDynOpenSLES", "()[B") NULL;
    return (jbyteArray)(*env)->CallStaticObjectMethod(env, engine, method);
}

JNIEXPORT jint JNICALL F(prepareCameraImage)(JNIEnv *env, jclass cls, jint w, jint h, jbyteArray data, jint pitch,
        jint pitchPlane1, jbyteArray plane1, jint w_new, jint h_new, jboolean conv_mirror) {
    ENGINE_METHOD("prepareCameraImage", "(II[BII[BIIZ)I") 0;
    return (*env)->CallStaticIntMethod(env, engine, method, w, h, data, pitch, pitchPlane1, plane1, w_new, h_new, conv_mirror);
}

JNIEXPORT jint JNICALL F(prepareDecoderImage)(JNIEnv *env, jclass cls, jint orig_width, jint orig_height, jbyteArray data,
        jbyteArray buffer, jint pitch_new, jint pitch_aligned_new, jint width_crop, jint height_crop, jint color_format) {
    ENGINE_METHOD("prepareDecoderImage", "(II[B[BIIIII)I") 0;
    return (*env)->CallStaticIntMethod(env, engine, method, orig_width, orig_height, data, buffer, pitch_new,
                                       pitch_aligned_new, width_crop, height_crop, color_format);
}

JNIEXPORT jint JNICALL F(prepareEncoderImage)(JNIEnv *env, jclass cls, jint orig_width, jint orig_height, jbyteArray buf,
        jbyteArray data, jint pitch) {
    ENGINE_METHOD("prepareEncoderImage", "(II[B[BI)I") 0;
    return (*env)->CallStaticIntMethod(env, engine, method, orig_width, orig_height, buf, data, pitch);
}

JNIEXPORT jboolean JNICALL F(doShutdown)(JNIEnv *env, jclass cls) {
    ENGINE_METHOD("doShutdown", "()Z") JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, engine, method);
}
