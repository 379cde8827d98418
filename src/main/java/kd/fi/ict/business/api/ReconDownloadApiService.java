/*
 * Reads an attachment that queryUnmatched stored, as UTF-8 text.
 */
package kd.fi.ict.business.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.AttachmentFileService;

/**
 * 附件下载
 */
public class ReconDownloadApiService {

    /**
     * @return filename, content（附件文本）
     */
    public Map<String, Object> downloadAsText(String attachmentId) throws IOException {
        // A blank or whitespace-only id fails before the attachment store is read.
        if (attachmentId == null || attachmentId.trim().isEmpty()) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("附件ID不能为空",
                    "ReconDownloadApiService_0", "fi-ict-business", new Object[0]));
        }
        byte[] content = AttachmentFileService.read(attachmentId);
        // A null result from the store is reported as a missing attachment.
        if (content == null) {
            return ReconApiServiceHelper.fail(ResManager.loadKDString("附件不存在：%1$s",
                    "ReconDownloadApiService_1", "fi-ict-business", new Object[]{attachmentId}));
        }
        Map<String, Object> result = ReconApiServiceHelper.success();
        // filename is the text after the last '/'. An id without '/' is used whole, because
        // lastIndexOf returns -1 and substring(0) keeps everything.
        result.put("filename", attachmentId.substring(attachmentId.lastIndexOf('/') + 1));
        // The bytes are decoded as UTF-8, the encoding queryAndUpload uses when writing the files.
        result.put("content", new String(content, StandardCharsets.UTF_8));
        return result;
    }
}
