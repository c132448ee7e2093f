/*
 * Models the state of a light and the string commands that change it; brightness 0 means off, and
 * the mode field chooses white, color or effect. There are three kinds of command: fixed commands,
 * effect-set commands carrying an index, and preset commands carrying six numbers. isValidCommand
 * checks them, describeCommand labels them, and applyCommand changes the fields in place.
 * toCommand writes the state back as a preset string that parsePreset reads. EffectCatalog decides
 * which effect indices are enabled, and commands that would enter or act on a disabled effect are
 * rejected.
 */
package com.lanvevio.jiplus;

final class EffectSettings {
    static final String CMD_POWER = "SIDANDE_POWER";

    static final String CMD_ON = "SIDANDE_ON";

    static final String CMD_OFF = "SIDANDE_OFF";

    static final String CMD_BRIGHTNESS = "SIDANDE_BRIGHTNESS";

    static final String CMD_TEMPERATURE = "SIDANDE_TEMPERATURE";

    static final String CMD_COLOR = "SIDANDE_COLOR";

    static final String CMD_SATURATION = "SIDANDE_SATURATION";

    static final String CMD_EFFECT = "SIDANDE_EFFECT";

    static final String CMD_BRIGHTER = "SIDANDE_BRIGHTER";

    static final String CMD_DIMMER = "SIDANDE_DIMMER";

    static final String CMD_WARMER = "SIDANDE_WARMER";

    static final String CMD_COOLER = "SIDANDE_COOLER";

    static final String CMD_NEXT_COLOR = "SIDANDE_NEXT_COLOR";

    static final String CMD_PREV_COLOR = "SIDANDE_PREV_COLOR";

    static final String CMD_NEXT_EFFECT = "SIDANDE_NEXT_EFFECT";

    static final String CMD_PREV_EFFECT = "SIDANDE_PREV_EFFECT";

    static final String CMD_BLUE_FULL = "SIDANDE_BLUE_FULL";

    /**
     * Prefix of a preset command followed by six comma-separated numbers: mode, brightness,
     * temperature, hue, saturation, effect.
     */
    static final String CMD_SET_PREFIX = "SIDANDE_SET:";

    /**
     * Prefix of a command followed by an effect index from 0 to 20.
     */
    static final String CMD_EFFECT_SET_PREFIX = "SIDANDE_EFFECT_SET:";

    /**
     * Holds the same strings as the fixed constants above; describeCommand pairs its entries by
     * position with a label array, so order and count must stay in step with that array.
     */
    static final String[] COMMANDS = new String[]{"SIDANDE_POWER", "SIDANDE_ON", "SIDANDE_OFF", "SIDANDE_BRIGHTNESS", "SIDANDE_TEMPERATURE", "SIDANDE_COLOR", "SIDANDE_SATURATION", "SIDANDE_EFFECT", "SIDANDE_BRIGHTER", "SIDANDE_DIMMER", "SIDANDE_WARMER", "SIDANDE_COOLER", "SIDANDE_NEXT_COLOR", "SIDANDE_PREV_COLOR", "SIDANDE_NEXT_EFFECT", "SIDANDE_PREV_EFFECT", "SIDANDE_BLUE_FULL"};

    /**
     * 1 shows white light at temperature, 2 colored light at hue and saturation, anything else the
     * effect; the constructor keeps it within 1 to 3.
     */
    int mode;

    int brightness;

    int temperature;

    int hue;

    int saturation;

    int effect;

    /**
     * Brightness restored when a command turns the light back on, kept from 1 to 100 so switching
     * on never lands at 0.
     */
    int lastBrightness;

    /**
     * True for the five commands whose change in applyCommand scales with the steps argument;
     * other fixed commands move by a fixed amount or set a value.
     */
    static boolean isContinuousCommand(String command) {
        return CMD_BRIGHTNESS.equals(command) || CMD_TEMPERATURE.equals(command) || CMD_COLOR.equals(command) || CMD_SATURATION.equals(command) || CMD_EFFECT.equals(command);
    }

    /**
     * Clamps in long arithmetic so callers can pass sums such as brightness + steps * 5 without
     * int overflow; the cast is safe because the result lies between min and max.
     */
    static int clamp(long value, int min, int max) {
        return (int) Math.max(min, Math.min(max, value));
    }

