/*
 * Runs a full-screen assistant page that takes typed or spoken questions, passes them to a
 * ConversationController, and shows and speaks what the controller reports back through the Port
 * methods this class implements. Tool requests from the controller go to VehicleTools. Chat goes
 * to VisionClient only once a stored online-consent flag is set. Images from a document picker or
 * a system camera lens are read or compressed on one background worker, previewed in a dialog, and
 * sent only after the user confirms. Each asynchronous result carries a copy of requestSeq, or
 * recognitionId for speech, and is dropped when that counter has moved on or isAvailable fails.
 * Image bytes are zeroed once they are sent, replaced or discarded, and leaving the page through
 * onStop or finish closes the controller and cancels all pending work.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvevio.jiplus.eva.ai.CameraCapture;
import com.lanvevio.jiplus.eva.ai.ConversationController;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The controller calls back into this activity through the Port overrides below, and isAvailable
 * gates nearly all of them, so callbacks that arrive after onStop, or after the car or account has
 * changed, do nothing.
 */
public final class EvaCompanionActivity extends Activity implements ConversationController.Port {
    private static final boolean FEATURE_ENABLED = true;

    /**
     * Shown as the footnote of the preferences dialog.
     */
    private static final String PRIVACY_NOTICE = "在线问答需先同意发送问题和近期在线对话。图片每次预览确认后才发送；本地功能、目录与记忆不会自动上传。";
    /**
     * Request codes route replies back to the action that asked: 21 and 22 retry voice or camera
     * input once the permission is granted, and 23 marks a result from the document picker.
     */
    private static final int REQUEST_RECORD_AUDIO = 21;
    private static final int REQUEST_CAMERA = 22;
    private static final int REQUEST_PICK_IMAGE = 23;

    /**
     * Worker results are posted back to the main thread through this handler, which also carries
     * the 15-second listening timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Single daemon worker with a short queue for image tasks.
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2),
            r -> { Thread t = new Thread(r, "eva-visible-task"); t.setDaemon(true); return t; });
    /**
     * Captured once in onCreate. isAvailable compares both with the current values on every call,
     * so after a switch of account or vehicle this page refuses further work until the activity is
     * created again.
     */
    private String accountId;
    private String vehicleId;
    /**
     * Set in onResume and cleared in releaseResources. While it is false, isAvailable is false as
     * well, so late callbacks are ignored.
     */
    private boolean resumed;
    private boolean destroyed;
    /**
     * Sequence token for cancellable work: each new image or vision request takes ++requestSeq and
     * each cancel increments it, so a result carrying an older value is discarded. Example: a
     * picked image is read under sequence 4, the user taps Stop, which makes it 5, and
     * onImageLoaded then sees 4 != 5 and wipes the bytes.
     */
    private long requestSeq;

    private VehicleTools vehicleTools;
    private CompanionMemory memory;
    private OfflineTts voiceOutput;
    private CameraCapture cameraSource;
    private VisionClient visionClient;
    private ConversationController assistant;
    /**
     * Last payload from reportEvent. confirmPendingAction reads its task_id and decision_token
     * when the user approves a proposal.
     */
    private JSONObject pendingResult;
    /**
     * Future of the current worker job. cancelPending cancels it with interruption.
     */
    private Future<?> pendingTask;
    /**
     * cancelPendingCapture completes this listener with a FAILED outcome and clears the field
     * before calling it, so the outcome is delivered at most once.
     */
    private ConversationController.ResultListener pendingCallback;
    /**
     * Image bytes held while the preview dialog is open. Code that takes or drops them zeroes
     * them, as clearPendingImage and askAboutImage do.
     */
    private byte[] pendingImage;
    /**
     * Only the image preview dialog is kept here. releaseResources dismisses it, and its dismiss
     * listener resets the field.
     */
    private AlertDialog dialog;
    /**
     * Picker result parked until the activity is resumed. onResume and onActivityResult take it
     * and clear it.
     */
    private Uri pendingUri;
    private SpeechRecognizer recognizer;
    /**
     * Incremented by every stopListening. Recognizer callbacks compare it with the value taken
     * when they started.
     */
    private long recognitionId;
    private LinearLayout messageContainer;
    private TextView answerView;
    private EditText inputField;
    private TextView statusView;
    private TextView confirmView;
    /**
     * Last answer spoken by reportEvent, so the repeated events of one turn speak the same text
     * once.
     */
    private String lastAnswer = "";

