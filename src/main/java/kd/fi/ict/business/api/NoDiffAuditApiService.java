/*
 * Matches, pair by pair, the unmatched records in the scope of a reconciliation whose two sides
 * sum to 0, writing one "nodiff" check record per pair.
 */
package kd.fi.ict.business.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 无差异勾稽
 */
public class NoDiffAuditApiService {
    /**
     * Fields read for each unmatched record: id to write the match back, org and oporg to pick
     * pairs, amount for the sums, and the two numbers for the result rows.
     */
    private static final String FIELDS = "id,org,oporg,amount,org.number,oporg.number";

    /**
     * @param params orgIds, opOrgIds, periodId, schemeId, currencyId
     * @return matched：已勾稽的组织对；unmatched：有差异的组织对及差异
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> runNoDiffAudit(Map<String, Object> params) {
        // Side A holds unmatched records from orgIds to opOrgIds, and side B holds those from
        // opOrgIds to orgIds.
        DynamicObjectCollection sideA = ReconApiServiceHelper.queryUnmatched(params, FIELDS, true);
        DynamicObjectCollection sideB = ReconApiServiceHelper.queryUnmatched(params, FIELDS, false);
        if (sideA.isEmpty() && sideB.isEmpty()) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("对账范围内没有未勾稽的数据",
                    "NoDiffAuditApiService_0", "fi-ict-business", new Object[0]));
        }
        List<Map<String, Object>> matched = new ArrayList<>();
        List<Map<String, Object>> unmatched = new ArrayList<>();
        // Each unordered pair is keyed as "smaller-larger". With orgIds [1,2] and opOrgIds [1,2],
        // (1,1) and (2,2) are skipped, (1,2) runs, and (2,1) is skipped, because it would pick the
        // same records again.
        Set<String> donePairs = new HashSet<>();
        for (Long orgId : (List<Long>) params.get("orgIds")) {
            for (Long opOrgId : (List<Long>) params.get("opOrgIds")) {
                if (orgId.equals(opOrgId) || !donePairs.add(Math.min(orgId, opOrgId) + "-" + Math.max(orgId, opOrgId))) {
                    continue;
                }
                // recordsA are this org's entries against the counterparty. recordsB are the
                // counterparty's entries against this org, so org and oporg are swapped when
                // picking from side B.
                List<DynamicObject> recordsA = pick(sideA, orgId, opOrgId);
                List<DynamicObject> recordsB = pick(sideB, opOrgId, orgId);
                if (recordsA.isEmpty() && recordsB.isEmpty()) {
                    continue;
                }
                // Amounts are signed debit minus credit, so a balanced pair cancels out. For
                // example, 100 on side A and -100 on side B give a diff of 0.
                BigDecimal diff = ReconApiServiceHelper.sumAmount(recordsA).add(ReconApiServiceHelper.sumAmount(recordsB));
                Map<String, Object> pair = new LinkedHashMap<>();
                // When side A is empty, the numbers come from side B's first record with org and
                // oporg swapped, so orgNumber always names the orgIds side.
                DynamicObject first = recordsA.isEmpty() ? null : recordsA.get(0);
                pair.put("orgNumber", first != null ? first.getString("org.number") : recordsB.get(0).getString("oporg.number"));
                pair.put("opOrgNumber", first != null ? first.getString("oporg.number") : recordsB.get(0).getString("org.number"));
                pair.put("diff", diff);
                // A pair is matched only when both sides have records and the sum is zero. A
                // one-sided pair goes to unmatched even with a diff of 0, for example side A
                // records of 50 and -50 with nothing on side B.
                if (!recordsA.isEmpty() && !recordsB.isEmpty() && diff.signum() == 0) {
                    // writeCheckRecord sets every record of both lists to status 1. The unmatched
                    // lists loaded above are not reloaded, which is why each pair runs only once.
                    pair.put("checkRecordId", ReconApiServiceHelper.writeCheckRecord(params, orgId, opOrgId, "nodiff", recordsA, recordsB));
                    matched.add(pair);
                } else {
                    unmatched.add(pair);
                }
            }
        }
        Map<String, Object> result = ReconApiServiceHelper.success();
        result.put("matched", matched);
        result.put("unmatched", unmatched);
        return result;
    }

    /**
     * Scans the whole side for each call, and it is called twice per pair.
     */
    private static List<DynamicObject> pick(DynamicObjectCollection records, long orgId, long opOrgId) {
        List<DynamicObject> picked = new ArrayList<>();
        for (DynamicObject record : records) {
            if (record.getLong("org") == orgId && record.getLong("oporg") == opOrgId) {
                picked.add(record);
            }
        }
        return picked;
    }
}
