/*
 * STAND-IN for the terminal firmware's native library eptand_jni, which can't be had here. It
 * computes the BMP work of utils.BmpUtil and the Code 128 barcodes of utils.IODCode for real,
 * makes device.IModem's modem a plain loopback line (what is written after a dial is read back),
 * and gives utils.SystemInfomation the identity the run sets in Java system properties
 * (terminal.systemVersion, terminal.config, terminal.serialNo, terminal.specialPsamId,
 * terminal.specialSn). Natives answer 0 for success, a non-zero value for failure.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WHITE 0xFFFFFFu

/* An image as 0xRRGGBB pixels, top row first. */
typedef struct {
	int w, h;
	uint32_t *px;
} Image;

static uint32_t rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

static void wr32(unsigned char *p, uint32_t v)
{
	for (int i = 0; i < 4; i++) p[i] = (unsigned char) (v >> (8 * i));
}

/* A white w x h image; 0 when there is no memory. */
static int blank(Image *img, int w, int h)
{
	img->w = w;
	img->h = h;
	img->px = malloc((size_t) w * h * sizeof(uint32_t));
	for (size_t i = 0; img->px && i < (size_t) w * h; i++) img->px[i] = WHITE;
	return img->px != NULL;
}

/* Decodes an uncompressed BMP of 1, 4, 8, 24 or 32 bits a pixel, rows either way up; 0 on success. */
static int decode(const unsigned char *d, size_t n, Image *img)
{
	if (n < 54 || d[0] != 'B' || d[1] != 'M') return -1;
	uint32_t off = rd32(d + 10), head = rd32(d + 14), bits = rd16(d + 28), colours = rd32(d + 46);
	int32_t w = (int32_t) rd32(d + 18), h = (int32_t) rd32(d + 22);
	int topDown = h < 0;
	if (topDown) h = -h;
	if (head < 40 || w <= 0 || h <= 0 || rd32(d + 30) != 0 || (bits != 1 && bits != 4 && bits != 8 && bits != 24 && bits != 32)) return -1;
	if (bits <= 8 && (colours == 0 || colours > (1u << bits))) colours = 1u << bits;
	size_t line = ((size_t) w * bits + 31) / 32 * 4;
	const unsigned char *palette = d + 14 + head;
	if (off > n || (n - off) / line < (size_t) h || (bits <= 8 && (size_t) 14 + head + 4 * (size_t) colours > off)) return -1;
	if (!blank(img, w, h)) return -1;
	for (int y = 0; y < h; y++) {
		const unsigned char *row = d + off + line * (topDown ? y : h - 1 - y);
		for (int x = 0; x < w; x++) {
			const unsigned char *p = row + (size_t) x * bits / 8;
			if (bits <= 8) {
				uint32_t i = (*p >> (8 - bits - (x * bits) % 8)) & ((1u << bits) - 1);
				p = i < colours ? palette + 4 * i : NULL;
			}
			img->px[(size_t) y * w + x] = p ? (uint32_t) p[2] << 16 | p[1] << 8 | p[0] : 0;
		}
	}
	return 0;
}

/* Dark pixels print black: luminance under half. */
static int dark(uint32_t c)
{
	return (c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114 < 128000;
}

/* A BMP file of img, rows bottom-up: 24 bits a pixel, or 1 bit (palette white, black). */
static unsigned char *encode(const Image *img, int bits, size_t *size)
{
	size_t line = ((size_t) img->w * bits + 31) / 32 * 4, off = bits == 1 ? 62 : 54;
	*size = off + line * img->h;
	unsigned char *d = calloc(*size, 1);
	if (!d) return NULL;
	d[0] = 'B';
	d[1] = 'M';
	wr32(d + 2, (uint32_t) *size);
	wr32(d + 10, (uint32_t) off);
	wr32(d + 14, 40);
	wr32(d + 18, (uint32_t) img->w);
	wr32(d + 22, (uint32_t) img->h);
	d[26] = 1;
	d[28] = (unsigned char) bits;
	wr32(d + 34, (uint32_t) (line * img->h));
	if (bits == 1) {
		wr32(d + 46, 2);
		wr32(d + 54, WHITE);
	}
	for (int y = 0; y < img->h; y++) {
		unsigned char *row = d + off + line * (img->h - 1 - y);
		for (int x = 0; x < img->w; x++) {
			uint32_t c = img->px[(size_t) y * img->w + x];
			if (bits == 1) {
				if (dark(c)) row[x / 8] |= (unsigned char) (0x80 >> (x % 8));
			} else {
				row[3 * x] = (unsigned char) c;
				row[3 * x + 1] = (unsigned char) (c >> 8);
				row[3 * x + 2] = (unsigned char) (c >> 16);
			}
		}
	}
	return d;
}

/* Hands data to the app's BytesBuffer (setData); 0 on success. */
static int put(JNIEnv *env, jobject bb, const unsigned char *data, size_t n)
{
	jbyteArray a = data ? (*env)->NewByteArray(env, (jsize) n) : NULL;
	if (!a) return -1;
	(*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) data);
	jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bb), "setData", "([B)V");
	(*env)->CallVoidMethod(env, bb, set, a);
	return 0;
}

