/*
 * Lists the device's launchable apps, lets the user filter them, and turns a tap into one of two
 * actions chosen by the "user" extra. With a positive space number it installs the chosen app into
 * that existing space; otherwise it creates one or more new clone spaces for it. App loading runs
 * on a worker thread and is posted back through the main handler into `all`. `filter` then
 * rebuilds `shown`, which the adapter and the click listener both index. Each space's results go
 * into the "clones" preferences as per-space keys (pkg_, name_, pinned_ plus the space number),
 * and a rolling run log is kept under run_log. Create mode runs in this order: name/count dialog,
 * module version check, confirmation, then a system-side batch request that reports progress by
 * broadcast.
 */
package io.github.lanvirex.multiclone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPickerActivity extends Activity {

    /**
     * One picker row; icon stays null when loading it threw, and the adapter then shows the
     * platform default icon.
     */
    static final class AppEntry {
        String label;
        String packageName;
        Drawable icon;
    }

    /**
     * Main-looper handler used to hand the loader thread's results back to the UI thread and to
     * drive the CloneRun elapsed-time ticker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every loaded app, sorted by label; replaced only on the main thread so it never changes
     * under the adapter.
     */
    private final List<AppEntry> all = new ArrayList<>();
    /**
     * Filtered subset of all in the same order; the adapter and click listener both index into it,
     * so it must only change together with notifyDataSetChanged.
     */
    private final List<AppEntry> shown = new ArrayList<>();
    private AppListAdapter adapter;
    private EditText search;
    private TextView empty;
    /**
     * Store named "clones": per-space keys pkg_<id>, name_<id>, pinned_<id>, plus the shared
     * run_log text.
     */
    private SharedPreferences prefs;
    /** >0 表示“给已有空间装应用”模式；-1 表示“新建空间”模式。 */
    private int installUser = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        prefs = getSharedPreferences("clones", MODE_PRIVATE);

        // A missing extra yields -1; any value up to 0 also falls into create mode because the
        // test is strictly greater than zero.
        installUser = getIntent().getIntExtra(AppConstants.EXTRA_USER, -1);
        if (installUser > 0) {
            ((TextView) findViewById(R.id.picker_title)).setText("装进空间 #" + installUser);
            ((TextView) findViewById(R.id.picker_hint)).setText("选一个应用装进这个分身，它在这里是独立的一份数据");
        } else {
            ((TextView) findViewById(R.id.picker_hint)).setText("选应用后设数量：优先塞进已有分区的空位，装满了自动开新分区");
        }
        search = findViewById(R.id.search);
        empty = findViewById(R.id.empty);
        ListView list = findViewById(R.id.list);
        adapter = new AppListAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> {
            // Bounds check guards against a click landing on a position that a refilter has just
            // removed.
            if (pos >= 0 && pos < shown.size()) {
                if (installUser > 0) {
                    confirmInstall(shown.get(pos));
                } else {
                    showCreateDialog(shown.get(pos));
                }
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit refilters the full list from scratch, so deleting characters widens the
            // results again.
            @Override public void afterTextChanged(Editable s) { filter(s.toString()); }
        });
        // Called last because the posted result calls filter, which needs search, empty and
        // adapter already bound.
        loadApps();
    }

    private void loadApps() {
        // Placeholder shown until the worker posts its results.
        empty.setText("正在读取应用列表…");
        empty.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override public void run() {
                final List<AppEntry> tmp = new ArrayList<>();
                // Any failure part-way through leaves tmp with whatever was gathered so far,
                // possibly unsorted, and that partial list is still posted.
                try {
                    PackageManager pm = getPackageManager();
                    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                    // One ResolveInfo comes back per launcher activity, so a package with several
                    // launcher activities appears several times here.
                    List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
                    Set<String> seen = new HashSet<>();
                    for (ResolveInfo info : infos) {
                        if (info.activityInfo == null) continue;
                        String pkg = info.activityInfo.packageName;
                        // seen.add returns false for a package already taken, so only its first
                        // launcher activity becomes a row; the fixed package name is excluded
                        // outright.
                        if (AppConstants.PACKAGE_NAME.equals(pkg) || !seen.add(pkg)) continue;
                        AppEntry entry = new AppEntry();
                        entry.packageName = pkg;
                        entry.label = String.valueOf(info.loadLabel(pm));
                        // An icon failure affects only this entry, which keeps its label with a
                        // null icon.
                        try { entry.icon = info.loadIcon(pm); } catch (Throwable ignored) {}
                        tmp.add(entry);
                    }
                    // Collator for the Chinese locale, so labels sort by that locale's collation
                    // rules rather than by raw character codes.
                    final Collator collator = Collator.getInstance(Locale.CHINA);
                    Collections.sort(tmp, (a, b) -> collator.compare(a.label, b.label));
                } catch (Throwable ignored) {
                }
                // Swapping on the main thread keeps all/shown/adapter changes single-threaded; the
                // current query is reapplied so text typed during loading still takes effect.
                main.post(new Runnable() { @Override public void run() {
                    all.clear();
                    all.addAll(tmp);
                    filter(search.getText().toString());
                }});
            }
        }, "app-picker").start();
    }

    private void filter(String query) {
        // Null counts as an empty query and matches everything. Example: " WeChat " becomes
        // "wechat". Package names are compared without lower-casing, so only their lower-case
        // parts can match.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (AppEntry entry : all) {
            if (q.isEmpty() || entry.label.toLowerCase(Locale.ROOT).contains(q) || entry.packageName.contains(q)) {
                shown.add(entry);
            }
        }
        adapter.notifyDataSetChanged();
        // Three outcomes: matches found hide the message; apps loaded but none matched; no apps at
        // all, which also covers a failed load.
        if (shown.isEmpty() && !all.isEmpty()) {
            empty.setText("没有匹配的应用");
            empty.setVisibility(View.VISIBLE);
        } else if (!all.isEmpty()) {
            empty.setVisibility(View.GONE);
        } else {
            empty.setText("没有读取到可启动的应用");
            empty.setVisibility(View.VISIBLE);
        }
    }

    private void showCreateDialog(final AppEntry app) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_clone, null);
        final EditText nameEdit = view.findViewById(R.id.dlg_name);
        final EditText countEdit = view.findViewById(R.id.dlg_count);
        final CheckBox numbering = view.findViewById(R.id.dlg_numbering);
        // The default name is preselected on focus, so typing replaces it instead of appending.
        nameEdit.setText(app.label + " 分身");
        nameEdit.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle("创建「" + app.label + "」分身")
                .setView(view)
                .setPositiveButton("创建", (d, w) -> {
                    String base = nameEdit.getText().toString().trim();
                    // A blank name falls back to the same default as the prefill.
                    if (base.isEmpty()) {
                        base = app.label + " 分身";
                    }
                    // Empty or non-numeric input keeps 1, then the count is clamped to 1..20.
                    // Examples: "0" becomes 1, "50" becomes 20, "abc" becomes 1.
                    int count = 1;
                    try {
                        count = Integer.parseInt(countEdit.getText().toString().trim());
                    } catch (Throwable ignored) {
                    }
                    if (count < 1) {
                        count = 1;
                    }
                    if (count > 20) {
                        count = 20;
                    }
                    toast("将创建 " + count + " 个" + (numbering.isChecked() ? "（自动编号）" : "（同名）")
                            + "，建好就装应用");
                    create(app, base, count, numbering.isChecked());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void create(final AppEntry app, final String base, final int count, final boolean numbering) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("正在检查系统模块…");
        progress.setCancelable(false);
        progress.show();
        // A "list" query with no space number serves as the readiness check; nothing is created
        // until it answers.
        ModuleBridge.query(this, AppConstants.OP_LIST, null, null, -1, (result, error) -> {
            // If the activity is closing, the callback stops before touching any dialog.
            if (isFinishing()) {
                return;
            }
            progress.dismiss();
            // A null result means no reply; detailOf then falls back to the callback's error
            // string.
            if (result == null) {
                showError("模块不可用", detailOf(result, error));
                return;
            }
            String ver = result.optString("ver", "?");
            // The version reported by the system side must equal the fixed string exactly; any
            // other value, including the "?" default, stops creation and asks for a reboot.
            if (!AppConstants.SUPPORTED_VERSION.equals(ver)) {
                showError("请先重启手机",
                        "系统侧还是 v" + ver + "，当前 APK 是 v" + AppConstants.SUPPORTED_VERSION + "。\n"
                                + "覆盖安装不会热更新模块，重启后才会加载新代码。");
                return;
            }
            AlertDialog.Builder confirm = new AlertDialog.Builder(AppPickerActivity.this)
                    .setTitle("确认创建");
            // Example: base "A", count 3, numbering on gives "A1 … A3"; with numbering off every
            // space is named "A".
            String names = count == 1
                    ? "将创建 1 个「" + base + "」分身"
                    : "将创建 " + count + " 个「" + base + "」分身\n名字："
                            + (numbering ? (base + "1 … " + base + count) : ("全部叫「" + base + "」"));
            confirm.setMessage(names + "\n\n会逐个建好空间并当场把「" + app.label + "」装进去，"
                    + "装完桌面就会出图标，不用再点一次。");
            confirm.setPositiveButton("开始", (d2, w2) -> startCreate(app, base, count, numbering))
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * Joins the result's error and detail fields, with a blank line after error. When both are
     * empty or result is null, it uses the callback error, or a fixed "unknown" text if that is
     * null too.
     */
    private static String detailOf(JSONObject result, String error) {
        StringBuilder sb = new StringBuilder();
        if (result != null) {
            String err = result.optString("error", "");
            if (err.length() > 0) {
                sb.append(err).append("\n\n");
            }
            String detail = result.optString("detail", "");
            if (detail.length() > 0) {
                sb.append(detail);
            }
        }
        if (sb.length() == 0) {
            sb.append(error == null ? "未知错误" : error);
        }
        return sb.toString();
    }

    /** 进度对话框：进度条 + 逐步文字 + 已用时间；批量创建在系统侧进行，这里只显示进度。 */
    private void startCreate(final AppEntry app, final String base, final int count, final boolean numbering) {
        // Builds a non-cancelable progress dialog, starts a one-second elapsed-time ticker, and
        // listens for progress broadcasts. The batch callback then tears all three down and shows
        // the outcome.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view).setCancelable(false).create();
        dialog.show();

        final ProgressBar bar = view.findViewById(R.id.prog_bar);
        final TextView percent = view.findViewById(R.id.prog_percent);
        final TextView stage = view.findViewById(R.id.prog_stage);
        final TextView detail = view.findViewById(R.id.prog_detail);
        final TextView time = view.findViewById(R.id.prog_time);
        final TextView cancel = view.findViewById(R.id.prog_cancel);
        ((TextView) view.findViewById(R.id.prog_title))
                .setText((count == 1 ? "创建「" : "创建 " + count + " 个「") + base + "」");
        // Cancelling is disabled because the batch runs system-side and finishes regardless of
        // this screen.
        cancel.setText("创建在系统侧进行，退出本页也不影响结果");
        cancel.setEnabled(false);

        // Max is kept at least 1; broadcasts later replace it with the reported total.
        bar.setMax(Math.max(1, count));
        bar.setProgress(0);
        percent.setText("0%");
        stage.setText("准备中…");
        detail.setText("第一个大约几百毫秒");

        final long start = System.currentTimeMillis();
        final Handler ticker = new Handler(Looper.getMainLooper());
        // Reschedules itself every second until the batch callback removes it.
        Runnable ticks = new Runnable() {
            @Override public void run() {
                long sec = (System.currentTimeMillis() - start) / 1000;
                time.setText("已用 " + sec + " 秒");
                ticker.postDelayed(this, 1000);
            }
        };
        ticker.post(ticks);

        // 进度由系统侧广播更新；收到结果后解绑
        final BroadcastReceiver progress = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int done = intent.getIntExtra("done", 0);
                // A broadcast without "total" falls back to the requested count.
                int total = intent.getIntExtra("total", count);
                String last = intent.getStringExtra("name");
                bar.setMax(Math.max(1, total));
                // Progress is clamped to total. Example: done 2 of total 3 gives 2*100/3 = 66%,
                // and a done count above total shows at most 100%.
                bar.setProgress(Math.min(done, total));
                percent.setText(Math.min(100, done * 100 / Math.max(1, total)) + "%");
                stage.setText("第 " + done + "/" + total + " 个已建好");
                detail.setText("刚完成：" + (last == null ? "" : last));
            }
        };
        try {
            IntentFilter filter = new IntentFilter(AppConstants.ACTION_PROGRESS);
            // From API 33 the export flag is passed explicitly. In both branches the permission
            // argument admits only senders holding that permission; if registration throws, the
            // dialog shows only the ticking time.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(progress, filter, AppConstants.PERMISSION_CONTROL, null,
                        Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(progress, filter, AppConstants.PERMISSION_CONTROL, null);
            }
        } catch (Throwable ignored) {
        }

        log("＝ 批量创建 " + count + " 个：" + base + "（系统侧执行）");
        // Batch request with space number -1; the system side creates count spaces and installs
        // the package.
        ModuleBridge.requestBatch(this, AppConstants.OP_BATCH, app.packageName, base, -1,
                count, numbering, (result, error) -> {
            // Teardown happens before the isDestroyed check, so the receiver and ticker are
            // released even if the activity is already gone.
            try {
                unregisterReceiver(progress);
            } catch (Throwable ignored) {
            }
            ticker.removeCallbacks(ticks);
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
            if (isDestroyed()) {
                return;
            }
            // Any error key marks the whole batch as failed, even if the result also lists created
            // spaces.
            if (result == null || result.has("error")) {
                log("× 批量失败：" + oneLine(detailOf(result, error)));
                showError("创建失败", detailOf(result, error));
                return;
            }
            JSONArray users = result.optJSONArray("users");
            JSONArray errors = result.optJSONArray("errors");
            // Missing arrays count as zero successes or failures.
            int good = users == null ? 0 : users.length();
            int bad = errors == null ? 0 : errors.length();
            StringBuilder sb = new StringBuilder();
            sb.append("成功 ").append(good).append(" 个，失败 ").append(bad).append(" 个。\n\n");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject item = users.optJSONObject(i);
                if (item != null) {
                    int uid = item.optInt("user", -1);
                    // A space without its own name takes the base name.
                    String name = item.optString("name", base);
                    // Only spaces with a positive number are recorded: package, name, and pinned
                    // reset to false.
                    if (uid > 0) {
                        prefs.edit()
                                .putString("pkg_" + uid, app.packageName)
                                .putString("name_" + uid, name)
                                .putBoolean("pinned_" + uid, false)
                                .apply();
                        sb.append("· #").append(uid).append("  ").append(name).append('\n');
                        log("√ #" + uid + " " + name);
                    }
                }
            }
            for (int i = 0; errors != null && i < errors.length(); i++) {
                // Each error text is trimmed and capped at 3000 characters by wrap.
                sb.append("· 失败：").append(wrap(errors.optString(i, ""))).append('\n');
            }
            sb.append("\n返回列表后会自动补桌面图标（系统弹「添加」请确认）。\n")
                    .append("第一次点开某个分身时会自动装应用，慢几秒。");
            // RESULT_OK is set even when some spaces failed, as long as the result had no
            // top-level error.
            setResult(RESULT_OK);
            log("＝ 完成：成功 " + good + "，失败 " + bad);
            showResult("创建完成", sb.toString());
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Null becomes empty; text is trimmed and, past 3000 characters, cut with an ellipsis.
     * Example: 3500 characters become 3000 plus "…".
     */
    private static String wrap(String text) {
        if (text == null) {
            return "";
        }
        String in = text.trim();
        return in.length() > 3000 ? in.substring(0, 3000) + "…" : in;
    }

    /** 写 logcat，并把带时间的一行加到已存运行日志的最前面。 */
    private void log(String line) {
        try {
            Log.i("MultiClone", line);
            String old = prefs.getString("run_log", "");
            String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US)
                    .format(new Date());
            StringBuilder sb = new StringBuilder();
            sb.append(stamp).append("  ").append(line).append('\n').append(old);
            String keep = sb.length() > 4000 ? sb.substring(0, 4000) : sb.toString();
            prefs.edit().putString("run_log", keep).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Newlines become spaces, then text over 160 characters is cut with an ellipsis, keeping log
     * entries single-line. Example: a 200-character message keeps 160 characters plus "…".
     */
    private static String oneLine(String text) {
        if (text == null) {
            return "";
        }
        String s = text.replace('\n', ' ').trim();
        return s.length() > 160 ? s.substring(0, 160) + "…" : s;
    }

    private void showError(String title, String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextSize(11f);
        tv.setTextIsSelectable(true);
        // 16 density-independent pixels converted to pixels; at density 2.75 that is 44.
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        tv.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new AlertDialog.Builder(this).setTitle(title).setView(sv)
                .setPositiveButton("复制", (d, w) -> {
                    ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clip != null) {
                        // Copies exactly the message passed in, since this dialog never appends
                        // logs.
                        clip.setPrimaryClip(ClipData.newPlainText("MultiClone", message));
                        toast("已复制到剪贴板");
                    }
                })
                .setNegativeButton("关闭", null).show();
    }

    private void showResult(String title, String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextSize(12f);
        tv.setTextIsSelectable(true);
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        tv.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        // A one-element array lets the log-appending thread change what Copy copies, because the
        // lambda cannot reassign a local.
        final String[] shared = new String[]{message};
        new AlertDialog.Builder(this).setTitle(title).setView(sv)
                .setPositiveButton("关闭", (d, w) -> finish())
                .setNeutralButton("复制", (d, w) -> {
                    ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clip != null) {
                        clip.setPrimaryClip(ClipData.newPlainText("MultiClone", shared[0]));
                        toast("已复制");
                    }
                })
                .show();
        // 有失败时附上系统日志里与建用户空间相关的行
        if (message.contains("失败")) {
            // Log filtering runs off the UI thread; when it returns text, only its last 7000
            // characters are kept. Example: a 9000-character log drops its first 2000.
            new Thread(() -> {
                String logcat = Logcat.filterLogs(
                        "Cannot add more profiles", "createProfileForUser", "UserManagerService");
                if (logcat.isEmpty()) {
                    return;
                }
                final String full = message + "\n\n—— 系统日志 ——\n"
                        + (logcat.length() > 7000 ? logcat.substring(logcat.length() - 7000) : logcat);
                // The text view and the copy source are updated together on the UI thread, so Copy
                // always matches what is shown.
                runOnUiThread(() -> {
                    tv.setText(full);
                    shared[0] = full;
                });
            }).start();
        }
    }

    private void confirmInstall(final AppEntry app) {
        new AlertDialog.Builder(this)
                .setTitle("装进这个空间")
                .setMessage("把「" + app.label + "」装进 #" + installUser
                        + "，它在这个空间里是独立的一份数据。")
                .setPositiveButton("装进去", (d, w) -> doInstall(app))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 给已有空间装一个应用。 */
    private void doInstall(final AppEntry app) {
        // Installs the chosen package into installUser; success records it and closes the picker,
        // and failure keeps the picker open with an error dialog.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("正在把「" + app.label + "」装进空间…");
        progress.setCancelable(false);
        progress.show();
        ModuleBridge.request(this, AppConstants.OP_INSTALL, app.packageName, null,
                installUser, (result, error) -> {
            // If the activity is closing, the callback stops before touching the progress dialog
            // or preferences.
            if (isFinishing()) {
                return;
            }
            progress.dismiss();
            if (result != null && !result.has("error")) {
                // An existing space name is kept; the label-based default is used only when none
                // is stored. The package entry is always overwritten.
                String storedName = prefs.getString("name_" + installUser, null);
                if (storedName == null || storedName.length() == 0) {
                    storedName = app.label + " 分身";
                }
                prefs.edit()
                        .putString("pkg_" + installUser, app.packageName)
                        .putString("name_" + installUser, storedName)
                        .apply();
                // Only spaces marked pinned get their shortcut refreshed with the new package and
                // name.
                if (prefs.getBoolean("pinned_" + installUser, false)) {
                    ShortcutHelper.updateShortcut(AppPickerActivity.this, installUser,
                            app.packageName, storedName);
                }
                toast("已装进这个空间，桌面图标一般几秒内自动出现");
                setResult(RESULT_OK);
                finish();
            } else {
                showError("安装失败", detailOf(result, error));
            }
        });
    }

    /**
     * Creates spaces one at a time, each callback starting the next. The chain runs begin,
     * createNext(0), a "create" request, then success or addFailure, then createNext(i + 1), and
     * on to finishRun and a delayed showSummary. The done flag makes late callbacks and a second
     * finish do nothing.
     */
    private final class CloneRun {
        private final AppEntry app;
        private final String baseName;
        private final int total;
        private final boolean numbered;
        private final AlertDialog dialog;
        private final ProgressBar bar;
        private final TextView percent;
        private final TextView stage;
        private final TextView detail;
        private final TextView timeLabel;
        private final TextView cancelBtn;
        /**
         * Start time is taken when the run is constructed, so elapsed time includes any wait
         * before begin.
         */
        private final long start = System.currentTimeMillis();
        private int success;
        private int fail;
        private final StringBuilder okList = new StringBuilder();
        private final List<String> failList = new ArrayList<>();
        /**
         * Checked only between items, so the request already in flight always completes first.
         */
        private boolean cancelled;
        private boolean done;
        /**
         * Stops itself once done is set, even without its pending post being removed.
         */
        private final Runnable ticks = new Runnable() { @Override public void run() {
            if (done) return;
            long sec = (System.currentTimeMillis() - start) / 1000;
            timeLabel.setText("已用 " + sec + " 秒");
            main.postDelayed(this, 1000);
        }};

        CloneRun(AppEntry app, String baseName, int total, boolean numbered, View view, AlertDialog dialog) {
            this.app = app;
            this.baseName = baseName;
            this.total = total;
            this.numbered = numbered;
            this.dialog = dialog;
            this.bar = view.findViewById(R.id.prog_bar);
            this.percent = view.findViewById(R.id.prog_percent);
            this.stage = view.findViewById(R.id.prog_stage);
            this.detail = view.findViewById(R.id.prog_detail);
            this.timeLabel = view.findViewById(R.id.prog_time);
            this.cancelBtn = view.findViewById(R.id.prog_cancel);
            ((TextView) view.findViewById(R.id.prog_title))
                    .setText((total == 1 ? "创建「" : "创建 " + total + " 个「") + baseName + "」");
            // Stopping only sets a flag; the next createNext sees it and finishes early.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    cancelled = true;
                    cancelBtn.setEnabled(false);
                    cancelBtn.setText("正在停止…（等当前这一步完成）");
                }
            });
        }

        void begin() {
            log("＝ 开始创建 " + total + " 个：" + baseName + "（只建空间）");
            main.post(ticks);
            createNext(0);
        }

        private void createNext(final int i) {
            if (done) {
                return;
            }
            // A cancel request, or having passed the last index, ends the run; with total 0 it
            // finishes right away.
            if (cancelled || i >= total) {
                finishRun();
                return;
            }
            // Numbering starts at 1: base "A" at index 0 gives "A1".
            final String name = numbered
                    ? (baseName + (i + 1)) : baseName;
            showProgress(i, 0, "第 " + (i + 1) + "/" + total + " 个 · 建空间",
                    "「" + name + "」正在申请独立空间…（应用留到首次打开时安装）");
            // 只建空间，应用留到首次打开该分身时再装
            ModuleBridge.request(AppPickerActivity.this, AppConstants.OP_CREATE,
                    app.packageName, name, -1, (result, error) -> {
                if (done) {
                    return;
                }
                // A failed item is recorded and the loop moves on, so one failure does not stop
                // the remaining spaces.
                if (result == null || result.has("error")) {
                    addFailure("「" + name + "」建空间失败：" + oneLine(detailOf(result, error)));
                    createNext(i + 1);
                    return;
                }
                int uid = result.optInt("user", -1);
                // A reply without a positive space number counts as a failure.
                if (uid <= 0) {
                    addFailure("「" + name + "」建空间失败：没有拿到空间号");
                    createNext(i + 1);
                    return;
                }
                // Unlike the batch path, which stores pinned as false, the pinned key is removed
                // here.
                prefs.edit()
                        .putString("pkg_" + uid, app.packageName)
                        .putString("name_" + uid, name)
                        .remove("pinned_" + uid)
                        .apply();
                log("√ #" + uid + " 空间已建好：" + name);
                onCloneCreated(i, uid, name);
            });
        }

        private void onCloneCreated(int i, int uid, String name) {
            success++;
            okList.append("· #").append(uid).append("  ").append(name)
                    .append("  已建好（首次点开自动装应用）\n");
            log("√ #" + uid + " 空间已建好：" + name);
            createNext(i + 1);
        }

        private void showProgress(int i, int uid, String stageText, String info) {
            // The percentage uses finished items and is capped at 99 until finishRun sets 100.
            // Example: total 3, i 2 gives 66%.
            int pct = Math.min(99, i * 100 / Math.max(1, total));
            bar.setProgress(pct);
            percent.setText(pct + "%");
            stage.setText(stageText);
            detail.setText(info);
            long sec = (System.currentTimeMillis() - start) / 1000;
            timeLabel.setText("已用 " + sec + " 秒");
        }

        /**
         * Failures count, keep their message for the summary, and go into the run log.
         */
        private void addFailure(String message) {
            fail++;
            failList.add(message);
            log("× " + message);
        }

        private void finishRun() {
            // The guard makes finishing happen once even if a cancel and the last callback both
            // reach it.
            if (done) {
                return;
            }
            done = true;
            main.removeCallbacks(ticks);
            bar.setProgress(100);
            percent.setText("100%");
            stage.setText(cancelled ? "已中止" : "全部完成");
            detail.setText("成功 " + success + " 个，失败 " + fail + " 个");
            long sec = (System.currentTimeMillis() - start) / 1000;
            timeLabel.setText("总用时 " + sec + " 秒");
            // The 400 ms delay keeps the final figures visible briefly before the dialog gives way
            // to the summary.
            main.postDelayed(new Runnable() { @Override public void run() {
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
                showSummary();
            }}, 400);
        }

        private void showSummary() {
            // No summary dialog is shown on a closing activity, which would have no window to
            // attach it to.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            // Successes are listed first, then each stored failure line, then a fixed note about
            // deferred installs.
            sb.append("成功 ").append(success).append(" 个，失败 ").append(fail).append(" 个。\n\n");
            if (okList.length() > 0) {
                sb.append(okList).append('\n');
            }
            for (String line : failList) {
                sb.append("· ").append(line).append('\n');
            }
            sb.append('\n')
              .append("应用没有在这一步装：这次只建空间，几秒就能建完。\n")
              .append("桌面图标会在回到列表后自动补钉（系统弹「添加」请确认）；\n")
              .append("第一次点开某个分身时，会自动把应用装进那个空间，慢几秒，之后就正常了。");
            setResult(RESULT_OK);
            showResult("创建完成", sb.toString());
        }
    }

    /**
     * Reads shown directly, so every change to shown must be followed by notifyDataSetChanged.
     */
    private final class AppListAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(AppPickerActivity.this);

        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        /**
         * The id is the package name's hash, so two packages can share an id.
         */
        @Override public long getItemId(int position) { return shown.get(position).packageName.hashCode(); }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused, and every view field is reset below so no value carries
            // over from a previous app.
            if (row == null) {
                row = inflater.inflate(R.layout.item_clone, parent, false);
            }
            AppEntry entry = shown.get(position);
            ImageView icon = row.findViewById(R.id.icon);
            TextView title = row.findViewById(R.id.title);
            TextView sub = row.findViewById(R.id.subtitle);
            // The explicit default icon overwrites a recycled row's old icon when this entry has
            // none.
            if (entry.icon != null) {
                icon.setImageDrawable(entry.icon);
            } else {
                icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            title.setText(entry.label);
            sub.setText(entry.packageName);
            return row;
        }
    }
}