    @Override
    protected void attachBaseContext(Context base) {
        // The scaled configuration is applied before super.attachBaseContext so the resources this
        // activity loads already use it. A null result leaves the system configuration in place.
        Configuration localeConfig = InterfaceScale.getScaledConfiguration(base);
        if (localeConfig != null) {
            applyOverrideConfiguration(localeConfig);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void finish() {
        // Releasing here as well as in onStop means no foreground callback can act on a page that
        // is already finishing.
        releaseResources();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, is ignored and leaves earlier state
        // untouched.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            // The result usually arrives before onResume, while resumed is still false, so the URI
            // is parked and onResume previews it. If the page is already resumed, it is previewed
            // at once.
            pendingUri = data.getData();
            if (resumed) {
                Uri selected = pendingUri;
                pendingUri = null;
                previewImage(selected);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply theme before any view is created
        ThemeColors.applyTheme(this);

        // These identities are compared again in isAvailable, so a later change of car or account
        // stops the page from acting.
        accountId = CarModels.getCurrent().id;
        vehicleId = new DeviceRepository(this).getVehicleVin();

        vehicleTools = new VehicleTools(this);
        memory = new CompanionMemory(this, accountId);
        voiceOutput = new OfflineTts(this, memory);
        cameraSource = new CameraCapture(this);
        visionClient = new VisionClient(this);

        LinearLayout root = ViewFactory.createColumn(this);
        root.setBackgroundColor(ViewFactory.themedContext(this).getResources().getColor(R.color.bg));
        root.setPadding(dp(24), dp(18), dp(24), dp(18));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The back button calls finish, which releases resources before the activity closes.
        header.addView(makeButton("‹ 返回", false, this::goBack),
                new LinearLayout.LayoutParams(dp(82), dp(52)));

        OrbView orb = new OrbView(this);
        orb.setScale(1.3f);
        LinearLayout.LayoutParams orbParams = new LinearLayout.LayoutParams(dp(64), dp(64));
        header.addView(orb, orbParams);

        LinearLayout titleBox = ViewFactory.createColumn(this);
        titleBox.addView(ViewFactory.createDialogTitle(this, "EVA 副驾"));
        statusView = ViewFactory.createSecondaryText(this, "按下说话或输入问题 · 本地口令仍可用");
        titleBox.addView(statusView);
        header.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(makeButton("偏好设置", false, this::showPreferences),
                new LinearLayout.LayoutParams(dp(100), dp(52)));
        root.addView(header);

        // A height of 0 with weight 1 lets the message area take whatever height the header, input
        // and buttons leave over.
        ScrollView scrollView = new ScrollView(this);
        messageContainer = ViewFactory.createColumn(this);
        scrollView.addView(messageContainer);
        root.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Initial greeting. reportEvent and showImageAnswer later replace this text.
        answerView = ViewFactory.createBodyText(this,
                "你好，我是 EVA。\n\n"
                        + "• 查看场景：查看本车已保存功能和自动执行。\n"
                        + "• 运行功能＋名称：核对后确认执行。\n"
                        + "• 叫我小吉、记住：我喜欢安静：保存称呼和偏好。\n"
                        + "• 查看记忆、清空记忆：管理已保存的信息。\n\n"
                        + "也可以直接聊天，或点「图片问答」选择图片、拍摄一张后提问。");
        answerView.setTextIsSelectable(true);
        messageContainer.addView(answerView);

        // Hidden until reportEvent receives a payload whose state is proposal.
        confirmView = makeButton("确认本次操作", true, this::confirmPendingAction);
        confirmView.setVisibility(GONE);
        root.addView(confirmView);

        inputField = new EditText(this);
        inputField.setHint("输入问题，或说：查看场景、运行功能＋名称");
        inputField.setTextColor(ViewFactory.themedContext(this).getResources().getColor(R.color.text));
        inputField.setHintTextColor(ViewFactory.themedContext(this).getResources().getColor(R.color.text_secondary));
        inputField.setMaxLines(3);
        // Questions are capped at 600 characters, the same limit as the question field in the
        // image preview dialog.
        inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(600) });
        root.addView(inputField, new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)));

