/*
 * Stand-in for the audio device behind org.welrano.decklight.audio.device.RtAudio (library
 * "Pyrotechnix"). It does a device's work with files instead of a sound card:
 *  - recordBuffer reads interleaved 32-bit floats from the file named by PYROTECHNIX_RECORD,
 *    starting again at its beginning when it ends (silence when the variable is unset);
 *  - playBuffer appends the interleaved 32-bit floats it gets to the file named by PYROTECHNIX_PLAY
 *    (they are dropped when the variable is unset);
 *  - both block so that the stream keeps real time at the rate given to setup, with up to
 *    nbBuffers x nbFrames frames of lead, as a sound card does.
 * Each setup reopens the files; terminate closes them.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <jni.h>
#include "org_welrano_decklight_audio_device_RtAudio.h"

#define RES_OK org_welrano_decklight_audio_device_RtAudio_RES_OK
#define RES_IOERROR org_welrano_decklight_audio_device_RtAudio_RES_IOERROR
#define RES_BADARG org_welrano_decklight_audio_device_RtAudio_RES_BADARG

static FILE *recFile, *playFile;
static int recChans, playChans, rate;
static double lead;      /* seconds the device buffers hold */
static double recTime;   /* device time up to which samples have been recorded */
static double playEnd;   /* device time at which the samples played so far are all out */
static float *buf;
static size_t bufLen;

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void waitUntil(double t) {
	struct timespec ts;
	ts.tv_sec = (time_t) t;
	ts.tv_nsec = (long) ((t - ts.tv_sec) * 1e9);
	while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &ts, NULL) == EINTR) {
	}
}

static void closeFiles(void) {
	if (recFile) fclose(recFile);
	if (playFile) fclose(playFile);
	recFile = playFile = NULL;
	recChans = playChans = 0;
}

/* Checks a transfer and returns a buffer for count samples, or NULL for invalid arguments. */
static float *buffer(JNIEnv *env, jfloatArray samples, jint offset, jint count, int chans) {
	if (chans == 0 || samples == NULL || offset < 0 || count < 0 || count % chans != 0
			|| offset > (*env)->GetArrayLength(env, samples) - count) {
		return NULL;
	}
	if ((size_t) count > bufLen || buf == NULL) {
		free(buf);
		bufLen = count > 0 ? count : 1;
		buf = malloc(bufLen * sizeof(float));
	}
	return buf;
}

static FILE *openNamed(const char *var, const char *mode, int *failed) {
	const char *name = getenv(var);
	FILE *f = NULL;
	if (name != NULL && *name != '\0') {
		f = fopen(name, mode);
		if (f == NULL) *failed = 1;
	}
	return f;
}

JNIEXPORT jint JNICALL Java_org_welrano_decklight_audio_device_RtAudio_setup(JNIEnv *env, jobject self,
		jint recordDeviceNum, jint nbRecordChans, jint playDeviceNum, jint nbPlayChans, jint rate_,
		jint nbFrames, jint nbBuffers) {
	int failed = 0;
	if (nbFrames <= 0 || rate_ <= 0 || nbRecordChans < 0 || nbPlayChans < 0
			|| nbRecordChans + nbPlayChans == 0 || recordDeviceNum < 0 || playDeviceNum < 0) {
		return RES_BADARG;
	}
	closeFiles();
	if (nbRecordChans > 0) recFile = openNamed("PYROTECHNIX_RECORD", "rb", &failed);
	if (nbPlayChans > 0) playFile = openNamed("PYROTECHNIX_PLAY", "ab", &failed);
	if (failed) {
		closeFiles();
		return RES_IOERROR;
	}
	recChans = nbRecordChans;
	playChans = nbPlayChans;
	rate = rate_;
	lead = (nbBuffers < 1 ? 1 : nbBuffers) * (double) nbFrames / rate;
	recTime = playEnd = now();
	return RES_OK;
}

JNIEXPORT void JNICALL Java_org_welrano_decklight_audio_device_RtAudio_terminate(JNIEnv *env, jobject self) {
	closeFiles();
	free(buf);
	buf = NULL;
	bufLen = 0;
}

JNIEXPORT jint JNICALL Java_org_welrano_decklight_audio_device_RtAudio_playBuffer(JNIEnv *env, jobject self,
		jfloatArray samples, jint offset, jint count) {
	float *b = buffer(env, samples, offset, count, playChans);
	double t = now();
	if (b == NULL) return RES_BADARG;
	if (playFile != NULL) {
		(*env)->GetFloatArrayRegion(env, samples, offset, count, b);
		if (fwrite(b, sizeof(float), count, playFile) != (size_t) count || fflush(playFile) != 0) {
			return RES_IOERROR;
		}
	}
	/* After an underrun the device has played silence: the new samples start now. */
	if (playEnd < t) playEnd = t;
	playEnd += (double) (count / playChans) / rate;
	/* Return once the device buffers hold no more than their lead. */
	waitUntil(playEnd - lead);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_org_welrano_decklight_audio_device_RtAudio_recordBuffer(JNIEnv *env, jobject self,
		jfloatArray samples, jint offset, jint count) {
	float *b = buffer(env, samples, offset, count, recChans);
	double t = now();
	size_t got = 0;
	int rewound = 0;
	if (b == NULL) return RES_BADARG;
	/* The device buffers hold at most their lead; a reader later than that lost the older input. */
	if (recTime < t - lead) recTime = t - lead;
	recTime += (double) (count / recChans) / rate;
	waitUntil(recTime);
	while (recFile != NULL && got < (size_t) count) {
		size_t n = fread(b + got, sizeof(float), count - got, recFile);
		got += n;
		if (n == 0) {
			if (ferror(recFile)) return RES_IOERROR;
			if (rewound) break; /* no whole sample in the file */
			rewind(recFile);
			rewound = 1;
		} else {
			rewound = 0;
		}
	}
	memset(b + got, 0, (count - got) * sizeof(float));
	(*env)->SetFloatArrayRegion(env, samples, offset, count, b);
	return RES_OK;
}
