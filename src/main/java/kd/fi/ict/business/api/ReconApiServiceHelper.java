/*
 * Shared by the reconciliation API services: their result maps, the scope of a reconciliation
 * (records of the period and currency on the scheme's accounts; side A from orgIds to opOrgIds,
 * side B the reverse) and the writing of one match.
 */
package kd.fi.ict.business.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 对账接口服务公共方法
 */
public class ReconApiServiceHelper {

    /**
     * Both builders return a mutable HashMap so that callers can add their own keys.
     */
    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * executeReconciliation passes null here and adds an errors list instead of a message.
     */
    public static Map<String, Object> fail(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("message", message);
        return result;
    }

    /**
     * 对账范围条件：org 在 params[orgKey]，其余参数给了才加
     */
    public static List<QFilter> scopeFilters(Map<String, Object> params, String orgKey, String opOrgKey) {
        // org is always filtered. The other four filters are added only when their params are
        // present, so a missing key widens the scope rather than failing.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", params.get(orgKey)));
        if (params.get(opOrgKey) != null) {
            filters.add(new QFilter("oporg", "in", params.get(opOrgKey)));
        }
        if (params.get("periodId") != null) {
            filters.add(new QFilter("period", "=", params.get("periodId")));
        }
        if (params.get("currencyId") != null) {
            filters.add(new QFilter("currency", "=", params.get("currencyId")));
        }
        // The scheme's accounts text is split into account numbers. A schemeId with no scheme row
        // gives an empty number list.
        if (params.get("schemeId") != null) {
            DynamicObjectCollection schemes = QueryServiceHelper.query("ict_verifyscheme", "accounts",
                    new QFilter[]{new QFilter("id", "=", params.get("schemeId"))});
            filters.add(new QFilter("account.number", "in",
                    ReconParamResolver.splitNames(schemes.isEmpty() ? null : schemes.get(0).getString("accounts"))));
        }
        return filters;
    }

    /**
     * 对账范围内的未勾稽记录：A 方（本方→对方）或 B 方（对方→本方）
     */
    public static DynamicObjectCollection queryUnmatched(Map<String, Object> params, String fields, boolean sideA) {
        // For side B the two org keys are swapped. For the pair (1,2), side A holds records from
        // org 1 to 2 and side B holds those from org 2 to 1.
        List<QFilter> filters = sideA ? scopeFilters(params, "orgIds", "opOrgIds") : scopeFilters(params, "opOrgIds", "orgIds");
        // Only records with checkstatus 0 are returned, so a record already tied to a check cannot
        // be picked again.
        filters.add(new QFilter("checkstatus", "=", "0"));
        return QueryServiceHelper.query("ict_relacctrecord", fields, filters.toArray(new QFilter[0]));
    }

    /**
     * An empty list sums to zero.
     */
    public static BigDecimal sumAmount(List<DynamicObject> records) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            sum = sum.add(record.getBigDecimal("amount"));
        }
        return sum;
    }

    /**
     * 写一条勾稽记录（金额为 A 方合计，差异为两方合计），并把两方记录置为已勾稽
     */
    public static long writeCheckRecord(Map<String, Object> params, long orgId, long opOrgId, String checkType,
                                        List<DynamicObject> recordsA, List<DynamicObject> recordsB) {
        // The check takes org and oporg as given, so its direction follows side A.
        DynamicObject check = new DynamicObject("ict_check_record");
        check.set("org", orgId);
        check.set("oporg", opOrgId);
        check.set("period", params.get("periodId"));
        check.set("scheme", params.get("schemeId"));
        check.set("currency", params.get("currencyId"));
        check.set("checktype", checkType);
        BigDecimal amountA = sumAmount(recordsA);
        check.set("amount", amountA);
        // diff is the sum of side A plus side B. A no-diff match always writes 0, while a
        // writeback group may not: side A 100 and side B -90 give an amount of 100 and a diff of
        // 10.
        check.set("diff", amountA.add(sumAmount(recordsB)));
        // checkdate is the server's current local date, written as yyyy-MM-dd.
        check.set("checkdate", LocalDate.now().toString());
        // The check is saved before the records, and the records take its id as read after this
        // save.
        SaveServiceHelper.save(new DynamicObject[]{check});
        List<DynamicObject> records = new ArrayList<>(recordsA);
        records.addAll(recordsB);
        for (DynamicObject record : records) {
            record.set("checkstatus", "1");
            record.set("checkrecord", check.getLong("id"));
        }
        // The records of both sides are saved in one call.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return check.getLong("id");
    }
}
