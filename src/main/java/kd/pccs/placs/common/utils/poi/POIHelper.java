package kd.pccs.placs.common.utils.poi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Excel模板工具
 */
public class POIHelper {

    /**
     * 列标识的摘要，用于校验导入文件是否为下载的模板：同样的标识、同样的顺序得到同样的文本
     */
    public static String stringArrayToHash(String[] keys) {
        StringBuilder joined = new StringBuilder();
        for (String key : keys) {
            joined.append(key == null ? "\u0000" : key).append('\u0001');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
