// Stand-in for the theme entitlement service (entitlements.example): an HTTP server on 127.0.0.1 that refuses every request.
package example.entitlements;

import android.content.Context;

import example.RefusingStandIn;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Takes the app's entitlement requests (catalog, redeem, claim-trial, phone-session, restore,
 * refresh, resource-challenge, resource-grant) and answers each with HTTP 400 and an error that
 * names what was asked, as a service with no key for this install would. Every request is kept
 * with its action and body so a run can see what reached it. point() sets the app's
 * "entitlement_url" setting to this server.
 */
public final class EntitlementStandIn extends RefusingStandIn {
    public static final String PATH = "/api/property-library/entitlements/";

    public EntitlementStandIn() throws IOException {
        super(PATH);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** Points the app at this server through its startx_store "entitlement_url" setting. */
    public void point(Context context) {
        context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).edit()
                .putString("entitlement_url", baseUrl()).commit();
    }

    @Override
    protected String error(String action, JSONObject body) {
        if (body.optString("productId").length() > 0) return body.optString("productId") + " 在本车没有可用权益";
        return "本安装没有可用的增值权益（" + action + "）";
    }
}
