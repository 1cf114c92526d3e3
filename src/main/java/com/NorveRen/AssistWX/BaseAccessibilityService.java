/*
 * Accessibility service base whose event and interrupt callbacks do nothing; it holds a public
 * nodeInfo field that starts as null and that nothing in this class sets.
 */
package com.NorveRen.AssistWX;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/** BaseAccessibilityService 辅助功能 */
public class BaseAccessibilityService extends AccessibilityService {

    /** 节点信息 */
    public AccessibilityNodeInfo nodeInfo = null;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

}
