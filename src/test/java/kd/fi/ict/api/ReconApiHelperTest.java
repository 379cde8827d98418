/*
 * ReconApiHelper on the sample data: the host route, the parameter resolver and the permission
 * filter.
 */
package kd.fi.ict.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.host.ApiHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * These tests call ReconApiHelper directly, except one that goes through the HTTP host. Pull and
 * audit steps change ict_relacctrecord, so each test starts from reloaded data.
 */
class ReconApiHelperTest {
    private final ReconApiHelper api = new ReconApiHelper();

    @BeforeEach
    void reset() {
        // host.perm drives the data permission filter. It is set back to "all" both before and
        // after each test, so a failed test that narrowed it cannot affect the next one.
        System.setProperty("host.perm", "all");
        QueryServiceHelper.reload();
    }

    @AfterEach
    void allPerms() {
        System.setProperty("host.perm", "all");
    }

    /**
     * The helper fails with the result's message when status is false, then parses the data string
     * as JSON.
     */
    static JSONObject data(CustomApiResult<String> result) {
        assertTrue(result.getStatus(), result.getMessage());
        return JSON.parseObject(result.getData());
    }

    /**
     * This counts pulled records by checkstatus. The tests use "0" for records not yet checked and
     * "1" for records a check has moved.
     */
    private static int recordCount(String checkStatus) {
        return QueryServiceHelper.query("ict_relacctrecord", "id", new QFilter[]{new QFilter("checkstatus", "=", checkStatus)}).size();
    }

    /**
     * This pulls all three orgs for January under BT01 and returns the count of records written.
     */
    private int pull() {
        return data(api.pullData("A001,A002,A003", "BT01", "2026-01-01", "2026-01-31")).getIntValue("count");
    }

    /**
     * The error code is compared first, with the message shown on mismatch, and then the exact
     * message.
     */
    static void assertFail(String code, String message, CustomApiResult<?> result) {
        assertEquals(code, result.getErrorCode(), result.getMessage());
        assertEquals(message, result.getMessage());
    }

