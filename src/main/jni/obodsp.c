/*
 * obodsp - DSP functions of OboPlayer: fast play, partial mono, enhancer, sleep-timer fade and
 * the overlap buffer that mixes the end of a track into the start of the next one.
 * Samples are interleaved 16-bit; all counts are samples, not bytes. One player at a time, so
 * the state is kept here.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAXCH 8
#define MAXBANDS 4

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static short clip16(double v)
{
    if (v > 32767.0) return 32767;
    if (v < -32768.0) return -32768;
    return (short) lrint(v);
}

/* one-pole low pass coefficient for a corner frequency */
static double lpCoef(int samplerate, double freq)
{
    if (freq <= 0 || samplerate <= 0) return 0;
    return 1.0 - exp(-2.0 * M_PI * freq / samplerate);
}

/*=== fast play ===============================================================================*/
#define FP_BLOCK 1024   /* samples, even, so it stays frame aligned for mono and stereo */
#define FP_FADE 128
static long fpCredit = 0;
static short fpTail[FP_FADE];   /* start of the last dropped block: what followed the kept audio */
static int fpDropped = 0;

JNIEXPORT jint JNICALL Java_com_obtedex_onebyone_OboPlayer_dspFastPlay(JNIEnv *env, jobject obj,
        jbyteArray buf, jint samples, jint fastPlay)
{
    /* 1.3x, 1.6x, 2.0x: of every speed/10 blocks, 10 are kept */
    static const int speed10[] = {10, 13, 16, 20};
    if (fastPlay < 1 || fastPlay > 3 || samples <= 0) return samples;
    short *s = (short *) (*env)->GetByteArrayElements(env, buf, NULL);
    int out = 0;
    for (int in = 0; in < samples; in += FP_BLOCK) {
        int len = samples - in < FP_BLOCK ? samples - in : FP_BLOCK;
        fpCredit += len * 10L;
        if (fpCredit >= len * (long) speed10[fastPlay]) {
            fpCredit -= len * (long) speed10[fastPlay];
            memmove(s + out, s + in, len * sizeof(short));
            if (fpDropped) {
                /* crossfade from the dropped audio into the kept block */
                int n = len < FP_FADE ? len : FP_FADE;
                for (int i = 0; i < n; i++)
                    s[out + i] = (short) ((fpTail[i] * (n - i) + s[out + i] * i) / n);
                fpDropped = 0;
            }
            out += len;
        } else if (!fpDropped) {
            int n = len < FP_FADE ? len : FP_FADE;
            memcpy(fpTail, s + in, n * sizeof(short));
            if (n < FP_FADE) memset(fpTail + n, 0, (FP_FADE - n) * sizeof(short));
            fpDropped = 1;
        }
    }
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) s, 0);
    return out;
}

/*=== partial mono ============================================================================*/
JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_dspMonoMix(JNIEnv *env, jobject obj,
        jbyteArray buf, jint samples)
{
    short *s = (short *) (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i + 1 < samples; i += 2) {
        int l = s[i], r = s[i + 1];
        s[i] = (short) ((3 * l + r) / 4);
        s[i + 1] = (short) ((3 * r + l) / 4);
    }
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) s, 0);
}

/*=== sleep-timer fade ========================================================================*/
JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_dspTimerFade(JNIEnv *env, jobject obj,
        jbyteArray buf, jint samples, jint fadeValue)
{
    short *s = (short *) (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i < samples; i++) s[i] = (short) (s[i] * fadeValue / 10000);
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) s, 0);
}

/*=== enhancer ================================================================================*/
static struct {
    int type;                       /* 0 none, 1 short preset, 2 long preset */
    int channels;
    double inGain, outGain;         /* linear factors */
    double width;                   /* side signal factor, stereo only */
    double treble, bass;            /* added amounts of the high and low parts */
    double cTreble, cBass;
    double threshold, ceiling;      /* limiter, in sample values */
    int bands;
    double cSplit[MAXBANDS - 1];
    double bandGain[MAXBANDS];
    double bandUp[MAXBANDS], bandDown[MAXBANDS], bandThreshold[MAXBANDS];
    double cEnv;
    double lp[MAXCH][MAXBANDS];     /* filter states */
    double env[MAXCH][MAXBANDS];    /* band level followers */
} enh;

