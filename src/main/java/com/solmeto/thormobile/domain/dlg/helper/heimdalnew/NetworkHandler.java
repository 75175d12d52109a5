/*
 * Classifies a raw packet by building an IPPacket over it and, for UDP, a UDPPacket over the same
 * bytes.
 */
package com.solmeto.thormobile.domain.dlg.helper.heimdalnew;

import com.solmeto.thormobile.domain.dlg.helper.IPPacket;
import com.solmeto.thormobile.domain.dlg.helper.UDPPacket;

public class NetworkHandler {

    public NetworkHandler(byte[] packetBuffer, int packetLength) {
        IPPacket ipPacket = new IPPacket(packetBuffer, 0, packetLength);
        // 0x11 is protocol number 17, which IP uses for UDP.
        if(ipPacket.getProt() == 0x11)
        {
            UDPPacket udpPacket = new UDPPacket(packetBuffer, 0, packetLength);
        }
    }

    public void read() {

    }

}
