/*
 * Manual check that opens a device with a fixed vendor ID, product ID and index. It prints its
 * configuration, device and interface descriptors and every endpoint descriptor. It then sends the
 * same two-byte slot query Main uses, for slot 1, and reads the reply without printing it. An
 * IOException prints its stack trace, and closeDevice runs in finally.
 */
package com.ralvadex.uniusb.tests;

import com.ralvadex.uniusb.USBConfigurationDescriptor;
import com.ralvadex.uniusb.USBDeviceDescriptor;
import com.ralvadex.uniusb.USBEndpointDescriptor;
import com.ralvadex.uniusb.USBInterfaceDescriptor;
import com.ralvadex.uniusb.UniUSB;

import java.io.IOException;

public class RawUSBTests {

	private int deviceID;
	UniUSB usb = new UniUSB();

	public RawUSBTests() {
		try {
			deviceID = usb.openDevice(0x2457,0x1002,0);

			USBConfigurationDescriptor cd = usb.getUSBConfigurationDescriptor(deviceID,0);
			System.out.println(cd);
			System.out.println("");

			USBDeviceDescriptor dd = usb.getUSBDeviceDescriptor(deviceID);
			System.out.println(dd);
			System.out.println("");

			USBInterfaceDescriptor id = usb.getUSBInterfaceDescriptor(deviceID);
			System.out.println(id);
			System.out.println("");

			// Endpoints are numbered from 0 to getNumEndpoints() minus 1, the same range
			// openDevice caches.
			for(int i=0;i<id.getNumEndpoints();i++) {
				USBEndpointDescriptor ed = usb.getUSBEndpointDescriptor(deviceID,i);
				System.out.println("Pipe " + i + "\n" + ed);
				System.out.println("");
			}

			byte [] in = new byte[50];
			byte [] out = new byte[50];

			out[0] = 5;
			out[1] = 1;
			usb.bulkOut(deviceID, 0, out, 2);
			// The 17-byte reply stays in the in array and is not displayed.
			usb.bulkIn(deviceID, 3, in, 17);

		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			usb.closeDevice(deviceID);
		}
	}

	public static void main(String[] args){
		new RawUSBTests();
	}

}
