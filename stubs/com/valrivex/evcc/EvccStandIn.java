// Stand-in for the EVCC app's bound API service (com.valrivex.evcc, action com.valrivex.evcc.evccapi.BIND): properties, variables and volume groups in memory, reads, writes (a value outside a property's given options refused), subscriptions and actions answered from what was written, shell requests run with /bin/sh and recorded.
package com.valrivex.evcc;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.valrivex.evcc.evccapi.EvccActionRequest;
import com.valrivex.evcc.evccapi.EvccApiContract;
import com.valrivex.evcc.evccapi.EvccApiInfo;
import com.valrivex.evcc.evccapi.EvccCapability;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPageRequest;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyPage;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccSessionInfo;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import com.valrivex.evcc.evccapi.EvccVariableWriteRequest;
import com.valrivex.evcc.evccapi.EvccVolumeAdjustRequest;
import com.valrivex.evcc.evccapi.EvccVolumeGroupState;
import com.valrivex.evcc.evccapi.EvccVolumeGroupsResult;
import com.valrivex.evcc.evccapi.EvccVolumeSetRequest;
import com.valrivex.evcc.evccapi.EvccVolumeWriteResult;
import com.valrivex.evcc.evccapi.EvccWriteRequest;
import com.valrivex.evcc.evccapi.IEvccApi;
import com.valrivex.evcc.evccapi.IEvccApiCallback;
import com.valrivex.evcc.evccapi.IEvccApiSession;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Holds vehicle properties, variables and volume groups in memory. Reads answer from what was
 * written; a write, or a value the car reports, sends a property event to the sessions subscribed
 * to it (a value outside the options a property was given is refused, and a validate-only write
 * changes nothing); actions and volume requests change that state; shell requests are recorded,
 * run with /bin/sh and complete through the callback.
 */
public final class EvccStandIn extends IEvccApi.Stub {

    /** One property: its descriptor fields and its current value. */
    private static final class Property {
        final long id;
        final int area;
        final String name;
        final String dataType;
        final String access;
        final List<String> options;
        EvccValue value;

        Property(long id, int area, String name, String dataType, String access, List<String> options, EvccValue value) {
            this.id = id;
            this.area = area;
            this.name = name;
            this.dataType = dataType;
            this.access = access;
            this.options = options;
            this.value = value;
        }

        EvccPropertyDescriptor descriptor() {
            return new EvccPropertyDescriptor("VHAL", id, String.valueOf(id), Collections.emptyList(),
                    "0x" + Long.toHexString(id), name, name, "vehicle", area == 0 ? "GLOBAL" : "SEAT", area,
                    String.valueOf(area), dataType, access, "ON_CHANGE", options, "", 1L);
        }
    }

    private static final int[] NO_GROUP = null;

    private final Map<String, Property> properties = new LinkedHashMap<>();
    private final Map<String, EvccVariableRecord> variables = new LinkedHashMap<>();
    private final Map<Integer, int[]> volumeGroups = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<String> granted = new CopyOnWriteArrayList<>(Arrays.asList(
            "action.privileged", "action.safe", "property.directory", "property.listen", "property.read",
            "property.write", "system.settings", "variable.delete", "variable.listen", "variable.read",
            "variable.write", "property.full_scan", "shell.exec", "shell.system_write",
            "volume.read", "volume.control"));
    private final List<String> shellCommands = new CopyOnWriteArrayList<>();
    private boolean refuseSessions;
    private int sessionCounter;

