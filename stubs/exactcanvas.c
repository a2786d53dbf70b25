/*
 * Stand-in for the exactcanvas engine library, the native renderer that draws the app's screen.
 * It is not the engine: each JNI entry point of dev.exact.canvas.Native returns the plainest value
 * of its type (0, false, an empty array or string, or null where the Kotlin type is nullable) and
 * does nothing else. The exceptions: start returns true (the engine booted), so that the app's
 * code runs past boot, and dataActive then answers 1 (the data is active) until endSession, so that
 * a session waiting for it runs; nextDue and background return -1 (no timer due), so that the owner
 * thread waits for work instead of polling the engine without pause.
 */
#include <jni.h>

/* Set by start, cleared by endSession. */
static jint booted;

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_activate(JNIEnv *env, jclass cls, jstring appId, jstring appName, jstring root, jstring token) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_trust(JNIEnv *env, jclass cls, jobject context) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_configure(JNIEnv *env, jclass cls, jboolean low, jfloat density, jstring locale, jboolean dark, jboolean highContrast, jboolean reducedMotion, jboolean largeText, jboolean boldText, jboolean rtl, jboolean touch, jfloat framePeriod, jstring dataDir, jstring cacheDir, jint displayWidth, jint displayHeight) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_bindExtensions(JNIEnv *env, jclass cls, jstring list) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_orientationApplied(JNIEnv *env, jclass cls, jstring surface, jboolean rotated, jstring pose) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_poll(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_moved(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_animating(JNIEnv *env, jclass cls, jboolean active) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_ahead(JNIEnv *env, jclass cls, jint deadlineNanos) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_hintSession(JNIEnv *env, jclass cls, jintArray surfaces, jlong targetNanos) {
  return JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_dev_exact_canvas_Native_now(JNIEnv *env, jclass cls) {
  return 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_hidden(JNIEnv *env, jclass cls, jboolean isHidden, jboolean releaseReserve) {
}

JNIEXPORT jobject JNICALL Java_dev_exact_canvas_Native_frame(JNIEnv *env, jclass cls, jboolean touching) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameTurn(JNIEnv *env, jclass cls, jlong deliveryNanos, jlong displayNanos, jlong deadlineNanos, jlong estimateBeforeNanos, jlong estimateAfterNanos, jlong periodNanos) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameLanded(JNIEnv *env, jclass cls, jlong deliveryNanos, jlong displayNanos, jlong deadlineNanos) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameIdle(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_framePeriod(JNIEnv *env, jclass cls, jlong nanos) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameWindow(JNIEnv *env, jclass cls, jlongArray retainedFloats, jint count, jlong retainedInput) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_moduleSizes(JNIEnv *env, jclass cls, jstring json) {
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_frameRates(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_under(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
  return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_colocate(JNIEnv *env, jclass cls, jint id) {
  return JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_touch(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jint phase, jlong nativeId) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_finger(JNIEnv *env, jclass cls, jint id, jint phase, jfloat x, jfloat y, jint generation, jlong distance, jfloat contentScale, jfloat semanticScale) {
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_press(JNIEnv *env, jclass cls, jstring urls, jstring token, jboolean extensionBridge, jboolean webBridge, jboolean navigationBridge) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_cancelPress(JNIEnv *env, jclass cls, jlong token) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_pressLive(JNIEnv *env, jclass cls, jlong token) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_start(JNIEnv *env, jclass cls, jint id, jint intent, jfloat velocity, jstring axis, jstring urls, jboolean push) {
  booted = 1;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_startAsync(JNIEnv *env, jclass cls, jint id, jint intent, jfloat velocity, jstring axis, jstring urls, jboolean push) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_storeDrain(JNIEnv *env, jclass cls, jint id) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_environment(JNIEnv *env, jclass cls, jbyteArray value) {
}

JNIEXPORT jbyteArray JNICALL Java_dev_exact_canvas_Native_agent(JNIEnv *env, jclass cls, jbyteArray value) {
  return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_underAgent(JNIEnv *env, jclass cls, jstring name) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_touching(JNIEnv *env, jclass cls, jboolean value) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_scratchStorage(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_dev_exact_canvas_Native_background(JNIEnv *env, jclass cls, jboolean active) {
  return -1;
}

JNIEXPORT jbyteArray JNICALL Java_dev_exact_canvas_Native_backgroundAudio(JNIEnv *env, jclass cls, jint token, jint observation, jint display, jlong elapsed) {
  return (*env)->NewByteArray(env, 0);
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_scroll(JNIEnv *env, jclass cls, jfloat amount) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_scrolled(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jint phase) {
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_scrollers(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_liftBegan(JNIEnv *env, jclass cls, jint token) {
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_snapsAround(JNIEnv *env, jclass cls, jint token, jboolean horizontal, jfloat value, jfloat velocity) {
  return (*env)->NewIntArray(env, 0);
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_snapTarget(JNIEnv *env, jclass cls, jint token, jboolean horizontal, jfloat value, jfloat velocity) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_liftEnded(JNIEnv *env, jclass cls, jint token, jboolean completed) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_flingEnded(JNIEnv *env, jclass cls, jint token) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameLoaded(JNIEnv *env, jclass cls, jint id, jint revision, jint status, jlong token) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameFocused(JNIEnv *env, jclass cls, jint id, jint revision, jint status, jlong token, jboolean focused) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_hostedBack(JNIEnv *env, jclass cls, jboolean set) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameMessage(JNIEnv *env, jclass cls, jint id, jint revision, jint status, jlong token, jstring text) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameEvent(JNIEnv *env, jclass cls, jint id, jint revision, jint status, jlong token, jstring kind, jstring attributes) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_keyboardProgress(JNIEnv *env, jclass cls, jint permille) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldFocused(JNIEnv *env, jclass cls, jint id, jint revision, jboolean focused) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldInput(JNIEnv *env, jclass cls, jint id, jint revision, jint editEnter) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldAction(JNIEnv *env, jclass cls, jint id, jint revision, jint action) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldScrolled(JNIEnv *env, jclass cls, jint id, jint revision, jint x, jint y) {
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_fieldDrop(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
  return 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_dropLanded(JNIEnv *env, jclass cls, jint token, jstring types) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldEdited(JNIEnv *env, jclass cls, jint id, jint revision, jint start, jstring text, jint selectionStart, jint selectionEnd) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldComposing(JNIEnv *env, jclass cls, jint id, jint revision, jboolean has, jstring text) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_fieldSelected(JNIEnv *env, jclass cls, jint id, jint revision, jint start, jint end) {
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_fields(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_assetRoot(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_fds(JNIEnv *env, jclass cls) {
  return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_publishApp(JNIEnv *env, jclass cls, jstring name, jstring archive) {
  return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_appDescriptor(JNIEnv *env, jclass cls, jstring name) {
  return 0;
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_appFile(JNIEnv *env, jclass cls, jstring name) {
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_appRoot(JNIEnv *env, jclass cls, jint id) {
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_refresh(JNIEnv *env, jclass cls, jint identifier) {
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_requests(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_hardwarePictures(JNIEnv *env, jclass cls, jboolean enabled) {
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_invoke(JNIEnv *env, jclass cls, jstring call) {
  return 0;
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_feed(JNIEnv *env, jclass cls) {
  return 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_answer(JNIEnv *env, jclass cls, jint token, jstring value) {
}

JNIEXPORT jlong JNICALL Java_dev_exact_canvas_Native_attachSurface(JNIEnv *env, jclass cls, jint pictureId, jobject surface, jint width, jint height) {
  return 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_detachSurface(JNIEnv *env, jclass cls, jint pictureId, jlong handle) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_attachBuffers(JNIEnv *env, jclass cls, jint pictureId, jint width, jint height) {
}

JNIEXPORT jobject JNICALL Java_dev_exact_canvas_Native_imageBuffer(JNIEnv *env, jclass cls, jint pictureId) {
  return NULL;
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_refine(JNIEnv *env, jclass cls, jint pictureId, jfloat megapixels) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_drew(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_dataActive(JNIEnv *env, jclass cls, jboolean active) {
  return booted;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_scrollDrag(JNIEnv *env, jclass cls, jint intent, jboolean up, jfloat x, jfloat y, jboolean overflow, jfloat weight, jfloat velocity, jboolean started) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_sheetDrag(JNIEnv *env, jclass cls, jint intent, jint surface, jfloat weight, jboolean ended, jfloat velocity) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_zoomWheel(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat vertical) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_zoomTap(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_zoom(JNIEnv *env, jclass cls, jint id, jint phase, jfloat scale, jfloat x, jfloat y, jfloat dx, jfloat dy) {
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_dropReleased(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint kind) {
  return 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_dragOver(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_dragLeft(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_dragDropped(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
}

JNIEXPORT jlong JNICALL Java_dev_exact_canvas_Native_hatchAct(JNIEnv *env, jclass cls, jint node, jint action, jstring argument) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_inputHint(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_dev_exact_canvas_Native_canvasBuffer(JNIEnv *env, jclass cls, jint surface) {
  return NULL;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_copyImage(JNIEnv *env, jclass cls, jint surface, jobject bitmap) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_copyImageToBuffer(JNIEnv *env, jclass cls, jint surface, jobject target) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_endSession(JNIEnv *env, jclass cls) {
  booted = 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_picture(JNIEnv *env, jclass cls, jint id, jobject source, jstring uri) {
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_pendingPictures(JNIEnv *env, jclass cls) {
  return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jlong JNICALL Java_dev_exact_canvas_Native_canvasFrame(JNIEnv *env, jclass cls, jint surface) {
  return 0;
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_timerHeld(JNIEnv *env, jclass cls) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_timerObservation(JNIEnv *env, jclass cls, jboolean alive, jboolean enabled, jboolean foregroundVisible, jboolean visible) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_displayFrame(JNIEnv *env, jclass cls, jlong surface, jlong estimateNanos, jlong conservativeNanos, jint displayedFrame, jlong displayedTokenHigh) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_frameIdentity(JNIEnv *env, jclass cls, jbyteArray value) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_pictureChanged(JNIEnv *env, jclass cls, jstring uri, jboolean load) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_picturePresented(JNIEnv *env, jclass cls, jlong token, jlong surface) {
  return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_dev_exact_canvas_Native_presentToken(JNIEnv *env, jclass cls) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_owed(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_canvasReady(JNIEnv *env, jclass cls, jint id) {
  return 0;
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_chrome(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_bars(JNIEnv *env, jclass cls) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_bar(JNIEnv *env, jclass cls, jint id, jint kind, jfloat x, jfloat y) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_fastThread(JNIEnv *env, jclass cls, jint id, jboolean held) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_fastCores(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_colors(JNIEnv *env, jclass cls, jintArray buffer) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_namedKey(JNIEnv *env, jclass cls, jstring leaf, jstring host, jboolean revision, jboolean bridge, jboolean hashCategory) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_key(JNIEnv *env, jclass cls, jint code, jboolean press) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_pad(JNIEnv *env, jclass cls, jint id, jboolean pressed, jfloatArray axes, jlong time) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_refuseModule(JNIEnv *env, jclass cls, jint identifier, jstring code, jstring message) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_activities(JNIEnv *env, jclass cls, jstring activities) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_share(JNIEnv *env, jclass cls, jstring result) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_acquired(JNIEnv *env, jclass cls, jboolean ok) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_launch(JNIEnv *env, jclass cls, jstring document) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_open(JNIEnv *env, jclass cls, jstring url) {
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_invoked(JNIEnv *env, jclass cls, jint id) {
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_journal(JNIEnv *env, jclass cls, jstring text) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_changed(JNIEnv *env, jclass cls, jstring json) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_adopt(JNIEnv *env, jclass cls) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_launchShare(JNIEnv *env, jclass cls, jstring document) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_sensorInput(JNIEnv *env, jclass cls, jstring family, jstring channel, jdoubleArray values, jint width, jdouble timestamp, jboolean unavailable) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_surface(JNIEnv *env, jclass cls, jint id, jint kind, jfloat x, jfloat y) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_window(JNIEnv *env, jclass cls, jint width, jint height, jfloat density, jintArray insets) {
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_frameMediaGrants(JNIEnv *env, jclass cls) {
  return 0;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_moduleEvent(JNIEnv *env, jclass cls, jint id, jint revision, jint status, jlong token, jstring type, jstring json) {
}

JNIEXPORT jdouble JNICALL Java_dev_exact_canvas_Native_nextDue(JNIEnv *env, jclass cls) {
  return -1;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_moduleAfter(JNIEnv *env, jclass cls, jint token, jdouble seconds) {
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_presence(JNIEnv *env, jclass cls, jstring json) {
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_surfaceHas(JNIEnv *env, jclass cls, jstring id) {
  return JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_dev_exact_canvas_Native_access(JNIEnv *env, jclass cls, jboolean active) {
  return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_accessAct(JNIEnv *env, jclass cls, jint node, jint action, jfloat deadlineNanos, jint observation) {
  return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_readerSelection(JNIEnv *env, jclass cls, jint node, jfloat previous, jfloat deadline) {
  return NULL;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_accessOff(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_dev_exact_canvas_Native_back(JNIEnv *env, jclass cls, jint deadlineMilliseconds, jint kind) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_Native_backProgress(JNIEnv *env, jclass cls, jint commandId, jint deadlineNanos, jint edge, jfloat progress, jint phase) {
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_Native_media(JNIEnv *env, jclass cls, jint id, jint revision, jint status, jlong token, jstring event, jstring permission, jstring description) {
}

JNIEXPORT jstring JNICALL Java_dev_exact_canvas_Native_forma(JNIEnv *env, jclass cls, jstring command) {
  return (*env)->NewStringUTF(env, "");
}