static void enhReset(int samplerate, int channels)
{
    memset(&enh, 0, sizeof(enh));
    enh.channels = channels < 1 ? 1 : (channels > MAXCH ? MAXCH : channels);
    enh.inGain = enh.outGain = enh.width = 1.0;
    enh.threshold = enh.ceiling = 32767.0;
    enh.cTreble = lpCoef(samplerate, 3000);
    enh.cBass = lpCoef(samplerate, 150);
}

/* reads the number after a tag, e.g. "th240" gives 240 */
static int tagValue(const char *s, const char *tag, int def)
{
    const char *p = strstr(s, tag);
    return p ? atoi(p + strlen(tag)) : def;
}

JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_dspInitEnh1(JNIEnv *env, jobject obj,
        jint samplerate, jint channels, jint gain, jint width, jint high, jint low, jint level, jint q)
{
    pthread_mutex_lock(&lock);
    enhReset(samplerate, channels);
    enh.type = 1;
    enh.inGain = pow(10.0, gain / 200.0);          /* gain in tenths of dB */
    enh.width = width / 50.0;
    enh.treble = high / 100.0;
    enh.bass = low / 100.0;
    enh.outGain = 1.0 + level / 100.0;
    enh.threshold = 32767.0 * (0.5 + q / 200.0);   /* q 100 leaves the limiter open */
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_dspInitEnh2(JNIEnv *env, jobject obj,
        jint samplerate, jint channels, jstring filter1, jstring filter2, jstring gain)
{
    const char *f1 = (*env)->GetStringUTFChars(env, filter1, NULL);
    const char *f2 = (*env)->GetStringUTFChars(env, filter2, NULL);
    const char *g = (*env)->GetStringUTFChars(env, gain, NULL);
    pthread_mutex_lock(&lock);
    enhReset(samplerate, channels);
    enh.type = 2;
    /* band split frequencies: "f00300f03000f00000", 0 ends the list */
    enh.bands = 1;
    for (const char *p = strchr(f1, 'f'); p && enh.bands < MAXBANDS; p = strchr(p + 1, 'f')) {
        int freq = atoi(p + 1);
        if (freq <= 0) break;
        enh.cSplit[enh.bands - 1] = lpCoef(samplerate, freq);
        enh.bands++;
    }
    /* per band "m050u000d100t100": level (50 unchanged), upward gain for quiet parts below the
       threshold t (percent of full scale), and the share d of what rises above it */
    const char *p = f2;
    for (int b = 0; b < MAXBANDS; b++) {
        p = strchr(p, 'm');
        enh.bandGain[b] = p ? atoi(p + 1) / 50.0 : 1.0;
        enh.bandUp[b] = p ? tagValue(p, "u", 0) / 100.0 : 0;
        enh.bandDown[b] = p ? tagValue(p, "d", 100) / 100.0 : 1.0;
        enh.bandThreshold[b] = p ? 32767.0 * tagValue(p, "t", 100) / 100.0 : 32767.0;
        if (p) p++;
    }
    enh.cEnv = lpCoef(samplerate, 10);
    /* limiter: threshold and ceiling in 1/300 of full scale */
    enh.threshold = 32767.0 * tagValue(g, "th", 300) / 300.0;
    enh.ceiling = 32767.0 * tagValue(g, "ce", 300) / 300.0;
    if (enh.ceiling > 32767.0) enh.ceiling = 32767.0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, filter1, f1);
    (*env)->ReleaseStringUTFChars(env, filter2, f2);
    (*env)->ReleaseStringUTFChars(env, gain, g);
}

