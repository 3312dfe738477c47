/*
 * Stand-in for the host engine (not part of the product): the library nativejmi. Each native
 * method only calls the matching static method of a class in stubs/java/standin; an exception
 * thrown there is left pending and so reaches the Java caller.
 */
#include <jni.h>

#define MSG     "Lcom/mathworks/services/message/MWMessage;"
#define HANDLER "Lcom/mathworks/services/message/MWHandler;"
#define UDD     "Lcom/mathworks/jmi/bean/UDDObject;"
#define LSN     "Lcom/mathworks/jmi/bean/UDDListener;"
#define OBJ     "Ljava/lang/Object;"
#define STR     "Ljava/lang/String;"

/* looks up the static method name with signature sig of standin.<cls> as c and m */
#define LOOKUP(cls, name, sig) \
    jclass c = (*env)->FindClass(env, "standin/" cls); \
    jmethodID m = (c == NULL) ? NULL : (*env)->GetStaticMethodID(env, c, name, sig)

/* returns what the method returns; the arguments follow env, c and m */
#define RETURN(Type, ...) \
    if (m == NULL) return 0; \
    return (*env)->CallStatic##Type##Method(env, c, m, ##__VA_ARGS__)

#define CALL(...) \
    if (m == NULL) return; \
    (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__)

#define ENGINE(name, sig) LOOKUP("Engine", name, sig)
#define OBJECTS(name, sig) LOOKUP("EngineObjects", name, sig)
#define LEXER(name, sig) LOOKUP("EngineLexer", name, sig)

