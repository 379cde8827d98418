/*
 * Exposes the intra-company reconciliation operations as HTTP POST endpoints under the ict
 * controller. Every endpoint that takes organizations follows the same path: resolve the caller's
 * names or codes to ids through ReconParamResolver, trim that id list to the organizations the
 * current user may act on, call one business service, then turn its result map into a
 * CustomApiResult. Results carry a JSON string on success, a 400 with a message when the service
 * or the resolver rejects the input, a 403 when no permitted organization remains, and a 500 for
 * any other exception. The permission filter edits the caller's list in place, so services read
 * only permitted ids from the same params map.
 */
package kd.fi.ict.api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.api.CancelCheckApiService;
import kd.fi.ict.business.api.NoDiffAuditApiService;
import kd.fi.ict.business.api.OrgPairQueryApiService;
import kd.fi.ict.business.api.PullDataApiService;
import kd.fi.ict.business.api.ReconDownloadApiService;
import kd.fi.ict.business.api.ReconExecuteApiService;
import kd.fi.ict.business.api.ReconParamResolver;
import kd.fi.ict.business.api.ReconQueryApiService;
import kd.fi.ict.business.api.SchemeQueryApiService;
import kd.fi.ict.util.PermissonType;

/**
 * ICT内部交易对账接口
 * <p>
 * 提供10个HTTP接口：
 * 1. pullData - 抽数
 * 2. queryOrgPairs - 查询有效组织对
 * 3. runNoDiffAudit - 无差异勾稽
 * 4. runStandardReconciliation - 已废弃（请使用 runNoDiffAudit）
 * 5. queryUnmatched - 查询未对账数据
 * 6. downloadAttachment - 附件下载
 * 7. cancelReconciliation - 取消勾稽
 * 8. executeReconciliation - 对账回写
 * 9. querySchemeInfo - 查询指定方案信息
 * 10. querySchemes - 查询全部方案列表
 * <p>
 * 所有接口路径以 /ict/ 开头。
 * 注意：CustomApiResult.data 永远是 String，所以所有返回值统一序列化为 JSON 字符串。
 */
@ApiController(value = "ict", desc = "ICT内部交易对账接口")
public class ReconApiHelper {

    /**
     * Each endpoint logs unexpected exceptions here before answering 500, and the permission
     * filter logs the organizations it drops.
     */
    private static final Log log = LogFactory.getLog(ReconApiHelper.class);

    // ========== 抽数 ==========