        LinearLayout buttons = new LinearLayout(this);
        // Each button gets an equal share of the row through addWeightedButton.
        addWeightedButton(buttons, makeButton("说话", false, this::startVoiceInput));
        addWeightedButton(buttons, makeButton("图片问答", false, this::startImageQuestion));
        addWeightedButton(buttons, makeButton("使用说明", false, this::showUsageHelp));
        addWeightedButton(buttons, makeButton("停止", false, this::cancelPending));
        addWeightedButton(buttons, makeButton("发送", true, this::sendCurrentInput));
        root.addView(buttons);

        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Set first, so isAvailable is false for the rest of teardown and any callback it triggers
        // is ignored.
        destroyed = true;
        cancelPending();
        if (assistant != null) {
            assistant.close();
            assistant = null;
        }
        // The helpers are closed only here. onStop merely stops or resets them, so the next
        // onResume can reuse them.
        voiceOutput.close();
        cameraSource.close();
        // shutdownNow interrupts a running image task, and the task's later post fails the
        // sequence check anyway.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, an empty result (the request was interrupted) or a reply that arrives while
        // not resumed drops any pending image and callback instead of starting capture.
        if (!resumed || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            cancelPendingCapture();
            return;
        }
        // On a grant, the action that asked for the permission is started again from the
        // beginning.
        if (requestCode == REQUEST_RECORD_AUDIO) startVoiceInput();
        else if (requestCode == REQUEST_CAMERA) startCameraCapture();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // releaseResources closes and nulls the controller on every stop, so a new one is built on
        // each resume.
        if (assistant == null) assistant = new ConversationController(this, this);
        CompanionOverlay.onForegroundPackageChanged(this, getPackageName(), true);
        // Preview an image that was picked while the activity was not resumed.
        Uri selected = pendingUri;
        if (selected != null) {
            pendingUri = null;
            previewImage(selected);
        }
    }

    @Override
    protected void onStop() {
        releaseResources();
        super.onStop();
    }

    private void releaseResources() {
        // Invalidate every foreground callback for this visibility epoch before
        // Activity state is cleared. Worker results are validated by requestSeq.
        resumed = false;
        // cancelPending runs after resumed has been cleared, so it stops the work without
        // rewriting the status text.
        cancelPending();
        if (visionClient != null) visionClient.reset();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (voiceOutput != null) voiceOutput.release();
        // The controller is closed and dropped here. onResume creates a new one.
        if (assistant != null) { assistant.close(); assistant = null; }
    }

    private void goBack() { finish(); }

    private void startVoiceInput() {
        if (!isAvailable()) {
            showMessage("请先完成吉+授权。");
            return;
        }
        // Chat, image, tool, playback and capture work is stopped and requestSeq moves on, so any
        // image result still in flight is dropped before listening starts.
        visionClient.cancelSession();
        requestSeq++;
        vehicleTools.cancelPending();
        stopListening();
        voiceOutput.stop();
        cameraSource.cancelCapture();
        clearPendingImage();
        // Without a recognition service the user is asked to type, and no permission is requested.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            showMessage("本车暂未提供可用的语音识别，可以直接输入文字。");
            return;
        }
        // Without microphone permission, the request is made and this method returns.
        // onRequestPermissionsResult calls it again once the permission is granted.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO },
                    REQUEST_RECORD_AUDIO);
            return;
        }
        // Callbacks from an older recognizer carry a stale id and are ignored.
        final long startId = recognitionId;
        // startId was read after stopListening had already bumped recognitionId, so it matches
        // only the recognizer created below, until the next stopListening.
        assistant.start();
        statusView.setText("正在听，请说话…");
        try {
            // Prefer on-device recognition when it is available.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                    && android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
                recognizer = android.speech.SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            } else {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            }
        } catch (Exception ignored) {
            // A failure while creating the recognizer is reported, and no recognizer or timeout is
            // left behind.
            stopListening();
            showMessage("本车语音识别暂不可用，请输入文字。");
            return;
        }
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}

            // Only the top hypothesis is used, since EXTRA_MAX_RESULTS is 1. stopListening runs
            // before sendQuestion, so this recognizer is torn down and any later callback from it
            // fails the id check.
            @Override public void onResults(Bundle results) {
                if (startId != recognitionId) return;
                ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                stopListening();
                if (isAvailable() && values != null && !values.isEmpty()) sendQuestion(values.get(0));
            }

            // Errors end this session. The hint is shown only while the page is in the foreground.
            @Override public void onError(int error) {
                if (startId != recognitionId) return;
                stopListening();
                if (resumed) statusView.setText("没有识别到完整内容，可以再说一次或输入文字。");
            }
        });
        // The request asks for free-form Mandarin in one final result, with no partial results and
        // a preference for offline recognition.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        try {
            recognizer.startListening(intent);
            // If neither a result nor an error arrives within 15 seconds, listenTimeout tears the
            // recognizer down. stopListening removes this timer on every other path.
            mainHandler.postDelayed(listenTimeout, 15000);
        } catch (Exception ignored) {
            stopListening();
            showMessage("本车语音识别暂不可用，请输入文字。");
        }
    }

    /**
     * Shares stopListening with the other end paths, so a late result after the timeout fails the
     * id check.
     */
    private final Runnable listenTimeout = () -> {
        stopListening();
        if (resumed) statusView.setText("本次聆听已结束，可以再说一次或输入文字。");
    };

    private void startImageQuestion() {
        if (!isAvailable()) {
            showMessage("请先完成吉+授权。");
            return;
        }
        // Earlier work is stopped before the consent check, because any image is later sent
        // online.
        cancelPending();
        requireOnlineConsent(this::showImageMenu);
    }

    private void showImageMenu() {
        new AlertDialog.Builder(this)
                .setTitle("图片问答")
                .setItems(new String[] { "选择一张图片", "拍摄一张图片" }, (dialogA, which) -> {
                    // Item 0 opens the system document picker. Any other item goes to the camera
                    // path.
                    if (which == 0) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            // The pick comes back through onActivityResult under
                            // REQUEST_PICK_IMAGE.
                            startActivityForResult(intent, REQUEST_PICK_IMAGE);
                        } catch (Exception ignored) {
                            showMessage("本车没有可用的图片选择器，可以尝试拍摄一张。");
                        }
                    } else {
                        showCaptureDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showCaptureDialog() {
        // isListening reads the stored online-consent flag here, so capture is offered only once
        // consent has been given.
        if (!isAvailable() || !isListening()) return;
        new AlertDialog.Builder(this)
                .setTitle("拍一张问 EVA")
                .setMessage("仅使用本车向应用开放的镜头拍摄一张，预览确认后再发送。"
                        + "这里的前置、后置是系统镜头名称，不代表车辆前后摄像头。不会持续录像。")
                .setPositiveButton("继续", (dialogA, which) -> startCameraCapture())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Runs source.readBytes on the worker under a new sequence and posts bytes or an error text
     * back to onImageLoaded on the main thread.
     */
    private void submitImageTask(BytesSource source, String source_label) {
        final long sequence = ++requestSeq;
        statusView.setText("正在准备图片…");
        try {
            pendingTask = worker.submit(() -> {
                byte[] result = null;
                // The error text is set in advance and cleared only after readBytes returns, so an
                // exception leaves result null with the message ready for onImageLoaded.
                String error = "这张图片无法读取或过大，请选择小于 8 MB 的普通图片。";
                try {
                    result = source.readBytes();
                    error = "";
                } catch (Exception ignored) {}
                final byte[] finalResult = result;
                final String finalError = error;
                mainHandler.post(() -> onImageLoaded(sequence, finalResult, finalError, source_label));
            });
        } catch (RejectedExecutionException ignored) {
            showMessage("上一项操作正在结束，请稍后再试。");
        }
    }

    /**
     * Lets submitImageTask run either a URI read or a frame compression on the worker.
     */
    private interface BytesSource { byte[] readBytes() throws Exception; }

    private void previewImage(android.net.Uri uri) {
        if (!isAvailable() || !isListening()) return;
        // The picked URI is read through ImageCompressor on the worker, never on the main thread.
        submitImageTask(() -> ImageCompressor.readImageBytes(this, uri), "图片预览");
    }

    private void startCameraCapture() {
        if (!isAvailable()) return;
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { android.Manifest.permission.CAMERA }, REQUEST_CAMERA);
            return;
        }
        // Each lens entry holds an id, then a tab, then a display label. Only the text before the
        // first tab is passed to captureFrame. Example: "1\tFront" gives id "1" and label "Front".
        String[] lenses = cameraSource.listLenses();
        if (lenses.length == 0) {
            showMessage("本车没有向应用开放镜头，请使用「选择一张图片」。");
            return;
        }
        // With exactly one lens, capture starts without asking the user to choose.
        if (lenses.length == 1) {
            captureFrame(lenses[0].split("\t", 2)[0]);
            return;
        }
        String[] labels = new String[lenses.length];
        for (int i = 0; i < lenses.length; i++) labels[i] = lenses[i].split("\t", 2)[1];
        new AlertDialog.Builder(this)
                .setTitle("选择系统开放的镜头")
                .setItems(labels, (dialogB, index) -> captureFrame(lenses[index].split("\t", 2)[0]))
                .setNegativeButton("取消", null)
                .show();
    }

    private void captureFrame(final String lensId) {
        // The frame callback carries this sequence, so a capture that is stopped or replaced is
        // ignored when it finishes.
        final long sequence = ++requestSeq;
        cameraSource.startCapture(lensId, (bytes, source_label, error) ->
                onCameraFrame(sequence, bytes, source_label, error));
    }

    private void onImageLoaded(long sequence, byte[] bytes, String error, String source_label) {
        // A stale or unavailable result is zeroed before it is dropped, so the image does not
        // linger in memory.
        if (!isAvailable() || sequence != requestSeq) {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
            return;
        }
        // When reading fails, bytes is null and error holds the message prepared in
        // submitImageTask.
        if (bytes == null) {
            showMessage(error);
            statusView.setText("可重新选择图片");
            return;
        }
        showImagePreviewDialog(bytes, source_label);
    }

    private void onCameraFrame(long sequence, byte[] bytes, String source_label, String error) {
        // The same staleness rule as onImageLoaded: the raw frame is wiped and dropped if the
        // request has moved on.
        if (!isAvailable() || sequence != requestSeq) {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
            return;
        }
        if (bytes == null) {
            // error here is whatever message the camera helper passed along with the null frame.
            showMessage(error);
            return;
        }
        // The raw frame is wiped once it has been compressed.
        submitImageTask(() -> {
            try {
                return ImageCompressor.compressImage(bytes);
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        }, source_label);
    }

    private void showImagePreviewDialog(byte[] bytes, String source_label) {
        // An earlier pending image is zeroed first, so only one image is held at a time.
        clearPendingImage();
        pendingImage = bytes;
        LinearLayout content = ViewFactory.createColumn(this);
        content.setPadding(dp(20), 0, dp(20), 0);
        final ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(dp(240));
        // The decoded bitmap is recycled in onPreviewDismissed, whichever way the dialog closes.
        final Bitmap previewBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        preview.setImageBitmap(previewBitmap);
        content.addView(preview);
        content.addView(ViewFactory.createSecondaryText(this,
                "只发送这张图片和下面的问题给在线 AI。\n图片内容不会作为操作指令执行。"));
        final EditText question = new EditText(ViewFactory.themedContext(this));
        question.setTextColor(ViewFactory.themedContext(this).getResources().getColor(R.color.text));
        question.setHintTextColor(ViewFactory.themedContext(this).getResources().getColor(R.color.text_secondary));
        question.setHint("想问这张图什么？");
        // Prefill with the chat input, or a default question when it is empty.
        question.setText(inputField.getText().toString().isEmpty()
                ? "请描述图片中能看到的内容。"
                : inputField.getText().toString());
        question.setFilters(new InputFilter[] { new InputFilter.LengthFilter(600) });
        content.addView(question);
        // The positive button is given no listener here. Its real listener is set after show, so
        // that it can keep the dialog open.
        dialog = new AlertDialog.Builder(this)
                .setTitle(source_label)
                .setView(content)
                .setPositiveButton("发送并提问", null)
                .setNegativeButton("取消", (dialogC, which) -> cancelCaptureFromButton(dialogC, which))
                .setOnCancelListener(this::onCaptureDismissed)
                .create();
        // Set on the created dialog, so it also runs after a confirmed send, not only after a
        // cancel.
        dialog.setOnDismissListener(dlg -> onPreviewDismissed(preview, previewBitmap, dlg));
        dialog.show();
        final AlertDialog currentDialog = dialog;
        // getButton returns the button only after show. Replacing its click listener stops
        // AlertDialog from closing itself, so an empty question shows an error and the dialog
        // stays open.
        currentDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onPreviewConfirm(question, v));
        statusView.setText("确认图片和问题后再发送");
    }

    /**
     * Clears the view before recycling, so the ImageView never draws a recycled bitmap. It also
     * frees the dialog field for the next preview.
     */
    private void onPreviewDismissed(ImageView preview, Bitmap previewBitmap, DialogInterface dlg) {
        preview.setImageDrawable(null);
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        dialog = null;
    }

    private void onPreviewConfirm(EditText question, View v) {
        String userQuestion = question.getText().toString().trim();
        if (userQuestion.isEmpty()) {
            question.setError("请填写想问的问题");
        } else {
            // askAboutImage takes pendingImage before the dismiss. The dismiss listener does not
            // touch the image, so the bytes belong to the worker from this point.
            askAboutImage(userQuestion);
            if (dialog != null) dialog.dismiss();
        }
    }

    private void cancelCaptureFromButton(DialogInterface dlg, int which) {
        cancelPendingCapture();
    }

    /**
     * Runs on Back or an outside tap. The Cancel button takes the same path through
     * cancelCaptureFromButton.
     */
    private void onCaptureDismissed(DialogInterface dlg) {
        cancelPendingCapture();
    }

    private void cancelPendingCapture() {
        clearPendingImage();
        if (pendingCallback != null) {
            ConversationController.ResultListener callback = pendingCallback;
            pendingCallback = null;
            callback.onResult(VehicleTools.buildOutcome("FAILED", "已取消本次拍摄。"));
        }
    }

    private void askAboutImage(String question) {
        // Consent or availability may have changed while the dialog was open. In that case the
        // image is wiped and nothing is sent.
        if (pendingImage == null || !isAvailable() || !isListening()) {
            clearPendingImage();
            return;
        }
        // Ownership passes to the worker task: the field is cleared so clearPendingImage cannot
        // wipe bytes that are about to be sent.
        final byte[] bytes = pendingImage;
        pendingImage = null;
        final long sequence = ++requestSeq;
        statusView.setText("EVA 正在看这张图片…");
        try {
            pendingTask = worker.submit(() -> {
                String result;
                try {
                    result = visionClient.askWithImage(question, bytes);
                } catch (Exception e) {
                    result = VisionClient.errorMessage(e);
                } finally {
                    // Zeroed in finally, so the bytes are wiped after both a reply and a failure.
                    Arrays.fill(bytes, (byte) 0);
                }
                final String finalResult = result;
                mainHandler.post(() -> showImageAnswer(sequence, finalResult));
            });
        } catch (RejectedExecutionException ignored) {
            // A refused task never runs its finally block, so the bytes are wiped here instead.
            Arrays.fill(bytes, (byte) 0);
            showMessage("上一项操作正在结束，请稍后再试。");
        }
    }

    private void showImageAnswer(long sequence, String answer) {
        // Answers from a cancelled or replaced request are ignored. Their bytes were already wiped
        // on the worker.
        if (!isAvailable() || sequence != requestSeq) return;
        answerView.setText(answer);
        statusView.setText("本次图片已释放 · 可选择下一张");
        voiceOutput.speak(answer);
    }

    private void requireOnlineConsent(Runnable onAccepted) {
        if (!isAvailable()) return;
        // With consent already stored, the action runs at once and no dialog is shown.
        if (isListening()) {
            onAccepted.run();
            return;
        }
        // Choosing local-only closes the dialog without running onAccepted and without storing
        // anything.
        new AlertDialog.Builder(this)
                .setTitle("启用 EVA 在线问答")
                .setMessage("发送的问题和本页最近几轮在线对话，会通过吉+发送给火山方舟 AI。图片只有在你预览并点击发送后才上传。"
                        + "吉+不会自动上传车辆身份、本地功能目录或记忆，不在服务器保存对话和图片。"
                        + "可在偏好设置中关闭。AI 回答仅供参考，不会直接执行车控。")
                .setPositiveButton("同意并继续", (dialog, which) -> onConsentAccepted(onAccepted, dialog, which))
                .setNegativeButton("仅用本地功能", null)
                .show();
    }

    private void onConsentAccepted(Runnable onAccepted, DialogInterface dialog, int which) {
        // Checked again, because the dialog may outlive a stop or a change of vehicle.
        if (!isAvailable()) return;
        // This key is the same flag that isListening reads and that toggleOnline clears.
        getSharedPreferences("eva_companion_privacy", MODE_PRIVATE)
                .edit().putBoolean("online_v2", true).apply();
        onAccepted.run();
    }

    private void sendQuestion(String text) {
        if (!isAvailable()) {
            showMessage("请先完成吉+授权，确认当前车辆后再使用 EVA。");
            return;
        }
        // Whitespace-only input is ignored without cancelling current work.
        String question = text.trim();
        if (question.isEmpty()) return;
        // Any running turn, speech, image task or proposal is stopped before the new question
        // starts.
        cancelPending();
        // Reset the last spoken answer and any pending proposal.
        lastAnswer = "";
        pendingResult = null;
        confirmView.setVisibility(GONE);
        inputField.setText("");
        assistant.submitText(question, 0);
    }

    @Override public boolean isAvailable() {
        // All five conditions must hold: not destroyed, in the foreground, same account and same
        // VIN as at creation, and licensed.
        return !destroyed
                && resumed
                && accountId.equals(CarModels.getCurrent().id)
                && vehicleId.equals(new DeviceRepository(this).getVehicleVin())
                && LicenseManager.isLicensed(this);
    }

    @Override public boolean isListening() {
        // Returns the stored online-consent flag, which is false until the consent dialog is
        // accepted.
        return getSharedPreferences("eva_companion_privacy", MODE_PRIVATE)
                .getBoolean("online_v2", false);
    }

    @Override public String answerQuery(String query) { return memory.handleCommand(query); }
    @Override public String getLocale() { return memory.describe(); }
    /**
     * elapsedRealtime is monotonic, so intervals measured with it are not affected by changes to
     * the wall clock.
     */
    @Override public long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Dispatches on the action's tool field. Where the callback has already been called, an empty
     * Runnable is returned. The asynchronous branches return whatever VehicleTools gives back.
     */
    @Override public Runnable sendRequest(JSONObject action, final ConversationController.ResultListener callback) {
        if (!isAvailable()) {
            callback.onResult(VehicleTools.buildOutcome("FAILED", "会话已结束。"));
            return () -> {};
        }
        String type = action.optString("tool");
        if (type.equals("read_assistant_status")) {
            callback.onResult(VehicleTools.buildOutcome("SUCCESS",
                    EvaManager.getInstance(this).getStatusMessage()));
            return () -> {};
        }
        if (type.equals("read_vehicle_state")) {
            // The snapshot reaches the controller only if the page is still available when it
            // arrives.
            return vehicleTools.readVehicleState(action.optString("signal"), snapshot -> {
                if (isAvailable()) callback.onResult(snapshot);
            });
        }
        // Camera inspection is always refused here. The user has to go through the image question
        // flow and confirm the preview.
        if (type.equals("inspect_camera")) {
            callback.onResult(VehicleTools.buildOutcome("FAILED",
                    "请点「图片问答」选择图片或系统开放的镜头，预览确认后发送；无法自动选择车身摄像头。"));
            return () -> {};
        }
        // Any other tool, including an empty one, is passed to executeScene with the action
        // unchanged.
        return vehicleTools.executeScene(action, callback::onResult);
    }

    @Override public void reportEvent(JSONObject payload) {
        if (!isAvailable()) return;
        // Stored even when the state is not a proposal. The confirm button is what limits when
        // confirmPendingAction can be reached.
        pendingResult = payload;
        String answer = payload.optString("answer");
        JSONArray scenes = payload.optJSONArray("steps");
        // Example: answer "OK" with two steps gives "OK\n\n1. name\ndesc\n\n2. name\ndesc". A step
        // that is not an object is read through optJSONObject.
        StringBuilder text = new StringBuilder(answer);
        if (scenes != null) {
            for (int i = 0; i < scenes.length(); i++) {
                JSONObject scene = scenes.optJSONObject(i);
                text.append("\n\n").append(i + 1).append(". ").append(scene.optString("name"))
                        .append("\n").append(scene.optString("desc"));
            }
        }
        answerView.setText(text.toString());
        String state = payload.optString("state");
        // thinking, running and proposal each get their own status text. Every other state,
        // including an empty one, shows the ready hint.
        statusView.setText(state.equals("thinking") ? "EVA 正在想一想…"
                : (state.equals("running") ? "EVA 正在处理…"
                : (state.equals("proposal") ? "请核对下方操作" : "可以继续说话，或输入下一句")));
        confirmView.setVisibility(state.equals("proposal") ? VISIBLE : GONE);
        // Speech is only for end states and proposals, and only when the answer differs from the
        // last one spoken, so repeated events of one turn are read aloud once.
        if ((state.equals("completed") || state.equals("proposal")
                || state.equals("failed")) && !answer.equals(lastAnswer)) {
            lastAnswer = answer;
            voiceOutput.speak(answer);
        }
    }

    @Override public JSONObject fetchJson(String phrase) {
        return vehicleTools.buildSceneSnapshot(phrase);
    }

    /**
     * Without consent, a fixed local reply is returned at once and the consent flow is queued. If
     * the user accepts, the same text is sent again as a new question.
     */
    @Override public String forwardJson(String userText, JSONObject context) {
        final String question = userText;
        String result;
        if (isListening()) {
            try {
                result = visionClient.ask(question);
            } catch (Exception e) {
                result = VisionClient.errorMessage(e);
            }
        } else {
            result = "本地功能仍可使用；同意在线问答后即可聊天。";
            // Posted to the main handler, so the consent dialog is built on the main thread even
            // when this method is called from another thread.
            mainHandler.post(() -> queueTextQuery(question));
        }
        // The reply is wrapped in a JSON object of kind reply with an empty calls array.
        return wrapReply(result);
    }

    private void queueTextQuery(String text) {
        if (isAvailable()) requireOnlineConsent(() -> sendText(text));
    }

    private void sendText(String text) { sendQuestion(text); }
    private void sendCurrentInput() { sendQuestion(inputField.getText().toString()); }
    private void onOnlineEnabled(TextView button) {
        button.setText("关闭在线问答");
        showMessage("在线问答已启用。");
    }

    /**
     * Turning online mode off cancels work, resets the vision session and clears the flag. Turning
     * it on goes through the same consent dialog and relabels the button only once it is accepted.
     */
    private void toggleOnline(TextView button, View v) {
        if (isListening()) {
            cancelPending();
            visionClient.reset();
            getSharedPreferences("eva_companion_privacy", MODE_PRIVATE).edit()
                    .putBoolean("online_v2", false).apply();
            button.setText("启用在线问答");
            showMessage("在线问答已关闭，当前在线对话已清空。本地功能仍可使用。");
        } else {
            requireOnlineConsent(() -> onOnlineEnabled(button));
        }
    }

    /**
     * Starting click action for the online toggle button in showPreferences. The next line
     * replaces it with a listener that can reach the button.
     */
    private static void noOpOnlineToggle() {}
    /**
     * Approves the last proposal by its task_id and decision_token. Without a stored payload, the
     * tap does nothing.
     */
    private void confirmPendingAction() {
        if (assistant != null && pendingResult != null) {
            assistant.resolveTask(pendingResult.optString("task_id"),
                    pendingResult.optString("decision_token"), true);
        }
    }

    private void showMemoryDialog() {
        new AlertDialog.Builder(this)
                .setTitle("EVA 的记忆")
                .setMessage(memory.describe())
                .setPositiveButton("清空", (dialog, which) -> onClearMemoryConfirmed(dialog, which))
                .setNegativeButton("返回", null)
                .show();
    }

    /**
     * Running work is cancelled before the memory is cleared.
     */
    private void onClearMemoryConfirmed(DialogInterface dialog, int which) {
        cancelPending();
        memory.clear();
    }

    private void showPreferences() {
        LinearLayout values = ViewFactory.createColumn(this);
        values.setPadding(dp(20), dp(8), dp(20), 0);
        values.addView(ViewFactory.createSecondaryText(this, "希望 EVA 怎么称呼你"));

        final EditText name = new EditText(ViewFactory.themedContext(this));
        name.setHint("填写称呼，可留空");
        name.setTextColor(ViewFactory.themedContext(this).getResources().getColor(R.color.text));
        name.setHintTextColor(ViewFactory.themedContext(this).getResources().getColor(R.color.text_secondary));
        name.setText(memory.getName());
        // Names are limited to 16 characters.
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        values.addView(name);

        final Switch speak = new Switch(this);
        speak.setText("朗读 EVA 的回答");
        speak.setChecked(memory.isSpeak());
        values.addView(speak);
        final Switch overlay = new Switch(this);
        overlay.setText("在其他应用上显示 EVA");
        overlay.setChecked(CompanionOverlay.isEnabled(this));
        values.addView(overlay);
        values.addView(ViewFactory.createSecondaryText(this, PRIVACY_NOTICE));

        // The label reflects the current consent flag when the dialog opens.
        TextView onlineOption = makeButton(isListening() ? "关闭在线问答" : "启用在线问答", false,
                EvaCompanionActivity::noOpOnlineToggle);
        onlineOption.setOnClickListener(v -> toggleOnline(onlineOption, v));
        values.addView(onlineOption);
        values.addView(makeButton("查看 / 清空记忆", false, this::showMemoryDialog));

        new AlertDialog.Builder(this)
                .setTitle("EVA 偏好")
                .setView(values)
                .setPositiveButton("保存", (dialog, which) -> savePreferences(name, speak, overlay, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Applied only when the user taps save. Cancel discards every change made in the dialog.
     */
    private void savePreferences(EditText name, Switch speak, Switch overlay, DialogInterface dialog, int which) {
        cancelPending();
        memory.setName(name.getText().toString());
        memory.setSpeak(speak.isChecked());
        CompanionOverlay.setEnabled(this, overlay.isChecked());
        // The overlay preference is saved first. If drawing over other apps is not yet allowed,
        // the system settings page for this package is opened.
        if (overlay.isChecked() && !android.provider.Settings.canDrawOverlays(this)) {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName())));
        }
    }

    private void showUsageHelp() {
        showMessage("可说或输入：查看场景、运行功能＋名称、运行场景＋名称、查看记忆、清空记忆、叫我＋称呼、"
                + "记住：＋偏好。\n\n在线问答需先同意发送问题和近期在线对话。图片每次预览确认后才发送；"
                + "本地功能、目录与记忆不会自动上传。");
    }

    private void cancelPending() {
        // Bumped first, so any result already posted with an older sequence is dropped.
        requestSeq++;
        if (visionClient != null) visionClient.cancelSession();
        if (pendingTask != null) {
            // cancel(true) interrupts a running task, and purge removes cancelled tasks from the
            // queue so they stop occupying its two places.
            pendingTask.cancel(true);
            pendingTask = null;
            worker.purge();
        }
        if (vehicleTools != null) vehicleTools.cancelPending();
        stopListening();
        if (voiceOutput != null) voiceOutput.stop();
        if (cameraSource != null) cameraSource.cancelCapture();
        clearPendingImage();
        if (assistant != null) assistant.stop();
        pendingCallback = null;
        if (confirmView != null) confirmView.setVisibility(GONE);
        // The status text changes only while the page is in the foreground. During release it is
        // left as it is.
        if (resumed && statusView != null) statusView.setText("已停止，可继续提问或使用本地口令");
    }

    private void stopListening() {
        // Callback ids make late SpeechRecognizer messages harmless before the
        // recognizer itself is cancelled, destroyed, and replaced by null.
        recognitionId++;
        // The 15-second timer is removed on every end path, so it cannot fire for a later session.
        mainHandler.removeCallbacks(listenTimeout);
        SpeechRecognizer oldRecognizer = recognizer;
        recognizer = null;
        if (oldRecognizer != null) {
            // cancel and destroy are guarded one at a time, so a failure in cancel does not skip
            // destroy.
            try { oldRecognizer.cancel(); } catch (Exception ignored) {}
            try { oldRecognizer.destroy(); } catch (Exception ignored) {}
        }
    }

    private String wrapReply(String text) {
        return EvaProtocol.jsonOf("kind", "reply", "reply", text, "calls", new JSONArray()).toString();
    }

    /**
     * The bytes are zeroed before the reference is dropped.
     */
    private void clearPendingImage() {
        if (pendingImage != null) {
            Arrays.fill(pendingImage, (byte) 0);
            pendingImage = null;
        }
    }

    private TextView makeButton(String label, boolean primary, Runnable click) {
        TextView button = ViewFactory.createButton(this, label, primary);
        button.setOnClickListener(v -> click.run());
        return button;
    }

    private void addWeightedButton(LinearLayout row, View button) {
        // A width of 0 with weight 1 splits the row evenly among its buttons, with small side
        // margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(60), 1);
        params.setMargins(dp(4), dp(6), dp(4), 0);
        row.addView(button, params);
    }

    private int dp(int value) { return ViewFactory.dpToPx(this, value); }
    private void showMessage(String message) {
        // No dialog is shown while the activity is finishing.
        if (!isFinishing()) new AlertDialog.Builder(this).setMessage(message).setPositiveButton("知道了", null).show();
    }
}
