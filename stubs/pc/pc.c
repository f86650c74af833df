/*
 * Stand-in for the native library behind NoteSync.pc(). The real library is outside code that
 * can't be had here and nothing in the project says what it does, so this one does nothing: it
 * only lets NoteSync.Started go on past its first line.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_belnedor_sync_NoteSync_pc(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}
