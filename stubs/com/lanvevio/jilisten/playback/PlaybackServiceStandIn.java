// Stand-in for JiListen's PlaybackService (com.bobo.jilisten): answers the Messenger protocol that AutomationSession sends (state, playlists, audio_acquire, audio_release, audio_resume, coordination_renew, quiet_acquire, disconnect) from the state it holds, and records every command it got.
package com.lanvevio.jilisten.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlaybackServiceStandIn {
    public final List<String> commands = new ArrayList<>();
    /** Playlist id to title, as "playlists" lists them. */
    public final Map<String, String> playlists = new LinkedHashMap<>();
    public boolean playing = true;
    public boolean bluetooth;
    public int coordinationVersion = 2;
    private boolean handoffActive;
    private String resumeToken = "";
    private int tokens;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what != 1) return;
            Bundle request = message.getData();
            String command = request.getString("command", "");
            commands.add(command);
            if ("disconnect".equals(command) || message.replyTo == null) return;
            Bundle reply = answer(command, request);
            Message out = Message.obtain(null, 2, message.arg1, 0);
            out.setData(reply);
            try {
                message.replyTo.send(out);
            } catch (Exception ignored) {
            }
        }
    });

    public IBinder binder() { return messenger.getBinder(); }

    public boolean isHandoffActive() { return handoffActive; }

    private Bundle answer(String command, Bundle request) {
        Bundle reply = new Bundle();
        reply.putBoolean("ok", true);
        reply.putInt("version", 1);
        switch (command) {
            case "state":
                putState(reply);
                break;
            case "playlists":
                reply.putStringArrayList("ids", new ArrayList<>(playlists.keySet()));
                reply.putStringArrayList("titles", new ArrayList<>(playlists.values()));
                break;
            case "audio_acquire":
            case "quiet_acquire":
                reply.putBoolean("output_released", true);
                reply.putBoolean("was_playing", playing);
                resumeToken = "resume-" + (++tokens);
                reply.putString("resume_token", resumeToken);
                handoffActive = true;
                playing = false;
                putState(reply);
                break;
            case "coordination_renew":
                reply.putBoolean("ok", handoffActive);
                if (!handoffActive) reply.putString("message", "吉听已结束联动");
                break;
            case "audio_release":
                handoffActive = false;
                break;
            case "audio_resume":
                boolean matches = resumeToken.equals(request.getString("resume_token", ""));
                reply.putBoolean("ok", matches);
                if (matches) playing = true;
                else reply.putString("message", "恢复凭据无效");
                break;
            default:
                reply.putBoolean("ok", false);
                reply.putString("message", "不支持的命令：" + command);
        }
        return reply;
    }

    private void putState(Bundle reply) {
        reply.putInt("coordination_version", coordinationVersion);
        reply.putInt("library_backup_version", 1);
        reply.putInt("quiet_version", 1);
        reply.putBoolean("playing", playing);
        reply.putBoolean("bluetooth", bluetooth);
        reply.putBoolean("audio_handoff_active", handoffActive);
        reply.putBoolean("audio_resume_available", !playing && !resumeToken.isEmpty());
    }
}
