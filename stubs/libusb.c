/*
 * Stand-in for libusb-1.0 and the spectrometers on its bus, for machines with no USB.
 * Built as libusb-1.0.so.0; with LD_LIBRARY_PATH pointing at it, libNatUSB.so loads it in place of
 * the real libusb. It holds only the libusb functions that NatUSB.c calls.
 *
 * The devices come from the file that USB_STANDIN_DEVICES names, a line a device:
 *   vendor|product (hex)|max packet size|product name|17 info slot values
 * Each has one configuration, one interface and the bulk endpoints 0x02 OUT, 0x82 IN, 0x07 OUT,
 * 0x87 IN. The bytes {5, slot} written to 0x02 queue the 17-byte reply {5, slot, value} on 0x87;
 * the query of a slot that the line leaves out stalls.
 */
#include <libusb-1.0/libusb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 16
#define MAX_REPLIES 32
#define MAX_TRANSFERS 64
#define REPLY_SIZE 17

struct libusb_device {
	struct libusb_device_descriptor descriptor;
	struct libusb_config_descriptor config;
	struct libusb_interface interface;
	struct libusb_interface_descriptor altsetting;
	struct libusb_endpoint_descriptor endpoints[4];
	char product[64];
	char slots[17][16];
	int numSlots;
	unsigned char replies[MAX_REPLIES][REPLY_SIZE];
	int firstReply, numReplies;
};

struct libusb_device_handle {
	libusb_device *device;
};

static libusb_device devices[MAX_DEVICES];
static int numDevices = -1;
static struct libusb_transfer *pending[MAX_TRANSFERS], *completed[MAX_TRANSFERS];
static int numPending, numCompleted;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

static void addDevice(char *line)
{
	static const unsigned char addresses[4] = { 0x02, 0x82, 0x07, 0x87 };
	libusb_device *d = &devices[numDevices];
	char *field[21];
	int n = 0;
	line[strcspn(line, "\r\n")] = 0;
	while (n < 21 && (field[n] = strsep(&line, "|")))
		n++;
	if (n < 4 || numDevices == MAX_DEVICES)
		return;
	memset(d, 0, sizeof *d);
	d->descriptor = (struct libusb_device_descriptor) { LIBUSB_DT_DEVICE_SIZE, LIBUSB_DT_DEVICE, 0x0200, 0, 0, 0, 64,
		strtol(field[0], NULL, 16), strtol(field[1], NULL, 16), 0x0100, 0, 1, 0, 1 };
	for (int i = 0; i < 4; i++)
		d->endpoints[i] = (struct libusb_endpoint_descriptor) { LIBUSB_DT_ENDPOINT_SIZE, LIBUSB_DT_ENDPOINT,
			addresses[i], LIBUSB_TRANSFER_TYPE_BULK, atoi(field[2]), 0 };
	d->altsetting = (struct libusb_interface_descriptor) { LIBUSB_DT_INTERFACE_SIZE, LIBUSB_DT_INTERFACE,
		0, 0, 4, LIBUSB_CLASS_VENDOR_SPEC, 0, 0, 0, d->endpoints };
	d->interface = (struct libusb_interface) { &d->altsetting, 1 };
	d->config = (struct libusb_config_descriptor) { LIBUSB_DT_CONFIG_SIZE, LIBUSB_DT_CONFIG,
		LIBUSB_DT_CONFIG_SIZE + LIBUSB_DT_INTERFACE_SIZE + 4 * LIBUSB_DT_ENDPOINT_SIZE, 1, 1, 0, 0x80, 50, &d->interface };
	snprintf(d->product, sizeof d->product, "%s", field[3]);
	for (int i = 4; i < n; i++)
		strncpy(d->slots[i - 4], field[i], 15);
	d->numSlots = n - 4;
	numDevices++;
}

