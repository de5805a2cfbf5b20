/*
 * Stand-in for the vendor's native middleware libraries, which cannot be had. The build copies
 * this one library under each of the names InarisService loads. NativeInit starts the gateway
 * stand-in (standin.GatewayServer), NativeDone stops it, NativeSetSurface keeps nothing.
 */
#include <jni.h>

static void callGateway(JNIEnv *env, const char *method, const char *signature, jstring ownIp, jstring configPath)
{
    jclass gateway = (*env)->FindClass(env, "standin/GatewayServer");
    if (gateway == NULL) {
        return;
    }
    jmethodID id = (*env)->GetStaticMethodID(env, gateway, method, signature);
    if (id == NULL) {
        return;
    }
    if (configPath != NULL) {
        (*env)->CallStaticVoidMethod(env, gateway, id, ownIp, configPath);
    } else {
        (*env)->CallStaticVoidMethod(env, gateway, id);
    }
}

JNIEXPORT void JNICALL Java_de_brilario_inarisservice_InarisService_NativeInit(JNIEnv *env, jobject self, jstring ownIp, jstring configPath)
{
    callGateway(env, "startGateway", "(Ljava/lang/String;Ljava/lang/String;)V", ownIp, configPath);
}

JNIEXPORT void JNICALL Java_de_brilario_inarisservice_InarisService_NativeDone(JNIEnv *env, jobject self)
{
    callGateway(env, "stopGateway", "()V", NULL, NULL);
}

JNIEXPORT void JNICALL Java_de_brilario_inarisservice_InarisService_NativeSetSurface(JNIEnv *env, jclass cls, jobject surface)
{
}