/* ------------------------------------------------------------ NativeMatlab */

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_NativeMatlab_nativeIsMatlabThread(JNIEnv *env, jclass k)
{ ENGINE("nativeIsMatlabThread", "()Z"); RETURN(Boolean); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_NativeMatlab_useJava(JNIEnv *env, jclass k, jint level)
{ ENGINE("useJava", "(I)Z"); RETURN(Boolean, level); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_NativeMatlab_wasJavaLevelRequested(JNIEnv *env, jclass k, jint level)
{ ENGINE("wasJavaLevelRequested", "(I)Z"); RETURN(Boolean, level); }

JNIEXPORT jint JNICALL
Java_com_mathworks_jmi_NativeMatlab_platformIndex(JNIEnv *env, jclass k, jlong checksum)
{ ENGINE("platformIndex", "(J)I"); RETURN(Int, checksum); }

JNIEXPORT jlong JNICALL
Java_com_mathworks_jmi_NativeMatlab_retrieveMCRID(JNIEnv *env, jclass k)
{ ENGINE("retrieveMCRID", "()J"); RETURN(Long); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_NativeMatlab_restoreMatlabWindows(JNIEnv *env, jclass k)
{ ENGINE("restoreMatlabWindows", "()V"); CALL(); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_NativeMatlab_disableMatlabWindows(JNIEnv *env, jclass k)
{ ENGINE("disableMatlabWindows", "()V"); CALL(); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_NativeMatlab_processPendingEvents(JNIEnv *env, jclass k)
{ ENGINE("processPendingEvents", "()Z"); RETURN(Boolean); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_NativeMatlab_processExposeEvents(JNIEnv *env, jclass k)
{ ENGINE("processExposeEvents", "()Z"); RETURN(Boolean); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_NativeMatlab_matlabWait(JNIEnv *env, jclass k)
{ ENGINE("matlabWait", "()Z"); RETURN(Boolean); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_NativeMatlab_matlabNotify(JNIEnv *env, jclass k)
{ ENGINE("matlabNotify", "()V"); CALL(); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_NativeMatlab_postMatlabMessage(JNIEnv *env, jclass k, jobject msg,
                                                      jobject handler)
{ ENGINE("postMatlabMessage", "(" MSG HANDLER ")V"); CALL(msg, handler); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_NativeMatlab_postMatlabRunnable(JNIEnv *env, jclass k, jobject runnable,
                                                       jboolean idle)
{ ENGINE("postMatlabRunnable", "(Ljava/lang/Runnable;Z)V"); CALL(runnable, idle); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_NativeMatlab_sendMatlabMessage(JNIEnv *env, jclass k, jobject msg)
{ ENGINE("sendMatlabMessage", "(" MSG ")" MSG); RETURN(Object, msg); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_NativeMatlab_interruptMatlab(JNIEnv *env, jclass k, jobject msg)
{ ENGINE("interruptMatlab", "(" MSG ")V"); CALL(msg); }

/* ------------------------------------------------------------ CmdPrintStream */

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_CmdPrintStream_nativeFlushPrintStream(JNIEnv *env, jclass k)
{ ENGINE("nativeFlushPrintStream", "()V"); CALL(); }

/* ------------------------------------------------------------ UDDObject */

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JZ(JNIEnv *env, jobject self, jlong p, jboolean v)
{ OBJECTS("setValue", "(" UDD "JZ)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JB(JNIEnv *env, jobject self, jlong p, jbyte v)
{ OBJECTS("setValue", "(" UDD "JB)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JC(JNIEnv *env, jobject self, jlong p, jchar v)
{ OBJECTS("setValue", "(" UDD "JC)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JS(JNIEnv *env, jobject self, jlong p, jshort v)
{ OBJECTS("setValue", "(" UDD "JS)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JI(JNIEnv *env, jobject self, jlong p, jint v)
{ OBJECTS("setValue", "(" UDD "JI)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JJ(JNIEnv *env, jobject self, jlong p, jlong v)
{ OBJECTS("setValue", "(" UDD "JJ)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JD(JNIEnv *env, jobject self, jlong p, jdouble v)
{ OBJECTS("setValue", "(" UDD "JD)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JF(JNIEnv *env, jobject self, jlong p, jfloat v)
{ OBJECTS("setValue", "(" UDD "JF)V"); CALL(self, p, v); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDObject_set_1value__JLjava_lang_Object_2(JNIEnv *env, jobject self,
                                                                       jlong p, jobject v)
{ OBJECTS("setValue", "(" UDD "J" OBJ ")V"); CALL(self, p, v); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1boolean_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getBooleanValue", "(" UDD "J)Z"); RETURN(Boolean, self, p); }

JNIEXPORT jbyte JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1byte_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getByteValue", "(" UDD "J)B"); RETURN(Byte, self, p); }

JNIEXPORT jchar JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1char_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getCharValue", "(" UDD "J)C"); RETURN(Char, self, p); }

JNIEXPORT jshort JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1short_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getShortValue", "(" UDD "J)S"); RETURN(Short, self, p); }

JNIEXPORT jint JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1int_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getIntValue", "(" UDD "J)I"); RETURN(Int, self, p); }

JNIEXPORT jlong JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1long_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getLongValue", "(" UDD "J)J"); RETURN(Long, self, p); }

JNIEXPORT jdouble JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1double_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getDoubleValue", "(" UDD "J)D"); RETURN(Double, self, p); }

JNIEXPORT jfloat JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1float_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getFloatValue", "(" UDD "J)F"); RETURN(Float, self, p); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_bean_UDDObject_get_1Object_1value(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("getObjectValue", "(" UDD "J)" OBJ); RETURN(Object, self, p); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_bean_UDDObject_invokeMethod(JNIEnv *env, jobject self, jlong methodInfo,
                                                   jlong signature, jobjectArray args)
{ OBJECTS("invokeMethod", "(" UDD "JJ[" OBJ ")" OBJ); RETURN(Object, self, methodInfo, signature, args); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_bean_UDDObject_firstDown(JNIEnv *env, jobject self)
{ OBJECTS("firstDown", "(" UDD ")" UDD); RETURN(Object, self); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_bean_UDDObject_right(JNIEnv *env, jobject self)
{ OBJECTS("right", "(" UDD ")" UDD); RETURN(Object, self); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_bean_UDDObject_up(JNIEnv *env, jobject self)
{ OBJECTS("up", "(" UDD ")" UDD); RETURN(Object, self); }

JNIEXPORT jstring JNICALL
Java_com_mathworks_jmi_bean_UDDObject_getClassName(JNIEnv *env, jobject self)
{ OBJECTS("getClassName", "(" UDD ")" STR); RETURN(Object, self); }

JNIEXPORT jobject JNICALL
Java_com_mathworks_jmi_bean_UDDObject_getPropertyValue(JNIEnv *env, jobject self, jstring name)
{ OBJECTS("getPropertyValue", "(" UDD STR ")" OBJ); RETURN(Object, self, name); }

/* ------------------------------------------------------------ UDDListener */

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDListener_directConstructListener(JNIEnv *env, jobject self,
    jobjectArray containers, jobjectArray sources, jstring eventType, jboolean autoDestroy)
{
    OBJECTS("directConstructListener", "(" LSN "[" UDD "[" UDD STR "Z)V");
    CALL(self, containers, sources, eventType, autoDestroy);
}

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDListener_directDisposeListener(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("directDisposeListener", "(" LSN "J)V"); CALL(self, p); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_bean_UDDListener_directEnableListener(JNIEnv *env, jobject self, jlong p,
                                                             jboolean enable)
{ OBJECTS("directEnableListener", "(" LSN "JZ)V"); CALL(self, p, enable); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_bean_UDDListener_directIsListenerEnabled(JNIEnv *env, jobject self, jlong p)
{ OBJECTS("directIsListenerEnabled", "(" LSN "J)Z"); RETURN(Boolean, self, p); }

/* ------------------------------------------------------------ MLexer */

JNIEXPORT jlong JNICALL
Java_com_mathworks_jmi_MLexer_nativeGetStateHandle(JNIEnv *env, jclass k, jbyteArray text,
                                                    jlong handle)
{ LEXER("nativeGetStateHandle", "([BJ)J"); RETURN(Long, text, handle); }

JNIEXPORT void JNICALL
Java_com_mathworks_jmi_MLexer_nativeDispose(JNIEnv *env, jclass k, jlong handle)
{ LEXER("nativeDispose", "(J)V"); CALL(handle); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_MLexer_nativeIsStatementStart(JNIEnv *env, jclass k, jlong handle)
{ LEXER("nativeIsStatementStart", "(J)Z"); RETURN(Boolean, handle); }

JNIEXPORT jlong JNICALL
Java_com_mathworks_jmi_MLexer_nativeGetBOF(JNIEnv *env, jclass k)
{ LEXER("nativeGetBOF", "()J"); RETURN(Long); }

JNIEXPORT jboolean JNICALL
Java_com_mathworks_jmi_MLexer_nativeIsEquivalent(JNIEnv *env, jclass k, jlong handle1,
                                                  jlong handle2)
{ LEXER("nativeIsEquivalent", "(JJ)Z"); RETURN(Boolean, handle1, handle2); }
