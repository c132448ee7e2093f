/*
 * Holds the play state for eighteen knob-and-tap toys, selected by integer type ids, plus static
 * tables giving each type's name, description, proverb, grid size, category and achievement key.
 * Several toys keep a bitmask of live cells and a cursor index: a pop clears the cursor's bit,
 * bumps a resettable count and a running total, then moves the cursor to the next live cell or
 * refills the mask once it empties. The dial toys (aim, digit, code) compare a knob-driven value
 * to a random target and return step, done, miss or reset codes. getCounterValue, getStat and
 * resetCounter dispatch on the type id to read or clear that state.
 */
package com.lanvevio.jiplus;

import java.util.Random;

final class PuzzleGameState {
    /**
     * Type ids run from 0 to 17, and ITEM_COUNT is one past the last; itemNames, descriptions and
     * proverbs each hold ITEM_COUNT entries.
     */
    static final int ITEM_WOODEN_FISH = 0;
    static final int ITEM_INCENSE_DIAL = 1;
    static final int ITEM_VOICE_DIAL = 2;
    static final int ITEM_KNOCK_HEAD = 3;
    static final int ITEM_PASSWORD_DIAL = 4;
    static final int ITEM_BUBBLE_PAPER = 5;
    static final int ITEM_FLOWER_BEAT = 6;
    static final int ITEM_CANNON_PLATFORM = 7;
    static final int ITEM_BELL = 8;
    static final int ITEM_LANTERN = 9;
    static final int ITEM_ICE_BLOCK = 10;
    static final int ITEM_MUD_BUBBLE = 11;
    static final int ITEM_ROCKET_PLATFORM = 12;
    static final int ITEM_FOUNTAIN = 13;
    static final int ITEM_GEAR = 14;
    static final int ITEM_COMPASS = 15;
    static final int ITEM_BEAD = 16;
    static final int ITEM_LEAVES = 17;
    static final int ITEM_COUNT = 18;
    /**
     * Each SIZE equals COLUMNS times ROWS (5x4=20, 8x4=32, 3x2=6, 4x2=8) and is the number of bits
     * used in the matching mask.
     */
    static final int BUBBLE_COLUMNS = 5;
    static final int BUBBLE_ROWS = 4;
    static final int BUBBLE_SIZE = 20;
    static final int LOCK_COLUMNS = 8;
    static final int LOCK_ROWS = 4;
    static final int LOCK_SIZE = 32;
    static final int WHEEL_COLUMNS = 3;
    static final int WHEEL_ROWS = 2;
    static final int WHEEL_SIZE = 6;
    static final int CURSOR_COLUMNS = 3;
    static final int CURSOR_ROWS = 2;
    static final int CURSOR_SIZE = 6;
    static final int SLOT_COLUMNS = 4;
    static final int SLOT_ROWS = 2;
    static final int SLOT_SIZE = 8;
    /**
     * advanceAimStage and nudgeAim use the literal 4 rather than AIM_ROUNDS, so changing this
     * value alone changes only the clamp in setAim.
     */
    static final int AIM_ROUNDS = 4;
    static final int DIGIT_ROUNDS = 8;
    static final int CYCLE_LENGTH = 18;
    /**
     * checkCode returns the bare values 0 to 3 with the same meanings: miss, step, done and reset.
     */
    static final int AIM_RESULT_MISS = 0;
    static final int AIM_RESULT_STEP = 1;
    static final int AIM_RESULT_DONE = 2;
    static final int AIM_RESULT_RESET = 3;
    static final int DIGIT_RESULT_MISS = 0;
    static final int DIGIT_RESULT_STEP = 1;
    static final int DIGIT_RESULT_DONE = 2;
    static final int DIGIT_RESULT_RESET = 3;

    /**
     * Holds three digits from 0 to 9; codeEntered uses -1 for a position not yet matched.
     */
    final int[] codeTarget = new int[3];
    final int[] codeEntered = {-1, -1, -1};
    /**
     * One generator serves the aim, digit and code targets.
     */
    private final Random random = new Random();

    int aimPosition;
    int aimTarget;
    int aimStage;
    int aimCompletions;

    int currentDigit;
    int targetDigit;
    int digitStage;
    int digitCompletions;

