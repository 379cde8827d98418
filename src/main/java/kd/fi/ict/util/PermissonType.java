/*
 * The permission items that the ICT APIs check, each with the id that the permission service
 * takes.
 */
package kd.fi.ict.util;

/**
 * 内部交易权限项
 */
public enum PermissonType {
    /** 查看 */
    VIEW("ict_view"),
    /** 内部交易抽数 */
    JTNBJYPULL("ict_pull"),
    /** 内部交易无差异勾稽 */
    JTNBJYWCYGJ("ict_nodiffcheck"),
    /** 内部交易取消勾稽 */
    JTNBJYQXGJ("ict_cancelcheck"),
    /** 内部交易自动对账 */
    JTNBJYZDDZ("ict_autocheck");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
