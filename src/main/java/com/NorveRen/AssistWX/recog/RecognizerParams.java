package com.NorveRen.AssistWX.recog;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine settings for Recognizer2.setConfig(Map).
 */
public class RecognizerParams {
    public static Map<String, Object> getConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("language", "zh-CN");
        return config;
    }
}
