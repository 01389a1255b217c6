/*
 * Checks UniUSB and the RawUSBTests and Main entry points against the devices listed in the file
 * named by the USB_STANDIN_DEVICES environment variable. Each test opens a device by vendor ID,
 * product ID and index, exercises bulk transfers, pipe control or descriptor reads, then closes
 * it. Expected text comes from device(), and output() captures what the entry points print.
 */
package com.ralvadex.uniusb;

import static org.junit.Assert.*;

import com.ralvadex.uniusb.tests.RawUSBTests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

/**
 * Runs UniUSB, Main and RawUSBTests on the stand-in spectrometers of stubs/devices.txt.
 */
public class UniUSBTest
{
	UniUSB usb = new UniUSB();

	/** The fields of a line of stubs/devices.txt: IDs, packet size, product name, 17 slots. */
	private static String[] device(int line) throws IOException {
		// The file is reread on each call, and the pipe is escaped because split takes a regex.
		return Files.readAllLines(Paths.get(System.getenv("USB_STANDIN_DEVICES"))).get(line).split("\\|");
	}

	/** What the job prints to System.out and to System.err. */
	private static String[] output(Runnable job) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		// The finally block restores both streams even when the job throws, so later tests still
		// print to the console.
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBytes.toString(), errBytes.toString() };
	}

	@Test
	public void opensIndexedDeviceAndQueriesSlot() throws IOException {
		int id = usb.openDevice(0x2457, 0x1002, 1);
		// USB2 mode follows the product last opened, 0x1002 giving false and 0x101E true, and it
		// stays set after closing.
		assertFalse(usb.isUSB2Mode());
		byte[] in = new byte[17];
		assertEquals(2, usb.bulkOut(id, 0, new byte[] { 5, 0 }, 2));
		assertEquals(17, usb.bulkIn(id, 3, in, 17));
		assertEquals(device(1)[4], new String(in, 2, 15).trim());
		usb.closeDevice(id);
		// A -1 id means index 2 found no third matching device.
		assertEquals(-1, usb.openDevice(0x2457, 0x1002, 2));
		usb.closeDevice(usb.openDevice(0x2457, 0x101E, 0));
		assertTrue(usb.isUSB2Mode());
	}

	@Test(timeout = 10000)
	public void abortPipeEndsWaitingBulkIn() throws Exception {
		int id = usb.openDevice(0x2457, 0x1002, 0);
		IOException[] thrown = new IOException[1];
		Thread reader = new Thread(() -> {
			try {
				usb.bulkIn(id, 3, new byte[17], 17);
			} catch (IOException e) {
				thrown[0] = e;
			}
		});
		reader.start();
		// The abort is repeated every 50 ms because one sent before the reader blocks could be
		// missed, and the timeout bounds the loop.
		while (reader.isAlive()) {
			usb.abortPipe(id, 3);
			reader.join(50);
		}
		usb.closeDevice(id);
		assertNotNull(thrown[0]);
	}

	@Test
	public void readsDescriptorsAndProductString() throws IOException {
		int id = usb.openDevice(0x2457, 0x101E, 0);
		USBDeviceDescriptor dd = usb.getUSBDeviceDescriptor(id);
		assertEquals(0x2457, dd.getVendorID());
		assertEquals(0x101E, dd.getProductID());
		assertTrue(usb.getUSBConfigurationDescriptor(id, 0).toString().contains("Number of Interfaces: 0x1"));
		assertEquals(4, usb.getUSBInterfaceDescriptor(id).getNumEndpoints());
		// The cast makes 0x87 the byte -121, so the expected value has the same type as the
		// getter's result.
		assertEquals((byte) 0x87, usb.getUSBEndpointDescriptor(id, 3).getEndpointAddress());
		assertEquals(device(2)[3], usb.getUSBStringDescriptor(id, dd.getProduct()));
		usb.closeDevice(id);
	}

	@Test
	public void resetsPipeAndRefusesWhatIsNotThere() throws IOException {
		int id = usb.openDevice(0x2457, 0x1002, 0);
		usb.resetPipe(id, 3);
		assertThrows(IOException.class, () -> usb.resetPipe(id, 4));
		assertThrows(IOException.class, () -> usb.getUSBStringDescriptor(id, 0));
		usb.closeDevice(id);
		// The id no longer works once its device is closed.
		assertThrows(IOException.class, () -> usb.bulkIn(id, 3, new byte[17], 17));
	}

	@Test
	public void rawUSBTestsPrintsEachDescriptor() {
		String printed = output(() -> RawUSBTests.main(new String[0]))[0];
		for (String part : new String[] { "Configuration Descriptor", "Device Descriptor", "Interface Descriptor", "Pipe 3" })
			assertTrue(part, printed.contains(part));
	}

	@Test
	public void mainPrintsProductAndSlots() throws IOException {
		String[] device = device(2);
		String printed = output(() -> Main.main(new String[] { device[1], "0" }))[1];
		assertTrue(printed, printed.contains("[" + device[3] + "]"));
		for (int slot = 0; slot < 17; slot++) {
			StringBuilder hex = new StringBuilder();
			// Each slot is cut or zero-padded to 15 bytes, so "AB" must appear as "41 42 00 " and
			// then twelve more "00 " pairs.
			for (byte b : Arrays.copyOf(device[4 + slot].getBytes(), 15))
				hex.append(String.format("%02x ", b));
			assertTrue(printed.contains(device[4 + slot]) && printed.contains(hex));
		}
		assertTrue(output(() -> Main.main(new String[] { "1004", "0" }))[1].contains("Unable to open device"));
		// A read failure on slot 3 still leads Main to close the device.
		String[] stalled = output(() -> Main.main(new String[] { "1016", "0" }));
		assertTrue(stalled[1].contains("Unable to read slot 3.") && stalled[0].contains("Closing device"));
	}
}
