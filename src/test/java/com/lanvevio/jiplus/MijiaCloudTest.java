/*
 * Runs one full pass against a local Mijia cloud server. Three devices are seeded, the app's
 * preferences are pointed at the server's URL, and then MijiaApi runs QR login, device listing and
 * a property write and read, in that order. The session from loginWithToken is passed to every
 * later call.
 */
package com.lanvevio.jiplus;
import static org.junit.Assert.*;
import android.app.Application;
import java.util.List; import org.json.JSONObject; import org.junit.Test; import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
/** Mijia account and devices: the "mijia_url" setting points MijiaApi at the cloud stand-in; QR login, paged device list with rooms, a property write and read. */
public class MijiaCloudTest {
  @Test public void qrLoginListsDevicesAndReadsProperty() throws Exception {
    MijiaCloudStandIn cloud = new MijiaCloudStandIn();
    try {
      // With a page size of 2 and three devices, the listing needs a second page, and the count of
      // 3 checks that both pages are joined.
      cloud.pageSize = 2;
      cloud.addDevice(new JSONObject().put("did", "101").put("name", "台灯").put("model", "yeelink.light.lamp1").put("isOnline", true), "书房");
      cloud.addDevice(new JSONObject().put("did", "102").put("name", "风扇").put("model", "dmaker.fan.p5").put("isOnline", true), "客厅");
      cloud.addDevice(new JSONObject().put("did", "103").put("name", "插座").put("model", "cuco.plug.v3").put("isOnline", false), "客厅");
      Application app = RuntimeEnvironment.getApplication();
      // commit writes synchronously, so the URL is stored before the session singleton and login
      // calls run.
      app.getSharedPreferences("startx_store", 0).edit().putString("mijia_url", cloud.url()).commit();
      DeviceSession.getInstance(app);
      JSONObject login = MijiaApi.fetchLoginUrl();
      assertTrue(MijiaApi.downloadQrImage(login.getString("qr")).length > 8);
      // Before the scan, the poll gives null after waiting up to 5000 ms, so the login is still
      // pending.
      assertNull(MijiaApi.pollLoginResult(login.getString("lp"), 5_000));
      cloud.scan();
      JSONObject session = MijiaApi.loginWithToken(MijiaApi.pollLoginResult(login.getString("lp"), 5_000));
      List<MeshDeviceModel.DeviceInfo> devices = MijiaApi.listHomes(session);
      assertEquals(3, devices.size());
      assertEquals("101", devices.get(0).did); assertEquals("书房", devices.get(0).roomName); assertEquals("客厅", devices.get(2).roomName);
      JSONObject target = new JSONObject().put("did", "102").put("siid", 2).put("piid", 1);
      // Reading before any write to this property must throw IOException.
      try { MijiaApi.readDeviceProperty(session, target); fail(); } catch (java.io.IOException expected) { }
      // The target is copied through its JSON text, so adding "value" leaves the read target
      // unchanged.
      assertEquals("已确认设备状态", MijiaApi.invokeSpecOperation(session, new JSONObject(target.toString()).put("value", true)));
      // After the write, the read returns the Boolean true that was written.
      assertEquals(true, MijiaApi.readDeviceProperty(session, target));
    } finally { cloud.stop(); }
  }
}
