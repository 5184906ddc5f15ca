/*
 * native-lib stand-in for the C64 emulator engine.
 *
 * This is not an emulator: no 6510, VIC, SID or drive is emulated. It keeps a
 * small model of a machine (loaded program, attached disks and tape, typed
 * screen text, one sprite per joystick port, a pointer, string settings) and
 * draws a 368x270 RGB_565 frame from it. Snapshots (.s64) hold a BMP preview
 * and that model. The network part hosts and finds games on 127.0.0.1 only.
 * All state is guarded by one mutex; network I/O runs outside it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <errno.h>
#include <poll.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define JF(type, name) JNIEXPORT type JNICALL Java_com_pelridex_c64emulator_MainActivity_##name
#define FW 368
#define FH 270
#define IX 24
#define IY 35
#define PW 80 /* preview size: 54 + 240 * 59 bytes, under 16 KiB */
#define PH 59
#define NAMEMAX 128
#define MAXDISK 32
#define TEXTMAX 1000
#define PRGMAX 65536
#define NSET 32
#define SPR 12
#define PORT0 6464
#define NPORTS 8

typedef struct {
	char name[NAMEMAX]; uint8_t *prg; int prglen, addr;
	char disk[MAXDISK][NAMEMAX]; uint32_t dsize[MAXDISK]; int ndisk, sel;
	char tname[NAMEMAX]; uint32_t tsize; int tape, tpos, trun;
	char text[TEXTMAX + 1]; int tlen, shiftlock;
	int sx[2], sy[2], scol[2], joy[2];
	int mx, my;
} Machine;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Machine M;
static int on, owner, paused, mute, speed, clk;
static uint8_t keys[256];
static char skey[NSET][32] = { "joy_main", "is_main_board", "touchpointer" };
static char sval[NSET][128] = { "2", "1", "0" };
static int nset = 3;
static uint16_t fb[FW * FH];

#define RGB(c) (uint16_t)((((c) >> 19) & 31) << 11 | (((c) >> 10) & 63) << 5 | (((c) >> 3) & 31))
static const uint16_t pal[16] = {
	RGB(0x000000), RGB(0xFFFFFF), RGB(0x880000), RGB(0xAAFFEE), RGB(0xCC44CC), RGB(0x00CC55),
	RGB(0x0000AA), RGB(0xEEEE77), RGB(0xDD8855), RGB(0x664400), RGB(0xFF7777), RGB(0x333333),
	RGB(0x777777), RGB(0xAAFF66), RGB(0x0088FF), RGB(0xBBBBBB)
};

/* ---- strings and settings ---- */

/* Makes s safe for NewStringUTF: control bytes and broken UTF-8 become '_'. */
static void clean(char *s)
{
	unsigned char *p = (unsigned char *)s;
	while (*p) {
		int k = *p < 0x80 ? 0 : (*p & 0xE0) == 0xC0 ? 1 : (*p & 0xF0) == 0xE0 ? 2 : -1;
		int ok = k >= 0 && *p >= 0x20 && *p != 0x7F;
		for (int i = 1; ok && i <= k; i++)
			ok = (p[i] & 0xC0) == 0x80;
		if (!ok)
			*p++ = '_';
		else
			p += k + 1;
	}
}

static void scpy(char *d, const char *s, size_t n)
{
	snprintf(d, n, "%s", s);
	clean(d);
}

static const char *jget(JNIEnv *e, jstring s, char *buf, size_t n)
{
	const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
	snprintf(buf, n, "%s", c ? c : "");
	if (c)
		(*e)->ReleaseStringUTFChars(e, s, c);
	return buf;
}

static const char *sget(const char *k)
{
	for (int i = 0; i < nset; i++)
		if (!strcmp(skey[i], k))
			return sval[i];
	return NULL;
}

static const char *sset(const char *k, const char *v)
{
	int i = 0;
	while (i < nset && strcmp(skey[i], k))
		i++;
	if (i == nset) {
		if (nset == NSET)
			return "";
		scpy(skey[nset++], k, sizeof skey[0]);
	}
	scpy(sval[i], v, sizeof sval[0]);
	return sval[i];
}

/* settings that belong to the front end, not to a snapshot */
static int volatile_key(const char *k)
{
	return !strcmp(k, "touchpointer") || !strcmp(k, "command") || !strcmp(k, "restore_main_board");
}

/* ---- machine ---- */

