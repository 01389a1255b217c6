package com.ralvadex.uniusb;

/**
 * USB Endpoint Descriptor
 */
public class USBEndpointDescriptor
{
  /** Descriptor size */
  private byte  bLength;
  /** Descriptor type */
  private byte  bDescriptorType;
  /** Endpoint Address - mask of direction & subpipe address */
  private byte  bEndpointAddress;
  /** Endpoint attributes */
  private byte  bmAttributes;
  /** Maximum size of pipe */
  private short wMaxPacketSize;
  /** Interval for polling endpoint for data transfers */
  private byte  bInterval;

  /**
   * Integer.toHexString sign-extends, so an IN endpoint address such as 0x82 prints as "ffffff82".
   */
  public String toString()
  {
  	return "EndPoint Descriptor: "+
  		"\n\tLength: 0x" + Integer.toHexString(bLength) +
  		"\n\tDescriptor Type: 0x" + Integer.toHexString(bDescriptorType) +
  		"\n\tEndpoing Address: 0x" + Integer.toHexString(bEndpointAddress) +
  		"\n\tAttributes: 0x" + Integer.toHexString(bmAttributes) + 
  		"\n\tMax Packet Size: 0x" + Integer.toHexString(wMaxPacketSize) +
  		"\n\tbInterval 0x" + Integer.toHexString(bInterval); 
  }

  /** 
  * Get the descriptor size
  * @return descriptor size
  */
  public byte getLength()
  {
 	return bLength;		
  }
 	
  /** 
  * Get the descriptor type
  * @return descriptor type
  */ 
  public byte getDescriptorType()
  {
 	return bDescriptorType;	
  }
 	/** 
 	* Get the address
 	* @return the endpoint address
 	*/
  public byte getEndpointAddress()
  {
	// Bit 7 is the direction (1 = IN) and the low bits are the endpoint number.
	// UniUSB.USBBuildEndpointAddress builds the same layout.
	return bEndpointAddress;  	
  }
 	
  /** 
   * Get the endpoint attributes
   * @return the attributes
   */
  public byte getAttributes()
  {
	return bmAttributes; 	
  }
 	
  /** 
   * Get the maximum packet size
   * @return the maximum packet size
   */
  public short getMaxPacketSize()
  {
  	return wMaxPacketSize;	
  }
 	
  /** 
   * Get the interval duration
   * @return the interval
   */
  public short getInterval()
  {
 	// The byte widens with its sign, so an interval byte above 127, such as 0xFF, comes back
 	// negative (-1).
 	return bInterval;	
  }
}
