/*
 * Opens a USB device chosen by a fixed vendor ID plus a product ID and index from the command
 * line, prints its product string, then queries 17 numbered slots and prints each reply as text
 * and as hex before closing the device. The constructor does all the work. The getInfo and
 * bytesToHex helpers share its usb and deviceID fields, so getInfo only works after the device has
 * been opened.
 */
package com.ralvadex.uniusb;

import java.text.DecimalFormat;

public class Main 
{

    int prodID;
    int vendorID;
    int index;
    int deviceID = -1;
    UniUSB usb = new UniUSB();

    public Main(String [] args)    {
	//Vendor is always ocean optics == 0x2457
	vendorID = 0x2457; 

	//If we didn't specify on the command line, assume USB2000 at slot 0 is attached
	if(0 == args.length) {
	    prodID = 0x1002; //USB2000
	    index = 0;  //first device
	}  else {
	    //Get the product and index values out of the command line
	    prodID = Integer.parseInt(args[0],16);
	    index  = args.length > 1 ? Integer.parseInt(args[1],16) : 0;
	}

	// The values print in decimal, so product 0x1002 appears as 4098.
	System.err.println("Opening device " + prodID + ", index " + index);
	try {
	    deviceID = usb.openDevice(vendorID, prodID, index);
	    // The device descriptor's product string index is used to look up the string. A failure
	    // here lands in the same catch as a failed open.
	    System.err.println("Descriptor is [" + usb.getUSBStringDescriptor(deviceID,usb.getUSBDeviceDescriptor(deviceID).getProduct()) + "]");
	} catch (Exception e) {
	    usb.closeDevice(deviceID);
	    System.err.println("Unable to open device. Exiting.");
	    return;
	}

	// openDevice returns a negative ID rather than throwing when the native open fails, so both
	// paths need a check.
	if(deviceID < 0) {
	    System.err.println("Unable to open device. Exiting.");
	    return;
	}

	System.err.println("Device ID is " + deviceID);
	byte [] arr;
	//now gather 17 15-byte blocks
	for(int i=0;i<17;i++) {
	    // The first slot that cannot be read ends the loop, and later slots are not tried.
	    arr = getInfo(i);
	    if(arr == null) {
		System.err.println("Unable to read slot " + i + ".");
		break;
	    }
	    // The "00" pattern pads the slot number to two digits, so 7 prints as "07".
	    DecimalFormat fmt = new DecimalFormat("00");
	    System.err.println("Slot " + fmt.format(i) + ": [" + new String(arr,0,arr.length) + "] - " + bytesToHex(arr));
	}

	try {
	    System.out.println("\nClosing device.");
	    usb.closeDevice(deviceID);
	}  catch (Exception E) {
	    System.err.println("Unable to close device. Sorry.");
	}
    }

    private byte[] getInfo(int slot){
	try {
	    byte [] in = new byte[50];
	    byte [] out = new byte[50];
	    byte [] ret = new byte[15];
	    // Two bytes of out go to pipe 0: command byte 5, then the slot number.
	    out[0] = 5; //'metacommand' to spectrometer
	    out[1] = (byte)slot; //this value selects the internal slot ID we query
	    usb.bulkOut(deviceID, 0, out, 2);
	    // Up to 17 reply bytes are read from pipe 3. The first two are skipped and bytes 2 to 16
	    // are returned. Any IOException makes getInfo return null.
	    usb.bulkIn(deviceID, 3, in, 17);
	    System.arraycopy(in,2,ret,0,15);

	    return ret;
	} catch (Exception e) {

	}
	return null;
    }

    private String bytesToHex(byte[] bytes) {
	String retval = new String();

	for(int i=0;i<bytes.length;i++) {
	    //Get the high & low bits of the byte
	    int h = (bytes[i] & 0xF0) >> 4;
	    int l = (bytes[i] & 0x0F);

	    retval = retval + Integer.toHexString(h) + Integer.toHexString(l) + " ";
	}

	return retval;
    }

    public static void main(String[] args)     {
		    
	// The usage text prints only when there are no arguments, and the constructor runs either way.
	if(0 == args.length) {
	    System.err.println("Program will run, assuming USB2000, slot 0.");
	    System.err.println("\tTo specify another type of device, please use the following syntax:");
	    System.err.println("\tjava -jar UniUSB.jar [dev index]");
	    System.err.println("\t\tdev - device ID, in hex");
	    System.err.println("\t\t\t1002 = USB2000");
	    System.err.println("\t\t\t1004 = ADC1000USB");
	    System.err.println("\t\t\t1006 = SAS");
	    System.err.println("\t\t\t100A = HR2000");
	    System.err.println("\t\t\t100C = NIR512");
	    System.err.println("\t\t\t1010 = NIR256");
	    System.err.println("\t\t\t1012 = HR4000");
	    System.err.println("\t\t\t1014 = USB650");
	    System.err.println("\t\t\t1016 = HR2000+");
	    System.err.println("\t\t\t1018 = QE65000");
	    System.err.println("\t\t\t101E = USB2000+");
	    System.err.println("\t\tindex - zero-based device index");
	}

	new Main(args);
    }
}
