/*
 * Sends one DNS query datagram to a configured server and waits for its reply, through a single
 * shared instance whose server address comes from the dns.server and dns.port system properties.
 * Each requestDNS call opens and closes its own socket, so calls share only the address.
 */
package com.solmeto.thormobile.domain.dlg.helper;

import com.solmeto.thormobile.helpers.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DNSClient {

  private static DNSClient INSTANCE = new DNSClient();
  private InetSocketAddress address;

  private static int TIMEOUT = 12000;

  private DNSClient() {
    try {
      address = new InetSocketAddress(InetAddress.getByName(System.getProperty("dns.server", "8.8.8.8")), Integer.getInteger("dns.port", 53));
    } catch (Exception ex) {
      Logger.debug("Unable to parse address: " + ex.toString());
    }

  }

  public static DNSClient getInstance() {
    return INSTANCE;
  }

  public void requestDNS(DatagramPacket request, DatagramPacket response) throws IOException {
    DatagramSocket socket = new DatagramSocket();

    try {
      request.setSocketAddress(address);
      // Receive waits at most 12 seconds before failing.
      socket.setSoTimeout(TIMEOUT);

      try {
        socket.send(request);
      } catch (IOException ex) {
        throw new IOException("Cannot reach " + address + "!" + ex.getMessage());
      }

      try {
        socket.receive(response);
      } catch (IOException ex) {
        throw new IOException("No DNS Response from " + address);
      }
    } finally {
      socket.close();
    }
  }
}
