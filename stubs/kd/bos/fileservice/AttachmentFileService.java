/*
 * Stand-in for the host platform's attachment file store: files under attachment/ in the folder
 * that the host.files setting names (default target/files).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AttachmentFileService {
    private static Path root() {
        return Paths.get(System.getProperty("host.files", "target/files"), "attachment").toAbsolutePath().normalize();
    }

    /** 上传文件，返回其路径 */
    public static String upload(String path, byte[] content) throws IOException {
        Path file = root().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return path;
    }

    /** 读取文件；不存在（或不在存储内）时返回 null */
    public static byte[] read(String path) throws IOException {
        Path file = root().resolve(path).normalize();
        return file.startsWith(root()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }
}
