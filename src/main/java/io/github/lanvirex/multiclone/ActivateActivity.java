/*
 * Runs the license screen. It shows the machine code, prefills a card key and reports the license
 * state, then passes activation to LicenseManager.activate, whose callback restores the button and
 * closes the page shortly after a success. A notice fetched through LicenseManager.fetchText is
 * shown in a banner and cached in the mc_settings preferences, and the cache is reused when a
 * fetch comes back empty. The locked flag, set in onCreate, decides in leave whether leaving
 * closes only this page or the whole task. The unbind and buy dialogs copy the key, the machine
 * code or a link to the clipboard, or open the link.
 */
package io.github.lanvirex.multiclone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calvitor.LicenseManager;

/**
 * 卡密激活 / 换机 / 公告 页面。
 */
public class ActivateActivity extends Activity {

    /**
     * card holds the typed or prefilled key; status is the one message line that the initial
     * state, activation results and dialogs all overwrite.
     */
    private EditText card;
    private TextView status, activate, buy;
    private View annCard;
    /**
     * Notice banner views: annCard is the tappable container, annText its body and annRefresh the
     * button that fetches again.
     */
    private TextView annText, annRefresh;

    /** 从校验失败被踢过来：没激活前返回键不能只关掉本页。 */
    private boolean locked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        card = findViewById(R.id.et_card);
        status = findViewById(R.id.tv_status);
        activate = findViewById(R.id.btn_activate);
        buy = findViewById(R.id.tv_buy);
        TextView machine = findViewById(R.id.tv_machine);
        TextView unbind = findViewById(R.id.btn_unbind);
        TextView back = findViewById(R.id.btn_back);
        annCard = findViewById(R.id.ann_card);
        annText = findViewById(R.id.tv_announce);
        annRefresh = findViewById(R.id.btn_ann_refresh);

        // The machine code is shown once here; the unbind dialog reads it again when it copies it.
        machine.setText(LicenseManager.getMachineId(this));

        // A non-empty tip extra counts as a blocked arrival even when LicenseManager.isBlocked is
        // false, and it becomes the status text when the license is not recently verified.
        String blockedReason = getIntent() == null ? null : getIntent().getStringExtra("tip");
        // 校验失败 → 必须激活才能离开。
        locked = LicenseManager.isBlocked(this) || (blockedReason != null && !blockedReason.isEmpty());

        // 预填上次输入的内容，没有就用已保存的卡密。
        String prefill = LicenseManager.getLastInput(this);
        // The last typed input takes precedence, and the saved card is used only when that input
        // is empty.
        if (prefill.length() == 0) {
            prefill = LicenseManager.getCard(this);
        }
        if (prefill.length() > 0) {
            card.setText(prefill);
            // Puts the cursor at the end of the prefilled key instead of at its start.
            card.setSelection(prefill.length());
        }

        // 初始状态文案
        if (LicenseManager.isRecentlyVerified(this)) {
            // The branches are checked in order: a recent verification outranks the tip extra,
            // which outranks the stored blocked message, then a saved but unverified card, then no
            // card at all.
            status.setText("已激活 · 到期：" + LicenseManager.formatExpiry(this)
                    + "\n最近在线：" + lastSeen());
        } else if (blockedReason != null && !blockedReason.isEmpty()) {
            status.setText(blockedReason + "\n请输入卡密重新激活。");
        } else if (LicenseManager.isBlocked(this)) {
            status.setText(LicenseManager.getStatusMessage(this) + "\n续费或换卡后点「激活」即可恢复。");
        } else if (LicenseManager.hasCard(this)) {
            status.setText("登录已过期或断网太久，请点「激活」重新校验一次。");
        } else {
            status.setText("还没有激活，粘贴卡密后点「激活」。");
        }

