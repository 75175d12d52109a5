package com.solmeto.thormobile.domain.dlg.helper;

/**
 * A UDP datagram inside an IP packet. The UDP header (8 bytes) follows the IP header.
 */
public class UDPPacket extends IPPacket {

  private static final int UDP_HEADER_LENGTH = 8;

  public UDPPacket(byte[] data, int offset, int length) {
    super(data, offset, length);
  }

  /**
   * Makes a UDP packet of the given IP version from a buffer that already holds the IP and UDP
   * headers at offset (such as a request's, reused for its answer); only the version is set here,
   * the rest by updateHeader.
   */
  public static UDPPacket createUDPPacket(byte[] data, int offset, int length, int version) {
    data[offset] = (byte) ((version << 4) | (data[offset] & 0x0F));
    return new UDPPacket(data, offset, length);
  }

  public int getSourcePort() {
    return readShort(mIPHeaderLength);
  }

  public int getDestPort() {
    return readShort(mIPHeaderLength + 2);
  }

  /**
   * The IP plus UDP header length, so the payload starts at getIPPacketOffset() plus this.
   */
  public int getHeaderLength() {
    return mIPHeaderLength + UDP_HEADER_LENGTH;
  }

  /**
   * Writes the ports and the UDP length, then the UDP checksum over the pseudo-header (addresses,
   * protocol, UDP length) and the datagram. Call after the IP header's addresses are set.
   */
  public void updateHeader(int sourcePort, int destPort) {
    int udpLength = mLength - mIPHeaderLength;
    writeShort(mIPHeaderLength, sourcePort);
    writeShort(mIPHeaderLength + 2, destPort);
    writeShort(mIPHeaderLength + 4, udpLength);
    writeShort(mIPHeaderLength + 6, 0);

    // source and destination addresses lie next to each other in both IPv4 and IPv6 headers
    int addressesPos = mVersion == 4 ? 12 : 8;
    int addressesLength = mVersion == 4 ? 8 : 32;
    byte[] sumData = new byte[addressesLength + 4 + udpLength];
    System.arraycopy(mData, mOffset + addressesPos, sumData, 0, addressesLength);
    sumData[addressesLength + 1] = (byte) getProt();
    sumData[addressesLength + 2] = (byte) (udpLength >> 8);
    sumData[addressesLength + 3] = (byte) udpLength;
    System.arraycopy(mData, mOffset + mIPHeaderLength, sumData, addressesLength + 4, udpLength);

    int checksum = CheckSum.chkSum(sumData, 0, sumData.length);
    // a computed zero is sent as all ones, since zero means "no checksum"
    writeShort(mIPHeaderLength + 6, checksum == 0 ? 0xFFFF : checksum);
  }
}