/* Encodes img as a BMP of the given bits into bb and frees its pixels; 0 on success. */
static int answer(JNIEnv *env, Image *img, int bits, jobject bb)
{
	size_t n;
	unsigned char *d = encode(img, bits, &n);
	int r = put(env, bb, d, n);
	free(d);
	free(img->px);
	return r;
}

/* Decodes a Java byte[] holding a BMP; 0 on success. */
static int load(JNIEnv *env, jbyteArray bmp, Image *img)
{
	if (!bmp) return -1;
	jsize n = (*env)->GetArrayLength(env, bmp);
	unsigned char *d = malloc(n ? n : 1);
	if (!d) return -1;
	(*env)->GetByteArrayRegion(env, bmp, 0, n, (jbyte *) d);
	int r = decode(d, n, img);
	free(d);
	return r;
}

static void draw(Image *to, const Image *from, int x0, int y0)
{
	for (int y = 0; y < from->h; y++)
		memcpy(to->px + (size_t) (y0 + y) * to->w + x0, from->px + (size_t) y * from->w, from->w * sizeof(uint32_t));
}

/* direction 0: left and right side by side (top-aligned); else left stacked over right. A 24-bit BMP, white where neither covers. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_utils_BmpUtil_concatBmp(JNIEnv *env, jclass cls, jbyteArray left, jbyteArray right, jint direction, jobject bb)
{
	Image a, b, out;
	int r = -1;
	if (!bb || load(env, left, &a) != 0) return -1;
	if (load(env, right, &b) == 0) {
		int across = direction == 0;
		int w = across ? a.w + b.w : (a.w > b.w ? a.w : b.w), h = across ? (a.h > b.h ? a.h : b.h) : a.h + b.h;
		if (blank(&out, w, h)) {
			draw(&out, &a, 0, 0);
			draw(&out, &b, across ? a.w : 0, across ? 0 : a.h);
			r = answer(env, &out, 24, bb);
		}
		free(b.px);
	}
	free(a.px);
	return r;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_utils_BmpUtil_binarizeBmpFile(JNIEnv *env, jclass cls, jbyteArray data, jobject bb)
{
	Image img;
	if (!bb || load(env, data, &img) != 0) return -1;
	return answer(env, &img, 1, bb);
}

/* ARGB pixels, top row first (as Android's Bitmap.getPixels gives them), to a 24-bit BMP; alpha is dropped. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_utils_BmpUtil_convertPixel2RGB(JNIEnv *env, jclass cls, jintArray pixel, jint width, jint height, jobject bb)
{
	Image img;
	if (!pixel || !bb || width <= 0 || height <= 0 || (jlong) width * height > (*env)->GetArrayLength(env, pixel)) return -1;
	if (!blank(&img, width, height)) return -1;
	(*env)->GetIntArrayRegion(env, pixel, 0, width * height, (jint *) img.px);
	return answer(env, &img, 24, bb);
}

/* Code 128 patterns: widths of bar, space, bar, ... in modules, for symbol values 0 to 106 (stop). */
static const char *const C128[107] = {
	"212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
	"221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
	"221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
	"212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
	"231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
	"231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
	"314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
	"112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
	"111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
	"214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
	"114131", "311141", "411131", "211412", "211214", "211232", "2331112"
};

/* The symbols of s (start, data, check, stop): code set C when s is an even run of digits, else
 * code set B (ASCII 32 to 127); their count, or -1 when s can't be encoded. */
static int c128(const char *s, int *sym)
{
	size_t n = strlen(s);
	int digits = n > 0 && n % 2 == 0, k = 1, sum;
	for (size_t i = 0; i < n; i++) digits &= s[i] >= '0' && s[i] <= '9';
	if (n == 0) return -1;
	sym[0] = digits ? 105 : 104;
	for (size_t i = 0; i < n; i += digits ? 2 : 1) {
		unsigned char c = (unsigned char) s[i];
		if (digits) sym[k++] = (c - '0') * 10 + s[i + 1] - '0';
		else if (c < 32 || c > 127) return -1;
		else sym[k++] = c - 32;
	}
	sum = sym[0];
	for (int i = 1; i < k; i++) sum += sym[i] * i;
	sym[k++] = sum % 103;
	sym[k++] = 106;
	return k;
}

