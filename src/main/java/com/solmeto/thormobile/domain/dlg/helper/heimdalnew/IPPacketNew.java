/*
 * Decodes an IP packet's version, header length and protocol number from its first header bytes;
 * getOffset builds on that header length.
 */
package com.solmeto.thormobile.domain.dlg.helper.heimdalnew;

public class IPPacketNew {

    private int mVersion = 0;
    private int mHeaderLength = 0;
    private int mProtocol = 0;
    private int mLength = 0;

    public IPPacketNew(byte[] packetBuffer, int packetLength) {
        mLength = packetLength;
        mVersion = (packetBuffer[0] & 0xF0) >> 4;
        if (mVersion == 4)
        {
            mHeaderLength = (packetBuffer[0] & 0x0F) * 4;
            mProtocol = packetBuffer[9];
        }
        else
        {
            mProtocol = packetBuffer[6];
            mHeaderLength = 40;
        }
    }

    public int read(byte[] buffer) {
        return 0;
    }

    public void write(byte[] buffer) {

    }

    public int getOffset()
    {
        // For an IPv4 header whose low nibble is 5 this gives 5 * 4 + 8 = 28.
        return mHeaderLength + 8;
    }

    public int getProtocol()
    {
        return mProtocol;
    }

}
