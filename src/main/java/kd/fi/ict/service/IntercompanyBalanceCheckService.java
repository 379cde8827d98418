/*
 * The intercompany balance check: an organization's balances with its counterparties, as the
 * balance check APIs ask for them.
 */
package kd.fi.ict.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 内部往来余额对账服务
 */
public interface IntercompanyBalanceCheckService {

    /**
     * 本方与指定对方的往来余额对账，返回一行
     */
    List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                    long accountTableId, List<String> accountNumbers, List<String> tolerances);

    /**
     * 本方与余额中出现的每个对方的往来余额对账，按对方编码排序
     */
    List<Map<String, Object>> checkAuto(long orgId, long bookTypeId, DynamicObject periodDyn, long accountTableId,
                                        List<String> accountNumbers, List<String> tolerances);

    /**
     * 本方与指定对方的往来余额明细
     */
    List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId, DynamicObject periodDyn,
                                                 long accountTableId, List<String> accountNumbers);

    /**
     * 本方与全部对方的往来余额明细
     */
    List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId, DynamicObject periodDyn,
                                                     long accountTableId, List<String> accountNumbers);

    /**
     * 各组织按科目的期末余额，每个有余额的组织一行
     */
    List<Map<String, Object>> querySelfBalance(Long[] orgIds, long bookTypeId, DynamicObject periodDyn,
                                               long accountTableId, List<String> accountNumbers);
}
