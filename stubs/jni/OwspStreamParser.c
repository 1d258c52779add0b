/*
 * Stand-in for the native stream parser library "OwspStreamParser" (outside code that can't be
 * had): the native methods that com.stream.OwspStreamParser declares. Play connects to the DVR
 * named in Prepare and logs in with the wire format of com.Player.Source.OwspSourceDemux; a
 * receive thread keeps the state and queues the H.264 frames that GetOneFrame hands out.
 *
 * States, as the Java sources give them: 4 connecting, 5 logging in, 1 playing, 3 connect
 * failed, the login answer's negative codes, -11 connection lost, 2 stopped.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { LOGIN = 1, LOGIN_ANSWER = 2, VIDEO_FRAME = 3, PTZ = 4, HEADER = 6, MAX_FRAMES = 64 };
/* The login asks for the live stream at MEPlayerCore's default frame rate and quality. */
enum { STREAM_LIVE = 1, FRAME_RATE = 5, VIDEO_QUALITY = 1 };

typedef struct {
	unsigned char *data;
	int length;
} frame_t;

typedef struct {
	pthread_mutex_t lock;
	pthread_t thread;
	int running;
	int fd;
	volatile int status;
	char host[256], user[128], password[128];
	int port, channel;
	frame_t frames[MAX_FRAMES];
	int head, count;
} parser_t;

static parser_t *handle_of(jlong handle) { return (parser_t *) (intptr_t) handle; }

static void put16(unsigned char *p, int v) { p[0] = v >> 8; p[1] = v; }
static void put32(unsigned char *p, int v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static int get32(const unsigned char *p) { return (int) ((uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]); }

static int send_all(parser_t *parser, const unsigned char *data, int length) {
	int sent = 0;
	pthread_mutex_lock(&parser->lock);
	while (sent < length && parser->fd >= 0) {
		ssize_t n = send(parser->fd, data + sent, length - sent, MSG_NOSIGNAL);
		if (n <= 0)
			break;
		sent += n;
	}
	pthread_mutex_unlock(&parser->lock);
	return sent == length;
}

static int recv_all(int fd, unsigned char *data, int length) {
	int got = 0;
	while (got < length) {
		ssize_t n = recv(fd, data + got, length - got, 0);
		if (n <= 0)
			return 0;
		got += n;
	}
	return 1;
}

static int connect_to(const char *host, int port) {
	struct addrinfo hints = {0}, *found, *a;
	char service[16];
	int fd = -1;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &found) != 0)
		return -1;
	for (a = found; a && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(found);
	return fd;
}

static void send_login(parser_t *parser) {
	int u = strlen(parser->user), p = strlen(parser->password), n = 0;
	unsigned char packet[HEADER + 2 + sizeof parser->user + 2 + sizeof parser->password + 5];
	put16(packet, LOGIN);
	put32(packet + 2, 9 + u + p);
	n = HEADER;
	put16(packet + n, u);
	memcpy(packet + n + 2, parser->user, u);
	n += 2 + u;
	put16(packet + n, p);
	memcpy(packet + n + 2, parser->password, p);
	n += 2 + p;
	put16(packet + n, parser->channel);
	packet[n + 2] = STREAM_LIVE;
	packet[n + 3] = FRAME_RATE;
	packet[n + 4] = VIDEO_QUALITY;
	send_all(parser, packet, n + 5);
}

/* Keeps a frame's H.264 data; the oldest is dropped when MAX_FRAMES wait. */
static void queue_frame(parser_t *parser, const unsigned char *data, int length) {
	frame_t *slot;
	pthread_mutex_lock(&parser->lock);
	if (parser->count == MAX_FRAMES) {
		free(parser->frames[parser->head].data);
		parser->head = (parser->head + 1) % MAX_FRAMES;
		parser->count--;
	}
	slot = &parser->frames[(parser->head + parser->count) % MAX_FRAMES];
	slot->data = malloc(length);
	memcpy(slot->data, data, length);
	slot->length = length;
	parser->count++;
	pthread_mutex_unlock(&parser->lock);
}

static void *receive_thread(void *arg) {
	parser_t *parser = arg;
	unsigned char header[HEADER];
	int fd = connect_to(parser->host, parser->port);
	pthread_mutex_lock(&parser->lock);
	if (!parser->running && fd >= 0) {
		close(fd);
		fd = -1;
	}
	parser->fd = fd;
	pthread_mutex_unlock(&parser->lock);
	if (fd < 0) {
		if (parser->running)
			parser->status = 3;
		return NULL;
	}
	parser->status = 5;
	send_login(parser);
	while (recv_all(fd, header, HEADER)) {
		int type = header[0] << 8 | header[1], length = get32(header + 2);
		unsigned char *value = length > 0 ? malloc(length) : NULL;
		if (length < 0 || (length > 0 && !value) || !recv_all(fd, value, length)) {
			free(value);
			break;
		}
		if (type == LOGIN_ANSWER && length >= 4)
			parser->status = get32(value);
		else if (type == VIDEO_FRAME && length > 7)
			queue_frame(parser, value + 7, length - 7);
		free(value);
	}
	if (parser->running)
		parser->status = -11;
	return NULL;
}