    int wheelCount;
    int wheelTotal;
    int wheelPosition;
    int wheelMask;

    /**
     * slotTotal and slotCount are raised by fillSlot, while slotPopTotal and slotPopCount are
     * raised by popSlot, so the slot fields back two separate toys.
     */
    int slotTotal;
    int slotCount;
    int filledSlotMask;
    int slotPopTotal;
    int slotPopCount;
    int slotMask;
    int slotIndex;

    int toggleTotal;
    boolean toggleFlag;

    int hitCount;
    int hitTotal;
    int cycleCount;
    int cycleTotal;
    int attemptCount;
    int attemptTotal;

    int bubbleIndex;
    int bubblesPopped;
    int bubbleTotal;
    int bubbleMask;

    int ticketCount;
    int ticketTotal;
    int timerValue;

    int codeSolvedCount;
    int codeIndex;
    boolean codeDone;
    int dialValue;

    int lockIndex;
    int locksOpened;
    int lockTotal;
    /**
     * A long, because the lock grid needs 32 bits and its full value 0xFFFFFFFFL must stay
     * positive.
     */
    long lockMask;

    int cursorPosition;

    void resetBubbles() {
        // (1 << 20) - 1 sets exactly the low 20 bits, one per bubble; bubbleTotal is left alone.
        bubbleMask = (1 << BUBBLE_SIZE) - 1;
        bubbleIndex = 0;
        bubblesPopped = 0;
    }

    /**
     * Reads the bit for the given type's grid: bubbleMask for knock head, lockMask for bubble
     * paper, wheelMask for ice block and slotMask for leaves. Mud bubble has no mask, so it only
     * range-checks 0 to 5, and every other type returns false. Java uses only the low five bits of
     * an int shift count, so bitIndex must stay below the grid size.
     */
    boolean hasBit(int type, int bitIndex) {
        if (type == ITEM_KNOCK_HEAD) {
            return (bubbleMask & (1 << bitIndex)) != 0;
        }
        if (type == ITEM_BUBBLE_PAPER) {
            return (lockMask & (1L << bitIndex)) != 0L;
        }
        if (type == ITEM_ICE_BLOCK) {
            return (wheelMask & (1 << bitIndex)) != 0;
        }

        if (type != ITEM_LEAVES) {
            if (type == ITEM_MUD_BUBBLE) {
                return bitIndex >= 0 && bitIndex < CURSOR_SIZE;
            }
            return false;
        }
        return (slotMask & (1 << bitIndex)) != 0;
    }

    boolean fillSlot() {
        // Does not check the bit first, so filling a cell that is already filled still raises both
        // counters, and the method always returns true.
        filledSlotMask |= 1 << cursorPosition;
        slotCount += 1;
        slotTotal += 1;
        return true;
    }

    /**
     * Example: setTargets(-1, 9, 12) gives currentDigit 7, targetDigit 1 and digitStage 8, which
     * is already complete.
     */
    void setTargets(int current, int target, int stage) {
        currentDigit = wrapIndex(current, 8);
        targetDigit = wrapIndex(target, 8);
        digitStage = Math.max(0, Math.min(DIGIT_ROUNDS, stage));
    }

    static int getArea(int type) {
        return getWidth(type) * getHeight(type);
    }

    /**
     * Types 1, 2 and 6, and any id outside the table, fall through to the empty string.
     */
    static String getAchievementKey(int type) {
        if (type == ITEM_WOODEN_FISH) return "wood_merit";
        if (type == ITEM_KNOCK_HEAD) return "brick_total";
        if (type == ITEM_PASSWORD_DIAL) return "lock_wins";
        if (type == ITEM_BUBBLE_PAPER) return "bubble_total";
        if (type == ITEM_CANNON_PLATFORM) return "turret_kills";
        if (type == ITEM_BELL) return "bell_total";
        if (type == ITEM_LANTERN) return "lantern_total";
        if (type == ITEM_ICE_BLOCK) return "ice_total";
        if (type == ITEM_MUD_BUBBLE) return "clay_total";
        if (type == ITEM_ROCKET_PLATFORM) return "rocket_total";
        if (type == ITEM_FOUNTAIN) return "fountain_total";
        if (type == ITEM_GEAR) return "gear_wins";
        if (type == ITEM_COMPASS) return "compass_wins";
        if (type == ITEM_BEAD) return "beads_total";
        if (type == ITEM_LEAVES) return "leaves_total";
        return "";
    }

