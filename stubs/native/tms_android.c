/*
 * Stand-in for the maker's native TMS agent (libtms_android). The TMS server is not rebuilt:
 * tms() only opens a TCP connection to the "host:port" given in its parameters and returns 0 when
 * it connects, a negative value otherwise.
 */
#include <jni.h>
#include <netdb.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_alnolix_TmsAgent_tms(JNIEnv *env, jobject self, jstring params)
{
    char host[256] = { 0 };
    const char *text = (*env)->GetStringUTFChars(env, params, NULL);
    const char *port = strrchr(text, ':');
    struct addrinfo hints = { 0 }, *address = NULL;
    int result = -1;
    if (port != NULL && port - text < (long) sizeof(host)) {
        memcpy(host, text, port - text);
        hints.ai_socktype = SOCK_STREAM;
        if (getaddrinfo(host, port + 1, &hints, &address) == 0) {
            int s = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
            if (s >= 0 && connect(s, address->ai_addr, address->ai_addrlen) == 0)
                result = 0;
            if (s >= 0)
                close(s);
            freeaddrinfo(address);
        }
    }
    (*env)->ReleaseStringUTFChars(env, params, text);
    return result;
}
