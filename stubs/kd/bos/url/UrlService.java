/*
 * Stand-in for the host platform's URL service: links to the host of ApiHost on this machine
 * (http://localhost:PORT, the host.port setting).
 */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost:" + System.getProperty("host.port", "8080");
    }

    /** 附件下载地址，由宿主以 GET 提供附件存储中的文件 */
    public static String getAttachmentDownloadUrl(String path) {
        return getDomainContextUrl() + "/attachment/download?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
