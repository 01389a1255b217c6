/*
 * NatUSB: the native half of com.ralvadex.uniusb.UniUSB, on libusb-1.0.
 * A device ID is a place in the table of open devices; pipe N is the N-th endpoint of
 * interface 0 (first configuration, alternate setting 0).
 */
#include <jni.h>
#include <libusb-1.0/libusb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_DEVICES 16
#define MAX_PIPES 32

typedef struct {
	libusb_device_handle *handle;
	struct libusb_config_descriptor *config;
	int numPipes;
	unsigned char endpoints[MAX_PIPES];
	struct libusb_transfer *inFlight[MAX_PIPES];
} OpenDevice;

static OpenDevice devices[MAX_DEVICES];
static int initialized;
/* Guards the table, since abortPipe comes from another thread than the transfer it cancels. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throwIO(JNIEnv *env, const char *message, int code)
{
	char text[80];
	snprintf(text, sizeof text, code ? "%s (libusb error %d)" : "%s", message, code);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), text);
}

/* True, after throwing IOException, when libusb answered with an error. */
static int failed(JNIEnv *env, int result, const char *message)
{
	if (result < 0)
		throwIO(env, message, result);
	return result < 0;
}

/* The open device with that ID, or NULL after throwing IOException. */
static OpenDevice *getDevice(JNIEnv *env, int devID)
{
	if (devID < 0 || devID >= MAX_DEVICES || !devices[devID].handle) {
		throwIO(env, "Device is not open", 0);
		return NULL;
	}
	return &devices[devID];
}

/* The endpoint address of the pipe, or -1 after throwing IOException. */
static int getEndpoint(JNIEnv *env, int devID, int pipe)
{
	OpenDevice *d = getDevice(env, devID);
	if (!d)
		return -1;
	if (pipe < 0 || pipe >= d->numPipes) {
		throwIO(env, "No such pipe", 0);
		return -1;
	}
	return d->endpoints[pipe];
}

/* Sets the private field of the Java descriptor named as libusb's member, as byte or short. */
static void setField(JNIEnv *env, jobject obj, const char *name, const char *type, int value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, type);
	if (*type == 'B')
		(*env)->SetByteField(env, obj, field, (jbyte) value);
	else
		(*env)->SetShortField(env, obj, field, (jshort) value);
}
#define SET_BYTE(from, member) setField(env, descriptor, #member, "B", (from)->member)
#define SET_SHORT(from, member) setField(env, descriptor, #member, "S", (from)->member)

