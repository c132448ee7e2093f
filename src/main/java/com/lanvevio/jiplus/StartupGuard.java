/*
 * Builds the shell command and script for a watchdog that keeps the app running for one Android
 * user. buildLaunchCommand writes the base64-encoded guard script into a per-user private
 * directory, starts it detached unless a live copy already holds the lock, and prints readyMarker
 * once the guard is running; isReadyOutput then reads that command's result. The guard runs while
 * a secure setting holds the token, and relaunches the app when no process with the expected uid
 * exists or when the health value it reads is missing, stale or from the future.
 */
package com.lanvevio.jiplus;

import java.nio.charset.StandardCharsets;

final class StartupGuard {
    static final String ACTION_STARTUP_RECOVERY =
            "com.lanvevio.jiplus.STARTUP_RECOVERY";
    static final int FLAG_RECOVERY = 1;

    final int uid;
    final int userId;
    final String token;
    final String baseDir;
    final String controlKey;
    final String healthKey;

    StartupGuard(final int uid, final String token) {
        // Accepts only uids whose per-user part is in 10000 to 19999; for uid 1010123 that part is
        // 10123 and userId below is 10.
        if (uid < 10000 || (uid % 100000) < 10000
                || (uid % 100000) > 19999) {
            throw new IllegalArgumentException(
                    "Application UID required");
        }
        if (token == null
                || !token.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException(
                    "Invalid recovery token");
        }
        this.uid = uid;
        this.userId = uid / 100000;
        this.token = token;
        this.baseDir = "/data/local/tmp/jiplus-startup-u"
                + userId;
        this.controlKey =
                "jiplus_startup_guard";
        this.healthKey =
                "jiplus_startup_guard_health";
    }

    String buildLaunchCommand() {
        final String encoded = base64Encode(
                buildGuardScript()
                        .getBytes(StandardCharsets.UTF_8));
        // Exit codes 21 to 29 identify the failed step: a symlinked directory, lock or script, a
        // failed mkdir or chmod, a disabled setting, a stuck lock, or a guard not running after
        // start. The live check requires the lock's pid to be alive and its command line to
        // contain the script path, so a reused pid does not count.
        return "umask 077; BASE='" + baseDir
                + "'; TOKEN='" + token
                + "'; [ ! -L \"$BASE\" ] || exit 21; mkdir -p "
                + "\"$BASE\" || exit 22; chmod 700 "
                + "\"$BASE\" || exit 23; SCRIPT=\"$BASE/$TOKEN.sh\"; "
                + "LOCK=\"$BASE/$TOKEN.lock\"; [ ! -L \"$LOCK\" ]"
                + " && [ ! -L \"$SCRIPT\" ] || exit 24; [ "
                + "\"$(settings --user " + userId
                + " get secure '" + controlKey
                + "' 2>/dev/null)\" = \"$TOKEN\" ] || exit 25; "
                + "live() { P=$(cat \"$LOCK/pid\" 2>/dev/null); "
                + "case \"$P\" in ''|*[!0-9]*) return 1;; esac; "
                + "kill -0 \"$P\" 2>/dev/null && tr '\\000' ' ' "
                + "< \"/proc/$P/cmdline\" 2>/dev/null | grep -F -q "
                + "\"$SCRIPT\"; }; if ! live; then "
                + "  if [ -d \"$LOCK\" ]; then sleep 1; live || "
                + "{ rm -f \"$LOCK/pid\"; rmdir \"$LOCK\" || exit 26; }; fi; "
                + "  if ! live; then printf '%s' '" + encoded
                + "' | base64 -d > \"$SCRIPT\" || exit 27; "
                + "    chmod 700 \"$SCRIPT\" || exit 28; "
                + "    nohup setsid sh \"$SCRIPT\" </dev/null >/dev/null 2>&1 & "
                + "  fi; fi; sleep 1; live && [ \"$(settings --user " + userId
                + " get secure '" + controlKey + "' 2>/dev/null)\" = \"$TOKEN\" ] "
                + "|| exit 29; printf '%s\\n' '" + readyMarker() + "'";
    }

    boolean isReadyOutput(final int exitCode,
            final boolean timedOut,
            final String output) {
        // Any non-zero exit, timeout or missing output counts as not ready even if the marker was
        // printed.
        if (exitCode != 0 || timedOut
                || output == null) {
            return false;
        }
        for (final String line
                : output.split("\\r?\\n")) {
            if (readyMarker().equals(line.trim())) {
                return true;
            }
        }
        return false;
    }

    String readyMarker() {
        return "JIPLUS_GUARD_READY:" + token;
    }

