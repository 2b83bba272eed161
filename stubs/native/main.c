/* Stand-in for the game's native engine, libMain: one JNI function for each native method of Main,
 * Renderer, FacebookHelper, GZRequestManager and GZEditTextUtils. Each boxes its arguments into an
 * Object[] and forwards to engine.Engine.call(self, name, args) (stubs/java), which holds the logic,
 * then unboxes the answer. Static natives pass their class as self. */
#include <jni.h>

static jclass object, engine;
static jmethodID call, longValue, booleanValue;

/* Boxing through Integer/Long/Float/Boolean.valueOf; objects and arrays pass as they are. */
#define BOXES(X) X(jint, "java/lang/Integer", "I") X(jlong, "java/lang/Long", "J") \
    X(jfloat, "java/lang/Float", "F") X(jboolean, "java/lang/Boolean", "Z")
#define DEF(T, C, S) static jclass c_##T; static jmethodID v_##T; \
    static jobject box_##T(JNIEnv *env, T x) { \
        jobject r = (*env)->CallStaticObjectMethod(env, c_##T, v_##T, x); return (*env)->ExceptionCheck(env) ? NULL : r; }
BOXES(DEF)
static jobject box_jobject(JNIEnv *env, jobject x) { return x; }
#define BOX(x) _Generic((x), jint: box_jint, jlong: box_jlong, jfloat: box_jfloat, jboolean: box_jboolean, \
    default: box_jobject)(env, x)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
#define INIT(T, C, S) c_##T = (*env)->NewGlobalRef(env, (*env)->FindClass(env, C)); \
    v_##T = (*env)->GetStaticMethodID(env, c_##T, "valueOf", "(" S ")L" C ";");
    BOXES(INIT)
    longValue = (*env)->GetMethodID(env, c_jlong, "longValue", "()J");
    booleanValue = (*env)->GetMethodID(env, c_jboolean, "booleanValue", "()Z");
    object = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Object"));
    /* Found through the class loader that loads Main (Robolectric's sandbox loader in tests). */
    jclass e = (*env)->FindClass(env, "engine/Engine");
    if (!e) return JNI_ERR;
    engine = (*env)->NewGlobalRef(env, e);
    call = (*env)->GetStaticMethodID(env, engine, "call",
            "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    return call ? JNI_VERSION_1_6 : JNI_ERR;
}

/* N(return type, class, method, parameter types...) defines Java_com_callalio_puzzlerpg_<class>_<method>. */
#define NARG(...) NARG_(_, ##__VA_ARGS__, 5, 4, 3, 2, 1, 0)
#define NARG_(_, a, b, c, d, e, n, ...) n
#define CAT(a, b) CAT_(a, b)
#define CAT_(a, b) a##b
#define P0()
#define P1(A) , A a
#define P2(A, B) P1(A), B b
#define P3(A, B, C) P2(A, B), C c
#define P4(A, B, C, D) P3(A, B, C), D d
#define P5(A, B, C, D, E) P4(A, B, C, D), E f
#define SET(i, x) (*env)->SetObjectArrayElement(env, v, i, BOX(x));
#define S0
#define S1 SET(0, a)
#define S2 S1 SET(1, b)
#define S3 S2 SET(2, c)
#define S4 S3 SET(3, d)
#define S5 S4 SET(4, f)
#define RET_void(r) r;
#define RET_jstring(r) return r;
#define RET_jbyteArray(r) return r;
/* A throw in Engine.call stays pending for the Java caller; the value returned then is ignored. */
#define RET_jlong(r) jobject o = r; return !(*env)->ExceptionCheck(env) && o ? (*env)->CallLongMethod(env, o, longValue) : 0;
#define RET_jboolean(r) jobject o = r; \
    return !(*env)->ExceptionCheck(env) && o ? (*env)->CallBooleanMethod(env, o, booleanValue) : JNI_FALSE;
#define N(R, cls, name, ...) \
JNIEXPORT R JNICALL Java_com_callalio_puzzlerpg_##cls##_##name(JNIEnv *env, jobject self CAT(P, NARG(__VA_ARGS__))(__VA_ARGS__)) { \
    jobjectArray v = (*env)->NewObjectArray(env, NARG(__VA_ARGS__), object, NULL); \
    CAT(S, NARG(__VA_ARGS__)) \
    RET_##R((*env)->CallStaticObjectMethod(env, engine, call, self, (*env)->NewStringUTF(env, #name), v)) }

