/*
 * Stand-in for the Windows host: the kernel32 functions SerialPort calls, on POSIX termios over a
 * tty. A handle is the fd plus one, so that a null handle fails as on Windows, not on fd 0.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

typedef struct { uint32_t ReadIntervalTimeout, ReadTotalTimeoutMultiplier, ReadTotalTimeoutConstant, WriteTotalTimeoutMultiplier, WriteTotalTimeoutConstant; } COMMTIMEOUTS;
// Up to the last field used.
typedef struct { uint32_t DCBlength, BaudRate, dwFlags; uint16_t wReserved, XonLim, XoffLim; uint8_t ByteSize, Parity, StopBits, XonChar, XoffChar; } DCB;
typedef struct { uint32_t dwFlags, cbInQue, cbOutQue; } COMSTAT;

#define MAX_PORTS 1024
static __thread uint32_t last_error;
static COMMTIMEOUTS timeouts[MAX_PORTS];
static const uint32_t rates[] = {110, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600, 0};
static const speed_t speeds[] = {B110, B300, B600, B1200, B2400, B4800, B9600, B19200, B38400, B57600, B115200, B230400, B460800, B921600};

// Keeps errno's Win32 code for GetLastError; returns FALSE.
static int fail(void) {
   last_error = errno == ENOENT ? 2 : errno == EWOULDBLOCK || errno == EACCES ? 5 : errno == EBADF ? 6 : 87;
   return 0;
}

// The handle's fd, or -1 and errno when it is no open tty.
static int port(void *handle) {
   intptr_t fd = (intptr_t) handle - 1;
   if (fd < 0 || fd >= MAX_PORTS) return errno = EBADF, -1;
   return isatty(fd) ? fd : -1;
}

uint32_t GetLastError(void) { return last_error; }

// ===== File management =====

void *CreateFileA(const char *name, uint32_t access, uint32_t shareMode, void *security, uint32_t disposition, uint32_t flags, void *template) {
   // ReadFile and WriteFile wait in poll(); flock, as TIOCEXCL does not hold for root.
   int fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC);
   void *handle = (void *) (intptr_t) (fd + 1);
   struct termios t;
   if (fd < 0 || port(handle) < 0 || (shareMode == 0 && flock(fd, LOCK_EX | LOCK_NB) < 0)) {
      fail();
      close(fd);
      return (void *) -1;
   }
   // Bytes pass unchanged, as on Windows.
   tcgetattr(fd, &t);
   cfmakeraw(&t);
   t.c_cflag |= CLOCAL | CREAD;
   tcsetattr(fd, TCSANOW, &t);
   timeouts[fd] = (COMMTIMEOUTS) {0};
   return handle;
}

int CloseHandle(void *handle) {
   int fd = port(handle);
   return (fd >= 0 && close(fd) == 0) || fail();
}

// ===== Serial communication =====

// Linux has no queue sizes to set.
int SetupComm(void *handle, uint32_t inQueue, uint32_t outQueue) { return port(handle) >= 0 || fail(); }

int SetCommTimeouts(void *handle, const COMMTIMEOUTS *in) {
   int fd = port(handle);
   if (fd < 0) return fail();
   timeouts[fd] = *in;
   return 1;
}

int GetCommState(void *handle, DCB *dcb) {
   int fd = port(handle);
   struct termios t;
   if (fd < 0 || tcgetattr(fd, &t) < 0) return fail();
   for (int i = 0; rates[i]; i++) if (speeds[i] == cfgetospeed(&t)) dcb->BaudRate = rates[i];
   dcb->ByteSize = 5 + (t.c_cflag & CSIZE) / CS6; // CS5 to CS8 step by CS6 on Linux
   dcb->Parity = !(t.c_cflag & PARENB) ? 0 : t.c_cflag & PARODD ? 1 : 2;
   dcb->StopBits = t.c_cflag & CSTOPB ? 2 : 0;
   dcb->XonChar = t.c_cc[VSTART], dcb->XoffChar = t.c_cc[VSTOP];
   return 1;
}

int SetCommState(void *handle, const DCB *dcb) {
   int fd = port(handle), i = 0;
   struct termios t;
   if (fd < 0 || tcgetattr(fd, &t) < 0) return fail();
   while (rates[i] && rates[i] != dcb->BaudRate) i++;
   // termios has no mark or space parity, nor 1.5 stop bits; Windows refuses equal XON and XOFF.
   if (dcb->XonChar == dcb->XoffChar || !rates[i] || dcb->ByteSize < 5 || dcb->ByteSize > 8 || dcb->Parity > 2 || dcb->StopBits == 1 || dcb->StopBits > 2) return errno = EINVAL, fail();
   t.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
   t.c_cflag |= CS6 * (dcb->ByteSize - 5) | (dcb->Parity ? PARENB : 0) | (dcb->Parity == 1 ? PARODD : 0) | (dcb->StopBits ? CSTOPB : 0);
   cfsetspeed(&t, speeds[i]);
   return tcsetattr(fd, TCSANOW, &t) == 0 || fail();
}

// 0x0008 is PURGE_RXCLEAR, 0x0004 PURGE_TXCLEAR.
int PurgeComm(void *handle, uint32_t flags) {
   int fd = port(handle);
   return (fd >= 0 && !((flags & 0x0008) && tcflush(fd, TCIFLUSH)) && !((flags & 0x0004) && tcflush(fd, TCOFLUSH))) || fail();
}

// A tty keeps no error flags; the queues are counted.
int ClearCommError(void *handle, uint32_t *errors, COMSTAT *stat) {
   int fd = port(handle), in, out;
   if (fd < 0 || ioctl(fd, FIONREAD, &in) < 0 || ioctl(fd, TIOCOUTQ, &out) < 0) return fail();
   *errors = 0;
   *stat = (COMSTAT) {0, in, out};
   return 1;
}

// ===== Operations =====

static int64_t now_ms(void) {
   struct timespec t;
   clock_gettime(CLOCK_MONOTONIC, &t);
   return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

// Moves bytes until all are done or the total timeout (multiplier x length + constant, in ms; 0
// waits for ever) expires, which still succeeds with the count done so far.
static int transfer(void *handle, char *buffer, uint32_t length, uint32_t *done, int reading) {
   int fd = port(handle);
   if (fd < 0) return fail();
   COMMTIMEOUTS t = timeouts[fd];
   int64_t total = reading ? (int64_t) t.ReadTotalTimeoutMultiplier * length + t.ReadTotalTimeoutConstant
         : (int64_t) t.WriteTotalTimeoutMultiplier * length + t.WriteTotalTimeoutConstant;
   int64_t deadline = now_ms() + total, left = -1;
   for (*done = 0; *done < length && (!total || (left = deadline - now_ms()) > 0);) {
      struct pollfd p = {fd, reading ? POLLIN : POLLOUT, 0};
      poll(&p, 1, left > INT32_MAX ? INT32_MAX : left);
      ssize_t n = reading ? read(fd, buffer + *done, length - *done) : write(fd, buffer + *done, length - *done);
      if (n < 0 && errno != EAGAIN && errno != EINTR) return fail();
      *done += n > 0 ? n : 0;
   }
   return 1;
}

int ReadFile(void *handle, char *buffer, uint32_t length, uint32_t *bytesRead, void *overlapped) {
   return transfer(handle, buffer, length, bytesRead, 1);
}

int WriteFile(void *handle, char *buffer, uint32_t length, uint32_t *bytesWritten, void *overlapped) {
   return transfer(handle, buffer, length, bytesWritten, 0);
}
