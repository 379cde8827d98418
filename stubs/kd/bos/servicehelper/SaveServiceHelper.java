/*
 * Stand-in for the host platform's save service over the in-memory store of QueryServiceHelper:
 * rows with a known id are updated, new rows get the next id, which is set on the object.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objs) {
        QueryServiceHelper.save(objs);
    }
}
