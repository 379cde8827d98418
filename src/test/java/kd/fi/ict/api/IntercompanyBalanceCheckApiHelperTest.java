/*
 * IntercompanyBalanceCheckApiHelper on the sample data: A001-A002 offset, A001-A003 differ by 200.
 */
package kd.fi.ict.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * These tests go through the API helper with codes and names, as a caller would, and read the
 * result rows as maps.
 */
class IntercompanyBalanceCheckApiHelperTest {
    /**
     * Both accounts are used by every call unless a test adds its own.
     */
    private static final List<String> ACCOUNTS = Arrays.asList("1122", "2202");
    private final IntercompanyBalanceCheckApiHelper api = new IntercompanyBalanceCheckApiHelper();

    @BeforeEach
    void reset() {
        // The sample data is reloaded before each test, because
        // unknownAccountsBookTypesAndPeriodsAnswer400 saves an extra account.
        QueryServiceHelper.reload();
    }

    /**
     * The result's message serves as the assertion message, so a call that fails shows why instead
     * of just a size mismatch.
     */
    private Map<String, Object> checkRow(String counterOrg, String... tolerances) {
        CustomApiResult<List<Map<String, Object>>> result = api.intercompanyCheck("A001", counterOrg, "BT01", "2026-01",
                ACCOUNTS, Arrays.asList(tolerances));
        assertEquals(1, result.getData().size(), result.getMessage());
        return result.getData().get(0);
    }

    @Test
    void intercompanyCheckMatchesWithinTolerance() {
        // With no tolerance, A001 and A002 match because their balances offset exactly.
        assertEquals(true, checkRow("A002").get("matched"));
        // The counterparty is given by name here and resolves to A003, whose difference from A001
        // is 200.
        Map<String, Object> row = checkRow("华北公司");
        assertEquals(new BigDecimal("200"), row.get("difference"));
        assertEquals(false, row.get("matched"));
        // 容差不分组织顺序，且只作用于它的组织对
        assertEquals(true, checkRow("A003", "A003，华东公司,200").get("matched"));
        // The A001,A002 tolerance does not apply to this pair. The A001–A003 tolerance of 199.99
        // is below 200, so the row stays unmatched.
        assertEquals(false, checkRow("A003", "A001,A002,200", "A003,A001,199.99").get("matched"));
        // A two-part entry is rejected, and the message repeats the entry as given.
        assertEquals("容差设置格式错误：A003,A001", api.intercompanyCheck("A001", "A003", "BT01", "2026-01",
                ACCOUNTS, Collections.singletonList("A003,A001")).getMessage());
    }

    @Test
    void intercompanyCheckAutoListsEachCounterparty() {
        // Passing null tolerances is allowed. The rows come back sorted by counterparty number.
        List<Map<String, Object>> rows = api.intercompanyCheckAuto("A001", "BT01", "2026-01", ACCOUNTS, null).getData();
        assertEquals(2, rows.size());
        assertEquals("A002", rows.get(0).get("counterOrgNumber"));
        assertEquals("A003", rows.get(1).get("counterOrgNumber"));
    }

    @Test
    void intercompanyBalanceDetailWithAndWithoutCounterparty() {
        // With A003 given as counterparty there is one row of 500. With null, all of A001's
        // intercompany rows are returned.
        List<Map<String, Object>> rows = api.intercompanyBalanceDetail("A001", "A003", "BT01", "2026-01", ACCOUNTS).getData();
        assertEquals(1, rows.size());
        assertEquals(new BigDecimal("500"), rows.get(0).get("endlocal"));
        assertEquals(2, api.intercompanyBalanceDetail("A001", null, "BT01", "2026-01", ACCOUNTS).getData().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportAccountBalanceJsonCachesOneEntryPerOrg() throws Exception {
        // The book type is given by name. The export returns a datafile list whose first entry
        // holds the temp-file URL.
        Map<String, Object> file = ((List<Map<String, Object>>) api.exportAccountBalanceJson("主账簿", "2026-01", ACCOUNTS)
                .getData().get("datafile")).get(0);
        String url = (String) file.get("url");
        // The offset of 10 is the length of "/tempfile/", which leaves the cache key. The file's
        // data array holds one entry per org, 3 here.
        byte[] json = CacheFactory.getCommonCacheFactory().getTempFileCache().read(url.substring(url.indexOf("/tempfile/") + 10));
        assertEquals(3, JSON.parseObject(new String(json, StandardCharsets.UTF_8)).getJSONArray("data").size());
    }

    @Test
    void unknownAccountsBookTypesAndPeriodsAnswer400() {
        // 其他科目表中的科目不在本组织科目表内
        DynamicObject account = new DynamicObject("bd_accountview");
        // The account is saved under account table 2, so A001's table lacks 3301 while 1122 is
        // still found. Only 3301 is named in the error.
        account.set("number", "3301");
        account.set("accounttable", 2);
        SaveServiceHelper.save(new DynamicObject[]{account});
        assertEquals("科目表中不存在科目编码：3301", api.intercompanyCheckAuto("A001", "BT01", "2026-01",
                Arrays.asList("1122", "3301"), null).getMessage());
        // An unknown book type is reported through error code 400, not an exception.
        assertEquals("400", api.exportAccountBalanceJson("BT09", "2026-01", ACCOUNTS).getErrorCode());
        // A period number that does not exist is rejected before any balance is read.
        assertEquals("期间为空，请检查期间名称是否正确。",
                api.intercompanyBalanceDetail("A001", null, "BT01", "2099-01", ACCOUNTS).getMessage());
    }
}
