/*
 * Splash screen: it localizes itself from the saved language and shows the app version and a skip
 * label counting down from three. When the countdown ends it opens MainActivity with
 * auto_enter_saved_device set to true. Until the privacy agreement is accepted, the countdown is
 * not started and the skip and language controls do nothing. During that time onResume shows the
 * agreement dialog and shows it again after the user returns from reading the policy. Switching
 * language saves the choice and recreates the activity.
 */
package com.ralnotra.tech.bpm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class HelloActivity extends AppCompatActivity {

    /**
     * Ticks are one second apart, so navigation happens about three seconds after the countdown
     * starts.
     */
    private static final int COUNTDOWN_SECONDS = 3;

    private LanguageHelper languageHelper;
    private Handler handler;
    private Runnable countdownRunnable;

    private TextView langPickerText;
    private TextView skipText;
    private TextView versionText;

    private int countdownRemaining;

    /**
     * Set in onCreate when no acceptance is stored and cleared only by the agree button; it blocks
     * the other controls and lets onResume show the dialog.
     */
    private boolean privacyPending = false;
    private AlertDialog privacyDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The static wrapper reads the language straight from preferences, so the resources are
        // localized before onCreate inflates the layout.
        super.attachBaseContext(LanguageHelper.wrapContextStatic(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 不是任务根时直接结束，不再创建新的启动页
        if (!isTaskRoot()) {
            // When this activity is not the root of its task, the splash closes without showing
            // anything.
            finish();
            return;
        }

        // 带open_ota标记时，传递参数跳转到OTA页面并在此finish
        if (getIntent() != null && getIntent().getBooleanExtra("open_ota", false)) {
            // Forwards the device address, name and PIN to OtaActivity and skips the splash
            // entirely; a missing PIN extra becomes 0.
            startActivity(new Intent(this, OtaActivity.class)
                    .putExtra("device_address", getIntent().getStringExtra("device_address"))
                    .putExtra("device_name", getIntent().getStringExtra("device_name"))
                    .putExtra("device_pin", getIntent().getIntExtra("device_pin", 0)));
            finish();
            return;
        }

        languageHelper = LanguageHelper.getInstance(this);

        setContentView(R.layout.activity_hello);

        langPickerText = findViewById(R.id.hello_lang_picker);
        skipText = findViewById(R.id.hello_skip);
        versionText = findViewById(R.id.hello_version);

        handler = new Handler(Looper.getMainLooper());

        // 显示版本号
        versionText.setText(getString(R.string.hello_version_label) + ":" + Constants.APP_VERSION);
        // 显示语言标签和当前语言
        updateLanguageDisplay();

        langPickerText.setOnClickListener(v -> {
            if (privacyPending) return;
            // Cancels the pending tick before switching language, so the old countdown cannot
            // navigate.
            handler.removeCallbacks(countdownRunnable);
            toggleLanguage();
            startCountdown();
        });

        skipText.setOnClickListener(v -> {
            if (privacyPending) return;
            handler.removeCallbacks(countdownRunnable);
            navigateToMain();
        });

        // 用户协议点击跳转
        findViewById(R.id.hello_privacy).setOnClickListener(v -> {
            Intent intent = new Intent(this, UserManualActivity.class);
            intent.putExtra("url", "https://app-privacy.example/privacy.html");
            startActivity(intent);
        });

        // 首次展示：检查隐私协议，未同意则在onResume中弹窗，暂停倒计时
        if (!isPrivacyAccepted()) {
                // The dialog is not built here; onResume, which runs after onCreate, shows it.
                privacyPending = true;
        } else {
            startCountdown();
        }
    }

    private boolean isPrivacyAccepted() {
        return getSharedPreferences("BPM_PREFS", MODE_PRIVATE)
                .getBoolean("privacy_accepted", false);
    }

    private void showPrivacyDialog() {
        SharedPreferences prefs = getSharedPreferences("BPM_PREFS", MODE_PRIVATE);
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_privacy, null);

        privacyDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.privacy_agree), (dialog, which) -> {
                    dialog.dismiss();
                    // The dialog is dismissed, the acceptance flag is stored with apply, and only
                    // then does the countdown start.
                    prefs.edit().putBoolean("privacy_accepted", true).apply();
                    privacyPending = false;
                    startCountdown();
                })
                .setNeutralButton(getString(R.string.privacy_view), (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(this, UserManualActivity.class);
                    intent.putExtra("url", "https://app-privacy.example/privacy.html");
                    // privacyPending stays true, so onResume shows the dialog again when the user
                    // comes back.
                    startActivity(intent);
                })
                .setNegativeButton(getString(R.string.privacy_disagree), (dialog, which) -> {
                    dialog.dismiss();
                    // Declining finishes this activity and the activities below it in the task
                    // that share its affinity.
                    finishAffinity();
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从 UserManualActivity 返回时，如果弹窗仍未同意且已关闭，重新展示
        if (privacyPending && !isPrivacyAccepted() && (privacyDialog == null || !privacyDialog.isShowing())) {
            // The isShowing check keeps a second dialog from opening while one is already on
            // screen.
            showPrivacyDialog();
        }
    }

    private void toggleLanguage() {
        String newLang = languageHelper.isZh() ? "en" : "zh";
        languageHelper.setLang(newLang);
        // recreate rebuilds the activity, and attachBaseContext then reads the language that
        // setLang just stored.
        recreate();
    }

    private void updateLanguageDisplay() {
        langPickerText.setText(getString(R.string.hello_lang_label) + getString(R.string.switch_lang));
    }

    private void startCountdown() {
        countdownRemaining = COUNTDOWN_SECONDS;
        updateSkipText();

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: starting from 3, the label shows 3, then 2 after one second, 1 after
                // two seconds, and navigation fires after three.
                countdownRemaining--;
                if (countdownRemaining <= 0) {
                    navigateToMain();
                } else {
                    updateSkipText();
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.postDelayed(countdownRunnable, 1000);
    }

    private void updateSkipText() {
        skipText.setText(getString(R.string.hello_skip) + ">>>" + countdownRemaining);
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("auto_enter_saved_device", true);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && countdownRunnable != null) {
            // Removes any pending tick, so it cannot start MainActivity after this activity is
            // destroyed.
            handler.removeCallbacks(countdownRunnable);
        }
    }
}
