/*
 * The parts of an organization's account book that the ICT APIs read.
 */
package kd.fi.ict.accsys;

/**
 * 账簿信息：期间类型与科目表
 */
public class AccountBookInfo {
    private final long periodTypeId;
    private final long accountTableId;

    public AccountBookInfo(long periodTypeId, long accountTableId) {
        this.periodTypeId = periodTypeId;
        this.accountTableId = accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }
}
