/*
 * Answers one intercepted DNS query packet. It reads the queried name and asks the domain checker
 * whether it is infected. It then forwards the DNS message upstream through DNSClient and writes
 * the reply back as an IP/UDP packet. For infected names, the question is rewritten to the
 * sinkhole host before sending and rewritten back in the reply. processIPPacket stores header
 * fields in instance fields that writeResponse later reads inside the callback.
 */
package com.solmeto.thormobile.domain.dlg.helper;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.helpers.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

public class DNSResolver implements Runnable {
  // host queried instead of an infected domain
  private static final String FAKE_HOST = "dns-sinkhole-blocked.example";

  private UDPPacket mUdpRequestPacket;
  private int mSourcePort;
  private int mDestPort;

  private int mVersion;
  private int mHeaderLen;
  private int mIpOffs;

  private int[] mSourceIP;
  private int[] mDestIP;
  private int mTTL;

  private OutputStream mResponseStream;

  public DNSResolver(UDPPacket requestPacket, OutputStream responseStream) {
    mUdpRequestPacket = requestPacket;
    mResponseStream = responseStream;
  }

  private void processIPPacket() throws Exception {
    mTTL = mUdpRequestPacket.getTTL();
    mSourceIP = mUdpRequestPacket.getSourceIP();
    mDestIP = mUdpRequestPacket.getDestIP();

    mSourcePort = mUdpRequestPacket.getSourcePort();
    mDestPort = mUdpRequestPacket.getDestPort();

    mVersion = mUdpRequestPacket.getVersion();
    mHeaderLen = mUdpRequestPacket.getHeaderLength();
    mIpOffs = mUdpRequestPacket.getIPPacketOffset();

    byte[] packetData = mUdpRequestPacket.getData();
    int offs = mIpOffs + mHeaderLen; // skip the IP and UDP Header
    // DNS message length: the IP packet length minus the bytes skipped above.
    int len = mUdpRequestPacket.getIPPacketLength() - mHeaderLen;

    final String domain = parseDomainName(packetData, offs);

    Provider.getInstance().dlgHandler.isDomainInfected(domain, new ResultCallbackTyped<Boolean>() {
      @Override
      public void onResult(Boolean infected) {
        try {
          int reqLength = len;
          byte[] reqData = packetData;

          if (infected) {
            reqData = replaceDomainRequest(packetData, offs, FAKE_HOST);
            // The wire form of a name is its text length plus two bytes, so the text lengths give
            // the size change. For example, "mail.test" (9 chars, 11 wire bytes) replaced by the
            // 28-char FAKE_HOST (30 bytes) makes the request 19 bytes longer.
            reqLength = len - domain.length() + FAKE_HOST.length();
          }

          DatagramPacket dnsReqPack = new DatagramPacket(reqData, offs, reqLength);
          // The reply is received into the same array after offs, so the header bytes before it
          // stay in place for writeResponse to rebuild.
          DatagramPacket dnsRespPack = new DatagramPacket(reqData, offs, reqData.length - offs);

          DNSClient.getInstance().requestDNS(dnsReqPack, dnsRespPack);

          byte[] respData = dnsRespPack.getData();
          int respLength = dnsRespPack.getLength();

          if (infected) {
            // The upstream reply echoes the question with FAKE_HOST; putting the original name
            // back lets the reply match the query.
            respData = replaceDomainRequest(respData, offs, domain);
            // the original name may differ in length from the fake host
            respLength = respLength + domain.length() - FAKE_HOST.length();
          }

          writeResponse(respData, respLength);
        } catch (Exception e) {
          Logger.debug("Error while get response: " + e.toString());
        }
      }

      @Override
      public void onError(Exception e) {
      }
    });
  }

  private void writeResponse(byte[] respData, int length) throws IOException {
    UDPPacket udpResponsePacket = UDPPacket.createUDPPacket(respData,
        mIpOffs,
        mHeaderLen + length,
        mVersion);

    // 17 = UDP protocol number
    udpResponsePacket.updateHeader(mTTL, 17, mDestIP, mSourceIP);
    // Addresses and ports are swapped so the reply travels back to the querying source.
    udpResponsePacket.updateHeader(mDestPort, mSourcePort);

    synchronized (mResponseStream) {
      mResponseStream.write(
          udpResponsePacket.getData(),
          udpResponsePacket.getIPPacketOffset(),
          udpResponsePacket.getIPPacketLength());

      mResponseStream.flush();
    }
  }

  private static String parseDomainName(byte[] packetData, int offs) {
    //skip the DNS header
    offs += 12;

    StringBuilder result = new StringBuilder();

    byte len;

    while ((len = packetData[offs]) > 0) {
      result.append(new String(packetData, offs + 1, len));
      offs += len + 1;

      len = packetData[offs];

      if (len > 0) {
        result.append(".");
      }
    }

    return result.toString();
  }

  /**
   * Returns a new array holding the bytes up to the end of the DNS header, then newDomainName as
   * labels, then everything from the old name's terminating zero onward.
   */
  public static byte[] replaceDomainRequest(byte[] packetData, int offs, String newDomainName) {
    List<Byte> list = new ArrayList<Byte>();

    for (int i = 0; i < offs + 12; i++) {
      list.add(packetData[i]);
    }

    // No terminator is added here.
    for (String str : newDomainName.split("\\.")) {
      list.add((byte) str.length());

      for (byte b : str.getBytes()) {
        list.add(b);
      }
    }

    byte len;
    int initOffs = offs + 12;

    while ((len = packetData[initOffs]) > 0) {
      initOffs += len + 1;
    }

    // Starting at the old name's zero byte reuses it as the terminator of the new name.
    for (int i = initOffs; i < packetData.length; i++) {
      list.add(packetData[i]);
    }

    byte[] result = new byte[list.size()];

    for (int i = 0; i < list.size(); i++) {
      result[i] = list.get(i);
    }

    return result;
  }

  @Override
  public void run() {
    try {
      processIPPacket();
    } catch (Exception e) {
      Logger.debug(e.toString());
    }
  }
}