    @Test
    void runStandardReconciliationAnswers410ThroughTheHost() throws Exception {
        // Port 0 lets the system choose a free port. The test reads the real port back from
        // server.getAddress().
        System.setProperty("host.port", "0");
        HttpServer server = ApiHost.start("kd.fi.ict.api.ReconApiHelper");
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + server.getAddress().getPort() + "/ict/runStandardReconciliation"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"orgs\":\"A001\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The deprecated endpoint answers HTTP 410 with a message naming runNoDiffAudit.
            assertEquals(410, response.statusCode());
            assertEquals("该接口已废弃，请使用 runNoDiffAudit 替代", JSON.parseObject(response.body()).getString("message"));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it bound.
            server.stop(0);
        }
    }

    @Test
    void resolverRejectsMissingAndUnknownValues() {
        // A value of only spaces counts as empty.
        assertFail("400", "参数 opOrgs 不能为空。", api.runNoDiffAudit("A001", " ", "2026-01", "S01", "CNY"));
        // The message echoes the raw value, including its full-width comma.
        assertFail("400", "参数 orgs 的值“ZZZ，YYY”未找到匹配数据。", api.queryOrgPairs("ZZZ，YYY", null, null, null, null));
        assertFail("400", "参数 currency 的值“USD”未找到匹配数据。", api.cancelReconciliation("A001", "A002", "2026-01", "S01", "USD"));
        // 组织按名称解析，方案找不到
        assertFail("400", "未找到匹配的对账方案: S99", api.querySchemeInfo("华东公司", "S99"));
        // The scheme is valid but the organization is unknown, so the org error is returned.
        assertFail("400", "未找到匹配的组织: ZZZ", api.querySchemeInfo("ZZZ", "S01"));
    }

    @Test
    void permissionFilterRefusesWhenNoOrgRemains() {
        // With permission narrowed, neither A001 nor A003 remains. The answer is 403 even though
        // S99 does not exist, so the permission filter runs before the scheme lookup.
        System.setProperty("host.perm", "2");
        String noPerm = "当前用户无数据权限，操作被拒绝。";
        assertFail("403", noPerm, api.querySchemeInfo("A001,A003", "S99"));
        assertFail("403", noPerm, api.pullData("A001", "BT01", "2026-01-01", "2026-01-31"));
        // An empty permission list refuses even calls that take no org argument.
        System.setProperty("host.perm", "");
        assertFail("403", noPerm, api.querySchemes());
        assertFail("403", noPerm, api.downloadAttachment("x"));
    }

    @Test
    void pullDataWritesEachIntercompanyLineOnce() {
        // The second pull writes the same 4 records and the table still holds 4, so pulling again
        // does not add duplicates.
        assertEquals(4, pull());
        assertEquals(4, pull());
        assertEquals(4, recordCount("0"));
        // 已勾稽记录的分录不再抽取
        data(api.runNoDiffAudit("A001", "A002", "2026-01", "S01", "CNY"));
        // After the A001–A002 audit, only the 2 lines still unchecked are pulled, and the 2
        // audited records keep status "1".
        assertEquals(2, pull());
        assertEquals(2, recordCount("0"));
        assertEquals(2, recordCount("1"));
        // Dates are checked in order, then format, then book type. Each failure answers 400 with
        // its own message.
        assertFail("400", "开始日期不能晚于结束日期", api.pullData("A001", "BT01", "2026-02-01", "2026-01-31"));
        assertFail("400", "日期格式错误，应为 yyyy-MM-dd：2026/01/01", api.pullData("A001", "BT01", "2026/01/01", "2026-01-31"));
        assertFail("400", "未找到匹配的账簿类型：BT09", api.pullData("A001", "BT09", "2026-01-01", "2026-01-31"));
    }

    @Test
    void queryOrgPairsListsPermittedPairs() {
        pull();
        System.setProperty("host.perm", "1,3");
        // With permission on 1 and 3, two pairs are listed, and A003 is the counterparty of the
        // second pair.
        JSONObject pairs = data(api.queryOrgPairs("A001,A002", null, null, "S01", null));
        assertEquals(2, pairs.getJSONArray("pairs").size());
        assertEquals("A003", pairs.getJSONArray("pairs").getJSONObject(1).getString("opOrgNumber"));
        // Filtering by counterparty, period and currency leaves only A001–A002.
        assertEquals(1, data(api.queryOrgPairs("A001", "A002", "2026-01", null, "CNY")).getJSONArray("pairs").size());
    }

    @Test
    void runNoDiffAuditMatchesOffsettingPairsAndCancelUndoesIt() {
        pull();
        // A002 offsets A001 and is matched. A003 differs by 200 and is listed as unmatched with
        // that difference.
        JSONObject audit = data(api.runNoDiffAudit("A001", "A002,A003", "2026-01", "S01", "CNY"));
        assertEquals("A002", audit.getJSONArray("matched").getJSONObject(0).getString("opOrgNumber"));
        assertEquals(200, audit.getJSONArray("unmatched").getJSONObject(0).getIntValue("diff"));
        // The A001–A002 records are now checked, so a second audit of that pair has nothing to
        // work on.
        assertFail("400", "对账范围内没有未勾稽的数据", api.runNoDiffAudit("A001", "A002", "2026-01", "S01", "CNY"));

        // One check record is undone, and all 4 records return to status "0".
        assertEquals(1, data(api.cancelReconciliation("A001", "A002,A003", "2026-01", "S01", "CNY")).getIntValue("count"));
        assertEquals(4, recordCount("0"));
        // A second cancel finds nothing to undo.
        assertFail("400", "没有可取消的勾稽记录", api.cancelReconciliation("A001", "A002", "2026-01", "S01", "CNY"));
    }

    @Test
    void executeReconciliationWritesAllGroupsOrNone() {
        pull();
        // 记录 3（A001→A003）与 4（A003→A001）相差 200；记录 1 不属于 A001-A003
        assertFail("400", "匹配组 2 {\"idsA\":[1]} 含有不存在、已勾稽或不在对账范围内的记录",
                api.executeReconciliation("A001", "A003", "2026-01", "S01", "CNY", "[{\"idsA\":[3],\"idsB\":[4]},{\"idsA\":[1]}]"));
        // The first group is valid but nothing was written, because the invalid second group fails
        // the whole call. Groups are numbered from 1 in the message.
        assertEquals(4, recordCount("0"));
        // An empty group list is rejected.
        assertFail("400", "匹配组不能为空", api.executeReconciliation("A001", "A003", "2026-01", "S01", "CNY", "[]"));

        // A single valid group writes one check record, which stores the 200 difference and moves
        // both records to status "1".
        assertEquals(1, data(api.executeReconciliation("A001", "A003", "2026-01", "S01", "CNY",
                "[{\"idsA\":[3],\"idsB\":[4]}]")).getJSONArray("checkRecordIds").size());
        assertEquals(200, QueryServiceHelper.query("ict_check_record", "diff", null).get(0).getLong("diff"));
        assertEquals(2, recordCount("1"));
    }

    @Test
    void queryUnmatchedStoresBothSidesForDownload() {
        pull();
        // Both the A side and the B side hold 2 unmatched records across A002 and A003.
        JSONObject unmatched = data(api.queryUnmatched("A001", "A002,A003", "2026-01", "S01", "CNY"));
        assertEquals(2, unmatched.getIntValue("countA"));
        assertEquals(2, unmatched.getIntValue("countB"));
        // The B-side attachment id is downloaded. Its filename starts with the side's prefix, and
        // its content is the stored JSON array.
        JSONObject download = data(api.downloadAttachment(unmatched.getString("attachmentIdB")));
        assertTrue(download.getString("filename").startsWith("unmatched_B_"));
        assertEquals("A003", JSON.parseArray(download.getString("content")).getJSONObject(1).getString("org"));
        // An unknown id and a blank id both answer 400, with different messages.
        assertFail("400", "附件不存在：ict/none.json", api.downloadAttachment("ict/none.json"));
        assertFail("400", "附件ID不能为空", api.downloadAttachment(" "));
    }

    @Test
    void querySchemeInfoAndQuerySchemes() {
        // S02 applies only to A001, so A003 is dropped from the scheme's orgs.
        assertEquals("[\"A001\"]", data(api.querySchemeInfo("A001,A003", "S02")).getJSONArray("orgs").toJSONString());
        // The scheme is given by name and resolves to S02, which A003 cannot use.
        assertFail("400", "对账方案 S02 不适用于所选组织", api.querySchemeInfo("A003", "华东华南对账方案"));
        // Schemes are listed with S02 as the second entry.
        assertEquals("S02", data(api.querySchemes()).getJSONArray("schemes").getJSONObject(1).getString("number"));
    }
}
