#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavfilter/avfilter.h>
#include <libavutil/bprint.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>

#define J(T, F) JNIEXPORT T JNICALL Java_com_dalberio_tmpffmpeglibrary_TmpFfmpeg_##F
#define P JNIEnv *env, jclass cl
#define B(o) (uint8_t *)(*env)->GetDirectBufferAddress(env, o)

typedef struct { int on, flip, n; AVCodecContext *c; AVFrame **f; AVFormatContext *fmt; } U;
static U u[64];

J(jint, getHello)(P) { return avcodec_version(); }

#define L(F, T, E, S) J(jstring, F)(P) { AVBPrint b; av_bprint_init(&b, 0, -1); void *o = 0; T x; \
    while ((x = E)) { av_bprintf(&b, "%s\n", S); } jstring r = (*env)->NewStringUTF(env, b.str); \
    av_bprint_finalize(&b, 0); return r; }
L(urlProtocolInfo, const char *, avio_enum_protocols(&o, 0), x)
L(avFormatInfo, const AVInputFormat *, av_demuxer_iterate(&o), x->name)
L(avCodecInfo, const AVCodec *, av_codec_iterate(&o), x->name)
L(avFilterInfo, const AVFilter *, av_filter_iterate(&o), x->name)

static void clear(U *x) {
    for (int i = 0; i < x->n; i++) av_frame_free(&x->f[i]);
    av_freep(&x->f);
    x->n = 0;
}

static int take(void) {
    for (int i = 0; i < 64; i++) if (!u[i].on) { u[i].on = 1; return i; }
    return -1;
}

static void release(int i) {
    clear(u + i);
    avcodec_free_context(&u[i].c);
    avformat_close_input(&u[i].fmt);
    u[i].on = 0;
}

J(jint, newQdcUnitIndex)(P, jboolean h265) { return take(); }

J(void, freeQdcUnitIndex)(P, jint i, jboolean h265) { release(i); }

J(jstring, doTest)(P, jint i, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, path, 0);
    avformat_close_input(&u[i].fmt);
    int e = avformat_open_input(&u[i].fmt, s, 0, 0);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return (*env)->NewStringUTF(env, e ? av_err2str(e) : u[i].fmt->iformat->name);
}

J(jint, qdc_1init)(P) { return avformat_network_init(); }

J(jint, qdc_1exit)(P) { for (int i = 0; i < 64; i++) release(i); return 0; }

static int openUnit(AVCodecContext *c, int flip) {
    int i = avcodec_open2(c, 0, 0) ? -1 : take();
    if (i < 0) avcodec_free_context(&c); else u[i].c = c, u[i].flip = flip;
    return i;
}

J(jint, encV_1init)(P, jint begin, jint w, jint h, jint rate, jboolean h265) {
    AVCodecContext *c = avcodec_alloc_context3(avcodec_find_encoder_by_name(h265 ? "libx265" : "libx264"));
    c->width = w;
    c->height = h;
    c->time_base = (AVRational){1, rate};
    c->pix_fmt = AV_PIX_FMT_YUV420P;
    c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    av_opt_set(c->priv_data, "tune", "zerolatency", 0);
    return openUnit(c, 0);
}

J(jint, encV_1getSpsPps)(P, jint i, jobject out, jintArray len, jboolean h265) {
    AVCodecContext *c = u[i].c;
    memcpy(B(out), c->extradata, c->extradata_size);
    (*env)->SetIntArrayRegion(env, len, 0, 1, &c->extradata_size);
    return c->extradata_size;
}

J(jint, encV_1data)(P, jint i, jobject out, jint size, jobject yuv, jint len, jboolean h265) {
    AVCodecContext *c = u[i].c;
    AVFrame *f = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    av_image_fill_arrays(f->data, f->linesize, B(yuv), c->pix_fmt, c->width, c->height, 1);
    f->width = c->width;
    f->height = c->height;
    f->format = c->pix_fmt;
    avcodec_send_frame(c, f);
    int n = 0;
    while (n >= 0 && !avcodec_receive_packet(c, pkt))
        n = n + pkt->size > size ? -1 : (memcpy(B(out) + n, pkt->data, pkt->size), n + pkt->size);
    av_packet_free(&pkt);
    av_frame_free(&f);
    return n;
}

J(jint, decV_1init)(P, jint begin, jint type, jint flip, jboolean h265) {
    AVCodecContext *c = avcodec_alloc_context3(avcodec_find_decoder(h265 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264));
    c->flags |= AV_CODEC_FLAG_LOW_DELAY;
    return openUnit(c, flip);
}

static int copy(U *x, AVFrame *f, uint8_t *out, int size) {
    uint8_t *d[4] = {0};
    int l[4] = {0};
    for (int i = 0; i < 3; i++) {
        int h = i ? (f->height + 1) / 2 : f->height, s = x->flip ? -1 : 1;
        d[i] = f->data[i] + (s < 0) * (h - 1) * f->linesize[i];
        l[i] = s * f->linesize[i];
    }
    return av_image_copy_to_buffer(out, size, (const uint8_t **)d, l, f->format, f->width, f->height, 1);
}

J(jint, decV_1data)(P, jint i, jobject in, jint len, jint get, jobject out, jint max, jboolean h265) {
    U *x = u + i;
    AVPacket *pkt = av_packet_alloc();
    av_new_packet(pkt, len);
    memcpy(pkt->data, B(in), len);
    avcodec_send_packet(x->c, pkt);
    av_packet_free(&pkt);
    AVFrame *f = av_frame_alloc();
    int n = 0;
    if (!avcodec_receive_frame(x->c, f)) {
        if (get) n = copy(x, f, B(out), max);
        else {
            x->f = av_realloc_array(x->f, x->n + 1, sizeof *x->f);
            x->f[x->n++] = f;
            f = 0;
        }
    }
    av_frame_free(&f);
    return get ? n : x->n;
}

J(jint, dec_1getOutputByIndex)(P, jint i, jint k, jobject out, jint one, jboolean h265) {
    U *x = u + i;
    return k < 0 || k >= x->n ? -1 : copy(x, x->f[k], B(out), (*env)->GetDirectBufferCapacity(env, out));
}

#define Z(F, E) J(jint, F)(P, jint i, jboolean h265) { E; return 0; }
Z(encV_1exit, release(i))
Z(decV_1exit, release(i))
Z(dec_1clearOutputs, clear(u + i))