    /** Registers this stand-in as what bindService returns for the EVCC bind intent. */
    public static EvccStandIn install(Application app) {
        EvccStandIn service = new EvccStandIn();
        PackageInfo info = new PackageInfo();
        info.packageName = EvccApiContract.EVCC_PACKAGE;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(EvccApiContract.ACTION_BIND).setPackage(EvccApiContract.EVCC_PACKAGE),
                new ComponentName(EvccApiContract.EVCC_PACKAGE, "com.valrivex.evcc.EvccApiService"), service);
        return service;
    }

    // ---- state the runs set up ----

    /**
     * A car for the program's start: the identity properties and the HVAC, hazard, fog-light and
     * drive-mode properties CarFeatureController names, and one media volume group.
     */
    public EvccStandIn seedCar() {
        putProperty(286261504L, 0, "INFO_VIN", "STRING", "R", text("LB37622Z5LX123456"));
        putProperty(286261505L, 0, "INFO_MAKE", "STRING", "R", text("Lynk & Co"));
        putProperty(286261506L, 0, "INFO_MODEL", "STRING", "R", text("08"));
        putProperty(354419984L, 5, "HVAC_POWER_ON", "BOOLEAN", "RW", EvccValue.ofBoolean(false));
        putProperty(356517120L, 5, "HVAC_FAN_SPEED", "INT32", "RW", EvccValue.ofLong(3));
        putProperty(358614275L, 1, "HVAC_TEMPERATURE_SET", "DOUBLE", "RW", EvccValue.ofDouble(22.0));
        putProperty(289410579L, 0, "HAZARD_LIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0));
        putProperty(289410578L, 0, "FOG_LIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0));
        putProperty(557871372L, 0, "DM_FUNC_DRIVE_MODE_SELECT", "INT32", "RW", EvccValue.ofLong(1));
        return putVolumeGroup(3, 12, 0, 39);
    }

    private static EvccValue text(String value) {
        return new EvccValue("STRING", value, null, null, null, value, value, true, "AVAILABLE",
                System.currentTimeMillis());
    }

    public synchronized EvccStandIn putProperty(long id, int area, String name, String dataType, String access,
                                                EvccValue value, String... options) {
        properties.put(key(id, area), new Property(id, area, name, dataType, access, Arrays.asList(options), value));
        return this;
    }

    /** The car reports a new value of a property (read-only ones too, e.g. a sensor): sent to the subscribed sessions as a write's change is. */
    public void report(long id, int area, EvccValue value) {
        Property property;
        List<Session> open;
        synchronized (this) {
            property = properties.get(key(id, area));
            property.value = value;
            open = new ArrayList<>(sessions);
        }
        for (Session session : open) session.propertyChanged(property);
    }

    public synchronized EvccStandIn putVolumeGroup(int groupId, int current, int min, int max) {
        volumeGroups.put(groupId, new int[] {current, min, max});
        return this;
    }

    public synchronized EvccStandIn putVariable(String name, EvccValue value) {
        variables.put(name, new EvccVariableRecord(name, value, "OK", "", System.currentTimeMillis(), true));
        return this;
    }

    /** Grants exactly these permissions, to open sessions too (as EVCC's settings change them while a session stays open). */
    public synchronized EvccStandIn grant(String... permissions) {
        granted.clear();
        granted.addAll(Arrays.asList(permissions));
        return this;
    }

    /** Refuses new sessions: openSession throws SecurityException as the real service does. */
    public synchronized EvccStandIn refuseSessions(boolean refuse) {
        refuseSessions = refuse;
        return this;
    }

    /** Closes every open session with the given status (PERMISSION_DENIED for a revoked grant). */
    public void closeSessions(String status) {
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<>(sessions);
            sessions.clear();
        }
        for (Session session : open) {
            session.closed = true;
            try {
                session.callback.onSessionClosed(new EvccOperationResult("", status, status, 0, 1));
            } catch (RemoteException ignored) {
            }
        }
    }

    public synchronized EvccValue valueOf(long id, int area) {
        Property property = properties.get(key(id, area));
        return property == null ? null : property.value;
    }

    public synchronized int volumeOf(int groupId) {
        int[] group = volumeGroups.get(groupId);
        return group == null ? -1 : group[0];
    }

    /** Every shell command a session asked to run, in order. */
    public List<String> shellCommands() {
        return shellCommands;
    }

    public synchronized int openSessionCount() {
        return sessions.size();
    }

    // ---- IEvccApi ----

    @Override
    public EvccApiInfo getApiInfo() {
        return new EvccApiInfo(EvccApiContract.API_MAJOR, 2, "stand-in", "3.2.17-standin", 30217L, 1L);
    }

    @Override
    public synchronized IEvccApiSession openSession(String clientPackageName, IEvccApiCallback callback) {
        if (refuseSessions) throw new SecurityException("PERMISSION_DENIED");
        Session session = new Session(clientPackageName, callback, granted, ++sessionCounter);
        sessions.add(session);
        return session;
    }

    private static String key(long id, int area) {
        return id + "/" + area;
    }

    private synchronized Property find(EvccPropertySelector selector) {
        if (selector == null) return null;
        for (Property property : properties.values()) {
            boolean idMatches = selector.id != null ? selector.id == property.id
                    : !selector.name.isEmpty() && selector.name.equals(property.name);
            boolean areaMatches = selector.areaId == null || selector.areaId == property.area;
            if (idMatches && areaMatches) return property;
        }
        return null;
    }

    private synchronized EvccPropertyRecord record(String requestId, EvccPropertySelector selector, boolean withValue) {
        Property property = find(selector);
        if (property == null) {
            return new EvccPropertyRecord(requestId, selector, selector == null ? "" : selector.source, null, null,
                    "NOT_FOUND", "没有这项属性", Collections.emptyList());
        }
        return new EvccPropertyRecord(requestId, selector, "VHAL", property.descriptor(),
                withValue ? property.value : null, "OK", "", Collections.emptyList());
    }

    /** Converts text to the property's type, as the service validates a write. */
    private static EvccValue convert(EvccValue given, String dataType) {
        String raw = given.rawValue == null ? "" : given.rawValue.trim();
        switch (dataType) {
            case "BOOLEAN":
                if (given.booleanValue != null) return EvccValue.ofBoolean(given.booleanValue);
                if ("true".equalsIgnoreCase(raw) || "1".equals(raw)) return EvccValue.ofBoolean(true);
                if ("false".equalsIgnoreCase(raw) || "0".equals(raw)) return EvccValue.ofBoolean(false);
                throw new IllegalArgumentException(raw);
            case "INT32":
            case "LONG":
                if (given.longValue != null) return EvccValue.ofLong(given.longValue);
                if (given.doubleValue != null) return EvccValue.ofLong(Math.round(given.doubleValue));
                return EvccValue.ofLong(Long.parseLong(raw));
            case "DOUBLE":
            case "FLOAT":
                if (given.doubleValue != null) return EvccValue.ofDouble(given.doubleValue);
                if (given.longValue != null) return EvccValue.ofDouble(given.longValue);
                return EvccValue.ofDouble(Double.parseDouble(raw));
            default:
                return new EvccValue("STRING", raw, null, null, null, raw, raw, true, "AVAILABLE",
                        System.currentTimeMillis());
        }
    }

    /** Writes a value and sends the change to every subscribed session. */
    private EvccOperationResult write(String requestId, EvccPropertySelector selector, EvccValue value, boolean validateOnly) {
        Property property = find(selector);
        if (property == null) return new EvccOperationResult(requestId, "NOT_FOUND", "没有这项属性", 0, 1);
        if (!property.access.contains("W")) return new EvccOperationResult(requestId, "READ_ONLY", "属性只读", 0, 1);
        EvccValue converted;
        try {
            converted = convert(value, property.dataType);
        } catch (RuntimeException invalid) {
            return new EvccOperationResult(requestId, "INVALID_ARGUMENT", "值与属性类型不符", 0, 1);
        }
        if (!inOptions(property, converted)) return new EvccOperationResult(requestId, "OUT_OF_RANGE", "值不在可选范围内", 0, 1);
        if (validateOnly) return new EvccOperationResult(requestId, "OK", "", 1, 0);
        List<Session> open;
        synchronized (this) {
            property.value = converted;
            open = new ArrayList<>(sessions);
        }
        for (Session session : open) session.propertyChanged(property);
        return new EvccOperationResult(requestId, "OK", "", 1, 0);
    }

    /** A property given options ("key=label", "key:label" or "key") takes only one of their keys. */
    private static boolean inOptions(Property property, EvccValue value) {
        for (String option : property.options) {
            if (option.split("[=:]", 2)[0].trim().equals(value.rawValue)) return true;
        }
        return property.options.isEmpty();
    }

    private EvccOperationResult writeVariable(String requestId, String name, EvccValue value, boolean validateOnly) {
        if (name == null || name.isEmpty()) return new EvccOperationResult(requestId, "INVALID_ARGUMENT", "变量名为空", 0, 1);
        if (validateOnly) return new EvccOperationResult(requestId, "OK", "", 1, 0);
        EvccVariableRecord record = new EvccVariableRecord(name, value, "OK", "", System.currentTimeMillis(), true);
        List<Session> open;
        synchronized (this) {
            variables.put(name, record);
            open = new ArrayList<>(sessions);
        }
        for (Session session : open) session.variableChanged(record);
        return new EvccOperationResult(requestId, "OK", "", 1, 0);
    }

    /** One session of one client; events carry a sequence that starts at 1. */
    private final class Session extends IEvccApiSession.Stub {
        final String clientPackage;
        final IEvccApiCallback callback;
        final List<String> permissions;
        final String sessionId;
        final List<EvccPropertySelector> subscribed = new ArrayList<>();
        final List<String> subscribedVariables = new ArrayList<>();
        final Map<String, Process> running = new ConcurrentHashMap<>();
        long sequence = 1L;
        volatile boolean closed;

        Session(String clientPackage, IEvccApiCallback callback, List<String> permissions, int number) {
            this.clientPackage = clientPackage;
            this.callback = callback;
            this.permissions = permissions;
            this.sessionId = "standin-" + number;
        }

        private void require(String permission) {
            if (closed) throw new IllegalStateException("SESSION_CLOSED");
            if (!permissions.contains(permission)) throw new SecurityException("PERMISSION_DENIED: " + permission);
        }

        private EvccOperationResult refusal(String requestId, String permission) {
            if (closed) return new EvccOperationResult(requestId, "SESSION_CLOSED", "会话已关闭", 0, 1);
            return permissions.contains(permission) ? null
                    : new EvccOperationResult(requestId, "PERMISSION_DENIED", "未授权 " + permission, 0, 1);
        }

        private synchronized long nextSequence() {
            return sequence++;
        }

        void propertyChanged(Property property) {
            boolean wanted;
            synchronized (this) {
                wanted = false;
                for (EvccPropertySelector selector : subscribed) {
                    if (selector.id != null && selector.id == property.id
                            && (selector.areaId == null || selector.areaId == property.area)) wanted = true;
                }
            }
            if (!wanted || closed) return;
            EvccPropertySelector selector = new EvccPropertySelector(property.id, "VHAL", property.area);
            try {
                callback.onPropertyEvent(new EvccPropertyRecord("", selector, "VHAL", property.descriptor(),
                        property.value, "OK", "", Collections.emptyList()), nextSequence(), "VALUE_CHANGED");
            } catch (RemoteException ignored) {
            }
        }

        void variableChanged(EvccVariableRecord record) {
            boolean wanted;
            synchronized (this) {
                wanted = subscribedVariables.contains(record.name);
            }
            if (!wanted || closed) return;
            try {
                callback.onVariableEvent(record, nextSequence(), "CHANGED");
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public EvccSessionInfo getSessionInfo() {
            return new EvccSessionInfo(sessionId, clientPackage, new ArrayList<>(permissions),
                    permissions.size() >= 14 ? "FULL" : "CUSTOM", 1L, System.currentTimeMillis());
        }

        @Override
        public List<EvccCapability> queryCapabilities() {
            List<EvccCapability> out = new ArrayList<>();
            for (String permission : Arrays.asList("property.read", "property.write", "property.listen",
                    "variable.read", "variable.write", "shell.exec", "volume.read", "volume.control")) {
                boolean available = permissions.contains(permission);
                out.add(new EvccCapability(permission, available, available ? "" : "NOT_GRANTED", permission));
            }
            return out;
        }

        @Override
        public EvccPropertyRecord resolveProperty(EvccPropertySelector selector) {
            require("property.read");
            return record(selector.name + "/" + selector.id, selector, false);
        }

        @Override
        public EvccPropertyRecord readProperty(EvccPropertySelector selector, boolean forceRefresh) {
            require("property.read");
            return record("", selector, true);
        }

        @Override
        public List<EvccPropertyRecord> readProperties(List<EvccPropertySelector> selectors, boolean forceRefresh) {
            require("property.read");
            List<EvccPropertyRecord> out = new ArrayList<>();
            for (EvccPropertySelector selector : selectors) out.add(record("", selector, true));
            return out;
        }

        @Override
        public synchronized EvccOperationResult replaceSubscriptions(List<EvccPropertySelector> selectors) {
            EvccOperationResult refused = refusal("", "property.listen");
            if (refused != null) return refused;
            subscribed.clear();
            subscribed.addAll(selectors);
            return new EvccOperationResult("", "OK", "", selectors.size(), 0);
        }

        @Override
        public EvccPropertyPage queryPropertyDirectory(EvccPageRequest request) {
            require("property.directory");
            List<EvccPropertyRecord> matches = new ArrayList<>();
            synchronized (EvccStandIn.this) {
                for (Property property : properties.values()) {
                    String query = request.query == null ? "" : request.query;
                    if (query.isEmpty() || property.name.contains(query) || String.valueOf(property.id).equals(query)) {
                        EvccPropertySelector selector = new EvccPropertySelector(property.id, "VHAL", property.area);
                        matches.add(new EvccPropertyRecord(request.requestId, selector, "VHAL", property.descriptor(),
                                request.includeValues ? property.value : null, "OK", "", Collections.emptyList()));
                    }
                }
            }
            int start = request.pageToken == null || request.pageToken.isEmpty() ? 0 : Integer.parseInt(request.pageToken);
            int end = Math.min(matches.size(), start + Math.max(1, request.limit));
            String next = end < matches.size() ? String.valueOf(end) : "";
            return new EvccPropertyPage(request.requestId, new ArrayList<>(matches.subList(start, end)), next,
                    "snapshot-1", "OK", "", querySourceStates());
        }

        @Override
        public List<EvccSourceState> querySourceStates() {
            long now = System.currentTimeMillis();
            return Arrays.asList(new EvccSourceState("VHAL", "AVAILABLE", "", 1L, now),
                    new EvccSourceState("CAPI", "UNAVAILABLE", "stand-in has no CAPI", 1L, now));
        }

        @Override
        public EvccOperationResult writeProperty(EvccWriteRequest request) {
            EvccOperationResult refused = refusal(request.requestId, "property.write");
            if (refused != null) return refused;
            return write(request.requestId, request.selector, request.value, request.validateOnly);
        }

        @Override
        public List<EvccOperationResult> writeProperties(List<EvccWriteRequest> requests) {
            List<EvccOperationResult> out = new ArrayList<>();
            for (EvccWriteRequest request : requests) out.add(writeProperty(request));
            return out;
        }

        @Override
        public List<EvccVariableRecord> queryVariables() {
            require("variable.read");
            synchronized (EvccStandIn.this) {
                return new ArrayList<>(variables.values());
            }
        }

        @Override
        public EvccVariableRecord readVariable(String path) {
            require("variable.read");
            synchronized (EvccStandIn.this) {
                EvccVariableRecord record = variables.get(path);
                return record != null ? record
                        : new EvccVariableRecord(path, null, "NOT_FOUND", "没有这个变量", 0L, true);
            }
        }

        @Override
        public synchronized EvccOperationResult replaceVariableSubscriptions(List<String> paths) {
            EvccOperationResult refused = refusal("", "variable.listen");
            if (refused != null) return refused;
            subscribedVariables.clear();
            subscribedVariables.addAll(paths);
            return new EvccOperationResult("", "OK", "", paths.size(), 0);
        }

        @Override
        public EvccOperationResult writeVariable(EvccVariableWriteRequest request) {
            EvccOperationResult refused = refusal(request.requestId, "variable.write");
            if (refused != null) return refused;
            return EvccStandIn.this.writeVariable(request.requestId, request.name, request.value, request.validateOnly);
        }

        @Override
        public EvccOperationResult deleteVariable(String path) {
            EvccOperationResult refused = refusal(path, "variable.delete");
            if (refused != null) return refused;
            synchronized (EvccStandIn.this) {
                return variables.remove(path) != null ? new EvccOperationResult(path, "OK", "", 1, 0)
                        : new EvccOperationResult(path, "NOT_FOUND", "没有这个变量", 0, 1);
            }
        }

        /**
         * Actions on the held state: property.set and property.toggle (arguments id, area,
         * value) and variable.set (name, value).
         */
        @Override
        public EvccOperationResult executeAction(EvccActionRequest request) {
            EvccOperationResult refused = refusal(request.requestId, "action.safe");
            if (refused != null) return refused;
            try {
                JSONObject args = new JSONObject(request.argumentsJson == null || request.argumentsJson.isEmpty()
                        ? "{}" : request.argumentsJson);
                switch (request.actionId) {
                    case "property.set": {
                        EvccPropertySelector selector = new EvccPropertySelector(args.getLong("id"), "AUTO",
                                args.optInt("area", 0));
                        String raw = args.getString("value");
                        return write(request.requestId, selector, new EvccValue("STRING", raw, null, null, null,
                                raw, raw, true, "AVAILABLE", 0L), request.validateOnly);
                    }
                    case "property.toggle": {
                        EvccPropertySelector selector = new EvccPropertySelector(args.getLong("id"), "AUTO",
                                args.optInt("area", 0));
                        Property property = find(selector);
                        if (property == null) return new EvccOperationResult(request.requestId, "NOT_FOUND", "没有这项属性", 0, 1);
                        EvccValue now = property.value;
                        EvccValue next = now.booleanValue != null ? EvccValue.ofBoolean(!now.booleanValue)
                                : EvccValue.ofLong(now.longValue != null && now.longValue != 0 ? 0 : 1);
                        return write(request.requestId, selector, next, request.validateOnly);
                    }
                    case "variable.set": {
                        String raw = args.getString("value");
                        return EvccStandIn.this.writeVariable(request.requestId, args.getString("name"),
                                new EvccValue("STRING", raw, null, null, null, raw, raw, true, "AVAILABLE", 0L),
                                request.validateOnly);
                    }
                    default:
                        return new EvccOperationResult(request.requestId, "NOT_FOUND", "没有这个动作：" + request.actionId, 0, 1);
                }
            } catch (Exception invalid) {
                return new EvccOperationResult(request.requestId, "INVALID_ARGUMENT", String.valueOf(invalid.getMessage()), 0, 1);
            }
        }

        /** Runs the command with /bin/sh on its own thread; the result comes through onShellCompleted. */
        @Override
        public EvccOperationResult executeShell(EvccShellRequest request) {
            EvccOperationResult refused = refusal(request.requestId, "shell.exec");
            if (refused != null) return refused;
            shellCommands.add(request.command);
            Process process;
            try {
                process = new ProcessBuilder("/bin/sh", "-c", request.command).start();
            } catch (Exception e) {
                return new EvccOperationResult(request.requestId, "FAILED", String.valueOf(e.getMessage()), 0, 1);
            }
            running.put(request.requestId, process);
            Thread worker = new Thread(() -> finishShell(request, process), "evcc-standin-shell");
            worker.setDaemon(true);
            worker.start();
            return new EvccOperationResult(request.requestId, "ACCEPTED", "", 1, 0);
        }

        private void finishShell(EvccShellRequest request, Process process) {
            long started = System.currentTimeMillis();
            String status;
            int exit = -1;
            String out = "";
            String err = "";
            try {
                ByteArrayOutputStream stderr = new ByteArrayOutputStream();
                Thread errReader = new Thread(() -> copy(process.getErrorStream(), stderr));
                errReader.start();
                ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                copy(process.getInputStream(), stdout);
                boolean done = process.waitFor(Math.max(1L, request.timeoutMs), TimeUnit.MILLISECONDS);
                errReader.join(1000L);
                if (!done) {
                    process.destroyForcibly();
                    status = "TIMEOUT";
                } else {
                    exit = process.exitValue();
                    status = running.containsKey(request.requestId) ? (exit == 0 ? "OK" : "FAILED") : "CANCELLED";
                }
                out = stdout.toString(StandardCharsets.UTF_8.name());
                err = stderr.toString(StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                status = "FAILED";
                err = String.valueOf(e.getMessage());
            }
            running.remove(request.requestId);
            if (closed) return;
            try {
                callback.onShellCompleted(new EvccShellResult(request.requestId, status, exit, out, err, false,
                        System.currentTimeMillis() - started));
            } catch (RemoteException ignored) {
            }
        }

        private void copy(InputStream in, ByteArrayOutputStream out) {
            byte[] buffer = new byte[4096];
            try {
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (Exception ignored) {
            }
        }

        @Override
        public EvccOperationResult cancel(String operationId) {
            Process process = running.remove(operationId);
            if (process == null) return new EvccOperationResult(operationId, "NOT_FOUND", "没有进行中的操作", 0, 1);
            process.destroy();
            return new EvccOperationResult(operationId, "OK", "", 1, 0);
        }

        @Override
        public void close() {
            closed = true;
            synchronized (EvccStandIn.this) {
                sessions.remove(this);
            }
            for (Process process : running.values()) process.destroy();
        }

        /** Volume transactions 25 to 28 (query, read, set, adjust) as EvccVolumeApi sends them. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 25 || code > 28) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(IEvccApiSession.DESCRIPTOR);
            Object result;
            if (closed) {
                result = code == 25 ? new EvccVolumeGroupsResult("SESSION_CLOSED", "", Collections.emptyList()) : null;
            } else if (!permissions.contains("volume.read") || code >= 27 && !permissions.contains("volume.control")) {
                result = code == 25 ? new EvccVolumeGroupsResult("PERMISSION_DENIED", "", Collections.emptyList())
                        : code == 26 ? new EvccVolumeGroupState("PERMISSION_DENIED", "", data.readInt(), 0, 0, 0)
                        : new EvccVolumeWriteResult("", "PERMISSION_DENIED", "", -1, 0, 0, 0);
            } else if (code == 25) {
                List<EvccVolumeGroupState> groups = new ArrayList<>();
                synchronized (EvccStandIn.this) {
                    for (Map.Entry<Integer, int[]> entry : volumeGroups.entrySet()) groups.add(groupState(entry.getKey()));
                }
                result = new EvccVolumeGroupsResult("AVAILABLE", "", groups);
            } else if (code == 26) {
                result = groupState(data.readInt());
            } else if (code == 27) {
                data.readInt();
                EvccVolumeSetRequest request = EvccVolumeSetRequest.CREATOR.createFromParcel(data);
                result = applyVolume(request.requestId, request.groupId, request.value, request.validateOnly);
            } else {
                data.readInt();
                EvccVolumeAdjustRequest request = EvccVolumeAdjustRequest.CREATOR.createFromParcel(data);
                int[] group;
                synchronized (EvccStandIn.this) {
                    group = volumeGroups.get(request.groupId);
                }
                result = group == NO_GROUP ? new EvccVolumeWriteResult(request.requestId, "NOT_FOUND", "", request.groupId, 0, 0, 0)
                        : applyVolume(request.requestId, request.groupId,
                        Math.max(group[1], Math.min(group[2], group[0] + request.delta)), request.validateOnly);
            }
            reply.writeNoException();
            if (result == null) {
                reply.writeInt(0);
            } else {
                reply.writeInt(1);
                ((android.os.Parcelable) result).writeToParcel(reply, 0);
            }
            return true;
        }

        private EvccVolumeGroupState groupState(int groupId) {
            synchronized (EvccStandIn.this) {
                int[] group = volumeGroups.get(groupId);
                return group == null ? new EvccVolumeGroupState("NOT_FOUND", "", groupId, 0, 0, 0)
                        : new EvccVolumeGroupState("AVAILABLE", "", groupId, group[0], group[1], group[2]);
            }
        }

        private EvccVolumeWriteResult applyVolume(String requestId, int groupId, int value, boolean validateOnly) {
            synchronized (EvccStandIn.this) {
                int[] group = volumeGroups.get(groupId);
                if (group == null) return new EvccVolumeWriteResult(requestId, "NOT_FOUND", "", groupId, 0, 0, 0);
                if (value < group[1] || value > group[2]) {
                    return new EvccVolumeWriteResult(requestId, "INVALID_ARGUMENT", "", groupId, value, group[1], group[2]);
                }
                if (!validateOnly) group[0] = value;
                return new EvccVolumeWriteResult(requestId, "OK", "", groupId, value, group[1], group[2]);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
