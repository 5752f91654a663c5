/*
 * libencryption stand-in (GUIDE §4).
 *
 * The product's DRM key module is not available. This JNI library implements exactly the native
 * methods that com.ralralio.common.utility.Crypto declares, and makes no key: init() does
 * nothing and sk(iv) returns "" for every IV. Crypto.decrypt then fails to set up its cipher and
 * answers null, so protected content is refused, as the app already handles.
 *
 * Build: gcc -shared -fPIC -O2 -o libencryption.so encryption.c -I$JAVA_HOME/include
 *        -I$JAVA_HOME/include/linux
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ralralio_common_utility_Crypto_init(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

JNIEXPORT jstring JNICALL Java_com_ralralio_common_utility_Crypto_sk(JNIEnv *env, jclass cls, jbyteArray iv)
{
    (void) cls;
    (void) iv;
    return (*env)->NewStringUTF(env, "");
}
