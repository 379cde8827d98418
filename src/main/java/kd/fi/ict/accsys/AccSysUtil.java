/*
 * Reads the accounting system for the ICT APIs: the user's permitted organizations, an
 * organization's book of a book type, and the account table a period's balances use.
 */
package kd.fi.ict.accsys;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 账务体系工具类
 */
public class AccSysUtil {

    /**
     * 当前用户在实体、权限项上有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String entityId, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(entityId, permItemId);
    }

    /**
     * 组织在账簿类型下的账簿；没有时返回 null
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "periodtype,accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return books.isEmpty() ? null
                : new AccountBookInfo(books.get(0).getLong("periodtype"), books.get(0).getLong("accounttable"));
    }

    /**
     * 组织该期间余额所用科目的科目表；没有余额时返回 0
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObjectCollection balances = QueryServiceHelper.query("gl_balance", "account.accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                        new QFilter("period", "=", periodId)});
        return balances.isEmpty() ? 0L : balances.get(0).getLong("account.accounttable");
    }
}
