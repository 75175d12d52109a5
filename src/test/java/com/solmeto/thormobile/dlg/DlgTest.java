package com.solmeto.thormobile.dlg;

import static com.solmeto.thormobile.AppTestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.dlg.ProxyAndTrafficActionInfo;
import com.solmeto.thormobile.domain.dlg.helper.CheckSum;
import com.solmeto.thormobile.domain.dlg.helper.DNSClient;
import com.solmeto.thormobile.domain.dlg.helper.DNSResolver;
import com.solmeto.thormobile.domain.dlg.helper.IPPacket;
import com.solmeto.thormobile.domain.dlg.helper.UDPPacket;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.handlers.db.IDlgDbHandler;
import com.solmeto.thormobile.domain.licensing.ClientInfo;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.licensing.ProductInfo;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.services.DlgFilterService;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;
import com.solmeto.thormobile.ui.MainActivity;
import com.solmeto.thormobile.ui.fragments.DlgFragment;

import io.reactivex.disposables.CompositeDisposable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The DNS filter and the DLG screen, against the core service stand-in (filter,
 * domain reports, malicious-domain log) and dnsmasq as the upstream DNS server. A stored licence
 * stands for a past activation. The test does the host's parts: it completes the DownloadManager
 * request and hands DNSResolver the packets the VPN tunnel would carry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DlgTest {
    /**
     * The query's source address; assertAnswer expects it as the reply's destination.
     */
    private static final byte[] DEVICE_IP = {10, 0, 2, 15};
    /**
     * The query's destination address; assertAnswer expects it as the reply's source.
     */
    private static final byte[] VIRTUAL_DNS_IP = {10, 10, 10, 10};

    /**
     * Static because the servers are shared by every test in the class and are only stopped in
     * stopServers.
     */
    private static CoreServiceStandIn sCoreService;
    private static File sData;
    private static Process sDnsmasq;

    private Application mApp;

    @BeforeClass
    public static void startServers() throws Exception {
        sData = Files.createTempDirectory("dlg-core").toFile();
        Files.write(new File(sData, "malicious-domains.txt").toPath(), "evil.example Phishing\n".getBytes(UTF_8));
        sCoreService = AppTestSupport.startCoreService(sData);

        // Upstream DNS: the sinkhole name and the real names have addresses of their own.
        File hosts = new File(sData, "dns-hosts");
        // Each name gets its own 192.0.2.x address, so the address in an answer shows which name
        // was actually asked upstream.
        Files.write(hosts.toPath(), ("192.0.2.10 clean.example\n192.0.2.66 www.evil.example\n"
                + "192.0.2.99 dns-sinkhole-blocked.example\n").getBytes(UTF_8));
        int port;
        // Binding port 0 makes the system pick a free loopback port, and the socket is closed
        // before dnsmasq starts so dnsmasq can bind it.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList("dnsmasq", "--keep-in-foreground", "--no-resolv",
                "--no-hosts", "--conf-file=/dev/null", "--addn-hosts=" + hosts, "--listen-address=127.0.0.1",
                "--port=" + port, "--bind-interfaces", "--pid-file="));
        // Started as root, dnsmasq otherwise changes to an unprivileged user.
        if ("root".equals(System.getProperty("user.name"))) command.add("--user=root");
        sDnsmasq = new ProcessBuilder(command).inheritIO().start();
        // These properties are read when DNSClient is built, which startAppWithLicense does again
        // before each test.
        System.setProperty("dns.server", "127.0.0.1");
        System.setProperty("dns.port", Integer.toString(port));

        byte[] query = dnsQuery("clean.example");
        // Queries are sent every 200 ms until dnsmasq answers. After 10 seconds, or once the
        // process has exited, the assertion inside the catch fails the class.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(200);
                socket.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(), port));
                socket.receive(new DatagramPacket(new byte[512], 512));
                break;
            } catch (IOException notYet) {
                assertTrue("dnsmasq did not start", System.currentTimeMillis() < deadline && sDnsmasq.isAlive());
            }
        }
    }

    @AfterClass
    public static void stopServers() {
        sDnsmasq.destroy();
        sCoreService.stop();
        // Clears the JVM-wide properties the servers set, so later test classes do not point at
        // servers that are already gone.
        for (String key : new String[]{"coreservice.url", "dns.server", "dns.port"}) System.clearProperty(key);
    }

    @Before
    public void startAppWithLicense() throws Exception {
        mApp = AppTestSupport.startApp();
        // DNSClient reads the dns.* settings when it is built.
        Constructor<DNSClient> dnsClient = DNSClient.class.getDeclaredConstructor();
        dnsClient.setAccessible(true);
        field(DNSClient.class, "INSTANCE").set(null, dnsClient.newInstance());

        // storeLicense returns the licence it stored. Fields are added to it and it is saved again
        // under "LicenseInfo", overwriting the first copy.
        LicenseInfo license = AppTestSupport.storeLicense(500, TimeUnit.DAYS.toMillis(10));
        // The user named in domain reports, and a product that covers DLG.
        license.clientInfo = new ClientInfo();
        license.clientInfo.username = "user";
        license.products = Collections.singletonList(new ProductInfo());
        license.products.get(0).type = 300;
        AppTestSupport.localStorage().saveObject("LicenseInfo", license, LicenseInfo.class);
    }

    @Test
    public void filterIsDownloadedThenQueriesAreAnsweredSinkholedOrWhitelisted() throws Exception {
        // Counts onDomainBlocked calls, so each lookup can be checked for whether it counted as a
        // block.
        AtomicInteger blocks = new AtomicInteger();
        Provider.getInstance().dlgHandler.addListener(new IDlgListener() {
            @Override public void onDomainBlocked() { blocks.incrementAndGet(); }
            @Override public void onVpnStatusChanged() { }
        });
        Provider.getInstance().dlgHandler.start();

        // The host's part of DownloadManager: fetch the recorded URL into its destination.
        DownloadManager downloads = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request ids are not known in advance, so the scan starts at 0. A positive request count
        // means an entry exists for the scan to find.
        waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries the id, as DownloadManager would send it, and the app
        // reacts by starting DlgFilterService.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        assertEquals(DlgFilterService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        assertAnswer(resolve("clean.example"), "clean.example", "192.0.2.10");
        assertEquals(0, blocks.get());

        // Asked upstream as the sinkhole name, answered under the original one; a whitelist entry
        // that merely contains the name lets nothing through.
        Provider.getInstance().dlgHandler.addWhitelist("notevil.example");
        // Adding to the whitelist is asynchronous, so the test waits until the policy's whitelist
        // string shows the entry.
        waitFor(() -> "notevil.example".equals(Provider.getInstance().getPolicy().groupPolicyDLG.whitelistDomains));
        assertAnswer(resolve("www.evil.example"), "www.evil.example", "192.0.2.99");
        waitFor(() -> blocks.get() == 1 && records().size() == 1
                && Provider.getInstance().dlgHandler.getAllDomains().size() == 1);
        assertEquals("www.evil.example", GsonSerializer.deserialize(records().get(0), ProxyAndTrafficActionInfo.class).url);
        assertEquals("Phishing", Provider.getInstance().dlgHandler.getAllDomains().get(0).threatType);

        // A whitelisted parent domain lets the name through, ahead of the infected-domain cache.
        Provider.getInstance().dlgHandler.addWhitelist("evil.example");
        // The second entry is appended after a comma, in the order the entries were added.
        waitFor(() -> "notevil.example,evil.example".equals(Provider.getInstance().getPolicy().groupPolicyDLG.whitelistDomains));
        assertAnswer(resolve("www.evil.example"), "www.evil.example", "192.0.2.66");
        assertEquals(1, blocks.get());
        assertEquals(1, records().size());
    }

    @Test
    public void dlgScreenCountsListsAndWhitelistsBlockedDomains() throws Exception {
        // Read by reflection, so the seeded rows go into the same history the screen shows.
        IDlgDbHandler history = (IDlgDbHandler) field(Provider.class, "mDlgDbHandler").get(Provider.getInstance());
        for (String domain : new String[]{"bad.example", "evil.example"}) {
            DlgModel blocked = new DlgModel();
            blocked.domain = domain;
            blocked.threatType = "Phishing";
            blocked.timestamp = new Date();
            history.add(blocked);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work, so the first screen is in place before the button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonViewDlg).performClick();
        waitFor(() -> activity.findViewById(R.id.listViewDlgWhitelist) != null);
        ExpandableListView blockedList = activity.findViewById(R.id.expandableListViewDlgBlocked);
        ListView whitelist = activity.findViewById(R.id.listViewDlgWhitelist);
        waitFor(() -> "2".equals(((TextView) activity.findViewById(R.id.textViewDlgDetectionCount)).getText().toString())
                && blockedList.getChildCount() == 2);
        // Both rows carry nearly the same time, so the position of evil.example is read from the
        // adapter instead of being assumed.
        int evil = ((DlgModel) blockedList.getExpandableListAdapter().getGroup(0)).domain.equals("evil.example") ? 0 : 1;
        assertEquals("evil.example", ((TextView) blockedList.getChildAt(evil).findViewById(R.id.textViewDomain)).getText().toString());
        assertEquals(0, whitelist.getCount());

        // Unblock from the details row of the blocked tab.
        blockedList.expandGroup(evil);
        // Expanding one group adds its details row, so the list shows three views. That row sits
        // at evil + 1 whether evil.example is group 0 or group 1.
        waitFor(() -> blockedList.getChildCount() == 3);
        blockedList.getChildAt(evil + 1).findViewById(R.id.buttonUnblock).performClick();
        // The button is expected to turn disabled once the domain is whitelisted.
        waitFor(() -> "evil.example".equals(Provider.getInstance().getPolicy().groupPolicyDLG.whitelistDomains)
                && whitelist.getCount() == 1
                && !blockedList.getChildAt(evil + 1).findViewById(R.id.buttonUnblock).isEnabled());
        assertEquals("evil.example was added to the whitelist", ShadowToast.getTextOfLatestToast());
        assertEquals("evil.example", whitelist.getItemAtPosition(0));

        // Remove it again from the whitelist tab.
        ((TabLayout) activity.findViewById(R.id.tabLayoutDlg)).getTabAt(1).select();
        waitFor(() -> whitelist.getChildCount() == 1);
        whitelist.getChildAt(0).findViewById(R.id.buttonRemove).performClick();
        // Removing the last entry leaves an empty string, not null, and the unblock button turns
        // enabled again.
        waitFor(() -> "".equals(Provider.getInstance().getPolicy().groupPolicyDLG.whitelistDomains)
                && whitelist.getCount() == 0
                && blockedList.getChildAt(evil + 1).findViewById(R.id.buttonUnblock).isEnabled());
        // Whitelisting and removal leave the blocked history alone, so the count stays at 2.
        assertEquals("2", ((TextView) activity.findViewById(R.id.textViewDlgDetectionCount)).getText().toString());

        // Leaving the screen drops its pending and finished queries with its views.
        Object dlgScreen = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragmentMain)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((CompositeDisposable) field(DlgFragment.class, "mDisposable").get(dlgScreen)).size());
    }

    /**
     * Hands DNSResolver an IPv4/UDP DNS query from the device to the virtual DNS address, as
     * DlgFilterService reads it from the tunnel, and returns what it writes back.
     */
    private static byte[] resolve(String name) throws Exception {
        byte[] dns = dnsQuery(name);
        byte[] packet = new byte[1024];
        // Twenty bytes of IPv4 header plus eight of UDP come before the DNS message; for
        // clean.example the query is 31 bytes, so the total is 59 bytes.
        int length = 28 + dns.length;
        // IPv4 header: version 4 with a 5-word header, total length, zero id and fragment fields,
        // TTL 64, protocol 17 (UDP) and a zero checksum, then the two addresses. UDP header: ports
        // 40000 and 53, the length and a zero checksum.
        ByteBuffer.wrap(packet).put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0)
                .put((byte) 64).put((byte) 17).putShort((short) 0).put(DEVICE_IP).put(VIRTUAL_DNS_IP)
                .putShort((short) 40000).putShort((short) 53).putShort((short) (8 + dns.length)).putShort((short) 0)
                .put(dns);
        // Confirms that IPPacket reads UDP as the protocol from this layout before DNSResolver is
        // given it.
        assertEquals(17, new IPPacket(packet, 0, length).getProt());
        ByteArrayOutputStream tunnel = new ByteArrayOutputStream();
        // run() executes on the test thread, and the wait covers a reply written after it returns.
        new DNSResolver(new UDPPacket(packet, 0, length), tunnel).run();
        waitFor(() -> tunnel.size() > 0);
        return tunnel.toByteArray();
    }

    /**
     * A valid IPv4/UDP answer back to the device, for the asked name, with the one address.
     */
    private static void assertAnswer(byte[] response, String name, String address) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(response);
        assertEquals(0x45, response[0]);
        // A total length equal to the array length means exactly one packet was written to the
        // tunnel.
        assertEquals(response.length, in.getShort(2));
        assertArrayEquals(VIRTUAL_DNS_IP, Arrays.copyOfRange(response, 12, 16));
        assertArrayEquals(DEVICE_IP, Arrays.copyOfRange(response, 16, 20));
        // A correct IPv4 header checksum makes the sum over all 20 header bytes come out 0.
        assertEquals(0, CheckSum.chkSum(response, 0, 20));
        assertEquals(53, in.getShort(20));
        // 40000 is too large for a signed short, so the read value is masked back to its unsigned
        // form.
        assertEquals(40000, in.getShort(22) & 0xFFFF);
        assertEquals(response.length - 20, in.getShort(24));
        // The UDP checksum covers a pseudo-header (both addresses, a zero byte with protocol 17,
        // and the UDP length) followed by the UDP segment, and comes out 0 when correct.
        ByteBuffer pseudo = ByteBuffer.allocate(12 + response.length - 20).put(response, 12, 8)
                .putShort((short) 17).putShort((short) (response.length - 20)).put(response, 20, response.length - 20);
        assertEquals(0, CheckSum.chkSum(pseudo.array(), 0, pseudo.capacity()));
        // DNS: the query's id, one answer, the original question, the address last.
        assertEquals(0x1234, in.getShort(28));
        // The answer count is at offset 6 of the DNS header, which sits 28 bytes into the packet.
        assertEquals(1, in.getShort(34));
        byte[] question = dnsQuery(name);
        // The question starts after the 12-byte DNS header, at packet offset 40, and must match
        // the query byte for byte.
        assertArrayEquals(Arrays.copyOfRange(question, 12, question.length),
                Arrays.copyOfRange(response, 40, 28 + question.length));
        assertEquals(address, InetAddress.getByAddress(Arrays.copyOfRange(response, response.length - 4, response.length)).getHostAddress());
    }

    /**
     * A recursive DNS query for the A record of the name.
     */
    private static byte[] dnsQuery(String name) {
        // 12 header bytes plus the encoded name (its length plus 2) plus 4 bytes of type and
        // class; for "clean.example", 12 + 15 + 4 = 31 = 18 + 13. The size counts characters, so
        // names must be ASCII. Flags 0x0100 ask for recursion, one question, and zero counts for
        // the remaining sections.
        ByteBuffer query = ByteBuffer.allocate(18 + name.length()).putShort((short) 0x1234).putShort((short) 0x0100)
                .putShort((short) 1).putShort((short) 0).putInt(0);
        // Each dot-separated label is written as a length byte followed by its bytes.
        for (String label : name.split("\\.")) query.put((byte) label.length()).put(label.getBytes(UTF_8));
        // A zero byte ends the name; type 1 and class 1 ask for an IPv4 address in the Internet
        // class.
        return query.put((byte) 0).putShort((short) 1).putShort((short) 1).array();
    }

    private static List<String> records() {
        return AppTestSupport.records(sData, "received-malicious-domains.jsonl");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones, and
        // setAccessible opens private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
