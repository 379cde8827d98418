/*
 * Exposes four OpenAPI POST endpoints under "ict". Two run an intercompany balance check: one
 * against a named counterparty, one with counterparties found automatically. A third queries
 * balance details in either mode. The fourth exports account balances for every enabled
 * organization of a book type as a JSON file placed in the temp-file cache. The reconciliation
 * endpoints share one order of steps: validate parameters, resolve the organization and book type
 * by name or number, load the book, resolve the period under that book's period type, choose the
 * account table, then delegate to a new IntercompanyBalanceCheckServiceImpl. An
 * IllegalArgumentException from validation or lookup becomes a "400" result, and any other
 * exception becomes a "500" result.
 */
package kd.fi.ict.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.api.ReconParamResolver;
import kd.fi.ict.mservice.IntercompanyBalanceCheckServiceImpl;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

/**
 * 内部往来余额对账接口
 * <p>
 * 对外提供内部往来余额对账和明细查询功能，支持两种查询方式：
 * <ul>
 *   <li>自动发现：不传对方核算组织名称，自动发现所有对手方</li>
 *   <li>指定对方：传对方核算组织名称，只查询与该对方的往来</li>
 * </ul>
 * 此为接口类，主要工作在Service实现类中完成。
 *
 */
@ApiController(value = "ict", desc = "内部往来余额对账")
public class IntercompanyBalanceCheckApiHelper {

    /**
     * Shared by all endpoints and helpers; it is the only static state besides the temp-file
     * timeout constant, and the class keeps no instance fields.
     */
    private static final Log LOG = LogFactory.getLog(IntercompanyBalanceCheckApiHelper.class);

