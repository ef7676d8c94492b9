/*
 * Stand-in for the maker's native companion utility library (libpclutilapi): decodes the
 * announcements IP terminals broadcast, in the TLV form written down at the top of terminal.c
 * (tag byte, length byte, value; 0x01 name, 0x02 MAC).
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclutilities_PclUtilities_decodeBroadcastNetworkResponseC(JNIEnv *env, jobject self,
        jbyteArray buffer, jint size, jbyteArray name, jint name_size, jbyteArray mac, jint mac_size)
{
    jbyte *in;
    jint at = 0, has_name = 0, has_mac = 0;
    if (size < 0 || size > (*env)->GetArrayLength(env, buffer))
        return JNI_FALSE;
    in = (*env)->GetByteArrayElements(env, buffer, NULL);
    while (at + 2 <= size) {
        jint tag = in[at] & 0xFF, length = in[at + 1] & 0xFF;
        if (at + 2 + length > size)
            break;
        if (tag == 0x01 && length <= name_size) {
            (*env)->SetByteArrayRegion(env, name, 0, length, in + at + 2);
            has_name = 1;
        } else if (tag == 0x02 && length == 6 && mac_size >= 6) {
            (*env)->SetByteArrayRegion(env, mac, 0, 6, in + at + 2);
            has_mac = 1;
        }
        at += 2 + length;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
    return at == size && has_name && has_mac ? JNI_TRUE : JNI_FALSE;
}
