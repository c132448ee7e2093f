/*
 * Reads and writes vehicle properties by trying a session source first and falling back to a
 * native JSON request channel. Each native reply is checked against the requested identity, type,
 * access and generation counters. Reads go from resolveLookup, readProperty or readBatch through
 * fetchRecord, normalizeSelector, buildRequest, nativeApi.request and parseRecord. parseRecord
 * stores each channel and per-source generation in a shared synchronized cache that isBatchValid
 * and isLookupValid consult later. Writes take two calls: prepareWriteChecked validates and
 * returns a PreparedWrite, and commitWrite sends it at most once, refusing if the channel
 * generation moved in between.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccWriteRequest;
import com.valrivex.evcc.evccapi.IEvccApiSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class PropertyGateway {
    /**
     * Two clocks used only by parseRecord: elapsedNanos measures how old a native timestamp is,
     * and uptimeMillis places that age on the millisecond scale stored in values.
     */
    interface ClockSource {
        long uptimeMillis();
        long elapsedNanos();
    }

    /**
     * Channel generation that sourceGenerations belongs to; updateCache clears the map whenever a
     * reply reports a different channel generation, so entries from two channel generations never
     * mix.
     */
    private long cachedGeneration;
    private final Map<String, Long> sourceGenerations = new HashMap<>();
    private final NativeChannelApi nativeApi;
    private final ClockSource clock;

    /**
     * Holds one of two write paths: a session write (session and confirmed request set, body null)
     * or a native write (body, expected channel generation and validated record set, session
     * null); hasRequestBody tells commitWrite which path to take.
     */
    static final class PreparedWrite {
        final EvccOperationResult result;
        final IEvccApiSession session;
        final EvccWriteRequest request;
        final JSONObject body;
        final long expectedChannelGeneration;
        final EvccPropertyRecord record;
        /**
         * Set by commitWrite before anything is sent, so a second commit throws even when the
         * first one failed part way.
         */
        private boolean committed;

        private PreparedWrite(
                EvccOperationResult result,
                IEvccApiSession session,
                EvccWriteRequest request,
                JSONObject body,
                long expectedChannelGeneration,
                EvccPropertyRecord record
        ) {
            this.result = result;
            this.session = session;
            this.request = request;
            this.body = body;
            this.expectedChannelGeneration = expectedChannelGeneration;
            this.record = record;
        }

        boolean hasRequestBody() {
            return body != null;
        }
    }

    /**
     * Result of readBatch with records in selector order. generation 0 means no native read
     * succeeded, which isBatchValid treats as always valid. allUsable stays true only when every
     * record came from a successful native read.
     */
    static final class BatchLookup {
        final List<EvccPropertyRecord> records;
        final long generation;
        final boolean allUsable;
        /**
         * Per-source generation seen during this batch, compared against the shared cache by
         * isBatchValid.
         */
        final Map<String, Long> sourceGenerations;

        BatchLookup(
                List<EvccPropertyRecord> records,
                long generation,
                boolean allUsable,
                Map<String, Long> sourceGenerations
        ) {
            this.records = records;
            this.generation = generation;
            this.allUsable = allUsable;
            this.sourceGenerations = sourceGenerations;
        }
    }

    /**
     * needsCacheCheck is true only for results from fetchRecord, where generation is the channel
     * generation from the reply; session results carry false and 0, so isLookupValid accepts them
     * without asking the channel.
     */
    static final class PropertyLookup {
        final EvccPropertyRecord record;
        final boolean fromSource;
        final boolean needsCacheCheck;
        final long generation;

        PropertyLookup(EvccPropertyRecord record, boolean fromSource, boolean needsCacheCheck, long generation) {
            this.record = record;
            this.fromSource = fromSource;
            this.needsCacheCheck = needsCacheCheck;
            this.generation = generation;
        }
    }

    interface NativeChannelApi {
        boolean isConfigured();
        long getChannelGeneration();
        JSONObject request(JSONObject request) throws Exception;
    }

    PropertyGateway(NativeChannelApi nativeApi, ClockSource clock) {
        this.nativeApi = nativeApi;
        this.clock = clock;
    }

    /**
     * Text key over source, id, area and name that dedupes native reads in readBatch and matches
     * forcedNativeSelectors; resolutionMode is not part of it, so selectors differing only there
     * share one native result.
     */
    static String selectorKey(EvccPropertySelector selector) {
        return selector == null
                ? "null"
                : selector.source + "/" + selector.id + "/" + selector.areaId + "/" + selector.name;
    }

    /**
     * Only these four source names may be sent to the native channel; an "AUTO" selector reaches
     * it only after normalizeSelector replaces the source with the one from a session record's
     * descriptor.
     */
    static boolean isNativeSource(String source) {
        return "CAPI".equals(source)
                || "VHAL".equals(source)
                || "VEHICLE_AIDL".equals(source)
                || "ADAPT_API".equals(source);
    }

    /**
     * The id must fit the positive int range: 2147483647 passes and 2147483648 fails. areaId 0 is
     * accepted and negative values are rejected.
     */
    static boolean isValidSelector(EvccPropertySelector selector) {
        return selector != null
                && isNativeSource(selector.source)
                && selector.id != null
                && selector.id > 0
                && selector.id <= Integer.MAX_VALUE
                && selector.areaId != null
                && selector.areaId >= 0;
    }

    /**
     * Placeholder with status UNAVAILABLE and no descriptor or value, so isUsable and
     * hasUsableValue both reject it.
     */
    private static EvccPropertyRecord unavailableRecord(EvccPropertySelector selector, String message) {
        return new EvccPropertyRecord(
                "",
                selector,
                selector == null ? "" : selector.source,
                null,
                null,
                "UNAVAILABLE",
                message,
                Collections.emptyList()
        );
    }

    EvccPropertyRecord resolveProperty(
            IEvccApiSession session,
            EvccPropertySelector selector
    ) throws Exception {
        return resolveLookup(session, selector).record;
    }

    /**
     * Accepts the session result when its status is usable and its identity matches, without
     * requiring a value (unlike readProperty). Otherwise it does a native resolve without a value,
     * passing the session record (even an unusable one) so its descriptor can supply the native id
     * and extra metadata.
     */
    PropertyLookup resolveLookup(
            IEvccApiSession session,
            EvccPropertySelector selector
    ) throws Exception {
        EvccPropertyRecord fallback = null;
        Exception sourceError = null;
        if (session != null) {
            try {
                fallback = session.resolveProperty(selector);
                if (isUsable(fallback) && matchesSelector(selector, fallback)) {
                    // Generation 0 with needsCacheCheck false makes isLookupValid accept this
                    // result without consulting the channel.
                    return new PropertyLookup(fallback, false, false, 0);
                }
            } catch (Exception exception) {
                sourceError = exception;
            }
        }
        try {
            return fetchRecord(selector, fallback, false);
        } catch (Exception nativeError) {
            // Any session record, usable or not, beats a native failure; only with no record at
            // all does the call throw, preferring the session's exception over the native one.
            if (fallback != null) {
                return new PropertyLookup(fallback, false, false, 0);
            }
            throw sourceError != null ? sourceError : nativeError;
        }
    }

    List<EvccPropertyRecord> readProperties(
            IEvccApiSession session,
            List<EvccPropertySelector> selectors,
            boolean includeAdaptApi
    ) throws Exception {
        return readPropertiesBatch(session, selectors, includeAdaptApi).records;
    }

    BatchLookup readPropertiesBatch(
            IEvccApiSession session,
            List<EvccPropertySelector> selectors,
            boolean includeAdaptApi
    ) throws Exception {
        return readBatch(session, selectors, includeAdaptApi, Collections.emptySet());
    }

    /**
     * The session is read first; native reads happen only for entries the session could not
     * answer, or for selectors whose keys are in forcedNativeSelectors.
     */
    BatchLookup readBatch(
            IEvccApiSession session,
            List<EvccPropertySelector> selectors,
            boolean includeAdaptApi,
            Set<String> forcedNativeSelectors
    ) throws Exception {
        // A null list or one over 100 entries is rejected before any request is made.
        if (selectors == null || selectors.size() > 100) {
            throw new IllegalArgumentException("单次属性读取最多 100 项");
        }
        List<EvccPropertyRecord> sourceRecords = null;
        try {
            if (session != null) {
                sourceRecords = SessionPropertyReader.readAll(session, selectors, includeAdaptApi);
            }
        } catch (Exception ignored) {
            sourceRecords = null;
        }
        // A positional check is possible only when the counts agree; for example 3 selectors and 2
        // records skip straight to the per-selector loop.
        boolean complete = sourceRecords != null && sourceRecords.size() == selectors.size();
        boolean allSourceRecordsUsable = complete;
        if (complete) {
            for (int i = 0; i < selectors.size(); i++) {
                if (!hasUsableValue(sourceRecords.get(i))
                        || !matchesSelector(selectors.get(i), sourceRecords.get(i))) {
                    allSourceRecordsUsable = false;
                    break;
                }
            }
        }
        // Fast path: every session record at the same position has a usable value for its selector
        // and nothing is forced native. It returns generation 0, so isBatchValid never rejects it.
        if (allSourceRecordsUsable && forcedNativeSelectors.isEmpty()) {
            return new BatchLookup(sourceRecords, 0, false, Collections.emptyMap());
        }
        List<EvccPropertyRecord> records = new ArrayList<>(selectors.size());
        Map<String, EvccPropertyRecord> resolved = new HashMap<>();
        Map<String, Long> generationSnapshot = new HashMap<>();
        boolean allUsable = true;
        long batchGeneration = 0;
        for (EvccPropertySelector selector : selectors) {
            EvccPropertyRecord sourceRecord = null;
            int sourceMatchCount = 0;
            // All session records are scanned rather than the one at the same index, because the
            // positions need not line up when the counts differ.
            if (sourceRecords != null) {
                for (EvccPropertyRecord candidate : sourceRecords) {
                    if (matchesSelector(selector, candidate)) {
                        sourceRecord = candidate;
                        sourceMatchCount++;
                    }
                }
            }
            // Two session records matching one selector make that entry unavailable without a
            // native read.
            if (sourceMatchCount > 1) {
                records.add(unavailableRecord(selector, "属性响应不唯一"));
                allUsable = false;
                continue;
            }
            // A forced selector drops its session record, so fetchRecord gets no descriptor and
            // the selector itself must pass isValidSelector.
            if (forcedNativeSelectors.contains(selectorKey(selector))) {
                sourceRecord = null;
            }
            // A session value is kept as is, but it marks the batch as not fully native.
            if (hasUsableValue(sourceRecord)) {
                records.add(sourceRecord);
                allUsable = false;
                continue;
            }
            String key = selectorKey(selector);
            // Duplicate selectors in one batch cause a single native read: with selectors [A, B,
            // A], A is fetched once and its record is added twice.
            if (!resolved.containsKey(key)) {
                try {
                    PropertyLookup lookup = fetchRecord(selector, sourceRecord, true);
                    // All native reads in one batch must come from the same channel generation.
                    if (batchGeneration != 0
                            && batchGeneration != lookup.generation) {
                        throw new IllegalStateException("原生属性通道已变化");
                    }
                    batchGeneration = lookup.generation;
                    EvccPropertyDescriptor descriptor = lookup.record.descriptor;
                    String sourceKey = descriptor.source;
                    long sourceGeneration = descriptor.sourceGeneration;
                    // Two native reads from one source within a batch must report the same source
                    // generation.
                    if (generationSnapshot.containsKey(sourceKey)
                            && generationSnapshot.get(sourceKey) != sourceGeneration) {
                        throw new IllegalStateException("原生属性服务已变化");
                    }
                    generationSnapshot.put(sourceKey, sourceGeneration);
                    resolved.put(key, lookup.record);
                } catch (Exception ignored) {
                    EvccPropertyRecord fallback = sourceRecord != null
                            ? sourceRecord
                            : unavailableRecord(selector, "属性读取未就绪");
                    resolved.put(key, fallback);
                    allUsable = false;
                }
            }
            records.add(resolved.get(key));
        }
        // batchGeneration stays 0 when no native read succeeded, which makes isBatchValid skip all
        // checks.
        return new BatchLookup(records, batchGeneration, allUsable, generationSnapshot);
    }

    /**
     * Unlike resolveLookup, the session result must carry a usable value. strictBatch chooses
     * SessionPropertyReader.readOne; otherwise the plain session read is wrapped with fromSource
     * false.
     */
    PropertyLookup readProperty(
            IEvccApiSession session,
            EvccPropertySelector selector,
            boolean includeAdaptApi,
            boolean strictBatch
    ) throws Exception {
        PropertyLookup fallback = null;
        Exception sourceError = null;
        if (session != null) {
            try {
                SessionPropertyReader.Result sourceRead = strictBatch
                        ? SessionPropertyReader.readOne(session, selector, includeAdaptApi)
                        : new SessionPropertyReader.Result(session.readProperty(selector, includeAdaptApi), false);
                fallback = new PropertyLookup(sourceRead.record, sourceRead.fromSource, false, 0);
                if (hasUsableValue(sourceRead.record) && matchesSelector(selector, sourceRead.record)) {
                    return fallback;
                }
            } catch (Exception exception) {
                sourceError = exception;
            }
        }
        try {
            // Native read with a value, reusing the session record, if any, for the native id and
            // metadata.
            return fetchRecord(selector, fallback != null ? fallback.record : null, true);
        } catch (Exception nativeError) {
            if (fallback == null) {
                throw sourceError != null ? sourceError : nativeError;
            }
            // The session result is returned even when it was unusable; the call throws only when
            // the session gave nothing.
            return fallback;
        }
    }

    /**
     * Tries a session validation first and, if that fails without a blocking status, falls back to
     * native resolve, validate and prepare. requireConfirmedSource dereferences
     * selectedRecord.descriptor, so with that flag the record and its descriptor must be non-null.
     */
    PreparedWrite prepareWriteChecked(
            IEvccApiSession session,
            EvccWriteRequest request,
            EvccPropertyRecord selectedRecord,
            boolean requireConfirmedSource
    ) throws Exception {
        if (request == null || request.value == null) {
            throw new IllegalArgumentException("缺少属性写入参数");
        }
        EvccOperationResult sourceValidation = null;
        if (session != null) {
            try {
                // Validation copy of the request with the final flag true; on success a copy with
                // the flag false is what commitWrite will send through the session.
                EvccWriteRequest validateRequest = new EvccWriteRequest(
                        request.requestId,
                        request.selector,
                        request.value,
                        true
                );
                sourceValidation = session.writeProperty(validateRequest);
                if (isWriteSuccessful(sourceValidation)) {
                    EvccWriteRequest confirmed = new EvccWriteRequest(
                            request.requestId,
                            request.selector,
                            request.value,
                            false
                    );
                    return new PreparedWrite(sourceValidation, session, confirmed, null, 0, null);
                }
            } catch (Exception ignored) {
            }
        }
        // These three statuses end the write outright; any other failed status, or an exception,
        // falls through to the native channel.
        if (sourceValidation != null
                && Arrays.asList("INVALID_ARGUMENT", "AMBIGUOUS_SOURCE", "AMBIGUOUS_AREA")
                .contains(sourceValidation.status)) {
            throw new IllegalArgumentException("属性预检查未通过：" + sourceValidation.status);
        }
        EvccPropertySelector exactSelector = normalizeSelector(request.selector, selectedRecord);
        // Resolve without a value; parseRecord checks the reply against the exact selector and the
        // descriptor of selectedRecord.
        JSONObject resolveResponse = nativeApi.request(buildRequest("resolve", exactSelector));
        EvccPropertyRecord resolved = parseRecord(
                exactSelector,
                selectedRecord,
                resolveResponse,
                false
        );
        // With confirmation required, the source generation the caller read must still be current;
        // any change forces a new read.
        if (requireConfirmedSource
                && selectedRecord.descriptor.sourceGeneration != resolved.descriptor.sourceGeneration) {
            throw new IllegalStateException("原生属性服务已变化，请重新读取");
        }
        // Writability is judged from the access string returned by the native reply, not from the
        // caller's record.
        if (!AutomationPropertyAction.isWritable(resolved.descriptor.access)) {
            throw new IllegalArgumentException("原生属性不可写");
        }
        JSONObject rawValue = toRawJson(request.value, resolved.descriptor.dataType);
        // This JSON object is sent for validation and later changed in place into the write body
        // stored in PreparedWrite.
        JSONObject writeRequest = buildRequest("validate", exactSelector).put("value", rawValue);
        JSONObject validationResponse = nativeApi.request(writeRequest);
        // Only the exact result "VALIDATED" lets the write proceed.
        if (!"VALIDATED".equals(validationResponse.optString("result"))) {
            throw new IllegalStateException("原生属性未通过写入预检查");
        }
        EvccPropertyRecord validatedRecord = parseRecord(
                exactSelector,
                resolved,
                validationResponse,
                false
        );
        if (validatedRecord.descriptor.sourceGeneration != resolved.descriptor.sourceGeneration) {
            throw new IllegalStateException("原生属性服务已变化，请重新读取");
        }
        long generation = requireChannelGeneration(validationResponse);
        // The validated request becomes the write request, pinned to the generations seen now.
        writeRequest.put("op", "write")
                .put("expectedChannelGeneration", generation)
                .put("expectedSourceGeneration", validatedRecord.descriptor.sourceGeneration);
        // Result reported to the caller at prepare time; nothing has been written yet.
        EvccOperationResult validatedResult = new EvccOperationResult(
                request.requestId,
                "OK",
                "原生属性预检查通过",
                1,
                0
        );
        // session null with a body set makes commitWrite take the native path.
        return new PreparedWrite(
                validatedResult,
                null,
                request,
                writeRequest,
                generation,
                validatedRecord
        );
    }

    PreparedWrite prepareWrite(
            IEvccApiSession session,
            EvccWriteRequest request,
            EvccPropertyRecord selectedRecord
    ) throws Exception {
        return prepareWriteChecked(session, request, selectedRecord, false);
    }

    /**
     * Sends a prepared write at most once and never resends it after a failure.
     */
    EvccOperationResult commitWrite(PreparedWrite prepared) throws Exception {
        if (prepared == null || prepared.committed) {
            throw new IllegalStateException("写入准备已使用或失效");
        }
        // Marked before sending, so any failure below still uses up this PreparedWrite.
        prepared.committed = true;
        if (!prepared.hasRequestBody()) {
            return prepared.session.writeProperty(prepared.request);
        }
        // The channel must still be configured and at the generation seen during validation, or
        // nothing is sent.
        if (!nativeApi.isConfigured()
                || nativeApi.getChannelGeneration() != prepared.expectedChannelGeneration) {
            throw new IllegalStateException("原生属性通道已变化，未写入");
        }
        // Sends a fresh copy parsed from the body's text, so what request does with its argument
        // cannot touch prepared.body.
        JSONObject response = nativeApi.request(new JSONObject(prepared.body.toString()));
        EvccPropertyRecord afterWrite = parseRecord(
                prepared.record.requestedSelector,
                prepared.record,
                response,
                false
        );
        // Success requires result "SUBMITTED", confirmed present and false (a missing flag counts
        // as true and fails), and both channel and source generations unchanged since validation.
        if (!"SUBMITTED".equals(response.optString("result"))
                || response.optBoolean("confirmed", true)
                || requireChannelGeneration(response) != prepared.expectedChannelGeneration
                || afterWrite.descriptor.sourceGeneration
                != prepared.record.descriptor.sourceGeneration) {
            throw new IllegalStateException("原生写入结果未确认，未重复发送");
        }
        // Reported as ACCEPTED rather than OK because the value has not been read back.
        return new EvccOperationResult(
                prepared.request.requestId,
                "ACCEPTED",
                "原生写入已提交，尚未读回确认",
                1,
                0
        );
    }

    boolean isChannelReady() {
        return nativeApi.isConfigured();
    }

    /**
     * A lookup stays valid only while the channel is configured and at the same generation, and
     * while every source generation from the batch still matches the shared cache. Any later reply
     * with a newer channel generation clears the cache and makes this fail.
     */
    boolean isBatchValid(BatchLookup lookup) {
        if (lookup.generation == 0) {
            return true;
        }
        if (!nativeApi.isConfigured()
                || nativeApi.getChannelGeneration() != lookup.generation) {
            return false;
        }
        for (Map.Entry<String, Long> entry : lookup.sourceGenerations.entrySet()) {
            if (!isCacheValid(lookup.generation, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * && binds tighter than ||, so results that need no cache check are valid outright; the rest
     * need the same channel generation and an unchanged cached source generation.
     */
    boolean isLookupValid(PropertyLookup lookup) {
        return !lookup.needsCacheCheck
                || nativeApi.isConfigured()
                && nativeApi.getChannelGeneration() == lookup.generation
                && isCacheValid(
                lookup.generation,
                lookup.record.descriptor.source,
                lookup.record.descriptor.sourceGeneration
        );
    }

    /**
     * Builds the selector from the reply's own id, source and area, so parseRecord's identity
     * checks compare the reply with itself; a value is required.
     */
    EvccPropertyRecord recordFromNative(JSONObject response) throws Exception {
        return parseRecord(
                new EvccPropertySelector(
                        response.getLong("id"),
                        response.getString("source"),
                        response.getInt("area")
                ),
                null,
                response,
                true
        );
    }

    /**
     * Normalizes the selector, sends "read" (with value) or "resolve" (without), and parses the
     * reply. The record is then rebuilt so it carries the caller's original selector instead of
     * the normalized one used on the wire.
     */
    private PropertyLookup fetchRecord(
            EvccPropertySelector selector,
            EvccPropertyRecord sourceRecord,
            boolean includeValue
    ) throws Exception {
        EvccPropertySelector exactSelector = normalizeSelector(selector, sourceRecord);
        JSONObject response = nativeApi.request(
                buildRequest(includeValue ? "read" : "resolve", exactSelector)
        );
        EvccPropertyRecord record = parseRecord(exactSelector, sourceRecord, response, includeValue);
        record = new EvccPropertyRecord(
                record.requestId,
                selector,
                record.resolvedSource,
                record.descriptor,
                record.value,
                record.status,
                record.message,
                record.candidates
        );
        return new PropertyLookup(
                record,
                false,
                true,
                requireChannelGeneration(response)
        );
    }

    /**
     * The only fields are op, source, id and area; callers add value and expected generations
     * themselves.
     */
    private JSONObject buildRequest(String op, EvccPropertySelector selector) throws Exception {
        return new JSONObject()
                .put("op", op)
                .put("source", selector.source)
                .put("id", selector.id)
                .put("area", selector.areaId);
    }

    /**
     * Shared with isCacheValid under this object's lock. Example: with cachedGeneration 5 and
     * {VHAL=3}, updateCache(6, "CAPI", 2) leaves 6 and {CAPI=2}.
     */
    private synchronized void updateCache(
            long generation,
            String source,
            long sourceGeneration
    ) {
        if (cachedGeneration != generation) {
            sourceGenerations.clear();
            cachedGeneration = generation;
        }
        sourceGenerations.put(source, sourceGeneration);
    }

    /**
     * Continuing the example, isCacheValid(5, "VHAL", 3) is now false because both the channel
     * generation and the entry changed.
     */
    private synchronized boolean isCacheValid(
            long generation,
            String source,
            long sourceGeneration
    ) {
        Long cached = sourceGenerations.get(source);
        return cachedGeneration == generation
                && cached != null
                && cached == sourceGeneration;
    }

    /**
     * Turns a caller selector into the exact one sent natively, preferring the session record's
     * descriptor. It throws before any request if the channel is not configured.
     */
    private EvccPropertySelector normalizeSelector(
            EvccPropertySelector selector,
            EvccPropertyRecord sourceRecord
    ) throws Exception {
        if (!nativeApi.isConfigured()) {
            throw new IllegalStateException("原生属性通道未配置");
        }
        if (sourceRecord != null && sourceRecord.descriptor != null) {
            if (!matchesSelector(selector, sourceRecord)) {
                throw new IllegalArgumentException("属性身份不一致");
            }
            EvccPropertyDescriptor descriptor = sourceRecord.descriptor;
            // Long.decode accepts decimal or "0x" hex text; malformed text throws and aborts the
            // read or write.
            long nativeId = Long.decode(descriptor.nativeId);
            // For sources other than ADAPT_API, the native id must equal the canonical id.
            // ADAPT_API selectors are sent with the canonical id, and parseRecord later checks the
            // mapped native id.
            if (!"ADAPT_API".equals(descriptor.source)
                    && nativeId != descriptor.canonicalId) {
                throw new IllegalArgumentException("原生属性 ID 尚未核验");
            }
            // Takes source and area from the descriptor, so an "AUTO" selector becomes a concrete
            // native source here.
            EvccPropertySelector normalized = new EvccPropertySelector(
                    "ADAPT_API".equals(descriptor.source)
                            ? descriptor.canonicalId
                            : nativeId,
                    selector.name,
                    descriptor.source,
                    descriptor.areaId,
                    selector.resolutionMode
            );
            // If the descriptor yields an invalid selector, the caller's own selector is tried
            // next.
            if (isValidSelector(normalized)) {
                return normalized;
            }
        }
        if (isValidSelector(selector)) {
            return selector;
        }
        throw new IllegalArgumentException("此属性来源尚未验证原生通道");
    }

    /**
     * The request value's type must pair with the normalized native type: BOOLEAN with BOOLEAN,
     * INT32 or LONG with LONG, DOUBLE with DOUBLE, STRING with STRING. With normalized type LONG
     * and longValue 42, raw is "42", and the JSON carries the unnormalized dataType string.
     */
    private static JSONObject toRawJson(EvccValue value, String dataType) throws Exception {
        String raw;
        String normalizedType = AutomationPropertyAction.normalizeDataType(dataType);
        if ("BOOLEAN".equals(normalizedType) && "BOOLEAN".equals(value.type) && value.booleanValue != null) {
            raw = String.valueOf(value.booleanValue);
        } else if (("INT32".equals(normalizedType) || "LONG".equals(normalizedType))
                && "LONG".equals(value.type) && value.longValue != null) {
            raw = String.valueOf(value.longValue);
        } else if ("DOUBLE".equals(normalizedType) && "DOUBLE".equals(value.type) && value.doubleValue != null) {
            raw = String.valueOf(value.doubleValue);
        } else if ("STRING".equals(normalizedType) && "STRING".equals(value.type) && value.stringValue != null) {
            raw = value.stringValue;
        } else {
            throw new IllegalArgumentException("写入值类型不一致");
        }
        // Parsing checks that the raw text is valid for the declared native type.
        AutomationPropertyAction.toEvccValue(raw, dataType);
        return new JSONObject().put("type", dataType).put("raw", raw);
    }

    /**
     * A record matches when its resolved and descriptor sources agree, the selector's source is
     * "AUTO" or the same source, and each of area, id and name, where given, agrees. The id may
     * equal either the canonical id or the decoded native id, and a native id that cannot be
     * decoded means no match.
     */
    private static boolean matchesSelector(EvccPropertySelector selector, EvccPropertyRecord record) {
        if (selector == null
                || record == null
                || record.descriptor == null
                || !AdaptApiNames.isSameAdaptApi(
                record.resolvedSource,
                record.descriptor.source
        )
                || !("AUTO".equals(selector.source)
                || AdaptApiNames.isSameAdaptApi(selector.source, record.descriptor.source))) {
            return false;
        }
        EvccPropertyDescriptor descriptor = record.descriptor;
        if (selector.areaId != null && selector.areaId != descriptor.areaId) {
            return false;
        }
        if (selector.id != null) {
            try {
                long requestedId = selector.id;
                if (requestedId != descriptor.canonicalId
                        && requestedId != Long.decode(descriptor.nativeId)) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        // Names compare case-insensitively, but aliases must match exactly. For example, selector
        // name "fan" matches descriptor name "FAN", but not the alias "Fan".
        if (!selector.name.isEmpty()
                && !selector.name.equalsIgnoreCase(descriptor.name)
                && !descriptor.aliases.contains(selector.name)) {
            return false;
        }
        // A selector without id and name identifies nothing.
        return selector.id != null || !selector.name.isEmpty();
    }

    /**
     * Status-only check on record and descriptor; it says nothing about the value.
     */
    private static boolean isUsable(EvccPropertyRecord record) {
        return record != null
                && record.descriptor != null
                && ("OK".equals(record.status) || "AVAILABLE".equals(record.status));
    }

    /**
     * Also requires an initialized value whose own status is OK or AVAILABLE.
     */
    private static boolean hasUsableValue(EvccPropertyRecord record) {
        return isUsable(record)
                && record.value != null
                && record.value.initialized
                && ("OK".equals(record.value.status)
                || "AVAILABLE".equals(record.value.status));
    }

    private static boolean equalsNormalized(String left, String right) {
        return AutomationPropertyAction.normalizeDataType(left).equals(AutomationPropertyAction.normalizeDataType(right));
    }

    /**
     * Validates a native reply and builds an OK record from it, merging metadata from
     * sourceRecord's descriptor when present. Every check throws, so a record is returned, and the
     * cache updated, only for a fully consistent reply.
     */
    private EvccPropertyRecord parseRecord(
            EvccPropertySelector selector,
            EvccPropertyRecord sourceRecord,
            JSONObject response,
            boolean includeValue
    ) throws Exception {
        // getString throws when "status" is absent, so a missing status fails as well as a non-OK
        // one.
        if (response == null
                || response.has("error")
                || !"OK".equals(response.getString("status"))) {
            throw new IllegalStateException("原生属性不可用");
        }
        String source = response.getString("source");
        String type = response.getString("type");
        String access = response.getString("access");
        String name = response.getString("name");
        long canonicalId = requireLong(response, "id");
        long areaId = requireLong(response, "area");
        long channelGeneration = requireChannelGeneration(response);
        long sourceGeneration = requireLong(response, "generation");
        // ADAPT_API replies carry a separate mapped native id; other sources use the canonical id
        // as native id.
        long nativeId = "ADAPT_API".equals(source)
                ? requireLong(response, "mappedNativeId")
                : canonicalId;
        if (nativeId <= 0L || nativeId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("原生映射编号无效");
        }
        if (sourceGeneration <= 0) {
            throw new IllegalArgumentException("原生属性服务代次无效");
        }
        // The reply must echo exactly the source, id and area that were requested, and use one of
        // the listed type and access codes.
        if (!source.equals(selector.source)
                || canonicalId != selector.id
                || areaId != selector.areaId
                || !Arrays.asList("BOOL", "INT32", "INT64", "FLOAT", "STRING").contains(type)
                || !Arrays.asList("R", "W", "RW").contains(access)) {
            throw new IllegalArgumentException("原生属性身份或类型不一致");
        }
        EvccPropertyDescriptor existingDescriptor = sourceRecord == null
                ? null
                : sourceRecord.descriptor;
        // Against a known descriptor, the normalized data type and the access must match; names
        // must match unless either is empty.
        if (existingDescriptor != null) {
            boolean stableDescriptorMatches = equalsNormalized(
                    existingDescriptor.dataType,
                    type
            ) && (name.isEmpty()
                    || existingDescriptor.name.isEmpty()
                    || existingDescriptor.name.equals(name))
                    && existingDescriptor.access.equals(access);
            if (!stableDescriptorMatches) {
                throw new IllegalArgumentException("属性描述已变化，请重新核对");
            }
        }
        // A named selector must match the reply name or, failing that, the prior descriptor's name
        // or one of its aliases.
        if (!selector.name.isEmpty()
                && !selector.name.equalsIgnoreCase(name)
                && (existingDescriptor == null
                || !existingDescriptor.name.equalsIgnoreCase(selector.name)
                && !existingDescriptor.aliases.contains(selector.name))) {
            throw new IllegalArgumentException("属性名称不一致");
        }
        // For ADAPT_API the mapped native id must not have changed since the session descriptor
        // was read.
        if (existingDescriptor != null
                && "ADAPT_API".equals(source)
                && Long.decode(existingDescriptor.nativeId) != nativeId) {
            throw new IllegalArgumentException("AdaptAPI 映射已变化");
        }
        // Identity, type, access and generation come from the reply and the rest from the prior
        // descriptor. The hex label for canonicalId 291 is "0x123".
        EvccPropertyDescriptor descriptor = new EvccPropertyDescriptor(
                source,
                canonicalId,
                String.valueOf(nativeId),
                existingDescriptor == null
                        ? Collections.emptyList()
                        : existingDescriptor.aliases,
                "0x" + Long.toHexString(canonicalId),
                name,
                existingDescriptor == null ? "" : existingDescriptor.description,
                existingDescriptor == null ? "" : existingDescriptor.group,
                existingDescriptor == null ? "" : existingDescriptor.areaType,
                (int) areaId,
                existingDescriptor == null ? "" : existingDescriptor.areaName,
                type,
                access,
                existingDescriptor != null ? existingDescriptor.changeMode : "",
                existingDescriptor == null
                        ? Collections.emptyList()
                        : existingDescriptor.enumOptions,
                "",
                sourceGeneration
        );
        EvccValue value = null;
        if (includeValue) {
            // Write-only properties and any nonzero valueStatus mean there is no readable value.
            if ("W".equals(access)
                    || requireLong(response, "valueStatus") != 0) {
                throw new IllegalStateException("原生属性当前不可读");
            }
            if (!"ELAPSED_REALTIME_NANOS".equals(response.getString("timestampClock"))) {
                throw new IllegalArgumentException("原生属性时间戳未核验");
            }
            long elapsedNanos = requireLong(response, "timestamp");
            long nowNanos = clock.elapsedNanos();
            // The timestamp must be positive and not later than the current elapsed time.
            if (elapsedNanos <= 0 || elapsedNanos > nowNanos) {
                throw new IllegalArgumentException("原生属性时间戳无效");
            }
            // Convert the elapsed-realtime timestamp into the millisecond clock by its age.
            long timestamp = clock.uptimeMillis() - ((nowNanos - elapsedNanos) / 1_000_000L);
            if (timestamp <= 0) {
                throw new IllegalArgumentException("原生属性时间戳无效");
            }
            JSONObject rawValue = response.getJSONObject("value");
            if (!type.equals(rawValue.getString("type"))) {
                throw new IllegalArgumentException("原生属性值类型不一致");
            }
            // The raw value must arrive as a JSON string; a bare number or boolean is rejected.
            Object rawObject = rawValue.get("raw");
            if (!(rawObject instanceof String)) {
                throw new IllegalArgumentException("原生属性值格式无效");
            }
            EvccValue parsed = AutomationPropertyAction.toEvccValue((String) rawObject, type);
            // Rebuilt from the parsed value with initialized true, status AVAILABLE and the
            // converted timestamp.
            value = new EvccValue(
                    parsed.type,
                    parsed.stringValue,
                    parsed.longValue,
                    parsed.doubleValue,
                    parsed.booleanValue,
                    parsed.rawValue,
                    parsed.rawValue,
                    true,
                    "AVAILABLE",
                    timestamp
            );
        }
        // Runs for every accepted reply, including resolve, validate and write replies, so any of
        // them can reset the cache for a new channel generation.
        updateCache(channelGeneration, source, sourceGeneration);
        return new EvccPropertyRecord(
                "",
                selector,
                source,
                descriptor,
                value,
                "OK",
                "本车原生属性读取",
                Collections.emptyList()
        );
    }

    /**
     * get throws when the field is missing. A numeric string such as "3" fails the Number check,
     * and 3.5 fails because longValue 3 differs from doubleValue 3.5.
     */
    private static long requireLong(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("原生属性字段缺失：" + name);
        }
        Number number = (Number) value;
        long result = number.longValue();
        if (number.doubleValue() != result) {
            throw new IllegalArgumentException("原生属性字段无效：" + name);
        }
        return result;
    }

    /**
     * Needs both isSuccess and zero failed items; a null result counts as failure.
     */
    private static boolean isWriteSuccessful(EvccOperationResult result) {
        return result != null && result.isSuccess() && result.failedCount == 0;
    }

    /**
     * Rejects replies whose channel generation is non-positive or differs from the channel's
     * current one, so a reply from an older channel fails here.
     */
    private long requireChannelGeneration(JSONObject response) throws Exception {
        long generation = requireLong(response, "channelGeneration");
        if (generation <= 0
                || generation != nativeApi.getChannelGeneration()) {
            throw new IllegalStateException("原生属性通道已变化");
        }
        return generation;
    }
}
