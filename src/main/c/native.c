/* JNI of ru.obnorio.jni.LockTty (library native): an exclusive lock on an open tty. */
#include <errno.h>
#include <string.h>
#include <sys/file.h>
#include <jni.h>

/* Locks the descriptor's file for this open; another open of it then fails to lock. A failure
 * throws an IOException with the system's message. */
JNIEXPORT void JNICALL Java_ru_obnorio_jni_LockTty_doLockTty(JNIEnv *env, jclass cls, jobject file)
{
	int fd = (*env)->GetIntField(env, file, (*env)->GetFieldID(env,
			(*env)->GetObjectClass(env, file), "fd", "I"));

	if (flock(fd, LOCK_EX | LOCK_NB) != 0)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
}