JNIEXPORT jint JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBOpenDevice(JNIEnv *env, jobject self, jint vendorID, jint productID, jint index)
{
	libusb_device **list;
	libusb_device_handle *handle = NULL;
	struct libusb_config_descriptor *config;
	int devID = -1;

	pthread_mutex_lock(&lock);
	if (!initialized && libusb_init(NULL) == 0)
		initialized = 1;
	ssize_t count = initialized ? libusb_get_device_list(NULL, &list) : 0;
	for (ssize_t i = 0; i < count && !handle; i++) {
		struct libusb_device_descriptor dd;
		if (libusb_get_device_descriptor(list[i], &dd) == 0 && dd.idVendor == vendorID
				&& dd.idProduct == productID && index-- == 0
				&& libusb_get_config_descriptor(list[i], 0, &config) == 0) {
			if (libusb_open(list[i], &handle) != 0) {
				libusb_free_config_descriptor(config);
				handle = NULL;
			}
		}
	}
	if (count > 0)
		libusb_free_device_list(list, 1);
	if (handle && libusb_claim_interface(handle, 0) == 0) {
		for (int i = 0; i < MAX_DEVICES && devID < 0; i++)
			if (!devices[i].handle)
				devID = i;
	}
	if (devID >= 0) {
		const struct libusb_interface_descriptor *id = &config->interface[0].altsetting[0];
		OpenDevice *d = &devices[devID];
		d->handle = handle;
		d->config = config;
		d->numPipes = id->bNumEndpoints < MAX_PIPES ? id->bNumEndpoints : MAX_PIPES;
		for (int i = 0; i < d->numPipes; i++)
			d->endpoints[i] = id->endpoint[i].bEndpointAddress;
	} else if (handle) {
		libusb_close(handle);
		libusb_free_config_descriptor(config);
	}
	pthread_mutex_unlock(&lock);
	return devID;
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBCloseDevice(JNIEnv *env, jobject self, jint devID)
{
	pthread_mutex_lock(&lock);
	if (devID >= 0 && devID < MAX_DEVICES && devices[devID].handle) {
		OpenDevice *d = &devices[devID];
		libusb_release_interface(d->handle, 0);
		libusb_close(d->handle);
		libusb_free_config_descriptor(d->config);
		d->handle = NULL;
	}
	pthread_mutex_unlock(&lock);
}

static void LIBUSB_CALL transferDone(struct libusb_transfer *transfer)
{
	*(int *) transfer->user_data = 1;
}

/* One bulk transfer, waited for with no time limit; abortPipe cancels it. */
static jint bulkTransfer(JNIEnv *env, jint devID, jint pipe, jbyteArray data, jint size, int in)
{
	pthread_mutex_lock(&lock);
	int endpoint = getEndpoint(env, devID, pipe);
	if (endpoint < 0) {
		pthread_mutex_unlock(&lock);
		return 0;
	}
	OpenDevice *d = &devices[devID];
	unsigned char *buffer = malloc(size > 0 ? size : 1);
	if (!in)
		(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) buffer);
	int done = 0, result = LIBUSB_ERROR_BUSY;
	struct libusb_transfer *transfer = libusb_alloc_transfer(0);
	if (!(*env)->ExceptionCheck(env) && !d->inFlight[pipe]) {
		libusb_fill_bulk_transfer(transfer, d->handle, endpoint, buffer, size, transferDone, &done, 0);
		result = libusb_submit_transfer(transfer);
		if (result == 0)
			d->inFlight[pipe] = transfer;
	}
	pthread_mutex_unlock(&lock);
	while (result == 0 && !done)
		libusb_handle_events_completed(NULL, &done);
	if (result == 0) {
		pthread_mutex_lock(&lock);
		d->inFlight[pipe] = NULL;
		pthread_mutex_unlock(&lock);
		if (transfer->status == LIBUSB_TRANSFER_CANCELLED)
			throwIO(env, "Transfer aborted", 0);
		else if (transfer->status != LIBUSB_TRANSFER_COMPLETED)
			throwIO(env, "Transfer failed", transfer->status);
		else if (in)
			(*env)->SetByteArrayRegion(env, data, 0, transfer->actual_length, (jbyte *) buffer);
		result = transfer->actual_length;
	} else if (!(*env)->ExceptionCheck(env))
		throwIO(env, "Transfer not started", result);
	libusb_free_transfer(transfer);
	free(buffer);
	return result;
}

JNIEXPORT jint JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBBulkIn(JNIEnv *env, jobject self, jint devID, jint pipe, jbyteArray data, jint size)
{
	return bulkTransfer(env, devID, pipe, data, size, 1);
}