        // 公告：支持刷新
        annRefresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadNotice(); }
        });
        loadNotice();

        activate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doActivate(); }
        });

        unbind.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 换机/刷机：把卡密发给作者，由后台按卡密解绑。
                final String cur = card.getText() == null
                        ? "" : card.getText().toString().trim();
                // Prefers the key in the input box and falls back to the saved card, so the dialog
                // can show a key before the user types one.
                final String c = cur.length() > 0 ? cur : LicenseManager.getCard(ActivateActivity.this);
                new AlertDialog.Builder(ActivateActivity.this)
                        .setTitle("换机 / 解绑")
                        .setMessage("换机或刷机后，把卡密发给作者，后台按卡密解绑即可，不需要机器码。\n\n卡密：\n"
                                + (c.length() == 0 ? "（先在上面的输入框粘贴卡密）" : c))
                        .setPositiveButton("复制卡密", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // With no key it only warns and leaves the clipboard untouched.
                                if (c.length() == 0) {
                                    Toast.makeText(ActivateActivity.this, "还没有卡密", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                ClipboardManager cm =
                                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(ClipData.newPlainText("card", c));
                                Toast.makeText(ActivateActivity.this, "已复制卡密", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNeutralButton("复制机器码", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                ClipboardManager cm =
                                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(ClipData.newPlainText("machine", LicenseManager.getMachineId(ActivateActivity.this)));
                                Toast.makeText(ActivateActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("关闭", null)
                        .show();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { leave(); }
        });

        buy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openBuy(); }
        });

        // 已激活时点文本框，把光标移到末尾。
        findViewById(R.id.et_card).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Acts only when the box has text and the license was recently verified; otherwise
                // the cursor stays where the user tapped.
                if (card.getText().length() > 0 && LicenseManager.isRecentlyVerified(ActivateActivity.this)) {
                    card.setSelection(card.getText().length());
                }
            }
        });
    }

    /**
     * Routed through leave so that a locked screen cannot be dismissed with back unless the
     * license has been recently verified.
     */
    @Override
    public void onBackPressed() {
        leave();
    }

    /** 被锁定且未激活时关闭整个任务栈，否则只关闭本页。 */
    private void leave() {
        // Example: the page opens with a tip and is never activated, so locked is true and the
        // license is not verified, and finishAffinity closes this activity and those below it in
        // the task. After a successful activation isRecentlyVerified is true, and finish closes
        // only this page.
        if (locked && !LicenseManager.isRecentlyVerified(this)) {
            Toast.makeText(this, "请先激活卡密", Toast.LENGTH_SHORT).show();
            finishAffinity();
        } else {
            finish();
        }
    }

    /** 确认后解绑本机。 */
    private void confirmUnbind() {
        new AlertDialog.Builder(this)
                .setTitle("解绑本机")
                .setMessage("解绑后这张卡可以在新设备上激活。后台如果开了「解绑扣时」，会按配置扣掉相应时长。")
                .setPositiveButton("解绑", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        status.setText("正在解绑…");
                        LicenseManager.requestUnbind(ActivateActivity.this, new LicenseManager.ResultCallback() {
                            @Override public void done(boolean ok, String message) {
                                status.setText(message);
                                Toast.makeText(ActivateActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 购买链接：为空时直接打开群链接；否则先弹窗，可打开闲鱼或复制链接。
     */
    private void openBuy() {
        final String url = "https://shop.example/item";
        if (url.length() == 0) {
            // 商品链接留空 → 直接打开群链接，不弹窗
            startBuy();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("购买 / 续费卡密")
                .setMessage("点「打开闲鱼」直接进商品页下单。\n\n"
                        + "如果没跳过去，就点「复制链接」，把链接粘到闲鱼聊天窗口发送，再点那条链接打开。\n\n"
                        + url)
                .setPositiveButton("打开闲鱼", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        startBuy();
                    }
                })
                .setNeutralButton("复制链接", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        ClipboardManager cm =
                                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText("商品链接", url));
                            Toast.makeText(ActivateActivity.this, "已复制商品链接", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startBuy() {
        final String url = "https://shop.example/item".length() == 0
                ? "https://group.example/join"
                : "https://shop.example/item";
        // A failure to launch a viewer, such as no app handling the intent, is caught and reported
        // with a toast instead of crashing the page.
        try {
            // 交给系统打开链接。
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } catch (Throwable t) {
            Toast.makeText(this, "打不开链接，请到官方群购买", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadNotice() {
        final SharedPreferences sp = getSharedPreferences("mc_settings", MODE_PRIVATE);
        // Read before the fetch, so the callback falls back to the notice saved by the previous
        // successful load.
        final String cached = sp.getString("last_notice", "");
        annText.setText("正在拉取公告…");
        annText.setTextColor(0xFF7C8194);
        annCard.setVisibility(View.VISIBLE);
        // Refresh stays hidden while a fetch is running and comes back in the callback, so taps
        // cannot start overlapping fetches.
        annRefresh.setVisibility(View.GONE);
        LicenseManager.fetchText(new LicenseManager.MessageCallback() {
            @Override public void done(String text) {
                if (isFinishing() || isDestroyed()) {
                    return;  // 页面已关闭，别碰 View
                }
                annRefresh.setVisibility(View.VISIBLE);
                // A null or whitespace-only text is treated as a failed fetch.
                String t = text == null ? "" : text.trim();
                if (t.length() > 0) {
                    render(t, false);
                    // Only a non-empty fresh notice overwrites the cache, so an empty reply never
                    // erases the last good one.
                    sp.edit().putString("last_notice", t).apply();
                } else if (cached != null && cached.trim().length() > 0) {
                    // The cached notice is shown with an offline marker; with no cache the grey
                    // failure hint is shown instead.
                    render(cached.trim(), true);
                } else {
                    annText.setText("公告拉取失败，点右上角「刷新」重试");
                    annText.setTextColor(0xFF7C8194);
                }
            }
        });
    }

    /**
     * Switches the banner to dark text and attaches the full-view click. The listener keeps t
     * without the offline suffix, so the full view shows only the notice text.
     */
    private void render(String t, boolean stale) {
        annText.setTextColor(0xFF1B1C27);
        annText.setText(stale ? t + "\n（离线缓存）" : t);
        // 点整个公告条 → 完整显示公告。
        annCard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                NoticeViewer.showNotice(ActivateActivity.this, t, true);
            }
        });
    }

    private void doActivate() {
        // Whitespace around a pasted key is trimmed, and a blank box is rejected before
        // LicenseManager.activate is called.
        final String c = card.getText() == null ? "" : card.getText().toString().trim();
        if (c.length() == 0) {
            Toast.makeText(this, "先粘贴卡密", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until the callback, so repeated taps cannot start parallel
        // activations; the callback restores it for both outcomes.
        activate.setEnabled(false);
        activate.setText("验证中…");
        status.setText("正在连接微验…");
        LicenseManager.activate(this, c, new LicenseManager.ResultCallback() {
            @Override public void done(boolean ok, String message) {
                activate.setEnabled(true);
                activate.setText("激活");
                status.setText(message);
                // On success the page closes 600 ms later through the decor view's handler, which
                // keeps the result visible briefly. On failure the page stays open with the
                // message in status.
                if (ok) {
                    Toast.makeText(ActivateActivity.this, message, Toast.LENGTH_SHORT).show();
                    // 停一下让用户看到结果再关闭。
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override public void run() { finish(); }
                    }, 600);
                }
            }
        });
    }

    /**
     * Formats the last_ok time from the license preferences as month-day hour:minute in the
     * default locale and time zone; a missing or zero value gives the unknown label.
     */
    private String lastSeen() {
        long t = getSharedPreferences("license", MODE_PRIVATE).getLong("last_ok", 0);
        if (t <= 0) return "未知";
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(t));
    }
}
