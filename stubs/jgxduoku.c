/*
 * Stand-in for the game's native library libjgxduoku, whose engine calls DuokuPlatform and is
 * called back through its native methods. Each of them prints one line on the JVM's System.out:
 * the method's name and its arguments.
 */
#include <jni.h>
#include <stdio.h>

static jobject javaObject = NULL;

static void println(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID printlnMethod = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, printlnMethod, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_zennobex_android_duoku_DuokuPlatform_setJavaObject(JNIEnv *env, jobject thiz)
{
    if (javaObject != NULL)
        (*env)->DeleteGlobalRef(env, javaObject);
    javaObject = (*env)->NewGlobalRef(env, thiz);
    println(env, "setJavaObject");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_duoku_DuokuPlatform_nativeOnLoginDone(JNIEnv *env, jobject thiz, jint loginStatus)
{
    char line[64];
    snprintf(line, sizeof line, "nativeOnLoginDone %d", (int) loginStatus);
    println(env, line);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_duoku_DuokuPlatform_nativeOnPayDone(JNIEnv *env, jobject thiz, jint paystatus, jstring productid, jstring orderID, jstring udata)
{
    const char *p = (*env)->GetStringUTFChars(env, productid, NULL);
    const char *o = (*env)->GetStringUTFChars(env, orderID, NULL);
    const char *u = (*env)->GetStringUTFChars(env, udata, NULL);
    char line[1024];
    snprintf(line, sizeof line, "nativeOnPayDone %d %s %s %s", (int) paystatus, p, o, u);
    (*env)->ReleaseStringUTFChars(env, productid, p);
    (*env)->ReleaseStringUTFChars(env, orderID, o);
    (*env)->ReleaseStringUTFChars(env, udata, u);
    println(env, line);
}
