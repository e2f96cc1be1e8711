/* JNI of ru.obnorio.jni.NativeSerialPort (library serial_port): opens a tty raw at a baud rate. */
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>
#include <jni.h>

static speed_t baud_speed(jint baud)
{
	switch (baud) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

/* The opened descriptor as a FileDescriptor, or null when the baud rate is unknown or the tty
 * cannot be opened or set. */
JNIEXPORT jobject JNICALL Java_ru_obnorio_jni_NativeSerialPort_open(JNIEnv *env, jclass cls,
		jstring path, jint baud, jint flags)
{
	speed_t speed = baud_speed(baud);
	struct termios cfg;
	const char *name;
	int fd;
	jclass fdClass;
	jobject result;

	if (speed == 0)
		return NULL;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(name, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	result = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return result;
}

/* Closes the port's descriptor and marks it invalid, so its streams fail instead of reading
 * another file that reuses the number. */
JNIEXPORT void JNICALL Java_ru_obnorio_jni_NativeSerialPort_close(JNIEnv *env, jobject port)
{
	jobject mFd = (*env)->GetObjectField(env, port, (*env)->GetFieldID(env,
			(*env)->GetObjectClass(env, port), "mFd", "Ljava/io/FileDescriptor;"));
	jfieldID fdField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, mFd), "fd", "I");

	close((*env)->GetIntField(env, mFd, fdField));
	(*env)->SetIntField(env, mFd, fdField, -1);
}
