/*
 * JNI library javaxcomm: the native side of WCECommDriver and WCESerialPort,
 * on the Windows CE serial API.
 */
#include <stdlib.h>
#include <jni.h>
#include <windows.h>

#define D(r, n, ...) JNIEXPORT r JNICALL Java_gnu_javax_comm_wce_WCECommDriver_##n(JNIEnv *env, jobject o, ##__VA_ARGS__)
#define S(r, n, ...) JNIEXPORT r JNICALL Java_gnu_javax_comm_wce_WCESerialPort_##n(JNIEnv *env, jobject o, jint h, ##__VA_ARGS__)
#define H ((HANDLE)(INT_PTR)h)
/** Receive timeout disabled: a read waits for data. */
#define NO_TIMEOUT (MAXDWORD - 1)
#define CAEN_READER ((PVOID)TEXT("COM2:"))

/** javax.comm event types, by SerialPortEvent constant, to the port's events and their line or error bits. */
static const DWORD events[] = { 0, EV_RXCHAR, EV_TXEMPTY, EV_CTS, EV_DSR, EV_RING, EV_RLSD, EV_ERR, EV_ERR, EV_ERR, EV_BREAK };
static const DWORD bits[] = { 0, 0, 0, MS_CTS_ON, MS_DSR_ON, MS_RING_ON, MS_RLSD_ON, CE_OVERRUN, CE_RXPARITY, CE_FRAME, 0 };

static void fail(JNIEnv *env, int io) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, io ? "java/io/IOException" : "javax/comm/UnsupportedCommOperationException"),
		io ? "serial port I/O failed" : "not supported by the port");
}

static BOOL timeout(jint h, DWORD t) { COMMTIMEOUTS c = { MAXDWORD, MAXDWORD, t }; return SetCommTimeouts(H, &c); }
static DWORD getTimeout(jint h) { COMMTIMEOUTS c = { 0, 0, NO_TIMEOUT }; GetCommTimeouts(H, &c); return c.ReadTotalTimeoutConstant; }
static DCB state(jint h) { DCB d = { 0 }; GetCommState(H, &d); return d; }
static COMMPROP props(jint h) { COMMPROP c = { 0 }; GetCommProperties(H, &c); return c; }
static jboolean modem(jint h, DWORD bit) { DWORD s = 0; GetCommModemStatus(H, &s); return (s & bit) != 0; }
static void write(JNIEnv *env, jint h, const void *b, DWORD n) { DWORD w; if (!WriteFile(H, b, n, &w, NULL) || w < n) fail(env, 1); }

/** A handle is kept open only for a serial port; for another type the port is only tried. */
D(jint, getNativeHandle, jstring name, jint type) {
	WCHAR n[16] = { 0 }; jsize l = (*env)->GetStringLength(env, name); HANDLE f;
	(*env)->GetStringRegion(env, name, 0, l < 15 ? l : 15, (jchar *)n);
	f = CreateFileW(n, GENERIC_READ | GENERIC_WRITE, 0, NULL, OPEN_EXISTING, 0, NULL);
	if (f == INVALID_HANDLE_VALUE) return 0;
	if (type == 1) timeout((jint)(INT_PTR)f, NO_TIMEOUT); else CloseHandle(f);
	return (jint)(INT_PTR)f;
}

D(void, nativePowerUpCaenReader) { SetDevicePower(CAEN_READER, POWER_NAME, D0); }
D(void, nativePowerDownCaenReader) { SetDevicePower(CAEN_READER, POWER_NAME, D4); }

S(void, nativeClose) { CloseHandle(H); }

S(void, enableNativeReceiveTimeout, jint t) { if (t < 0 || !timeout(h, t)) fail(env, 0); }
S(void, disableNativeReceiveTimeout) { timeout(h, NO_TIMEOUT); }
S(jboolean, isNativeReceiveTimeoutEnabled) { return getTimeout(h) != NO_TIMEOUT; }
S(jint, getNativeReceiveTimeout) { DWORD t = getTimeout(h); return t == NO_TIMEOUT ? 0 : t; }

S(void, setNativeInputBufferSize, jint n) { SetupComm(H, n, props(h).dwCurrentTxQueue); }
S(jint, getNativeInputBufferSize) { return props(h).dwCurrentRxQueue; }
S(void, setNativeOutputBufferSize, jint n) { SetupComm(H, props(h).dwCurrentRxQueue, n); }
S(jint, getNativeOutputBufferSize) { return props(h).dwCurrentTxQueue; }

