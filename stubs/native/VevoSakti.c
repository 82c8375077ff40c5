/*
 * Stand-in of the app's own native library libVevoSakti, which is missing (network.VevoSakti loads
 * it with System.loadLibrary("VevoSakti")). It does none of the original's hidden work:
 * devSakti always answers false (the authorization check stays in force, no key is made),
 * sign returns null (signs nothing), ads returns its argument unchanged (decodes nothing).
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_belvotia_sakti_network_VevoSakti_devSakti(JNIEnv *env, jobject self, jobject context,
                                                   jstring keysakti) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_belvotia_sakti_network_VevoSakti_sign(JNIEnv *env, jobject self, jobject context,
                                               jstring unixTime, jstring keysakti) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_belvotia_sakti_network_VevoSakti_ads(JNIEnv *env, jobject self, jobject context,
                                              jstring ads) {
    return ads;
}
