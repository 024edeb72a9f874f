/*
 * Shows a notice's full text in a dialog with a scrollable, selectable body and a close button.
 */
package io.github.lanvirex.multiclone;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 公告全文查看。
 */
final class NoticeViewer {

    private NoticeViewer() {}

    /** selectable 为 true 时正文可选中复制。 */
    static void showNotice(Activity activity, String text, boolean selectable) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextIsSelectable(selectable);
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 16);
        tv.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(activity);
        sv.addView(tv);
        new AlertDialog.Builder(activity)
                .setTitle("公告")
                .setView(sv)
                .setPositiveButton("关闭", null)
                .show();
    }
}
