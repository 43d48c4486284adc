/*
 * Stand-in for the native library fwsec, which is not part of this project and can't be had.
 * It implements nativeVaultGet only: the value of the setting "fwsec.<NAME>" (a Java system
 * property, read through JNI), "" when unset. It holds no values and decodes nothing. The other
 * natives stay unimplemented, so SecurityCore's own fallbacks answer for them.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_org_selmeza_fworld_security_SecurityCore_nativeVaultGet(JNIEnv *env, jobject self, jstring name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char key[256];
    snprintf(key, sizeof key, "fwsec.%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}