/* band dynamics: quiet parts come up by bandUp, what exceeds the threshold is scaled by bandDown */
static double bandDynamics(int c, int b, double v)
{
    double *env = &enh.env[c][b], t = enh.bandThreshold[b];
    *env += enh.cEnv * (fabs(v) - *env);
    double g = 1.0;
    if (*env > t && *env > 0) g = (t + (*env - t) * enh.bandDown[b]) / *env;
    else if (t > 0) g = 1.0 + enh.bandUp[b] * (1.0 - *env / t);
    return v * g * enh.bandGain[b];
}

static double limit(double v)
{
    double a = fabs(v);
    if (a > enh.threshold) a = enh.threshold + (a - enh.threshold) / 4.0;
    if (a > enh.ceiling) a = enh.ceiling;
    return v < 0 ? -a : a;
}

JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_dspEnhance(JNIEnv *env, jobject obj,
        jbyteArray buf, jint samples)
{
    short *s = (short *) (*env)->GetByteArrayElements(env, buf, NULL);
    pthread_mutex_lock(&lock);
    int ch = enh.channels;
    for (int i = 0; enh.type && i + ch <= samples; i += ch) {
        double x[MAXCH];
        for (int c = 0; c < ch; c++) {
            double v = s[i + c] * enh.inGain;
            double *lp = enh.lp[c];
            if (enh.type == 1) {
                lp[0] += enh.cTreble * (v - lp[0]);
                lp[1] += enh.cBass * (v - lp[1]);
                v += enh.treble * (v - lp[0]) + enh.bass * lp[1];
            } else {
                /* bands between the split frequencies; their sum is the input */
                double below = 0, out = 0;
                for (int b = 0; b < enh.bands - 1; b++) {
                    lp[b] += enh.cSplit[b] * (v - lp[b]);
                    out += bandDynamics(c, b, lp[b] - below);
                    below = lp[b];
                }
                v = out + bandDynamics(c, enh.bands - 1, v - below);
            }
            x[c] = v;
        }
        if (ch == 2) {
            double mid = (x[0] + x[1]) / 2, side = (x[0] - x[1]) / 2 * enh.width;
            x[0] = mid + side;
            x[1] = mid - side;
        }
        for (int c = 0; c < ch; c++) s[i + c] = clip16(limit(x[c] * enh.outGain));
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) s, 0);
}

/*=== overlap =================================================================================*/
#define OV_MARKS 512
static struct {
    short *buf;
    long size;                  /* capacity in samples */
    long rd, wr, mx;            /* absolute read, write and mix positions */
    long xfStart, xfLen;        /* crossfade of the previous track's tail */
    int mixing;
    int samplerate, channels;
    long xfMax;
    /* track times of the queued audio: from sample start on, position pos of a track of len ms */
    long markStart[OV_MARKS];
    int markPos[OV_MARKS], markLen[OV_MARKS];
    int marks;
} ov;

/* forgets the first m track-time marks */
static void dropMarks(int m)
{
    memmove(ov.markStart, ov.markStart + m, (ov.marks - m) * sizeof(long));
    memmove(ov.markPos, ov.markPos + m, (ov.marks - m) * sizeof(int));
    memmove(ov.markLen, ov.markLen + m, (ov.marks - m) * sizeof(int));
    ov.marks -= m;
}

/* fades the queued audio from sample from on to silence over len samples */
static void fadeQueue(long from, long len)
{
    for (long i = 0; i < len; i++) {
        short *d = &ov.buf[(from + i) % ov.size];
        *d = (short) (*d * (double) (len - i) / len);
    }
}

