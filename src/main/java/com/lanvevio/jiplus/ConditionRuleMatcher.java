/*
 * Decides when user rules should fire, from property readings and from timers, and reports each
 * firing and status through a host callback. reload indexes the state rules (changed and equals)
 * by property. onSnapshot compares each new reading with the last one stored for that property, to
 * spot a value change or an entry into the matching condition. tick runs interval and daily rules,
 * restarts held rules, and checks pending hold waits by querying the host once the hold time has
 * passed. The last snapshots, pending waits, held ids and last fire times are shared by these
 * paths, and a generation counter lets query answers that arrive after a reset be ignored.
 */
package com.lanvevio.jiplus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConditionRuleMatcher {
    static final String CHANGED = "changed";
    static final String EQUALS = "equals";
    static final String INTERVAL = "interval";
    static final String DAILY = "daily";
    static final String BOOT = "boot";
    static final String STATUS_EQ = "status_eq";
    static final String EQ = "eq";
    static final String NEQ = "neq";
    static final String LT = "lt";
    static final String LTE = "lte";
    static final String GT = "gt";
    static final String GTE = "gte";
    static final String BETWEEN = "between";
    static final String CONTAINS = "contains";
    static final String NOT_CONTAINS = "not_contains";
    /**
     * Finds a signed decimal in text, such as "-12.5", ".5" or "3."; extractNumber keeps only the
     * first match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    /**
     * tryClaim gates boot and daily firing on a cycle key ("boot:" or "day:" plus a stamp), and a
     * rule fires only when it returns true; query answers through the listener, which tick treats
     * as possibly late.
     */
    interface RuleHost {
        long now();
        boolean isActive(String ruleId);
        boolean tryClaim(String ruleId, String cycleKey);
        void query(String property, SnapshotListener listener);
        void emit(String ruleId);
        void setStatus(String ruleId, String status);
    }

    /**
     * Holds one rule's settings, which do not change once built; the shorter constructors fill in
     * defaults and pass them on to the full one.
     */
    static final class Rule {
        final String ruleId, type, property, operator, expected, secondary, keyFilter, dayKey;
        final boolean extractNumber, fireImmediately;
        final long holdMillis, cooldownMillis, intervalMillis;
        final String exceptValue, requiredValue;
        final boolean stableOnly;

        Rule(String ruleId, String type, String property, String expected, String dayKey,
             long holdMillis, long cooldownMillis, long intervalMillis) {
            // Defaults to the eq operator, with no secondary bound, no number extraction, no key
            // filter and no except or required value.
            this(ruleId, type, property, EQ, expected, "", false, "", dayKey,
                    holdMillis, cooldownMillis, intervalMillis);
        }

        Rule(String ruleId, String type, String property, String operator, String expected, String secondary,
             boolean extractNumber, String keyFilter, String dayKey, long holdMillis, long cooldownMillis,
                    long intervalMillis) {
            this(ruleId, type, property, operator, expected, secondary, extractNumber, keyFilter,
                    dayKey, holdMillis, cooldownMillis, intervalMillis, "", "", false);
        }

        Rule(String ruleId, String type, String property, String operator, String expected, String secondary,
             boolean extractNumber, String keyFilter, String dayKey, long holdMillis, long cooldownMillis,
                    long intervalMillis, String exceptValue, String requiredValue, boolean fireImmediately) {
            this(ruleId, type, property, operator, expected, secondary, extractNumber, keyFilter,
                    dayKey, holdMillis, cooldownMillis, intervalMillis, exceptValue, requiredValue,
                    fireImmediately, false);
        }

        Rule(String ruleId, String type, String property, String operator, String expected, String secondary,
             boolean extractNumber, String keyFilter, String dayKey, long holdMillis, long cooldownMillis,
                    long intervalMillis, String exceptValue, String requiredValue, boolean fireImmediately,
             boolean stableOnly) {
            this.ruleId = ruleId;
            this.type = type;
            this.property = property;
            this.operator = operator;
            this.expected = expected;
            this.secondary = secondary;
            this.extractNumber = extractNumber;
            // A null key filter becomes empty so that the trim checks in evaluate and
            // passesPrecheck can run on it.
            this.keyFilter = keyFilter == null ? "" : keyFilter;
            this.dayKey = dayKey;
            // Negative hold and cooldown become zero; the interval is raised to at least one
            // second, so 200 becomes 1000.
            this.holdMillis = Math.max(0L, holdMillis);
            this.cooldownMillis = Math.max(0L, cooldownMillis);
            this.intervalMillis = Math.max(1000L, intervalMillis);
            this.exceptValue = exceptValue;
            this.requiredValue = requiredValue;
            this.fireImmediately = fireImmediately;
            this.stableOnly = stableOnly;
        }

        /**
         * Only these two types are bound to a property in reload and reach onSnapshot.
         */
        boolean isStateRule() {
            return CHANGED.equals(type) || EQUALS.equals(type);
        }
    }

    /**
     * One reading of a property; the version tells whether two readings belong to the same
     * baseline or stream.
     */
    static final class PropertySnapshot {
        final String value, rawText, status;
        final boolean valid, statusValid;
        final long version;

        PropertySnapshot(String value, String status, boolean valid, long version) {
            this(value, "", status, valid, version);
        }

        PropertySnapshot(String value, String rawText, String status, boolean valid, long version) {
            // statusValid is derived as true only for a valid reading whose status is AVAILABLE or
            // UNAVAILABLE, so a status of ERROR gives false.
            this(value, rawText, status, valid, version, valid && ("AVAILABLE".equals(status)
                    || "UNAVAILABLE".equals(status)));
        }

        PropertySnapshot(String value, String rawText, String status, boolean valid, long version,
                                 boolean statusValid) {
            this.statusValid = statusValid;
            // Nulls are turned into empty strings so that sameAs can call equals without null
            // checks.
            this.value = value == null ? "" : value;
            this.rawText = rawText == null ? "" : rawText;
            this.status = status == null ? "" : status;
            this.valid = valid;
            this.version = version;
        }

        boolean isAvailable() {
            return valid && "AVAILABLE".equals(status);
        }

        /**
         * The version is left out, so two readings from different streams can still count as the
         * same.
         */
        boolean sameAs(PropertySnapshot other) {
            return other != null && value.equals(other.value) && rawText.equals(other.rawText)
                    && status.equals(other.status) && valid == other.valid
                    && statusValid == other.statusValid;
        }
    }

    interface SnapshotListener {
        void onResult(PropertySnapshot snapshot);
    }

    /**
     * A hold in progress: the snapshot that started it, when it is due, and whether a verification
     * query is already out.
     */
    private static final class PendingWait {
        final PropertySnapshot snapshot;
        final long dueAt;
        boolean verifying;
        long verifyStartedAt;

        PendingWait(PropertySnapshot snapshot, long dueAt) {
            this.snapshot = snapshot;
            this.dueAt = dueAt;
        }
    }

    private final RuleHost host;
    /**
     * Insertion order is kept, so triggerBootFor and tick visit rules in the order they were
     * loaded.
     */
    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private final Map<String, List<Rule>> rulesByProperty = new HashMap<>();
    private final Map<String, PropertySnapshot> lastSnapshots = new HashMap<>();
    /**
     * Ids of equals rules whose condition is met but whose hold could not start yet, because the
     * rule was inactive or cooling down; tick retries them.
     */
    private final Set<String> holding = new HashSet<>();
    /**
     * At most one wait per rule id; putting a new one replaces the old wait, and the listener in
     * tick detects that by identity.
     */
    private final Map<String, PendingWait> pendingWaits = new HashMap<>();
    private final Map<String, Long> lastFiredAt = new HashMap<>();
    private final Map<String, Long> nextIntervalAt = new HashMap<>();
    /**
     * Raised on reload and invalidateAll so that query answers started earlier are discarded.
     */
    private long generation;

    ConditionRuleMatcher(RuleHost host) { this.host = host; }

    /**
     * Runs evaluate's gates without comparing values: status_eq needs a valid status, and every
     * other operator needs an available reading, a matching key filter and, for order operators, a
     * number that parses; for example, gt on the value "abc" fails.
     */
    static boolean passesPrecheck(PropertySnapshot snapshot, String operator,
                                  boolean extractNumber, String keyFilter) {
        if (STATUS_EQ.equals(operator)) return snapshot != null && snapshot.statusValid;
        if (snapshot == null || !snapshot.isAvailable()) return false;
        // The key filter is checked against the text after the number, ignoring case and spaces:
        // raw "23.5 °C" leaves "°C", which matches the filter " °c ".
        if (extractNumber && keyFilter != null && !keyFilter.trim().isEmpty()
                && !normalizeText(keyFilter).equals(normalizeText(extractTrailingText(snapshot.rawText)))) {
            return false;
        }
        // eq, neq, contains and not_contains pass without a numeric check because evaluate can
        // compare them as text.
        if (!Arrays.asList(LT, LTE, GT, GTE, BETWEEN).contains(operator)) return true;
        try {
            new BigDecimal((extractNumber ? extractNumber(snapshot.rawText) : snapshot.value).trim());
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    static boolean valueEquals(PropertySnapshot snapshot, String expected) {
        return compare(snapshot, EQ, expected, "", false);
    }

    static boolean compare(PropertySnapshot snapshot, String operator, String expected,
                           String secondary, boolean extractNumber) {
        return evaluate(snapshot, operator, expected, secondary, extractNumber, "");
    }

    /**
     * Gates are checked in order: status_eq, then an expected status name, then availability, then
     * the key filter; after that the reading is compared by text or by number.
     */
    static boolean evaluate(PropertySnapshot snapshot, String operator, String expected,
                            String secondary, boolean extractNumber, String keyFilter) {
        if (snapshot == null) return false;
        if (STATUS_EQ.equals(operator)) {
            return snapshot.statusValid && ("AVAILABLE".equals(expected) || "UNAVAILABLE".equals(expected))
                    && expected.equals(snapshot.status);
        }
        // When the expected value names a status, the status is compared ignoring case, even for
        // an unavailable reading; only eq and neq can succeed here.
        if ("AVAILABLE".equalsIgnoreCase(expected) || "UNAVAILABLE".equalsIgnoreCase(expected)
                || "ERROR".equalsIgnoreCase(expected)) {
            boolean matches = expected.equalsIgnoreCase(snapshot.status);
            return NEQ.equals(operator) ? !matches : EQ.equals(operator) && matches;
        }
        if (!snapshot.isAvailable()) return false;
        if (extractNumber && keyFilter != null && !keyFilter.trim().isEmpty()
                && !normalizeText(keyFilter).equals(normalizeText(extractTrailingText(snapshot.rawText)))) {
            return false;
        }
        // With extraction on, the first number in the raw text is compared instead of the stored
        // value; if there is no number, the result is false.
        String actual = extractNumber ? extractNumber(snapshot.rawText) : snapshot.value;
        if (actual == null) return false;
        // contains and not_contains compare text exactly, with case counting.
        if (CONTAINS.equals(operator)) return actual.contains(expected);
        if (NOT_CONTAINS.equals(operator)) return !actual.contains(expected);
        try {
            BigDecimal current = new BigDecimal(actual.trim());
            BigDecimal target = new BigDecimal(expected.trim());
            // compareTo ignores scale, so "1.0" eq "1" is true.
            int compare = current.compareTo(target);
            if (EQ.equals(operator)) return compare == 0;
            if (NEQ.equals(operator)) return compare != 0;
            if (LT.equals(operator)) return compare < 0;
            if (LTE.equals(operator)) return compare <= 0;
            if (GT.equals(operator)) return compare > 0;
            if (GTE.equals(operator)) return compare >= 0;
            // Both bounds are included: with expected 10 and secondary 20, a current value of 20
            // matches.
            if (BETWEEN.equals(operator)) {
                BigDecimal high = new BigDecimal(secondary.trim());
                return compare >= 0 && current.compareTo(high) <= 0;
            }
            return false;
        } catch (Exception numberError) {
            // Non-numeric values fall back to a case-insensitive text comparison for eq/neq only.
            if (!EQ.equals(operator) && !NEQ.equals(operator)) return false;
            boolean matches = actual.equalsIgnoreCase(expected);
            return NEQ.equals(operator) ? !matches : matches;
        }
    }

    /**
     * Commas are removed first, so "1,234.5 kWh" gives "1234.5"; text with no digits gives null.
     */
    static String extractNumber(String text) {
        if (text == null) return null;
        Matcher matcher = NUMBER_PATTERN.matcher(text.replace(",", ""));
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Returns what follows the first number, trimmed, so "1,234.5 kWh" gives "kWh"; a trailing
     * parenthesized hex literal such as "(0x1F)" counts as no text.
     */
    static String extractTrailingText(String text) {
        String number = extractNumber(text);
        if (number == null) return "";
        String clean = text.replace(",", "");
        // Both strings have their commas removed, so the first occurrence found here is the same
        // match the pattern found.
        int index = clean.indexOf(number);
        String remaining = index < 0 ? "" : clean.substring(index + number.length()).trim();
        return isHexLiteral(remaining) ? "" : remaining;
    }

    /**
     * Only ASCII spaces are removed, and the text is lowercased in the root locale so the result
     * does not depend on the device language.
     */
    private static String normalizeText(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
    }

    /**
     * True when the raw text has a number and either text follows it or it differs from the stored
     * value; for example, raw "20 %" with value "20" gives true.
     */
    static boolean isNumericWithText(PropertySnapshot snapshot) {
        if (snapshot == null || !snapshot.isAvailable()) return false;
        String value = extractNumber(snapshot.rawText);
        return value != null && (!extractTrailingText(snapshot.rawText).isEmpty()
                || !value.equals(snapshot.value));
    }

    static boolean isHexLiteral(String text) {
        return text != null && text.trim().matches("\\(0[xX][0-9a-fA-F]+\\)");
    }

    void triggerBoot(String bootKey) { triggerBootFor(bootKey, null); }

    /**
     * A null set applies no filter; an empty boot key fires nothing, and each rule must still be
     * active and win the claim for this key.
     */
    void triggerBootFor(String bootKey, Set<String> activeRuleIds) {
        if (bootKey == null || bootKey.length() == 0) return;
        for (Rule rule : rules.values()) {
            if (BOOT.equals(rule.type) && (activeRuleIds == null || activeRuleIds.contains(rule.ruleId))
                    && host.isActive(rule.ruleId)
                    && host.tryClaim(rule.ruleId, "boot:" + bootKey)) fire(rule);
        }
    }

    /**
     * Dropping the stored snapshot makes the next reading for this property start a new baseline
     * instead of being compared.
     */
    void cancelPendingFor(String property) {
        lastSnapshots.remove(property);
        List<Rule> bound = rulesByProperty.get(property);
        if (bound == null) return;
        for (Rule rule : bound) {
            holding.remove(rule.ruleId);
            pendingWaits.remove(rule.ruleId);
            host.setStatus(rule.ruleId, "状态读取中断，等待新基线");
        }
    }

    void onSnapshot(String property, PropertySnapshot current, String reason) {
        List<Rule> bound = rulesByProperty.get(property);
        if (bound == null || current == null) return;
        // The new reading is stored first, so the next event compares against it whatever this one
        // decides.
        PropertySnapshot previous = lastSnapshots.put(property, current);
        // Only a change event on the same snapshot version is compared with the previous value;
        // anything else starts a new baseline.
        boolean streamedChange = ("VALUE_CHANGED".equals(reason) || "STATUS_CHANGED".equals(reason))
                && previous != null && previous.version == current.version;
        // A repeated event that carries no visible change is ignored.
        if (streamedChange && current.sameAs(previous)) return;
        // On a new baseline no rule fires; an equals rule with a hold that already matches starts
        // its hold at once, or is held for tick if it is inactive or cooling down.
        if (!streamedChange) {
            for (Rule rule : bound) {
                pendingWaits.remove(rule.ruleId);
                holding.remove(rule.ruleId);
                String status = "已建立基线，等待变化";
                if (EQUALS.equals(rule.type) && rule.holdMillis > 0L
                        && evaluate(current, rule.operator, rule.expected, rule.secondary,
                        rule.extractNumber, rule.keyFilter)) {
                    status = "等待状态持续满足";
                    if (host.isActive(rule.ruleId) && !isCoolingDown(rule)) {
                        pendingWaits.put(rule.ruleId, new PendingWait(current, host.now() + rule.holdMillis));
                    } else holding.add(rule.ruleId);
                } else if (!current.isAvailable()) status = "属性不可用：" + current.status;
                host.setStatus(rule.ruleId, status);
            }
            return;
        }
        for (Rule rule : bound) {
            holding.remove(rule.ruleId);
            // An inactive rule loses its wait, but a matching equals rule with a hold is kept in
            // holding so tick can start it after the rule is reactivated.
            if (!host.isActive(rule.ruleId)) {
                pendingWaits.remove(rule.ruleId);
                if (EQUALS.equals(rule.type) && rule.holdMillis > 0L && evaluate(current,
                        rule.operator, rule.expected, rule.secondary, rule.extractNumber, rule.keyFilter)) {
                    holding.add(rule.ruleId);
                }
                continue;
            }
            // A changed rule is rejected when the reading is unavailable, when an except value is
            // set and the previous reading does not equal it, when a required value is set and the
            // current reading does not equal it, or, for stableOnly, when the current reading
            // fails the operator; for example, except "0" with previous "0" and current "5" is
            // accepted.
            boolean changeRejected = CHANGED.equals(rule.type)
                    && (!current.isAvailable() || (!rule.exceptValue.isEmpty()
                    && !valueEquals(previous, rule.exceptValue))
                    || (!rule.requiredValue.isEmpty() && !valueEquals(current, rule.requiredValue))
                    || (rule.stableOnly && !evaluate(current, rule.operator, rule.expected,
                    rule.secondary, rule.extractNumber, rule.keyFilter)));
            if (!CHANGED.equals(rule.type) ? !evaluate(current, rule.operator, rule.expected, rule.secondary,
                    rule.extractNumber, rule.keyFilter)
                    : changeRejected) {
                pendingWaits.remove(rule.ruleId);
                host.setStatus(rule.ruleId, current.isAvailable() ? "等待条件匹配" : "属性不可用：" + current.status);
                continue;
            }
            // Non-changed rules fire only when the condition is entered: if the previous reading
            // already matched, nothing new starts, unless fireImmediately is set and there is no
            // hold. A running wait is left alone.
            if ((!rule.fireImmediately || rule.holdMillis != 0L) && !CHANGED.equals(rule.type)
                    && evaluate(previous, rule.operator, rule.expected, rule.secondary,
                    rule.extractNumber, rule.keyFilter)) {
                if (pendingWaits.containsKey(rule.ruleId)) continue;
                host.setStatus(rule.ruleId, "条件已满足，等待离开后再次进入");
                continue;
            }
            // A change seen during cooldown is dropped and is not fired later.
            if (isCoolingDown(rule)) {
                pendingWaits.remove(rule.ruleId);
                host.setStatus(rule.ruleId, "冷却中，本次不补发");
            } else if (rule.holdMillis == 0L) {
                fire(rule);
            } else if (CHANGED.equals(rule.type) || !pendingWaits.containsKey(rule.ruleId)) {
                pendingWaits.put(rule.ruleId, new PendingWait(current, host.now() + rule.holdMillis));
                host.setStatus(rule.ruleId, "等待保持时间");
            }
        }
    }

    /**
     * Rebuilds all indexes and raises the generation; last fire times are kept for ids that
     * remain, so cooldowns carry over the reload.
     */
    void reload(List<Rule> nextRules) {
        generation++;
        rules.clear(); rulesByProperty.clear(); lastSnapshots.clear(); pendingWaits.clear();
        holding.clear(); nextIntervalAt.clear();
        for (Rule rule : nextRules) {
            rules.put(rule.ruleId, rule);
            if (rule.isStateRule()) {
                List<Rule> bindings = rulesByProperty.get(rule.property);
                if (bindings == null) { bindings = new ArrayList<>(); rulesByProperty.put(rule.property, bindings); }
                bindings.add(rule);
            }
            // An interval rule first fires one interval after loading.
            if (INTERVAL.equals(rule.type)) nextIntervalAt.put(rule.ruleId, host.now() + rule.intervalMillis);
            host.setStatus(rule.ruleId, rule.isStateRule() ? "等待属性初始值" : "等待触发");
        }
        lastFiredAt.keySet().retainAll(rules.keySet());
    }

    /**
     * Raises the generation so outstanding query answers are dropped; interval schedules and
     * cooldowns are left as they are.
     */
    void invalidateAll(String status) {
        generation++; lastSnapshots.clear(); pendingWaits.clear(); holding.clear();
        for (Rule rule : rules.values()) if (rule.isStateRule()) host.setStatus(rule.ruleId, status);
    }

    /**
     * The generation is not raised here; answers to queries already out are still dropped, because
     * their wait is removed and the identity check in tick fails.
     */
    void invalidateByPrefix(String prefix, String status) {
        for (String property : new ArrayList<>(rulesByProperty.keySet())) {
            if (!property.startsWith(prefix)) continue;
            lastSnapshots.remove(property);
            for (Rule rule : rulesByProperty.get(property)) {
                holding.remove(rule.ruleId); pendingWaits.remove(rule.ruleId);
                host.setStatus(rule.ruleId, status);
            }
        }
    }
    void tick(String dayStamp, String dayKey) {
        for (final Rule rule : new ArrayList<>(rules.values())) {
            // While inactive, a rule's interval keeps restarting from now, so after reactivation
            // it waits a full interval.
            if (!host.isActive(rule.ruleId)) {
                pendingWaits.remove(rule.ruleId);
                nextIntervalAt.put(rule.ruleId, host.now() + rule.intervalMillis);
                continue;
            }
            // A held rule stays held while cooling down; once cooling ends, it starts a hold from
            // the stored reading if that still matches, and otherwise it is dropped.
            if (holding.remove(rule.ruleId)) {
                PropertySnapshot snapshot = lastSnapshots.get(rule.property);
                if (isCoolingDown(rule)) holding.add(rule.ruleId);
                else if (evaluate(snapshot, rule.operator, rule.expected, rule.secondary,
                        rule.extractNumber, rule.keyFilter)) {
                    pendingWaits.put(rule.ruleId, new PendingWait(snapshot, host.now() + rule.holdMillis));
                }
            }
            // The next time is set before fire, so the schedule moves on even if cooldown blocks
            // this firing.
            if (INTERVAL.equals(rule.type) && host.now() >= nextIntervalAt.get(rule.ruleId)) {
                nextIntervalAt.put(rule.ruleId, host.now() + rule.intervalMillis);
                fire(rule);
            } else if (DAILY.equals(rule.type) && rule.dayKey.equals(dayKey)
                    && host.tryClaim(rule.ruleId, "day:" + dayStamp)) fire(rule);
            final PendingWait wait = pendingWaits.get(rule.ruleId);
            if (wait == null) continue;
            // A verification query that has not answered within 8 seconds is given up.
            if (wait.verifying) {
                if (host.now() - wait.verifyStartedAt >= 8000L) {
                    pendingWaits.remove(rule.ruleId); host.setStatus(rule.ruleId, "保持复核超时，等待新变化");
                }
                continue;
            }
            // Once the wait is due, the query is sent only once, because verifying stays set until
            // the answer or the timeout removes the wait.
            if (host.now() < wait.dueAt) continue;
            // The generation is captured now so the listener can tell whether a reload or
            // invalidateAll happened while the query was out.
            wait.verifying = true; wait.verifyStartedAt = host.now(); final long startGen = generation;
            host.query(rule.property, new SnapshotListener() {
                @Override
                public void onResult(PropertySnapshot fresh) {
                    // The answer is ignored after a reset, after the wait was replaced or removed,
                    // or when the rule is no longer active.
                    if (startGen != generation || pendingWaits.get(rule.ruleId) != wait
                            || !host.isActive(rule.ruleId)) return;
                    pendingWaits.remove(rule.ruleId);
                    // An answer that comes after the 8 second limit is still treated as a timeout,
                    // even if tick has not removed the wait yet.
                    if (host.now() - wait.verifyStartedAt >= 8000L) {
                        host.setStatus(rule.ruleId, "保持复核超时，等待新变化");
                        return;
                    }
                    // The fresh reading must keep the version the hold started on; a changed rule
                    // also needs the value to be unchanged and available, while other rules
                    // re-evaluate their condition.
                    if (fresh != null && fresh.version == wait.snapshot.version
                            && (CHANGED.equals(rule.type) ? fresh.isAvailable()
                            && fresh.sameAs(wait.snapshot)
                            : evaluate(fresh, rule.operator, rule.expected, rule.secondary,
                            rule.extractNumber, rule.keyFilter))) {
                        fire(rule);
                    } else host.setStatus(rule.ruleId, "保持复核未通过，等待新事件");
                }
            });
        }
    }

    /**
     * A cooldown of zero never blocks; with 60000 ms and a last firing at 1000, a time of 30000 is
     * still cooling down.
     */
    private boolean isCoolingDown(Rule rule) {
        Long last = lastFiredAt.get(rule.ruleId);
        return last != null && host.now() - last < rule.cooldownMillis;
    }

    /**
     * Fire time is recorded before emit, and the wait is cleared, so a re-entrant event during
     * emit sees the cooldown.
     */
    private void fire(Rule rule) {
        if (!host.isActive(rule.ruleId)) return;
        if (isCoolingDown(rule)) { host.setStatus(rule.ruleId, "冷却中，本次不补发"); return; }
        pendingWaits.remove(rule.ruleId);
        lastFiredAt.put(rule.ruleId, host.now());
        host.setStatus(rule.ruleId, "检查条件");
        host.emit(rule.ruleId);
    }
}
