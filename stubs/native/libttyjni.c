/*
 * Stand-in for the vendor's libttyjni.so, the native side of com.cydaza.tty.TtyDevice. It does
 * real termios I/O on whatever path it is given, so a pseudo-terminal serves as this machine's
 * serial port. Select timeouts are in milliseconds.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(int baud)
{
    switch (baud) {
    case 0: return B0;
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return (speed_t) -1;
    }
}

static int in_bounds(JNIEnv *env, jbyteArray buf, jint offset, jint size)
{
    return buf != NULL && offset >= 0 && size >= 0 && offset + size <= (*env)->GetArrayLength(env, buf);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyOpen(JNIEnv *env, jclass cls, jstring port, jint flags)
{
    const char *path = (*env)->GetStringUTFChars(env, port, NULL);
    /* TtyDevice's flags are Linux's own; O_NOCTTY always, so a port never becomes the JVM's terminal. */
    int fd = open(path, flags | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, port, path);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyClose(JNIEnv *env, jclass cls, jint fd)
{
    return close(fd);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyInit(JNIEnv *env, jclass cls, jint fd, jint baud,
        jint data_bit, jint stop_bit, jint parity, jint vmin, jint vtime, jboolean rtscts)
{
    struct termios tio;
    speed_t speed = to_speed(baud);
    if (speed == (speed_t) -1 || tcgetattr(fd, &tio) < 0)
        return -1;
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag |= data_bit == 5 ? CS5 : data_bit == 6 ? CS6 : data_bit == 7 ? CS7 : CS8;
    if (stop_bit == 2) tio.c_cflag |= CSTOPB;
    if (parity == 1) tio.c_cflag |= PARENB;
    if (parity == 2) tio.c_cflag |= PARENB | PARODD;
    if (rtscts) tio.c_cflag |= CRTSCTS;
    tio.c_cc[VMIN] = vmin;
    tio.c_cc[VTIME] = vtime;
    return tcsetattr(fd, TCSANOW, &tio);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyUsbInit(JNIEnv *env, jclass cls, jint fd, jint vmin, jint vtime)
{
    struct termios tio;
    if (tcgetattr(fd, &tio) < 0)
        return -1;
    tio.c_cc[VMIN] = vmin;
    tio.c_cc[VTIME] = vtime;
    return tcsetattr(fd, TCSANOW, &tio);
}

/* One read(): what the line has now, as VMIN/VTIME allow; 0 when nothing is waiting. */
JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyRead(JNIEnv *env, jclass cls, jint fd, jboolean block,
        jbyteArray buf, jint offset, jint size)
{
    if (!in_bounds(env, buf, offset, size))
        return -1;
    jbyte *tmp = malloc(size > 0 ? size : 1);
    int n = read(fd, tmp, size);
    if (n < 0 && errno == EAGAIN)
        n = 0;
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, offset, n, tmp);
    free(tmp);
    return n;
}

/* Reads until size bytes have come, or a read brings nothing. */
JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyReadBlock(JNIEnv *env, jclass cls, jint fd, jboolean block,
        jbyteArray buf, jint offset, jint size)
{
    if (!in_bounds(env, buf, offset, size))
        return -1;
    int total = 0;
    while (total < size) {
        int n = Java_com_cydaza_tty_TtyDevice_nativeTtyRead(env, cls, fd, block, buf, offset + total, size - total);
        if (n < 0)
            return total > 0 ? total : -1;
        if (n == 0)
            break;
        total += n;
    }
    return total;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buf,
        jint offset, jint size)
{
    if (!in_bounds(env, buf, offset, size))
        return -1;
    jbyte *tmp = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, buf, offset, size, tmp);
    int total = 0;
    while (total < size) {
        int n = write(fd, tmp + total, size - total);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        total += n;
    }
    free(tmp);
    return total > 0 || size == 0 ? total : -1;
}

/* > 0 when input is waiting, 0 when timeout milliseconds passed first, -1 on error. */
JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtySelectTimeout(JNIEnv *env, jclass cls, jint fd, jint timeout)
{
    if (fd < 0 || fd >= FD_SETSIZE)
        return -1;
    fd_set set;
    FD_ZERO(&set);
    FD_SET(fd, &set);
    struct timeval tv = { timeout / 1000, (timeout % 1000) * 1000 };
    return select(fd + 1, &set, NULL, NULL, &tv);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyClrBuffer(JNIEnv *env, jclass cls, jint fd)
{
    return tcflush(fd, TCIOFLUSH);
}