/* Main */
N(jboolean, Main, isMusicEnabled)
N(void, Main, onActivityResult0, jobject, jint, jint, jobject)
N(void, Main, addTokens, jint)
N(void, Main, addFlooz, jint, jboolean)
N(jboolean, Main, purchasePack, jint, jobject, jint, jobject)
N(void, Main, disableAudio)
N(void, Main, setIAPVisibility, jobject, jboolean)
N(void, Main, setIAPPrice, jobject, jobject)
N(void, Main, setPurchasingIAP0, jboolean)
N(void, Main, rewardedVideoDidFailToPlay, jobject, jobject)
N(void, Main, rewardedVideoDidClose, jobject)
N(void, Main, rewardedVideoDidStart, jobject)
N(void, Main, rewardedVideoShouldReward, jobject, jint)
N(void, Main, rewardedVideoDidLoad, jobject)
N(void, Main, rewardedVideoDidFailToLoad, jobject, jobject)
N(void, Main, setAdNetwork, jobject)
N(void, Main, rewardedVideoOnAdRevenuePaid, jfloat)
N(void, Main, setLetterMessage, jobject)
N(void, Main, informPlayerUnableToPurchaseItem, jobject, jobject)
N(jstring, Main, getPlayerKey)
N(jboolean, Main, isGameRunning)
N(void, Main, sendInvitation, jobject, jobject, jobject, jobject)
N(jboolean, Main, canSendInvitation, jobject)

/* Renderer */
N(jstring, Renderer, getLanguage)
N(jlong, Renderer, create0, jint, jint, jfloat, jint)
N(jlong, Renderer, assign0, jint, jint)
N(void, Renderer, dispose0, jlong)
N(void, Renderer, initialize0, jlong)
N(void, Renderer, loadResources0, jlong)
N(void, Renderer, finishInitialization0, jlong, jobject)
N(void, Renderer, setGPGActivity, jobject)
N(void, Renderer, resume0, jlong, jboolean)
N(void, Renderer, pause0, jlong)
N(void, Renderer, resumeAudioSession0, jlong)
N(void, Renderer, waitOnResume0, jlong)
N(void, Renderer, waitOnResumeDone0, jlong)
N(jlong, Renderer, onSurfaceChanged0, jlong, jint, jint)
N(void, Renderer, postSwap0, jlong)
N(void, Renderer, drawFrame0, jlong)
N(void, Renderer, handleBack0, jlong)
N(void, Renderer, handleMenu0, jlong)
N(void, Renderer, handleTouch0, jlong, jint, jint, jobject)
N(void, Renderer, updateLocation0, jlong, jobject)
N(void, Renderer, setAcceleration0, jlong, jfloat, jfloat)
N(void, Renderer, setNotchBarHeight, jint, jint, jlong)
N(void, Renderer, endPurchase0, jlong, jobject, jboolean)
N(void, Renderer, textPickerValueDidChange, jint, jboolean)
N(void, Renderer, setupLocalization0, jlong, jobject)
N(void, Renderer, playerAccountDidChange, jlong, jobject, jobject, jboolean)
N(jstring, Renderer, getLocalizedString, jobject)
N(void, Renderer, keyboardDidHide)
N(void, Renderer, keyboardDidShow)
N(void, Renderer, gzUpdateInvitedFriends, jint)
N(void, Renderer, notifyFacebookAuthorizationPending0, jlong)
N(void, Renderer, notifyFacebookAuthorizationFinished0, jlong)

/* FacebookHelper */
N(void, FacebookHelper, onLoggedIn)
N(void, FacebookHelper, onLoggedOut)
N(void, FacebookHelper, didInviteFriends, jboolean, jobject)
N(void, FacebookHelper, updateFacebookFriends, jobject)
N(void, FacebookHelper, updateFacebookProfile, jobject, jobject, jobject, jobject, jint)
N(void, FacebookHelper, postAppRequestUpdate)
N(void, FacebookHelper, updateInvitableFriends, jobject)
N(void, FacebookHelper, updateFriendsListUI)
N(void, FacebookHelper, clearFacebookSocialActions)
N(void, FacebookHelper, addItemRequestToPendingSocialActions, jobject, jobject, jint, jobject, jobject)
N(void, FacebookHelper, requestFriendsListUpdate, jboolean)
N(void, FacebookHelper, setLastAskedClueTime, jobject)
N(void, FacebookHelper, pushPhotoDidSucceed, jobject)
N(void, FacebookHelper, pushPhotoDidFail, jobject)

/* GZRequestManager */
N(jstring, GZRequestManager, serverURLForPath, jobject)
N(jstring, GZRequestManager, secretForString, jobject)
N(jbyteArray, GZRequestManager, postBodyContent, jobject)
N(jstring, GZRequestManager, getPOSTContentType)
N(void, GZRequestManager, requestDidUpload, jlong, jlong, jlong, jlong)
N(void, GZRequestManager, requestDidDownload, jlong, jlong, jlong, jlong)
N(void, GZRequestManager, requestDidSucceed, jlong, jobject)
N(void, GZRequestManager, requestDidFail, jlong, jobject, jobject)
N(void, GZRequestManager, imageRequestDidSucceed, jlong, jobject)
N(void, GZRequestManager, imageRequestDidFail, jlong, jobject)

/* GZEditTextUtils */
N(void, GZEditTextUtils, textFieldValueDidChange, jobject)
N(jboolean, GZEditTextUtils, validateTextFieldValue, jobject)
N(void, GZEditTextUtils, keyboardDidShow)
N(void, GZEditTextUtils, keyboardDidHide)
