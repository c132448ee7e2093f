/*
 * Builds a POSIX shell script that replaces system sound files by bind-mounting hash-named WAV
 * blobs from a run directory over their target paths. Each SoundChange validates its hashes and
 * renders one plan line. buildScript collects these lines, rejects repeated sounds and gathers the
 * sorted set of services tied to the changed sounds. The script checks the boot, the files and the
 * mounts, stops the active services, swaps the mounts, restarts the services and records each
 * sound's current blob. An EXIT trap writes a result status and tries to undo partial changes on
 * failure.
 */
package com.lanvevio.jiplus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class SoundJobScript {
    /**
     * Root for the script's lock, jobs/<id> files, blobs/<hash>.wav and state/<index> directories.
     */
    static final String runDir = "/run/jiplus-sounds";
    static final String[] soundLabels = SoundCatalog.soundTitles;
    /**
     * Entries are target file paths; toLine writes them as the t field that the script mounts
     * over.
     */
    static final String[] soundNames = SoundCatalog.soundPaths;

    /**
     * Hashes are lowercase SHA-256 hex. An empty nextHash means go back to the original file, and
     * an empty oldHash means no blob is mounted now; both are written as "-" in the plan.
     */
    static final class SoundChange {
        final int soundIndex;
        final String beforeHash;
        final String originalHash;
        final String nextHash;
        final String oldHash;

        SoundChange(int soundIndex, String beforeHash, String originalHash,
                    String nextHash, String oldHash) {
            // Called first so that an out-of-range index fails with the unknown-sound error before
            // isPlayable and the hash checks run.
            soundName(soundIndex);
            if (!SoundCatalog.isPlayable(soundIndex) || !isSha256(beforeHash)
                    || !isSha256(originalHash)
                    || (!nextHash.isEmpty() && !isSha256(nextHash))
                    || (!oldHash.isEmpty() && !isSha256(oldHash))) {
                throw new IllegalArgumentException("声音变更参数无效");
            }
            this.soundIndex = soundIndex;
            this.beforeHash = beforeHash;
            this.originalHash = originalHash;
            this.nextHash = nextHash;
            this.oldHash = oldHash;
        }

        /**
         * Six space-separated fields in the order the script reads them: index, target path,
         * before, original, next, old.
         */
        String toLine() {
            return soundIndex + " " + soundName(soundIndex) + " " + beforeHash
                    + " " + originalHash + " "
                    + (nextHash.isEmpty() ? "-" : nextHash) + " "
                    + (oldHash.isEmpty() ? "-" : oldHash);
        }
    }

    /**
     * Uppercase hex and any length other than 64 are rejected.
     */
    static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Convenience wrapper for a job with exactly one change.
     */
    static String singleScript(int soundIndex, String jobId, String bootId,
                               String beforeHash, String originalHash,
                               String nextHash, String oldHash) {
        return buildScript(jobId, bootId, Collections.singletonList(
                new SoundChange(soundIndex, beforeHash, originalHash,
                        nextHash, oldHash)));
    }

    /**
     * Gera o script shell que aplica os sons via bind mount, parando e reiniciando os serviços
     * afetados e restaurando o estado anterior em caso de falha.
     */
    static String buildScript(String jobId, String bootId,
                              List<SoundChange> changes) {
        // Both ids are spliced into the script text, the job id into a path and the boot id inside
        // single quotes, so only 36 characters of lowercase hex and hyphens pass; an empty change
        // list is also rejected.
        if (!jobId.matches("[0-9a-f-]{36}") || !bootId.matches("[0-9a-f-]{36}")
                || changes.isEmpty()) {
            throw new IllegalArgumentException("任务参数无效");
        }
        StringBuilder plan = new StringBuilder();
        StringBuilder dependencies = new StringBuilder();
        Set<Integer> seen = new HashSet<>();
        Set<String> services = new TreeSet<>();
        for (SoundChange change : changes) {
            // Each sound index may appear only once per job.
            if (!seen.add(change.soundIndex)) {
                throw new IllegalArgumentException("重复声音");
            }
            plan.append(change.toLine()).append('\n');
            // Service entries are space-separated. The TreeSet merges sounds that share a service
            // and sorts them, so the script stops and starts each service once, in name order.
            Collections.addAll(services, SoundCatalog.soundServices[change.soundIndex].split(" "));
        }
        for (String service : services) {
            dependencies.append(service).append('\n');
        }
        // Script order: take $r/lock with mkdir, or report BUSY and exit, then write the plan and
        // service files, install the finish trap and mark RUNNING. It then requires the current
        // boot_id to match and validates every target (regular non-symlink file, expected hash,
        // mount state consistent with old) and every blob, saving original.wav on first change.
        // Next it stops the active services, swaps each mount while logging it to changed,
        // restarts the services, writes state/<i>/current and sets ok=1. Under set -eu any failed
        // check exits, and finish then rolls back the logged changes, reports VERIFIED,
        // FAILED_RESTORED or RECOVERY_REQUIRED, and releases the lock.
        return "#!/bin/sh\nset -eu\numask 077\nr=" + runDir + "\nj=$r/jobs/"
                + jobId + "\nhash() { sha256sum \"$1\" | cut -d ' ' -f 1; }\n"
                + "status() { printf '%s\\n' \"$1\" > \"$j/result.tmp\"; "
                + "mv \"$j/result.tmp\" \"$j/result\"; }\n"
                + "mkdir \"$r/lock\" 2>/dev/null || { status BUSY; exit 0; }\n"
                + "cat > \"$j/plan\" <<'JIPLUS_PLAN'\n" + plan + "JIPLUS_PLAN\n"
                + "cat > \"$j/services\" <<'JIPLUS_SERVICES'\n" + dependencies
                + "JIPLUS_SERVICES\n: > \"$j/changed\"\n: > \"$j/active\"\nok=0\n"
                + "owned() { awk -v t=\"$1\" -v a=\"$2\" -v b=\"$3\" 'BEGIN {n=0;bad=0} "
                + "$5==t {n++;if($4!=a && $4!=b)bad=1} END {exit bad || n>1}' /proc/self/mountinfo; }\n"
                + "finish() {\n trap - EXIT HUP INT TERM\n set +e\n recovery=0\n can_restore=1\n"
                + " if [ \"$ok\" = 0 ] && [ -s \"$j/changed\" ]; then\n"
                + "  while read -r service; do timeout 8 systemctl stop \"$service\" || "
                + "{ recovery=1; can_restore=0; }; done < \"$j/active\"\n"
                + "  while read -r i t before original next old; do\n"
                + "   if [ \"$can_restore\" = 1 ] && owned \"$t\" /jiplus-sounds/blobs/$old.wav "
                + "/jiplus-sounds/blobs/$next.wav; then\n"
                + "    restored=1\n"
                + "    if awk -v t=\"$t\" '$5==t {n++} END {exit !n}' /proc/self/mountinfo; then "
                + "umount \"$t\" || restored=0; fi\n"
                + "    if [ \"$restored\" = 1 ] && [ \"$old\" != - ]; then "
                + "mount --bind \"$r/blobs/$old.wav\" \"$t\" || restored=0; fi\n"
                + "    if [ \"$restored\" = 1 ] && [ \"$(hash \"$t\")\" = \"$before\" ]; then "
                + "if [ \"$old\" = - ]; then printf '\\n' > \"$r/state/$i/current\"; "
                + "else printf '%s\\n' \"$old\" > \"$r/state/$i/current\"; fi; else recovery=1; fi\n"
                + "   else recovery=1; fi\n  done < \"$j/changed\"\n fi\n"
                + " if [ \"$ok\" = 0 ]; then while read -r service; do "
                + "timeout 8 systemctl start \"$service\" || recovery=1; "
                + "timeout 8 systemctl is-active --quiet \"$service\" || recovery=1; done < \"$j/active\"; fi\n"
                + " if [ \"$ok\" = 1 ] && [ \"$recovery\" = 0 ]; then status VERIFIED; "
                + "elif [ \"$recovery\" = 0 ]; then status FAILED_RESTORED; "
                + "else status RECOVERY_REQUIRED; fi\n rmdir \"$r/lock\"\n}\n"
                + "trap finish EXIT\ntrap 'exit 1' HUP INT TERM\nstatus RUNNING\n"
                + "[ \"$(cat /proc/sys/kernel/random/boot_id)\" = '" + bootId
                + "' ]\nwhile read -r i t before original next old; do\n"
                + " [ -f \"$t\" ]\n [ ! -L \"$t\" ]\n "
                + "[ \"$(readlink -f \"$t\")\" = \"$t\" ]\n"
                + " [ \"$(hash \"$t\")\" = \"$before\" ]\n"
                + " awk -v t=\"$t\" -v old=\"$old\" 'BEGIN {n=0;bad=0} "
                + "{if($5!=\"/\" && $5!=t && index(t,$5\"/\")==1)bad=1;"
                + "if($5==t){n++;if(old==\"-\" || $4!=\"/jiplus-sounds/blobs/\"old\".wav\")"
                + "bad=1}} END {if(n>1 || (old!=\"-\" && n!=1))bad=1;exit bad}' /proc/self/mountinfo\n"
                + " s=$r/state/$i\n [ ! -L \"$r/state\" ]\n [ ! -L \"$s\" ]\n"
                + " mkdir -p \"$s\"\n"
                + " if [ \"$old\" = - ]; then [ \"$before\" = \"$original\" ]; "
                + "cp \"$t\" \"$s/original.tmp\"; [ \"$(hash \"$s/original.tmp\")\" = \"$original\" ]; "
                + "mv \"$s/original.tmp\" \"$s/original.wav\"; else "
                + "[ \"$(hash \"$s/original.wav\")\" = \"$original\" ]; "
                + "[ \"$(hash \"$r/blobs/$old.wav\")\" = \"$old\" ]; fi\n"
                + " if [ \"$next\" != - ]; then [ \"$(hash \"$r/blobs/$next.wav\")\" = \"$next\" ]; fi\n"
                + "done < \"$j/plan\"\n"
                + "while read -r service; do [ \"$(timeout 8 systemctl show "
                + "\"$service\" -p LoadState --value)\" = loaded ]; done < \"$j/services\"\n"
                + "while read -r service; do if timeout 8 systemctl is-active "
                + "--quiet \"$service\"; then printf '%s\\n' \"$service\" >> \"$j/active\"; "
                + "timeout 8 systemctl stop \"$service\"; fi; done < \"$j/services\"\n"
                + "while read -r i t before original next old; do\n"
                + " owned \"$t\" " + "/jiplus-sounds/blobs/$old.wav /jiplus-sounds/blobs/$old.wav\n"
                + " [ \"$(hash \"$t\")\" = \"$before\" ]\n"
                + " printf '%s %s %s %s %s %s\\n' \"$i\" \"$t\" \"$before\" \"$original\" \"$next\" \"$old\" >> \"$j/changed\"\n"
                + " [ \"$old\" = - ] || umount \"$t\"\n"
                + " [ \"$(hash \"$t\")\" = \"$original\" ]\n"
                + " if [ \"$next\" != - ]; then mount --bind \"$r/blobs/$next.wav\" \"$t\"; "
                + "expected=$next; else expected=$original; fi\n"
                + " [ \"$(hash \"$t\")\" = \"$expected\" ]\n"
                + "done < \"$j/plan\"\n"
                + "while read -r service; do timeout 8 systemctl start \"$service\"; "
                + "timeout 8 systemctl is-active --quiet \"$service\"; done < \"$j/active\"\n"
                + "while read -r i t before original next old; do "
                + "if [ \"$next\" = - ]; then printf '\\n' > \"$r/state/$i/current\"; "
                + "else printf '%s\\n' \"$next\" > \"$r/state/$i/current\"; fi; "
                + "done < \"$j/plan\"\nok=1\n";
    }

    /**
     * Range check shared by the constructor and toLine; it throws instead of letting the array
     * access fail.
     */
    static String soundName(int index) {
        if (index < 0 || index >= soundNames.length) {
            throw new IllegalArgumentException("未知声音");
        }
        return soundNames[index];
    }
}
