/* Stand-in for Windows CE on Linux: the part of windows.h, its serial API and Power Manager that
 * javaxcomm.c uses, working on pthreads. COM1: is a loopback plug: bytes written are read back,
 * RTS drives CTS, DTR drives DSR and CD, a break comes back. COM2: holds the Caen reader, which
 * asserts DSR while it is powered and sends nothing. ReadFile waits for a first byte up to
 * ReadTotalTimeoutConstant, the form of COMMTIMEOUTS that javaxcomm.c sets. */
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

typedef int BOOL;
typedef unsigned int DWORD, *LPDWORD;
typedef void *HANDLE, *LPVOID, *PVOID;
typedef const void *LPCVOID;
typedef unsigned short WCHAR;
typedef const WCHAR *LPCWSTR;
typedef intptr_t INT_PTR;
typedef enum { D0, D1, D2, D3, D4 } CEDEVICE_POWER_STATE;
typedef struct { DWORD BaudRate, fOutxCtsFlow, fRtsControl, fOutX, fInX; unsigned char ByteSize, Parity, StopBits; } DCB;
typedef struct { DWORD ReadIntervalTimeout, ReadTotalTimeoutMultiplier, ReadTotalTimeoutConstant; } COMMTIMEOUTS;
typedef struct { DWORD dwCurrentTxQueue, dwCurrentRxQueue; } COMMPROP;
typedef struct { DWORD cbInQue; } COMSTAT;

#define TEXT(s) u##s
#define MAXDWORD 0xffffffffu
#define GENERIC_READ 0x80000000u
#define GENERIC_WRITE 0x40000000u
#define INVALID_HANDLE_VALUE ((HANDLE)-1)
enum { OPEN_EXISTING = 3, POWER_NAME = 1, ONESTOPBIT = 0, ONE5STOPBITS, TWOSTOPBITS, RTS_CONTROL_ENABLE = 1, RTS_CONTROL_HANDSHAKE,
	SETRTS = 3, CLRRTS, SETDTR, CLRDTR, EV_RXCHAR = 1, EV_TXEMPTY = 4, EV_CTS = 8, EV_DSR = 0x10, EV_RLSD = 0x20, EV_BREAK = 0x40,
	EV_ERR = 0x80, EV_RING = 0x100, MS_CTS_ON = 0x10, MS_DSR_ON = 0x20, MS_RING_ON = 0x40, MS_RLSD_ON = 0x80, CE_OVERRUN = 2,
	CE_RXPARITY = 4, CE_FRAME = 8 };

typedef struct { int open, gen, rts, dtr, pow; DWORD n, err, mask, ev, mseq, in, out; DCB dcb; COMMTIMEOUTS to; unsigned char b[4096]; } PORT;
static PORT com[2];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

/* A handle is the open count of its port and the port's index, so a closed one stays invalid. */
static PORT *port(HANDLE h) { INT_PTR v = (INT_PTR)h; PORT *p = com + (v & 1); return v > 1 && v >> 1 == p->gen && p->open ? p : 0; }
static int named(const WCHAR *a, const char *b) { while (*b && *a == *b) a++, b++; return *a == *b; }
static DWORD lines(PORT *p) { return p == com ? (p->rts ? MS_CTS_ON : 0) | (p->dtr ? MS_DSR_ON | MS_RLSD_ON : 0) : p->pow ? MS_DSR_ON : 0; }
static void fire(PORT *p, DWORD e) { p->ev |= e & p->mask; }
static void changed(PORT *p, DWORD o) { o ^= lines(p); fire(p, (o & MS_CTS_ON ? EV_CTS : 0) | (o & MS_DSR_ON ? EV_DSR : 0) | (o & MS_RLSD_ON ? EV_RLSD : 0)); }

#define OP(h, ...) { PORT *p; BOOL ok; pthread_mutex_lock(&mu); if ((ok = (p = port(h)) != 0)) { __VA_ARGS__; } \
	pthread_cond_broadcast(&cv); pthread_mutex_unlock(&mu); return ok; }