static void power_on(void)
{
	free(M.prg);
	memset(&M, 0, sizeof M);
	M.sel = -1;
	M.sx[0] = 120; M.sx[1] = 236; M.sy[0] = M.sy[1] = 150;
	M.scol[0] = 2; M.scol[1] = 5;
	M.mx = FW / 2; M.my = FH / 2;
	memset(keys, 0, sizeof keys);
	sset("is_main_board", "1");
	paused = clk = 0;
}

/* the character a key press puts on the screen, 0 for none */
static int keychar(int code, int shift)
{
	if (code >= '0' && code <= '9')
		return shift ? "0!\"#$%&'()"[code - '0'] : code;
	if (code >= 186 && code <= 192)
		return ";=,-./@"[code - 186];
	if (code >= 219 && code <= 223)
		return "[\\]'`"[code - 219];
	return code >= 'A' && code <= 'Z' ? code : code == 32 ? ' ' : code == 106 ? '*' : code == 107 ? '+'
		: code == 109 ? '-' : 0;
}

static void type(int c)
{
	if (M.tlen == TEXTMAX) { /* drop the oldest half */
		memmove(M.text, M.text + TEXTMAX / 2, TEXTMAX / 2);
		M.tlen = TEXTMAX / 2;
	}
	M.text[M.tlen++] = (char)c;
	M.text[M.tlen] = 0;
}

static int clamp(int v, int hi)
{
	return v < 0 ? 0 : v > hi ? hi : v;
}

/* one frame step: sprites follow their joysticks, a running tape counts */
static void step(void)
{
	clk++;
	for (int p = 0; p < 2; p++) {
		int j = M.joy[p];
		M.sx[p] = clamp(M.sx[p] + ((j & 4) ? 2 : 0) - ((j & 1) ? 2 : 0), FW - SPR);
		M.sy[p] = clamp(M.sy[p] + ((j & 8) ? 2 : 0) - ((j & 2) ? 2 : 0), FH - SPR);
	}
	if (M.tape && M.trun)
		M.tpos++;
}

/* ---- drawing ---- */

static void rect(int x, int y, int w, int h, int c)
{
	for (int j = y < 0 ? 0 : y; j < y + h && j < FH; j++)
		for (int i = x < 0 ? 0 : x; i < x + w && i < FW; i++)
			fb[j * FW + i] = pal[c & 15];
}

/* no font: each character is a block with a pattern of its own */
static void glyph(int x, int y, int ch, int c)
{
	unsigned h = (unsigned)ch * 0x9E3779B1u;
	if (ch == ' ')
		return;
	for (int r = 1; r < 7; r++) {
		int bits = 0x7E ^ ((h >> (r * 5)) & 0x3C);
		for (int b = 0; b < 8; b++)
			if (bits & (0x80 >> b))
				rect(x + b, y + r, 1, 1, c);
	}
}

static void label(int x, int y, const char *s, int c)
{
	for (int i = 0; s[i] && i < 40; i++)
		glyph(x + i * 8, y, toupper((unsigned char)s[i]), c);
}

static void draw_text(void)
{
	int rows = 1, row = 0, col = 0, skip;
	for (int i = 0; i < M.tlen; i++)
		if (M.text[i] == '\r' || ++col == 40)
			rows++, col = 0;
	skip = rows > 25 ? rows - 25 : 0;
	col = 0;
	for (int i = 0; i < M.tlen; i++) {
		if (M.text[i] == '\r') {
			row++, col = 0;
			continue;
		}
		if (row >= skip)
			glyph(IX + col * 8, IY + (row - skip) * 8, M.text[i], 14);
		if (++col == 40)
			row++, col = 0;
	}
}

static void render(void)
{
	for (int y = 0; y < FH; y++) /* the border stripes while the tape runs */
		rect(0, y, FW, 1, M.tape && M.trun ? (((y + M.tpos * 3) >> 3) & 1 ? 7 : 2) : 14);
	rect(IX, IY, 320, 200, 6);
	if (strcmp(sget("is_main_board"), "0")) {
		for (int i = 0; i < M.prglen && i < 4000; i++) /* program bytes as a bitmap */
			for (int b = 0; b < 8; b++)
				if (M.prg[i] & (0x80 >> b))
					rect(IX + (i % 40) * 8 + b, IY + (i / 40) * 2, 1, 2, 12);
		draw_text();
	} else { /* the drive's file browser: the disk list */
		label(IX, IY, "DRIVE 8", 1);
		for (int i = 0; i < M.ndisk && i < 24; i++)
			label(IX + 8, IY + 8 + i * 8, M.disk[i], i == M.sel ? 1 : 14);
	}
	label(IX, 14, M.name, 1);
	if (M.sel >= 0)
		label(IX, 242, M.disk[M.sel], 7);
	if (M.tape)
		label(IX, 254, M.tname, 13);
	for (int p = 0; p < 2; p++)
		rect(M.sx[p], M.sy[p], SPR, SPR, M.scol[p]);
	if (!strcmp(sget("touchpointer"), "1")) {
		rect(M.mx - 4, M.my, 9, 1, 1);
		rect(M.mx, M.my - 4, 1, 9, 1);
	}
}

