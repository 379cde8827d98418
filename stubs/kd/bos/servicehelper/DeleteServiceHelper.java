/*
 * Stand-in for the host platform's delete service over the in-memory store of QueryServiceHelper.
 */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** 删除满足全部条件的行，返回删除行数 */
    public static int delete(String entityName, QFilter[] filters) {
        return QueryServiceHelper.delete(entityName, filters);
    }
}
