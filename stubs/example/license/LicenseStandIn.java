// Stand-in for the licence service (license.example): an HTTP server on 127.0.0.1 that refuses every request.
package example.license;

import android.content.Context;

import example.RefusingStandIn;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Takes the app's licence requests (redeem, refresh, phone-session, phone-claim, key-challenge,
 * owner-grant ...) and answers each with HTTP 400 and an error that names what was asked, as a
 * service that holds no licence for this install would. Every request is kept with its action and
 * body so a run can see what reached it. point() sets the app's "license_url" setting to this
 * server.
 */
public final class LicenseStandIn extends RefusingStandIn {
    public static final String PATH = "/api/property-library/licenses/";

    public LicenseStandIn() throws IOException {
        super(PATH);
    }

    /** The base the app puts "/api/property-library/licenses/<action>" after. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Points the app at this server through its startx_store "license_url" setting. */
    public void point(Context context) {
        context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).edit()
                .putString("license_url", baseUrl()).commit();
    }

    @Override
    protected String error(String action, JSONObject body) {
        if (body.optString("session").length() > 0) return "激活会话 " + body.optString("session") + " 不存在或已过期";
        if (body.optString("vin").length() > 0) return "车辆 " + body.optString("vin") + " 没有可用授权";
        return "本安装没有有效授权（" + action + "）";
    }
}
