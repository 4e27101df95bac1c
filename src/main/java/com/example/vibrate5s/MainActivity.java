/*
 * Builds a settings screen in code for three numbers: the stillness threshold in seconds, the
 * vibration amplitude and the vibration interval. It starts VibrateService in the foreground as
 * soon as it opens. Values are read from the private "settings" preferences on create and shown in
 * numeric fields. On save they are clamped and written back under the same keys VibrateService
 * reads, and the service is stopped and started so it picks them up. The other button stops the
 * service and closes the screen.
 */
package com.example.vibrate5s;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private SharedPreferences prefs;
    private EditText thresholdInput;
    private EditText amplitudeInput;
    private EditText intervalInput;

    /**
     * Last loaded or saved values; they seed the input fields and are overwritten by saveSettings.
     */
    private int thresholdSec;
    private int amplitude;
    private int intervalSec;

    /**
     * Shared by both buttons; it must be assigned before makeButton runs, because makeButton
     * attaches whatever this field holds at that moment.
     */
    private View.OnClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        loadSettings();

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1001 is the save button; every other id, in practice 1002, stops monitoring.
                if (v.getId() == 1001) { saveAndRestart(); }
                else { stopAndFinish(); }
            }
        };

        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(Color.BLACK);
        root.setFillViewport(true);
        root.setPadding(40, 30, 40, 30);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = makeLabel("别睡", 22);
        title.setGravity(Gravity.CENTER);
        addViewFull(layout, title);
        addViewFull(layout, makeLabel("静止超过设定时间后震动", 14));

        addViewFull(layout, makeInput("判定时间（秒，1-999）", thresholdSec, 2001));
        addViewFull(layout, makeInput("震动强度（1-255）", amplitude, 2002));
        addViewFull(layout, makeInput("震动间隔（秒，1-30）", intervalSec, 2003));
        addViewFull(layout, makeButton("保存并重启监测", 1001));
        addViewFull(layout, makeButton("停止监测", 1002));

        root.addView(layout);
        setContentView(root);

        // These lookups only succeed after setContentView, since findViewById searches the
        // attached hierarchy for the ids given in makeInput.
        thresholdInput = findViewById(2001);
        amplitudeInput = findViewById(2002);
        intervalInput = findViewById(2003);

        // Monitoring starts whenever the activity is created, not only on first launch.
        startMonitor();
    }

    private void loadSettings() {
        // Defaults of 180 s, 255 and 3 s match the fallbacks in saveSettings and in
        // VibrateService.reloadSettings.
        thresholdSec = prefs.getInt("threshold_sec", 180);
        amplitude = prefs.getInt("amplitude", 255);
        intervalSec = prefs.getInt("interval_sec", 3);
    }

    private void startMonitor() {
        startForegroundService(new Intent(this, VibrateService.class));
    }

    private void stopMonitor() {
        stopService(new Intent(this, VibrateService.class));
    }

    public void saveAndRestart() {
        saveSettings();
        // New values reach the service only through preferences; its onStartCommand reloads them
        // and restarts the stillness countdown.
        stopMonitor();
        startMonitor();
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
    }

    public void stopAndFinish() {
        stopMonitor();
        finish();
    }

    public void saveSettings() {
        // Bad input falls back to the default, not the previous value: an empty field gives 180,
        // 5000 parses and is clamped to 999, and 0 becomes 1.
        thresholdSec = clamp(readInt(thresholdInput, 180), 1, 999);
        amplitude = clamp(readInt(amplitudeInput, 255), 1, 255);
        intervalSec = clamp(readInt(intervalInput, 3), 1, 30);
        // apply updates the in-memory preferences at once, so the service restarted just after
        // reads the new values even though the disk write is asynchronous.
        prefs.edit()
                .putInt("threshold_sec", thresholdSec)
                .putInt("amplitude", amplitude)
                .putInt("interval_sec", intervalSec)
                .apply();
    }

    private int readInt(EditText input, int fallback) {
        // Any parse failure, including empty text or a number beyond int range, returns the
        // fallback.
        try{ return Integer.parseInt(input.getText().toString()); }catch(Exception e){ return fallback; }
    }

    private int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    private TextView makeLabel(String text, float size) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(Color.WHITE);
        return tv;
    }

    private LinearLayout makeInput(String tip, int value, int id) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView lab = new TextView(this);
        lab.setText(tip);
        lab.setTextSize(14);
        lab.setTextColor(Color.WHITE);
        row.addView(lab);

        EditText et = new EditText(this);
        et.setText(String.valueOf(value));
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setSingleLine(true);
        et.setTextSize(18);
        et.setTextColor(Color.WHITE);
        et.setGravity(Gravity.CENTER);
        et.setId(id);
        row.addView(et);
        return row;
    }

    private Button makeButton(String text, int id) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setId(id);
        btn.setTextSize(15);
        btn.setTextColor(Color.WHITE);
        // The save button gets a different background color from the stop button.
        int color = (id == 1001) ? 0xFF1565C0 : 0xFF333233;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(24f);
        btn.setBackground(bg);
        btn.setPadding(24, 12, 24, 12);
        btn.setOnClickListener(clickListener);
        return btn;
    }

    private void addViewFull(ViewGroup parent, View child) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 8 px bottom margin spaces the stacked rows.
        lp.setMargins(0,0,0,8);
        parent.addView(child, lp);
    }
}
