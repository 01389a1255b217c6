package com.ralvadex.uniusb;

/**
 * Java interface used to read USB Interface Descriptor.
 */
public class USBInterfaceDescriptor
{
	/** Descriptor size */
	private byte bLength;
	/** Descriptor type */
	private byte bDescriptorType;
	/** Interface number */
	private byte bInterfaceNumber;
	/** Alternate setting */
	private byte bAlternateSetting;
	/** Number of endpoints */
	private byte bNumEndpoints;
	/** Interface Class */
	private byte bInterfaceClass;
	/** Interface Sub Class */
	private byte bInterfaceSubClass;
	/** Interface protocol */
	private byte bInterfaceProtocol;
	/** Interface String ID */
	private byte iInterface;

	public String toString()
	{
		return "Interface Descriptor: "+
				"\n\tLength: 0x" + Integer.toHexString(bLength) +
				"\n\tDescriptor Type: 0x" + Integer.toHexString(bDescriptorType) +
				"\n\tInterface Number: 0x" + Integer.toHexString(bInterfaceNumber) +
				"\n\tAlternate Setting: 0x" + Integer.toHexString(bAlternateSetting) +
				"\n\tNumber of Endpoints: 0x" + Integer.toHexString(bNumEndpoints) +
				"\n\tInterface Class: 0x" + Integer.toHexString(bInterfaceClass) +
				"\n\tInterface Sub Class: 0x" + Integer.toHexString(bInterfaceSubClass) +
				"\n\tInterface Protocol: 0x" + Integer.toHexString(bInterfaceProtocol) +
				"\n\tInterface: 0x" + Integer.toHexString(iInterface);
	}

    /**
     * Get the number of endpoints of this interface
     * @return number of endpoints
     */
	public byte getNumEndpoints() {
		return bNumEndpoints;
	}
}
