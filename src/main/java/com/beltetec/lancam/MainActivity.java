/*
 * Runs the LanCam home screen: it builds the whole view tree in code, starts and stops the local
 * camera through CamService, and lists nearby LanCam devices reported by CamDiscovery so the user
 * can open one in ViewerActivity after entering its access password. CamEngine and CamDiscovery
 * call back through the Listener interfaces, possibly off the main thread, and every view change
 * is posted to the main Handler. The static palette colours are rewritten by applyTheme before
 * build reads them. Free users are gated by ProManager and the daily allowance in Prefs. Remote
 * config is fetched on background threads for the notice banner and purchase link.
 */
package com.beltetec.lancam;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * LanCam 主界面：控制本机摄像头。
 * 深色科技风 HUD 风格 · 单/前后双摄切换 · LAN IP 网页 URL · 发现附近设备去观看。
 */
public final class MainActivity extends Activity
        implements CamEngine.Listener, CamDiscovery.Listener {

    /**
     * Bound to the main looper; engine, discovery, redeem and network callbacks post through it so
     * that views are only touched on the UI thread, and it also schedules delayed status
     * refreshes.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // ---------- 视图 ----------
    private ImageView preview;
    /**
     * These view fields stay null until build() runs, which is why refreshCamera and refreshPro
     * null-check them before use.
     */
    private TextView cameraState, cameraDetail, urlView, passwordView, freeNote, proBadge, noticeView;
    private Button startBtn;
    private LinearLayout viewerBox;

    /**
     * Camera selection that the mode chips change and that startCamera passes to CamService.start;
     * DUAL can only be chosen when ProManager reports Pro.
     */
    private CamEngine.Mode mode = CamEngine.Mode.BACK;
    /**
     * Starts true to match the initial "声音：开" label on the mic button; toggleMic flips both
     * together.
     */
    private boolean mic = true;
    /**
     * Wall-clock time of the last frame that was decoded for the preview; onFrame uses it to
     * throttle decoding.
     */
    private long lastPreviewAt;
    /**
     * The viewer count last appended to the detail line; -1 until one is read while streaming.
     */
    private int lastViewers = -1;
    /**
     * Empty until loadNotice fills it; while empty, tapping the notice banner does nothing.
     */
    private String noticeUrl = "";

    private CamDiscovery discovery;
    /**
     * Set when starting the camera has to wait for a permission prompt, so that
     * onRequestPermissionsResult knows it should carry out the start itself.
     */
    private boolean pendingStart;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Must run before build(), because build reads the static colour fields that applyTheme
        // overwrites from the selected palette.
        applyTheme();
        build();
        // Called here and again in onResume, so the trial is checked both when the activity is
        // first created and each time it returns to the foreground.
        ProManager.get(this).ensureTrial();
        discovery = new CamDiscovery(this);
        // Gives discovery this install's device code as its own id, the same code shown in
        // Settings and the Pro dialog.
        discovery.setSelfId(ProManager.get(this).deviceCode());
        discovery.setListener(this);
        // Starts a background fetch of the notice; the banner stays hidden unless that fetch
        // returns a non-empty notice.
        loadNotice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches this activity as the engine listener on every resume, because onPause clears
        // it.
        CamEngine.get(this).setListener(this);
        discovery.start();             // 扫附近摄像头
        // Repeats the trial check from onCreate, so it also runs when the user comes back to the
        // screen.
        ProManager.get(this).ensureTrial();
        refreshCamera();
        refreshPro();
    }

    @Override
    protected void onPause() { super.onPause(); CamEngine.get(this).setListener(null); }

    @Override
    protected void onDestroy() { if (discovery != null) discovery.stop(); super.onDestroy(); }

    // ---------- 主题 ----------

    private void applyTheme() {
        // Palette slots are read by position: 0 background, 1 card, 2 inner card, 3 border, 4
        // text, 5 muted text, 6 cyan accent, 7 gold accent.
        int[] p = ThemeManager.palette(this);
        BG = p[0]; CARD = p[1]; CARD2 = p[2]; LINE = p[3];
        TEXT = p[4]; MUTED = p[5]; CYAN = p[6]; GOLD = p[7];

        // 状态栏/导航栏随背景深浅自动切换文字图标色
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Wrapped in a try so that a failure in the insets call cannot stop onCreate; on versions
        // before API 30 the bar icon colour is left unchanged.
        try {
            boolean isLight = ThemeManager.isLight(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = getWindow().getInsetsController();
                // The second argument masks both light-bar flags, so a light theme sets both and a
                // dark theme clears both, giving dark icons on light bars and light icons on dark
                // bars.
                if (c != null) c.setSystemBarsAppearance(
                        isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } catch (Exception ignored) {}
    }

    // ---------- 构建主界面 ----------

    private void build() {
        // Builds the entire screen in code. The order of addView calls is the visual order from
        // top to bottom, and fields such as preview, startBtn and viewerBox are captured here for
        // the refresh methods to use later.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        sv.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The base padding is kept in finals so that the insets listener below can rebuild the
        // padding from these values instead of adding insets onto padding it already changed.
        final int pl = dp(18), pt = dp(16), pr = dp(18), pb = dp(34);
        root.setPadding(pl, pt, pr, pb);
        // The column fills the width and grows with its content so the ScrollView can scroll it.
        sv.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // ===== 头部：品牌 + PRO + 设置 =====
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.BOTTOM);
        brand.addView(text("LanCam", 26, TEXT, true));
        // Shows "FREE" until refreshPro runs in onResume; tapping it always opens the Pro dialog.
        proBadge = text("FREE", 8.5f, CYAN, true);
        proBadge.setGravity(Gravity.CENTER);
        proBadge.setBackground(round(CARD2, LINE, 7));
        proBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
        proBadge.setOnClickListener(v -> showProDialog());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        blp.leftMargin = dp(7); blp.bottomMargin = dp(3);
        brand.addView(proBadge, blp);
        header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView settingsBtn = new ImageView(this);
        settingsBtn.setImageResource(R.drawable.ic_settings_gear);
        settingsBtn.setColorFilter(TEXT);
        settingsBtn.setContentDescription("设置");
        settingsBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
        settingsBtn.setBackground(round(CARD2, LINE, 9));
        settingsBtn.setOnClickListener(v -> showSettings());
        header.addView(settingsBtn, new LinearLayout.LayoutParams(dp(38), dp(38)));
        root.addView(header);

        TextView sub = text("手机变网络摄像头 · 局域网观看 · 网页也能看", 10.5f, MUTED, false);
        sub.setPadding(0, dp(6), 0, dp(9));
        root.addView(sub);

        boolean isLight = ThemeManager.isLight(this);
        // blend mixes the accent into the background, 20% on dark themes. For a red channel of 6
        // blended with 99 at 0.20: 6×0.8 + 99×0.2 = 24.6, which rounds to 25.
        int noticeBg = blend(BG, CYAN, isLight ? 0.14f : 0.20f);
        int noticeFg = isLight ? blend(TEXT, CYAN, 0.72f) : CYAN;
        noticeView = text("", 11, noticeFg, false);
        noticeView.setPadding(dp(11), dp(8), dp(11), dp(8));
        noticeView.setBackground(round(noticeBg, CYAN, 9));
        // Hidden by default; loadNotice only makes it visible when the remote config carries a
        // non-empty notice.
        noticeView.setVisibility(View.GONE);
        noticeView.setOnClickListener(v -> {
            if (!noticeUrl.isEmpty()) openUrl(noticeUrl, "无法打开公告链接");
        });
        root.addView(noticeView, top(dp(2)));

        // ===== 摄像头控制卡 =====
        LinearLayout cam = card();
        LinearLayout stateRow = new LinearLayout(this);
        stateRow.setGravity(Gravity.CENTER_VERTICAL);
        cameraState = text("摄像头未开启", 15, TEXT, true);
        stateRow.addView(cameraState, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView badge = text("CAMERA", 9, CYAN, true);
        badge.setBackground(round(CARD2, LINE, 8));
        badge.setPadding(dp(8), dp(4), dp(8), dp(4));
        stateRow.addView(badge);
        cam.addView(stateRow);
        cameraDetail = text("选择摄像头和声音，然后开启本机画面", 10, MUTED, false);
        cameraDetail.setPadding(0, dp(5), 0, dp(12));
        cam.addView(cameraDetail);
        // 预览区
        FrameLayout previewBox = new FrameLayout(this);
        previewBox.setBackground(round(Color.BLACK, LINE, 12));
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The preview and the hint below share the same 190dp box, so each covers the other;
        // refreshCamera shows exactly one of them depending on whether the camera is running.
        previewBox.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, dp(190)));
        TextView hint = text("画面预览", 10, Color.rgb(120, 145, 170), false);
        hint.setGravity(Gravity.CENTER);
        previewBox.addView(hint, new FrameLayout.LayoutParams(MATCH_PARENT, dp(190)));
        cam.addView(previewBox, new LinearLayout.LayoutParams(MATCH_PARENT, dp(190)));
        hint.setOnClickListener(v -> {});              // 仅占位，预览显示后隐藏由 refresh 控制
        // Storing the hint as the preview's tag lets refreshCamera reach the placeholder without
        // keeping a separate field.
        preview.setTag(hint);
        // 摄像头选择
        TextView camLabel = text("摄像头", 10, MUTED, true);
        camLabel.setPadding(0, dp(12), 0, dp(6));
        cam.addView(camLabel);
        LinearLayout modes = new LinearLayout(this);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        modes.setGravity(Gravity.CENTER_VERTICAL);
        // Each chip carries its Mode as a tag; walk() finds chips by that tag to restyle them, and
        // every chip gets weight 1 so all three share the row equally.
        modes.addView(modeChip("前置", CamEngine.Mode.FRONT), weight());
        modes.addView(modeChip("后置", CamEngine.Mode.BACK), weight());
        modes.addView(modeChip("前后双摄 · PRO", CamEngine.Mode.DUAL), weight());
        cam.addView(modes);
        // 主按钮行：声音 + 开始/停止
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        buttonRow.setPadding(0, dp(14), 0, 0);
        // The initial text and green colour assume mic starts true; toggleMic keeps the label,
        // colour and field in step afterwards.
        TextView micBtn = text("声音：开", 11, GREEN, true);
        micBtn.setGravity(Gravity.CENTER);
        micBtn.setBackground(round(CARD2, LINE, 9));
        micBtn.setPadding(dp(13), dp(9), dp(13), dp(9));
        micBtn.setOnClickListener(v -> toggleMic(micBtn));
        buttonRow.addView(micBtn);
        // Its label is rewritten by refreshCamera, so it always reflects whether the engine is
        // running, not just the last tap.
        startBtn = button("开启摄像头", true);
        startBtn.setOnClickListener(v -> toggleCamera());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, dp(44), 1);
        sp.leftMargin = dp(9);
        buttonRow.addView(startBtn, sp);
        cam.addView(buttonRow);
        // URL / 密码区
        LinearLayout urlBox = new LinearLayout(this);
        urlBox.setOrientation(LinearLayout.VERTICAL);
        urlBox.setPadding(0, dp(13), 0, 0);
        LinearLayout urlRow = new LinearLayout(this);
        urlRow.setGravity(Gravity.CENTER_VERTICAL);
        urlView = text("网页观看：开启后显示地址", 10, MUTED, false);
        urlRow.addView(urlView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView copyUrl = text("复制地址", 9, CYAN, true);
        copyUrl.setOnClickListener(v -> copyUrl());
        urlRow.addView(copyUrl);
        urlBox.addView(urlRow);
        LinearLayout passwordRow = new LinearLayout(this);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        passwordRow.setPadding(0, dp(7), 0, 0);
        passwordView = text("访问密码：******", 10, MUTED, false);
        passwordRow.addView(passwordView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView copyPwd = text("复制密码", 9, CYAN, true);
        copyPwd.setOnClickListener(v -> copyPassword());
        passwordRow.addView(copyPwd);
        urlBox.addView(passwordRow);
        // 提示
        freeNote = text("免费版：单摄像头 640×480，每日最多 1 小时；Pro 解锁双摄、720P、不限时。",
                9.5f, MUTED, false);
        // The wording of freeNote is replaced by refreshPro on every resume according to Pro
        // status.
        freeNote.setPadding(0, dp(10), 0, 0);
        urlBox.addView(freeNote);
        cam.addView(urlBox);
        root.addView(cam, top(0));

        // ===== 附近摄像头卡 =====
        LinearLayout dev = card();
        dev.addView(text("观看附近摄像头", 15, TEXT, true));
        TextView devHint = text("同一 Wi-Fi 下的 LanCam 会自动出现。点设备后输入访问密码。",
                10, MUTED, false);
        devHint.setPadding(0, dp(5), 0, dp(10));
        dev.addView(devHint);
        // Rebuilt from scratch by refreshViewers each time the device list changes.
        viewerBox = new LinearLayout(this);
        viewerBox.setOrientation(LinearLayout.VERTICAL);
        dev.addView(viewerBox);
        LinearLayout devBtns = new LinearLayout(this);
        devBtns.setOrientation(LinearLayout.HORIZONTAL);
        devBtns.setPadding(0, dp(10), 0, 0);
        Button manualAddBtn = button("手动添加 IP", false);
        manualAddBtn.setOnClickListener(v -> showManualPeer());
        devBtns.addView(manualAddBtn, weight());
        Button refreshBtn = button("刷新", false);
        // Restarts discovery and redraws right away from whatever list it currently holds, so the
        // rows do not wait for the next onDevices callback.
        refreshBtn.setOnClickListener(v -> { discovery.stop(); discovery.start(); refreshViewers(discovery.devices()); });
        LinearLayout.LayoutParams rb = weight(); rb.leftMargin = dp(8);
        devBtns.addView(refreshBtn, rb);
        dev.addView(devBtns);
        TextView webViewerHint = text("电脑观看：浏览器打开上方地址，输入访问密码即可。",
                9.5f, MUTED, false);
        webViewerHint.setPadding(0, dp(10), 0, 0);
        dev.addView(webViewerHint);
        root.addView(dev, top(dp(12)));

        // 页脚
        TextView foot = text("LanCam · 局域网网络摄像头 · 不经过中心服务器", 9, MUTED, false);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, dp(18), 0, 0);
        root.addView(foot);

        // 沉浸式：内容避开状态栏（顶）与导航栏（底），API30+ 用 WindowInsets，其它用已弃用 insets
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30+ the system bar insets come from WindowInsets.Type; older versions use the
            // system-window inset getters. Either way the top and bottom are padded past the bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets ins = insets.getInsets(WindowInsets.Type.systemBars());
                // Padding is set to the base value plus the inset, not the current padding plus
                // the inset, so repeated insets dispatches (for example on rotation) never stack.
                v.setPadding(pl, pt + ins.top, pr, pb + ins.bottom);
            } else {
                v.setPadding(pl, pt + insets.getSystemWindowInsetTop(), pr,
                        pb + insets.getSystemWindowInsetBottom());
            }
            // Returning the insets unconsumed leaves them available to other views.
            return insets;
        });
        setContentView(sv);
    }

    /**
     * Creates one selectable chip. The click handler blocks DUAL for non-Pro users by opening the
     * Pro dialog, otherwise stores the mode, restyles all chips and, if the camera is live, calls
     * startCamera again so the new mode takes effect immediately.
     */
    private TextView modeChip(String t, CamEngine.Mode m) {
        TextView tv = text(t, 9.5f, MUTED, true);
        tv.setGravity(Gravity.CENTER);
        tv.setTag(m);
        tv.setBackground(round(CARD2, LINE, 9));
        tv.setPadding(dp(6), dp(9), dp(6), dp(9));
        tv.setOnClickListener(v -> {
            // The Pro check happens at the moment of tapping, so a user who has just redeemed a
            // code can pick DUAL right away.
            if (m == CamEngine.Mode.DUAL && !ProManager.get(this).isPro()) {
                showProDialog(); toast("双摄同时观看是 Pro 权益"); return;
            }
            mode = m; updateModeChips();
            // Restarting through startCamera also repeats the free-time check, so a free user who
            // has run out cannot switch modes while streaming.
            if (CamEngine.get(this).isRunning()) startCamera();   // 应用并热切换
        });
        return tv;
    }
    /**
     * Restyles every chip by scanning the whole content tree rather than keeping references to the
     * chips.
     */
    private void updateModeChips() {
        walk(findViewById(android.R.id.content));
    }
    /**
     * Depth-first walk: any TextView whose tag is a CamEngine.Mode counts as a chip; every
     * ViewGroup is recursed into, so chips are found wherever they sit in the tree.
     */
    private void walk(View v) {
        if (v instanceof TextView && v.getTag() instanceof CamEngine.Mode) {
            // Modes are enum constants, so comparing with == is exact. The selected chip gets a
            // cyan fill with white text on light themes or near-black text on dark ones; the
            // others are muted on the inner-card colour.
            boolean sel = v.getTag() == mode;
            ((TextView) v).setTextColor(sel ? (ThemeManager.isLight(this) ? Color.WHITE : Color.rgb(7, 16, 29)) : MUTED);
            v.setBackground(round(sel ? CYAN : CARD2, sel ? CYAN : LINE, 9));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Flips the preference and restyles the button itself. The new value is passed to a running
     * engine at once; otherwise it applies at the next CamService.start through startCamera.
     */
    private void toggleMic(TextView b) {
        mic = !mic;
        b.setText("声音：" + (mic ? "开" : "关"));
        b.setTextColor(mic ? GREEN : MUTED);
        CamEngine e = CamEngine.peek();
        // peek() may return null when no engine has been created yet; in that case, or when the
        // engine is stopped, only the local flag changes.
        if (e != null && e.isRunning()) e.setMic(mic);        // 运行中即时热切换
    }

    /**
     * Acts as a stop or start button depending on engine state. Stopping goes through the service,
     * and the screen is refreshed 500 ms later so the button and labels reflect the new state.
     */
    private void toggleCamera() {
        if (CamEngine.get(this).isRunning()) {
            CamService.stop(this);
            main.postDelayed(this::refreshCamera, 500);
        } else {
            if (!hasPermissions()) {
                // Remembered so that, once the user grants permissions, onRequestPermissionsResult
                // carries out the start without a second tap.
                pendingStart = true;
                // Request code 30 must match the check in onRequestPermissionsResult.
                // POST_NOTIFICATIONS is asked for along with camera and mic, but hasPermissions
                // does not require it.
                requestPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 30);
                return;
            }
            startCamera();
        }
    }

    /**
     * Single entry point for starting or restarting capture. Free users first get their daily
     * allowance reset through ensureDailyFreeTrial and are refused with a toast once the remaining
     * milliseconds reach zero; Pro users skip the check.
     */
    private void startCamera() {
        if (!ProManager.get(this).isPro()) {
            Prefs.get(this).ensureDailyFreeTrial();
            if (Prefs.get(this).freeRemainingMs() <= 0) { toast("今日免费时长已用完，升级 Pro 可继续使用"); return; }
        }
        CamService.start(this, mode, mic);
        // The start goes through a service, so the engine and server state may not be ready yet;
        // the screen is re-read at 0.9 s and again at 2.2 s, in addition to onState callbacks.
        main.postDelayed(this::refreshCamera, 900);
        main.postDelayed(this::refreshCamera, 2200);
    }

    private boolean hasPermissions() {
        // Only camera and microphone are required; notification permission may be denied without
        // blocking the start.
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Results for other request codes are ignored here.
        if (code == 30) {
            // Starts only when both permissions are now granted and a start was pending; if either
            // is missing, the user gets a toast and nothing starts.
            if (hasPermissions() && pendingStart) { pendingStart = false; startCamera(); }
            else toast("需要相机和麦克风权限");
        }
    }

    // ---------- 刷新状态 ----------

    private void refreshCamera() {
        // Pulls all state from CamEngine.peek() and CamService.server() rather than from cached
        // fields, so it can safely be called any number of times, from delayed posts, onResume,
        // onState or after the password changes.
        CamEngine e = CamEngine.peek();
        CamServer srv = CamService.server();
        // A missing engine counts as not running, so every label falls back to its idle text.
        boolean running = e != null && e.isRunning();
        if (startBtn != null) startBtn.setText(running ? "停止摄像头" : "开启摄像头");
        if (cameraState != null) cameraState.setText(running ? "摄像头正在直播" : "摄像头未开启");
        // Built from the live engine, for example a back camera at 1280 by 720 and 30 fps reads
        // "作为 后置 · 1280×720 · 30fps". e is only dereferenced when running is true, so a null
        // engine is never touched.
        String detail = running
                ? "作为 " + (e.mode() == CamEngine.Mode.FRONT ? "前置"
                : e.mode() == CamEngine.Mode.BACK ? "后置" : "前后双摄")
                + " · " + e.width() + "×" + e.height() + " · " + e.fps() + "fps"
                : "选择摄像头和声音，然后开启本机画面";
        if (cameraDetail != null) cameraDetail.setText(detail);
        String pwd = Prefs.get(this).camPassword();
        if (passwordView != null) passwordView.setText("访问密码：" + pwd);
        if (urlView != null) {
            // The URL is shown only while the server object exists and reports running; otherwise
            // the placeholder text returns.
            String u = (srv != null && srv.isRunning()) ? srv.url() : "";
            urlView.setText(u.isEmpty() ? "网页观看：开启后显示地址" : "网页观看：" + u);
        }
        // Preview and placeholder hint are shown as opposites: the live image while running, the
        // "画面预览" hint while stopped.
        if (preview != null) preview.setVisibility(running ? View.VISIBLE : View.GONE);
        if (preview != null && preview.getTag() instanceof View)
            ((View) preview.getTag()).setVisibility(running ? View.GONE : View.VISIBLE);
        // 观众数
        if (running && srv != null) {
            // The count is appended on every refresh, since the detail text above was just reset;
            // lastViewers keeps the last one seen.
            int v = srv.viewers();
            lastViewers = v; cameraDetail.setText(detail + " · " + v + " 位观看");
        }
        // Chips are restyled on every refresh so the highlight follows mode even after a restart
        // or theme change.
        updateModeChips();
    }

    /**
     * Updates only the badge and the free-tier note; mode and capture limits are enforced
     * elsewhere through ProManager.
     */
    private void refreshPro() {
        boolean pro = ProManager.get(this).isPro();
        if (proBadge != null) {
            proBadge.setText(pro ? "PRO" : "FREE");
            proBadge.setTextColor(pro ? GOLD : CYAN);
        }
        if (freeNote != null) {
            if (pro) { freeNote.setText("Pro 已激活：双摄、720P、多人观看、不限时。"); freeNote.setTextColor(GOLD); }
            else { freeNote.setText("免费版：单摄像头 640×480，每日最多 1 小时；Pro 解锁双摄、720P、不限时。");
                freeNote.setTextColor(MUTED); }
        }
    }

    // ---------- 预览 / 设备事件 ----------

    @Override
    public void onFrame(final byte[] jpeg) {
        // Called for every encoded frame; only about one frame each 100 ms is decoded. At 30 fps,
        // frames arrive every 33 ms, so roughly every third or fourth frame passes, giving about
        // 10 preview updates a second.
        long now = System.currentTimeMillis();
        // The check runs before decoding, so skipped frames cost no bitmap work.
        if (now - lastPreviewAt < 100) return;                 // 限 10fps 预览
        lastPreviewAt = now;
        try {
            final Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Decoding happens on the calling thread; only setImageBitmap is posted to the main
            // looper. A frame that fails to decode is simply dropped.
            if (b != null) main.post(() -> { if (preview != null) preview.setImageBitmap(b); });
        } catch (Exception ignored) {}
    }

    @Override public void onState(boolean running, String msg) {
        // Every state change triggers a full refresh; a message is toasted only when the engine
        // reports it has stopped and supplies non-empty text.
        main.post(this::refreshCamera);
        if (!running && msg != null && !msg.isEmpty()) main.post(() -> toast(msg));
    }

    @Override public void onDevices(final List<CamDiscovery.Device> devices) {
        // The list is handed to the main thread as received and redrawn there.
        main.post(() -> refreshViewers(devices));
    }

    /**
     * Clears viewerBox and rebuilds one tappable row per device. A null or empty list shows a
     * "searching" line instead, so the card is never blank.
     */
    private void refreshViewers(List<CamDiscovery.Device> devices) {
        if (viewerBox == null) return;
        // Removing all rows first means the list always mirrors the latest device list exactly,
        // with no leftover rows.
        viewerBox.removeAllViews();
        // Treats null the same as an empty list, which is what onDevices or the refresh button may
        // pass.
        if (devices == null || devices.isEmpty()) {
            TextView h = text("正在寻找同一 Wi-Fi 下的摄像头…", 10.5f, MUTED, false);
            h.setPadding(0, dp(5), 0, dp(5));
            viewerBox.addView(h);
            return;
        }
        for (final CamDiscovery.Device d : devices) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            row.setBackground(round(CARD2, LINE, 11));
            TextView avatar = text("LC", 11, CYAN, true);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(round(Color.rgb(10, 35, 50), Color.rgb(40, 100, 120), 10));
            row.addView(avatar, new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout txt = new LinearLayout(this);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(dp(10), 0, 0, 0);
            txt.addView(text(d.name == null ? "LanCam" : d.name, 12, TEXT, true));
            txt.addView(text("在线 · " + d.ip + ":" + d.port + (d.pro ? " · PRO" : ""),
                    9, GREEN, false));
            row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(text("观看", 10, CYAN, true));
            // Tapping a row never connects directly; it always asks for the access password first.
            row.setOnClickListener(v -> askPassword(d));
            viewerBox.addView(row, top(dp(6)));
        }
    }

    /** 输入访问密码后跳转观看页 */
    private void askPassword(final CamDiscovery.Device d) {
        // Collects the remote camera's access password and opens ViewerActivity with the host,
        // port, name and password as extras. Discovered devices and manual entries both come
        // through here.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = dialogCard();
        c.addView(text(d.name == null ? "LanCam" : d.name, 18, TEXT, true));
        TextView h = text("输入对方 App 上显示的 6 位访问密码", 10.5f, MUTED, false);
        h.setPadding(0, dp(5), 0, dp(12));
        c.addView(h);
        final EditText pwd = new EditText(this);
        pwd.setHint("6 位密码");
        pwd.setInputType(InputType.TYPE_CLASS_NUMBER);
        pwd.setTextColor(TEXT);
        pwd.setHintTextColor(MUTED);
        pwd.setTextSize(20);
        pwd.setGravity(Gravity.CENTER);
        pwd.setBackground(round(CARD2, LINE, 10));
        pwd.setPadding(dp(10), dp(10), dp(10), dp(10));
        c.addView(pwd, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        Button go = button("观看", true);
        go.setOnClickListener(v -> {
            String p = pwd.getText().toString().trim();
            // Exactly six characters after trimming are required; the input type asks for a number
            // keyboard, so the entry is normally digits.
            if (p.length() != 6) { toast("请输入 6 位访问密码"); return; }
            dlg.dismiss();
            Intent it = new Intent(this, ViewerActivity.class);
            // ViewerActivity reads these under the keys "host", "port", "name" and "password";
            // renaming a key here breaks that screen.
            it.putExtra("host", d.ip); it.putExtra("port", d.port);
            it.putExtra("name", d.name); it.putExtra("password", p);
            startActivity(it);
        });
        c.addView(go, top(dp(10)));
        Button cancel = button("取消", false);
        cancel.setOnClickListener(v -> dlg.dismiss());
        c.addView(cancel, top(dp(8)));
        dlg.setContentView(c);
        showDialog(dlg);
    }

    /** 手动添加：直接输入对方手机 IP:端口 */
    private void showManualPeer() {
        // Parses a typed host with an optional port into a temporary Device and passes it to
        // askPassword, so manual peers follow the same password step as discovered ones.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = dialogCard();
        c.addView(text("手动添加摄像头", 18, TEXT, true));
        TextView h = text("输入同一 Wi-Fi 下另一台手机的 IP，可带端口，例如 192.168.1.8:8090",
                10.5f, MUTED, false);
        h.setPadding(0, dp(5), 0, dp(12));
        c.addView(h);
        final EditText edit = new EditText(this);
        edit.setHint("192.168.1.8:8090");
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setTextColor(TEXT);
        edit.setHintTextColor(MUTED);
        edit.setBackground(round(CARD2, LINE, 10));
        edit.setPadding(dp(10), dp(10), dp(10), dp(10));
        c.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        Button go = button("下一步", true);
        go.setOnClickListener(v -> {
            String raw = edit.getText().toString().trim();
            if (raw.isEmpty()) { toast("请输入 IP"); return; }
            // The port defaults to 8090 when none is given or the part after the colon is not a
            // number.
            String host = raw; int port = 8090;
            int i = raw.lastIndexOf(':');
            // Splits at the last colon only when it is not the first character. "cam:9000" becomes
            // host "cam" and port 9000; "cam:x" fails to parse and falls back to host "cam:x" with
            // port 8090; ":9000" is kept whole with port 8090.
            if (i > 0) {
                try { port = Integer.parseInt(raw.substring(i + 1)); host = raw.substring(0, i); }
                catch (Exception ignored) { port = 8090; host = raw; }
            }
            dlg.dismiss();
            // The id is "manual:" plus the raw text, and the device is marked non-Pro with
            // lastSeen set to now, since nothing about the peer is known yet.
            CamDiscovery.Device d = new CamDiscovery.Device("manual:" + raw);
            d.name = "手动 " + raw; d.ip = host; d.port = port; d.pro = false;
            d.lastSeen = System.currentTimeMillis();
            askPassword(d);          // 手动地址也要输访问密码
        });
        c.addView(go, top(dp(10)));
        Button cancel = button("取消", false);
        cancel.setOnClickListener(v -> dlg.dismiss());
        c.addView(cancel, top(dp(8)));
        dlg.setContentView(c);
        showDialog(dlg);
    }

    /**
     * The URL is only available from a running server, so copying is refused with a toast when the
     * camera is off.
     */
    private void copyUrl() {
        CamServer s = CamService.server();
        if (s == null || !s.isRunning()) { toast("请先开启摄像头"); return; }
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("LanCam URL", s.url()));
        toast("观看地址已复制");
    }

    /**
     * Copies the current password from Prefs, which exists whether or not the camera is running.
     */
    private void copyPassword() {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("LanCam password", Prefs.get(this).camPassword()));
        toast("访问密码已复制");
    }

    // ---------- 设置页 ----------

    private void showSettings() {
        // Builds the settings dialog. Theme buttons save the choice and recreate the activity; the
        // other buttons open the Pro, rename or feedback screens, regenerate the password, or run
        // the update check.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = dialogCard();
        c.addView(text("设置", 20, TEXT, true));
        TextView sub = text("外观、设备、Pro 和更新", 10.5f, MUTED, false);
        sub.setPadding(0, dp(4), 0, dp(12));
        c.addView(sub);

        c.addView(text("配色主题", 10, MUTED, true));

        LinearLayout themeBox1 = new LinearLayout(this);
        themeBox1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout themeBox2 = new LinearLayout(this);
        themeBox2.setOrientation(LinearLayout.HORIZONTAL);
        themeBox2.setPadding(0, dp(6), 0, 0);

        int current = ThemeManager.current(this);
        // One button per theme name; the current theme is filled with its own accent colour, and
        // the others show the accent as their text colour on the inner-card fill.
        for (int i = 0; i < ThemeManager.NAMES.length; i++) {
            final int idx = i;
            int accent = ThemeManager.accent(this, i);
            int bg = i == current ? accent : CARD2;
            int fg = i == current ? (ThemeManager.isLight(this) ? Color.WHITE : Color.rgb(7, 16, 29)) : accent;
            Button themeButton = smallButton(ThemeManager.NAMES[i], bg, fg);
            themeButton.setTextSize(9);
            // recreate() reruns onCreate, and with it applyTheme and build, so the new palette
            // reaches every view; the dialog is dismissed first.
            themeButton.setOnClickListener(v -> { ThemeManager.set(this, idx); dlg.dismiss(); recreate(); });
            // The first four themes go on the top row and the rest on the second row, each sharing
            // its row equally by weight.
            if (i < 4) themeBox1.addView(themeButton, weight());
            else themeBox2.addView(themeButton, weight());
        }
        c.addView(themeBox1);
        c.addView(themeBox2);

        Button proButton = smallButton(ProManager.get(this).isPro() ? "Pro 已激活" : "激活 / 查看 Pro",
                CARD2, GOLD);
        proButton.setOnClickListener(v -> { dlg.dismiss(); showProDialog(); });
        c.addView(proButton, top(dp(12)));

        Button renameDevice = smallButton("修改设备名称", CARD2, TEXT);
        renameDevice.setOnClickListener(v -> { dlg.dismiss(); showRenameDialog(); });
        c.addView(renameDevice, top(dp(7)));

        Button newPwd = smallButton("重新生成访问密码", CARD2, TEXT);
        newPwd.setOnClickListener(v -> {
            // A new password is generated and refreshCamera redraws the label at once; the dialog
            // closes so the new value is visible on the main card.
            Prefs.get(this).newCamPassword();
            dlg.dismiss(); toast("访问密码已更新"); refreshCamera();
        });
        c.addView(newPwd, top(dp(7)));
        Button checkUpdate = smallButton("检查更新", CARD2, TEXT);
        // The dialog stays open while the update check runs.
        checkUpdate.setOnClickListener(v -> UpdateManager.check(this));
        c.addView(checkUpdate, top(dp(7)));
        Button feedback = smallButton("意见反馈", CARD2, CYAN);
        feedback.setOnClickListener(v -> { dlg.dismiss(); startActivity(new Intent(this, FeedbackActivity.class)); });
        c.addView(feedback, top(dp(7)));

        TextView about = text("LanCam · 局域网网络摄像头\n设备码 " + ProManager.get(this).deviceCode()
                + "\n局域网视频不经过中心服务器，网页观看需要访问密码。", 9.5f, MUTED, false);
        about.setLineSpacing(dp(3), 1f);
        about.setPadding(0, dp(14), 0, 0);
        c.addView(about);

        Button close = button("关闭", false);
        close.setOnClickListener(v -> dlg.dismiss());
        c.addView(close, top(dp(10)));
        dlg.setContentView(c);
        showDialog(dlg);
    }

    // ---------- Pro 购买 ----------

    private static final String PURCHASE_URL =
            "https://shop.example/lancam";

    /**
     * Fetches the purchase link off the main thread and falls back to the built-in PURCHASE_URL
     * when the fetch returns nothing; opening the browser is posted back to the main looper.
     */
    private void openPurchase() {
        toast("正在获取最新购买链接…");
        new Thread(() -> {
            String u = fetchPurchaseUrl();
            // Null and empty results both select the fallback, so the user is always sent
            // somewhere.
            final String target = (u == null || u.isEmpty()) ? PURCHASE_URL : u;
            main.post(() -> openUrl(target, "无法打开购买页面"));
        }, "lancam-purchase").start();
    }

    /** 从远端配置读取购买链接，失败返回空串 */
    private String fetchPurchaseUrl() {
        // Blocking HTTP GET with 6-second connect and read timeouts, so it must only run off the
        // main thread. Any non-200 status, I/O or JSON error, or a missing field yields an empty
        // string.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    "https://lancam.example/api/config").openConnection();
            conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
            // Only HTTP 200 is accepted; redirects that end in another status also return an empty
            // string.
            if (conn.getResponseCode() != 200) return "";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                // Reads the body in 4 KB chunks until read() returns zero or less, then decodes
                // the whole buffer as UTF-8.
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            JSONObject j = new JSONObject(bo.toString("UTF-8"));
            String u = j.optString("purchaseUrl", "");
            return (u.startsWith("https://") || u.startsWith("http://")) ? u : "";
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads "notice" and "noticeUrl" from the same config endpoint on a background thread; errors
     * are swallowed, leaving the banner hidden.
     */
    private void loadNotice() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(
                        "https://lancam.example/api/config").openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                if (conn.getResponseCode() != 200) return;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                }
                JSONObject j = new JSONObject(bo.toString("UTF-8"));
                final String notice = j.optString("notice", "");
                final String url = j.optString("noticeUrl", "");
                // Both fields are applied on the main thread; an empty notice hides the banner and
                // a non-empty one shows it with the "公告" prefix.
                main.post(() -> {
                    noticeUrl = url;
                    if (notice.isEmpty()) {
                        noticeView.setVisibility(View.GONE);
                    } else {
                        noticeView.setText("公告  " + notice);
                        noticeView.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "lancam-config").start();
    }

    /**
     * Opens a URL in whatever app handles ACTION_VIEW; if none does, or the intent fails, the
     * given error text is shown as a toast instead.
     */
    private void openUrl(String url, String error) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(error);
        }
    }

    /**
     * Linear per-channel mix of two colours; alpha is dropped because Color.rgb always returns an
     * opaque colour.
     */
    private int blend(int base, int accent, float amount) {
        // The amount is clamped to 0 to 1, so out-of-range values give pure base or pure accent
        // rather than overshooting.
        float a = Math.max(0f, Math.min(1f, amount));
        int r = Math.round(Color.red(base) * (1f - a) + Color.red(accent) * a);
        int g = Math.round(Color.green(base) * (1f - a) + Color.green(accent) * a);
        int b = Math.round(Color.blue(base) * (1f - a) + Color.blue(accent) * a);
        return Color.rgb(r, g, b);
    }

    /**
     * Pre-fills the current device name from Prefs and saves the trimmed text.
     */
    private void showRenameDialog() {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = dialogCard();
        c.addView(text("修改设备名称", 18, TEXT, true));
        final EditText name = new EditText(this);
        name.setText(Prefs.get(this).name());
        name.setTextColor(TEXT);
        name.setHintTextColor(MUTED);
        name.setBackground(round(CARD2, LINE, 10));
        name.setPadding(dp(10), dp(10), dp(10), dp(10));
        c.addView(name, top(dp(10)));
        Button ok = button("保存", true);
        ok.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            // An empty name is ignored without feedback, and the dialog stays open.
            if (n.isEmpty()) return;
            Prefs.get(this).setName(n);
            dlg.dismiss(); toast("设备名称已更新");
        });
        c.addView(ok, top(dp(10)));
        Button cancel = button("取消", false);
        cancel.setOnClickListener(v -> dlg.dismiss());
        c.addView(cancel, top(dp(8)));
        dlg.setContentView(c);
        showDialog(dlg);
    }

    /**
     * Shows Pro status and the device code. A redemption field and button appear only when the
     * user is not Pro yet; the purchase button appears in both cases.
     */
    private void showProDialog() {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = dialogCard();
        boolean pro = ProManager.get(this).isPro();
        c.addView(text(pro ? "LanCam Pro 已激活" : "激活 LanCam Pro", 20, TEXT, true));
        TextView body = text("Pro 解锁：前后双摄同时观看、720P、多人观看和不限时。\n\n设备码\n"
                + ProManager.get(this).deviceCode() + "\n\n输入兑换码后激活。", 10.5f, MUTED, false);
        body.setLineSpacing(dp(3), 1f);
        body.setPadding(0, dp(8), 0, dp(10));
        c.addView(body);

        Button buyBtn = smallButton("还没有兑换码？去购买", CARD2, GOLD);
        buyBtn.setOnClickListener(v -> openPurchase());
        c.addView(buyBtn, top(dp(8)));

        if (!pro) {
            final EditText code = new EditText(this);
            code.setHint("XXXX-XXXX-XXXX");
            code.setTextColor(TEXT);
            code.setHintTextColor(MUTED);
            code.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // 自动格式化：只保留 A-Z/0-9、自动转大写、自动插入 - 分组（XXXX-XXXX-XXXX）
            code.addTextChangedListener(new TextWatcher() {
                // Guards against re-entry: setText below fires afterTextChanged again, and without
                // this flag the watcher would keep calling itself.
                private boolean editing;
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    // The flag is cleared only at the end of the method, so the nested call caused
                    // by setText returns immediately.
                    if (editing) return; editing = true;
                    String raw = s.toString().toUpperCase(Locale.ROOT)
                            .replaceAll("[^A-Z0-9]", "");
                    // Keeps at most 12 letters or digits after upper-casing and dropping
                    // everything else.
                    if (raw.length() > 12) raw = raw.substring(0, 12);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < raw.length(); i++) {
                        // Inserts a dash before the 5th and 9th characters: typing "ab12cd34ef"
                        // becomes "AB12-CD34-EF".
                        if (i == 4 || i == 8) sb.append('-');
                        sb.append(raw.charAt(i));
                    }
                    String out = sb.toString();
                    // Text is rewritten only when the formatted form differs, which also avoids an
                    // endless loop, and the cursor is moved to the end.
                    if (!out.equals(s.toString())) { code.setText(out); code.setSelection(out.length()); }
                    editing = false;
                }
            });
            code.setBackground(round(CARD2, LINE, 10));
            code.setPadding(dp(10), dp(10), dp(10), dp(10));
            c.addView(code, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            Button activate = button("激活", true);
            activate.setOnClickListener(v -> {
                String cc = code.getText().toString().trim();
                if (cc.isEmpty()) { toast("请输入兑换码"); return; }
                // Disabled until the redeem callback arrives, so a second tap cannot send a
                // duplicate request.
                activate.setEnabled(false);
                // The callback is posted to the main looper before touching views. On success the
                // dialog closes and the badge updates; the toast notes the camera must be
                // restarted for Pro to take effect.
                ProManager.get(this).redeem(cc, (ok, msg) -> main.post(() -> {
                    activate.setEnabled(true);
                    toast(msg);
                    if (ok) { dlg.dismiss(); refreshPro();
                        toast("Pro 已激活，重新开启摄像头后生效"); }
                }));
            });
            c.addView(activate, top(dp(10)));
        }
        Button close = button("关闭", false);
        close.setOnClickListener(v -> dlg.dismiss());
        c.addView(close, top(dp(8)));
        dlg.setContentView(c);
        showDialog(dlg);
    }

    /**
     * Shared vertical container with a rounded card background, used as the content of every
     * dialog.
     */
    private LinearLayout dialogCard() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(20), dp(20), dp(20), dp(20));
        c.setBackground(round(CARD, LINE, 18));
        return c;
    }

    /**
     * Common dialog styling: transparent window background so the card's rounded corners show, 90%
     * of screen width, height fitting the content, and a 65% dim behind.
     */
    private void showDialog(Dialog dlg) {
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // For a 1080-pixel-wide screen the dialog width is 972 pixels.
            w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.getAttributes().dimAmount = 0.65f;                 // 压暗背景
        }
        dlg.show();
    }

    // ---------- 控件/样式 ----------

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(15), dp(16), dp(15));
        c.setBackground(round(CARD, LINE, 15));
        return c;
    }
    /**
     * Primary buttons are cyan with dark text; secondary ones use the inner-card fill with normal
     * text and a border. Text is kept as written, not forced to upper case.
     */
    private Button button(String s, boolean primary) {
        Button b = new Button(this); b.setText(s); b.setTextSize(11); b.setAllCaps(false);
        b.setTextColor(primary ? Color.rgb(7, 16, 29) : TEXT);
        b.setBackground(round(primary ? CYAN : CARD2, primary ? CYAN : LINE, 10));
        return b;
    }
    /**
     * Lets the caller choose fill and text colour, with a 1dp border in the LINE colour.
     */
    private Button smallButton(String s, int fill, int fg) {
        Button b = new Button(this); b.setText(s); b.setTextSize(10); b.setAllCaps(false);
        b.setTextColor(fg); b.setBackground(round(fill, LINE, 9));
        b.setPadding(dp(8), dp(6), dp(8), dp(6)); return b;
    }
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    /**
     * Builds a rounded rectangle with the radius given in dp. A stroke value of 0 means no border,
     * so fully transparent black cannot be used as a border colour.
     */
    private GradientDrawable round(int fill, int stroke, int r) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(r));
        // When drawn, the border is always 1dp wide.
        if (stroke != 0) g.setStroke(dp(1), stroke); return g;
    }
    /**
     * Full-width, wrap-height parameters with only a top margin; used to space stacked rows and
     * buttons.
     */
    private LinearLayout.LayoutParams top(int t) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = t; return p;
    }
    private LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); }
    /**
     * Converts dp to pixels and rounds: at density 2.75, dp(18) = 49.5, which rounds to 50.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // 深色科技风调色板
    private static int BG = Color.rgb(6, 11, 20);
    /**
     * These colours are static and mutable, shared by every instance; the initial values are a
     * dark palette used until applyTheme overwrites them from ThemeManager at the start of
     * onCreate.
     */
    private static int CARD = Color.rgb(10, 25, 41);
    private static int CARD2 = Color.rgb(12, 33, 52);
    private static int LINE = Color.rgb(27, 48, 74);
    private static int TEXT = Color.rgb(242, 246, 255);
    private static int MUTED = Color.rgb(143, 164, 193);
    private static int CYAN = Color.rgb(99, 230, 242);
    private static int GOLD = Color.rgb(244, 207, 145);
    /**
     * GREEN is not part of the palette array, so it keeps this value under every theme; it colours
     * the mic-on label and the online line of each device row.
     */
    private static int GREEN = Color.rgb(101, 230, 173);
    private static int RED = Color.rgb(255, 112, 132);
}
