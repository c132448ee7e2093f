/*
 * Adds an installation proof to an outgoing write request before the request is sent. It posts a
 * challenge request carrying the install id, public key, target path and SHA-256 hash of the body,
 * and for certain paths also the license credential. It checks the challenge that comes back,
 * signs a fixed message built from it with the install key, and sets three headers on the caller's
 * connection. The headers must be set before the connection is connected, since request properties
 * can't be changed afterwards.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ClientWriteProof {
    interface HttpPoster {
        String post(Context context, String relativePath, String json) throws Exception;
    }

    /**
     * The body must be exactly the bytes later written to the connection, because its hash is part
     * of the signed message.
     */
    static void postWithProof(Context context, HttpURLConnection connection, String relativePath, byte[] body) throws Exception {
        attachProofHeaders(context, connection, relativePath, body, AppInfo::postJson);
    }

    static void attachProofHeaders(
        Context context,
        HttpURLConnection connection,
        String relativePath,
        byte[] body,
        HttpPoster challengePoster) throws Exception {
        String installId = AppInfo.getInstallId(context);
        String publicKey = InstallKeyManager.getPublicKeyBase64(context);
        String bodyHash = InstallKeyManager.sha256Hex(body);
        JSONObject req = new JSONObject()
            .put("installId", installId)
            .put("publicKey", publicKey)
            .put("path", relativePath)
            .put("bodyHash", bodyHash);
        // License fields are added only for paths in the list below; if no credential pair exists,
        // the challenge request is sent without them.
        if (needsLicenseCredential(relativePath)) {
            JSONObject credential = LicenseManager.getInstance(context).getCredentialPair();
            if (credential != null) {
                req.put("licenseId", credential.getString("licenseId"))
                    .put("licenseCredential", credential.getString("credential"));
            }
        }
        JSONObject challengeResp;
        try {
            challengeResp = new JSONObject(challengePoster.post(context, "/api/client-write/challenge", req.toString()));
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so startsWith can't throw here.
            String message = String.valueOf(e.getMessage());
            if (message.startsWith("HTTP 401")) {
                try {
                    // Takes the JSON after the first brace, e.g. "HTTP 401
                    // {\"code\":\"installation_proof_required\"}"; that code becomes a
                    // log-specific IOException for /api/logs or a LicenseProofException otherwise,
                    // while other codes or unparsable text rethrow the original error.
                    int bodyStart = message.indexOf('{');
                    if (bodyStart >= 0 && "installation_proof_required".equals(new JSONObject(message.substring(bodyStart)).optString("code"))) {
                        if ("/api/logs".equals(relativePath)) {
                            throw new IOException("暂时无法验证日志上传，请到授权页联网检查后重试；原有授权和本地日志已保留");
                        }
                        throw new LicenseProofException();
                    }
                } catch (JSONException ignored) {
                    // Preserve the original authentication failure.
                }
            }
            throw e;
        }
        String challenge = challengeResp.getString("challenge");
        // The challenge must be exactly 64 lowercase hex characters and the keyId must match the
        // local key, otherwise nothing is signed.
        if (!challenge.matches("[a-f0-9]{64}")
            || !InstallKeyManager.getKeyId(context).equals(challengeResp.getString("keyId"))) {
            throw new IOException("安全上传验证响应无效，请稍后重试");
        }
        // Line order and the fixed POST method must match what the server rebuilds, or the proof
        // fails.
        String message = "jiplus-client-write-proof-v1\n"
            + challenge + "\n"
            + installId + "\n"
            + "POST\n"
            + relativePath + "\n"
            + bodyHash;
        connection.setRequestProperty("X-JiPlus-Challenge", challenge);
        connection.setRequestProperty("X-JiPlus-Challenge-Token", challengeResp.getString("challengeToken"));
        connection.setRequestProperty("X-JiPlus-Proof", InstallKeyManager.signPayload(context, message));
    }

    /**
     * Exact string match only, so a trailing slash or query string is not treated as needing
     * credentials.
     */
    static boolean needsLicenseCredential(String relativePath) {
        return "/api/logs".equals(relativePath)
            || "/api/community-submissions/submit".equals(relativePath)
            || "/api/community-submissions/resubmit".equals(relativePath)
            || "/api/function-shares/create".equals(relativePath)
            || "/api/property-library/eva-assistant/chat".equals(relativePath)
            || "/api/property-library/eva-assistant/vision".equals(relativePath);
    }

    /**
     * A distinct subtype lets callers tell a proof-required 401 apart from other IOExceptions.
     */
    static final class LicenseProofException extends IOException {
        LicenseProofException() {
            super("暂时无法验证当前授权，请到授权页联网检查后重试；原有授权和本地资料已保留");
        }
    }

    private ClientWriteProof() {}
}
