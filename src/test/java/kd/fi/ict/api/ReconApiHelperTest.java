/*
 * ReconApiHelper on the sample data: the host route, the parameter resolver and the permission
 * filter.
 */
package kd.fi.ict.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.bos.servicehelper.QueryServiceHelper;

class ReconApiHelperTest {
    private final ReconApiHelper api = new ReconApiHelper();

    @BeforeEach
    void reset() {
        System.setProperty("host.perm", "all");
        QueryServiceHelper.reload();
    }

    @AfterEach
    void allPerms() {
        System.setProperty("host.perm", "all");
    }

    static void assertFail(String code, String message, CustomApiResult<?> result) {
        assertEquals(code, result.getErrorCode(), result.getMessage());
        assertEquals(message, result.getMessage());
    }

    @Test
    void runStandardReconciliationAnswers410ThroughTheHost() throws Exception {
        System.setProperty("host.port", "0");
        HttpServer server = ApiHost.start("kd.fi.ict.api.ReconApiHelper");
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + server.getAddress().getPort() + "/ict/runStandardReconciliation"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"orgs\":\"A001\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(410, response.statusCode());
            assertEquals("该接口已废弃，请使用 runNoDiffAudit 替代", com.alibaba.fastjson.JSON.parseObject(response.body()).getString("message"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void resolverRejectsMissingAndUnknownValues() {
        assertFail("400", "参数 opOrgs 不能为空。", api.runNoDiffAudit("A001", " ", "2026-01", "S01", "CNY"));
        assertFail("400", "参数 orgs 的值“ZZZ，YYY”未找到匹配数据。", api.queryOrgPairs("ZZZ，YYY", null, null, null, null));
        assertFail("400", "参数 currency 的值“USD”未找到匹配数据。", api.cancelReconciliation("A001", "A002", "2026-01", "S01", "USD"));
        // 组织按名称解析，方案找不到
        assertFail("400", "未找到匹配的对账方案: S99", api.querySchemeInfo("华东公司", "S99"));
        assertFail("400", "未找到匹配的组织: ZZZ", api.querySchemeInfo("ZZZ", "S01"));
    }

    @Test
    void permissionFilterRefusesWhenNoOrgRemains() {
        System.setProperty("host.perm", "2");
        String noPerm = "当前用户无数据权限，操作被拒绝。";
        assertFail("403", noPerm, api.querySchemeInfo("A001,A003", "S99"));
        assertFail("403", noPerm, api.pullData("A001", "BT01", "2026-01-01", "2026-01-31"));
        System.setProperty("host.perm", "");
        assertFail("403", noPerm, api.querySchemes());
        assertFail("403", noPerm, api.downloadAttachment("x"));
    }
}
