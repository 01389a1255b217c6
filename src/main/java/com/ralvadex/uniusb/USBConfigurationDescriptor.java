package com.ralvadex.uniusb;

/**
 * Java interface used to read USB Configuration Descriptor.
 */
public class USBConfigurationDescriptor
{
	/** Descriptor size */
	private byte bLength;
	/** Descriptor type */
	private byte bDescriptorType;
	/** Total length of the configuration's descriptors */
	private short wTotalLength;
	/** Number of interfaces */
	private byte bNumInterfaces;
	/** Configuration value */
	private byte bConfigurationValue;
	/** Configuration String ID */
	private byte iConfiguration;
	/** Configuration attributes */
	private byte bmAttributes;
	/** Max power, in units of 2 mA */
	private byte bMaxPower;

	public String toString()
	{
		return "Configuration Descriptor: "+
				"\n\tLength: 0x" + Integer.toHexString(bLength) +
				"\n\tDescriptor Type: 0x" + Integer.toHexString(bDescriptorType) +
				"\n\tTotal Length: 0x" + Integer.toHexString(wTotalLength) +
				"\n\tNumber of Interfaces: 0x" + Integer.toHexString(bNumInterfaces) +
				"\n\tConfiguration Value: 0x" + Integer.toHexString(bConfigurationValue) +
				"\n\tConfiguration: 0x" + Integer.toHexString(iConfiguration) +
				"\n\tAttributes: 0x" + Integer.toHexString(bmAttributes) +
				"\n\tMax Power: 0x" + Integer.toHexString(bMaxPower);
	}
}
