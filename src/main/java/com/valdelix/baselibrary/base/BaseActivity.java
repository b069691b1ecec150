/*
 * Supplies shared helpers to the activities that extend it: window setup for full screen, plain
 * activity launches, short toasts and one reusable loading dialog. The dialog is created on first
 * use, reused afterwards, and dismissed in onDestroy so it does not outlive the activity.
 */
package com.valdelix.baselibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.widgets.MessageDialog;

/**
 * <p>
 * BaseActivity
 * </p>
 */
public class BaseActivity extends AppCompatActivity {

    private MessageDialog loadingDialog;

    /**
     * 全屏显示
     */
    public void setFullScreen() {

        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去掉信息栏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 跳转
     */
    public void openActivity(Class<? extends Activity> targetActivity) {
        Intent intent = new Intent(this, targetActivity);
        this.startActivity(intent);
    }

    public Context getContext() {
        return this;
    }

    public void showToastResource(int msgId) {
        showToast(this.getString(msgId));
    }

    public void showToast(String msg) {
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 加载圈
     */
    public void showLoading(boolean isCancelable) {
        // One dialog is built lazily and reused. Its message is always R.string.check_device, and
        // isCancelable controls both back-key and outside-touch dismissal.
        if (loadingDialog == null) {
            loadingDialog = new MessageDialog(getContext());
        }
        loadingDialog.setMessage(R.string.check_device);
        loadingDialog.setCanceledOnTouchOutside(isCancelable);
        loadingDialog.setCancelable(isCancelable);
        loadingDialog.show();
    }

    public void hideLoading() {
        // Does nothing if showLoading was never called.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with this activity.
        hideLoading();
        super.onDestroy();
    }
}
