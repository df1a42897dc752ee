/*
 * Stand-in for the native library libimsdk.so that am.core.jni.IMProtocol loads: plain blocking
 * TCP on one global socket. InitIMSDK connects (>= 0 ok, < 0 failed), SendIMSDK writes every byte
 * (0 = success), RecvIMSDK returns the bytes read (<= 0 on close or error), Close shuts the socket
 * down so a blocked receive returns. Each InitIMSDK starts a new generation; a thread of an older
 * one (a replaced connect or receive thread) can no longer send, receive or close the socket.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <pthread.h>
#include <sys/socket.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int sock = -1;
static volatile int gen = 0;
/* generation of the calling thread: 0 = none yet, -1 = its connect failed */
static __thread int myGen = 0;

static void closeCurrent(void)
{
	if (sock >= 0) {
		shutdown(sock, SHUT_RDWR);
		close(sock);
	}
	sock = -1;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_InitIMSDK(JNIEnv *env, jclass cls, jstring host, jint port)
{
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	char portText[16];
	struct addrinfo hints, *res = NULL, *ai;
	int fd = -1;
	myGen = -1;
	snprintf(portText, sizeof portText, "%d", (int) port);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(h, portText, &hints, &res) == 0) {
		for (ai = res; ai != NULL; ai = ai->ai_next) {
			fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (fd < 0) continue;
			if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
			close(fd);
			fd = -1;
		}
		freeaddrinfo(res);
	}
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (fd < 0) return -1;
	pthread_mutex_lock(&lock);
	closeCurrent();
	sock = fd;
	myGen = ++gen;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_Close(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (myGen == 0 || myGen == gen) closeCurrent();
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_SendIMSDK(JNIEnv *env, jclass cls, jbyteArray data, jint offset, jint length)
{
	jbyte buf[4096];
	int fd = sock, done = 0;
	if (myGen != gen || fd < 0 || length < 0 || length > (jint) sizeof buf) return -1;
	(*env)->GetByteArrayRegion(env, data, offset, length, buf);
	while (done < length) {
		ssize_t n = send(fd, buf + done, length - done, MSG_NOSIGNAL);
		if (n <= 0) return -1;
		done += n;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_RecvIMSDK(JNIEnv *env, jclass cls, jbyteArray data, jint offset, jint length)
{
	jbyte buf[4096];
	int fd;
	ssize_t n;
	if (myGen == 0) myGen = gen;
	fd = sock;
	if (myGen != gen || fd < 0 || length <= 0) return -1;
	if (length > (jint) sizeof buf) length = sizeof buf;
	n = recv(fd, buf, length, 0);
	if (n <= 0) return -1;
	(*env)->SetByteArrayRegion(env, data, offset, n, buf);
	return (jint) n;
}
