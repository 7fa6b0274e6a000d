/*
 * Stand-in for the IAMCI2 native SDK (libiamtcs-apisdk.so and libnative.so, loaded by
 * in.fortytwo42.iam.utils.IAMCI2Helper). Holds only the natives that run: launchtcs is the
 * licence check against the maker's licence server, and that server always refuses, so it returns
 * the 0 handle and IAMCI2Helper reports the refusal itself; no native behind the launch is reached.
 * getAPPSignAuthKey, called before any launch, gives an empty key. build/native.sh links this file
 * into both libraries.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL
Java_in_fortytwo42_iam_utils_IAMCI2Helper_launchtcs__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IIIILjava_lang_String_2ILjava_lang_String_2IILjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring entityid, jstring devid, jstring deviceName, jint ntcslogging,
        jint bootstrapTime, jint handshakeTime, jint transactionTime, jstring licenseServerURL,
        jint licenseServerPort, jstring httpProxyHost, jint httpProxyPort, jint destInterface,
        jstring capacitiesFile, jstring networkPropFile, jstring licenseKeyFile) {
    return 0;
}

JNIEXPORT jlong JNICALL
Java_in_fortytwo42_iam_utils_IAMCI2Helper_launchtcs__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IIIILjava_lang_String_2ILjava_lang_String_2Ljava_lang_String_2IILjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring entityid, jstring devid, jstring deviceName, jint ntcslogging,
        jint bootstrapTime, jint handshakeTime, jint transactionTime, jstring licenseServerURL,
        jint licenseServerPort, jstring httpProxyHost, jstring capacitiesFile, jint httpProxyPort,
        jint destInterface, jstring networkPropFile, jstring licenseKeyFile, jstring hlr) {
    return 0;
}

JNIEXPORT jstring JNICALL
Java_in_fortytwo42_iam_utils_IAMCI2Helper_getAPPSignAuthKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
