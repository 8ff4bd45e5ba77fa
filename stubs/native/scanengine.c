/*
 * Stand-in for the handheld's scan engines, which this machine does not have. It opens a
 * pseudo-terminal, prints the path of its serial side on the first line of standard output, and
 * then plays one engine on it:
 *   se955, ue966  SSI: keeps the single parameters it is sent (PARAM_SEND), answers
 *                 PARAM_REQUEST and REQUEST_REVISION, sleeps on SLEEP until a WAKEUP byte, and
 *                 sends decodes as DECODE_DATA packets or, in decode format 0 (parameter 0xEE),
 *                 as raw text;
 *   em3900        setting bytes read (type 0x07) and written (type 0x08) by address, with a
 *                 CRC-16/XMODEM; decodes as raw text;
 *   n4313         text commands SYN M CR, command, value or '?', '.'; decodes as raw text;
 *   raw           answers nothing and sends decodes as raw text (the default engine).
 * Each line read on standard input is a barcode the engine is shown; it is sent as one decode,
 * at least 300 ms after the one before. Each setting it takes is reported on standard output as
 * "set NAME=VALUE". It ends when standard input closes.
 * Usage: scanengine se955|ue966|em3900|n4313|raw
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

enum { SSI, EM3900, N4313, RAW };

static int mode, master, sleeping;
static const char *revision;
static unsigned char params[65536]; /* SSI parameters, and EM3900 setting bytes */
static char n4313_values[64][7 + 32];
static int n4313_count;
static unsigned char in[8192];
static int inlen;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void send_bytes(const void *buf, int len)
{
    const unsigned char *p = buf;
    while (len > 0) {
        int n = write(master, p, len);
        if (n <= 0)
            return;
        p += n;
        len -= n;
    }
}

static void shift(int n)
{
    memmove(in, in + n, inlen - n);
    inlen -= n;
}

/* ---- SSI ---- */

static void ssi_send(int opcode, const unsigned char *data, int dlen)
{
    unsigned char pkt[300];
    int len = 4 + dlen, sum = 0;
    pkt[0] = len;
    pkt[1] = opcode;
    pkt[2] = 0x00; /* from the decoder */
    pkt[3] = 0x00;
    memcpy(pkt + 4, data, dlen);
    for (int i = 0; i < len; i++)
        sum += pkt[i];
    sum = -sum & 0xffff;
    pkt[len] = sum >> 8;
    pkt[len + 1] = sum & 0xff;
    send_bytes(pkt, len + 2);
}

/* Reads one parameter number at data[*i]: one byte, or an 0xF0-0xF2 prefix and one byte. */
static int ssi_param(const unsigned char *data, int dlen, int *i, unsigned char *num, int *numlen)
{
    if (*i >= dlen)
        return -1;
    *numlen = data[*i] >= 0xF0 && data[*i] <= 0xF2 ? 2 : 1;
    if (*i + *numlen > dlen)
        return -1;
    memcpy(num, data + *i, *numlen);
    *i += *numlen;
    return *numlen == 2 ? (num[0] << 8) | num[1] : num[0];
}

static void ssi_process(void)
{
    static const unsigned char ack[1] = {0}, nak_resend[1] = {0x01}, nak_denied[1] = {0x02};
    while (inlen > 0) {
        int len = in[0];
        if (len == 0) { /* WAKEUP */
            sleeping = 0;
            shift(1);
            continue;
        }
        if (len < 4) {
            shift(1);
            continue;
        }
        if (inlen < len + 2)
            return;
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum += in[i];
        int check = (in[len] << 8) | in[len + 1];
        if (((sum + check) & 0xffff) != 0) {
            if (!sleeping)
                ssi_send(0xD1, nak_resend, 1);
            shift(len + 2);
            continue;
        }
        if (sleeping) {
            shift(len + 2);
            continue;
        }
        int opcode = in[1], dlen = len - 4;
        unsigned char *data = in + 4, reply[256], num[2];
        int i, numlen, key, rlen;
        switch (opcode) {
        case 0xC6: /* PARAM_SEND: beep code, then number/value pairs */
            for (i = 1; (key = ssi_param(data, dlen, &i, num, &numlen)) >= 0 && i < dlen; i++) {
                params[key] = data[i];
                printf("set %X=%d\n", key, data[i]);
            }
            fflush(stdout);
            ssi_send(0xD0, ack, 0);
            break;
        case 0xC7: /* PARAM_REQUEST: answered with PARAM_SEND */
            reply[0] = 0xFF;
            rlen = 1;
            for (i = 0; (key = ssi_param(data, dlen, &i, num, &numlen)) >= 0 && rlen + 3 < 250;) {
                memcpy(reply + rlen, num, numlen);
                rlen += numlen;
                reply[rlen++] = params[key];
            }
            ssi_send(0xC6, reply, rlen);
            break;
        case 0xA3: /* REQUEST_REVISION */
            ssi_send(0xA4, (const unsigned char *) revision, strlen(revision));
            break;
        case 0xEB: /* SLEEP */
            ssi_send(0xD0, ack, 0);
            sleeping = 1;
            break;
        case 0xD0:
        case 0xD1:
            break;
        default:
            ssi_send(0xD1, nak_denied, 1);
            break;
        }
        shift(len + 2);
    }
}

