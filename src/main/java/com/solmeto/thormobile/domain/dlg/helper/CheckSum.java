/*
 * Computes a 16-bit one's-complement checksum over pLength bytes from pPosition, pairing bytes
 * big-endian and padding an odd last byte with zero.
 */
package com.solmeto.thormobile.domain.dlg.helper;

public class CheckSum {

  public static int chkSum(final byte[] pPacketData, final int pPosition, final int pLength) {
    int sum = 0;
    int i = 0;
    
    while (i < pLength) {
      sum += (pPacketData[pPosition + i++] & 0xff) << 8;
      if (i < pLength)
        sum += pPacketData[pPosition + i++] & 0xff;
    }
    
    while ((sum >> 16) != 0)
      sum = (sum & 0xFFFF) + (sum >> 16);
    
    sum = ~sum;
    return sum & 0xffff;
  }
}