static void stop(parser_t *parser) {
	int was_running;
	pthread_mutex_lock(&parser->lock);
	was_running = parser->running;
	parser->running = 0;
	if (parser->fd >= 0)
		shutdown(parser->fd, SHUT_RDWR);
	pthread_mutex_unlock(&parser->lock);
	if (was_running)
		pthread_join(parser->thread, NULL);
	if (parser->fd >= 0)
		close(parser->fd);
	parser->fd = -1;
	parser->status = 2;
}

JNIEXPORT jlong JNICALL Java_com_stream_OwspStreamParser_Initialize(JNIEnv *env, jclass cls) {
	parser_t *parser = calloc(1, sizeof *parser);
	pthread_mutex_init(&parser->lock, NULL);
	parser->fd = -1;
	parser->status = 4;
	return (jlong) (intptr_t) parser;
}

/*
 * Stops and drops the frames. The handle itself stays valid, as OwspSourceEx keeps it and its
 * receive thread may still ask it for a frame: such a call finds a stopped parser.
 */
JNIEXPORT void JNICALL Java_com_stream_OwspStreamParser_Destroy(JNIEnv *env, jclass cls, jlong handle) {
	parser_t *parser = handle_of(handle);
	stop(parser);
	pthread_mutex_lock(&parser->lock);
	for (; parser->count > 0; parser->count--) {
		free(parser->frames[parser->head].data);
		parser->head = (parser->head + 1) % MAX_FRAMES;
	}
	pthread_mutex_unlock(&parser->lock);
}

JNIEXPORT void JNICALL Java_com_stream_OwspStreamParser_Prepare(JNIEnv *env, jclass cls, jlong handle,
		jstring host, jint port, jstring user, jstring password, jint channel) {
	parser_t *parser = handle_of(handle);
	const char *text;
	text = (*env)->GetStringUTFChars(env, host, NULL);
	snprintf(parser->host, sizeof parser->host, "%s", text);
	(*env)->ReleaseStringUTFChars(env, host, text);
	text = (*env)->GetStringUTFChars(env, user, NULL);
	snprintf(parser->user, sizeof parser->user, "%s", text);
	(*env)->ReleaseStringUTFChars(env, user, text);
	text = (*env)->GetStringUTFChars(env, password, NULL);
	snprintf(parser->password, sizeof parser->password, "%s", text);
	(*env)->ReleaseStringUTFChars(env, password, text);
	parser->port = port;
	parser->channel = channel;
}

JNIEXPORT void JNICALL Java_com_stream_OwspStreamParser_Play(JNIEnv *env, jclass cls, jlong handle) {
	parser_t *parser = handle_of(handle);
	stop(parser);
	parser->status = 4;
	parser->running = 1;
	if (pthread_create(&parser->thread, NULL, receive_thread, parser) != 0) {
		parser->running = 0;
		parser->status = 3;
	}
}

JNIEXPORT void JNICALL Java_com_stream_OwspStreamParser_Stop(JNIEnv *env, jclass cls, jlong handle) {
	stop(handle_of(handle));
}

JNIEXPORT jint JNICALL Java_com_stream_OwspStreamParser_GetStatus(JNIEnv *env, jclass cls, jlong handle) {
	return handle_of(handle)->status;
}

JNIEXPORT void JNICALL Java_com_stream_OwspStreamParser_SetPtzCmd(JNIEnv *env, jclass cls, jlong handle,
		jint command, jint data, jint channel) {
	unsigned char packet[HEADER + 3];
	put16(packet, PTZ);
	put32(packet + 2, 3);
	put16(packet + HEADER, channel);
	packet[HEADER + 2] = command;
	send_all(handle_of(handle), packet, sizeof packet);
}

/* Copies the next frame into the heap buffer at its position; its length, or 0 when none waits. */
JNIEXPORT jint JNICALL Java_com_stream_OwspStreamParser_GetOneFrame(JNIEnv *env, jclass cls, jlong handle,
		jobject buffer) {
	parser_t *parser = handle_of(handle);
	jclass type = (*env)->GetObjectClass(env, buffer);
	jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, type, "array", "()[B"));
	jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "arrayOffset", "()I"))
			+ (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "position", "()I"));
	jint room = (*env)->GetArrayLength(env, array) - offset;
	frame_t frame = {NULL, 0};
	pthread_mutex_lock(&parser->lock);
	if (parser->count > 0) {
		frame = parser->frames[parser->head];
		parser->head = (parser->head + 1) % MAX_FRAMES;
		parser->count--;
	}
	pthread_mutex_unlock(&parser->lock);
	if (frame.length > room)
		frame.length = 0;
	if (frame.length > 0)
		(*env)->SetByteArrayRegion(env, array, offset, frame.length, (const jbyte *) frame.data);
	free(frame.data);
	return frame.length;
}
