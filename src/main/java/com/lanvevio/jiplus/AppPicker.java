/*
 * Builds the dialogs that link music-app functions to buttons and knobs. showJilistenSetup lists
 * every PlaybackUri title plus one extra entry for resuming after a call, and onMenuItemSelected
 * routes the chosen index. The last entry opens the auto-resume choice, entries 11 and 3 first
 * open the paged playlist picker, and the rest go straight to playOrChoose. playOrChoose runs an
 * existing binding for that URI if one is selected for the current car. Otherwise it chains the
 * category dialog, the binding-type dialog and saveItem, which appends a new binding and runs it,
 * but only if the car captured at the start is still current.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntConsumer;

final class AppPicker {
    /**
     * Drops the choice if the vehicle profile changed after the dialog opened. Item 1 is the
     * second option, which turns on auto-resume, and any other item turns it off; stopActive runs
     * in both cases.
     */
    private static void toggleAutoContinue(String profile, DeviceRepository repository, MainActivity activity, DialogInterface dialog, int item) {
        if (!profile.equals(repository.getVehicleProfileId())) {
            return;
        }
        repository.setJilistenAutoResume(item == 1);
        AudioHandoffManager.stopActive();
        Toast.makeText(activity, item == 1 ? "已开启；请同时更新吉听，倒计时中可取消" : "已关闭自动续播", Toast.LENGTH_LONG).show();
    }

    /**
     * The one-element arrays let the lambdas below refer to the dialog, session and page loader,
     * which are assigned only after those lambdas exist; loadPage must call itself for the page
     * buttons.
     */
    static void showPlaylistPicker(MainActivity activity, PlaylistPicker callback) {
        final LinearLayout content = ViewFactory.createColumn(activity);
        final TextView status = ViewFactory.createSecondaryText(activity, "正在读取吉听歌单…");
        content.addView(status);
        final LinearLayout list = ViewFactory.createColumn(activity);
        content.addView(list);
        final AlertDialog[] dialogs = new AlertDialog[1];
        dialogs[0] = ViewFactory.showDialog(activity, "选择吉听歌单", "使用吉听本机已有的歌单；选择后不会立即播放", content, null, "返回", null);
        // If no dialog could be shown, no session is created and nothing is requested.
        if (dialogs[0] == null) return;
        final AutomationSession[] sessions = new AutomationSession[1];
        // The session is given a check that holds only while the activity is not finishing and the
        // dialog is still showing.
        sessions[0] = new AutomationSession(activity, () -> !activity.isFinishing() && dialogs[0].isShowing(), null);
        final IntConsumer[] loadPage = new IntConsumer[1];
        
        // Each page clears the list before its request, so rows from the previous page never mix
        // with the new ones; pages step by 30 items from the given offset.
        loadPage[0] = (offset) -> {
            status.setText("正在读取吉听歌单…");
            list.removeAllViews();
            Bundle request = new Bundle();
            request.putInt("offset", offset);
            sessions[0].send("playlists", request, (result, error) -> {
                // A reply that arrives after the dialog was dismissed is ignored.
                if (!dialogs[0].isShowing()) {
                    return;
                }
                if (error != null) {
                    status.setText(error);
                    return;
                }
                ArrayList<Bundle> items = result.getParcelableArrayList("items");
                // A null or empty item list only changes the status text; the paging rows below
                // are still added.
                status.setText(items == null || items.isEmpty() ? "还没有歌单，请先在吉听创建或导入" : "选择一个歌单");
                if (items != null) {
                    for (final Bundle item : items) {
                        ViewFactory.addMenuRow(activity, list, R.drawable.bg_tile_blue, R.drawable.ic_music, item.getString("title"), item.getString("subtitle"), (btn) -> {
                            // Dismissing first fires the dismiss listener, which closes the
                            // session before the caller's callback runs.
                            dialogs[0].dismiss();
                            callback.onPlaylistPicked(item.getString("id"), item.getString("title"));
                        });
                    }
                }
                // With total 75 and offset 60, this adds a previous-page row to offset 30, and the
                // check below adds no next row because 90 is not below 75.
                if (offset > 0) {
                    ViewFactory.addMenuRow(activity, list, R.drawable.bg_tile_blue, R.drawable.ic_music, "上一页", "", (btn) -> {
                        loadPage[0].accept(Math.max(0, offset - 30));
                    });
                }
                if (offset + 30 < result.getInt("total")) {
                    ViewFactory.addMenuRow(activity, list, R.drawable.bg_tile_blue, R.drawable.ic_music, "下一页", "", (btn) -> {
                        loadPage[0].accept(offset + 30);
                    });
                }
            });
        };
        
        // Closing the session on dismiss covers every way the dialog can go away, including
        // picking a row.
        dialogs[0].setOnDismissListener((dialog) -> sessions[0].close());
        loadPage[0].accept(0);
    }

    static void showJilistenSetup(MainActivity activity, FunctionCatalog functionCatalog) {
        // The title list is one slot longer than TITLES, so the extra entry's index is always
        // TITLES.length.
        final String[] uriList = Arrays.copyOf(PlaybackUri.TITLES, PlaybackUri.TITLES.length + 1);
        uriList[uriList.length - 1] = "喊话后继续吉听";
        // The 17 fixed subtitles are padded to 18, leaving the last slot for the auto-resume
        // status set just below.
        String[] subtitles = Arrays.copyOf(new String[]{
            "封面、歌曲和收藏状态；旋转浏览，按下确认", 
            "重复按下仍保持收藏", 
            "播放吉听本机的收藏列表", 
            "从吉听选择已有歌单", 
            "顺序 → 列表循环 → 单曲循环 → 随机", 
            "沿用吉听的桌面歌词设置", 
            "只控制吉听，保留当前队列", 
            "切换吉听下一首", 
            "切换吉听上一首", 
            "绑定旋钮长按；需增强连接支持按下和松开", 
            "点一下调低，再点一下恢复；最长五分钟", 
            "记住原队列、位置和音效，再播放所选歌单；仅限车内", 
            "期间手动调整播放后不覆盖新的选择", 
            "三秒内逐渐降低音乐并暂停", 
            "当前歌曲结束时暂停；手动调整会取消", 
            "保存当前歌曲及时间位置", 
            "从音乐卡片选择书签继续听"
        }, 18);
        subtitles[subtitles.length - 1] = new DeviceRepository(activity).isJilistenAutoResume() ? "已开启 · 结束后倒数 5 秒，可取消" : "保持暂停 · 可选择倒数 5 秒后继续";
        ViewFactory.showListDialog(activity, "吉听互联", "先添加功能，再选择使用它的按键或旋钮", uriList, subtitles,
                (dialog, item) -> onMenuItemSelected(uriList, activity, functionCatalog, dialog, item));
    }

    static void showContinueAfterCallDialog(MainActivity activity) {
        final DeviceRepository repository = new DeviceRepository(activity);
        // The profile is read when the dialog opens, so toggleAutoContinue can reject a choice
        // made after the vehicle changed.
        final String profile = repository.getVehicleProfileId();
        ViewFactory.showChoiceDialog(activity, "喊话后继续吉听", "仅恢复喊话前正在播放的歌曲；倒计时可取消，换歌、手动暂停或灭屏后不会自动播放。当前：" + (repository.isJilistenAutoResume() ? "5 秒后继续" : "保持暂停"), new String[]{"保持暂停（默认）", "5 秒后继续播放"}, (dialog, item) -> toggleAutoContinue(profile, repository, activity, dialog, item));
    }

    private static void playOrChoose(MainActivity activity, FunctionCatalog functionCatalog, String uri, String title) {
        // The car id is captured before any dialog opens; saveItem compares it again at the end.
        final String car = CarModels.getCurrent().id;

        // The first binding with the same action that is selected for this car is run at once, and
        // no new binding is created.
        for (FunctionCatalog.Binding function : functionCatalog.allBindings()) {
            if (uri.equals(function.action) && FunctionFilter.isSelectedForCar(function)) {
                activity.runPreset(function);
                return;
            }
        }

        // The category dialog is offered "媒体" as the suggested category; the chosen category is
        // passed on to the binding-type step.
        ActionDialogs.showAddToCategoryDialog(activity, functionCatalog, title, "媒体", (category) -> {
            promptForName(activity, title, car, functionCatalog, uri, category);
        });
    }

    private static void promptForName(MainActivity activity, String title, String car, FunctionCatalog functionCatalog, String uri, String category) {
        activity.showBindingTypeDialog(title, "", (bindingMode) -> {
            saveItem(car, functionCatalog, title, uri, category, activity, bindingMode);
        });
    }

    private static void saveItem(String car, FunctionCatalog functionCatalog, String title, String uri, String category, MainActivity activity, String bindingMode) {
        // The car may have changed while the dialogs were open.
        if (!car.equals(CarModels.getCurrent().id)) {
            return;
        }

        // Builds a new binding with a fresh id, the given title and URI, and fixed values for the
        // remaining constructor fields; the fields set below bind it to the captured car.
        FunctionCatalog.Binding newEntry = new FunctionCatalog.Binding(functionCatalog.newFunctionId(), title, uri, 0, 0, "APP", "", "1", "direct", "", "");
        newEntry.vehicleProfileId = car;
        newEntry.menuCategory = category;
        newEntry.inputModes = FunctionCatalog.normalizeInputModes(bindingMode);
        newEntry.dedicated = true;
        newEntry.builtIn = true;
        newEntry.title = title;

        // The new binding runs only if appendBinding reports success; otherwise the user is asked
        // to retry.
        if (functionCatalog.appendBinding(newEntry)) {
            activity.runPreset(newEntry);
        } else {
            Toast.makeText(activity, "未能保存，请重试", Toast.LENGTH_LONG).show();
        }
    }

    private static void playTemporaryScene(MainActivity activity, FunctionCatalog functionCatalog, String id, String title) {
        // Uri.encode escapes reserved characters in the playlist id, so a ":" in the id cannot
        // split the URI's colon-separated fields.
        playOrChoose(activity, functionCatalog, "jilisten:scene_playlist:" + Uri.encode(id), "吉听 · 临时播放「" + title + "」");
    }

    private static void playPlaylist(MainActivity activity, FunctionCatalog functionCatalog, String id, String title) {
        playOrChoose(activity, functionCatalog, PlaybackUri.playlistUri(id), "吉听 · " + title);
    }

    private static void onMenuItemSelected(String[] uriList, MainActivity activity, FunctionCatalog functionCatalog, DialogInterface dialog, int item) {
        // This check comes first, so the appended entry is recognised by position whatever the
        // length of TITLES.
        if (item == uriList.length - 1) {
            showContinueAfterCallDialog(activity);
        } else if (item == 11) {
            // Entries 11 and 3 need a playlist to be picked first.
            showPlaylistPicker(activity, (id, title) -> {
                playTemporaryScene(activity, functionCatalog, id, title);
            });
        } else if (item == 3) {
            showPlaylistPicker(activity, (id, title) -> {
                playPlaylist(activity, functionCatalog, id, title);
            });
        } else {
            // All other indexes use ALL_URIS and TITLES at the same position, so those two arrays
            // must stay in step with the menu order.
            playOrChoose(activity, functionCatalog, PlaybackUri.ALL_URIS[item], PlaybackUri.TITLES[item]);
        }
    }

    /**
     * Receives the id and title of the playlist row the user tapped.
     */
    interface PlaylistPicker {
        void onPlaylistPicked(String id, String title);
    }
}
