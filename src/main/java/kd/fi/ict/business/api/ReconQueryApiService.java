/*
 * Writes the unmatched records in the scope of a reconciliation, side A and side B, as JSON files
 * to the attachment store, and returns their counts and paths.
 */
package kd.fi.ict.business.api;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.AttachmentFileService;

/**
 * 查询未对账数据并上传为附件
 */
public class ReconQueryApiService {
    private static final String[] FIELDS = {"id", "org.number", "oporg.number", "account.number", "bizdate", "billno",
            "amount", "description"};

    /**
     * @param params orgIds, opOrgIds, periodId, schemeId, currencyId
     * @return countA, countB, attachmentIdA, attachmentIdB（附件路径）
     */
    public Map<String, Object> queryAndUpload(Map<String, Object> params) throws IOException {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        Map<String, Object> result = ReconApiServiceHelper.success();
        for (String side : new String[]{"A", "B"}) {
            DynamicObjectCollection records = ReconApiServiceHelper.queryUnmatched(params, String.join(",", FIELDS), "A".equals(side));
            List<Map<String, Object>> rows = new ArrayList<>(records.size());
            for (DynamicObject record : records) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : FIELDS) {
                    // org.number → org
                    row.put(field.replace(".number", ""), record.get(field));
                }
                rows.add(row);
            }
            result.put("count" + side, rows.size());
            result.put("attachmentId" + side, AttachmentFileService.upload("ict/unmatched_" + side + "_" + time + ".json",
                    JSON.toJSONString(rows).getBytes(StandardCharsets.UTF_8)));
        }
        return result;
    }
}
