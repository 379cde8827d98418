/*
 * Turns the names or numbers that API callers send into ids: organizations, book types, periods,
 * schemes and currencies. A value is looked up by number first, then by name.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账接口参数解析：名称或编码 → ID
 */
public class ReconParamResolver {
    private static final Log log = LogFactory.getLog(ReconParamResolver.class);

    /**
     * 按半角或全角逗号拆分，去空白并丢弃空项；null 得到空列表
     */
    public static List<String> splitNames(String names) {
        // For example, "A，B, ,C" gives [A, B, C].
        List<String> result = new ArrayList<>();
        if (names != null) {
            // Splits on both the ASCII comma and the full-width comma.
            for (String name : names.split("[,，]")) {
                if (!name.trim().isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }

    /**
     * 组织名称或编码 → 组织ID（可修改的列表）；找不到的跳过并记录日志
     */
    public static List<Long> resolveOrgs(List<String> orgNames) {
        // Unresolved names are only logged, so the result can be shorter than the input or empty.
        // requireFound rejects only the empty case.
        List<Long> orgIds = new ArrayList<>(orgNames.size());
        for (String orgName : orgNames) {
            // Each name costs up to two queries: one by number, then one by name.
            Long orgId = resolveIdentifier("bos_org", "number", "name", orgName);
            if (orgId == null) {
                log.info("未找到匹配的组织，已跳过: {}", orgName);
            } else {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 先按编码、再按名称查找 ID；值为空或找不到时返回 null
     */
    public static Long resolveIdentifier(String entity, String numberField, String nameField, String value) {
        // When several rows match, the first row the query returns is used.
        DynamicObject row = findByNumberOrName(entity, "id", numberField, nameField, value, new QFilter[0]);
        return row == null ? null : row.getLong("id");
    }

    /**
     * 期间类型下按编码或名称查找期间（id, number, name, begindate, enddate）；找不到时返回 null
     */
    public static DynamicObject resolvePeriodDyn(String periodName, long periodTypeId) {
        // The period type is added to both lookups, so a period with the same number or name under
        // another period type is not picked.
        return findByNumberOrName("bd_period", "id,number,name,begindate,enddate", "number", "name", periodName,
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId)});
    }

    /**
     * 解析对账参数，五项都必填；返回 orgIds, opOrgIds, periodId, schemeId, currencyId
     */
    public static Map<String, Object> resolveReconParams(String orgs, String opOrgs, String period,
                                                         String scheme, String currency) {
        // All five values are checked for blanks before any lookup is made, and
        // resolveOrgPairParams then throws for any value that is not found.
        requireValue("orgs", orgs);
        requireValue("opOrgs", opOrgs);
        requireValue("period", period);
        requireValue("scheme", scheme);
        requireValue("currency", currency);
        return resolveOrgPairParams(orgs, opOrgs, period, scheme, currency);
    }

    /**
     * 解析组织对查询参数：只有 orgs 必填，其余传了才解析并校验
     */
    public static Map<String, Object> resolveOrgPairParams(String orgs, String opOrgs, String period,
                                                           String scheme, String currency) {
        requireValue("orgs", orgs);
        // Blank optional values leave their keys out of the map, and scopeFilters treats an absent
        // key as no filter.
        Map<String, Object> params = new HashMap<>(8);
        // Throws only when none of the orgs resolve; orgs that partly fail to resolve are only
        // logged.
        params.put("orgIds", requireFound("orgs", orgs, resolveOrgs(splitNames(orgs))));
        if (!isBlank(opOrgs)) {
            params.put("opOrgIds", requireFound("opOrgs", opOrgs, resolveOrgs(splitNames(opOrgs))));
        }
        if (!isBlank(period)) {
            // The period is looked up across all period types, unlike resolvePeriodDyn, so the
            // first matching row from any type wins.
            params.put("periodId", requireFound("period", period, resolveIdentifier("bd_period", "number", "name", period)));
        }
        if (!isBlank(scheme)) {
            params.put("schemeId", requireFound("scheme", scheme, resolveIdentifier("ict_verifyscheme", "number", "name", scheme)));
        }
        if (!isBlank(currency)) {
            params.put("currencyId", requireFound("currency", currency, resolveIdentifier("bd_currency", "number", "name", currency)));
        }
        return params;
    }

    private static DynamicObject findByNumberOrName(String entity, String fields, String numberField, String nameField,
                                                    String value, QFilter[] filters) {
        // A blank value returns null without querying.
        if (isBlank(value)) {
            return null;
        }
        // Number is tried before name. A value that is one row's number and another row's name
        // resolves to the row with that number.
        for (String field : new String[]{numberField, nameField}) {
            // The array is copied again for each field, so the number condition is not kept when
            // the name is queried.
            QFilter[] all = Arrays.copyOf(filters, filters.length + 1);
            // The value is trimmed before it is compared, so " 1001 " finds "1001".
            all[filters.length] = new QFilter(field, "=", value.trim());
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, all);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void requireValue(String paramName, String value) {
        if (isBlank(value)) {
            // Thrown to the caller rather than returned as a fail map.
            throw new IllegalArgumentException(ResManager.loadKDString("参数 %1$s 不能为空。",
                    "ReconParamResolver_0", "fi-ict-business", new Object[]{paramName}));
        }
    }

    private static <T> T requireFound(String paramName, String value, T resolved) {
        // An empty list counts as not found, for example when opOrgs is "X,Y" and neither
        // resolves.
        if (resolved == null || resolved instanceof List && ((List<?>) resolved).isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数 %1$s 的值“%2$s”未找到匹配数据。",
                    "ReconParamResolver_1", "fi-ict-business", new Object[]{paramName, value}));
        }
        return resolved;
    }
}