/* ---- snapshot ---- */

typedef struct { uint8_t *d; size_t n, cap; int bad; } Buf;
typedef struct { const uint8_t *d; size_t n, i; int bad; } Rd;

static void put(Buf *b, const void *p, size_t n)
{
	if (!b->bad && b->n + n > b->cap) {
		uint8_t *d = realloc(b->d, b->cap = (b->n + n) * 2 + 256);
		b->bad = !d;
		b->d = d ? d : b->d;
	}
	if (!b->bad && n)
		memcpy(b->d + b->n, p, n), b->n += n;
}
static void put8(Buf *b, unsigned v) { uint8_t c = (uint8_t)v; put(b, &c, 1); }
static void put16(Buf *b, unsigned v) { put8(b, v); put8(b, v >> 8); }
static void put32(Buf *b, uint32_t v) { put16(b, v); put16(b, v >> 16); }
static void putstr(Buf *b, const char *s) { size_t n = strlen(s); put16(b, n); put(b, s, n); }

static const uint8_t *get(Rd *r, size_t n)
{
	if ((r->bad |= r->n - r->i < n))
		return NULL;
	r->i += n;
	return r->d + r->i - n;
}
static unsigned get8(Rd *r) { const uint8_t *p = get(r, 1); return p ? p[0] : 0; }
static unsigned get16(Rd *r) { unsigned a = get8(r); return a | get8(r) << 8; }
static uint32_t get32(Rd *r) { uint32_t a = get16(r); return a | (uint32_t)get16(r) << 16; }

static void getstr(Rd *r, char *s, size_t max)
{
	unsigned n = get16(r);
	const uint8_t *p = get(r, n);
	s[0] = 0;
	if (p && n < max) {
		memcpy(s, p, n);
		s[n] = 0;
		clean(s);
	} else
		r->bad = 1;
}

/* 24-bit bottom-up BMP of the frame, scaled down to PWxPH */
static void put_bmp(Buf *b)
{
	int row = (PW * 3 + 3) & ~3, size = 54 + row * PH;
	put(b, "BM", 2); put32(b, size); put32(b, 0); put32(b, 54);
	put32(b, 40); put32(b, PW); put32(b, PH); put16(b, 1); put16(b, 24);
	put32(b, 0); put32(b, row * PH); put32(b, 2835); put32(b, 2835); put32(b, 0); put32(b, 0);
	for (int y = PH - 1; y >= 0; y--) {
		int x = 0;
		for (; x < PW; x++) {
			unsigned p = fb[(y * FH / PH) * FW + x * FW / PW];
			unsigned r = p >> 11, g = (p >> 5) & 63, bl = p & 31;
			put8(b, bl << 3 | bl >> 2); put8(b, g << 2 | g >> 4); put8(b, r << 3 | r >> 2);
		}
		for (x *= 3; x < row; x++)
			put8(b, 0);
	}
}

static void put_state(Buf *b)
{
	int n = 0;
	put(b, "C64STATE", 8); put16(b, 1);
	putstr(b, M.name); put16(b, M.addr); put32(b, M.prglen); put(b, M.prg, M.prglen);
	put8(b, M.ndisk);
	for (int i = 0; i < M.ndisk; i++)
		putstr(b, M.disk[i]), put32(b, M.dsize[i]);
	put8(b, M.sel & 0xFF);
	put8(b, M.tape); putstr(b, M.tname); put32(b, M.tsize); put32(b, M.tpos); put8(b, M.trun);
	putstr(b, M.text); put8(b, M.shiftlock);
	for (int p = 0; p < 2; p++)
		put16(b, M.sx[p]), put16(b, M.sy[p]), put8(b, M.scol[p]);
	put16(b, M.mx); put16(b, M.my);
	for (int i = 0; i < nset; i++)
		n += !volatile_key(skey[i]);
	put8(b, n);
	for (int i = 0; i < nset; i++)
		if (!volatile_key(skey[i]))
			putstr(b, skey[i]), putstr(b, sval[i]);
	put(b, "END!", 4);
}