    @ApiPostMapping("/pullData")
    public CustomApiResult<String> pullData(
            @ApiParam(value = "组织名称或编码，多个逗号分隔", required = true) String orgs,
            @ApiParam(value = "账簿类型名称或编码", required = true) String bookType,
            @ApiParam(value = "开始日期 yyyy-MM-dd", required = true) String beginDate,
            @ApiParam(value = "结束日期 yyyy-MM-dd", required = true) String endDate) {
        try {
            // 1. 解析名称→ID
            List<String> orgNames = ReconParamResolver.splitNames(orgs);
            // The resolved id list is filtered in place by the permission check below, so every
            // later step sees only permitted organizations.
            List<Long> orgIds = ReconParamResolver.resolveOrgs(orgNames);

            // 2. 权限过滤
            if (removeUnpermittedOrgs(orgIds, "ict_relacctrecord", PermissonType.JTNBJYPULL)) {
                // Reached when no name resolved to an id or none survived filtering; this endpoint
                // has no IllegalArgumentException handler, so resolver errors here come back as
                // 500, not 400.
                return noPermResult();
            }

            // 3. 过滤后的组织ID转number
            Set<Long> permOrgIdSet = new HashSet<>(orgIds);
            // The service identifies organizations by number, so permitted ids are turned back
            // into numbers by querying bos_org; one number is added per row returned.
            DynamicObjectCollection orgDyns = QueryServiceHelper.query(
                    "bos_org", "id,number", new QFilter[]{new QFilter("id", "in", permOrgIdSet)});
            List<String> permOrgNames = new ArrayList<>(orgNames.size());
            for (DynamicObject orgDyn : orgDyns) {
                permOrgNames.add(orgDyn.getString("number"));
            }

            // 4. 构建参数并调用 service（service 使用 number 标识组织）
            Map<String, Object> params = new HashMap<>(4);
            params.put("orgs", permOrgNames);
            params.put("bookType", bookType);
            params.put("beginDate", beginDate);
            params.put("endDate", endDate);
            // Whether this is a success or a 400 depends only on the service map's success flag,
            // as decided in toApiResult.
            return toApiResult(new PullDataApiService().pullData(params));
        } catch (Exception e) {
            // Resolver, query and service failures all end here with code 500 and the exception
            // message placed into the localized text.
            log.error("pullData fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("抽数异常: %s", "ReconApiHelper_0", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 查询有效组织对 ==========

    @ApiPostMapping("/queryOrgPairs")
    public CustomApiResult<String> queryOrgPairs(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔（可选）", required = false) String opOrgs,
            @ApiParam(value = "会计期间名称或编码（可选）", required = false) String period,
            @ApiParam(value = "对账方案名称或编码（可选）", required = false) String scheme,
            @ApiParam(value = "币别名称或编码（可选）", required = false) String currency) {
        try {
            // Period, scheme, currency and opOrgs may be null here; the resolver validates them
            // and reports bad input as IllegalArgumentException, which is mapped to 400 below.
            Map<String, Object> params = ReconParamResolver.resolveOrgPairParams(
                    orgs, opOrgs, period, scheme, currency);
            // Passing the map's own orgIds entry lets the filter trim the list that
            // OrgPairQueryApiService later reads from params; ids the user may not view are
            // dropped before the query runs.
            if (removeUnpermittedOrgs(params.get("orgIds"), "ict_auto_reconc_report", PermissonType.VIEW)) {
                return noPermResult();
            }
            return toApiResult(new OrgPairQueryApiService().queryOrgPairs(params));
        } catch (IllegalArgumentException e) {
            // The resolver's message is returned unchanged as the 400 text.
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("queryOrgPairs fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询有效组织对异常: %s", "ReconApiHelper_1", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 无差异勾稽 ==========

    @ApiPostMapping("/runNoDiffAudit")
    public CustomApiResult<String> runNoDiffAudit(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(
                    orgs, opOrgs, period, scheme, currency);
            // Each endpoint checks a different entity and permission item; this one needs
            // JTNBJYWCYGJ on ict_auto_reconc_report, so view rights alone are not enough.
            if (removeUnpermittedOrgs(params.get("orgIds"), "ict_auto_reconc_report", PermissonType.JTNBJYWCYGJ)) {
                return noPermResult();
            }
            // The service receives params with orgIds already reduced to permitted organizations.
            return toApiResult(new NoDiffAuditApiService().runNoDiffAudit(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("runNoDiffAudit fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("无差异勾稽异常: %s", "ReconApiHelper_11", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 标准对账流程（已废弃，请使用 runNoDiffAudit） ==========

    @ApiPostMapping("/runStandardReconciliation")
    public CustomApiResult<String> runStandardReconciliation(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        // Always answers 410 without resolving parameters, checking permissions or calling any
        // service; the declared parameters are never read.
        return CustomApiResult.fail("410",
                ResManager.loadKDString("该接口已废弃，请使用 runNoDiffAudit 替代", "ReconApiHelper_40", "fi-ict-business", new Object[0]));
    }

    // ========== 查询未对账数据 ==========

    @ApiPostMapping("/queryUnmatched")
    public CustomApiResult<String> queryUnmatched(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(
                    orgs, opOrgs, period, scheme, currency);

            // Viewing unmatched data is gated by VIEW on ict_relacctrecord, the same entity and
            // item that checkBasicPerm uses for downloadAttachment.
            if (removeUnpermittedOrgs(params.get("orgIds"), "ict_relacctrecord", PermissonType.VIEW)) {
                return noPermResult();
            }

            // The service's result map is returned through toApiResult, so its full JSON reaches
            // the caller only when its success flag is true.
            Map<String, Object> result = new ReconQueryApiService().queryAndUpload(params);
            return toApiResult(result);
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("queryUnmatched fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询未对账数据异常: %s", "ReconApiHelper_3", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 附件下载 ==========

    @ApiPostMapping("/downloadAttachment")
    public CustomApiResult<String> downloadAttachment(
            @ApiParam(value = "附件ID（来自 query_unmatched 返回的 attachmentIdA/B）", required = true) String attachmentId) {
        try {
            // An attachment id names no organization, so only a coarse check is possible: the user
            // must hold view permission on ict_relacctrecord for at least one organization.
            CustomApiResult<String> permResult = checkBasicPerm("ict_relacctrecord");
            if (permResult != null) {
                return permResult;
            }
            // Non-null permResult means the user was refused; null means the download may go
            // ahead.
            return toApiResult(new ReconDownloadApiService().downloadAsText(attachmentId));
        } catch (Exception e) {
            log.error("downloadAttachment fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("附件下载异常: %s", "ReconApiHelper_6", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 取消勾稽 ==========

    @ApiPostMapping("/cancelReconciliation")
    public CustomApiResult<String> cancelReconciliation(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(
                    orgs, opOrgs, period, scheme, currency);
            // Cancelling is checked against ict_check_record with the JTNBJYQXGJ item, unlike the
            // other reconciliation endpoints, which check ict_auto_reconc_report or
            // ict_relacctrecord.
            if (removeUnpermittedOrgs(params.get("orgIds"), "ict_check_record", PermissonType.JTNBJYQXGJ)) {
                return noPermResult();
            }
            return toApiResult(new CancelCheckApiService().cancelReconciliation(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("cancelReconciliation fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("取消勾稽异常: %s", "ReconApiHelper_7", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 对账回写 ==========

    @ApiPostMapping("/executeReconciliation")
    public CustomApiResult<String> executeReconciliation(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency,
            @ApiParam(value = "匹配组JSON数组", required = true) String matchedGroups) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(
                    orgs, opOrgs, period, scheme, currency);
            // Writing back needs JTNBJYZDDZ on ict_auto_reconc_report; it is checked before
            // matchedGroups is touched.
            if (removeUnpermittedOrgs(params.get("orgIds"), "ict_auto_reconc_report", PermissonType.JTNBJYZDDZ)) {
                return noPermResult();
            }
            // matchedGroups is parsed only after resolution and the permission check pass, and is
            // stored as a JSON array alongside the resolved ids.
            params.put("matchedGroups", JSON.parseArray(matchedGroups));
            return toApiResult(new ReconExecuteApiService().executeReconciliation(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("executeReconciliation fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("对账回写异常: %s", "ReconApiHelper_4", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 查询指定方案信息 ==========

    @ApiPostMapping("/querySchemeInfo")
    public CustomApiResult<String> querySchemeInfo(
            @ApiParam(value = "组织名称或编码", required = true) String orgs,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme) {
        try {
            // Only the organizations are resolved through splitNames; scheme is looked up as a
            // single value by number or name in ict_verifyscheme.
            List<Long> orgIds = ReconParamResolver.resolveOrgs(ReconParamResolver.splitNames(orgs));
            Long schemeId = ReconParamResolver.resolveIdentifier(
                    "ict_verifyscheme", "number", "name", scheme);

            // 先验证名称能否匹配到有效 ID
            if (orgIds.isEmpty()) {
                return CustomApiResult.fail("400",
                        String.format(ResManager.loadKDString("未找到匹配的组织: %s", "ReconApiHelper_20", "fi-ict-business", new Object[0]), orgs));
            }

            // 再做权限过滤
            if (removeUnpermittedOrgs(orgIds, "ict_verifyscheme", PermissonType.VIEW)) {
                return noPermResult();
            }
            // The scheme is validated after the permission filter, so unknown schemes with
            // unpermitted organizations are answered 403, not 400.
            if (schemeId == null) {
                return CustomApiResult.fail("400",
                        String.format(ResManager.loadKDString("未找到匹配的对账方案: %s", "ReconApiHelper_21", "fi-ict-business", new Object[0]), scheme));
            }
            // The service gets ids only, with orgIds already trimmed to organizations the user may
            // view.
            Map<String, Object> params = new HashMap<>();
            params.put("orgIds", orgIds);
            params.put("schemeId", schemeId);
            return toApiResult(new SchemeQueryApiService().querySchemeInfo(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("querySchemeInfo fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询对账方案异常: %s", "ReconApiHelper_22", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 查询全部方案列表 ==========

    @ApiPostMapping("/querySchemes")
    public CustomApiResult<String> querySchemes() {
        try {
            // Listing every scheme has no organization input, so any view permission on
            // ict_verifyscheme, full or partial, is enough.
            CustomApiResult<String> permResult = checkBasicPerm("ict_verifyscheme");
            if (permResult != null) {
                return permResult;
            }
            return toApiResult(new SchemeQueryApiService().queryAllSchemes());
        } catch (Exception e) {
            log.error("querySchemes fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询对账方案列表异常: %s", "ReconApiHelper_31", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    // ========== 私有方法 ==========

    /**
     * 数据权限粒度过滤：
     * 1. orgIds 为空 -> 返回 true
     * 2. 用户有全局权限 -> 不过滤
     * 3. 用户有部分数据权限（指定了组织） -> 从orgIds中移除无权限的组织
     * 4. 未取得权限结果或用户无任何有权限的组织 -> 清空orgIds
     *
     * @return true=orgIds为空（无任何有效组织），调用方应返回无权限结果；false=orgIds过滤后仍有有效组织
     */
    @SuppressWarnings("unchecked")
    private boolean removeUnpermittedOrgs(Object orgIdsObj, String entityId, PermissonType permType) {
        // The cast is unchecked, and the list must be mutable, because clear and retainAll change
        // the caller's list directly.
        List<Long> orgIds = (List<Long>) orgIdsObj;
        // Nothing to filter means nothing to act on, so an empty or missing list is reported as no
        // permission.
        if (orgIds == null || orgIds.isEmpty()) {
            return true;
        }
        // Permissions are looked up per call for the given entity and permission item; results are
        // not cached here.
        HasPermOrgResult permResult = AccSysUtil.getAllPermOrgs(entityId, permType.getPermId());
        // A missing result is treated as no permission at all: the list is emptied and the caller
        // answers 403.
        if (permResult == null) {
            log.info("未取得权限结果，entityId={}, 全部 {} 个组织将被过滤, permItemId={}", entityId, orgIds.size(), permType.getPermId());
            orgIds.clear();
            return true;
        }
        // Full access leaves the list untouched and lets the call proceed.
        if (permResult.hasAllOrgPerm()) {
            return false;
        }
        List<Long> permOrgIds = permResult.getHasPermOrgs();
        if (permOrgIds == null || permOrgIds.isEmpty()) {
            log.info("用户无任何数据权限，entityId={}, 全部 {} 个组织将被过滤, permItemId={}", entityId, orgIds.size(), permType.getPermId());
            orgIds.clear();
            return true;
        }
        // The copy exists only for logging; removing permitted ids from it leaves exactly the ids
        // about to be dropped.
        List<Long> removedOrgIds = new ArrayList<>(orgIds);
        removedOrgIds.removeAll(permOrgIds);
        if (!removedOrgIds.isEmpty()) {
            log.info("数据权限过滤: entityId={}, 已过滤无权限的组织: {}, permItemId={}", entityId, removedOrgIds, permType.getPermId());
        }
        // Example: orgIds [1, 2, 3] with permitted [2, 3, 5] logs [1] as removed and keeps [2, 3],
        // returning false; with permitted [5] the list becomes empty and true is returned.
        orgIds.retainAll(permOrgIds);
        return orgIds.isEmpty();
    }

    private CustomApiResult<String> checkBasicPerm(String entityId) {
        // Always checks the VIEW item, whatever the calling endpoint does.
        HasPermOrgResult permResult = AccSysUtil.getAllPermOrgs(entityId, PermissonType.VIEW.getPermId());
        if (permResult == null) {
            return noPermResult();
        }
        if (permResult.hasAllOrgPerm()) {
            return null;
        }
        List<Long> permOrgIds = permResult.getHasPermOrgs();
        // Partial permission on any organization counts as enough here, because the callers have
        // no organization to test against.
        if (permOrgIds != null && !permOrgIds.isEmpty()) {
            return null;
        }
        return noPermResult();
    }

    /**
     * Shared 403 result for every endpoint whose permission check leaves no usable organization.
     */
    private CustomApiResult<String> noPermResult() {
        return CustomApiResult.fail("403",
                ResManager.loadKDString("当前用户无数据权限，操作被拒绝。", "ReconApiHelper_41", "fi-ict-webapi", new Object[0]));
    }

    private CustomApiResult<String> toApiResult(Map<String, Object> result) {
        // Only a Boolean true counts as success; a missing flag or the string "true" is treated as
        // failure.
        boolean success = Boolean.TRUE.equals(result.get("success"));
        // The whole map is serialized, but this JSON is returned only on success; failures carry
        // just the message.
        String resultJson = JSON.toJSONString(result);
        if (success) {
            return CustomApiResult.success(resultJson);
        }
        // A non-empty message wins; otherwise the errors list is tried, then a generic localized
        // text.
        String message = (String) result.get("message");
        if (message == null || message.isEmpty()) {
            Object errorsObj = result.get("errors");
            if (errorsObj instanceof List && !((List<?>) errorsObj).isEmpty()) {
                // Example: errors ["a", "b"] with no message produce "a; b".
                message = String.join("; ", (List<String>) errorsObj);
            } else {
                message = ResManager.loadKDString("操作失败", "ReconApiHelper_5", "fi-ict-business", new Object[0]);
            }
        }
        // Every service-reported failure uses 400, keeping 403 for permission refusals and 500 for
        // exceptions.
        return CustomApiResult.fail("400", message);
    }
}
