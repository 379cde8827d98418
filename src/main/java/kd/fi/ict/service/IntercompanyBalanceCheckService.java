/*
 * Placeholder until its own issue lands.
 */
package kd.fi.ict.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IntercompanyBalanceCheckService {
    List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                    long accountTableId, List<String> accountNumbers, List<String> tolerances);

    List<Map<String, Object>> checkAuto(long orgId, long bookTypeId, DynamicObject periodDyn, long accountTableId,
                                        List<String> accountNumbers, List<String> tolerances);

    List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                                 long accountTableId, List<String> accountNumbers);

    List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId, DynamicObject periodDyn,
                                                     long accountTableId, List<String> accountNumbers);

    List<Map<String, Object>> querySelfBalance(Long[] orgIds, long bookTypeId, DynamicObject periodDyn,
                                               long accountTableId, List<String> accountNumbers);
}