static int save_snapshot(const char *path)
{
	Buf b = { 0 }, pv = { 0 };
	FILE *f;
	int ok = 0;
	render();
	put_bmp(&pv);
	put(&b, "[CS]", 4);
	put16(&b, 3);     /* items: preview, machine, settings */
	put16(&b, 1);     /* format version */
	put8(&b, 2);      /* preview stored */
	put16(&b, pv.n);
	put(&b, pv.d, pv.n);
	put_state(&b);
	if (!b.bad && !pv.bad && (f = fopen(path, "wb"))) {
		ok = fwrite(b.d, 1, b.n, f) == b.n;
		ok = !fclose(f) && ok;
	}
	free(b.d);
	free(pv.d);
	return ok;
}

static int load_snapshot(const uint8_t *d, size_t n)
{
	static Machine t;
	char k[NSET][32], v[NSET][128];
	const uint8_t *p, *prg;
	Rd r = { d, n, 0, 0 };
	int ns;

	p = get(&r, 11);
	if (!p || memcmp(p, "[CS]", 4) || (p[4] | p[5] << 8) < 3 || (p[8] != 1 && p[8] != 2)
		|| !get(&r, p[9] | p[10] << 8) || !(p = get(&r, 10)) || memcmp(p, "C64STATE", 8)
		|| (p[8] | p[9] << 8) != 1)
		return 0;
	memset(&t, 0, sizeof t);
	getstr(&r, t.name, NAMEMAX);
	t.addr = get16(&r);
	t.prglen = get32(&r);
	if (t.prglen > PRGMAX || !(prg = get(&r, t.prglen)))
		return 0;
	t.ndisk = get8(&r);
	if (t.ndisk > MAXDISK)
		return 0;
	for (int i = 0; i < t.ndisk; i++)
		getstr(&r, t.disk[i], NAMEMAX), t.dsize[i] = get32(&r);
	t.sel = (signed char)get8(&r);
	t.tape = get8(&r) != 0;
	getstr(&r, t.tname, NAMEMAX);
	t.tsize = get32(&r); t.tpos = (int)get32(&r); t.trun = get8(&r) != 0;
	t.tlen = get16(&r);
	if (t.tlen > TEXTMAX || !get(&r, t.tlen))
		return 0;
	memcpy(t.text, r.d + r.i - t.tlen, t.tlen);
	for (int i = 0; i < t.tlen; i++)
		if (t.text[i] != '\r' && (t.text[i] < 0x20 || t.text[i] > 0x7E))
			return 0;
	t.shiftlock = get8(&r) != 0;
	for (int i = 0; i < 2; i++) {
		t.sx[i] = (int16_t)get16(&r); t.sy[i] = (int16_t)get16(&r); t.scol[i] = get8(&r) & 15;
	}
	t.mx = (int16_t)get16(&r); t.my = (int16_t)get16(&r);
	ns = get8(&r);
	if (ns > NSET)
		return 0;
	for (int i = 0; i < ns; i++)
		getstr(&r, k[i], sizeof k[0]), getstr(&r, v[i], sizeof v[0]);
	if (!(p = get(&r, 4)) || memcmp(p, "END!", 4) || t.sel < -1 || t.sel >= t.ndisk)
		return 0;
	if (!(t.prg = malloc(t.prglen + 1)))
		return 0;
	memcpy(t.prg, prg, t.prglen);
	free(M.prg);
	M = t;
	for (int i = 0; i < ns; i++)
		if (!volatile_key(k[i]))
			sset(k[i], v[i]);
	return 1;
}

/* ---- loading ---- */

static int load(const uint8_t *d, size_t n, const char *path)
{
	const char *nm = strrchr(path, '/') ? strrchr(path, '/') + 1 : path, *dot = strrchr(nm, '.');
	char e[16] = "";
	uint8_t *p;
	if (!on || !n)
		return 0;
	if (dot) {
		snprintf(e, sizeof e, " %.8s ", dot + 1);
		for (char *c = e; *c; c++)
			*c = (char)tolower((unsigned char)*c);
	}
	if (!strcmp(e, " s64 "))
		return load_snapshot(d, n);
	if (*e && strstr(" d64 g64 d71 g71 d81 d80 d82 x64 p64 d1m d2m d4m ", e)) {
		int i = 0;
		while (i < M.ndisk && strcmp(M.disk[i], nm))
			i++;
		if (i == MAXDISK)
			return 0;
		if (i == M.ndisk)
			scpy(M.disk[M.ndisk++], nm, NAMEMAX);
		M.dsize[i] = (uint32_t)n, M.sel = i;
		return 1;
	}
	if (*e && strstr(" tap t64 ", e)) {
		scpy(M.tname, nm, NAMEMAX);
		M.tsize = (uint32_t)n, M.tape = 1, M.tpos = M.trun = 0;
		return 1;
	}
	/* a program: 2-byte little-endian load address, then the bytes */
	if (n < 2 || !(p = malloc((n = n - 2 > PRGMAX ? PRGMAX : n - 2) + 1)))
		return 0;
	memcpy(p, d + 2, n);
	free(M.prg);
	M.prg = p, M.prglen = (int)n, M.addr = d[0] | d[1] << 8;
	scpy(M.name, nm, NAMEMAX);
	return 1;
}

