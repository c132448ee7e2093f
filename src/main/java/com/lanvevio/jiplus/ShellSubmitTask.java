/*
 * Submits one shell request to the EVCC session for a pending self-uninstall enforcement and
 * reports the outcome. It first checks that enforcement is still due and its id equals expectedId,
 * then that the client is open and still on the same session. It then calls executeShell, maps the
 * response to an event and reason for reportInstallEvent, and passes the result or failure text to
 * the callback.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.IEvccApiSession;

class ShellSubmitTask implements Runnable {
    final EvccClient client;
    final String expectedId;
    final EvccClient.ShellCallback callback;
    final IEvccApiSession session;
    final String action;
    final EvccShellRequest request;
    ShellSubmitTask(EvccClient client, String expectedId, EvccClient.ShellCallback callback, IEvccApiSession session, String action, EvccShellRequest request) {
        this.client = client;
        this.expectedId = expectedId;
        this.callback = callback;
        this.session = session;
        this.action = action;
        this.request = request;
    }

    @Override
    public void run() {
        EvccOperationResult submitted = null;
    String failure = null;
    String event = "evcc_failed";
    String reason = "";
    if (!(LicenseManager.getInstance(client.context).isSelfUninstallDue()
        && expectedId.equals(LicenseManager.getInstance(client.context).getEnforcementId()))) {
      // A stale request is answered with a failure, but unlike a changed session it reports no
      // install event.
      client.notifyShellResult(callback, null, "签名卸载处置请求已失效");
      return;
    }
    synchronized (client.lock) {
      if (client.closed || client.session != session) {
          client.reportInstallEvent(expectedId, action,
          "evcc_failed", "evcc_session_changed", "");
        client.notifyShellResult(callback, null, "EVCC 会话已变化");
        return;
      }
    }
    try {
      submitted = session.executeShell(request);
      if (submitted == null) {
        event = "evcc_failed";
        reason = "evcc_no_response";
        failure = "EVCC 返回空响应";
      } else if (!submitted.isSuccess() || submitted.failedCount > 0) {
        event = "evcc_failed";
        reason = "evcc_rejected";
      } else {
          event = "evcc_submitted";
          reason = "";
      }
    } catch (Throwable throwable) {
      failure = client.errorMessage(throwable);
      event = "evcc_failed";
      reason = "evcc_exception";
    }
    client.reportInstallEvent(expectedId, action, event, reason,
      submitted == null ? "" : submitted.status);
    client.notifyShellResult(callback, submitted, failure);
  }
}
