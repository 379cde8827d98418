/*
 * ReconAttachmentSerializerPlugin: attachment ids in a response's data become datafile entries.
 */
package kd.fi.ict.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

/**
 * The plugin is exercised on raw response strings, with no host and no request.
 */
class ReconAttachmentSerializerPluginTest {

    @Test
    void attachmentIdsBecomeDatafileEntries() {
        // data is a JSON string nested inside the JSON response, which is why the quotes are
        // escaped twice. countA is not an attachment id, so only two entries result.
        String response = "{\"status\":true,\"data\":\"{\\\"attachmentIdA\\\":\\\"ict/unmatched_A_1.json\\\","
                + "\\\"attachmentIdB\\\":\\\"ict/unmatched_B_1.json\\\",\\\"countA\\\":1}\"}";
        JSONArray datafile = JSON.parseObject(new ReconAttachmentSerializerPlugin()
                .serialize(response, null, null).getBody()).getJSONArray("datafile");
        assertEquals(2, datafile.size());
        assertEquals("unmatched_A_1.json", datafile.getJSONObject(0).getString("filename"));
        assertEquals("unmatched_B_1.json", datafile.getJSONObject(1).getString("filename"));
        // The id appears as a URL-encoded path parameter, with "/" turned into %2F.
        assertTrue(datafile.getJSONObject(1).getString("url").endsWith("path=ict%2Funmatched_B_1.json"));

        // An empty data string still gives a datafile key, holding an empty list.
        assertEquals("{\"datafile\":[]}", new ReconAttachmentSerializerPlugin()
                .serialize("{\"status\":true,\"data\":\"\"}", null, null).getBody());
    }
}
