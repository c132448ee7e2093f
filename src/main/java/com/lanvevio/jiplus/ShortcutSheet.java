/*
 * Shows a floating overlay card that controls music playback and browses paged lists, and it is
 * driven by touch and by rotary key events passed to onKey. show7 builds the views and adds the
 * window; only then does it create the drag helper and the AutomationSession, request the initial
 * state and start the poll and auto-close timers. The focusables list is the rotation ring shared
 * by every step: a fixed prefix of control buttons followed by the buttons of whatever list is
 * open. List requests carry requestSeq so that stale replies are dropped, and commands run one at
 * a time behind the busy flag. close tears everything down and runs onClose.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Only the first close after a successful show7 does the teardown; later calls only close the
 * DisplayCoordinator again.
 */
final class ShortcutSheet implements AutoCloseable {

    private final Context appContext;
    private final WindowManager windowManager;
    private final DisplayCoordinator touchRegionHelper;
    private final String title;
    /**
     * Polled by pollTask and consulted by isPlaybackAvailable; once it reports false, the card
     * closes itself within about 500 ms.
     */
    private final BooleanSupplier availability;
    private final Runnable onClose;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rotation order of all focusable buttons, in creation order. After show7 it holds the four
     * playback buttons, the four picker-row buttons, the three bottom-row buttons and finally the
     * close button, which is 12 entries.
     */
    private final List<View> focusables = new ArrayList<>();
    /**
     * Snapshot of the bottom-row buttons, which setListMode removes from the ring while a list is
     * open and reinserts afterwards.
     */
    private final List<View> bottomFocusables = new ArrayList<>();
    private LinearLayout rootLayout;
    private LinearLayout listContainer;
    private LinearLayout bottomRow;
    private ScrollView listScroll;
    private AutomationSession playbackClient;
    private DragCard dragHelper;
    private GestureTestDialogs.WindowLayoutScope overlayHandle;
    private ImageView artworkView;
    private TextView titleView;
    private TextView artistView;
    private TextView statusView;
    private TextView playButton;
    private TextView favoriteButton;
    private TextView modeButton;
    private WindowManager.LayoutParams windowParams;
    private boolean shown;
    private boolean busy;
    private boolean showingList;
    /**
     * Card height used while a list is showing; the window itself starts at WRAP_CONTENT.
     */
    private int expandedHeight;
    /**
     * Index 1 is the play button, because index 0 is "previous".
     */
    private int focusIndex = 1;
    /**
     * Length of the fixed prefix of focusables; entries beyond it belong to the open list and are
     * dropped by trimFocusables.
     */
    private int fixedFocusCount;
    /**
     * Empty means no list is open, so Back closes the card instead of leaving a list.
     */
    private String currentList = "";
    private String playlistId = "";
    /**
     * Bumped by loadList, by Back and by close; a list reply whose captured sequence no longer
     * matches is ignored.
     */
    private int requestSeq;
    private int pageOffset;
    /**
     * Copy of the latest now-playing bundle; sendFavoriteToggle reads its favorite flag to pick
     * the command.
     */
    private Bundle state = new Bundle();
    /**
     * media_id concatenated with artwork_key, so artwork is fetched only when this combination
     * changes.
     */
    private String artworkKey = "";

    /**
     * Uses the value returned by DeviceRepository.getCurrentMac() as the title, which is later
     * handed to DragCard.
     */
    ShortcutSheet(Context context,
                  BooleanSupplier availability,
                  Runnable onClose) {
        this(context, new DeviceRepository(context).getCurrentMac(), availability, onClose);
    }

