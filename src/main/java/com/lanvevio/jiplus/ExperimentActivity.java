package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The lab page for the car's sound experiment: shows the automatic restore state of the current
 * car and turns the restore on or off. The restore itself runs in LabSoundRecoveryService.
 */
public final class ExperimentActivity extends Activity {
    private TextView status;

    /** The experiment needs a chosen car model; its keys are saved per car and system build. */
    static boolean isSupportedCar(String car) {
        return CarModels.isValidId(car);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String car = CarModels.getCurrent().id;
        String prefix = LabSoundRecoveryService.buildPrefixKey(car);
        SharedPreferences prefs = LabSoundRecoveryService.getExperimentPrefs(this);
        LinearLayout column = ViewFactory.createColumn(this);
        column.addView(ViewFactory.createBodyText(this, "车辆提示音恢复"));
        status = ViewFactory.createBodyText(this, "");
        column.addView(status);
        Switch auto = ViewFactory.createCardSwitch(this, "唤醒后自动恢复声音配置",
                prefs.getBoolean(prefix + "auto", false));
        auto.setEnabled(isSupportedCar(car));
        auto.setOnCheckedChangeListener((view, checked) -> {
            prefs.edit().putBoolean(prefix + "auto", checked).apply();
            if (checked) LabSoundRecoveryService.startIfAutoEnabled(this);
            else stopService(new android.content.Intent(this, LabSoundRecoveryService.class));
            refreshStatus(prefs, prefix, car);
        });
        column.addView(auto);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        refreshStatus(prefs, prefix, car);
    }

    private void refreshStatus(SharedPreferences prefs, String prefix, String car) {
        status.setText(!isSupportedCar(car) ? "请先选择车型"
                : prefs.getString(prefix + "autoStatus", prefs.getBoolean(prefix + "auto", false)
                        ? "等待车机唤醒" : "自动恢复未开启"));
    }
}
