/*
 * Receives callbacks from the Baidu push library, logs each one, and forwards most of them to
 * HudManager through startService as a string extra named ADS. Pass-through messages forward only
 * the raw message text. Notification clicks and arrivals forward the whole formatted log line, and
 * tag set, delete and list results also forward their log lines. Bind and unbind are only logged.
 * Custom content, when present, is parsed as JSON only to read an optional mykey value.
 */
package com.NorveRen.AssistWX;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度推送消息接收器
 *
 *         百度推送的消息回调
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = MyPushMessageReceiver.class.getSimpleName();

    /**
     * 绑定结果的回调，只记录日志
     *
     * @param context
     *            推送的上下文
     * @param errorCode
     *            错误码
     * @param appId
     *            应用id
     * @param userId
     *            应用用户id
     * @param channelId
     *            应用频道id
     * @param requestId
     *            向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId) {
        // Nothing is forwarded to the service here, so the bind result appears only in the log.
        String responseString = "onBind errorCode=" + errorCode + " appid=" + appId + " userId=" + userId
                + " channelId=" + channelId + " requestId=" + requestId;
        Log.d(TAG, responseString);

    }

    /**
     * 接收透传消息的函数
     *
     * @param context
     *            推送的上下文，
     * @param message
     *            推送的消息
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        String messageString = "透传消息 " + "message=\"" + message + "\" " +
                "customContentString=" + customContentString;
        Log.d(TAG, messageString);

        // 自定义内容获取方式，mykey对应透传消息推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;
            try {
                customJson = new JSONObject(customContentString);
                String myValue;
                // isNull is true both for a missing key and for an explicit JSON null, so
                // getString runs only for a present, non-null value.
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                    Log.d(TAG, myValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the raw message goes to the service; the custom content is not included.
        sendContentToService(context, message);

    }

    /**
     * 接收通知点击的函数
     *
     * @param context
     *            推送的上下文，
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\"" + description + "\" customContent="
                + customContentString;
        Log.d(TAG, notifyString);

        // 自定义内容获取方式，mykey对应通知推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;
            try {
                customJson = new JSONObject(customContentString);
                String myValue;
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The service receives the full log line; for example, title A and description B with no
        // custom content give 通知点击 title="A" description="B" customContent=null.
        sendContentToService(context, notifyString);

    }

    /**
     * setTags() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param successTags
     *            设置成功的tag
     * @param failTags
     *            设置失败的tag
     * @param requestId
     *            请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
                          String requestId) {
        // The tag lists print through List.toString, for example [a, b], and a null list prints as
        // null.
        String responseString = "onSetTags errorCode=" + errorCode + " sucessTags=" + successTags + " failTags="
                + failTags + " requestId=" + requestId;
        Log.d(TAG, responseString);

        sendContentToService(context, responseString);
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param successTags
     *            成功删除的tag
     * @param failTags
     *            删除失败的tag
     * @param requestId
     *            请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
                          String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode + " sucessTags=" + successTags + " failTags="
                + failTags + " requestId=" + requestId;
        Log.d(TAG, responseString);

        sendContentToService(context, responseString);
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param tags
     *            当前应用设置的所有tag。
     * @param requestId
     *            请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        // Unlike the set and delete callbacks, this line does not include requestId.
        String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
        Log.d(TAG, responseString);

        sendContentToService(context, responseString);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param requestId
     *            请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        // Only logged; unbinding sends nothing to the service.
        String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
        Log.d(TAG, responseString);
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context
     *            推送的上下文，
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        String notifyString = "onNotificationArrived  title=\"" + title + "\" description=\"" + description
                + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        // 自定义内容获取方式，mykey对应通知推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;
            try {
                customJson = new JSONObject(customContentString);
                String myValue;
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendContentToService(context, notifyString);
    }

    /**
     * 把内容通过"ADS"附加数据发送给HudManager服务
     */
    private void sendContentToService(Context context, String content) {
        Log.d(TAG, "updateContent");
        // Both the intent and startService use the application context; each call hands HudManager
        // a new intent carrying a single ADS string.
        Intent intent = new Intent(context.getApplicationContext(), HudManager.class);
        intent.putExtra("ADS", content);
        context.getApplicationContext().startService(intent);
    }
}
