/*
 * Lists the (org, counterparty) pairs that pulled records hold, with their record counts.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询有效组织对
 */
public class OrgPairQueryApiService {

    /**
     * @param params orgIds，可选 opOrgIds, periodId, schemeId, currencyId
     * @return pairs：组织对及其记录数、未勾稽记录数
     */
    public Map<String, Object> queryOrgPairs(Map<String, Object> params) {
        // Pairs are keyed by "org-oporg" in first-seen order, so (1,2) and (2,1) count as two
        // separate directed pairs.
        Map<String, Map<String, Object>> pairs = new LinkedHashMap<>();
        // Only the optional filters whose params are present are applied. With only orgIds given,
        // every record of those orgs is counted, whether matched or not.
        for (DynamicObject record : QueryServiceHelper.query("ict_relacctrecord",
                "org,oporg,checkstatus,org.number,org.name,oporg.number,oporg.name",
                ReconApiServiceHelper.scopeFilters(params, "orgIds", "opOrgIds").toArray(new QFilter[0]))) {
            // The first record seen for a pair supplies the numbers and names; later records only
            // raise its counts.
            Map<String, Object> pair = pairs.computeIfAbsent(record.getLong("org") + "-" + record.getLong("oporg"), k -> {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("orgNumber", record.getString("org.number"));
                map.put("orgName", record.getString("org.name"));
                map.put("opOrgNumber", record.getString("oporg.number"));
                map.put("opOrgName", record.getString("oporg.name"));
                map.put("count", 0);
                map.put("unmatchedCount", 0);
                return map;
            });
            pair.merge("count", 1, (a, b) -> (Integer) a + (Integer) b);
            // checkstatus "0" means unmatched. For example, three records with one matched give a
            // count of 3 and an unmatchedCount of 2.
            if ("0".equals(record.getString("checkstatus"))) {
                pair.merge("unmatchedCount", 1, (a, b) -> (Integer) a + (Integer) b);
            }
        }
        Map<String, Object> result = ReconApiServiceHelper.success();
        result.put("pairs", new ArrayList<>(pairs.values()));
        return result;
    }
}