/* ---- JNI: machine ---- */

JF(void, initJNI)(JNIEnv *e, jobject o, jint ref)
{
	LOCK;
	if (!on)
		power_on(), on = 1, owner = ref;
	UNLOCK;
}

JF(void, deinitJNI)(JNIEnv *e, jobject o, jint ref)
{
	LOCK;
	if (on && owner == ref)
		on = 0, power_on(); /* clears the machine */
	UNLOCK;
}

JF(jstring, stringFromJNI)(JNIEnv *e, jobject o, jstring key)
{
	char k[64], v[128], n[16];
	const char *s;
	jget(e, key, k, sizeof k);
	LOCK;
	if (!strcmp(k, "disk_function_key"))
		s = M.ndisk ? "1" : "0";
	else if (!strcmp(k, "tape_pos"))
		snprintf(n, sizeof n, "%d", M.tape ? M.tpos : -1), s = n;
	else if (!strcmp(k, "revision"))
		s = "stand-in 1";
	else if (!strcmp(k, "author"))
		s = "native-lib stand-in";
	else
		s = sget(k) ? sget(k) : "";
	snprintf(v, sizeof v, "%s", s);
	UNLOCK;
	return (*e)->NewStringUTF(e, v);
}

JF(jstring, setStringJNI)(JNIEnv *e, jobject o, jstring key, jstring value)
{
	char k[64], v[128];
	jget(e, key, k, sizeof k);
	jget(e, value, v, sizeof v);
	LOCK;
	if (!strcmp(k, "command") && M.tape) { /* play, record, stop, rewind, zero */
		int c = atoi(v);
		M.trun = c == 32781 || c == 32793 ? 1 : c == 32794 || c == 32795 ? 0 : M.trun;
		if (c == 32795 || c == 32796)
			M.tpos = 0;
	} else if (!strcmp(k, "disk_function_key") && !strcmp(v, "119"))
		sset("is_main_board", "0");
	else if (!strcmp(k, "restore_main_board"))
		sset("is_main_board", "1");
	snprintf(v, sizeof v, "%s", sset(k, v));
	UNLOCK;
	return (*e)->NewStringUTF(e, v);
}

JF(jboolean, loadFile2JNI)(JNIEnv *e, jobject o, jstring file, jint autostart)
{
	char path[4096];
	uint8_t *d = NULL;
	long n = 0;
	int ok = 0;
	FILE *f = fopen(jget(e, file, path, sizeof path), "rb");
	if (f) {
		if (!fseek(f, 0, SEEK_END) && (n = ftell(f)) > 0 && n < (64L << 20) && !fseek(f, 0, SEEK_SET)
			&& (d = malloc(n)) && fread(d, 1, n, f) != (size_t)n)
			n = 0;
		fclose(f);
	}
	if (d && n > 0) {
		LOCK;
		ok = load(d, n, path);
		UNLOCK;
	}
	free(d);
	return ok;
}

JF(jboolean, loadFileJNI)(JNIEnv *e, jobject o, jbyteArray data, jstring file, jint autostart)
{
	char name[1024];
	jsize n = data ? (*e)->GetArrayLength(e, data) : 0;
	uint8_t *d = n > 0 ? malloc(n) : NULL;
	int ok = 0;
	jget(e, file, name, sizeof name);
	if (d) {
		(*e)->GetByteArrayRegion(e, data, 0, n, (jbyte *)d);
		LOCK;
		ok = load(d, n, name);
		UNLOCK;
	}
	free(d);
	return ok;
}

JF(jboolean, drawRectJNI)(JNIEnv *e, jobject o, jboolean hide, jintArray xywh)
{
	static const jint r[4] = { IX, IY, 320, 200 };
	if (!hide || !xywh || (*e)->GetArrayLength(e, xywh) < 4)
		return JNI_FALSE;
	(*e)->SetIntArrayRegion(e, xywh, 0, 4, r);
	return JNI_TRUE;
}