int libusb_init(libusb_context **ctx)
{
	char line[1024];
	pthread_mutex_lock(&lock);
	if (numDevices < 0) {
		numDevices = 0;
		const char *path = getenv("USB_STANDIN_DEVICES");
		FILE *file = path ? fopen(path, "r") : NULL;
		while (file && fgets(line, sizeof line, file))
			addDevice(line);
		if (file)
			fclose(file);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

ssize_t libusb_get_device_list(libusb_context *ctx, libusb_device ***list)
{
	*list = calloc(numDevices + 1, sizeof **list);
	for (int i = 0; i < numDevices; i++)
		(*list)[i] = &devices[i];
	return numDevices;
}

void libusb_free_device_list(libusb_device **list, int unref_devices)
{
	free(list);
}

int libusb_get_device_descriptor(libusb_device *dev, struct libusb_device_descriptor *desc)
{
	*desc = dev->descriptor;
	return 0;
}

int libusb_get_config_descriptor(libusb_device *dev, uint8_t config_index, struct libusb_config_descriptor **config)
{
	if (config_index != 0)
		return LIBUSB_ERROR_NOT_FOUND;
	*config = &dev->config;
	return 0;
}

void libusb_free_config_descriptor(struct libusb_config_descriptor *config)
{
}

int libusb_open(libusb_device *dev, libusb_device_handle **dev_handle)
{
	*dev_handle = malloc(sizeof **dev_handle);
	(*dev_handle)->device = dev;
	return 0;
}

void libusb_close(libusb_device_handle *dev_handle)
{
	free(dev_handle);
}

libusb_device *libusb_get_device(libusb_device_handle *dev_handle)
{
	return dev_handle->device;
}

int libusb_claim_interface(libusb_device_handle *dev_handle, int interface_number)
{
	return interface_number == 0 ? 0 : LIBUSB_ERROR_NOT_FOUND;
}

int libusb_release_interface(libusb_device_handle *dev_handle, int interface_number)
{
	return interface_number == 0 ? 0 : LIBUSB_ERROR_NOT_FOUND;
}

int libusb_clear_halt(libusb_device_handle *dev_handle, unsigned char endpoint)
{
	for (int i = 0; i < 4; i++)
		if (dev_handle->device->endpoints[i].bEndpointAddress == endpoint)
			return 0;
	return LIBUSB_ERROR_NOT_FOUND;
}

int libusb_get_string_descriptor_ascii(libusb_device_handle *dev_handle, uint8_t desc_index, unsigned char *data, int length)
{
	if (desc_index == 0)
		return LIBUSB_ERROR_INVALID_PARAM;
	if (desc_index != dev_handle->device->descriptor.iProduct)
		return LIBUSB_ERROR_PIPE;
	snprintf((char *) data, length, "%s", dev_handle->device->product);
	return strlen((char *) data);
}

struct libusb_transfer *libusb_alloc_transfer(int iso_packets)
{
	return calloc(1, sizeof(struct libusb_transfer) + iso_packets * sizeof(struct libusb_iso_packet_descriptor));
}

void libusb_free_transfer(struct libusb_transfer *transfer)
{
	free(transfer);
}

/* Called with the lock held: ends a transfer, whose callback libusb_handle_events_completed runs. */
static void complete(struct libusb_transfer *transfer, enum libusb_transfer_status status)
{
	transfer->status = status;
	completed[numCompleted++] = transfer;
	pthread_cond_broadcast(&changed);
}

static void removePending(int i)
{
	memmove(&pending[i], &pending[i + 1], (--numPending - i) * sizeof *pending);
}

/* Hands the device's queued replies to the transfers waiting on 0x87, oldest first. */
static void deliverReplies(libusb_device *dev)
{
	for (int i = 0; i < numPending && dev->numReplies > 0; ) {
		struct libusb_transfer *t = pending[i];
		if (t->dev_handle->device != dev || t->endpoint != 0x87) {
			i++;
			continue;
		}
		t->actual_length = t->length < REPLY_SIZE ? t->length : REPLY_SIZE;
		memcpy(t->buffer, dev->replies[dev->firstReply], t->actual_length);
		dev->firstReply = (dev->firstReply + 1) % MAX_REPLIES;
		dev->numReplies--;
		removePending(i);
		complete(t, LIBUSB_TRANSFER_COMPLETED);
	}
}

int libusb_submit_transfer(struct libusb_transfer *transfer)
{
	libusb_device *dev = transfer->dev_handle->device;
	unsigned char *out = transfer->buffer;
	int result = 0;
	pthread_mutex_lock(&lock);
	if (transfer->endpoint & LIBUSB_ENDPOINT_IN) {
		if (numPending == MAX_TRANSFERS)
			result = LIBUSB_ERROR_NO_MEM;
		else
			pending[numPending++] = transfer;
	} else {
		int query = transfer->endpoint == 0x02 && transfer->length >= 2 && out[0] == 5;
		if (query && out[1] < dev->numSlots && dev->numReplies < MAX_REPLIES) {
			unsigned char *reply = dev->replies[(dev->firstReply + dev->numReplies++) % MAX_REPLIES];
			memset(reply, 0, REPLY_SIZE);
			reply[0] = 5;
			reply[1] = out[1];
			memcpy(reply + 2, dev->slots[out[1]], strlen(dev->slots[out[1]]));
		}
		transfer->actual_length = transfer->length;
		complete(transfer, query && out[1] >= dev->numSlots ? LIBUSB_TRANSFER_STALL : LIBUSB_TRANSFER_COMPLETED);
	}
	deliverReplies(dev);
	pthread_mutex_unlock(&lock);
	return result;
}

int libusb_cancel_transfer(struct libusb_transfer *transfer)
{
	int result = LIBUSB_ERROR_NOT_FOUND;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < numPending; i++)
		if (pending[i] == transfer) {
			removePending(i);
			complete(transfer, LIBUSB_TRANSFER_CANCELLED);
			result = 0;
			break;
		}
	pthread_mutex_unlock(&lock);
	return result;
}

/* Waits until a transfer ends or *completed is set, then runs the callbacks of the ended ones. */
int libusb_handle_events_completed(libusb_context *ctx, int *completed_flag)
{
	struct libusb_transfer *ended[MAX_TRANSFERS];
	pthread_mutex_lock(&lock);
	while (numCompleted == 0 && !(completed_flag && *completed_flag))
		pthread_cond_wait(&changed, &lock);
	int n = numCompleted;
	memcpy(ended, completed, n * sizeof *ended);
	numCompleted = 0;
	pthread_mutex_unlock(&lock);
	for (int i = 0; i < n; i++)
		ended[i]->callback(ended[i]);
	pthread_mutex_lock(&lock);
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return 0;
}
