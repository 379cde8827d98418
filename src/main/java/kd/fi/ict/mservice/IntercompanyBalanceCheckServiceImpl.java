/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

public class IntercompanyBalanceCheckServiceImpl implements IntercompanyBalanceCheckService {
    public List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                           long accountTableId, List<String> accountNumbers, List<String> tolerances) {
        throw new UnsupportedOperationException("check");
    }

    public List<Map<String, Object>> checkAuto(long orgId, long bookTypeId, DynamicObject periodDyn, long accountTableId,
                                               List<String> accountNumbers, List<String> tolerances) {
        throw new UnsupportedOperationException("checkAuto");
    }

    public List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                                        long accountTableId, List<String> accountNumbers) {
        throw new UnsupportedOperationException("queryBalanceDetail");
    }

    public List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId, DynamicObject periodDyn,
                                                            long accountTableId, List<String> accountNumbers) {
        throw new UnsupportedOperationException("queryBalanceDetailAuto");
    }

    public List<Map<String, Object>> querySelfBalance(Long[] orgIds, long bookTypeId, DynamicObject periodDyn,
                                                      long accountTableId, List<String> accountNumbers) {
        throw new UnsupportedOperationException("querySelfBalance");
    }
}