JF(jboolean, dataFromJNI)(JNIEnv *e, jobject o, jbyteArray buffer, jint half)
{
	static uint8_t out[FW * FH * 2];
	int ok = 0;
	LOCK;
	if (on && !paused && buffer && (*e)->GetArrayLength(e, buffer) >= FW * FH * 2) {
		if (half == 0)
			step();
		render();
		for (int i = 0; i < FW * FH; i++) /* little-endian pixels */
			out[2 * i] = (uint8_t)fb[i], out[2 * i + 1] = (uint8_t)(fb[i] >> 8);
		(*e)->SetByteArrayRegion(e, buffer, 0, sizeof out, (const jbyte *)out);
		ok = 1;
	}
	UNLOCK;
	return ok;
}

JF(jstring, getDiskJNI)(JNIEnv *e, jobject o, jint item)
{
	char s[NAMEMAX + 8] = "";
	LOCK;
	if (item >= 0 && item < M.ndisk)
		snprintf(s, sizeof s, "%s%s", item == M.sel ? "[SELECT]" : "", M.disk[item]);
	UNLOCK;
	return (*e)->NewStringUTF(e, s);
}

JF(jboolean, setDiskJNI)(JNIEnv *e, jobject o, jint item)
{
	int ok;
	LOCK;
	if ((ok = item >= 0 && item < M.ndisk))
		M.sel = item;
	UNLOCK;
	return ok;
}

JF(void, setPauseJNI)(JNIEnv *e, jobject o, jboolean p)
{
	LOCK;
	paused = p;
	UNLOCK;
}

JF(void, resetJNI)(JNIEnv *e, jobject o)
{
	LOCK;
	clk = 0;
	UNLOCK;
}

JF(void, setMuteJNI)(JNIEnv *e, jobject o, jboolean m, jint s)
{
	LOCK;
	mute = m, speed = s;
	UNLOCK;
}

JF(jboolean, saveSnapshotJNI)(JNIEnv *e, jobject o, jstring file)
{
	char path[4096];
	int ok = 0;
	jget(e, file, path, sizeof path);
	LOCK;
	if (on && *path)
		ok = save_snapshot(path);
	UNLOCK;
	return ok;
}

JF(void, setJoyJNI)(JNIEnv *e, jobject o, jint joy, jint code, jint state)
{
	int bit = code == 37 ? 1 : code == 38 ? 2 : code == 39 ? 4 : code == 40 ? 8 : code == 0x11 ? 16 : 0;
	int p, main;
	LOCK;
	main = atoi(sget("joy_main")) == 1 ? 0 : 1;
	p = joy == 3 || joy == 4 ? main : joy == 5 ? !main : joy == 1 || joy == 2 ? joy - 1 : -1;
	if (p >= 0 && bit) {
		if (state && bit == 16 && !(M.joy[p] & 16)) /* fire: next colour */
			M.scol[p] = (M.scol[p] + 1) % 16 == 6 ? 7 : (M.scol[p] + 1) % 16;
		M.joy[p] = state ? M.joy[p] | bit : M.joy[p] & ~bit;
	}
	UNLOCK;
}

JF(void, setKeyJNI)(JNIEnv *e, jobject o, jint code, jint state)
{
	LOCK;
	if (on && code >= 0 && code < 256) {
		keys[code] = state != 0;
		if (state) {
			int c = keychar(code, keys[160] || keys[161] || M.shiftlock);
			if (c)
				type(c);
			else if (code == 13)
				type('\r');
			else if (code == 8 && M.tlen)
				M.text[--M.tlen] = 0;
			else if (code == 36)
				M.text[M.tlen = 0] = 0;
			else if (code == 20)
				M.shiftlock = !M.shiftlock;
		}
	}
	UNLOCK;
}

JF(void, setMouseClickJNI)(JNIEnv *e, jobject o, jint x, jint y, jint w, jint h, jint click)
{
	LOCK;
	M.mx = clamp(w > 0 ? (int)((long long)x * FW / w) : x, FW - 1);
	M.my = clamp(h > 0 ? (int)((long long)y * FH / h) : y, FH - 1);
	UNLOCK;
}

/* ---- network: 127.0.0.1 only, ports PORT0.., one line each way ----
 * "SEARCH\n" -> "<name>\n" (then closed); "LOGIN <player>\n" -> "OK\n" (kept) or "BUSY\n". */

