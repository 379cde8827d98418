/*
 * Stand-in for the host platform's JSON utility: hands on to fastjson.
 */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