/* ---- EM3900 ---- */

static int crc16(const unsigned char *p, int len)
{
    int crc = 0;
    while (len-- > 0) {
        crc ^= *p++ << 8;
        for (int b = 0; b < 8; b++)
            crc = crc & 0x8000 ? (crc << 1) ^ 0x1021 : crc << 1;
    }
    return crc & 0xffff;
}

static void em3900_reply(const unsigned char *data, int dlen)
{
    unsigned char pkt[300] = {0x02, 0x00, 0x00, dlen};
    memcpy(pkt + 4, data, dlen);
    int crc = crc16(pkt + 2, 2 + dlen);
    pkt[4 + dlen] = crc >> 8;
    pkt[5 + dlen] = crc & 0xff;
    send_bytes(pkt, 6 + dlen);
}

static void em3900_process(void)
{
    while (inlen > 0) {
        if (in[0] != 0x7E) {
            shift(1);
            continue;
        }
        if (inlen < 6)
            return;
        if (in[1] != 0x00) {
            shift(1);
            continue;
        }
        int type = in[2], n = in[3], total = 6 + n + 2;
        if (inlen < total)
            return;
        int check = (in[6 + n] << 8) | in[7 + n];
        int addr = (in[4] << 8) | in[5];
        if (check == 0xABCD || check == crc16(in + 2, 4 + n)) {
            if (type == 0x07 && n >= 1) {
                int count = in[6] ? in[6] : 256;
                if (addr + count > 65536)
                    count = 65536 - addr;
                em3900_reply(params + addr, count > 250 ? 250 : count);
            } else if (type == 0x08) {
                for (int i = 0; i < n && addr + i < 65536; i++) {
                    params[addr + i] = in[6 + i];
                    printf("set %04X=%d\n", addr + i, in[6 + i]);
                }
                fflush(stdout);
                static const unsigned char done[1] = {0x00};
                em3900_reply(done, 1);
            }
        }
        shift(total);
    }
}

/* ---- N4313 ---- */

static char *n4313_value(const char *cmd)
{
    for (int i = 0; i < n4313_count; i++)
        if (strncmp(n4313_values[i], cmd, 6) == 0)
            return n4313_values[i] + 6;
    return NULL;
}

static void n4313_process(void)
{
    for (;;) {
        int start = -1, end = -1;
        for (int i = 0; i + 2 < inlen; i++)
            if (in[i] == 0x16 && in[i + 1] == 'M' && in[i + 2] == 0x0D) {
                start = i;
                break;
            }
        if (start < 0) {
            if (inlen > 2)
                shift(inlen - 2);
            return;
        }
        shift(start);
        for (int i = 3; i < inlen; i++)
            if (in[i] == '.' || in[i] == '!') {
                end = i;
                break;
            }
        if (end < 0)
            return;
        char body[64] = "", reply[80];
        int blen = end - 3 < 63 ? end - 3 : 63;
        memcpy(body, in + 3, blen);
        body[blen] = 0;
        shift(end + 1);
        char *value = body + (blen >= 6 ? 6 : blen);
        int valid = blen > 6 && strlen(value) <= 32;
        for (char *c = value; valid && *c && strcmp(value, "?") != 0; c++)
            valid = *c >= '0' && *c <= '9';
        if (blen < 6) {
            snprintf(reply, sizeof(reply), "%s\x05.", body);
        } else if (strcmp(value, "?") == 0) {
            const char *stored = strncmp(body, "SERNUM", 6) == 0 ? revision : n4313_value(body);
            if (stored)
                snprintf(reply, sizeof(reply), "%.6s%s\x06.", body, stored);
            else
                snprintf(reply, sizeof(reply), "%.6s\x05.", body);
        } else if (valid) {
            char *stored = n4313_value(body);
            if (!stored && n4313_count < 64)
                stored = n4313_values[n4313_count++] + 6;
            if (stored) {
                memcpy(stored - 6, body, 6);
                strcpy(stored, value);
            }
            printf("set %.6s=%s\n", body, value);
            fflush(stdout);
            snprintf(reply, sizeof(reply), "%s\x06.", body);
        } else {
            snprintf(reply, sizeof(reply), "%s\x15.", body);
        }
        send_bytes(reply, strlen(reply));
    }
}

