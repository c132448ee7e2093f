package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.IEvccApiSession;

import java.util.Collections;
import java.util.List;

/**
 * Property reads through an EVCC session for PropertyGateway. The flag is handed to the session as
 * its refresh flag.
 */
final class SessionPropertyReader {
    /** A session answer; fromSource is true when it came through the batch call. */
    static final class Result {
        final EvccPropertyRecord record;
        final boolean fromSource;

        Result(EvccPropertyRecord record, boolean fromSource) {
            this.record = record;
            this.fromSource = fromSource;
        }
    }

    private SessionPropertyReader() {}

    static List<EvccPropertyRecord> readAll(IEvccApiSession session, List<EvccPropertySelector> selectors,
                                            boolean refresh) throws Exception {
        return session.readProperties(selectors, refresh);
    }

    /** Reads one selector as a batch of one; any other count is refused. */
    static Result readOne(IEvccApiSession session, EvccPropertySelector selector, boolean refresh)
            throws Exception {
        List<EvccPropertyRecord> records = session.readProperties(Collections.singletonList(selector), refresh);
        if (records == null || records.size() != 1) {
            throw new IllegalStateException("属性响应数量不一致");
        }
        return new Result(records.get(0), true);
    }
}
