/*
 * Reads gl_balance for the intercompany balance check. The org's side uses the given accounts of
 * its account table; the counterparty's side uses the same account numbers in the period of its
 * own book's period type that has the given period's number. A pair matches when the sum of both
 * sides lies within the tolerance that applies to it.
 */
package kd.fi.ict.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.api.ReconParamResolver;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

/**
 * 内部往来余额对账服务实现
 */
public class IntercompanyBalanceCheckServiceImpl implements IntercompanyBalanceCheckService {

    /**
     * Each entry lines up by index with DETAIL_KEYS. queryDetail reads the first six entries as
     * plain values and the last four as BigDecimal. Any new or moved field must therefore keep
     * both arrays aligned and keep the amounts at the end.
     */
    private static final String[] DETAIL_FIELDS = {"org.number", "org.name", "oporg.number", "oporg.name",
            "account.number", "account.name", "beginlocal", "debitlocal", "creditlocal", "endlocal"};
    /**
     * These are the keys of each detail map, matched by index to DETAIL_FIELDS. The four amount
     * keys keep their gl_balance field names.
     */
    private static final String[] DETAIL_KEYS = {"orgNumber", "orgName", "counterOrgNumber", "counterOrgName",
            "accountNumber", "accountName", "beginlocal", "debitlocal", "creditlocal", "endlocal"};

