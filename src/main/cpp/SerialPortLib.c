/*
 * SerialPortLib: the native side of com.syrinor.sph.library.SerialPortJNI.
 * One port at a time, since closePort() takes no argument.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/serial.h>

static int fd = -1;

static const struct { int rate; speed_t speed; } rates[] = {
    {0, B0}, {50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200},
    {300, B300}, {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400}, {4800, B4800},
    {9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200},
    {230400, B230400}, {460800, B460800}, {500000, B500000}, {576000, B576000},
    {921600, B921600}, {1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000},
    {2000000, B2000000}, {2500000, B2500000}, {3000000, B3000000}, {3500000, B3500000},
    {4000000, B4000000},
};
#define RATE_COUNT ((int) (sizeof rates / sizeof rates[0]))

/* Raw mode at the given rate, data bits (5 to 8), stop bits (1 or 2) and parity (N, O or E). */
static int configure(int port, jint baudRate, jint dataBits, jint stopBits, jchar parity) {
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    struct termios tio;
    int i = 0;
    while (i < RATE_COUNT && rates[i].rate != baudRate) i++;
    if (i == RATE_COUNT || dataBits < 5 || dataBits > 8
            || (stopBits != 1 && stopBits != 2) || tcgetattr(port, &tio) != 0) {
        return -1;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, rates[i].speed);
    cfsetospeed(&tio, rates[i].speed);
    tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    tio.c_cflag |= sizes[dataBits - 5] | CLOCAL | CREAD;
    if (stopBits == 2) tio.c_cflag |= CSTOPB;
    switch (parity) {
        case 'N': case 'n': break;
        case 'O': case 'o': tio.c_cflag |= PARENB | PARODD; tio.c_iflag |= INPCK; break;
        case 'E': case 'e': tio.c_cflag |= PARENB; tio.c_iflag |= INPCK; break;
        default: return -1;
    }
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    return tcsetattr(port, TCSANOW, &tio);
}

JNIEXPORT jint JNICALL Java_com_syrinor_sph_library_SerialPortJNI_openPort(JNIEnv *env, jclass cls,
        jstring path, jint baudRate, jint dataBits, jint stopBits, jchar parity) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int port = open(name, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (port < 0) return -1;
    if (!isatty(port) || configure(port, baudRate, dataBits, stopBits, parity) != 0) {
        close(port);
        return -1;
    }
    fd = port;
    return fd;
}

/* Waits about 100 ms for data; returns at most n bytes, or an empty array. */
JNIEXPORT jbyteArray JNICALL Java_com_syrinor_sph_library_SerialPortJNI_readPort(JNIEnv *env, jclass cls, jint n) {
    struct pollfd pfd = {fd, POLLIN, 0};
    char buf[n > 0 ? n : 1];
    ssize_t got = 0;
    if (pfd.fd >= 0 && n > 0 && poll(&pfd, 1, 100) > 0 && (pfd.revents & POLLIN)) {
        got = read(pfd.fd, buf, n);
        if (got < 0) got = 0;
    }
    jbyteArray result = (*env)->NewByteArray(env, got);
    (*env)->SetByteArrayRegion(env, result, 0, got, (const jbyte *) buf);
    return result;
}

JNIEXPORT void JNICALL Java_com_syrinor_sph_library_SerialPortJNI_writePort(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    jsize done = 0;
    while (fd >= 0 && done < length) {
        ssize_t n = write(fd, data + done, length - done);
        if (n < 0 && errno != EINTR) break;
        if (n > 0) done += n;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_syrinor_sph_library_SerialPortJNI_closePort(JNIEnv *env, jclass cls) {
    if (fd >= 0) close(fd);
    fd = -1;
}

/* 0: RS-232, nothing to change; 1: RS-485 through TIOCSRS485. */
JNIEXPORT jint JNICALL Java_com_syrinor_sph_library_SerialPortJNI_setMode(JNIEnv *env, jclass cls, jint mode) {
    struct serial_rs485 rs485 = {0};
    if (fd < 0) return -1;
    if (mode == 0) return 0;
    if (mode != 1) return -1;
    rs485.flags = SER_RS485_ENABLED;
    return ioctl(fd, TIOCSRS485, &rs485) == 0 ? 0 : -1;
}