S(jint, getNativeBaudRate) { return state(h).BaudRate; }
S(jint, getNativeDataBits) { return state(h).ByteSize; }
S(jint, getNativeStopBits) { DCB d = state(h); return d.StopBits == ONE5STOPBITS ? 3 : d.StopBits == TWOSTOPBITS ? 2 : 1; }
S(jint, getNativeParity) { return state(h).Parity; }

/** javax.comm's parity values NONE to SPACE are the DCB's. */
S(void, setNativeSerialPortParams, jint baud, jint data, jint stop, jint parity) {
	DCB d = state(h);
	d.BaudRate = baud; d.ByteSize = data; d.Parity = parity;
	d.StopBits = stop == 3 ? ONE5STOPBITS : stop == 2 ? TWOSTOPBITS : ONESTOPBIT;
	if (data < 5 || data > 8 || stop < 1 || stop > 3 || parity < 0 || parity > 4 || !SetCommState(H, &d)) fail(env, 0);
}

S(void, setNativeFlowControlMode, jint f) {
	DCB d = state(h);
	if (f & 1) d.fRtsControl = RTS_CONTROL_HANDSHAKE; else if (d.fRtsControl == RTS_CONTROL_HANDSHAKE) d.fRtsControl = RTS_CONTROL_ENABLE;
	d.fOutxCtsFlow = f >> 1 & 1; d.fInX = f >> 2 & 1; d.fOutX = f >> 3 & 1;
	if (f & ~15 || !SetCommState(H, &d)) fail(env, 0);
}

S(jint, getNativeFlowControlMode) {
	DCB d = state(h);
	return (d.fRtsControl == RTS_CONTROL_HANDSHAKE) | d.fOutxCtsFlow << 1 | d.fInX << 2 | d.fOutX << 3;
}

S(void, setNativeDTR, jboolean on) { EscapeCommFunction(H, on ? SETDTR : CLRDTR); }
S(void, setNativeRTS, jboolean on) { EscapeCommFunction(H, on ? SETRTS : CLRRTS); }
S(jboolean, isNativeCTS) { return modem(h, MS_CTS_ON); }
S(jboolean, isNativeDSR) { return modem(h, MS_DSR_ON); }
S(jboolean, isNativeRI) { return modem(h, MS_RING_ON); }
S(jboolean, isNativeCD) { return modem(h, MS_RLSD_ON); }

S(void, sendNativeBreak, jint millis) { SetCommBreak(H); Sleep(millis); ClearCommBreak(H); }

/** OE, PE and FE share EV_ERR, so turning one off leaves it on; notifyEvent filters them. */
S(void, setNativeEventMask, jint type, jboolean enable) {
	DWORD m = 0;
	GetCommMask(H, &m);
	SetCommMask(H, enable ? m | events[type] : events[type] == EV_ERR ? m : m & ~events[type]);
}

S(jint, nativeRead__I) {
	unsigned char c; DWORD n = 0;
	if (!ReadFile(H, &c, 1, &n, NULL)) fail(env, 1);
	return n ? c : -1;
}

S(jint, nativeRead__I_3BII, jbyteArray b, jint off, jint len) {
	jbyte buf[4096]; DWORD n = 0;
	if (!ReadFile(H, buf, (DWORD)len < sizeof buf ? len : sizeof buf, &n, NULL)) fail(env, 1);
	else (*env)->SetByteArrayRegion(env, b, off, n, buf);
	return n;
}

S(jint, availableBytes) {
	COMSTAT s = { 0 }; DWORD e;
	if (!ClearCommError(H, &e, &s)) fail(env, 1);
	return s.cbInQue;
}

S(void, nativeWrite__II, jint b) { char c = b; write(env, h, &c, 1); }

S(void, nativeWrite__I_3BII, jbyteArray b, jint off, jint len) {
	jbyte *p = malloc(len > 0 ? len : 1);
	(*env)->GetByteArrayRegion(env, b, off, len, p);
	if (!(*env)->ExceptionCheck(env)) write(env, h, p, len);
	free(p);
}

/** Waits once for the port's events and notifies each: a line's with its old and new state. */
S(void, waitAndNotifyNativeEvents) {
	jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "notifyEvent", "(IZZ)V");
	DWORD e = 0, s = 0, err = 0; int t, v;
	if (!WaitCommEvent(H, &e, NULL)) return;
	GetCommModemStatus(H, &s);
	if (e & EV_ERR) ClearCommError(H, &err, NULL);
	for (t = 1; t <= 10 && !(*env)->ExceptionCheck(env); t++)
		if (e & events[t] && (t < 7 || t > 9 || err & bits[t])) {
			v = t < 3 || t > 6 || s & bits[t];
			(*env)->CallVoidMethod(env, o, notify, t, !v, v);
		}
}
