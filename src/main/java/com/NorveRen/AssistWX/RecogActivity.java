package com.NorveRen.AssistWX;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地界面
 *
 * Finds the "poi" extra, plans the drive route from the last fix and starts guidance; without
 * it the destination is asked for by voice and comes back through onNewIntent.
 */
public class RecogActivity extends Activity implements AMapNaviListener, Inputtips.InputtipsListener {

    /** 导航引擎 */
    private AMapNavi navi;
    /** 界面根视图 */
    private View rootView;
    /** 目的地 */
    private TextView destinationView;
    /** 状态 */
    private TextView stateView;
    /** 夜间模式 */
    private boolean nightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recog_activity);
        rootView = findViewById(R.id.recog_root);
        destinationView = findViewById(R.id.recog_destination);
        stateView = findViewById(R.id.recog_state);
        findViewById(R.id.recog_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecogActivity.this, NavigatorSettingActivity.class);
                intent.putExtra("mode", nightMode);
                startActivityForResult(intent, 0);
            }
        });
        showMode();
        navi = AMapNavi.getInstance(getApplicationContext());
        navi.addAMapNaviListener(this);
        String poi = getIntent().getStringExtra("poi");
        if (poi != null) {
            search(poi);
        } else {
            // Mode 2: the answer comes back through HudManager.navigateTo
            stateView.setText("请说出目的地");
            HudManager.peekInstance().resumeRecognition();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String poi = intent.getStringExtra("poi");
        if (poi != null) search(poi);
    }

    /**
     * Looks the destination up in the city of the last fix.
     */
    private void search(String poi) {
        destinationView.setText(poi);
        stateView.setText("正在查找目的地");
        AMapLocation loc = HudManager.peekInstance().getLastLocation();
        InputtipsQuery query = new InputtipsQuery(poi, loc != null ? loc.getCity() : null);
        Inputtips tips = new Inputtips(this, query);
        tips.setInputtipsListener(this);
        tips.requestInputtipsAsyn();
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int rCode) {
        if (tips.isEmpty()) {
            stateView.setText("未找到目的地");
            return;
        }
        Tip tip = tips.get(0);
        destinationView.setText(tip.getName());
        stateView.setText("正在规划路线");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Highway first turns the avoid options off, as the settings screen shows them
        boolean highspeed = sp.getBoolean("highspeed", false);
        int strategy = navi.strategyConvert(sp.getBoolean("congest", true),
                !highspeed && sp.getBoolean("noths", false), !highspeed && sp.getBoolean("fee", false), highspeed, false);
        navi.setReCalculateRouteForTrafficJam(sp.getBoolean("reconstruct", false));
        String carNo = sp.getString("car_no", null);
        // The first character is the province, e.g. "京" of "京A12345"
        if (carNo != null) navi.setCarNumber(carNo.substring(0, 1), carNo.substring(1));
        List<NaviLatLng> from = new ArrayList<>();
        AMapLocation loc = HudManager.peekInstance().getLastLocation();
        if (loc != null) from.add(new NaviLatLng(loc.getLatitude(), loc.getLongitude()));
        List<NaviLatLng> to = new ArrayList<>();
        to.add(new NaviLatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude()));
        navi.calculateDriveRoute(from, to, null, strategy);
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        // 1 is GPS guidance
        navi.startNavi(1);
        HudManager.peekInstance().setMode(1);
        stateView.setText("导航中");
    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
        stateView.setText("路线规划失败");
    }

    // While navigating HudManager is off the engine, so the guidance it shows goes on from here

    @Override
    public void onNaviInfoUpdate(NaviInfo info) {
        HudManager.peekInstance().onNaviInfoUpdate(info);
    }

    @Override
    public void showLaneInfo(AMapLaneInfo info) {
        HudManager.peekInstance().showLaneInfo(info);
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] infos) {
        HudManager.peekInstance().updateCameraInfo(infos);
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo from, AMapNaviCameraInfo to, int state) {
        HudManager.peekInstance().updateIntervalCameraInfo(from, to, state);
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
        HudManager.peekInstance().OnUpdateTrafficFacility(info);
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
        HudManager.peekInstance().OnUpdateTrafficFacility(infos);
    }

    /**
     * Dark colours at night, light ones by day.
     */
    private void showMode() {
        int text = nightMode ? Color.WHITE : Color.BLACK;
        rootView.setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);
        destinationView.setTextColor(text);
        stateView.setTextColor(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the settings changed the night mode
        if (resultCode == RESULT_OK) {
            nightMode = !nightMode;
            showMode();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HudManager.peekInstance().setMode(0);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        navi.removeAMapNaviListener(this);
        super.onDestroy();
    }
}