/* The Code 128 barcode of data, its narrowest bar `narrow` dots wide and its bars full height, in a
 * white width x height 1-bit BMP (width <= 0: the barcode's own width), placed by alignment (0 left,
 * 1 centre, 2 right); NULL when the text can't be encoded or the barcode doesn't fit. */
static unsigned char *barcode(JNIEnv *env, jstring data, int narrow, int width, int height, int alignment, size_t *size)
{
	if (!data) return NULL;
	const char *s = (*env)->GetStringUTFChars(env, data, NULL);
	int *sym = s ? malloc((strlen(s) + 4) * sizeof(int)) : NULL;
	int k = sym ? c128(s, sym) : -1;
	unsigned char *bmp = NULL;
	long long bw = (11LL * k + 2) * narrow;
	Image img;
	if (width <= 0) width = (int) bw;
	if (k > 0 && narrow > 0 && height > 0 && bw <= width && blank(&img, width, height)) {
		int x = alignment == 1 ? (width - (int) bw) / 2 : alignment == 2 ? width - (int) bw : 0;
		for (int i = 0; i < k; i++)
			for (const char *p = C128[sym[i]]; *p; p++)
				for (int end = x + (*p - '0') * narrow, bar = (p - C128[sym[i]]) % 2 == 0; x < end; x++)
					for (int y = 0; bar && y < height; y++) img.px[(size_t) y * width + x] = 0;
		bmp = encode(&img, 1, size);
		free(img.px);
	}
	free(sym);
	if (s) (*env)->ReleaseStringUTFChars(env, data, s);
	return bmp;
}

/* barcodePrintMode: the narrowest bar's width in dots. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_utils_IODCode_create1DCodeWithExpectedWHFile(JNIEnv *env, jobject self, jstring data, jint barcodePrintMode, jint width, jint height, jint alignment, jstring filePath)
{
	size_t n;
	int r = -1;
	unsigned char *bmp = filePath ? barcode(env, data, barcodePrintMode, width, height, alignment, &n) : NULL;
	const char *path = bmp ? (*env)->GetStringUTFChars(env, filePath, NULL) : NULL;
	FILE *f = path ? fopen(path, "wb") : NULL;
	if (f) {
		r = fwrite(bmp, 1, n, f) == n ? 0 : -1;
		if (fclose(f) != 0) r = -1;
	}
	if (path) (*env)->ReleaseStringUTFChars(env, filePath, path);
	free(bmp);
	return r;
}

/* The modem: one device "MODEM", a loopback line. Codes as device.Modem names them. */
enum { ERROR_FAIL = 1, STATE_NOCARRIER = 51, ERROR_NOTSUPPORT = 78, ERROR_HANGUP = 79, ERROR_PHONEINUSE = 80, ERROR_ERRPARAM = 139 };

static struct {
	int handle;          /* the open handle, 0 while closed */
	int ready;           /* initDial or initSdlc ran */
	int connected;       /* dialled and not yet hung up */
	char number[64];     /* what was dialled */
	unsigned char line[4096];
	int len;             /* bytes written and not yet read */
} modem;

#define CHECK(h) if ((h) <= 0 || (h) != modem.handle) return -1