    ShortcutSheet(Context context,
                  String title,
                  BooleanSupplier availability,
                  Runnable onClose) {
        // Every view is built from the themed context, while the WindowManager comes from the
        // context that was passed in.
        this.appContext = ThemeColors.themedContext(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.title = title;
        this.availability = availability;
        this.onClose = onClose;
        // The DisplayCoordinator pulls the current display ids through touchRegion whenever it
        // needs them.
        this.touchRegionHelper = new DisplayCoordinator(context, this::touchRegion);
    }

    /**
     * Returns false when overlay permission is missing or the window cannot be added, leaving
     * shown false. The drag helper, playback client and timers are created only after addView
     * succeeds.
     */
    boolean show7() {
        if (!Settings.canDrawOverlays(appContext)) return false;
        rootLayout = new LinearLayout(appContext);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        rootLayout.setPadding(pad, pad, pad, pad);
        touchRegionHelper.watchView(rootLayout);
        rootLayout.setBackground(card(colorOf(R.color.card), 0));
        rootLayout.setElevation(dp(12));

        LinearLayout header = row();
        artworkView = new ImageView(appContext);
        artworkView.setImageResource(R.drawable.ic_music);
        artworkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artworkView.setContentDescription("歌曲封面");
        header.addView(artworkView, new LinearLayout.LayoutParams(dp(76), dp(76)));
        LinearLayout songText = new LinearLayout(appContext);
        songText.setOrientation(LinearLayout.VERTICAL);
        songText.setPadding(dp(16), 0, dp(8), 0);
        titleView = text("吉听音乐", 22, true);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        artistView = text("正在连接…", 15, false);
        artistView.setMaxLines(1);
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        songText.addView(titleView);
        songText.addView(artistView);
        header.addView(songText, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView close = button("收起", this::closeCard, false);
        header.addView(close, new LinearLayout.LayoutParams(dp(64), dp(48)));
        rootLayout.addView(header);

        statusView = text("正在读取播放状态", 14, false);
        statusView.setPadding(0, dp(8), 0, dp(8));
        rootLayout.addView(statusView);

        LinearLayout first = row();
        addRowButton(first, button("上一首", this::sendPrevious, true));
        playButton = button("播放", this::sendToggle, true);
        addRowButton(first, playButton);
        addRowButton(first, button("下一首", this::sendNext, true));
        favoriteButton = button("收藏", this::sendFavoriteToggle, true);
        addRowButton(first, favoriteButton);
        rootLayout.addView(first);

        LinearLayout pickerRow = row();
        addRowButton(pickerRow, button("播放队列", this::openQueue, true));
        addRowButton(pickerRow, button("我的歌单", this::openPlaylists, true));
        modeButton = button("播放模式", this::sendModeToggle, true);
        addRowButton(pickerRow, modeButton);
        addRowButton(pickerRow, button("下首点歌", this::openNextPlaylists, true));
        rootLayout.addView(pickerRow);

        bottomRow = row();
        addRowButton(bottomRow, button("歌曲书签", this::openBookmarks, true));
        addRowButton(bottomRow, button("记下时间", this::addBookmark, true));
        addRowButton(bottomRow, button("失败接续", this::openFallbackPlaylists, true));
        rootLayout.addView(bottomRow);
        // Captured before the ring is built so setListMode can later remove and restore exactly
        // these three buttons.
        for (int i = 0; i < bottomRow.getChildCount(); i++) {
            bottomFocusables.add(bottomRow.getChildAt(i));
        }

        listScroll = new ScrollView(appContext);
        listScroll.setFillViewport(false);
        listScroll.setVisibility(View.GONE);
        // Any touch on the list restarts the auto-close timer; returning false lets the ScrollView
        // still scroll.
        listScroll.setOnTouchListener(this::onTouch);
        listContainer = new LinearLayout(appContext);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(listContainer);
        // A zero height with weight 1 lets the list take whatever space remains between the
        // controls and the hint.
        rootLayout.addView(listScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        TextView gestureHint = text("旋转选择 · 按下确认 · 双击返回\n长按歌曲信息移动 · 长按边缘调整大小",
            13, false);
        gestureHint.setGravity(Gravity.CENTER);
        gestureHint.setPadding(0, dp(8), 0, 0);
        rootLayout.addView(gestureHint);
        // The close button is created non-focusable and appended here, so it sits last in the ring
        // and rotating backwards from index 0 lands on it.
        focusables.add(close);
        // Records 12 fixed entries at this point.
        fixedFocusCount = focusables.size();

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // Caps the card at 600 dp but keeps a 24 dp margin. For example, on a 1.5 density screen
        // 800 px wide, dp(600) is 900, so the width becomes 800 - 36 = 764 px.
        int width = Math.min(dp(600), size.x - dp(24));
        int height = Math.min(dp(520), size.y - dp(40));
        // Not focusable and not touch-modal, so key focus stays elsewhere (keys arrive through
        // onKey) and touches outside the card reach the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);
        expandedHeight = height;
        windowParams = params;
        // The window starts wrapped to its content at the bottom centre; only list mode asks
        // DragCard for expandedHeight.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = dp(20);
        params.setTitle("吉听音乐卡片");
        overlayHandle = GestureTestDialogs.applyDialogLayout(params, size, appContext);
        // The returned handle's offset further limits how tall the list mode may grow.
        if (overlayHandle != null) expandedHeight = Math.min(expandedHeight, overlayHandle.offset);
        try {
            windowManager.addView(rootLayout, params);
            shown = true;
        } catch (Exception ignored) {
            if (overlayHandle != null) overlayHandle.close();
            return false;
        }
        touchRegionHelper.updateDisplays();
        dragHelper = new DragCard(appContext, rootLayout, header, windowManager,
            params, title, this::cancelAutoClose, this::resetAutoClose);
        playbackClient = new AutomationSession(appContext, this::isPlaybackAvailable,
            this::onNowPlayingUpdate);
        // The reply to this first request only updates the status text; actual now-playing data
        // arrives through onNowPlayingUpdate.
        playbackClient.send("state", null, this::onStateReceived);
        refreshFocus();
        resetAutoClose();
        // Starts the 500 ms availability poll.
        handler.post(pollTask);
        return true;
    }

    /**
     * Gate handed to AutomationSession; it reports false once the card is closed or when
     * availability says so.
     */
    private boolean isPlaybackAvailable() {
        return shown && BoolUtils.evaluate(availability);
    }

    void showBookmarks() {
        if (shown) loadList("bookmarks", 0);
    }

    boolean isShown() {
        return shown;
    }

    /**
     * The DisplayCoordinator is closed on every call. The rest runs once: bumping requestSeq
     * invalidates pending list replies, and clearing the handler cancels closeTask, pollTask and
     * any delayed close.
     */
    @Override
    public void close() {
        touchRegionHelper.close();
        if (!shown) return;
        shown = false;
        requestSeq++;
        handler.removeCallbacksAndMessages(null);
        if (dragHelper != null) dragHelper.close();
        if (playbackClient != null) playbackClient.close();
        try {
            windowManager.removeView(rootLayout);
        } catch (Exception ignored) {
        }
        if (overlayHandle != null) overlayHandle.close();
        focusables.clear();
        onClose.run();
    }

    private boolean onTouch(View ignored, MotionEvent event) {
        resetAutoClose();
        return false;
    }

    /**
     * Returns false only when the card is not shown; every other key is consumed, and keys that
     * are not recognised change nothing. Rotation moves by pressCount, with 0 treated as 1, and
     * floorMod wraps negatives. For example, with 12 entries, index 0 and pressCount -1, focus
     * moves to 11, the close button.
     */
    boolean onKey(int action, int pressCount) {
        if (!shown) return false;
        resetAutoClose();
        if (ModelCodeChecker.isRotationKey(action)) {
            if (focusables.isEmpty()) return true;
            // A key that arrives when the ring is empty is swallowed rather than dividing by zero
            // in floorMod.
            focusIndex = Math.floorMod(focusIndex + (pressCount == 0 ? 1 : pressCount),
                focusables.size());
        } else if (action == 49) {
            // Confirm: click the focused item
            if (focusIndex >= 0 && focusIndex < focusables.size()) {
                focusables.get(focusIndex).performClick();
            }
            return true;
        } else if (action == 50 || action == 52) {
            // Back: leave the open list, or close the card when none is open
            if (currentList.isEmpty()) {
                close();
                return true;
            }
            // Bumping requestSeq here makes a list reply still in flight land harmlessly after the
            // list is dismissed.
            currentList = "";
            requestSeq++;
            listContainer.removeAllViews();
            setListMode(false);
            trimFocusables();
            // After leaving a list, focus returns to the play button.
            focusIndex = 1;
        } else {
            return true;
        }
        refreshFocus();
        return true;
    }

    private void closeCard() {
        close();
    }

    /**
     * Ignored after close. Empty title or artist fall back to fixed labels, and the status line is
     * left alone while a command is running so its progress text is not overwritten.
     */
    private void onNowPlayingUpdate(Bundle nextState) {
        if (!shown) return;
        state = new Bundle(nextState);
        String nextTitle = state.getString("title", "");
        titleView.setText(nextTitle.isEmpty() ? "吉听音乐" : nextTitle);
        artistView.setText(state.getString("artist", "").isEmpty()
            ? "吉听互联" : state.getString("artist"));
        if (!busy) statusView.setText(state.getString("message", ""));
        // The "requested" flag, not a separate playing flag, decides whether the button offers
        // pause or play.
        playButton.setText(state.getBoolean("requested") ? "暂停" : "播放");
        favoriteButton.setText(state.getBoolean("favorite") ? "已收藏" : "收藏");
        String mode = state.getString("mode", "");
        // Any mode other than the three named ones, including an empty one, is shown as sequential
        // play.
        modeButton.setText("SHUFFLE".equals(mode) ? "随机播放"
            : "SINGLE_LOOP".equals(mode) ? "单曲循环"
            : "LIST_LOOP".equals(mode) ? "列表循环" : "顺序播放");
        String key = state.getString("media_id", "") + state.getString("artwork_key", "");
        // A new key resets the cover to the placeholder first, so the old cover never stays on a
        // new track. A fetch is sent only when media_id is non-empty.
        if (!key.equals(artworkKey)) {
            artworkKey = key;
            artworkView.setImageResource(R.drawable.ic_music);
            Bundle args = new Bundle();
            args.putString("media_id", state.getString("media_id"));
            if (!state.getString("media_id", "").isEmpty()) {
                playbackClient.send("artwork", args, (artwork, message) ->
                    onArtworkLoaded(key, artwork, message));
            }
        }
    }

    /**
     * The key captured at request time must still match artworkKey, so a late reply for a previous
     * track is discarded.
     */
    private void onArtworkLoaded(String key, Bundle artwork, String ignored) {
        if (!shown || !key.equals(artworkKey) || artwork == null) return;
        byte[] data = artwork.getByteArray("artwork");
        // Payloads above 48 KiB (49152 bytes) are rejected before decoding; a decode failure
        // simply keeps the placeholder.
        if (data == null || data.length > 48 * 1024) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) artworkView.setImageBitmap(bitmap);
    }

    /**
     * Only an error or info message is shown; the bundle itself is not used.
     */
    private void onStateReceived(Bundle receivedState, String message) {
        if (message != null) statusView.setText(message);
    }

    private void sendPrevious() {
        sendCommand("previous", null, false);
    }

    private void sendToggle() {
        sendCommand("toggle", null, false);
    }

    private void sendNext() {
        sendCommand("next", null, false);
    }

    private void sendFavoriteToggle() {
        // If no state has arrived yet, getBoolean yields false and "favorite" is sent.
        sendCommand(state.getBoolean("favorite") ? "unfavorite" : "favorite", null, false);
    }

    private void sendModeToggle() {
        sendCommand("mode", null, false);
    }

    private void addBookmark() {
        sendCommand("bookmark_add", null, false);
    }

    private void openQueue() {
        loadList("queue", 0);
    }

    private void openPlaylists() {
        loadList("playlists", 0);
    }

    private void openNextPlaylists() {
        loadList("next_playlists", 0);
    }

    private void openBookmarks() {
        loadList("bookmarks", 0);
    }

    private void openFallbackPlaylists() {
        loadList("fallback_playlists", 0);
    }

    /**
     * Enters list mode, clears the previous list's buttons from both the container and the ring,
     * then requests the page. next_playlists reuses the "playlists" command, next_tracks maps to
     * "playlist_tracks" with the stored playlistId, and other types are sent under their own name.
     */
    private void loadList(String type, int offset) {
        if (!shown) return;
        setListMode(true);
        currentList = type;
        pageOffset = offset;
        int sequence = ++requestSeq;
        listContainer.removeAllViews();
        trimFocusables();
        statusView.setText("正在读取列表…");
        Bundle args = new Bundle();
        args.putInt("offset", offset);
        if ("next_tracks".equals(type)) args.putString("playlist_id", playlistId);
        String command = "next_playlists".equals(type) ? "playlists"
            : "next_tracks".equals(type) ? "playlist_tracks" : type;
        playbackClient.send(command, args, (result, error) ->
            onListLoaded(sequence, type, offset, result, error));
    }

    /**
     * Drops replies after close or superseded by a newer request; a non-null message is treated as
     * an error and leaves the list empty.
     */
    private void onListLoaded(int sequence, String type, int offset,
                              Bundle result, String message) {
        if (!shown || sequence != requestSeq) return;
        if (message != null) {
            statusView.setText(message);
            return;
        }
        List<Bundle> items = result.getParcelableArrayList("items");
        // With no items, only the queue gets its own hint; every other type shows the no-playlist
        // hint.
        statusView.setText(items == null || items.isEmpty()
            ? ("queue".equals(type) ? "队列为空，请选择一个歌单"
            : "还没有歌单，请在吉听创建或导入")
            : ("next_playlists".equals(type) ? "选择歌单，再选择下一首歌曲"
            : "next_tracks".equals(type) ? "选择下一首，当前歌曲继续播放；单曲循环将改为列表循环"
            : "fallback_playlists".equals(type) ? "播放失败时，选择全为本地歌曲的歌单接续；仅限车内"
            : "bookmarks".equals(type) ? "选择书签继续听；长按书签可删除"
            : "旋转选择，按下播放"));
        if (items != null) {
            for (Bundle item : items) {
                String line = item.getString("title", "") + (
                    item.getString("subtitle", "").isEmpty() ? "" : "\n" +
                        item.getString("subtitle", ""));
                // Each item button is appended to the ring after the fixed prefix, in list order.
                TextView button = button(line, () ->
                    onItemClick(type, item, result), true);
                button.setGravity(Gravity.CENTER_VERTICAL);
                button.setMaxLines(2);
                button.setEllipsize(TextUtils.TruncateAt.END);
                listContainer.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
                if ("bookmarks".equals(type)) {
                    button.setOnLongClickListener(ignored -> confirmBookmarkRemove(button,
                        item, offset, ignored));
                }
            }
        }
        // Pages hold 30 entries. For example, at offset 30 with total 75, both "previous" (back to
        // 0) and "next" (to 60) appear; at offset 60, 90 is not below 75, so only "previous"
        // appears.
        if (offset > 0) {
            listContainer.addView(button("上一页", () ->
                loadPrevPage(type, offset), true));
        }
        if (offset + 30 < result.getInt("total")) {
            listContainer.addView(button("下一页", () ->
                loadNextPage(type, offset), true));
        }
        // Focus goes to the first list entry (or the first paging button); if the page added
        // nothing, it goes to index 0.
        focusIndex = focusables.size() > fixedFocusCount ? fixedFocusCount : 0;
        refreshFocus();
        resetAutoClose();
    }

    /**
     * Every path that sends a command here asks for the card to close on success. next_playlists
     * is a two-step pick: it stores the chosen playlist id and reloads as next_tracks, whose click
     * then enqueues that track.
     */
    private void onItemClick(String type, Bundle item, Bundle result) {
        if ("bookmarks".equals(type)) {
            Bundle args = new Bundle();
            args.putString("bookmark_id", item.getString("id"));
            sendCommand("bookmark_play", args, true);
            return;
        }
        if ("next_playlists".equals(type)) {
            playlistId = item.getString("id", "");
            loadList("next_tracks", 0);
            return;
        }
        if ("next_tracks".equals(type)) {
            Bundle args = new Bundle();
            args.putString("playlist_id", playlistId);
            args.putString("media_id", item.getString("id"));
            args.putInt("index", item.getInt("index"));
            sendCommand("enqueue_next", args, true);
            return;
        }
        Bundle args = new Bundle();
        boolean queue = "queue".equals(type);
        if (queue) {
            args.putString("media_id", item.getString("id"));
            args.putInt("index", item.getInt("index"));
            // The queue's revision from the same reply travels with the selection.
            args.putLong("revision", result.getLong("revision"));
        } else {
            args.putString("playlist_id", item.getString("id"));
        }
        sendCommand(queue ? "select"
            : "fallback_playlists".equals(type) ? "fallback_playlist" : "playlist", args, true);
    }

    /**
     * While a command is in flight, further commands are silently dropped; busy is cleared only in
     * onCommandResult.
     */
    private void sendCommand(String command, Bundle args, boolean closeAfter) {
        if (busy || !shown) return;
        busy = true;
        statusView.setText("正在操作…");
        resetAutoClose();
        playbackClient.send(command, args, (result, error) ->
            onCommandResult(closeAfter, result, error));
    }

    /**
     * A long press turns the bookmark button into a confirmation. Its click listener is replaced,
     * so the next tap removes the bookmark, and any reload rebuilds the buttons and discards the
     * pending confirmation. Returning true consumes the long press.
     */
    private boolean confirmBookmarkRemove(TextView button, Bundle item, int offset,
                                          View ignored) {
        button.setText("删除这条书签？点一下确认，切换页面取消");
        button.setOnClickListener(click -> removeBookmark(item, offset, click));
        return true;
    }

    /**
     * Sent outside the busy gate and outside requestSeq; a successful reply reloads the same page.
     */
    private void removeBookmark(Bundle item, int offset, View ignored) {
        Bundle args = new Bundle();
        args.putString("bookmark_id", item.getString("id"));
        playbackClient.send("bookmark_remove", args, (result, error) ->
            onBookmarkRemoved(offset, result, error));
    }

    private void onBookmarkRemoved(int offset, Bundle result, String message) {
        if (message != null) {
            statusView.setText(message);
            return;
        }
        loadList("bookmarks", offset);
    }

    /**
     * busy is cleared even if the card was closed meanwhile. On success with closeAfter, a toast
     * is shown and close is posted after 1.1 s as a new runnable, which later
     * removeCallbacks(closeTask) calls do not cancel. Any other success shortens the idle timeout
     * to 3.5 s, and an error restores the full 15 s.
     */
    private void onCommandResult(boolean closeAfter, Bundle result, String message) {
        busy = false;
        if (!shown) return;
        statusView.setText(message == null ? result.getString("message", "已完成") : message);
        if (message == null && closeAfter) {
            Toast.makeText(appContext, result.getString("message", "已选择歌曲"),
                Toast.LENGTH_SHORT).show();
            handler.postDelayed(this::close, 1100);
        } else if (message == null) {
            handler.removeCallbacks(closeTask);
            handler.postDelayed(closeTask, 3500);
        } else {
            resetAutoClose();
        }
    }

    private void loadPrevPage(String type, int offset) {
        // Clamps to the first page.
        loadList(type, Math.max(0, offset - 30));
    }

    private void loadNextPage(String type, int offset) {
        loadList(type, offset + 30);
    }

    /**
     * Moves the ring to the tapped button, so touch and rotary selection stay in step before the
     * action runs.
     */
    private void onButtonClick(TextView view, Runnable action, View ignored) {
        int index = focusables.indexOf(view);
        if (index >= 0) {
            focusIndex = index;
            refreshFocus();
        }
        resetAutoClose();
        action.run();
    }

    private TextView text(String value, int size, boolean bold) {
        TextView textView = new TextView(appContext);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(colorOf(bold ? R.color.text : R.color.text_secondary));
        if (bold) textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    /**
     * Focusable buttons join the ring at the moment they are created, so creation order is
     * rotation order.
     */
    private TextView button(String value, Runnable action, boolean focusable) {
        TextView textView = text(value, 16, true);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(8), dp(6), dp(8), dp(6));
        textView.setMinHeight(dp(48));
        textView.setContentDescription(value);
        textView.setClickable(true);
        textView.setOnClickListener(view -> onButtonClick(textView, action, view));
        textView.setBackground(card(colorOf(R.color.card_inner), 0));
        if (focusable) focusables.add(textView);
        return textView;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(appContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private void addRowButton(LinearLayout parent, View button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, dp(52), 1.0f);
        params.setMargins(dp(3), dp(4), dp(3), dp(4));
        parent.addView(button, params);
    }

    private GradientDrawable card(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(16));
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    private int colorOf(int id) {
        return appContext.getResources().getColor(id);
    }

    private int dp(int value) {
        return ViewFactory.dpToPx(appContext, value);
    }

    /**
     * Removes list entries from the end until only the fixed prefix remains.
     */
    private void trimFocusables() {
        while (focusables.size() > fixedFocusCount) {
            focusables.remove(focusables.size() - 1);
        }
    }

    /**
     * Only when the mode changes is the fixed prefix rebuilt. Entering a list removes the three
     * bottom-row buttons (12 entries become 9); leaving reinserts them just before the last entry,
     * the close button (back to 12). Math.max keeps the insert index at 0 if the ring is empty.
     */
    private void setListMode(boolean list) {
        if (showingList != list) {
            trimFocusables();
            if (list) focusables.removeAll(bottomFocusables);
            else focusables.addAll(Math.max(0, focusables.size() - 1), bottomFocusables);
            fixedFocusCount = focusables.size();
            bottomRow.setVisibility(list ? View.GONE : View.VISIBLE);
            showingList = list;
        }
        listScroll.setVisibility(list ? View.VISIBLE : View.GONE);
        if (dragHelper != null) {
            // In list mode DragCard receives expandedHeight; otherwise it receives the measured
            // card height minus the list's measured height.
            dragHelper.place(list, list
                ? expandedHeight : rootLayout.getMeasuredHeight() - listScroll.getMeasuredHeight());
        }
    }

    /**
     * Redraws every entry so that only the focused one has the accent background and stroke. The
     * scroll check is posted so it runs with positions from after layout.
     */
    private void refreshFocus() {
        for (int i = 0; i < focusables.size(); i++) {
            focusables.get(i).setBackground(card(colorOf(i == focusIndex
                ? R.color.accent_soft : R.color.card_inner), i == focusIndex
                ? ThemeColors.getAccentColor(appContext) : 0));
        }
        if (focusIndex >= 0 && focusIndex < focusables.size()) {
            View target = focusables.get(focusIndex);
            target.post(() -> ensureVisible(target));
        }
    }

    /**
     * Scrolls only for entries inside the list, and only as far as needed. For example, with an
     * item at top 400 and bottom 464, scrollY 0 and height 300, it scrolls to 164.
     */
    private void ensureVisible(View target) {
        if (!shown || target.getParent() != listContainer) return;
        int top = target.getTop();
        int bottom = target.getBottom();
        int scrollY = listScroll.getScrollY();
        int height = listScroll.getHeight();
        if (top < scrollY) listScroll.scrollTo(0, top);
        else if (bottom > scrollY + height) listScroll.scrollTo(0, bottom - height);
    }

    /**
     * Idle timeout of 15 s, restarted by touches, keys and results.
     */
    private void resetAutoClose() {
        handler.removeCallbacks(closeTask);
        handler.postDelayed(closeTask, 15000);
    }

    /**
     * Handed to DragCard together with resetAutoClose.
     */
    private void cancelAutoClose() {
        handler.removeCallbacks(closeTask);
    }

    /**
     * Once the card is hidden, null is passed instead of the root view.
     */
    private int[] touchRegion() {
        return DisplayCoordinator.collectDisplayIds(shown ? rootLayout : null);
    }

    /**
     * A single stored instance, so removeCallbacks can find the pending auto-close.
     */
    private final Runnable closeTask = this::close;
    /**
     * Reschedules itself every 500 ms until availability turns false or close clears the handler.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!BoolUtils.evaluate(availability)) {
                close();
                return;
            }
            handler.postDelayed(this, 500);
        }
    };
}
