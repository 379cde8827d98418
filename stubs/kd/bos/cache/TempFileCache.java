/*
 * Stand-in for the host platform's temp-file cache: keeps each file under temp/ in the host.files
 * folder for the given seconds; the host serves it at the full URL that saveAsFullUrl returns.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class TempFileCache {
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private static Path file(String key) {
        return Paths.get(System.getProperty("host.files", "target/files"), "temp", key);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        String key = UUID.randomUUID().toString().replace("-", "") + "/" + name;
        Files.createDirectories(file(key).getParent());
        Files.copy(in, file(key));
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return UrlService.getDomainContextUrl() + "/tempfile/" + key;
    }

    /** 读取未过期的文件；过期或不存在时返回 null */
    public byte[] read(String key) throws IOException {
        Long expiry = expiries.get(key);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            expiries.remove(key);
            return null;
        }
        return Files.readAllBytes(file(key));
    }
}