    /**
     * The caller must have checked the prefix, since substring only skips its length.
     */
    static int parseEffectIndex(String command) {
        String text = command.substring(CMD_EFFECT_SET_PREFIX.length());
        // Accepts 0 to 20 with no leading zero or sign, e.g. "7" and "20" pass, "07" and "21"
        // throw; this matches the 21 slots the constructor wraps effect into.
        if (!text.matches("(?:[0-9]|1[0-9]|20)")) {
            throw new IllegalArgumentException("光效编号无效");
        }

        return Integer.parseInt(text);
    }

    /**
     * E.g. index 5 gives "SIDANDE_EFFECT_SET:5"; throws if EffectCatalog reports the index
     * disabled.
     */
    static String effectSetCommand(int effectIndex) {
        if (!EffectCatalog.isEffectEnabled(effectIndex)) {
            throw new IllegalArgumentException("该灯效已停用，请重新选择");
        }

        return CMD_EFFECT_SET_PREFIX + effectIndex;
    }

    /**
     * Tries fixed commands, then effect-set commands, then presets; a null command fails all three
     * and returns false.
     */
    static boolean isValidCommand(String command) {
        for (String item : COMMANDS) {
            if (item.equals(command)) {
                return true;
            }
        }

        if (command != null && command.startsWith(CMD_EFFECT_SET_PREFIX)) {
            try {
                parseEffectIndex(command);
                return true;
            }
            catch (IllegalArgumentException e) {
                return false;
            }
        }

        try {
            parsePreset(command);
            return true;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Resolves in order: fixed label, disabled-effect message, effect name, preset description,
     * then a generic fallback for anything invalid.
     */
    static String describeCommand(String command) {
        // Needs one label per COMMANDS entry in the same order, since the loop indexes both arrays
        // with the same i.
        String[] labels = new String[]{"灯光开关", "开灯", "关灯", "灯光亮度", "白光色温", "彩光颜色", "色彩浓淡", "光效", "亮一点", "暗一点", "暖一点", "冷一点", "下一个颜色", "上一个颜色", "下一个光效", "上一个光效", "蓝色常亮 · 100%"};
        for (int i = 0; i < COMMANDS.length; i++) {
            if (COMMANDS[i].equals(command)) {
                return labels[i];
            }
        }

        // Checked before the effect-name branch so a valid but disabled effect index or effect
        // preset shows the disabled message instead of its name.
        if (isEffectDisabled(command)) {
            return "该灯效已停用，请重新选择";
        }

        if (command != null && command.startsWith(CMD_EFFECT_SET_PREFIX) && isValidCommand(command)) {
            return EffectCatalog.nameOf(parseEffectIndex(command));
        }

        try {
            return "灯光预设 · " + parsePreset(command).describeState();
        }
        catch (IllegalArgumentException e) {
            return "灯光";
        }
    }

    static EffectSettings parsePreset(String command) {
        if (command == null || !command.startsWith(CMD_SET_PREFIX) || command.length() > 100) {
            throw new IllegalArgumentException("灯光预设无效");
        }

        // The -1 limit keeps trailing empty fields, so a command ending in "," yields seven parts
        // and is rejected instead of losing the empty one.
        String[] parts = command.substring(CMD_SET_PREFIX.length()).split(",", -1);
        if (parts.length != 6) {
            throw new IllegalArgumentException("灯光预设参数不完整");
        }

        int[] values = new int[6];
        // Bounds per field in preset order; each field must also be one to four digits, so "12000"
        // fails the digit check before the range check.
        int[] min = new int[]{1, 0, 2500, 0, 0, 0};
        int[] max = new int[]{3, 100, 9900, 359, 100, 20};
        for (int i = 0; i < values.length; i++) {
            if (!parts[i].matches("[0-9]{1,4}")) {
                throw new IllegalArgumentException("灯光预设数值无效");
            }

            values[i] = Integer.parseInt(parts[i]);
            if (values[i] < min[i] || values[i] > max[i]) {
                throw new IllegalArgumentException("灯光预设超出范围");
            }
        }

        // lastBrightness gets a floor of 1, e.g. a preset with brightness 0 gets lastBrightness 1,
        // so a later power-on lights at 1%.
        return new EffectSettings(values[0], values[1], values[2], values[3], values[4], values[5], Math.max(1, values[1]));
    }

    /**
     * Invalid commands return false first, so the parse calls below cannot throw; true only for an
     * effect-set command or a mode-3 preset whose effect is disabled.
     */
    static boolean isEffectDisabled(String command) {
        if (!isValidCommand(command)) {
            return false;
        }

        if (command.startsWith(CMD_EFFECT_SET_PREFIX)) {
            return !EffectCatalog.isEffectEnabled(parseEffectIndex(command));
        }

        if (command.startsWith(CMD_SET_PREFIX)) {
            EffectSettings settings = parsePreset(command);
            return settings.mode == 3 && !EffectCatalog.isEffectEnabled(settings.effect);
        }

        return false;
    }

    /**
     * Remainder that is never negative, e.g. floorMod(-30, 360) = (-30 + 360) % 360 = 330; adding
     * the divisor as long keeps the sum from overflowing.
     */
    static int floorMod(long value, int divisor) {
        return (int) ((value % divisor + (long) divisor) % (long) divisor);
    }

    /**
     * Normalizes instead of rejecting: most values are clamped, while hue wraps modulo 360 and
     * effect modulo 21, e.g. hue 370 becomes 10 and effect 21 becomes 0.
     */
    EffectSettings(int mode, int brightness, int temperature, int hue, int saturation, int effect, int lastBrightness) {
        this.mode = clamp(mode, 1, 3);
        this.brightness = clamp(brightness, 0, 100);
        this.temperature = clamp(temperature, 2500, 9900);
        this.hue = floorMod(hue, 360);
        this.saturation = clamp(saturation, 0, 100);
        this.effect = floorMod(effect, 21);
        this.lastBrightness = clamp(lastBrightness, 1, 100);
    }

    /**
     * steps only matters for continuous commands and may be negative.
     */
    void applyCommand(String command, int steps) {
        if (!isValidCommand(command)) {
            throw new IllegalArgumentException("不支持的灯光动作");
        }

        if (isEffectDisabled(command)) {
            throw new IllegalArgumentException("该灯效已停用，请重新选择");
        }

        // While a disabled effect is showing, only switching off or commands that leave the effect
        // are allowed.
        if (mode == 3 && !EffectCatalog.isEffectEnabled(effect)) {
            // Switching off here also moves to white mode so the disabled effect stops being
            // current; POWER while already off is not in the allowed list below and throws.
            if (CMD_OFF.equals(command) || (CMD_POWER.equals(command) && brightness > 0)) {
                mode = 1;
                brightness = 0;
                return;
            }

            // Allowed commands pick a new effect or preset or move to white or color mode; ON,
            // POWER while off, brightness changes and effect stepping throw.
            if (!command.startsWith(CMD_EFFECT_SET_PREFIX)
                    && !command.startsWith(CMD_SET_PREFIX)
                    && !CMD_BLUE_FULL.equals(command)
                    && !CMD_TEMPERATURE.equals(command)
                    && !CMD_WARMER.equals(command)
                    && !CMD_COOLER.equals(command)
                    && !CMD_COLOR.equals(command)
                    && !CMD_NEXT_COLOR.equals(command)
                    && !CMD_PREV_COLOR.equals(command)
                    && !CMD_SATURATION.equals(command)) {
                throw new IllegalArgumentException("该灯效已停用，请重新选择");
            }
        }

        // Saved before the change so that OFF or POWER, which set brightness to 0, can be undone
        // later at the previous level.
        if (brightness > 0) {
            lastBrightness = brightness;
        }

        // Selecting an effect also switches the light on at its last brightness if it was off.
        if (command.startsWith(CMD_EFFECT_SET_PREFIX)) {
            mode = 3;
            effect = parseEffectIndex(command);
            if (brightness == 0) {
                brightness = lastBrightness;
            }
        }
        else if (command.startsWith(CMD_SET_PREFIX)) {
            // Copies every preset value except lastBrightness, which the final step refreshes when
            // the preset brightness is above 0.
            EffectSettings preset = parsePreset(command);
            mode = preset.mode;
            brightness = preset.brightness;
            temperature = preset.temperature;
            hue = preset.hue;
            saturation = preset.saturation;
            effect = preset.effect;
        }
        else if (CMD_POWER.equals(command)) {
            brightness = brightness == 0 ? lastBrightness : 0;
        }
        else if (CMD_ON.equals(command)) {
            brightness = brightness == 0 ? lastBrightness : brightness;
        }
        else if (CMD_OFF.equals(command)) {
            brightness = 0;
        }
        else if (CMD_BLUE_FULL.equals(command)) {
            mode = 2;
            brightness = 100;
            hue = 240;
            saturation = 100;
        }
        else if (CMD_BRIGHTNESS.equals(command) || CMD_BRIGHTER.equals(command) || CMD_DIMMER.equals(command)) {
            // BRIGHTER and DIMMER move 5 points and BRIGHTNESS 5 per step, e.g. 50 with steps -3
            // gives 35 and with steps 30 clamps at 100; reaching 0 turns the light off.
            long delta = CMD_BRIGHTER.equals(command) ? 5 : (CMD_DIMMER.equals(command) ? -5 : steps * 5L);
            brightness = clamp(brightness + delta, 0, 100);
        }
        else {
            // Changing temperature, color, saturation or effect first switches the light on at its
            // last brightness.
            if (brightness == 0) {
                brightness = lastBrightness;
            }

            if (CMD_TEMPERATURE.equals(command) || CMD_WARMER.equals(command) || CMD_COOLER.equals(command)) {
                mode = 1;
                // WARMER lowers by 100 K, COOLER raises by 100 K, TEMPERATURE moves 100 K per
                // step, e.g. 2550 made warmer clamps at 2500.
                long delta = CMD_WARMER.equals(command) ? -100 : (CMD_COOLER.equals(command) ? 100 : steps * 100L);
                temperature = clamp(temperature + delta, 2500, 9900);
            }
            else if (CMD_COLOR.equals(command) || CMD_NEXT_COLOR.equals(command) || CMD_PREV_COLOR.equals(command)) {
                mode = 2;
                // Hue wraps rather than clamps, e.g. 350 with NEXT_COLOR gives 380 mod 360 = 20;
                // COLOR moves 10 degrees per step.
                long delta = CMD_NEXT_COLOR.equals(command) ? 30 : (CMD_PREV_COLOR.equals(command) ? -30 : steps * 10L);
                hue = floorMod(hue + delta, 360);
            }
            else if (CMD_SATURATION.equals(command)) {
                mode = 2;
                saturation = clamp(saturation + steps * 5L, 0, 100);
            }
            else {
                // Remaining commands are EFFECT and the two effect-stepping ones;
                // EffectCatalog.step picks the new index from the current one and the direction.
                long direction = CMD_NEXT_EFFECT.equals(command) ? 1 : (CMD_PREV_EFFECT.equals(command) ? -1 : steps);
                effect = EffectCatalog.step(effect, direction);
                mode = 3;
            }
        }

        if (brightness > 0) {
            lastBrightness = brightness;
        }
    }

    /**
     * Emits the six fields in the order parsePreset reads them; lastBrightness is not written, so
     * parsing the result derives it from brightness.
     */
    String toCommand() {
        return CMD_SET_PREFIX + mode + "," + brightness + "," + temperature + "," + hue + "," + saturation + "," + effect;
    }

    /**
     * Brightness 0 reads as off whatever the mode; otherwise the mode part is followed by the
     * brightness percent.
     */
    String describeState() {
        if (brightness == 0) {
            return "关灯";
        }

        StringBuilder state = new StringBuilder();
        if (mode == 1) {
            state.append("白光 ").append(temperature).append(" K");
        }
        else if (mode == 2) {
            state.append("彩光 ").append(hue).append("° · 浓淡 ").append(saturation).append("%");
        }
        else {
            state.append(EffectCatalog.nameOf(effect));
        }

        state.append(" · 亮度 ").append(brightness).append("%");
        return state.toString();
    }
}