    /**
     * 临时缓存文件超时时间（秒）
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    /**
     * 内部往来余额对账（指定对方核算组织）
     *
     * @param selfOrgName    本方核算组织名称或编码，必填
     * @param counterOrgName 对方核算组织名称或编码，必填
     * @param bookTypeName   账簿类型名称或编码，必填
     * @param periodName     期间名称或编码，必填
     * @param accountNumbers 对账科目编码列表，必填
     * @param tolerances     容差设置列表，格式："组织A,组织B,容差金额"，例如 ["A,B,200"]，容差对两个组织对调生效
     * @return 对账结果列表
     * @see IntercompanyBalanceCheckServiceImpl#check(long, long, long, DynamicObject, long, List, List)
     */
    @ApiPostMapping("/intercompanyCheck")
    public CustomApiResult<List<Map<String, Object>>> intercompanyCheck(
            @ApiParam(value = "本方核算组织名称或编码", required = true, example = "\"某某公司\"") String selfOrgName,
            @ApiParam(value = "对方核算组织名称或编码", required = true, example = "\"某某关联公司\"") String counterOrgName,
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "对账科目编码列表", required = true, example = "[\"1122\",\"2202\"]") List<String> accountNumbers,
            @ApiParam(value = "容差设置，格式：组织A,组织B,容差金额，组织AB不分顺序", example = "[\"A,B,200\"]") List<String> tolerances) {
        // The try also wraps the name lookups, because queryOrgIdByName and queryBookTypeIdByName
        // report unknown names as IllegalArgumentException; that lands in the first catch and
        // gives a 400 instead of a 500.
        try {
            // Rejects a missing counterparty here, before any query runs, unlike the auto
            // endpoint, which skips this check.
            validateParamsWithCounter(selfOrgName, counterOrgName, bookTypeName, periodName, accountNumbers);

            // Both names go through the same bos_org lookup, so an unknown counterparty name fails
            // before the book is even loaded.
            long orgId = queryOrgIdByName(selfOrgName);
            long counterOrgId = queryOrgIdByName(counterOrgName);
            long bookTypeId = queryBookTypeIdByName(bookTypeName);

            // The book is looked up only for the self organization and book type; the
            // counterparty's book is never resolved in this class.
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            // A missing book is returned as a 400 result directly rather than thrown, so it is not
            // logged by the catch blocks.
            if (bookInfo == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "账簿为空，请检查核算组织和账簿类型是否正确。","IntercompanyBalanceCheckApiHelper_0",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            // The period is resolved under the book's own period type, so the same periodName can
            // map to different period records for books with different period types.
            DynamicObject periodDyn = queryPeriodByName(bookInfo.getPeriodTypeId(), periodName);
            if (periodDyn == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "期间为空，请检查期间名称是否正确。","IntercompanyBalanceCheckApiHelper_1",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            long periodId = periodDyn.getLong("id");
            // Prefers the account table in force for this specific period; a result of 0 means
            // none was found, and the book's default table is used instead.
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (accountTableId == 0) {
                accountTableId = bookInfo.getAccountTableId();
            }

            // A new service instance is built per request, so nothing is carried over between
            // calls.
            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();
            // The whole period record is passed on, not just its id, together with the resolved
            // account table id and the raw tolerance strings, which are not parsed or checked
            // here.
            return CustomApiResult.success(checkService.check(orgId, counterOrgId, bookTypeId,
                    periodDyn, accountTableId, accountNumbers, tolerances));

        } catch (IllegalArgumentException e) {
            // Parameter problems are logged at warn level without a stack trace, and the exception
            // message is returned to the caller as the failure text.
            LOG.warn(ResManager.loadKDString("内部往来余额对账参数校验失败","IntercompanyBalanceCheckApiHelper_2",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            // Any other failure, including KDBizException from deeper calls, is logged with its
            // stack trace and reported with code "500".
            LOG.error(ResManager.loadKDString("内部往来余额对账接口异常","IntercompanyBalanceCheckApiHelper_3",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 内部往来余额对账（自动发现对方核算组织）
     * <p>
     * 不需要指定对方核算组织，自动发现所有对手方。
     *
     * @param selfOrgName    本方核算组织名称或编码，必填
     * @param bookTypeName   账簿类型名称或编码，必填
     * @param periodName     期间名称或编码，必填
     * @param accountNumbers 对账科目编码列表，必填
     * @param tolerances     容差设置列表，格式："组织A,组织B,容差金额"，对调生效
     * @return 对账结果列表
     */
    @ApiPostMapping("/intercompanyCheckAuto")
    public CustomApiResult<List<Map<String, Object>>> intercompanyCheckAuto(
            @ApiParam(value = "本方核算组织名称或编码", required = true, example = "\"某某公司\"") String selfOrgName,
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "对账科目编码列表", required = true, example = "[\"1122\",\"2202\"]") List<String> accountNumbers,
            @ApiParam(value = "容差设置，格式：组织A,组织B,容差金额，组织AB不分顺序", example = "[\"A,B,200\"]") List<String> tolerances) {
        try {
            // Only the basic checks apply, since this endpoint takes no counterparty.
            validateParamsBasic(selfOrgName, bookTypeName, periodName, accountNumbers);

            long orgId = queryOrgIdByName(selfOrgName);
            long bookTypeId = queryBookTypeIdByName(bookTypeName);

            // Same book, period and account-table resolution as intercompanyCheck; only the final
            // service call differs.
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "账簿为空，请检查核算组织和账簿类型是否正确。","IntercompanyBalanceCheckApiHelper_0",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            DynamicObject periodDyn = queryPeriodByName(bookInfo.getPeriodTypeId(), periodName);
            if (periodDyn == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "期间为空，请检查期间名称是否正确。","IntercompanyBalanceCheckApiHelper_1",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            long periodId = periodDyn.getLong("id");
            // Falls back to the book's default table when no period-specific one exists, exactly
            // as in the other endpoints.
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (accountTableId == 0) {
                accountTableId = bookInfo.getAccountTableId();
            }

            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();
            // checkAuto receives no counterparty id and finds counterparties itself.
            return CustomApiResult.success(checkService.checkAuto(orgId, bookTypeId,
                    periodDyn, accountTableId, accountNumbers, tolerances));

        } catch (IllegalArgumentException e) {
            LOG.warn(ResManager.loadKDString("内部往来余额对账参数校验失败","IntercompanyBalanceCheckApiHelper_2",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            LOG.error(ResManager.loadKDString("内部往来余额对账接口异常","IntercompanyBalanceCheckApiHelper_3",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 内部往来余额明细查询
     * <p>
     * 账簿根据核算组织+账簿类型自动获取。
     *
     * @param selfOrgName    本方核算组织名称或编码，必填
     * @param counterOrgName 对方核算组织名称或编码，可选（不传则自动发现对手方）
     * @param bookTypeName   账簿类型名称或编码，必填
     * @param periodName     期间名称或编码，必填
     * @param accountNumbers 查询科目编码列表，必填
     * @return 明细列表
     */
    @ApiPostMapping("/intercompanyBalanceDetail")
    public CustomApiResult<List<Map<String, Object>>> intercompanyBalanceDetail(
            @ApiParam(value = "本方核算组织名称或编码", required = true, example = "\"某某公司\"") String selfOrgName,
            @ApiParam(value = "对方核算组织名称或编码，不传则自动发现所有对手方", example = "\"某某关联公司\"") String counterOrgName,
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "查询科目编码列表", required = true, example = "[\"2201\",\"2202\"]") List<String> accountNumbers) {
        try {
            // The counterparty is optional here, so only the basic checks run up front.
            validateParamsBasic(selfOrgName, bookTypeName, periodName, accountNumbers);

            long orgId = queryOrgIdByName(selfOrgName);
            long bookTypeId = queryBookTypeIdByName(bookTypeName);

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "账簿为空，请检查核算组织和账簿类型是否正确。","IntercompanyBalanceCheckApiHelper_0",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            DynamicObject periodDyn = queryPeriodByName(bookInfo.getPeriodTypeId(), periodName);
            if (periodDyn == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "期间为空，请检查期间名称是否正确。","IntercompanyBalanceCheckApiHelper_1",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            long periodId = periodDyn.getLong("id");
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (accountTableId == 0) {
                accountTableId = bookInfo.getAccountTableId();
            }

            // Book, period and account table are resolved before the branch, so both modes fail
            // the same way on a bad book or period.
            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();

            // Null or empty selects auto discovery; any other value, including whitespace-only
            // text, is treated as a name and resolved like any other name.
            if (counterOrgName != null && !counterOrgName.isEmpty()) {
                // 指定对方核算组织 - 查询与该对方的往来明细
                long counterOrgId = queryOrgIdByName(counterOrgName);
                // The counterparty is resolved only after the book and period checks pass, so an
                // unknown counterparty is reported only when those are valid.
                return CustomApiResult.success(checkService.queryBalanceDetail(
                        orgId, counterOrgId, bookTypeId, periodDyn, accountTableId, accountNumbers));
            } else {
                // 自动发现对手方 - 查询所有对手方的往来明细
                return CustomApiResult.success(checkService.queryBalanceDetailAuto(
                        orgId, bookTypeId, periodDyn, accountTableId, accountNumbers));
            }

        } catch (IllegalArgumentException e) {
            // Uses the detail-specific message keys, so log lines from this endpoint can be told
            // apart from the check endpoints.
            LOG.warn(ResManager.loadKDString("内部往来余额明细查询参数校验失败","IntercompanyBalanceCheckApiHelper_11",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            // As in the check endpoints, unexpected errors give "500" with the raw exception
            // message.
            LOG.error(ResManager.loadKDString("内部往来余额明细查询接口异常","IntercompanyBalanceCheckApiHelper_12",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    // ========== 科目余额导出接口 ==========

    /**
     * 导出本组织科目余额为 JSON 样式文件
     * <p>
     * 根据账簿类型和期间，收集该账簿类型下所有启用的核算组织，
     * 查询指定科目的余额数据，
     * 返回临时缓存 URL 供外部系统下载。
     *
     * @param bookTypeName   账簿类型名称或编码，必填
     * @param periodName     期间名称或编码，必填
     * @param accountNumbers 查询科目编码列表，必填
     * @return 临时缓存文件 URL 和文件名
     * @see IntercompanyBalanceCheckServiceImpl#querySelfBalance
     */
    @ApiPostMapping("/exportAccountBalanceJson")
    public CustomApiResult<Map<String, Object>> exportAccountBalanceJson(
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "查询科目编码列表", required = true, example = "[\"1122\",\"2202\"]") List<String> accountNumbers) {
        // This endpoint has no self organization, so it validates its three parameters inline
        // instead of using validateParamsBasic; its message keys differ as well.
        try {
            // 参数校验
            if (bookTypeName == null || bookTypeName.isEmpty()) {
                throw new IllegalArgumentException(ResManager.loadKDString(
                        "账簿类型名称不能为空","IntercompanyBalanceCheckApiHelper_13",
                        "fi-ict-webapi",
                        new Object[0]));
            }
            if (periodName == null || periodName.isEmpty()) {
                throw new IllegalArgumentException(ResManager.loadKDString(
                        "期间名称不能为空","IntercompanyBalanceCheckApiHelper_14",
                        "fi-ict-webapi",
                        new Object[0]));
            }
            if (accountNumbers == null || accountNumbers.isEmpty()) {
                throw new IllegalArgumentException(ResManager.loadKDString(
                        "查询科目编码列表不能为空","IntercompanyBalanceCheckApiHelper_15",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            // 按 bookTypeId 查询所有启用的核算组织
            long bookTypeId = queryBookTypeIdByName(bookTypeName);
            // Loads every enabled business-unit book of the type in one query; an empty map means
            // nothing to export and is returned as a 400.
            Map<Long, OrgBookInfo> orgBookInfoMap = queryEnabledOrgsByBookType(bookTypeId);
            if (orgBookInfoMap.isEmpty()) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "未找到对应账簿类型的启用组织","IntercompanyBalanceCheckApiHelper_18",
                        "fi-ict-webapi",
                        new Object[0]));
            }

            LOG.info("exportAccountBalanceJson: found {} enabled orgs for bookType={}",
                    orgBookInfoMap.size(), bookTypeName);

            // 按 periodTypeId 分组，每组自行解析期间
            // 这样不同期间类型的组织可以各自正确解析期间
            Map<Long, List<Long>> periodTypeToOrgIds = new HashMap<>();
            // Groups organization ids by period type. For example, orgs 1 and 2 with period type
            // 10 and org 3 with type 20 give {10: [1, 2], 20: [3]}, so the period name is resolved
            // twice.
            for (Map.Entry<Long, OrgBookInfo> entry : orgBookInfoMap.entrySet()) {
                periodTypeToOrgIds.computeIfAbsent(entry.getValue().periodTypeId, k -> new ArrayList<>())
                        .add(entry.getKey());
            }

            List<Map<String, Object>> allResults = new ArrayList<>();
            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();

            // 按期间类型分组循环，每组独立解析期间，再按 accountTableId 子组查询余额
            for (Map.Entry<Long, List<Long>> ptEntry : periodTypeToOrgIds.entrySet()) {
                long periodTypeId = ptEntry.getKey();
                List<Long> orgIds = ptEntry.getValue();

                // The period is resolved once per period-type group, not once per organization.
                DynamicObject periodDyn = queryPeriodByName(periodTypeId, periodName);
                // A group whose period type has no matching period is skipped with a warning, not
                // treated as an error, so the export can succeed with partial or even empty data.
                if (periodDyn == null) {
                    LOG.warn("exportAccountBalanceJson: period {} not found for periodType {}, skip {} orgs",
                            periodName, periodTypeId, orgIds.size());
                    continue;
                }

                // 在此期间类型内按 accountTableId 再分批，减少查询次数
                long periodId = periodDyn.getLong("id");
                Map<Long, List<Long>> acctTableToOrgIds = new HashMap<>();
                for (Long orgId : orgIds) {
                    OrgBookInfo info = orgBookInfoMap.get(orgId);
                    // Same per-period account table rule as the other endpoints, but the fallback
                    // comes from the preloaded OrgBookInfo instead of another book lookup.
                    long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
                    if (accountTableId == 0) {
                        accountTableId = info.accountTableId;
                    }
                    // Groups organizations by account table. For example, orgs 1 and 2 both
                    // resolving to table 500 give {500: [1, 2]}, which becomes a single balance
                    // query.
                    acctTableToOrgIds.computeIfAbsent(accountTableId, k -> new ArrayList<>()).add(orgId);
                }

                // 按 accountTableId 子组逐批查询余额
                for (Map.Entry<Long, List<Long>> atEntry : acctTableToOrgIds.entrySet()) {
                    long accountTableId = atEntry.getKey();
                    // querySelfBalance takes the organization ids as an array, one batch per
                    // account table.
                    Long[] orgIdArray = atEntry.getValue().toArray(new Long[0]);
                    List<Map<String, Object>> balanceResult = checkService.querySelfBalance(
                            orgIdArray, bookTypeId, periodDyn, accountTableId, accountNumbers);
                    // Rows are appended in HashMap iteration order of both groupings, so row order
                    // across groups is not defined.
                    allResults.addAll(balanceResult);
                }
            }

            // Logs the number of rows collected from all querySelfBalance calls.
            LOG.info("exportAccountBalanceJson: total orgs with balance data = {}", allResults.size());

            // 构造 JSON 响应 {"data": [...]}
            Map<String, Object> result = new HashMap<>();
            // The rows are wrapped under a single "data" key before serialization.
            result.put("data", allResults);
            String jsonContent = JSONUtils.toString(result);

            // 缓存文件并构造返回结构
            byte[] jsonBytes = jsonContent.getBytes(StandardCharsets.UTF_8);
            // The timestamp has second resolution in the pattern yyyyMMddHHmmss and becomes part
            // of the file name.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String filename = "outstandingbalance_" + timestamp + ".json";
            // An upload IOException comes back as KDBizException, which is not an
            // IllegalArgumentException, so it produces a 500 result.
            String fileUrl = uploadJsonToTempCache(filename, jsonBytes);

            // The caller gets only the download location and file name, not the balance rows
            // themselves.
            return CustomApiResult.success(buildExportResult(fileUrl, filename));

        } catch (IllegalArgumentException e) {
            LOG.warn(ResManager.loadKDString("科目余额导出参数校验失败","IntercompanyBalanceCheckApiHelper_16",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            LOG.error(ResManager.loadKDString("科目余额导出接口异常","IntercompanyBalanceCheckApiHelper_17",
                    "fi-ict-webapi",
                    new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 根据账簿类型查询所有启用的核算组织
     * <p>
     * 从 gl_accountbook 查询，按账簿类型、启用状态、业务单元标识筛选。
     * 返回 Map：orgId -> OrgBookInfo(orgNumber, orgName, periodTypeId, accountTableId)
     */
    private Map<Long, OrgBookInfo> queryEnabledOrgsByBookType(long bookTypeId) {
        Map<Long, OrgBookInfo> result = new HashMap<>();
        // The three conditions match the book type id and require the enable and isbizunit fields
        // to equal the string "1".
        QFilter bookTypeF = new QFilter("bookstype", "=", bookTypeId);
        QFilter enableF = new QFilter("enable", "=", "1");
        QFilter isBizUnitF = new QFilter("isbizunit", "=", "1");

        // Reads, per book, the organization id, number and name, plus the period type and default
        // account table used later for grouping and fallback.
        DynamicObjectCollection orgs = QueryServiceHelper.query(
                "gl_accountbook",
                "org,org.number,org.name,periodtype,accounttable",
                new QFilter[]{bookTypeF, enableF, isBizUnitF});
        // A null result is treated like no rows and leaves the map empty, which the export
        // endpoint turns into a 400.
        if (orgs != null) {
            for (DynamicObject obj : orgs) {
                // Keyed by organization; if one organization appears in several rows, the last row
                // read replaces the earlier ones.
                long orgId = obj.getLong("org");
                result.put(orgId, new OrgBookInfo(
                        obj.getString("org.number"),
                        obj.getString("org.name"),
                        obj.getLong("periodtype"),
                        obj.getLong("accounttable")));
            }
        }
        return result;
    }

    /**
     * 组织-账簿映射信息（从 gl_accountbook 一次性预加载）
     */
    private static class OrgBookInfo {
        final String orgNumber;
        final String orgName;
        /**
         * Used by the export to group organizations whose periods are resolved together.
         */
        final long periodTypeId;
        /**
         * The book's default account table, used only when no period-specific table is found.
         */
        final long accountTableId;

        OrgBookInfo(String orgNumber, String orgName, long periodTypeId, long accountTableId) {
            this.orgNumber = orgNumber;
            this.orgName = orgName;
            this.periodTypeId = periodTypeId;
            this.accountTableId = accountTableId;
        }
    }

    /**
     * 将 JSON 内容上传到临时缓存，返回可下载的 URL
     * <p>
     * 过期时间 2 小时
     *
     * @param filename  文件名
     * @param bytes     JSON 内容字节数组
     * @return 临时缓存文件 URL（2 小时后过期）
     * @throws KDBizException 上传失败时抛出
     */
    private String uploadJsonToTempCache(String filename, byte[] bytes) {
        // Try-with-resources closes the byte stream whether saving succeeds or fails; the entry
        // expires after TEMP_FILE_TIMEOUT seconds, which is 7200 seconds or two hours.
        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            String url = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsFullUrl(filename, inputStream, TEMP_FILE_TIMEOUT);
            // Logs the byte count of the uploaded content, not the number of rows.
            LOG.info("uploadJsonToTempCache success, filename={}, bytes={}", filename, bytes.length);
            return url;
        } catch (IOException e) {
            // Wraps the IOException message in a KDBizException, so the failure reaches the
            // endpoint's generic catch block.
            LOG.warn("uploadJsonToTempCache failed, filename={}, error={}", filename, e.getMessage());
            throw new KDBizException("Failed to upload account balance JSON file: " + e.getMessage());
        }
    }

    /**
     * 构造导出结果，返回临时缓存 URL 和文件名
     *
     * @param fileUrl  临时缓存文件 URL
     * @param filename 文件名
     * @return {"datafile": [{"url": "...", "filename": "..."}]}
     */
    private Map<String, Object> buildExportResult(String fileUrl, String filename) {
        // Produces {"datafile": [{"url": ..., "filename": ...}]}, a list holding exactly one file
        // entry.
        Map<String, Object> fileInfo = new HashMap<>(2);
        fileInfo.put("url", fileUrl);
        fileInfo.put("filename", filename);

        List<Map<String, Object>> files = new ArrayList<>(2);
        files.add(fileInfo);

        Map<String, Object> result = new HashMap<>(1);
        result.put("datafile", files);
        return result;
    }



    /**
     * 校验公共参数（含对方核算组织名称）
     */
    private void validateParamsWithCounter(String selfOrgName, String counterOrgName,
                                            String bookTypeName, String periodName,
                                            List<String> accountNumbers) {
        // Basic checks run first, so when several parameters are missing the caller sees the first
        // basic error, and the counterparty error only when all the others pass.
        validateParamsBasic(selfOrgName, bookTypeName, periodName, accountNumbers);
        if (counterOrgName == null || counterOrgName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "对方核算组织名称不能为空","IntercompanyBalanceCheckApiHelper_7",
                    "fi-ict-webapi",
                    new Object[0]));
        }
    }

    /**
     * 校验基本参数（不含对方核算组织名称，用于自动发现场景和明细查询）
     */
    private void validateParamsBasic(String selfOrgName, String bookTypeName,
                                      String periodName, List<String> accountNumbers) {
        // Checks stop at the first failure, in this order: organization, book type, period,
        // accounts. Only one message is returned per call.
        if (selfOrgName == null || selfOrgName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "本方核算组织名称不能为空","IntercompanyBalanceCheckApiHelper_4",
                    "fi-ict-webapi",
                    new Object[0]));
        }
        if (bookTypeName == null || bookTypeName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "账簿类型名称不能为空","IntercompanyBalanceCheckApiHelper_5",
                    "fi-ict-webapi",
                    new Object[0]));
        }
        if (periodName == null || periodName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "期间名称不能为空","IntercompanyBalanceCheckApiHelper_6",
                    "fi-ict-webapi",
                    new Object[0]));
        }
        // Only null or an empty list is rejected; the individual account codes are not checked
        // here.
        if (accountNumbers == null || accountNumbers.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "对账科目编码列表不能为空","IntercompanyBalanceCheckApiHelper_8",
                    "fi-ict-webapi",
                    new Object[0]));
        }
    }

    // ========== 辅助查询方法 ==========

    private long queryOrgIdByName(String orgName) {
        // Looks up bos_org by the "number" and "name" fields; a null result is thrown as
        // IllegalArgumentException with the given text formatted into the message, which the
        // endpoints turn into a 400.
        Long orgId = ReconParamResolver.resolveIdentifier("bos_org", "number", "name", orgName);
        if (orgId == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("核算组织\u201c%1$s\u201d不存在，请检查。",
                            "IntercompanyBalanceCheckApiHelper_9",
                            "fi-ict-webapi", new Object[]{orgName}));
        }
        return orgId;
    }

    private long queryBookTypeIdByName(String bookTypeName) {
        // Same lookup pattern against bd_accountbookstype, so an unknown book type also ends as a
        // 400.
        Long bookTypeId = ReconParamResolver.resolveIdentifier("bd_accountbookstype", "number", "name", bookTypeName);
        if (bookTypeId == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("账簿类型\"%1$s\"不存在，请检查。",
                            "IntercompanyBalanceCheckApiHelper_10",
                            "fi-ict-webapi", new Object[]{bookTypeName}));
        }
        return bookTypeId;
    }

    private DynamicObject queryPeriodByName(long periodTypeId, String periodName) {
        // Unlike the two lookups above, a missing period is not thrown here; every caller checks
        // for a null result itself.
        return ReconParamResolver.resolvePeriodDyn(periodName, periodTypeId);
    }
}