static void hangUp(void)
{
	modem.connected = 0;
	modem.len = 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_00024DeviceHandle_openDevice(JNIEnv *env, jclass cls, jstring name)
{
	const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	int ok = s && strcmp(s, "MODEM") == 0 && modem.handle == 0;
	if (s) (*env)->ReleaseStringUTFChars(env, name, s);
	if (!ok) return -1;
	memset(&modem, 0, sizeof modem);
	return modem.handle = 1;
}

JNIEXPORT void JNICALL Java_com_landicorp_android_eptapi_device_IModem_00024DeviceHandle_closeDevice(JNIEnv *env, jclass cls, jint h)
{
	if (h > 0 && h == modem.handle) memset(&modem, 0, sizeof modem);
}

/* baudRate a BPS_* index (0 to 11), par 'N', 'E' or 'O', dbs 7 or 8. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_initDial(JNIEnv *env, jobject self, jint h, jint baudRate, jint par, jint dbs)
{
	CHECK(h);
	if (baudRate < 0 || baudRate > 11 || (par != 'N' && par != 'E' && par != 'O') || (dbs != 7 && dbs != 8)) return ERROR_ERRPARAM;
	modem.ready = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_initSdlc(JNIEnv *env, jobject self, jint h, jint baudRate, jint sdlcad, jint sst)
{
	CHECK(h);
	if (baudRate < 0 || baudRate > 11) return ERROR_ERRPARAM;
	modem.ready = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_dial(JNIEnv *env, jobject self, jint h, jstring dialparm)
{
	CHECK(h);
	if (!modem.ready) return ERROR_FAIL;
	if (modem.connected) return ERROR_PHONEINUSE;
	jsize n = dialparm ? (*env)->GetStringUTFLength(env, dialparm) : 0;
	if (n <= 0 || n >= (jsize) sizeof modem.number) return ERROR_ERRPARAM;
	(*env)->GetStringUTFRegion(env, dialparm, 0, (*env)->GetStringLength(env, dialparm), modem.number);
	modem.number[n] = 0;
	modem.connected = 1;
	return 0;
}

/* STATE_OK (0) with the dialled number in infobuf while connected, else STATE_NOCARRIER. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_getLineStatus(JNIEnv *env, jobject self, jint h, jobject infobuf)
{
	CHECK(h);
	if (!modem.connected) return STATE_NOCARRIER;
	return put(env, infobuf, (const unsigned char *) modem.number, strlen(modem.number));
}

/* No call ever comes in on a loopback line. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_ringDetect(JNIEnv *env, jobject self, jint h)
{
	CHECK(h);
	return ERROR_FAIL;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_answer(JNIEnv *env, jobject self, jint h, jint nDBS, jobject infobuf)
{
	CHECK(h);
	return ERROR_FAIL;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_dialOff(JNIEnv *env, jobject self, jint h)
{
	CHECK(h);
	hangUp();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_clearInputBuffer(JNIEnv *env, jobject self, jint h)
{
	CHECK(h);
	modem.len = 0;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_isInputBufferEmpty(JNIEnv *env, jobject self, jint h)
{
	return h <= 0 || h != modem.handle || modem.len == 0;
}

/* CMD_RESET_MODEM (1) hangs up and forgets the set-up; the other commands are taken and do nothing here. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_ioctl(JNIEnv *env, jobject self, jint h, jint op, jstring param)
{
	CHECK(h);
	if (op < 1 || (op > 6 && op != 17)) return ERROR_NOTSUPPORT;
	if (op == 1) {
		hangUp();
		modem.ready = 0;
	}
	return 0;
}

/* What is written comes back on the line, as far as the line's buffer holds it. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_write(JNIEnv *env, jobject self, jint h, jint timeout, jbyteArray buffer)
{
	CHECK(h);
	if (!modem.connected) return -ERROR_HANGUP;
	if (!buffer) return -ERROR_ERRPARAM;
	jsize n = (*env)->GetArrayLength(env, buffer);
	if (n > (jsize) sizeof modem.line - modem.len) n = (jsize) sizeof modem.line - modem.len;
	(*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) modem.line + modem.len);
	modem.len += n;
	return n;
}

/* At most length bytes of what came back, into buffer at offset; 0 when nothing waits (the timeout is not waited). */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_read(JNIEnv *env, jobject self, jint h, jint timeout, jbyteArray buffer, jint offset, jint length)
{
	CHECK(h);
	if (!modem.connected) return -ERROR_HANGUP;
	if (!buffer || offset < 0 || length < 0 || offset > (*env)->GetArrayLength(env, buffer) - length) return -ERROR_ERRPARAM;
	int n = length < modem.len ? length : modem.len;
	(*env)->SetByteArrayRegion(env, buffer, offset, n, (const jbyte *) modem.line);
	memmove(modem.line, modem.line + n, modem.len - n);
	modem.len -= n;
	return n;
}

/* The Java system property key, which the run sets; NULL when unset. */
static jstring property(JNIEnv *env, const char *key)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
}

JNIEXPORT jstring JNICALL Java_com_landicorp_android_eptapi_utils_SystemInfomation_getSystemVersion(JNIEnv *env, jclass cls)
{
	return property(env, "terminal.systemVersion");
}

/* The module bits (EM_CID_*) from terminal.config, decimal or 0x hex; -1 when unset or not a number. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_utils_SystemInfomation_getConfig(JNIEnv *env, jclass cls, jobject config)
{
	jstring value = property(env, "terminal.config");
	if (!value || !config) return -1;
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	char *end;
	unsigned long bits = strtoul(s, &end, 0);
	int ok = *s && !*end;
	(*env)->ReleaseStringUTFChars(env, value, s);
	if (!ok) return -1;
	jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), "setData", "(I)V");
	(*env)->CallVoidMethod(env, config, set, (jint) bits);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_landicorp_android_eptapi_utils_SystemInfomation_getSerialNo(JNIEnv *env, jclass cls)
{
	return property(env, "terminal.serialNo");
}

JNIEXPORT jstring JNICALL Java_com_landicorp_android_eptapi_utils_SystemInfomation_getSpecialPsamID(JNIEnv *env, jclass cls)
{
	return property(env, "terminal.specialPsamId");
}

JNIEXPORT jstring JNICALL Java_com_landicorp_android_eptapi_utils_SystemInfomation_getSpecialSn(JNIEnv *env, jclass cls)
{
	return property(env, "terminal.specialSn");
}
