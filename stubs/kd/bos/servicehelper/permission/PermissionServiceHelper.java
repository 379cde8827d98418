/*
 * Stand-in for the host platform's permission service: answers every entity and permission item
 * from the host.perm setting, read on each call: "all" (the default), or the comma-separated ids
 * of the organizations the user may act on (empty: none).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(String entityId, String permItemId) {
        String perm = System.getProperty("host.perm", "all").trim();
        List<Long> orgIds = new ArrayList<>();
        if (!"all".equals(perm)) {
            for (String id : perm.split(",")) {
                if (!id.isBlank()) {
                    orgIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        return new HasPermOrgResult("all".equals(perm), orgIds);
    }
}