static BOOL CloseHandle(HANDLE h) OP(h, p->open = 0)
static BOOL GetCommState(HANDLE h, DCB *d) OP(h, *d = p->dcb)
static BOOL SetCommState(HANDLE h, DCB *d) OP(h, if ((ok = d->BaudRate > 0)) p->dcb = *d)
static BOOL GetCommTimeouts(HANDLE h, COMMTIMEOUTS *t) OP(h, *t = p->to)
static BOOL SetCommTimeouts(HANDLE h, COMMTIMEOUTS *t) OP(h, p->to = *t)
static BOOL SetupComm(HANDLE h, DWORD i, DWORD o) OP(h, p->in = i; p->out = o)
static BOOL GetCommProperties(HANDLE h, COMMPROP *c) OP(h, c->dwCurrentRxQueue = p->in; c->dwCurrentTxQueue = p->out)
static BOOL GetCommModemStatus(HANDLE h, LPDWORD s) OP(h, *s = lines(p))
static BOOL EscapeCommFunction(HANDLE h, DWORD f) OP(h, DWORD o = lines(p); if (f <= CLRRTS) p->rts = f == SETRTS; else p->dtr = f == SETDTR; changed(p, o))
static BOOL SetCommBreak(HANDLE h) OP(h, if (p == com) fire(p, EV_BREAK))
static BOOL ClearCommBreak(HANDLE h) OP(h, )
static BOOL GetCommMask(HANDLE h, LPDWORD m) OP(h, *m = p->mask)
static BOOL SetCommMask(HANDLE h, DWORD m) OP(h, p->mask = m; p->ev &= m; p->mseq++)
static BOOL ClearCommError(HANDLE h, LPDWORD e, COMSTAT *s) OP(h, if (e) *e = p->err; if (s) s->cbInQue = p->n; p->err = 0)
static BOOL WriteFile(HANDLE h, LPCVOID b, DWORD n, LPDWORD w, LPVOID o) OP(h, *w = n; if (p == com) { DWORD k = sizeof p->b - p->n;
	if (n > k) p->err |= CE_OVERRUN, fire(p, EV_ERR); else k = n; memcpy(p->b + p->n, b, k); p->n += k; fire(p, EV_RXCHAR); } fire(p, EV_TXEMPTY))

static BOOL ReadFile(HANDLE h, LPVOID b, DWORD n, LPDWORD r, LPVOID o) {
	PORT *p; struct timespec t; long ns; DWORD c;
	*r = 0; clock_gettime(CLOCK_REALTIME, &t); pthread_mutex_lock(&mu);
	if ((p = port(h))) c = p->to.ReadTotalTimeoutConstant, ns = t.tv_nsec + c % 1000 * 1000000L, t.tv_sec += c / 1000 + ns / 1000000000, t.tv_nsec = ns % 1000000000;
	while ((p = port(h)) && n && !p->n && pthread_cond_timedwait(&cv, &mu, &t) != ETIMEDOUT);
	if (p) *r = n < p->n ? n : p->n, memcpy(b, p->b, *r), memmove(p->b, p->b + *r, p->n -= *r);
	pthread_mutex_unlock(&mu); return p != 0;
}

/* Blocks until an event in the mask, a change of the mask (no event) or a close (FALSE). */
static BOOL WaitCommEvent(HANDLE h, LPDWORD e, LPVOID o) {
	PORT *p; DWORD s = 0;
	pthread_mutex_lock(&mu);
	if ((p = port(h))) s = p->mseq;
	while ((p = port(h)) && !p->ev && p->mseq == s) pthread_cond_wait(&cv, &mu);
	if (p) *e = p->ev, p->ev = 0;
	pthread_mutex_unlock(&mu); return p != 0;
}

/* Only COM1: and COM2:, each once at a time; an open starts from the port's defaults. */
static HANDLE CreateFileW(LPCWSTR n, DWORD a, DWORD s, LPVOID sa, DWORD d, DWORD f, HANDLE t) {
	HANDLE h = INVALID_HANDLE_VALUE;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < 2; i++) if (named(n, i ? "COM2:" : "COM1:") && !com[i].open) {
		com[i] = (PORT){ .open = 1, .gen = com[i].gen + 1, .pow = com[i].pow, .in = 4096, .out = 4096, .dcb = { 9600, .ByteSize = 8 } };
		h = (HANDLE)(INT_PTR)(com[i].gen << 1 | i);
	}
	pthread_mutex_unlock(&mu); return h;
}

static DWORD SetDevicePower(PVOID d, DWORD f, CEDEVICE_POWER_STATE s) {
	PORT *p = com + 1; DWORD o; int ok = named(d, "COM2:");
	pthread_mutex_lock(&mu); o = lines(p);
	if (ok) p->pow = s == D0, changed(p, o);
	pthread_cond_broadcast(&cv); pthread_mutex_unlock(&mu); return !ok;
}

static void Sleep(DWORD ms) { struct timespec t = { ms / 1000, ms % 1000 * 1000000L }; nanosleep(&t, 0); }