JNIEXPORT jint JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBBulkOut(JNIEnv *env, jobject self, jint devID, jint pipe, jbyteArray data, jint size)
{
	return bulkTransfer(env, devID, pipe, data, size, 0);
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBResetPipe(JNIEnv *env, jobject self, jint devID, jint pipe)
{
	int endpoint = getEndpoint(env, devID, pipe);
	if (endpoint >= 0)
		failed(env, libusb_clear_halt(devices[devID].handle, endpoint), "Unable to reset pipe");
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBAbortPipe(JNIEnv *env, jobject self, jint devID, jint pipe)
{
	pthread_mutex_lock(&lock);
	if (getEndpoint(env, devID, pipe) >= 0 && devices[devID].inFlight[pipe])
		libusb_cancel_transfer(devices[devID].inFlight[pipe]);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBGetConfigurationDescriptor(JNIEnv *env, jobject self, jint devID, jint configNum, jobject descriptor)
{
	struct libusb_config_descriptor *c;
	OpenDevice *d = getDevice(env, devID);
	if (!d || failed(env, libusb_get_config_descriptor(libusb_get_device(d->handle), configNum, &c), "Unable to read configuration descriptor"))
		return;
	SET_BYTE(c, bLength);
	SET_BYTE(c, bDescriptorType);
	SET_SHORT(c, wTotalLength);
	SET_BYTE(c, bNumInterfaces);
	SET_BYTE(c, bConfigurationValue);
	SET_BYTE(c, iConfiguration);
	SET_BYTE(c, bmAttributes);
	setField(env, descriptor, "bMaxPower", "B", c->MaxPower);
	libusb_free_config_descriptor(c);
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBGetDeviceDescriptor(JNIEnv *env, jobject self, jint devID, jobject descriptor)
{
	struct libusb_device_descriptor dd;
	OpenDevice *d = getDevice(env, devID);
	if (!d || failed(env, libusb_get_device_descriptor(libusb_get_device(d->handle), &dd), "Unable to read device descriptor"))
		return;
	SET_BYTE(&dd, bLength);
	SET_BYTE(&dd, bDescriptorType);
	SET_SHORT(&dd, bcdUSB);
	SET_BYTE(&dd, bDeviceClass);
	SET_BYTE(&dd, bDeviceSubClass);
	SET_BYTE(&dd, bDeviceProtocol);
	SET_BYTE(&dd, bMaxPacketSize0);
	SET_SHORT(&dd, idVendor);
	SET_SHORT(&dd, idProduct);
	SET_SHORT(&dd, bcdDevice);
	SET_BYTE(&dd, iManufacturer);
	SET_BYTE(&dd, iProduct);
	SET_BYTE(&dd, iSerialNumber);
	SET_BYTE(&dd, bNumConfigurations);
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBGetInterfaceDescriptor(JNIEnv *env, jobject self, jint devID, jobject descriptor)
{
	OpenDevice *d = getDevice(env, devID);
	if (!d)
		return;
	const struct libusb_interface_descriptor *id = &d->config->interface[0].altsetting[0];
	SET_BYTE(id, bLength);
	SET_BYTE(id, bDescriptorType);
	SET_BYTE(id, bInterfaceNumber);
	SET_BYTE(id, bAlternateSetting);
	SET_BYTE(id, bNumEndpoints);
	SET_BYTE(id, bInterfaceClass);
	SET_BYTE(id, bInterfaceSubClass);
	SET_BYTE(id, bInterfaceProtocol);
	SET_BYTE(id, iInterface);
}

JNIEXPORT void JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBGetEndpointDescriptor(JNIEnv *env, jobject self, jint devID, jint pipe, jobject descriptor)
{
	if (getEndpoint(env, devID, pipe) < 0)
		return;
	const struct libusb_endpoint_descriptor *ed = &devices[devID].config->interface[0].altsetting[0].endpoint[pipe];
	SET_BYTE(ed, bLength);
	SET_BYTE(ed, bDescriptorType);
	SET_BYTE(ed, bEndpointAddress);
	SET_BYTE(ed, bmAttributes);
	SET_SHORT(ed, wMaxPacketSize);
	SET_BYTE(ed, bInterval);
}

JNIEXPORT jstring JNICALL Java_com_ralvadex_uniusb_UniUSB_NatUSBGetStringDescriptor(JNIEnv *env, jobject self, jint devID, jint index)
{
	unsigned char text[256];
	OpenDevice *d = getDevice(env, devID);
	if (!d || failed(env, libusb_get_string_descriptor_ascii(d->handle, index, text, sizeof text), "Unable to read string descriptor"))
		return NULL;
	return (*env)->NewStringUTF(env, (char *) text);
}