    @Override
    public List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                           long accountTableId, List<String> accountNumbers, List<String> tolerances) {
        // queryAccountIds throws on any account number that the table lacks. This happens before
        // any balance is read, so a bad number gives an exception rather than a row.
        List<Long> accountIds = queryAccountIds(accountTableId, accountNumbers);
        List<Map<String, Object>> result = new ArrayList<>(1);
        // The list always holds exactly one row, even when neither side has balances. In that case
        // both sums are zero, and since parsed tolerances are never negative, the row counts as
        // matched.
        result.add(checkPair(orgId, counterOrgId, bookTypeId, periodDyn, accountIds, accountNumbers, parseTolerances(tolerances)));
        return result;
    }

    @Override
    public List<Map<String, Object>> checkAuto(long orgId, long bookTypeId, DynamicObject periodDyn, long accountTableId,
                                               List<String> accountNumbers, List<String> tolerances) {
        List<Long> accountIds = queryAccountIds(accountTableId, accountNumbers);
        Map<String, BigDecimal> toleranceMap = parseTolerances(tolerances);
        // 对方编码 → 对方ID，按编码排序
        Map<String, Long> counterOrgs = new TreeMap<>();
        // Counterparties are found only from the org's own gl_balance rows on the given accounts
        // that carry a non-zero oporg. A counterparty whose balances exist only on its own side is
        // not listed.
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", "oporg,oporg.number",
                balanceFilters(orgId, bookTypeId, periodDyn.getLong("id"), new QFilter("account", "in", accountIds),
                        new QFilter("oporg", "!=", 0L)))) {
            // The TreeMap is keyed on counterparty number, so several rows for one counterparty
            // (one per account, say) leave a single entry.
            counterOrgs.put(row.getString("oporg.number"), row.getLong("oporg"));
        }
        List<Map<String, Object>> result = new ArrayList<>(counterOrgs.size());
        // Values come out in ascending counterparty number order, and the result keeps that order,
        // for example A002 before A003.
        for (Long counterOrgId : counterOrgs.values()) {
            result.add(checkPair(orgId, counterOrgId, bookTypeId, periodDyn, accountIds, accountNumbers, toleranceMap));
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                                        long accountTableId, List<String> accountNumbers) {
        // Only the org's own side toward this counterparty is returned. Unlike checkPair, the
        // counterparty's balances are not read here.
        return queryDetail(orgId, bookTypeId, periodDyn, accountTableId, accountNumbers, new QFilter("oporg", "=", counterOrgId));
    }

    @Override
    public List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId, DynamicObject periodDyn,
                                                            long accountTableId, List<String> accountNumbers) {
        // The "!= 0" filter drops rows that have no counterparty, leaving every intercompany row
        // of the org.
        return queryDetail(orgId, bookTypeId, periodDyn, accountTableId, accountNumbers, new QFilter("oporg", "!=", 0L));
    }

    @Override
    public List<Map<String, Object>> querySelfBalance(Long[] orgIds, long bookTypeId, DynamicObject periodDyn,
                                                      long accountTableId, List<String> accountNumbers) {
        // No oporg filter is applied here, so rows with and without a counterparty are added
        // together per account. The same period id is used for every org, whereas checkPair
        // resolves the counterparty's own period.
        DynamicObjectCollection rows = QueryServiceHelper.query("gl_balance", "org,org.number,org.name,account.number,endlocal",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("booktype", "=", bookTypeId),
                        new QFilter("period", "=", periodDyn.getLong("id")),
                        new QFilter("account", "in", queryAccountIds(accountTableId, accountNumbers))});
        // Orgs appear in the order their first row arrives. An org in orgIds with no matching rows
        // gets no entry.
        Map<Long, Map<String, Object>> orgBalances = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // The header fields come from the first row seen for that org. Later rows only add to
            // its balances.
            Map<String, Object> orgBalance = orgBalances.computeIfAbsent(row.getLong("org"), k -> {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("orgNumber", row.getString("org.number"));
                map.put("orgName", row.getString("org.name"));
                map.put("periodName", periodDyn.getString("name"));
                map.put("balances", new LinkedHashMap<String, BigDecimal>());
                return map;
            });
            @SuppressWarnings("unchecked")
            Map<String, BigDecimal> balances = (Map<String, BigDecimal>) orgBalance.get("balances");
            // Rows with the same account number are summed. For example, rows of 300 and -100
            // under 1122 give 1122 → 200.
            balances.merge(row.getString("account.number"), row.getBigDecimal("endlocal"), BigDecimal::add);
        }
        return new ArrayList<>(orgBalances.values());
    }

    private Map<String, Object> checkPair(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                          List<Long> accountIds, List<String> accountNumbers,
                                          Map<String, BigDecimal> tolerances) {
        // The self side is read from the org's own book, on account ids from its account table,
        // limited to rows whose counterparty is counterOrgId.
        BigDecimal selfBalance = sumEndLocal(balanceFilters(orgId, bookTypeId, periodDyn.getLong("id"),
                new QFilter("account", "in", accountIds), new QFilter("oporg", "=", counterOrgId)));
        // 对方按自己账簿的期间类型取同编码的期间；没有账簿或期间即没有余额
        AccountBookInfo counterBook = AccSysUtil.getBookFromAccSys(counterOrgId, bookTypeId);
        // The counterparty's period is looked up by the given period's number within the period
        // type of the counterparty's book of the same book type.
        DynamicObject counterPeriod = counterBook == null ? null
                : ReconParamResolver.resolvePeriodDyn(periodDyn.getString("number"), counterBook.getPeriodTypeId());
        // The counterparty side filters by account number, not id, because its accounts can belong
        // to another account table. It takes only its rows whose counterparty is orgId.
        BigDecimal counterBalance = counterPeriod == null ? BigDecimal.ZERO
                : sumEndLocal(balanceFilters(counterOrgId, bookTypeId, counterPeriod.getLong("id"),
                new QFilter("account.number", "in", accountNumbers), new QFilter("oporg", "=", orgId)));
        // The two sides are added, not subtracted, because offsetting balances carry opposite
        // signs. For example, 500 and -300 give a difference of 200, and 500 and -500 give 0.
        BigDecimal difference = selfBalance.add(counterBalance);
        // The tolerance is looked up by the order-free pair key. A pair with no entry gets zero,
        // so only an exact offset matches.
        BigDecimal tolerance = tolerances.getOrDefault(pairKey(orgId, counterOrgId), BigDecimal.ZERO);

        Map<String, Object> row = new LinkedHashMap<>();
        // putOrg issues one bos_org query for each side of the row.
        putOrg(row, "org", orgId);
        putOrg(row, "counterOrg", counterOrgId);
        row.put("periodName", periodDyn.getString("name"));
        row.put("selfBalance", selfBalance);
        row.put("counterBalance", counterBalance);
        row.put("difference", difference);
        row.put("tolerance", tolerance);
        // A pair matches when |difference| ≤ tolerance. A difference of -200 matches a tolerance
        // of 200 but not 199.99.
        row.put("matched", difference.abs().compareTo(tolerance) <= 0);
        return row;
    }

    private List<Map<String, Object>> queryDetail(long orgId, long bookTypeId, DynamicObject periodDyn, long accountTableId,
                                                  List<String> accountNumbers, QFilter opOrgFilter) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", String.join(",", DETAIL_FIELDS),
                balanceFilters(orgId, bookTypeId, periodDyn.getLong("id"),
                        new QFilter("account", "in", queryAccountIds(accountTableId, accountNumbers)), opOrgFilter))) {
            Map<String, Object> detail = new LinkedHashMap<>();
            // Indices 0–5 are the org and account fields, returned as stored. The remaining
            // indices go through getBigDecimal.
            for (int i = 0; i < DETAIL_FIELDS.length; i++) {
                // 后四项为金额
                detail.put(DETAIL_KEYS[i], i < 6 ? row.get(DETAIL_FIELDS[i]) : row.getBigDecimal(DETAIL_FIELDS[i]));
            }
            result.add(detail);
        }
        return result;
    }

    /**
     * 科目表中给定编码的科目ID；科目表没有的编码报错
     */
    private List<Long> queryAccountIds(long accountTableId, List<String> accountNumbers) {
        // Each number the table returns is removed once from the copy, so anything left is
        // unknown. A number given twice still leaves one copy behind and is reported.
        List<String> missing = new ArrayList<>(accountNumbers);
        List<Long> accountIds = new ArrayList<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number", new QFilter[]{
                new QFilter("accounttable", "=", accountTableId), new QFilter("number", "in", accountNumbers)})) {
            accountIds.add(account.getLong("id"));
            missing.remove(account.getString("number"));
        }
        // All missing numbers are reported in one message, comma-joined, for example
        // "科目表中不存在科目编码：3301".
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("科目表中不存在科目编码：%1$s",
                    "IntercompanyBalanceCheckServiceImpl_0", "fi-ict-webapi", new Object[]{String.join(",", missing)}));
        }
        return accountIds;
    }

    /**
     * 容差 "组织A,组织B,金额"（组织为名称或编码，不分顺序）→ 组织对 → 金额
     */
    private Map<String, BigDecimal> parseTolerances(List<String> tolerances) {
        Map<String, BigDecimal> result = new HashMap<>();
        // A null list is treated as having no tolerances.
        for (String tolerance : tolerances == null ? Collections.<String>emptyList() : tolerances) {
            List<String> parts = ReconParamResolver.splitNames(tolerance);
            // Each organization is resolved by number or name in bos_org. Lookup only happens when
            // the entry splits into exactly three parts, so any other count reaches the error as
            // null.
            Long orgA = parts.size() == 3 ? ReconParamResolver.resolveIdentifier("bos_org", "number", "name", parts.get(0)) : null;
            Long orgB = parts.size() == 3 ? ReconParamResolver.resolveIdentifier("bos_org", "number", "name", parts.get(1)) : null;
            // The amount must be digits with an optional decimal part. A sign is not accepted, so
            // no tolerance is negative. An entry such as "A003,A001" has no amount and is
            // rejected, and the message quotes the whole entry.
            if (orgA == null || orgB == null || !parts.get(2).matches("\\d+(\\.\\d+)?")) {
                throw new IllegalArgumentException(ResManager.loadKDString("容差设置格式错误：%1$s",
                        "IntercompanyBalanceCheckServiceImpl_1", "fi-ict-webapi", new Object[]{tolerance}));
            }
            // A later entry for the same pair, in either order, replaces an earlier one.
            result.put(pairKey(orgA, orgB), new BigDecimal(parts.get(2)));
        }
        return result;
    }

    private static String pairKey(long orgA, long orgB) {
        // Putting the smaller id first makes the key independent of order. Orgs 3 and 1 give "1-3"
        // whichever is named first.
        return Math.min(orgA, orgB) + "-" + Math.max(orgA, orgB);
    }

    /**
     * The org, book type and period filters always come first, and the caller's extra filters are
     * appended after them.
     */
    private static QFilter[] balanceFilters(long orgId, long bookTypeId, long periodId, QFilter... more) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId)));
        filters.addAll(Arrays.asList(more));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * With no matching rows the sum stays zero, which checkPair reports as that side's balance.
     */
    private static BigDecimal sumEndLocal(QFilter[] filters) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", "endlocal", filters)) {
            sum = sum.add(row.getBigDecimal("endlocal"));
        }
        return sum;
    }

    /**
     * An org id that bos_org does not have gives null for its number and name instead of failing
     * the row.
     */
    private static void putOrg(Map<String, Object> row, String prefix, long orgId) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "number,name", new QFilter[]{new QFilter("id", "=", orgId)});
        row.put(prefix + "Number", orgs.isEmpty() ? null : orgs.get(0).getString("number"));
        row.put(prefix + "Name", orgs.isEmpty() ? null : orgs.get(0).getString("name"));
    }
}