    private void clearEntered() {
        codeEntered[2] = -1;
        codeEntered[1] = -1;
        codeEntered[0] = -1;
    }

    void setAim(int position, int target, int stage) {
        aimPosition = wrapIndex(position, 12);
        aimTarget = wrapIndex(target, 12);
        aimStage = Math.max(0, Math.min(AIM_ROUNDS, stage));
    }

    void setCode(int first, int second, int third) {
        codeTarget[0] = wrapDigit(first);
        codeTarget[1] = wrapDigit(second);
        codeTarget[2] = wrapDigit(third);
        dialValue = 0;
        codeIndex = 0;
        codeDone = false;
        clearEntered();
    }

    /**
     * Passive kinds other than the incense dial, so any id of 8 or more also counts.
     */
    static boolean isCountable(int type) {
        return isPassiveKind(type) && type != ITEM_INCENSE_DIAL;
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted up:
     * wrapIndex(-1, 8) gives -1 and then 7. The bound must be positive.
     */
    static int wrapIndex(int value, int bound) {
        int index = value % bound;
        return index < 0 ? index + bound : index;
    }

    /**
     * Wooden fish, bead and any unlisted id all give 0; the other types fall into groups 1 to 7.
     */
    static int categoryOf(int type) {
        if (type != ITEM_WOODEN_FISH && type != ITEM_BEAD) {
            if (type == ITEM_INCENSE_DIAL || type == ITEM_ROCKET_PLATFORM) {
                return 1;
            } else if (type == ITEM_VOICE_DIAL || type == ITEM_FOUNTAIN) {
                return 2;
            } else if (type == ITEM_KNOCK_HEAD || type == ITEM_ICE_BLOCK || type == ITEM_LEAVES) {
                return 3;
            } else if (type == ITEM_PASSWORD_DIAL || type == ITEM_GEAR || type == ITEM_COMPASS) {
                return 4;
            } else if (type != ITEM_BUBBLE_PAPER && type != ITEM_MUD_BUBBLE && type != ITEM_LANTERN) {
                if (type != ITEM_FLOWER_BEAT && type != ITEM_BELL) {
                    return type == ITEM_CANNON_PLATFORM ? 7 : 0;
                }
                return 6;
            } else {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Same wrapping as wrapIndex with a fixed bound of 10, so -2 becomes 8 and 13 becomes 3.
     */
    private static int wrapDigit(int value) {
        int digit = value % 10;
        return digit < 0 ? digit + 10 : digit;
    }

    boolean popBubble() {
        // A pop on a bubble that is already cleared returns false and counts nothing.
        int bit = 1 << bubbleIndex;
        if ((bubbleMask & bit) == 0) {
            return false;
        }
        bubbleMask &= ~bit;
        bubblesPopped += 1;
        bubbleTotal += 1;
        // The last pop refills all 20 bubbles, and resetBubbles also sets bubblesPopped back to 0,
        // so that count never shows 20 after a call ends while bubbleTotal keeps growing.
        if (bubbleMask == 0) {
            resetBubbles();
        } else {
            // Steps the cursor forward to the next live bubble, so the next pop does not land on
            // the cleared cell.
            rotateBubbles(1);
        }
        return true;
    }

    boolean popWheel() {
        int bit = 1 << wheelPosition;
        if ((wheelMask & bit) == 0) {
            return false;
        }
        wheelMask &= ~bit;
        wheelCount += 1;
        wheelTotal += 1;
        // Mirrors popBubble over the six wheel cells; resetWheel zeroes wheelCount when the last
        // cell pops.
        if (wheelMask == 0) {
            resetWheel();
        } else {
            spinWheel(1);
        }
        return true;
    }

    boolean tickCycle() {
        cycleCount += 1;
        cycleTotal += 1;
        // True on every 18th tick of the resettable count, for example 18 and 36; after
        // resetCounter for the bell, the count starts again from 0.
        return cycleCount % CYCLE_LENGTH == 0;
    }

    static boolean isPassiveKind(int type) {
        return type == ITEM_WOODEN_FISH || type == ITEM_INCENSE_DIAL ||
                type == ITEM_KNOCK_HEAD || type == ITEM_PASSWORD_DIAL ||
                type == ITEM_FLOWER_BEAT || type >= ITEM_BELL;
    }

    /**
     * Together with getHeight, this gives the grid sizes from the constants: bubble paper 8x4, ice
     * block and mud bubble 3x2, leaves 4x2, and 5x4 for every other type.
     */
    static int getWidth(int type) {
        if (type == ITEM_BUBBLE_PAPER) return 8;
        if (type == ITEM_ICE_BLOCK || type == ITEM_MUD_BUBBLE) return 3;
        if (type == ITEM_LEAVES) return 4;
        return 5;
    }

    static boolean isFirstKind(int type) {
        return type == ITEM_WOODEN_FISH;
    }

    /**
     * This set differs from the types that categoryOf maps to 1, which are only the incense dial
     * and the rocket platform.
     */
    static boolean isCategoryOne(int type) {
        return type == ITEM_INCENSE_DIAL || type == ITEM_FLOWER_BEAT || 
               type == ITEM_ROCKET_PLATFORM || type == ITEM_LANTERN;
    }
    /**
     * Returns the cursor index of the five grid toys that isTimedKind lists, and 0 for all others.
     */
    int getCounter(int type) {
        if (type == ITEM_KNOCK_HEAD) return bubbleIndex;
        if (type == ITEM_BUBBLE_PAPER) return lockIndex;
        if (type == ITEM_ICE_BLOCK) return wheelPosition;
        if (type == ITEM_MUD_BUBBLE) return cursorPosition;
        if (type == ITEM_LEAVES) return slotIndex;
        return 0;
    }

    static int getHeight(int type) {
        if (type == ITEM_BUBBLE_PAPER) return 4;
        if (type == ITEM_ICE_BLOCK || type == ITEM_MUD_BUBBLE) return 2;
        if (type == ITEM_LEAVES) return 2;
        return 4;
    }

    /**
     * Display names indexed by type id.
     */
    static final String[] itemNames = {
        "电子木鱼", "烟花转盘", "声音转盘", "敲砖头", "密码转盘", "气泡纸", "打铁花", "高炮台", "敲钟撞福", "许愿莲灯",
        "碎冰块", "捏泡泡黏土", "星箭发射台", "水流喷泉", "齿轮校准", "罗盘寻星", "佛珠捻珠", "落叶扫秋"
    };

    static final String[] descriptions = {
        "请在安全停车时使用。拧或点一下敲木鱼，功德只记在本机。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。夜里湖面拧转盘点亮格子烟花，拧满后点火，整块车机屏炸开彩色菊花。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。旋转混合雨声与风声。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。夜里一堆砖，拧选要砸的那块，点一下锤子砸碎。功德只记在本机。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧到数字后点一下确认，三位数开锁。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧选气泡，点一下捏破。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮热炉火，点一下用花棒把铁水打上天。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮扫射机关枪，点一下投手榴弹。可一人一台，也可两台旋钮双人同屏打怪。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮摆动撞木，点一下撞钟积福。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮调灯火，点按放出莲灯升空。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮让锤子跟上所选冰块，点一下敲碎。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮选泥团，点按留下凹痕。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮加大底座火焰，点按火箭升空。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮调节水柱高低，点按开关喷泉。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮转动齿轮，对准金点后点按锁定。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮转动罗盘指针，对准星位后点按确认。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮捻动佛珠，点按拨珠静心。可留在 App，也可放到悬浮窗。",
        "请在安全停车时使用。拧旋钮移动扫帚，点按清扫落叶，秋风卷叶。可留在 App，也可放到悬浮窗。"
    };

    boolean popLock() {
        long bit = 1L << lockIndex;
        if ((lockMask & bit) == 0L) {
            return false;
        }
        lockMask &= ~bit;
        locksOpened += 1;
        lockTotal += 1;
        // Mirrors popBubble over 32 locks; resetLocks zeroes locksOpened when the last lock opens.
        if (lockMask == 0L) {
            resetLocks();
        } else {
            rotateLocks(1);
        }
        return true;
    }

    private void randomizeTarget() {
        // Ensures the target always differs from currentDigit: with current 6, a roll of 6 becomes
        // 1. The value three above current is therefore twice as likely as the others.
        int next = random.nextInt(8);
        if (next == currentDigit) {
            next = wrapIndex(next + 3, 8);
        }
        targetDigit = next;
    }

    static boolean isPairKind(int type) {
        return type == ITEM_VOICE_DIAL || type == ITEM_FOUNTAIN;
    }

    boolean popSlot() {
        // Copies the mask and index locally, then works like popBubble over eight slots;
        // resetSlots zeroes slotPopCount.
        int mask = slotMask;
        int index = slotIndex;
        int bit = 1 << index;
        if ((mask & bit) == 0) return false;

        slotMask &= ~bit;
        slotPopCount += 1;
        slotPopTotal += 1;

        if (slotMask == 0) {
            resetSlots();
        } else {
            spinSlotWheel(1);
        }
        return true;
    }

    final static String[] compassDirections = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
    final static String[] blessings = {"平安", "健康", "顺遂", "和美", "如意", "吉祥"};
    final static String[] proverbs = {
        "一敲一念，心安即福", "拧满一圈，夜空绽放", "雨声风声，随手调和",
        "瞄准那一块，砸下去", "旋转对齐，解锁惊喜", "拧选气泡，点一下捏破",
        "拧热铁水，点一下溅花", "拧扫射，点一下扔雷", "一声钟响，万事顺遂",
        "放一盏心愿，愿所念皆所愿", "一敲冰心碎", "按下去，软成一团", "蓄满火焰，一飞冲天",
        "拧高水柱，点按开关", "对准金点，一齿一齿锁上", "对准星位，把北找回来", "一念一珠，心随手转", "一扫秋风起"
    };

    static boolean isTimedKind(int type) {
        return type == ITEM_KNOCK_HEAD || type == ITEM_BUBBLE_PAPER ||
                type == ITEM_ICE_BLOCK || type == ITEM_MUD_BUBBLE ||
                type == ITEM_LEAVES;
    }

    boolean recordHit() {
        hitCount += 1;
        hitTotal += 1;
        return true;
    }

    /**
     * currentDigit is set to 0 before randomizeTarget reads it, so the new target is never 0.
     */
    void resetDigits() {
        digitStage = 0;
        currentDigit = 0;
        randomizeTarget();
    }

    void resetLocks() {
        // Sets all 32 lock bits.
        lockMask = 0xFFFFFFFFL;
        lockIndex = 0;
        locksOpened = 0;
    }

    /**
     * A call after completion starts a new round and returns RESET. A mismatch leaves the stage
     * unchanged. A match raises the stage and draws a new target, except on the eighth match,
     * which counts a completion and keeps the old target, so only the following call resets.
     * Example: stage 7 and a match give stage 8 and DONE.
     */
    int advanceDigitStage() {
        if (digitStage >= DIGIT_ROUNDS) {
            resetDigits();
            return DIGIT_RESULT_RESET;
        }
        if (currentDigit != targetDigit) {
            return DIGIT_RESULT_MISS;
        }
        digitStage += 1;
        if (digitStage >= DIGIT_ROUNDS) {
            digitCompletions += 1;
            return DIGIT_RESULT_DONE;
        }
        randomizeTarget();
        return DIGIT_RESULT_STEP;
    }

    /**
     * Digits are drawn independently, so repeats such as 5, 5, 0 can occur; dialValue and entry
     * progress restart with the new code.
     */
    void randomizeCode() {
        for (int index = 0; index < 3; index++) {
            codeTarget[index] = random.nextInt(10);
        }
        dialValue = 0;
        codeIndex = 0;
        codeDone = false;
        clearEntered();
    }

    void resetAim() {
        aimStage = 0;
        // aimPosition must be 0 before randomizeAim, which measures the distance from it.
        aimPosition = 0;
        randomizeAim();
    }

    private void randomizeAim() {
        // If the draw lands within one step of the position around the 12-step circle, it moves
        // four steps on. Example: position 0 and a draw of 11 give a distance of 1, so the target
        // becomes 3. A target therefore always starts at least two steps away.
        aimTarget = random.nextInt(12);
        int diff = Math.abs(aimTarget - aimPosition);
        if (Math.min(diff, 12 - diff) <= 1) {
            aimTarget = wrapIndex(aimTarget + 4, 12);
        }
    }

    int checkCode() {
        // A tap after the code is solved draws a new code and returns 3 rather than checking the
        // dial.
        if (codeDone) {
            randomizeCode();
            return 3;
        }

        // The digit is recorded before the comparison, but a mismatch then clears every entry,
        // including this one, and restarts at the first digit.
        codeEntered[codeIndex] = dialValue;
        if (dialValue != codeTarget[codeIndex]) {
            codeIndex = 0;
            clearEntered();
            return 0;
        }

        // dialValue is not reset between digits. Example: with code 4, 7, 1, setting 4 and tapping
        // returns 1, setting 7 returns 1, and setting 1 returns 2.
        codeIndex += 1;
        if (codeIndex >= 3) {
            codeDone = true;
            codeSolvedCount += 1;
            return 2;
        }
        return 1;
    }

    int getCounterValue(int type) {
        // The password dial reports 3 once solved and otherwise the number of digits matched, from
        // 0 to 2.
        int doneMarker = 3;
        if (type == ITEM_KNOCK_HEAD) return bubblesPopped;
        if (type == ITEM_PASSWORD_DIAL) return codeDone ? doneMarker : codeIndex;
        if (type == ITEM_BUBBLE_PAPER) return locksOpened;
        if (type == ITEM_BELL) return cycleCount;
        if (type == ITEM_LANTERN) return attemptCount;
        if (type == ITEM_ICE_BLOCK) return wheelCount;
        if (type == ITEM_MUD_BUBBLE) return slotCount;
        if (type == ITEM_ROCKET_PLATFORM) return hitCount;
        if (type == ITEM_FOUNTAIN) return toggleFlag ? 1 : 0;
        if (type == ITEM_GEAR) return aimStage;
        if (type == ITEM_COMPASS) return digitStage;
        // For the bead, the value shown is ticketTotal, which resetCounter clears, while getStat
        // reports ticketCount, which only grows.
        if (type == ITEM_BEAD) return ticketTotal;
        if (type == ITEM_LEAVES) return slotPopCount;
        return 0;
    }

    /**
     * Unlike the mask grids, the mud cursor moves over all six cells with no skipping, so mud
     * bubble cells are never cleared.
     */
    void moveCursor(int delta) {
        if (delta == 0) {
            return;
        }
        cursorPosition = wrapIndex(cursorPosition + delta, CURSOR_SIZE);
    }

    /**
     * Returns running totals; nothing in this class lowers any of them, including resetCounter.
     */
    int getStat(int stat) {
        if (stat == ITEM_KNOCK_HEAD) return bubbleTotal;
        if (stat == ITEM_PASSWORD_DIAL) return codeSolvedCount;
        if (stat == ITEM_BUBBLE_PAPER) return lockTotal;
        if (stat == ITEM_BELL) return cycleTotal;
        if (stat == ITEM_LANTERN) return attemptTotal;
        if (stat == ITEM_ICE_BLOCK) return wheelTotal;
        if (stat == ITEM_MUD_BUBBLE) return slotTotal;
        if (stat == ITEM_ROCKET_PLATFORM) return hitTotal;
        if (stat == ITEM_FOUNTAIN) return toggleTotal;
        if (stat == ITEM_GEAR) return aimCompletions;
        if (stat == ITEM_COMPASS) return digitCompletions;
        if (stat == ITEM_BEAD) return ticketCount;
        if (stat == ITEM_LEAVES) return slotPopTotal;
        return 0;
    }

    /**
     * Rejects ids outside 0 to 19 and bubbles already popped, leaving the cursor where it was.
     */
    boolean selectBubble(int bubble) {
        if (bubble < 0 || bubble >= BUBBLE_SIZE) return false;
        int bit = 1 << bubble;
        if ((bubbleMask & bit) == 0) return false;
        bubbleIndex = bubble;
        return true;
    }

    /**
     * Fills every mask and draws every target so that each toy starts out playable; timers and
     * counters start at Java's default of 0.
     */
    PuzzleGameState() {
        resetBubbles();
        randomizeCode();
        resetLocks();
        resetWheel();
        resetSlots();
        resetAim();
        resetDigits();
    }

    /**
     * Shared by the ice wheel and the leaf slots. Each step moves one cell in the sign's direction
     * and skips cleared cells. The early return on an empty mask keeps the do-while from looping
     * forever. Example: mask 101101 (cells 0, 2, 3, 5) with index 0 and steps -2 goes to 5, then
     * skips 4 and lands on 3.
     */
    private void rotateWheel(int steps, int bound, boolean isWheel) {
        int mask = isWheel ? wheelMask : slotMask;
        int index = isWheel ? wheelPosition : slotIndex;
        if (mask == 0 || steps == 0) return;
        int direction = steps < 0 ? -1 : 1;
        int count = Math.max(1, Math.abs(steps));
        for (int i = 0; i < count; i++) {
            do {
                // Adding bound before % keeps the index non-negative when direction is -1 at index
                // 0.
                index = (index + direction + bound) % bound;
            } while ((mask & (1 << index)) == 0);
        }
        if (isWheel) wheelPosition = index; else slotIndex = index;
    }

    void resetWheel() {
        wheelMask = 63; // 111111 binary
        wheelPosition = 0;
        wheelCount = 0;
    }

    /**
     * Same stepping as rotateWheel, over the 20 bubble bits.
     */
    void rotateBubbles(int steps) {
        if (bubbleMask == 0 || steps == 0) {
            return;
        }
        int direction = steps < 0 ? -1 : 1;
        int count = Math.max(1, Math.abs(steps));
        for (int index = 0; index < count; index++) {
            do {
                bubbleIndex = (bubbleIndex + direction + BUBBLE_SIZE) % BUBBLE_SIZE;
            } while ((bubbleMask & (1 << bubbleIndex)) == 0);
        }
    }

    void spinWheel(int steps) { rotateWheel(steps, WHEEL_SIZE, true); }

    /**
     * Same stepping over 32 locks, using long shifts so bit 31 is tested correctly.
     */
    void rotateLocks(int steps) {
        if (lockMask == 0L || steps == 0) {
            return;
        }
        int direction = steps < 0 ? -1 : 1;
        int count = Math.max(1, Math.abs(steps));
        for (int index = 0; index < count; index++) {
            do {
                lockIndex = (lockIndex + direction + 32) % 32;
            } while ((lockMask & (1L << lockIndex)) == 0L);
        }
    }

    /**
     * Frozen once the code is solved; 9 plus 2 wraps to 1, and 0 minus 1 wraps to 9.
     */
    void nudgeDial(int delta) {
        if (!codeDone && delta != 0) {
            dialValue = wrapDigit(dialValue + delta);
        }
    }

    void resetSlots() {
        slotMask = 255; // 11111111 binary
        slotIndex = 0;
        slotPopCount = 0;
    }

    void nudgeAim(int delta) {
        // Movement stops once all four aim stages are done, until advanceAimStage resets the
        // round.
        if (aimStage < 4 && delta != 0) {
            aimPosition = wrapIndex(aimPosition + delta, 12);
        }
    }

    /**
     * Moves the digit toy's current value around eight positions; it is frozen after completion.
     */
    void nudgeTarget(int delta) {
        if (digitStage >= DIGIT_ROUNDS || delta == 0) {
            return;
        }
        currentDigit = wrapIndex(currentDigit + delta, 8);
    }

    /**
     * True each time the timer wraps back to 0, which is every 18th tick counted from 0.
     */
    boolean tickTimer() {
        advanceTimer(1);
        return timerValue == 0;
    }

    void enterDigit(int digit) {
        if (codeDone) {
            return;
        }
        // Sets the dial directly instead of nudging it, wrapped into 0 to 9.
        dialValue = wrapDigit(digit);
    }

    int advanceAimStage() {
        if (aimStage >= 4) {
            resetAim();
            return AIM_RESULT_RESET;
        }
        // Distance is measured around the circle, and within one step counts as aligned. Example:
        // position 11 and target 0 give diff 11, so distance 1, which is a hit.
        int diff = Math.abs(aimPosition - aimTarget);
        // shortest distance around the 12-step dial
        int distance = diff > 6 ? 12 - diff : diff;
        if (distance > 1) {
            return AIM_RESULT_MISS;
        }

        aimStage += 1;
        // On the fourth hit, no new target is drawn, so the next call resets the round.
        if (aimStage >= 4) {
            aimCompletions += 1;
            return AIM_RESULT_DONE;
        }
        randomizeAim();
        return AIM_RESULT_STEP;
    }

    /**
     * Zero changes nothing and returns 0. A negative count still moves forward by its size, so -3
     * adds 3. The timer wraps at 18, while both ticket counters grow by the same delta.
     */
    int advanceTimer(int seconds) {
        if (seconds == 0) {
            return 0;
        }
        int delta = Math.max(1, Math.abs(seconds));
        timerValue = wrapIndex(timerValue + delta, 18);
        ticketTotal += delta;
        ticketCount += delta;
        return delta;
    }

    boolean selectPosition(int position) {
        if (position < 0 || position >= WHEEL_SIZE) return false;
        int bit = 1 << position;
        if ((wheelMask & bit) == 0) return false;
        wheelPosition = position;
        return true;
    }

    /**
     * Any cell from 0 to 5 can be selected, since the mud grid has no mask to check.
     */
    boolean selectMode(int mode) {
        if (mode < 0 || mode >= CURSOR_SIZE) return false;
        cursorPosition = mode;
        return true;
    }

    boolean selectLock(int lock) {
        if (lock < 0 || lock >= LOCK_SIZE) return false;
        long bit = 1L << lock;
        if ((lockMask & bit) == 0L) return false;
        lockIndex = lock;
        return true;
    }

    boolean selectSlot(int slot) {
        if (slot < 0 || slot >= SLOT_SIZE) return false;
        int bit = 1 << slot;
        if ((slotMask & bit) == 0) return false;
        slotIndex = slot;
        return true;
    }

    void spinSlotWheel(int steps) { rotateWheel(steps, SLOT_SIZE, false); }

    /**
     * The total counts only off-to-on changes: three calls give on, off, on and add 2.
     */
    boolean toggleFlag() {
        toggleFlag = !toggleFlag;
        if (toggleFlag) {
            toggleTotal += 1;
        }
        return toggleFlag;
    }

    /**
     * Clears only the resettable state of one type and leaves running totals alone. The password
     * dial keeps its code and dialValue, so the same code must be entered again. Gear and compass
     * draw fresh targets. Types without a branch, such as the wooden fish and cannon platform, are
     * left unchanged.
     */
    void resetCounter(int type) {
        if (type == ITEM_KNOCK_HEAD) {
            resetBubbles();
        } else if (type == ITEM_PASSWORD_DIAL) {
            codeDone = false;
            codeIndex = 0;
            clearEntered();
        } else if (type == ITEM_BUBBLE_PAPER) {
            resetLocks();
        } else if (type == ITEM_ICE_BLOCK) {
            resetWheel();
        } else if (type == ITEM_MUD_BUBBLE) {
            // Also empties filledSlotMask, so fillSlot starts from an empty grid while slotTotal
            // keeps growing.
            cursorPosition = 0;
            slotCount = 0;
            filledSlotMask = 0;
        } else if (type == ITEM_LEAVES) {
            resetSlots();
        } else if (type == ITEM_GEAR) {
            resetAim();
        } else if (type == ITEM_COMPASS) {
            resetDigits();
        } else if (type == ITEM_BEAD) {
            // Resets the timer and ticketTotal but not ticketCount, which getStat reports.
            timerValue = 0;
            ticketTotal = 0;
        } else if (type == ITEM_BELL) {
            cycleCount = 0;
        } else if (type == ITEM_LANTERN) {
            attemptCount = 0;
        } else if (type == ITEM_ROCKET_PLATFORM) {
            hitCount = 0;
        } else if (type == ITEM_FOUNTAIN) {
            toggleFlag = false;
        }
    }

    boolean recordCompletion() {
        // Always returns true; attemptCount is cleared by resetCounter for the lantern, while
        // attemptTotal only grows.
        attemptCount += 1;
        attemptTotal += 1;
        return true;
    }
}