typedef struct { pthread_t th; int lfd, stop; } Server;
static struct {
	Server *srv; int port; char name[64];
	int peer, peer_gone;  /* host side */
	int cfd, cstate;      /* client side: 0 none, 1 connected, 2 disconnected */
} net = { NULL, 0, "", -1, 0, -1, 0 };

static long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static int wait_fd(int fd, short ev, long deadline)
{
	struct pollfd p = { fd, ev, 0 };
	long left = deadline - now_ms();
	return left > 0 && poll(&p, 1, (int)left) == 1 && (p.revents & ev);
}

static int read_line(int fd, char *s, int max, long deadline)
{
	for (int n = 0; n < max - 1 && wait_fd(fd, POLLIN, deadline) && recv(fd, s + n, 1, 0) == 1; n++)
		if (s[n] == '\n')
			return s[n] = 0, n;
	return -1;
}

static void send_str(int fd, const char *s)
{
	(void)!send(fd, s, strlen(s), MSG_NOSIGNAL | MSG_DONTWAIT);
}

static int is_gone(int fd)
{
	char c;
	ssize_t r = recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT);
	return r == 0 || (r < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR);
}

static void *serve(void *arg)
{
	Server *s = arg;
	char line[128];
	while (!__atomic_load_n(&s->stop, __ATOMIC_ACQUIRE)) {
		int c;
		if (!wait_fd(s->lfd, POLLIN, now_ms() + 50) || (c = accept(s->lfd, NULL, NULL)) < 0)
			continue;
		if (read_line(c, line, sizeof line, now_ms() + 200) >= 0) {
			LOCK;
			if (!strcmp(line, "SEARCH")) {
				char r[80];
				snprintf(r, sizeof r, "%s\n", net.name);
				send_str(c, r);
			} else if (!strncmp(line, "LOGIN ", 6) && net.srv == s && net.peer < 0 && !net.peer_gone) {
				send_str(c, "OK\n");
				net.peer = c, c = -1;
			} else
				send_str(c, "BUSY\n");
			UNLOCK;
		}
		if (c >= 0)
			close(c);
	}
	close(s->lfd);
	return NULL;
}

/* "127.x.x.x[:port]" -> address; 0 for anything else */
static int parse_addr(const char *a, struct sockaddr_in *sa, int *port)
{
	char h[64];
	const char *c = strchr(a, ':');
	snprintf(h, sizeof h, "%.*s", c ? (int)(c - a) : (int)strlen(a), a);
	memset(sa, 0, sizeof *sa);
	sa->sin_family = AF_INET;
	*port = c ? atoi(c + 1) : 0;
	return inet_pton(AF_INET, h, &sa->sin_addr) == 1 && (ntohl(sa->sin_addr.s_addr) >> 24) == 127
		&& *port >= 0 && *port < 65536;
}

static int tcp_connect(struct sockaddr_in sa, int port, long deadline)
{
	int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0), err = 1;
	socklen_t l = sizeof err;
	sa.sin_port = htons(port);
	if (fd < 0)
		return -1;
	if (!connect(fd, (struct sockaddr *)&sa, sizeof sa)
		|| (errno == EINPROGRESS && wait_fd(fd, POLLOUT, deadline)
			&& !getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l) && !err))
		return fd;
	close(fd);
	return -1;
}

static void name_clean(char *s)
{
	for (; *s; s++)
		if (*s == ';' || *s == '/' || *s == '\n' || *s == '\r')
			*s = '_';
}

static jstring net_start(JNIEnv *e, const char *name)
{
	char r[64] = "";
	LOCK;
	scpy(net.name, name, sizeof net.name);
	name_clean(net.name);
	if (!net.srv) {
		Server *s = calloc(1, sizeof *s);
		int one = 1, port = PORT0;
		struct sockaddr_in sa = { 0 };
		sa.sin_family = AF_INET;
		sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		if (s && (s->lfd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0)) >= 0) {
			setsockopt(s->lfd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
			for (; port < PORT0 + NPORTS; port++) {
				sa.sin_port = htons(port);
				if (!bind(s->lfd, (struct sockaddr *)&sa, sizeof sa))
					break;
			}
			if (port < PORT0 + NPORTS && !listen(s->lfd, 8) && !pthread_create(&s->th, NULL, serve, s)) {
				net.srv = s, net.port = port, net.peer = -1, net.peer_gone = 0;
				s = NULL;
			}
		}
		if (s && s->lfd >= 0)
			close(s->lfd);
		free(s);
	}
	if (net.srv)
		snprintf(r, sizeof r, "127.0.0.1:%d", net.port);
	UNLOCK;
	return (*e)->NewStringUTF(e, r);
}

