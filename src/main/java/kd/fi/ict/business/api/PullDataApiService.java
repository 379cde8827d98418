/*
 * Pulls intercompany voucher lines (those with a counterparty org) of the given orgs, book type and
 * date range into ict_relacctrecord. A new pull first drops the unmatched records it would write
 * again, and skips the lines that matched records already hold.
 */
package kd.fi.ict.business.api;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 内部交易抽数
 */
public class PullDataApiService {

    /**
     * @param params orgs（组织编码列表）, bookType, beginDate, endDate（yyyy-MM-dd）
     * @return count：写入的记录数
     */
    public Map<String, Object> pullData(Map<String, Object> params) {
        LocalDate beginDate;
        LocalDate endDate;
        try {
            // String.valueOf turns a missing date into the text "null". That text fails to parse
            // and is reported as a date format error.
            beginDate = LocalDate.parse(String.valueOf(params.get("beginDate")));
            endDate = LocalDate.parse(String.valueOf(params.get("endDate")));
        } catch (DateTimeParseException e) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("日期格式错误，应为 yyyy-MM-dd：%1$s",
                    "PullDataApiService_0", "fi-ict-business", new Object[]{e.getParsedString()}));
        }
        // Equal dates are accepted and pull a single day.
        if (beginDate.isAfter(endDate)) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("开始日期不能晚于结束日期",
                    "PullDataApiService_1", "fi-ict-business", new Object[0]));
        }
        String bookType = (String) params.get("bookType");
        // bookType may be a number or a name; the number is tried first.
        Long bookTypeId = ReconParamResolver.resolveIdentifier("bd_accountbookstype", "number", "name", bookType);
        if (bookTypeId == null) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("未找到匹配的账簿类型：%1$s",
                    "PullDataApiService_2", "fi-ict-business", new Object[]{bookType}));
        }
        List<Long> orgIds = new ArrayList<>();
        // orgs is matched on org number only. Numbers that are not found are dropped without an
        // error, and the result can be an empty list.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "in", params.get("orgs"))})) {
            orgIds.add(org.getLong("id"));
        }
        // These four filters are shared by the delete and the voucher query, so both cover the
        // same org, book type and date range. The dates are passed as yyyy-MM-dd text.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter beginFilter = new QFilter("bizdate", ">=", beginDate.toString());
        QFilter endFilter = new QFilter("bizdate", "<=", endDate.toString());

        // 重抽：删除范围内未勾稽的记录，已勾稽记录对应的分录不再抽取
        DeleteServiceHelper.delete("ict_relacctrecord", new QFilter[]{orgFilter, bookTypeFilter, beginFilter, endFilter,
                new QFilter("checkstatus", "=", "0")});
        // Matched records are filtered by org only. A matched record of these orgs from any book
        // type or date therefore also keeps its voucher line from being pulled.
        Set<Long> matchedLines = new HashSet<>();
        for (DynamicObject record : QueryServiceHelper.query("ict_relacctrecord", "voucherline",
                new QFilter[]{orgFilter, new QFilter("checkstatus", "=", "1")})) {
            matchedLines.add(record.getLong("voucherline"));
        }

        List<DynamicObject> records = new ArrayList<>();
        // Only voucher lines with a counterparty org (oporg not 0) are pulled.
        for (DynamicObject line : QueryServiceHelper.query("gl_voucher",
                "id,billno,org,booktype,period,bizdate,account,oporg,currency,debitori,creditori,description",
                new QFilter[]{orgFilter, bookTypeFilter, beginFilter, endFilter, new QFilter("oporg", "!=", 0L)})) {
            // A line already held by a matched record is skipped so it is not recorded twice. Its
            // unmatched copies were deleted above and are written fresh.
            if (matchedLines.contains(line.getLong("id"))) {
                continue;
            }
            DynamicObject record = new DynamicObject("ict_relacctrecord");
            // Copies the fields that have the same name on the voucher line and on the record.
            for (String field : new String[]{"org", "oporg", "booktype", "period", "currency", "account", "bizdate", "billno", "description"}) {
                record.set(field, line.get(field));
            }
            record.set("voucherline", line.getLong("id"));
            // amount is debit minus credit. A debit of 100 gives 100 and a credit of 100 gives
            // -100; the zero-sum test of the no-diff match relies on this sign.
            record.set("amount", line.getBigDecimal("debitori").subtract(line.getBigDecimal("creditori")));
            record.set("checkstatus", "0");
            record.set("checkrecord", 0L);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        Map<String, Object> result = ReconApiServiceHelper.success();
        // count covers only the records written; skipped matched lines are not counted.
        result.put("count", records.size());
        return result;
    }
}
