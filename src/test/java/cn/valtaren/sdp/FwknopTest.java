/*
 * Exercises single packet authorization from the client against a stub gateway on loopback. Each
 * test starts the gateway on a free UDP port, points the client at it through a system property,
 * and opens an idle TCP listener whose port is the access the knock asks for. The gateway handles
 * packets on its own threads, so results are read back by polling its grants, refusals or issued
 * SMS codes through await. tearDown closes both sockets and clears the property and the stored RSA
 * key, so no test inherits another's enrolment.
 */
package cn.valtaren.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valtaren.enterplorer.tools.DeviceTool;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.gateway.SdpGateway;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FwknopTest {
    private static final String MOBILE = "13800000000";
    private Application app;
    private SdpGateway gateway;
    private ServerSocket service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = new SdpGateway(InetAddress.getLoopbackAddress(), 0, SdpGateway.DEFAULT_KEY, SdpGateway.DEFAULT_HMAC_KEY);
        gateway.start();
        // Sends the client's SPA packets to the stub's ephemeral UDP port; it is set before any
        // knock and cleared again in tearDown.
        System.setProperty(SDPCore.SPA_PORT_SETTING, String.valueOf(gateway.getUdpPort()));
        // Port 0 lets the system pick a free port; nothing accepts on it, since it only gives the
        // knock a real port to request.
        service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        service.close();
        gateway.stop();
        System.clearProperty(SDPCore.SPA_PORT_SETTING);
        RSAKeyManagerUtils.clearKey();
    }

    @Test
    public void knockForUserIsGrantedItsAccessAtTheGateway() {
        int port = service.getLocalPort();
        new Fwknop(app, "alice", "127.0.0.1", port, 0).knock();
        // The supplier yields null while no grant exists, so await keeps polling until the first
        // grant arrives or five seconds pass.
        List<SdpGateway.Grant> grants = await(() -> gateway.getGrants().isEmpty() ? null : gateway.getGrants());
        assertEquals("alice", grants.get(0).user);
        assertEquals(DeviceTool.getDevicesID(app), grants.get(0).device);
        // The requested access is the protocol plus the listener's port, e.g. tcp/43125 for port
        // 43125.
        assertEquals("tcp/" + port, grants.get(0).access);
    }

    @Test
    public void knockUnderAnotherHmacKeyOrOutsideTheTimeWindowIsRefused() {
        SDPCore core = SDPCoreHelper.getSdpCore();
        // Both sends return 0 because a refused packet is only visible at the gateway; the -600
        // argument puts the second packet outside the gateway's time window, as the stale refusal
        // asserted below shows.
        assertEquals(0, core.fwknopDynamic("", "alice", "device-1", "127.0.0.1", SdpGateway.DEFAULT_KEY, "ANOTHER_HMAC_KEY", 0, "tcp/8443"));
        assertEquals(0, core.fwknopDynamic("", "alice", "device-1", "127.0.0.1", SdpGateway.DEFAULT_KEY, SdpGateway.DEFAULT_HMAC_KEY, -600, "tcp/8443"));
        // Waits for both refusals; the checks below expect them in sending order, HMAC first.
        List<String> refusals = await(() -> gateway.getRefusals().size() < 2 ? null : gateway.getRefusals());
        assertTrue(refusals.get(0), refusals.get(0).startsWith("bad HMAC"));
        assertTrue(refusals.get(1), refusals.get(1).startsWith("stale packet"));
        assertTrue(gateway.getGrants().isEmpty());
    }

    @Test
    public void smsRegistrationAndActivationEnrolTheClientKeyOfThisDevice() {
        int port = service.getLocalPort();
        Fwknop fwknop = new Fwknop(app, MOBILE, "127.0.0.1", port, 0);
        assertEquals(0, fwknop.sendSms(MOBILE, "LICENCE-1"));
        String deviceId = DeviceTool.getDevicesID(app);
        String code = await(() -> gateway.getSmsCode(deviceId));

        assertEquals(0, fwknop.deviceActive(MOBILE, code));
        // The activation itself yields the first grant, so the knock below must add a second one.
        await(() -> gateway.getGrants().isEmpty() ? null : 1);
        // Later knocks are signed with the client key that the activation enrolled.
        fwknop.knock();
        await(() -> gateway.getGrants().size() < 2 ? null : 2);
        assertTrue(gateway.getRefusals().isEmpty());
        // The activation posted over HTTP carries the same device id.
        assertEquals(deviceId, gateway.acceptActivation(fwknop.getInitSpaData(MOBILE, code), code));
    }

    /**
     * Polls every 20 ms for up to 5 s; an interrupt fails the test instead of being swallowed.
     */
    private static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        T result = value.get();
        while (result == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            result = value.get();
        }
        assertNotNull("gateway did not answer", result);
        return result;
    }
}
