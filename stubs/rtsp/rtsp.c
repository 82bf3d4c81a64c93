/*
 * Stand-in for the native library "rtsp" (librtsp.so) behind
 * com.ixsaza.leicaair.live.cameraserver.rtspcamera.RtspPlayer: its four native methods
 * Create(url), Start(handle), Stop(handle) and Destroy(handle). The RTSP work is handed to
 * FFmpeg's libavformat; each packet of the stream's JPEG-coded video (RTP/JPEG, which
 * libavformat hands back as whole JPEG images) goes to RtspPlayer.frameReady(byte[]).
 * Start blocks while the stream runs; Stop, from another thread, ends it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavformat/avformat.h>

typedef struct {
    char *url;
    volatile int stop;      /* set by Stop or Destroy; read by libavformat's interrupt callback */
    volatile int running;   /* true while Start is inside its loop */
} Player;

static int interrupted(void *opaque) { return ((Player *) opaque)->stop; }

JNIEXPORT jlong JNICALL
Java_com_ixsaza_leicaair_live_cameraserver_rtspcamera_RtspPlayer_Create(JNIEnv *env, jobject self, jstring url) {
    Player *p = calloc(1, sizeof(Player));
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    p->url = strdup(s);
    (*env)->ReleaseStringUTFChars(env, url, s);
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_com_ixsaza_leicaair_live_cameraserver_rtspcamera_RtspPlayer_Start(JNIEnv *env, jobject self, jlong handle) {
    Player *p = (Player *) (intptr_t) handle;
    jmethodID frameReady = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "frameReady", "([B)V");
    AVFormatContext *fmt = avformat_alloc_context();
    AVDictionary *opts = NULL;
    AVPacket *pkt = av_packet_alloc();
    int video = -1;
    p->running = 1;
    fmt->interrupt_callback.callback = interrupted;
    fmt->interrupt_callback.opaque = p;
    av_dict_set(&opts, "rtsp_transport", "tcp", 0);
    av_dict_set(&opts, "timeout", "5000000", 0);   /* microseconds without data before the loop ends */
    if (avformat_open_input(&fmt, p->url, NULL, &opts) == 0) {
        for (unsigned i = 0; i < fmt->nb_streams; i++)
            if (fmt->streams[i]->codecpar->codec_id == AV_CODEC_ID_MJPEG)
                video = i;
        if (video < 0)
            av_log(NULL, AV_LOG_ERROR, "rtsp: %s has no JPEG video stream\n", p->url);
        while (video >= 0 && !p->stop && av_read_frame(fmt, pkt) >= 0) {
            if (pkt->stream_index == video && pkt->size > 0) {
                jbyteArray frame = (*env)->NewByteArray(env, pkt->size);
                (*env)->SetByteArrayRegion(env, frame, 0, pkt->size, (const jbyte *) pkt->data);
                (*env)->CallVoidMethod(env, self, frameReady, frame);
                (*env)->DeleteLocalRef(env, frame);
                if ((*env)->ExceptionCheck(env))
                    (*env)->ExceptionDescribe(env);   /* printed and cleared; the stream goes on */
            }
            av_packet_unref(pkt);
        }
        avformat_close_input(&fmt);
    } else {
        avformat_free_context(fmt);
    }
    av_dict_free(&opts);
    av_packet_free(&pkt);
    p->running = 0;
}

JNIEXPORT void JNICALL
Java_com_ixsaza_leicaair_live_cameraserver_rtspcamera_RtspPlayer_Stop(JNIEnv *env, jobject self, jlong handle) {
    ((Player *) (intptr_t) handle)->stop = 1;
}

JNIEXPORT void JNICALL
Java_com_ixsaza_leicaair_live_cameraserver_rtspcamera_RtspPlayer_Destroy(JNIEnv *env, jobject self, jlong handle) {
    Player *p = (Player *) (intptr_t) handle;
    p->stop = 1;
    while (p->running)   /* a Start still inside libavformat leaves at its next interrupt check */
        usleep(1000);
    free(p->url);
    free(p);
}
