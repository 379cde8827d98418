/*
 * Writes back the caller's matches: each group of record ids (side A and side B) becomes one
 * "writeback" check record. All groups are checked before anything is written.
 */
package kd.fi.ict.business.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 对账回写
 */
public class ReconExecuteApiService {
    /**
     * Only the fields needed to check the groups and write the checks are read.
     */
    private static final String FIELDS = "id,org,oporg,amount";

    /**
     * @param params orgIds, opOrgIds, periodId, schemeId, currencyId, matchedGroups（[{"idsA":[..],"idsB":[..]}]）
     * @return checkRecordIds：每组一条勾稽记录；有组不合法时 errors，且不写入
     */
    public Map<String, Object> executeReconciliation(Map<String, Object> params) {
        // matchedGroups must already be a fastjson JSONArray; any other type throws
        // ClassCastException here.
        JSONArray groups = (JSONArray) params.get("matchedGroups");
        if (groups == null || groups.isEmpty()) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("匹配组不能为空",
                    "ReconExecuteApiService_0", "fi-ict-business", new Object[0]));
        }
        // Both sides are loaded once and indexed by id, so each group is checked against the
        // unmatched scope without further queries.
        Map<Long, DynamicObject> sideA = byId(ReconApiServiceHelper.queryUnmatched(params, FIELDS, true));
        Map<Long, DynamicObject> sideB = byId(ReconApiServiceHelper.queryUnmatched(params, FIELDS, false));
        // usedIds is shared across both sides and all groups, so each id may appear in only one
        // group and on only one side.
        Set<Long> usedIds = new HashSet<>();
        List<String> errors = new ArrayList<>();
        List<List<DynamicObject>[]> checked = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            // An entry that is not a JSON object is treated as an empty group, which is then
            // reported as an error.
            JSONObject group = groups.get(i) instanceof JSONObject ? groups.getJSONObject(i) : new JSONObject();
            List<DynamicObject> recordsA = pick(group.getJSONArray("idsA"), sideA, usedIds);
            List<DynamicObject> recordsB = pick(group.getJSONArray("idsB"), sideB, usedIds);
            // A group fails when pick returned null for a side, or when both id lists are empty. A
            // group with only one side filled is accepted.
            if (recordsA == null || recordsB == null || recordsA.isEmpty() && recordsB.isEmpty()) {
                errors.add(ResManager.loadKDString("匹配组 %1$s %2$s 含有不存在、已勾稽或不在对账范围内的记录",
                        "ReconExecuteApiService_1", "fi-ict-business", new Object[]{i + 1, groups.get(i)}));
            } else {
                @SuppressWarnings("unchecked")
                List<DynamicObject>[] sides = new List[]{recordsA, recordsB};
                checked.add(sides);
            }
        }
        // Any failing group ends the call before anything is written, so one bad group blocks all
        // the others.
        if (!errors.isEmpty()) {
            Map<String, Object> result = ReconApiServiceHelper.fail(null);
            result.put("errors", errors);
            return result;
        }
        List<Long> checkRecordIds = new ArrayList<>();
        for (List<DynamicObject>[] sides : checked) {
            // 组织对取自 A 方首条记录，没有 A 方时取 B 方首条记录反向
            DynamicObject first = sides[0].isEmpty() ? sides[1].get(0) : sides[0].get(0);
            // When side A is empty, the direction is taken from side B's first record reversed.
            // For example, a side B record from org 2 to org 1 gives a check from org 1 to org 2,
            // the same direction as side A.
            long orgId = first.getLong(sides[0].isEmpty() ? "oporg" : "org");
            long opOrgId = first.getLong(sides[0].isEmpty() ? "org" : "oporg");
            // Groups are written even when their sums are not zero; the difference is kept in the
            // check's diff.
            checkRecordIds.add(ReconApiServiceHelper.writeCheckRecord(params, orgId, opOrgId, "writeback", sides[0], sides[1]));
        }
        Map<String, Object> result = ReconApiServiceHelper.success();
        result.put("checkRecordIds", checkRecordIds);
        return result;
    }

    private static Map<Long, DynamicObject> byId(List<DynamicObject> records) {
        // Maps each record id to its record; ids are unique, so no entry is overwritten.
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getLong("id"), record);
        }
        return map;
    }

    /**
     * 按 ID 取该方的未勾稽记录；有 ID 不在该方或已在其他组中时返回 null
     */
    private static List<DynamicObject> pick(JSONArray ids, Map<Long, DynamicObject> side, Set<Long> usedIds) {
        List<DynamicObject> records = new ArrayList<>();
        // A missing id list gives an empty list rather than null.
        for (int i = 0; ids != null && i < ids.size(); i++) {
            DynamicObject record = side.get(ids.getLong(i));
            // add returns false for an id already used. Ids added before a failure stay marked, so
            // a later group that repeats them also fails.
            if (record == null || !usedIds.add(ids.getLong(i))) {
                return null;
            }
            records.add(record);
        }
        return records;
    }
}