static void net_stop(void)
{
	Server *s;
	LOCK;
	s = net.srv;
	net.srv = NULL;
	if (net.peer >= 0)
		close(net.peer);
	net.peer = -1, net.peer_gone = 0;
	if (net.cstate == 2) /* a dropped login is over too */
		net.cstate = 0;
	UNLOCK;
	if (s) {
		__atomic_store_n(&s->stop, 1, __ATOMIC_RELEASE);
		pthread_join(s->th, NULL);
		free(s);
	}
}

static void logout(void)
{
	LOCK;
	if (net.cfd >= 0)
		close(net.cfd);
	net.cfd = -1, net.cstate = 0;
	UNLOCK;
}

/* the games the last probe of a loopback address found; any other address only answers these,
 * as NetworkActivity shows the answer of each search in turn */
static char found[1024];

static jstring search(JNIEnv *e, const char *addr)
{
	struct sockaddr_in sa;
	char out[1024] = "", h[64], line[80];
	long end = now_ms() + 200, deadline; /* 200 ms in all, 100 ms at most per port */
	int port, fd;
	if (!parse_addr(addr, &sa, &port)) {
		LOCK;
		scpy(out, found, sizeof out);
		UNLOCK;
		return (*e)->NewStringUTF(e, out);
	}
	inet_ntop(AF_INET, &sa.sin_addr, h, sizeof h);
	for (int p = port ? port : PORT0; p < (port ? port + 1 : PORT0 + NPORTS); p++) {
		deadline = now_ms() + 100 < end ? now_ms() + 100 : end;
		if ((fd = tcp_connect(sa, p, deadline)) < 0)
			continue;
		send_str(fd, "SEARCH\n");
		if (read_line(fd, line, sizeof line, deadline) >= 0) {
			size_t n = strlen(out);
			clean(line);
			name_clean(line);
			snprintf(out + n, sizeof out - n, "%s%s:%d/%s", n ? ";" : "", h, p, line);
		}
		close(fd);
	}
	LOCK;
	scpy(found, out, sizeof found);
	UNLOCK;
	return (*e)->NewStringUTF(e, out);
}

static void login(const char *addr, const char *player)
{
	struct sockaddr_in sa;
	char msg[96], line[16];
	long deadline = now_ms() + 200;
	int port, fd = -1;
	logout();
	if (parse_addr(addr, &sa, &port) && (fd = tcp_connect(sa, port ? port : PORT0, deadline)) >= 0) {
		snprintf(msg, sizeof msg, "LOGIN %.64s", player);
		name_clean(msg + 6);
		strcat(msg, "\n");
		send_str(fd, msg);
		if (read_line(fd, line, sizeof line, deadline) < 0 || strcmp(line, "OK"))
			close(fd), fd = -1;
	}
	LOCK;
	if (net.cfd >= 0)
		close(net.cfd);
	net.cfd = fd;
	net.cstate = fd >= 0 ? 1 : 2;
	UNLOCK;
}

static const char *status(void)
{
	int host = 0, client;
	LOCK;
	if (net.cfd >= 0 && is_gone(net.cfd)) {
		close(net.cfd);
		net.cfd = -1, net.cstate = 2;
	}
	if (net.peer >= 0 && is_gone(net.peer)) {
		close(net.peer);
		net.peer = -1, net.peer_gone = 1;
	}
	if (net.srv)
		host = net.peer_gone ? 2 : net.peer >= 0;
	client = net.cstate;
	UNLOCK;
	if (client == 2 || host == 2)
		return "disconnected";
	return client == 1 || host == 1 ? "connected" : "";
}

JF(jstring, networkJNI)(JNIEnv *e, jclass c, jstring key, jstring user, jstring value)
{
	char k[32], u[128], v[128];
	jget(e, key, k, sizeof k);
	jget(e, user, u, sizeof u);
	jget(e, value, v, sizeof v);
	if (!strcmp(k, "start_server"))
		return net_start(e, v);
	if (!strcmp(k, "search"))
		return search(e, u);
	if (!strcmp(k, "status"))
		return (*e)->NewStringUTF(e, status());
	if (!strcmp(k, "login"))
		login(u, v);
	else if (!strcmp(k, "stop_server"))
		net_stop();
	else if (!strcmp(k, "logout"))
		logout();
	return (*e)->NewStringUTF(e, "");
}
