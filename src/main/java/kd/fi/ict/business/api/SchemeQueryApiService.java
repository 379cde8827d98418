/*
 * Reads reconciliation schemes (ict_verifyscheme): one with the given orgs it applies to, or all.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账方案查询
 */
public class SchemeQueryApiService {

    /**
     * @param params orgIds, schemeId
     * @return 方案 id, number, name, enable, accounts（科目编码列表）, orgs（适用的所选组织编码）
     */
    public Map<String, Object> querySchemeInfo(Map<String, Object> params) {
        // schemeId must name an existing scheme, because the first row is taken without checking
        // for one.
        DynamicObject scheme = QueryServiceHelper.query("ict_verifyscheme", "id,number,name,enable,accounts,orgs",
                new QFilter[]{new QFilter("id", "=", params.get("schemeId"))}).get(0);
        List<String> orgs = new ArrayList<>();
        // Selects the orgs that are both in orgIds and in the scheme's orgs field, where that
        // field is split as comma-separated ids. The org numbers of these orgs are returned.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "number", new QFilter[]{
                new QFilter("id", "in", params.get("orgIds")),
                new QFilter("id", "in", ReconParamResolver.splitNames(scheme.getString("orgs")))})) {
            orgs.add(org.getString("number"));
        }
        // No overlap between the two org sets gives a failure naming the scheme number.
        if (orgs.isEmpty()) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("对账方案 %1$s 不适用于所选组织",
                    "SchemeQueryApiService_0", "fi-ict-business", new Object[]{scheme.getString("number")}));
        }
        Map<String, Object> result = ReconApiServiceHelper.success();
        // These four fields are copied as read from the scheme row.
        for (String field : new String[]{"id", "number", "name", "enable"}) {
            result.put(field, scheme.get(field));
        }
        // accounts is split the same way scopeFilters splits it to filter records.
        result.put("accounts", ReconParamResolver.splitNames(scheme.getString("accounts")));
        result.put("orgs", orgs);
        return result;
    }

    /**
     * @return schemes：全部方案的 id, number, name, enable，按编码排序
     */
    public Map<String, Object> queryAllSchemes() {
        // A null filter reads every scheme. The rows are copied into an ArrayList so that they can
        // be sorted.
        List<DynamicObject> schemes = new ArrayList<>(QueryServiceHelper.query("ict_verifyscheme", "id,number,name,enable", null));
        // Sorting compares number strings, so "10" comes before "9".
        schemes.sort(Comparator.comparing(scheme -> scheme.getString("number")));
        List<Map<String, Object>> rows = new ArrayList<>(schemes.size());
        for (DynamicObject scheme : schemes) {
            rows.add(scheme.getValues());
        }
        Map<String, Object> result = ReconApiServiceHelper.success();
        result.put("schemes", rows);
        return result;
    }
}
