/*
 * Stand-in for the game's native library libxianmoyao (the game itself, which can't be had here).
 * It implements only the native methods that the Java code calls; each writes one line with its
 * name and arguments to standard error (Java's System.err).
 * Placeholder values: getAppIDString "1001", getAppKey "app-key-placeholder",
 * getAppback2 (merchant id) "101", getAppback3 (payment key) "payment-key-placeholder".
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
	jobject err = (*env)->GetStaticObjectField(env, system, errField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

static jstring answer(JNIEnv *env, const char *name, const char *value)
{
	char line[256];
	snprintf(line, sizeof line, "%s() = %s", name, value);
	say(env, line);
	return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_com_lanbera_pay_PayNativeConfig_getAppIDString(JNIEnv *env, jclass cls)
{
	return answer(env, "getAppIDString", "1001");
}

JNIEXPORT jstring JNICALL Java_com_lanbera_pay_PayNativeConfig_getAppKey(JNIEnv *env, jclass cls)
{
	return answer(env, "getAppKey", "app-key-placeholder");
}

JNIEXPORT jstring JNICALL Java_com_lanbera_pay_PayNativeConfig_getAppback2(JNIEnv *env, jclass cls)
{
	return answer(env, "getAppback2", "101");
}

JNIEXPORT jstring JNICALL Java_com_lanbera_pay_PayNativeConfig_getAppback3(JNIEnv *env, jclass cls)
{
	return answer(env, "getAppback3", "payment-key-placeholder");
}

JNIEXPORT void JNICALL Java_com_lanbera_login_loginComm_loginResponse(JNIEnv *env, jclass cls,
		jint loginResult, jstring userID, jstring userName, jstring sessionID, jint age)
{
	char line[512];
	const char *user = (*env)->GetStringUTFChars(env, userID, NULL);
	const char *name = (*env)->GetStringUTFChars(env, userName, NULL);
	const char *session = (*env)->GetStringUTFChars(env, sessionID, NULL);
	snprintf(line, sizeof line, "loginResponse(%d, %s, %s, %s, %d)", loginResult, user, name, session, age);
	(*env)->ReleaseStringUTFChars(env, userID, user);
	(*env)->ReleaseStringUTFChars(env, userName, name);
	(*env)->ReleaseStringUTFChars(env, sessionID, session);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_lanbera_login_loginComm_exitGame(JNIEnv *env, jclass cls)
{
	say(env, "exitGame()");
}

JNIEXPORT void JNICALL Java_com_lanbera_login_loginComm_CancelledAccount(JNIEnv *env, jclass cls)
{
	say(env, "CancelledAccount()");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_ccxwebview_CCXWebview_onDataLoadOver(JNIEnv *env, jobject self)
{
	say(env, "onDataLoadOver()");
}
