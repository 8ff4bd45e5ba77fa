/*
 * Stand-in for the vendor's misc GPIO library behind com.cydaza.misc.MiscDevice. This machine has
 * no misc GPIO node, so it keeps the level each pin is set to, per node, and answers 0 as the
 * node does for a pin it drives; a pin outside 0..31 is refused with -1.
 */
#include <jni.h>
#include <string.h>

#define MAX_NODES 8
#define MAX_PINS 32

static struct {
    char node[128];
    int magic;
    int level[MAX_PINS];
} nodes[MAX_NODES];
static int node_count;

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeSetPin(JNIEnv *env, jclass cls, jstring node, jint magic,
        jint pin, jint level)
{
    if (pin < 0 || pin >= MAX_PINS)
        return -1;
    const char *path = (*env)->GetStringUTFChars(env, node, NULL);
    int i;
    for (i = 0; i < node_count; i++)
        if (nodes[i].magic == magic && strcmp(nodes[i].node, path) == 0)
            break;
    if (i == node_count) {
        if (node_count == MAX_NODES) {
            (*env)->ReleaseStringUTFChars(env, node, path);
            return -1;
        }
        strncpy(nodes[i].node, path, sizeof(nodes[i].node) - 1);
        nodes[i].magic = magic;
        node_count++;
    }
    (*env)->ReleaseStringUTFChars(env, node, path);
    nodes[i].level[pin] = level ? 1 : 0;
    return 0;
}
