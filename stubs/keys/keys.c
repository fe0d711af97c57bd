/*
 * Stand-in for the native "keys" library that DecryptModule
 * (dk.melnetix.eReolen.NativeModules.DecryptModule) loads with System.loadLibrary("keys").
 * The real library holds a secret key and IV that are not in the code; this one holds none:
 * getKeyString() and getIvString() return the Base64 text of a setting that the tests and the
 * start example supply, the system property library.decryptKey / library.decryptIv, else the
 * environment variable LIBRARY_DECRYPT_KEY / LIBRARY_DECRYPT_IV (as the reader's Constants reads
 * its key setting). With neither set they throw IllegalStateException.
 * Built by the Maven build with gcc into target/native/libkeys.so.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *property, const char *variable, const char *missing) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, property));
    if (value != NULL || (*env)->ExceptionCheck(env)) {
        return value;
    }
    const char *text = getenv(variable);
    if (text != NULL) {
        return (*env)->NewStringUTF(env, text);
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), missing);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_dk_melnetix_eReolen_NativeModules_DecryptModule_getKeyString(JNIEnv *env, jobject self) {
    return setting(env, "library.decryptKey", "LIBRARY_DECRYPT_KEY",
                   "Key setting missing: set system property library.decryptKey or environment variable LIBRARY_DECRYPT_KEY");
}

JNIEXPORT jstring JNICALL Java_dk_melnetix_eReolen_NativeModules_DecryptModule_getIvString(JNIEnv *env, jobject self) {
    return setting(env, "library.decryptIv", "LIBRARY_DECRYPT_IV",
                   "IV setting missing: set system property library.decryptIv or environment variable LIBRARY_DECRYPT_IV");
}