    String buildGuardScript() {
        // The lock is a directory because mkdir is atomic, so a second copy exits at once. HUP,
        // INT and TERM exit through the EXIT trap, which removes the lock and the script. Each 5 s
        // pass skips while another user is in front or the device is not awake, and treats an
        // uptime jump of 20 s or more as a gap. A relaunch is due when the state was off, no
        // process with the expected uid exists, or the health time is absent, in the future or at
        // least 90 s old, and is limited to once per 30 s. With NOW 500, HT 400 and LAST_START
        // 480, a relaunch is due but held back until 510.
        return "#!/system/bin/sh\n"
                + "BASE='" + baseDir + "'\n"
                + "TOKEN='" + token + "'\n"
                + "U=" + userId + "\n"
                + "UID_EXPECTED=" + uid + "\n"
                + "CONTROL='" + controlKey + "'\n"
                + "HEALTH='" + healthKey + "'\n"
                + "PKG=com.lanvevio.jiplus\n"
                + "LOCK=\"$BASE/$TOKEN.lock\"\n"
                + "enabled() { [ \"$(settings --user \"$U\" get "
                + "secure \"$CONTROL\" 2>/dev/null)\" = \"$TOKEN\" ]; }\n"
                + "enabled || exit 0\n"
                + "mkdir \"$LOCK\" 2>/dev/null || exit 0\n"
                + "trap 'rm -f \"$LOCK/pid\"; rmdir \"$LOCK\" 2>/dev/null; "
                + "rm -f \"$BASE/$TOKEN.sh\"' EXIT\n"
                + "trap 'exit 0' HUP INT TERM\n"
                + "echo $$ > \"$LOCK/pid\"\n"
                + "LAST=on\n"
                + "LAST_START=0\n"
                + "LAST_TICK=0\n"
                + "while enabled; do\n"
                + "  CURRENT=$(am get-current-user 2>/dev/null)\n"
                + "  if [ \"$CURRENT\" != \"$U\" ]; then LAST=off; "
                + "sleep 5; continue; fi\n"
                + "  WF=$(dumpsys power 2>/dev/null | grep -m 1 "
                + "'mWakefulness=')\n"
                + "  case \"$WF\" in *mWakefulness=Awake*) ;; *) "
                + "LAST=off; sleep 2; continue;; esac\n"
                + "  read UP REST < /proc/uptime\n"
                + "  NOW=${UP%.*}\n"
                + "  case \"$NOW\" in ''|*[!0-9]*) sleep 5; continue;; esac\n"
                + "  if [ \"$LAST_TICK\" -gt 0 ] && "
                + "[ $((NOW-LAST_TICK)) -ge 20 ]; then LAST=off; fi\n"
                + "  LAST_TICK=$NOW\n"
                + "  ALIVE=no\n"
                + "  for P in $(pidof \"$PKG\" 2>/dev/null); do\n"
                + "    ACTUAL=$(sed -n 's/^Uid:[[:space:]]*\\([0-9]*\\).*/"
                + "\\1/p' \"/proc/$P/status\" 2>/dev/null)\n"
                + "    [ \"$ACTUAL\" = \"$UID_EXPECTED\" ] && ALIVE=yes\n"
                + "  done\n"
                + "  set -- $(settings --user \"$U\" get secure "
                + "\"$HEALTH\" 2>/dev/null); KEY=${1:-}; HT=${2:-0}\n"
                + "  case \"$HT\" in ''|*[!0-9]*) HT=0;; esac\n"
                + "  [ \"$KEY\" = \"$TOKEN\" ] || HT=0\n"
                + "  if [ \"$LAST\" = off ] || [ \"$ALIVE\" = no ] "
                + "|| [ \"$HT\" -le 0 ] || [ \"$HT\" -gt \"$NOW\" ] "
                + "|| [ $((NOW-HT)) -ge 90 ]; then\n"
                + "    if [ \"$LAST_START\" -eq 0 ] || "
                + "[ $((NOW-LAST_START)) -ge 30 ]; then\n"
                + "      enabled || break\n"
                + "      pm path --user \"$U\" \"$PKG\" 2>/dev/null | "
                + "grep -q '^package:' || break\n"
                + "      am start --user \"$U\" -n "
                + "com.lanvevio.jiplus/.TransparentBootActivity -a "
                + ACTION_STARTUP_RECOVERY + " >/dev/null 2>&1\n"
                + "      LAST_START=$NOW\n"
                + "    fi\n"
                + "  fi\n"
                + "  LAST=on\n"
                + "  sleep 5\n"
                + "done\n";
    }

    /**
     * Standard base64 with "=" padding; the output holds only letters, digits, "+", "/" and "=",
     * so it passes through single quotes in the launch command unchanged.
     */
    private static String base64Encode(
            final byte[] input) {
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                        + "abcdefghijklmnopqrstuvwxyz"
                        + "0123456789+/";
        final StringBuilder out =
                new StringBuilder();
        for (int index = 0; index < input.length;
                index += 3) {
            int value = (input[index] & 0xff) << 16;
            if (index + 1 < input.length) {
                value |= (input[index + 1]
                        & 0xff) << 8;
            }
            if (index + 2 < input.length) {
                value |= input[index + 2] & 0xff;
            }
            out.append(alphabet.charAt(
                    (value >>> 18) & 63));
            out.append(alphabet.charAt(
                    (value >>> 12) & 63));
            // Missing trailing bytes become "=": a single byte 0x4D gives 0x4D0000, which maps to
            // indices 19 and 16, so the result is "TQ==".
            out.append(index + 1 < input.length
                    ? alphabet.charAt(
                            (value >>> 6) & 63) : '=');
            out.append(index + 2 < input.length
                    ? alphabet.charAt(value & 63) : '=');
        }
        return out.toString();
    }
}
