// Stand-in for the host platform's StringUtil, handing on to commons-lang3.
package com.kingdee.bos.ctrl.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }
}