JNIEXPORT jint JNICALL Java_com_obtedex_onebyone_OboPlayer_overlapInitExit(JNIEnv *env, jobject obj,
        jint op, jint samplerate, jint channels, jint ovParam, jint algoType)
{
    pthread_mutex_lock(&lock);
    free(ov.buf);
    memset(&ov, 0, sizeof(ov));
    if (op == 1 && samplerate > 0 && channels > 0) {
        /* a queue of ovParam seconds; the crossfade is algoType percent of it */
        ov.samplerate = samplerate;
        ov.channels = channels;
        ov.size = (long) samplerate * channels * ovParam;
        ov.xfMax = (long) samplerate * ovParam * algoType / 100 * channels;
        ov.buf = calloc(ov.size > 0 ? ov.size : 1, sizeof(short));
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obtedex_onebyone_OboPlayer_overlapCanAdd(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    long free = ov.size - (ov.wr - ov.rd) + (ov.mixing ? ov.wr - ov.mx : 0);
    pthread_mutex_unlock(&lock);
    return (jint) free;
}

JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_overlapAddAudio(JNIEnv *env, jobject obj,
        jbyteArray buf, jint samples, jint posMS, jint lengthMS)
{
    short *s = (short *) (*env)->GetByteArrayElements(env, buf, NULL);
    pthread_mutex_lock(&lock);
    if (ov.buf) {
        long at = ov.mixing ? ov.mx : ov.wr;
        if (ov.marks == OV_MARKS) dropMarks(1);
        ov.markStart[ov.marks] = at;
        ov.markPos[ov.marks] = posMS;
        ov.markLen[ov.marks++] = lengthMS;
        for (int i = 0; i < samples; i++) {
            if (ov.mixing && ov.mx < ov.wr) {
                /* the tail was faded out in overlapNextTrack: fade the new track in over it */
                double w = (double) (ov.mx - ov.xfStart) / ov.xfLen;
                short *d = &ov.buf[ov.mx % ov.size];
                *d = clip16(*d + s[i] * w);
                ov.mx++;
            } else if (ov.wr - ov.rd < ov.size) {
                ov.buf[ov.wr % ov.size] = s[i];
                ov.mx = ++ov.wr;
            }
        }
        if (ov.mx >= ov.wr) ov.mixing = 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_overlapNextTrack(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    long len = ov.wr - ov.rd < ov.xfMax ? ov.wr - ov.rd : ov.xfMax;
    if (ov.buf && ov.channels > 0) len -= len % ov.channels;
    if (ov.buf && len > 0) {
        ov.xfLen = len;
        ov.xfStart = ov.mx = ov.wr - len;
        ov.mixing = 1;
        fadeQueue(ov.xfStart, len);
        /* times of the tail give way to the next track's */
        while (ov.marks > 0 && ov.markStart[ov.marks - 1] >= ov.xfStart) ov.marks--;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_obtedex_onebyone_OboPlayer_overlapGetAudio(JNIEnv *env, jobject obj,
        jbyteArray out, jint max, jintArray times)
{
    pthread_mutex_lock(&lock);
    long n = ov.wr - ov.rd;
    /* while the next track is mixed in, only what is already mixed goes out */
    if (ov.mixing && ov.mx > ov.rd) n = ov.mx - ov.rd;
    if (n > max) n = max;
    if (ov.buf && n > 0) {
        short *s = (short *) (*env)->GetByteArrayElements(env, out, NULL);
        for (long i = 0; i < n; i++) s[i] = ov.buf[(ov.rd + i) % ov.size];
        (*env)->ReleaseByteArrayElements(env, out, (jbyte *) s, 0);
        int m = 0;
        while (m + 1 < ov.marks && ov.markStart[m + 1] <= ov.rd) m++;
        if (m > 0) dropMarks(m);
        if (ov.marks > 0) {
            jint t[2];
            t[0] = ov.markPos[0] + (jint) ((ov.rd - ov.markStart[0]) / ov.channels * 1000 / ov.samplerate);
            t[1] = ov.markLen[0];
            (*env)->SetIntArrayRegion(env, times, 0, 2, t);
        }
        ov.rd += n;
    } else {
        n = 0;
    }
    pthread_mutex_unlock(&lock);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_com_obtedex_onebyone_OboPlayer_overlapFadeOut(JNIEnv *env, jobject obj,
        jint fadeTimeMS)
{
    pthread_mutex_lock(&lock);
    if (ov.buf) {
        long len = (long) ov.samplerate * ov.channels * fadeTimeMS / 1000;
        if (len > ov.wr - ov.rd) len = ov.wr - ov.rd;
        fadeQueue(ov.rd, len);
        ov.wr = ov.mx = ov.rd + len;
        ov.mixing = 0;
    }
    pthread_mutex_unlock(&lock);
}
