package com.ralvadex.uniusb;

/**
 * Java interface used to read USB Device Descriptor.
 */
public class USBDeviceDescriptor
{
	/** Descriptor size */
	private byte bLength;
	/** Descriptor type */
	private byte bDescriptorType;
	/** USB Version */
	private short bcdUSB;
	/** Device Class */
	private byte   bDeviceClass;
	/** Device Sub Class */
	private byte   bDeviceSubClass;
	/** Device protocol */
	private byte   bDeviceProtocol;
	/** Max Packet Size */
	private byte   bMaxPacketSize0;
	/** Vendor ID */
	private short  idVendor;
	/** Product ID */
	private short  idProduct;
	/** Device Revision */
	private short  bcdDevice;
	/** Manufacturer String ID */
	private byte   iManufacturer;
	/** Product String ID */
	private byte   iProduct;
	/** Serial Number String ID */
	private byte   iSerialNumber;
	/** Number of configurations */
	private byte   bNumConfigurations;

	/**
	 * Integer.toHexString sign-extends, so a byte of 0x80 prints as "ffffff80" and a short of
	 * 0x8000 prints as "ffff8000". Small values such as a packet size of 64 print as "40".
	 */
	public String toString()
	{
		return "Device Descriptor: "+
				"\n\tLength: 0x" + Integer.toHexString(bLength) +
				"\n\tDescriptor Type: 0x" + Integer.toHexString(bDescriptorType) +
				"\n\tbcdUSB: 0x" + Integer.toHexString(bcdUSB) +
				"\n\tDevice Class: 0x" + Integer.toHexString(bDeviceClass) +
				"\n\tDevice Sub Class: 0x" + Integer.toHexString(bDeviceSubClass) +
				"\n\tDevice Protocol: 0x" + Integer.toHexString(bDeviceProtocol) +
				"\n\tMax Packet Size 0: 0x" + Integer.toHexString(bMaxPacketSize0) +
				"\n\tVendor: 0x" + Integer.toHexString(idVendor) +
				"\n\tProduct: 0x" + Integer.toHexString(idProduct) +
				"\n\tbcdDevice: 0x" + Integer.toHexString(bcdDevice) +
				"\n\tManufacturer 0x" + Integer.toHexString(iManufacturer) +
				"\n\tProduct: 0x" + Integer.toHexString(iProduct) +
				"\n\tSerial Number: 0x" + Integer.toHexString(iSerialNumber) +
				"\n\tNumber of Configuration: 0x" + Integer.toHexString(bNumConfigurations);
	}

	/**
	 * Length of descriptor data
	 * @return length of descriptor data
	 */
	public byte getLength() {
		return bLength;
	}
	/**
	 * Type of descriptor
	 * @return type of descriptor
	 */
	public byte getDescriptorType() {
		return bDescriptorType;
	}
    /**
     * Return USB Version number
     * @return version number
     */
	public short getbcdUSB() {
		// The value is binary-coded decimal, so USB 2.0 reads as 0x0200.
		return bcdUSB;
	}
    /**
     * Get Device Class
     * @return Device Class
     */

	public byte getDeviceClass() {
		return bDeviceClass;
	}
	/**
	 * Return Device Sub Class
	 * @return device sub class
	 */
	public byte getDeviceSubClass() {
		return bDeviceSubClass;
	}
    /**
     * Get the Device Protocol
     * @return Protocol
     */
	public byte getDeviceProtocol() {
		return bDeviceProtocol;
	}
    /**
     * Get the Max Packet Size
     * @return Max Packet Size
     */

	public byte getMaxPacketSize0() {
		// This is the packet size of endpoint zero, the control endpoint, not of the bulk pipes.
		return bMaxPacketSize0;
	}
    /**
     * Get the Device Vendor ID
     * @return Vendor ID
     */

	public short getVendorID() {
		// The value is held as a signed short, so IDs of 0x8000 and above come back negative. The
		// vendor ID 0x2457 fits.
		return idVendor;
	}
    /**
     * Get the Product ID
     * @return Product ID
     */
	public short getProductID() {
		return idProduct;
	}
    /**
     * Get the Device Version
     * @return Version
     */

	public short getbcdDevice() {
		return bcdDevice;
	}
    /**
     * Get the Manufacturer string descriptor
     * @return manufacturer string descriptor
     */

	public byte getManufacturer() {
		// Returns an index into the device's string descriptors, not the text itself. By the USB
		// standard, 0 means the device has no such string. The same applies to getProduct and
		// getSerialNumber.
		return iManufacturer;
	}
    /**
     * Get the Product string descriptor
     * @return Product string descriptor
     */
	public byte getProduct() {
		return iProduct;
	}
    /**
     * Get the serial number string descriptor
     * @return serial number string descriptor
     */

	public byte getSerialNumber() {
		return iSerialNumber;
	}
    /**
     * Get the number of configurations for this device
     * @return number of configurations
     */

	public byte getNumConfigurations() {
		return bNumConfigurations;
	}

}
