/*
 * Turns an API response into a JSON body that lists downloadable attachments in a datafile array.
 * serialize reads the response's data member through readData, turns it into a JSONObject with
 * toJsonObject, and then calls appendDatafile for each of the three id fields. If the data is
 * empty or cannot be used, the body has an empty datafile array. If any exception occurs, the body
 * has an empty array plus an error text.
 */
package kd.fi.ict.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.url.UrlService;

/**
 * 附件信息 ApiSerializerPlugin
 * <p>
 * 从响应的 data 中读取 attachId, attachmentIdA, attachmentIdB，
 * 构造 datafile 结构（url + filename）。
 */
public class ReconAttachmentSerializerPlugin implements ApiSerializerPlugin {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ReconAttachmentSerializerPlugin.class);
    private static final String EMPTY_DATAFILE = "{\"datafile\":[]}";

    @Override
    public SerializerResult serialize(Object response, String accept, String contentType) {
        try {
            Object data = readData(response);
            // The "null" check covers data whose string form is the literal null, such as a JSON
            // null value.
            if (data == null || "".equals(data) || "null".equals(String.valueOf(data))) {
                return new SerializerResult("application/json", EMPTY_DATAFILE);
            }
            JSONObject dataJson = toJsonObject(data);
            if (dataJson == null) {
                return new SerializerResult("application/json", EMPTY_DATAFILE);
            }

            JSONArray datafileList = new JSONArray();

            // Entries follow this fixed order: attachId, then attachmentIdA, then attachmentIdB. A
            // field that is missing or empty is skipped, so the array holds from zero to three
            // items.
            appendDatafile(datafileList, dataJson.getString("attachId"));
            appendDatafile(datafileList, dataJson.getString("attachmentIdA"));
            appendDatafile(datafileList, dataJson.getString("attachmentIdB"));

            JSONObject result = new JSONObject();
            result.put("datafile", datafileList);
            return new SerializerResult("application/json", result.toJSONString());

        } catch (Exception e) {
            log.warn("ReconAttachmentSerializerPlugin serialize error", e);
            // String.valueOf turns a null message into the text "null", so the replace call cannot
            // throw.
            String errMsg = String.valueOf(e.getMessage()).replace('"', '\'');
            JSONObject errResult = new JSONObject();
            errResult.put("datafile", new JSONArray());
            errResult.put("error", "序列化转换异常: " + errMsg);
            return new SerializerResult("application/json", errResult.toJSONString());
        }
    }

    private Object readData(Object dataObject) {
        if (dataObject == null) {
            return null;
        }
        Object root;
        if (dataObject instanceof CharSequence) {
            String jsonStr = dataObject.toString();
            if (jsonStr.trim().isEmpty()) {
                return null;
            }
            // If the text parses to an array or a scalar, the instanceof check below fails and
            // readData returns null.
            root = JSON.parse(jsonStr);
        } else {
            root = JSON.toJSON(dataObject);
        }
        if (root instanceof JSONObject) {
            return ((JSONObject)root).get("data");
        }
        return null;
    }

    private JSONObject toJsonObject(Object data) {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String) {
            return JSON.parseObject((String)data);
        }
        Object obj = JSON.toJSON(data);
        // A value that does not convert to a JSON object, such as a list, yields null, and
        // serialize then returns the empty datafile.
        return obj instanceof JSONObject ? (JSONObject) obj : null;
    }

    /**
     * 追加一个附件记录到 datafile 数组中。
     */
    private void appendDatafile(JSONArray datafileList, String attachPath) {
        if (attachPath == null || attachPath.isEmpty()) {
            return;
        }
        JSONObject item = new JSONObject();
        item.put("url", UrlService.getAttachmentDownloadUrl(attachPath));
        item.put("filename", extractFilename(attachPath));
        datafileList.add(item);
    }

    /**
     * 从文件路径提取文件名（取最后一个 / 之后的部分）。
     */
    private String extractFilename(String attachPath) {
        if (attachPath == null || attachPath.isEmpty()) {
            return "";
        }
        int lastSlash = attachPath.lastIndexOf('/');
        // For "a/b/c.pdf", lastSlash is 3, so the result is "c.pdf". For "a/b/", the slash is the
        // last character, so the whole path is returned.
        if (lastSlash >= 0 && lastSlash < attachPath.length() - 1) {
            return attachPath.substring(lastSlash + 1);
        }
        return attachPath;
    }
}
