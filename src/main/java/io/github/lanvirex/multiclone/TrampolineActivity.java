/*
 * Target of the clones' home-screen shortcuts. It reads the clone's user and package from the
 * intent, launches the clone through ShellUtils.launchClone on a worker thread, shows a toast when
 * that fails or the extras are missing, and finishes.
 */
package io.github.lanvirex.multiclone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 快捷方式跳板：启动对应分身里的应用后立即关闭。
 */
public class TrampolineActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int user = getIntent().getIntExtra(AppConstants.EXTRA_USER, -1);
        final String pkg = getIntent().getStringExtra(AppConstants.EXTRA_PKG);
        if (user <= 0 || pkg == null || pkg.isEmpty()) {
            Toast.makeText(this, "快捷方式缺少分身信息", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        new Thread(() -> {
            final String error = ShellUtils.launchClone(user, pkg);
            runOnUiThread(() -> {
                if (error != null) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }
                finish();
            });
        }, "trampoline").start();
    }
}
