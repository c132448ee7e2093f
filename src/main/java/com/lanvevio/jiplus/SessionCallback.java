/*
 * Receives callbacks from the EVCC API session tied to one binder and moves each onto the client's
 * handlers. Property, variable and source-state events and resync requests go to the work handler,
 * and shell completions go to the main handler. Every posted step checks this callback's binder,
 * so it is ignored once another binder becomes current. A session close records a permission
 * denial, if any, and then reports the binder as dead.
 */
package com.lanvevio.jiplus;

import android.os.IBinder;

import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import com.valrivex.evcc.evccapi.IEvccApiCallback;
import com.valrivex.evcc.evccapi.IEvccApiSession;

class SessionCallback extends IEvccApiCallback.Stub {
    final EvccClient client;
    final IBinder binder;
    SessionCallback(EvccClient client, IBinder binder) {
        this.client = client;
        this.binder = binder;
    }

    @Override
    public void onPropertyEvent(EvccPropertyRecord record, long sequence, String name) {
    client.workHandler.post(new PropertyEventTask(SessionCallback.this, sequence, record, name));
  }

    @Override
    public void onVariableEvent(EvccVariableRecord record, long sequence, String name) {
        client.workHandler.post(new VariableEventTask(SessionCallback.this, sequence, record, name));
  }

    @Override
    public void onSourceStateChanged(EvccSourceState state, long sequence) {
        client.workHandler.post(new SourceStateTask(SessionCallback.this, sequence, state));
  }

  @Override
  public void onResyncRequired(long expected, long arrived) {
    // The arrived sequence, not the expected one, is what resyncSession stores as the client's
    // event sequence.
    client.workHandler.post(() -> resyncSession(binder, arrived));
  }

    @Override
    public void onShellCompleted(EvccShellResult result) {
    client.mainHandler.post(() -> deliverShellResult(binder, result));
  }

    @Override
    public void onSessionClosed(EvccOperationResult result) {
        synchronized (client.lock) {
        // The denial flag is set under the lock and only for the current binder, so a close from a
        // stale session cannot mark the current one as denied.
        if (client.isCurrentBinder(binder) && result != null
          && "PERMISSION_DENIED".equals(result.status)) {
            client.permissionDenied = true;
      }
      }
    client.onBinderDied(binder,
      "会话关闭: " + (result == null ? "?" : result.status));
  }

  private void resyncSession(IBinder binder, long nextSequence) {
        if (!client.isCurrentBinder(binder)) {
      return;
    }
        client.logStateMessage("事件缺失，等待重新建立基线");
        synchronized (client.lock) {
      client.eventSequence = nextSequence;
    }
        // The session is read under the lock, but restoreSubscriptions runs outside it.
        IEvccApiSession currentSession;
    synchronized (client.lock) {
      currentSession = client.session;
    }
    if (currentSession != null) {
      client.restoreSubscriptions(currentSession);
    }
  }

  private void deliverShellResult(IBinder binder, EvccShellResult result) {
        if (!client.isCurrentBinder(binder)) {
      return;
    }
        // A true return means the result was already consumed, so the log line and the general
        // listener are skipped.
        if (client.onShellResult(binder, result)) {
      return;
    }
        EvccClient.ShellListener l = client.shellCompletionListener;
        client.logMessage("EVCC Shell 完成 request="
        + (result == null ? "?" : result.requestId)
        + " status=" + (result == null ? "?" : result.status));
        if (l != null) {
      l.onShellCompleted(result);
    }
  }
}