/* ---- decodes ---- */

static void send_decode(const char *code)
{
    int len = strlen(code);
    if (mode == SSI && params[0xEE] == 1) {
        unsigned char data[250];
        int all_digits = len == 13;
        for (int i = 0; all_digits && i < len; i++)
            all_digits = code[i] >= '0' && code[i] <= '9';
        if (len > 240)
            len = 240;
        data[0] = all_digits ? 0x0B : 0x03; /* EAN-13, else Code 128 */
        memcpy(data + 1, code, len);
        ssi_send(0xF3, data, len + 1);
    } else {
        send_bytes(code, len);
    }
}

int main(int argc, char **argv)
{
    const char *name = argc > 1 ? argv[1] : "";
    if (strcmp(name, "se955") == 0 || strcmp(name, "ue966") == 0) {
        mode = SSI;
        revision = name[0] == 's' ? "NBRSYPAC20 N SE-955-I100R 10427522" : "uE966-01 N UE-966-I100R 20318840";
        static const int enabled[] = {0x00, 0x01, 0x02, 0x03, 0x04, 0x06, 0x08, 0x0E, 0xF052};
        for (unsigned i = 0; i < sizeof(enabled) / sizeof(enabled[0]); i++)
            params[enabled[i]] = 1;
        params[0x88] = 30; /* laser on time, 100 ms units */
    } else if (strcmp(name, "em3900") == 0) {
        mode = EM3900;
        for (int addr = 0x2E; addr <= 0x46; addr++)
            params[addr] = 1; /* every symbology on */
    } else if (strcmp(name, "n4313") == 0) {
        mode = N4313;
        revision = "20431313"; /* the serial number */
    } else if (strcmp(name, "raw") == 0) {
        mode = RAW;
    } else {
        fprintf(stderr, "usage: scanengine se955|ue966|em3900|n4313|raw\n");
        return 2;
    }

    master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) < 0 || unlockpt(master) < 0) {
        perror("pty");
        return 1;
    }
    const char *path = ptsname(master);
    /* Held open so that the port keeps its settings and never hangs up between clients. */
    int slave = open(path, O_RDWR | O_NOCTTY);
    struct termios tio;
    tcgetattr(slave, &tio);
    cfmakeraw(&tio);
    tcsetattr(slave, TCSANOW, &tio);
    printf("%s\n", path);
    fflush(stdout);

    char line[512];
    int linelen = 0;
    char queue[64][256];
    int qhead = 0, qcount = 0;
    long long next_send = 0;
    for (;;) {
        int timeout = -1;
        if (qcount > 0 && !sleeping) {
            long long wait = next_send - now_ms();
            timeout = wait > 0 ? (int) wait : 0;
        }
        struct pollfd fds[2] = {{0, POLLIN, 0}, {master, POLLIN, 0}};
        if (poll(fds, 2, timeout) < 0)
            continue;
        if (fds[0].revents) {
            char c;
            if (read(0, &c, 1) <= 0)
                break;
            if (c == '\n') {
                line[linelen] = 0;
                if (linelen > 0 && qcount < 64) {
                    strcpy(queue[(qhead + qcount) % 64], line);
                    qcount++;
                }
                linelen = 0;
            } else if (c != '\r' && linelen < 255) {
                line[linelen++] = c;
            }
        }
        if (fds[1].revents & POLLIN) {
            int n = read(master, in + inlen, sizeof(in) - inlen);
            if (n > 0) {
                inlen += n;
                if (mode == SSI)
                    ssi_process();
                else if (mode == EM3900)
                    em3900_process();
                else if (mode == N4313)
                    n4313_process();
                else
                    inlen = 0;
                if (inlen == (int) sizeof(in))
                    inlen = 0;
            }
        }
        if (qcount > 0 && !sleeping && now_ms() >= next_send) {
            send_decode(queue[qhead]);
            qhead = (qhead + 1) % 64;
            qcount--;
            next_send = now_ms() + 300;
        }
    }
    close(slave);
    close(master);
    return 0;
}
