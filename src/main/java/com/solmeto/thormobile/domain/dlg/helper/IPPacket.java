package com.solmeto.thormobile.domain.dlg.helper;

/**
 * An IP packet held in a byte buffer from an offset. Version 4 headers are read from their IHL
 * field; any other version is read as IPv6 with its fixed 40-byte header (extension headers are
 * not followed).
 */
public class IPPacket {

  protected byte[] mData;
  protected int mOffset;
  protected int mLength;
  protected int mVersion;
  protected int mIPHeaderLength;

  public IPPacket(byte[] data, int offset, int length) {
    mData = data;
    mOffset = offset;
    mLength = length;
    mVersion = (data[offset] & 0xF0) >> 4;
    mIPHeaderLength = mVersion == 4 ? (data[offset] & 0x0F) * 4 : 40;
  }

  /**
   * The transport protocol number: IPv4 byte 9, IPv6 next-header byte 6 (17 = UDP).
   */
  public int getProt() {
    return mData[mOffset + (mVersion == 4 ? 9 : 6)] & 0xFF;
  }

  public int getVersion() {
    return mVersion;
  }

  /**
   * IPv4 time to live (byte 8) or IPv6 hop limit (byte 7).
   */
  public int getTTL() {
    return mData[mOffset + (mVersion == 4 ? 8 : 7)] & 0xFF;
  }

  /**
   * The source address, one unsigned byte per element (4 for IPv4, 16 for IPv6).
   */
  public int[] getSourceIP() {
    return readAddress(mVersion == 4 ? 12 : 8);
  }

  /**
   * The destination address, one unsigned byte per element (4 for IPv4, 16 for IPv6).
   */
  public int[] getDestIP() {
    return readAddress(mVersion == 4 ? 16 : 24);
  }

  public byte[] getData() {
    return mData;
  }

  public int getIPPacketOffset() {
    return mOffset;
  }

  /**
   * The whole packet length, headers included, as given to the constructor.
   */
  public int getIPPacketLength() {
    return mLength;
  }

  /**
   * Writes the TTL, protocol, addresses and the length of this packet into the IP header. For
   * IPv4 the header checksum is then recomputed; IPv6 has none.
   */
  public void updateHeader(int ttl, int prot, int[] sourceIP, int[] destIP) {
    if (mVersion == 4) {
      writeShort(2, mLength);
      mData[mOffset + 8] = (byte) ttl;
      mData[mOffset + 9] = (byte) prot;
      writeAddress(12, sourceIP);
      writeAddress(16, destIP);
      writeShort(10, 0);
      writeShort(10, CheckSum.chkSum(mData, mOffset, mIPHeaderLength));
    } else {
      // IPv6 payload length excludes the 40-byte header
      writeShort(4, mLength - mIPHeaderLength);
      mData[mOffset + 6] = (byte) prot;
      mData[mOffset + 7] = (byte) ttl;
      writeAddress(8, sourceIP);
      writeAddress(24, destIP);
    }
  }

  protected int readShort(int pos) {
    return ((mData[mOffset + pos] & 0xFF) << 8) | (mData[mOffset + pos + 1] & 0xFF);
  }

  protected void writeShort(int pos, int value) {
    mData[mOffset + pos] = (byte) (value >> 8);
    mData[mOffset + pos + 1] = (byte) value;
  }

  private int[] readAddress(int pos) {
    int[] address = new int[mVersion == 4 ? 4 : 16];
    for (int i = 0; i < address.length; i++) {
      address[i] = mData[mOffset + pos + i] & 0xFF;
    }
    return address;
  }

  private void writeAddress(int pos, int[] address) {
    for (int i = 0; i < address.length; i++) {
      mData[mOffset + pos + i] = (byte) address[i];
    }
  }
}
