/*
 * Serves as the home screen: it routes to four feature screens and shows a welcome dialog once. On
 * API 24 and up it asks for notification policy access when that is missing, and on every creation
 * it restarts the time-slot services. onCreate runs these in a fixed order, binding views before
 * listeners are set. The service start reads a master switch and per-slot flags from preferences.
 * Pressing back twice within two seconds sends the task to the background instead of closing it.
 */
package com.telveza.soundautoadjust.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceThree;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

public class MainActivity extends AppCompatActivity {

    private ImageView autoAdjust;
    private ImageView byHand;
    private ImageView modeAdjust;
    private ImageView timeAdjust;

    /**
     * Time of the last back press that showed the hint; starting at 0 makes the first press always
     * show it.
     */
    private long exitTime = 0;
    /**
     * Loaded from "MainFirstIn" in initView; it stays true only until the welcome dialog has been
     * shown once.
     */
    private boolean firstInFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initListeners();
        requestNotifyPermission4N();
        startTimeAdjust();
    }

    /**
     * Nothing starts unless "timeSw" in "TimeSwitch" is on; then each slot file "TimeN" is checked
     * under its own key "checkN".
     */
    private void startTimeAdjust() {
        SharedPreferences sharedTimeSwitch = getSharedPreferences("TimeSwitch", Context.MODE_PRIVATE);
        boolean isTimeOpened = sharedTimeSwitch.getBoolean("timeSw", false);
        if (isTimeOpened) {
            SharedPreferences shared1 = getSharedPreferences("Time1", Context.MODE_PRIVATE);
            SharedPreferences shared2 = getSharedPreferences("Time2", Context.MODE_PRIVATE);
            SharedPreferences shared3 = getSharedPreferences("Time3", Context.MODE_PRIVATE);
            boolean check1 = shared1.getBoolean("check1", false);
            boolean check2 = shared2.getBoolean("check2", false);
            boolean check3 = shared3.getBoolean("check3", false);
            if (check1) {
                Intent intent1 = new Intent(this, TimeAdjustServiceOne.class);
                // timePosition is the zero-based slot index, so slot 0 pairs with file "Time1",
                // matching the "Time" + (timePosition + 1) naming used when slots are edited.
                intent1.putExtra("timePosition", 0);
                startService(intent1);
            }
            if (check2) {
                Intent intent2 = new Intent(this, TimeAdjustServiceTwo.class);
                intent2.putExtra("timePosition", 1);
                startService(intent2);
            }
            if (check3) {
                Intent intent3 = new Intent(this, TimeAdjustServiceThree.class);
                intent3.putExtra("timePosition", 2);
                startService(intent3);
            }
        }
    }

    /**
     * isNotificationPolicyAccessGranted needs API 23, which the outer guard of 24 covers.
     */
    private void requestNotifyPermission4N() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("权限请求");
                builder.setMessage("在您的设备运行该应用，因为需要调节音量，需要您授予相关权限。");
                builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        // The outer guard already ensures SDK 24 or higher, so this check always
                        // passes here and the intent is set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        }
                        startActivity(intent);
                    }
                });
                // The dialog is not cancelable, so it only closes through the button, which opens
                // the access settings screen.
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    private void initListeners() {
        autoAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SoundAutoAdjustActivity.class);
                startActivity(intent);
                // Only this route finishes MainActivity; the others keep it on the back stack.
                finish();
            }
        });
        byHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AudioManageActivity.class);    //直接切换到AudioManageActivity
                // A value of 9 puts AudioManageActivity in manual mode, where changes apply live;
                // no timePosition is passed.
                intent.putExtra("modePosition", 9);
                startActivity(intent);
            }
        });
        modeAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ModeAdjustActivity.class);
                startActivity(intent);
            }
        });
        timeAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, TimeAdjustActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        autoAdjust = (ImageView) findViewById(R.id.iv_auto_adjust);
        byHand = (ImageView) findViewById(R.id.iv_by_hand);
        modeAdjust = (ImageView) findViewById(R.id.iv_mode_adjust);
        timeAdjust = (ImageView) findViewById(R.id.iv_defined_adjust);

        SharedPreferences sharedFirstIn = getSharedPreferences("MainFirstIn", Context.MODE_PRIVATE);
        // Defaults to true on the first run, when nothing has been stored yet.
        firstInFlag = sharedFirstIn.getBoolean("firstInFlag", true);
        if (firstInFlag)
        {
            showHelpDialog();
            // The flag is stored as soon as the dialog is shown, not when it is dismissed, so the
            // dialog appears only once even if the app closes while it is open.
            firstInFlag = false;
            SharedPreferences.Editor editor = sharedFirstIn.edit();
            editor.putBoolean("firstInFlag", firstInFlag);
            editor.apply();
        }
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle("欢迎使用");
        builder.setMessage("欢迎使用音量自适应助手！\n该助手提供多种手机音量自动化管理模式，让您的生活更便利哦！");
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) //两次按返回键切换回桌面
        {
            // E.g. a press at time t shows the hint and sets exitTime to t. A second press at
            // t+1500 ms is within 2000, so it moves the task back; one at t+2500 shows the hint
            // again.
            if(System.currentTimeMillis() - exitTime > 2000){
                Toast.makeText(MainActivity.this,"再按一次返回键切换回桌面",Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }else{
                // Passing false moves the task back only if this activity is the task's root.
                this.moveTaskToBack(false);
            }
            // Returning true consumes the press, so back never finishes this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
