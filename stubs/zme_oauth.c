/*
 * Stand-in for the native signing library libzme_oauth, which can't be had.
 * OAuthHelper.needHelper2 returns the MD5 digest of the string's UTF-8 bytes, one int per byte;
 * the digest is left to the JDK's java.security.MessageDigest.
 */
#include <jni.h>

JNIEXPORT jintArray JNICALL Java_com_android_zing_OAuthHelper_needHelper2(JNIEnv *env, jobject self, jobject context, jstring text)
{
	jclass stringClass = (*env)->GetObjectClass(env, text);
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jobject md5 = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "MD5"));
	jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
	jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, md5, digest, bytes);
	if ((*env)->ExceptionCheck(env)) return NULL;

	jsize length = (*env)->GetArrayLength(env, hash);
	jbyte hashBytes[64];
	jint result[64];
	(*env)->GetByteArrayRegion(env, hash, 0, length, hashBytes);
	for (jsize i = 0; i < length; i++) result[i] = hashBytes[i];
	jintArray array = (*env)->NewIntArray(env, length);
	(*env)->SetIntArrayRegion(env, array, 0, length, result);
	return array;
}
