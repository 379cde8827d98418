/*
 * Cancels the matches (ict_check_record) of the given pairs, period, scheme and currency, and sets
 * their records back to unmatched.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 取消勾稽
 */
public class CancelCheckApiService {

    /**
     * @param params orgIds, opOrgIds, periodId, schemeId, currencyId
     * @return count：取消的勾稽记录数
     */
    public Map<String, Object> cancelReconciliation(Map<String, Object> params) {
        // Collects the ids of the check records that match all five scope values exactly. orgIds
        // and opOrgIds go in unchanged, so only check records whose org is in orgIds and whose
        // oporg is in opOrgIds are found.
        List<Long> checkIds = new ArrayList<>();
        for (DynamicObject check : QueryServiceHelper.query("ict_check_record", "id", new QFilter[]{
                new QFilter("org", "in", params.get("orgIds")), new QFilter("oporg", "in", params.get("opOrgIds")),
                new QFilter("period", "=", params.get("periodId")), new QFilter("scheme", "=", params.get("schemeId")),
                new QFilter("currency", "=", params.get("currencyId"))})) {
            checkIds.add(check.getLong("id"));
        }
        // When no check record matches, the call fails before anything is saved or deleted.
        if (checkIds.isEmpty()) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("没有可取消的勾稽记录",
                    "CancelCheckApiService_0", "fi-ict-business", new Object[0]));
        }
        // Records are found by their checkrecord id alone, not by scope. Every record tied to a
        // found check is reset, on side A and on side B.
        DynamicObjectCollection records = QueryServiceHelper.query("ict_relacctrecord", "id",
                new QFilter[]{new QFilter("checkrecord", "in", checkIds)});
        for (DynamicObject record : records) {
            record.set("checkstatus", "0");
            record.set("checkrecord", 0L);
        }
        // The records are saved with status 0 and checkrecord 0 before the check records are
        // deleted, so none of them keeps pointing at a deleted id.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete("ict_check_record", new QFilter[]{new QFilter("id", "in", checkIds)});
        Map<String, Object> result = ReconApiServiceHelper.success();
        // count is the number of check records removed, not the number of records reset. For
        // example, two checks covering five records give a count of 2.
        result.put("count", checkIds.size());
        return result;
    }
}
