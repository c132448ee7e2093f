/*
 * Validates every argument against strict patterns, then returns, without running anything, a sh
 * script that writes a candidate image to one block device. The script takes a lock directory,
 * checks it runs as root in the expected boot slot and boot, confirms the target and three other
 * partitions still hold their expected hashes, writes with dd, reads back and compares. Progress
 * and outcome go to a result file in the job directory.
 */
package com.lanvevio.jiplus;

import java.util.Map;

/** Builds the root shell script that writes a candidate image to a partition and verifies it. */
final class PartitionCopyScript {
    /**
     * Only letters, digits, underscore, slash and hyphen under /dev/block/, without "..", because
     * the path is written into the script without quotes.
     */
    private static boolean isBlockDevicePath(String path) {
        return path != null
                && path.matches("/dev/block/[A-Za-z0-9_/-]+")
                && !path.contains("..");
    }

    /**
     * jobDir must be a 36-character id under the jobs directory, slot "cp:a" or "cp:b", both
     * hashes SHA-256 values, and there must be exactly three protected partitions; any mismatch
     * throws before any script text is built.
     */
    static String buildCopyScript(
            String jobDir, String sessionSlot, String target, String bootId, String targetBefore,
            String candidateHash, Map<String, String> protectedBefore, boolean untouchedNoOp) {
        if (!jobDir.matches("/data/local/tmp/jiplus-cp-jobs/[0-9a-f-]{36}")
                || !sessionSlot.matches("cp:[ab]")
                || !isBlockDevicePath(target)
                || !bootId.matches("[0-9a-f-]{36}")
                || !SoundJobScript.isSha256(targetBefore)
                || !SoundJobScript.isSha256(candidateHash)
                || targetBefore.equals(candidateHash) != untouchedNoOp
                || protectedBefore.size() != 3) {
            throw new IllegalArgumentException("分区任务参数无效");
        }
        StringBuilder protectedChecks = new StringBuilder();
        for (Map.Entry<String, String> entry : protectedBefore.entrySet()) {
            if (!isBlockDevicePath(entry.getKey()) || entry.getKey().equals(target)
                    || !SoundJobScript.isSha256(entry.getValue())) {
                throw new IllegalArgumentException("非目标分区参数无效");
            }
            // Each entry becomes a line that makes protected_ok return 1 on a hash mismatch, which
            // under set -e ends the script.
            protectedChecks
                    .append("[ \"$(hash ").append(entry.getKey()).append(")\" = ")
                    .append(entry.getValue()).append(" ] || return 1\n");
        }
        // Slot "cp:b" gives charAt(3) = 'b' and so "cp_rootfs_b"; the target must resolve to that
        // by-name link.
        String expectedPartition =
                "cp_rootfs_" + sessionSlot.charAt(3);
        // Under set -eu any failing test exits, and the EXIT trap writes the final status:
        // VERIFIED when ok=1, FAILED_BEFORE_WRITE while started is 0, both removing the lock,
        // otherwise WRITE_NEEDS_REVIEW with the lock left, so later jobs report BUSY. status
        // writes result.tmp and renames it, so readers see a whole line. Slot and boot id are
        // rechecked just before dd; the target must have no holders and its major:minor must not
        // appear in mountinfo.
        return "#!/system/bin/sh\nset -eu\numask 077\n"
                + "j=" + jobDir + "\n"
                + "t=" + target + "\n"
                + "lock=/data/local/tmp/jiplus-cp-jobs/write-lock\n"
                + "started=0\n"
                + "ok=0\n"
                + "hash() { sha256sum \"$1\" | cut -d ' ' -f 1; }\n"
                + "status() { printf '%s\\n' \"$1\" > \"$j/result.tmp\"; sync; "
                + "mv \"$j/result.tmp\" \"$j/result\"; sync; }\n"
                + "protected_ok() {\n" + protectedChecks + "}\n"
                + "mkdir \"$lock\" 2>/dev/null || { status BUSY; exit 1; }\n"
                + "finish() { trap - EXIT HUP INT TERM; set +e; "
                + "if [ \"$ok\" = 1 ]; then status VERIFIED; rmdir \"$lock\"; "
                + "elif [ \"$started\" = 0 ]; then status FAILED_BEFORE_WRITE; rmdir \"$lock\"; "
                + "else status WRITE_NEEDS_REVIEW; fi; }\n"
                + "trap finish EXIT\ntrap 'exit 1' HUP INT TERM\n"
                + "status PREFLIGHT\n"
                + "[ \"$(id -u)\" = 0 ]\n"
                + "[ \"$(cat /proc/boot_slot)\" = '" + sessionSlot + "' ]\n"
                + "[ \"$(cat /proc/sys/kernel/random/boot_id)\" = '" + bootId + "' ]\n"
                + "[ \"$(readlink -f /dev/block/by-name/" + expectedPartition + ")\" = \"$t\" ]\n"
                + "[ -b \"$t\" ]\n"
                + "[ \"$(blockdev --getsize64 \"$t\")\" = 1073741824 ]\n"
                + "[ -f \"$j/candidate.img\" ] && [ ! -L \"$j/candidate.img\" ]\n"
                + "[ \"$(stat -c %s \"$j/candidate.img\")\" = 1073741824 ]\n"
                + "[ \"$(hash \"$j/candidate.img\")\" = '" + candidateHash + "' ]\n"
                + "[ \"$(hash \"$t\")\" = '" + targetBefore + "' ]\nprotected_ok\n"
                + "node=${t##*/}\n"
                + "[ -d \"/sys/class/block/$node/holders\" ]\n"
                + "[ -z \"$(ls -A \"/sys/class/block/$node/holders\")\" ]\n"
                + "major=$(stat -c %t \"$t\"); minor=$(stat -c %T \"$t\"); "
                + "dev=$(printf '%d:%d' \"$((0x$major))\" \"$((0x$minor))\")\n"
                + "awk -v dev=\"$dev\" '$3==dev {used=1} END {exit used}' "
                + "/proc/self/mountinfo\n"
                + "[ \"$(cat /proc/boot_slot)\" = '" + sessionSlot + "' ]\n"
                + "[ \"$(cat /proc/sys/kernel/random/boot_id)\" = '" + bootId + "' ]\n"
                + "started=1\nstatus WRITING\n"
                + "dd if=\"$j/candidate.img\" of=\"$t\" bs=1048576 conv=fsync\n"
                + "sync\nstatus FULL_READBACK\n"
                + "dd if=\"$t\" of=\"$j/readback.img\" bs=1048576\nsync\n"
                + "[ \"$(stat -c %s \"$j/readback.img\")\" = 1073741824 ]\n"
                + "[ \"$(hash \"$j/readback.img\")\" = '" + candidateHash + "' ]\n"
                + "cmp -s \"$j/candidate.img\" \"$j/readback.img\"\n"
                + "[ \"$(hash \"$t\")\" = '" + candidateHash + "' ]\nprotected_ok\n"
                + "[ \"$(cat /proc/boot_slot)\" = '" + sessionSlot + "' ]\n"
                + "ok=1\n";
    }
}
