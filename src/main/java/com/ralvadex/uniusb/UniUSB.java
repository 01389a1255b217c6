/*
 * Java front end for the native NatUSB library, where each public call forwards to a matching
 * native method. Descriptor getters create an empty descriptor object and have native code fill
 * it. openDevice also reads the interface descriptor and each of its endpoint descriptors, caching
 * them and setting USB2Mode when any endpoint's max packet size exceeds 64. The int returned by
 * openDevice is the handle passed to every other call.
 */
package com.ralvadex.uniusb;

import java.io.IOException;

public class UniUSB 
{
	static {
		// Runs when the class is initialized, so a missing library fails with UnsatisfiedLinkError
		// before any instance exists.
		System.loadLibrary("NatUSB");
	}
	native int NatUSBOpenDevice(int vendorID, int productID, int index);
	native void NatUSBCloseDevice(int devID);
	native int NatUSBBulkIn(int devID, int pipe, byte []data, int size) throws IOException;
	native int NatUSBBulkOut(int devID, int pipe, byte []data, int size) throws IOException;
	native void NatUSBResetPipe(int devID, int pipe) throws IOException;
	native void NatUSBAbortPipe(int devID, int pipe) throws IOException;
	native void NatUSBGetConfigurationDescriptor(int devID, int configNum, USBConfigurationDescriptor descriptor) throws IOException;
	native void NatUSBGetDeviceDescriptor(int devID, USBDeviceDescriptor descriptor) throws IOException;
	native void NatUSBGetInterfaceDescriptor(int devID, USBInterfaceDescriptor descriptor) throws IOException;
	native void NatUSBGetEndpointDescriptor(int devID, int pipe, USBEndpointDescriptor descriptor) throws IOException;
	native String NatUSBGetStringDescriptor(int devID, int index) throws IOException;
	native int NatUSBGetPipe( byte address);

	public static int USB_PIPE_OUT = 0;
	public static int USB_PIPE_IN = 1;

	/**
	 * Starts false and is only ever set to true, in openDevice.
	 */
	private boolean USB2Mode;

	public boolean isUSB2Mode() {
		return USB2Mode;
	}

	/**
	 * Holds the descriptors of the most recently opened device, indexed by pipe number from 0 to
	 * the endpoint count minus 1. Each successful open replaces it.
	 */
	USBEndpointDescriptor[] endPointDescriptors;

	byte USBBuildEndpointAddress(int address, int direction)
	{
		// The address goes in the low bits and the direction in bit 7, so address 2 with
		// USB_PIPE_IN (1) gives 0x82, which is -126 as a byte.
		return ((byte)(address | (direction << 7)));
	}

	/* Open the device by vendor ID, product ID and index, return the device id
	 */
	public int openDevice(int vendID, int prodID, int number) throws IOException
	{	    
		int devID = NatUSBOpenDevice(vendID, prodID, number);

		// A negative ID is returned unchanged, with no descriptor reads.
		if (devID >= 0)
		{
			try {
				USBInterfaceDescriptor id = getUSBInterfaceDescriptor(devID);
				int numPipes = id.getNumEndpoints();
				endPointDescriptors = new USBEndpointDescriptor[numPipes];

				for (int i=0;i<numPipes;i++) {
					endPointDescriptors[i] = getUSBEndpointDescriptor(devID, i);

					//If its a USB 1 spectrometer, it will only have 64 byte packets.
					//So checking the endpoints for packets > 64 catches USB 2's.
					if(endPointDescriptors[i].getMaxPacketSize() > 64) {
						USB2Mode = true;
					}

				}
			} catch (IOException e) {
				// Closing before rethrowing means the caller gets the exception without an open
				// handle left behind.
				closeDevice(devID);
				throw e;
			}
		}    
		return devID;
	}

	public void closeDevice(int devID) { NatUSBCloseDevice(devID); }
	public int bulkIn(int devID, int pipe, byte []data, int size) throws IOException { return NatUSBBulkIn(devID, pipe, data, size); }
	public int bulkOut(int devID, int pipe, byte []data, int size) throws IOException { return NatUSBBulkOut(devID, pipe, data, size);  }
	public void resetPipe(int devID, int pipe) throws IOException { NatUSBResetPipe(devID, pipe); }
	public void abortPipe(int devID, int pipe) throws IOException  { NatUSBAbortPipe(devID, pipe); }
	public USBConfigurationDescriptor getUSBConfigurationDescriptor(int devID, int configNum) throws IOException  {
		// Each call allocates a new descriptor, so earlier results are not overwritten.
		USBConfigurationDescriptor cd = new USBConfigurationDescriptor();
		NatUSBGetConfigurationDescriptor(devID, configNum, cd);
		return cd;
	}
	public USBDeviceDescriptor getUSBDeviceDescriptor(int devID) throws IOException    {
		USBDeviceDescriptor dd = new USBDeviceDescriptor();
		NatUSBGetDeviceDescriptor(devID, dd);
		return dd;
	}
	public USBInterfaceDescriptor getUSBInterfaceDescriptor(int devID) throws IOException  {
		USBInterfaceDescriptor id = new USBInterfaceDescriptor();
		NatUSBGetInterfaceDescriptor(devID, id);
		return id;
	}
	public USBEndpointDescriptor getUSBEndpointDescriptor(int devID, int pipe) throws IOException    {
		USBEndpointDescriptor ed = new USBEndpointDescriptor();
		NatUSBGetEndpointDescriptor(devID, pipe, ed);
		return ed;
	}
	public String getUSBStringDescriptor(int devID, int index) throws IOException {    
		return NatUSBGetStringDescriptor(devID, index);
	}
}
