// Stand-in for the host platform's FileService: reads the files kept by the temp-file cache.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

public class FileService {
    public InputStream getInputStream(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }
}
