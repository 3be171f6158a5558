/*
 * Stand-in for the reader's native engine library (cocos2d-x with the book reader and the AR
 * tracker). The engine is not rebuilt: each native method that the app declares is forwarded to a
 * static method of a Java stand-in class in stubs/java/enginestub, found through the class loader
 * of the class that declares the native method.
 */
#include <jni.h>

static jclass engine_class(JNIEnv *env, const char *name)
{
    return (*env)->FindClass(env, name);
}

JNIEXPORT jstring JNICALL
Java_com_garlano_magmanager_model_BookGradeData_nativeCocosWriteablePathForShelf(JNIEnv *env, jclass caller)
{
    jclass cls = engine_class(env, "enginestub/ShelfEngine");
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "writeablePathForShelf", "()Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT void JNICALL
Java_com_garlano_utils_lib_GarlanoUtils_nativeStartReadingBookWithPath(JNIEnv *env, jclass caller,
        jstring path, jstring lang, jobjectArray keys, jobjectArray values)
{
    jclass cls = engine_class(env, "enginestub/ReaderEngine");
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "startReadingBook",
            "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, path, lang, keys, values);
}

JNIEXPORT void JNICALL
Java_com_garlano_utils_lib_GarlanoUtils_nativeDisplayPresentationLayerWithPath(JNIEnv *env, jclass caller, jstring path)
{
    jclass cls = engine_class(env, "enginestub/ReaderEngine");
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "displayPresentationLayer", "(Ljava/lang/String;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, path);
}

JNIEXPORT void JNICALL
Java_com_pelsanix_ar_PelsanixARUnlockViewWrapper_nativeStartTracking(JNIEnv *env, jclass caller,
        jfloat x, jfloat y, jfloat width, jfloat height, jstring xmlFilePath)
{
    jclass cls = engine_class(env, "enginestub/TrackerEngine");
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "startTracking", "(FFFFLjava/lang/String;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, x, y, width, height, xmlFilePath);
}

JNIEXPORT void JNICALL
Java_com_pelsanix_ar_PelsanixARUnlockViewWrapper_nativeStopTracking(JNIEnv *env, jclass caller)
{
    jclass cls = engine_class(env, "enginestub/TrackerEngine");
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "stopTracking", "()V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m);
}
