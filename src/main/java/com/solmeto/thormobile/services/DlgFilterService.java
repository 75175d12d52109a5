/*
 * Runs a local VPN whose only routes are two virtual DNS addresses, so DNS queries sent to them
 * enter the tunnel. onStartCommand builds the tunnel and starts run() on a reader thread. That
 * thread hands each UDP packet it reads to its own DNSResolver thread, which gets the tunnel's
 * output stream for replies. stopService, reached through stop() or onRevoke, clears
 * mIsVpnConnected and closes the tunnel to end the loop. The static INSTANCE lets other code call
 * isRunning and stop without a service reference.
 */
package com.solmeto.thormobile.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.dlg.helper.DNSResolver;
import com.solmeto.thormobile.domain.dlg.helper.IPPacket;
import com.solmeto.thormobile.domain.dlg.helper.UDPPacket;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.ui.fragments.DlgTestFragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class DlgFilterService extends VpnService implements Runnable {

    private Provider mProvider;

    private static List<IDlgListener> mVpnListeners = new ArrayList<>();
    private Thread mServiceThread;
    /**
     * This flag is written on the thread that runs onStartCommand and stopService, and read by the
     * loop on mServiceThread. Being volatile makes a cleared flag visible to that loop.
     */
    private volatile boolean mIsVpnConnected;
    private ParcelFileDescriptor mVpnInterface;
    private FileInputStream mIn = null;
    private FileOutputStream mOut = null;

    /**
     * These four strings are the interface and DNS addresses for the tunnel. Only the virtual DNS
     * addresses are routed, as /32 and /128, so other traffic stays outside the tunnel.
     */
    private static String ADDRESS_IPV4 = "10.0.2.15";
    private static String VIRTUALDNS_IPV4 = "10.10.10.10";
    private static String ADDRESS_IPV6 = "fdc8:1095:91e1:aaaa:aaaa:aaaa:aaaa:aaa2";
    private static String VIRTUALDNS_IPV6 = "fdc8:1095:91e1:aaaa:aaaa:aaaa:aaaa:aaa1";

    // current service instance, set in onStartCommand
    private static volatile DlgFilterService INSTANCE;

    public DlgFilterService() {
        mProvider = Provider.getInstance();
    }

    /**
     * Returns false before any start. After a start it reflects the current instance's flag, which
     * stays false when establish failed.
     */
    public static boolean isRunning() {
        if (INSTANCE == null) {
            return false;
        }
        return INSTANCE.mIsVpnConnected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        INSTANCE = this;

        // A repeated start command while the tunnel is up leaves the existing tunnel and reader
        // thread in place.
        if (mIsVpnConnected) {
            Logger.debug("Already connected.");

            return START_STICKY;
        }

        try {

            mIsVpnConnected = false;

            Builder builder = new Builder();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, DlgTestFragment.class), 0);

            builder.setSession("Heimdal DNS Filter");

            // IPv4
            builder.addAddress(ADDRESS_IPV4, 24).addDnsServer(VIRTUALDNS_IPV4).addRoute(VIRTUALDNS_IPV4, 32);

            // IPv6
            builder.addAddress(ADDRESS_IPV6, 48).addDnsServer(VIRTUALDNS_IPV6).addRoute(VIRTUALDNS_IPV6, 128);

            // Blocking mode makes mIn.read in run() wait for a packet instead of returning at
            // once, so the loop does not spin.
            builder.setBlocking(true);
            mVpnInterface = builder.setConfigureIntent(pendingIntent).establish();

            // establish returns null when the app has not been prepared for VPN use. In that case
            // no thread starts and isRunning stays false.
            if (mVpnInterface != null) {

                mIn = new FileInputStream(mVpnInterface.getFileDescriptor());
                mOut = new FileOutputStream(mVpnInterface.getFileDescriptor());

                Logger.debug("VPN Connected!");

                // The flag is set before the thread starts, so the loop's first check sees it as
                // true.
                mIsVpnConnected = true;

                mServiceThread = new Thread(this);
                mServiceThread.start();

            } else {
                Logger.debug("Error! Cannot get VPN Interface! Try restart!");
            }

        } catch (Exception e) {
            Logger.debug(e.toString());
        }

        return START_STICKY;
    }

    public static void stop() {
        if (INSTANCE != null) {
            INSTANCE.stopService();
        }
    }

    /**
     * If the tunnel never came up, these fields are null. The first close then throws, and the
     * catch only logs it.
     */
    public void stopService() {
        try {
            // Closing the tunnel ends the loop's blocking read, so join does not wait for a
            // packet.
            mIsVpnConnected = false;
            mVpnInterface.close();
            mIn.close();
            mOut.close();
            mServiceThread.join();

            Logger.debug("Dlg service stopped.");
        } catch (Exception e) {
            Logger.debug("Error stop dlg service: " + e);
        }
    }

    @Override
    public void onRevoke() {
        Logger.debug("On revoked!");
        // Clears the flag and closes the tunnel, which ends the reader loop.
        stopService();
        mProvider.dlgHandler.vpnStatusChanged();

        super.onRevoke();
    }

    @Override
    public void run() {
        Logger.debug("VPN Runner Thread started!");
        // This runs on the reader thread, so the handler is notified after the flag became true.
        mProvider.dlgHandler.vpnStatusChanged();
        try {

            // The loop also ends when read throws after the tunnel is closed, and the outer catch
            // logs that case.
            while (mIsVpnConnected) {
                // a fresh buffer per packet, since resolvers run on their own threads
                byte[] packet = new byte[1024];
                int packetSize = mIn.read(packet);

                // A read that returns zero or -1 is skipped, and the loop goes on reading.
                if (packetSize > 0) {

                    try {
                        IPPacket parsedPacket = new IPPacket(packet, 0, packetSize);
                        // 17 is the IP protocol number for UDP. Packets with any other protocol
                        // are read and dropped.
                        if (parsedPacket.getProt() == 17) { // UDP?
                            UDPPacket udp = new UDPPacket(packet, 0, packetSize);
                            DatagramSocket dnsSocket = new DatagramSocket();

                            if (!protect(dnsSocket)) { // avoid tunneling the tunnel
                                Logger.debug("Cannot protect the tunnel");
                            }
                            dnsSocket.close();

                            // Each query gets its own thread. All resolvers write their replies
                            // back into the tunnel through the shared mOut.
                            Thread dnsResolver = new Thread(new DNSResolver(udp, mOut));
                            dnsResolver.start();
                        }

                    } catch (Exception e) {
                        // A packet that fails to parse is logged and skipped without ending the
                        // loop.
                        Logger.debug(e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(e.toString());
        }
    }
}
