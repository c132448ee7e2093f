/*
 * Turns EVCC property read results into diagnostic text. describeRecord runs an ordered series of
 * checks on one record and returns the message for the first check that fails. buildReport writes
 * a header for the query, then calls describeRecord for each record and appends that record's
 * request, descriptor and value fields. It uses orPlaceholder so that missing strings can be told
 * apart from empty ones.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.util.List;

/**
 * Human-readable diagnostics for EVCC property read results.
 */
final class EvccPropertyReports {
    private EvccPropertyReports() {}

    /**
     * The check order matters: request status, then descriptor, then whether a value is present,
     * then initialisation, then value status, and finally conversion. A null status falls through
     * to the generic failure text.
     */
    static String describeRecord(EvccPropertyRecord record) {
        if (record == null) {
            return "EVCC 返回了空记录";
        }
        String status = record.status;
        if (!"OK".equals(status) && !"AVAILABLE".equals(status)) {
            if ("PERMISSION_DENIED".equals(status)) {
                return "EVCC 拒绝读取权限，请检查吉+的开放 API 授权";
            }
            if ("TIMEOUT".equals(status)) {
                return "EVCC 读取超时";
            }
            if ("DISCONNECTED".equals(status)) {
                return "EVCC 报告连接已断开";
            }
            return "EVCC 请求未成功，请查看请求状态和原始说明";
        }
        if (record.descriptor == null) {
            return "EVCC 未返回属性描述，无法核对属性身份";
        }
        EvccValue value = record.value;
        if (value == null) {
            return "已找到属性，但 EVCC 未返回值对象";
        }
        if (!value.initialized) {
            return "EVCC 尚未初始化当前值，暂不能用于数值判断";
        }
        if (!"AVAILABLE".equals(value.status) && !"OK".equals(value.status)) {
            return "EVCC 当前值状态不是可用，请查看值状态";
        }
        // Even when EVCC marks the value usable, RuleEngine must still yield an available
        // snapshot. Otherwise the result is treated as a return-format compatibility problem.
        ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
        if (state == null || !state.isAvailable()) {
            return "EVCC 标记值可用，但吉+未取得可识别的有效类型化值；需排查返回格式兼容性";
        }
        // Reached only when every check passes, so any remaining mismatch points to the query
        // values themselves.
        return "当前值可读；若未匹配，请核对输入的 ID、英文标识、来源和区域";
    }

    /**
     * resultSummary is optional; when it is null or empty, its line is skipped.
     */
    static String buildReport(String queriedId, String queriedName,
                              String resultSummary, List<EvccPropertyRecord> records) {
        StringBuilder report = new StringBuilder();
        report.append("属性读取反馈\n");
        report.append("查询 ID：").append(orPlaceholder(queriedId)).append('\n');
        report.append("英文标识：").append(orPlaceholder(queriedName));
        if (resultSummary != null && !resultSummary.isEmpty()) {
            report.append("\n本次结果：").append(resultSummary);
        }
        // Returns early without the closing advice, because with no records there is nothing to
        // compare against the EVCC page.
        if (records == null || records.isEmpty()) {
            report.append("\n未收到属性记录；仅凭此结果不能判断是 ID、权限还是连接问题。");
            return report.toString();
        }
        int index = 0;
        for (EvccPropertyRecord record : records) {
            // Numbering starts at 1. Null records still get a numbered line, so the numbers match
            // positions in the list.
            report.append("\n\n返回项 ").append(++index).append('：')
                    .append(describeRecord(record));
            // A null record has no fields to dump, so only its describeRecord line appears.
            if (record == null) {
                continue;
            }
            report.append("\n请求状态：").append(orPlaceholder(record.status));
            report.append("\nEVCC 说明：")
                    .append(orPlaceholder(record.message));

            EvccPropertyDescriptor descriptor = record.descriptor;
            if (descriptor != null) {
                // canonicalId and areaId are appended directly, not through orPlaceholder.
                report.append("\n属性：").append(descriptor.canonicalId)
                        .append(" / ").append(orPlaceholder(descriptor.name));
                report.append("\n来源：").append(orPlaceholder(record.resolvedSource))
                        .append("；目录来源：").append(orPlaceholder(descriptor.source));
                report.append("\n区域：").append(descriptor.areaId)
                        .append(" / ").append(orPlaceholder(descriptor.areaName));
                report.append("\n目录类型：").append(orPlaceholder(descriptor.dataType))
                        .append("；读写：").append(orPlaceholder(descriptor.access));
            }

            EvccValue value = record.value;
            if (value == null) {
                report.append("\n值对象：未返回");
                // Skips only the value lines, so the loop goes on to report the next record.
                continue;
            }
            report.append("\n值状态：").append(orPlaceholder(value.status))
                    .append("；已初始化：").append(value.initialized ? "是" : "否");
            report.append("\n返回值类型：").append(orPlaceholder(value.type));
            // All four typed fields are printed whatever the returned type, so the type line above
            // is what tells the reader which field is meaningful.
            report.append("\n类型化值：LONG=").append(value.longValue)
                    .append(" / DOUBLE=").append(value.doubleValue)
                    .append(" / BOOLEAN=").append(value.booleanValue)
                    .append(" / STRING=").append(orPlaceholder(value.stringValue));
            report.append("\n原始值：").append(orPlaceholder(value.rawValue));
            report.append("\n显示值：").append(orPlaceholder(value.displayValue));
            report.append("\nEVCC 观测时间戳：").append(value.observedAt);
        }
        // The closing advice is added only when at least one record was listed.
        report.append("\n\n请在 EVCC 属性页核对同一 ID、来源和区域的当前值，并将本反馈与该页截图一同提供。")
                .append("失败或未初始化时显示的值不能作为有效实时值。");
        return report.toString();
    }

    /**
     * Returns distinct markers for null and for empty, so the report shows which one EVCC sent.
     */
    private static String orPlaceholder(String value) {
        if (value == null) {
            return "（未返回）";
        }
        return value.isEmpty() ? "（空）" : value;
    }
}
