// Stand-in for the host platform's TempFileCache: keeps uploaded bytes in memory under a generated
// URL. An unknown URL fails with the error code "bos.downloadFailed".
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /**
     * The timeout argument is ignored, so saved bytes stay in memory until the process ends,
     * unlike the host cache, whose entries expire.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + fileName;
        try {
            FILES.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public String saveAsFullUrl(String fileName, InputStream in, int timeout) {
        return "http://localhost/" + saveAsUrl(fileName, in, timeout);
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = FILES.get(url.startsWith("http://localhost/") ? url.substring("http://localhost/".length()) : url);
        if (bytes == null) {
            throw new KDException(new ErrorCode("bos.downloadFailed", "File not found: " + url));
        }
        return new ByteArrayInputStream(bytes);
    }
}
