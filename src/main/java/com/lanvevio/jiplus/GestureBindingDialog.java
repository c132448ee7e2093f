/*
 * Builds and runs a full-page editor for the gesture bindings of one button: one or more named
 * action sets that map gesture keys to targets, an optional switch gesture that cycles the sets,
 * and an optional interrupt gesture. The constructor loads the stored scene for the car model and
 * button or builds a new one. Every picker then changes that one in-memory scene and calls
 * refresh, which rebuilds all rows. The scene is stored and onDone runs only when saveSettings
 * passes its car-model check and checkBindingConflict. The static checkSwitchConflict looks across
 * all device profiles for interrupt and switch gestures that collide.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance exists per opened dialog and holds the edit state. It is created only through
 * show9, which also builds the view.
 */
final class GestureBindingDialog {
  private final Activity activity;
  private final DeviceRepository buttonStore;
  private final FunctionCatalog functionRegistry;
  private final ActionConfig profileStore;
  private final RuleDraftManager ruleManager;
  private final String[] keyNames;
  private final String deviceType;
  private final String carModel;
  private final String buttonKey;
  private final List<String> buttonKeys;
  private final Runnable onDone;
  /**
   * The scene under edit, shared by every handler and changed in place. Cancelling the dialog
   * leaves the stored copy untouched because only saveSettings writes it back.
   */
  private final ActionUtil.GestureScene binding;

  /**
   * Stays null until showFullPageDialog returns, so the first refresh call inside initView skips
   * re-registering the dialog.
   */
  private AlertDialog dialog;
  private LinearLayout mainLayout;
  private LinearLayout footerLayout;
  /**
   * Null whenever there is only one set. Its scroll offset is read at the start of refresh so that
   * a rebuild keeps the tab strip where it was.
   */
  private DraggableTabStrip tileList;
  /**
   * Index into binding.sets of the set whose rows are shown. It is clamped on every refresh so it
   * stays in range after a removal.
   */
  private int selectedIndex;
  private boolean moreExpanded;
  /**
   * Set shown by the preview, kept apart from selectedIndex so that previewing does not change
   * which set is being edited.
   */
  private int demoIndex;

  static void show9(Activity activity, DeviceRepository buttonStore, FunctionCatalog functionRegistry,
      ActionConfig profileStore, RuleDraftManager ruleManager, String[] keyNames, String deviceType, String carModel,
      String buttonKey, List<String> buttonKeys, Runnable onDone) {
    // The constructor only loads state. initView builds the rows and opens the dialog.
    new GestureBindingDialog(activity,
        buttonStore,
        functionRegistry,
        profileStore,
        ruleManager,
        keyNames,
        deviceType,
        carModel,
        buttonKey,
        buttonKeys, onDone).initView();
  }

  private GestureBindingDialog(Activity activity, DeviceRepository buttonStore,
      FunctionCatalog functionRegistry, ActionConfig profileStore, RuleDraftManager ruleManager, String[] keyNames,
      String deviceType, String carModel, String buttonKey, List<String> buttonKeys, Runnable onDone) {
    this.activity = activity;
    this.buttonStore = buttonStore;
    this.functionRegistry = functionRegistry;
    this.profileStore = profileStore;
    this.ruleManager = ruleManager;
    this.keyNames = keyNames;
    this.deviceType = deviceType;
    this.carModel = carModel;
    this.buttonKey = buttonKey;
    this.buttonKeys = buttonKeys;
    this.onDone = onDone;
    // A null result means nothing is stored for this car model and button, so a default mapping is
    // built from the button's gesture keys.
    ActionUtil.GestureScene existing = profileStore.directSet(carModel, buttonKey);
    this.binding = existing != null ? existing : ActionUtil.buildMapping(profileStore, buttonKeys);
  }

  private void initView() {
    mainLayout = ViewFactory.createColumn(activity);
    ScrollView scrollView = new ScrollView(ViewFactory.themedContext(activity));
    scrollView.addView(mainLayout);
    // Runs before dialog is assigned. Its trailing post of showPopup is therefore skipped on this
    // first build.
    refresh();
    String title = (DeviceConstants.isUlanziName(deviceType)
        ? DeviceConstants.localizeKey(buttonKey)
        : ActionUtil.label(buttonKey)) + " · 手势直达";
    // saveSettings is the confirm handler. Its boolean result reports whether the scene was
    // accepted and stored.
    dialog = PageModeViews.showFullPageDialog(activity, title, "点选功能，完成后在上一页保存", scrollView, "完成配置", "取消", this::saveSettings);
  }

  private boolean saveSettings() {
    // The active car model can change while the dialog is open. Saving under the old id would
    // store the scene for the wrong car, so the save is refused.
    if (!carModel.equals(CarModels.getCurrent().id)) {
      showToast("车型已改变，请重新打开设置");
      return false;
    }
    String error = checkBindingConflict(binding, buttonKeys, deviceType);
    if (!error.isEmpty()) {
      showToast(error);
      return false;
    }
    profileStore.putDirectSet(carModel, buttonKey, binding);
    onDone.run();
    return true;
  }

  private void refresh() {
    // Read before the views are removed, because tileList is set to null and recreated just below.
    int scrollX = tileList == null ? 0 : tileList.getScrollX();
    mainLayout.removeAllViews();
    tileList = null;
    // Keeps the indices in range after sets are removed. For example, demoIndex 2 with two sets
    // left becomes 1.
    selectedIndex = Math.min(selectedIndex, binding.sets.size() - 1);
    demoIndex = Math.min(demoIndex, binding.sets.size() - 1);

    if (binding.hasMultipleSets()) {
      tileList = new DraggableTabStrip(activity,
          binding.sets,
          selectedIndex,
          scrollX,
          new DraggableTabStrip.TabListener() {
            @Override
            public void onMove(int fromIndex, int toIndex) {
              // Captures the set objects before the list is reordered, so selection and demo
              // follow their sets. Example: [A,B,C] with B selected (1), moving 0 to 2 gives
              // [B,C,A], and selectedIndex becomes 0.
              ActionUtil.ActionSet selected = binding.sets.get(selectedIndex);
              ActionUtil.ActionSet demo = binding.sets.get(demoIndex);
              binding.sets.add(toIndex, binding.sets.remove(fromIndex));
              selectedIndex = binding.sets.indexOf(selected);
              demoIndex = binding.sets.indexOf(demo);
              refresh();
            }

            @Override
            public void onSelect(int index) {
              selectedIndex = index;
              refresh();
            }
          });
      mainLayout.addView(tileList);
      mainLayout.addView(ViewFactory.createSecondaryText(activity, "长按上方标签拖动排序；保存后按此顺序切换。"));
    }
    String intro = binding.hasMultipleSets()
        ? keyLabel(binding.switchGesture) + "切换下一套，松手后保持；重启记住上次选择。"
        : "先选好这一套，需要时点“添加一套”。不用的动作留空即可。";
    mainLayout.addView(ViewFactory.createSecondaryText(activity, intro));

    // In full-page layout the rows go into a separate card placed inside mainLayout. Otherwise
    // footerLayout is mainLayout itself, and addTile targets one or the other accordingly.
    footerLayout = PageModeViews.usesFullPageLayout(activity) ? PageModeViews.createCardLayout(activity) : mainLayout;
    if (footerLayout != mainLayout) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.topMargin = ViewFactory.dpToPx(activity, 12);
      mainLayout.addView(footerLayout, params);
    }

    // The lambdas capture this set object rather than an index, so an edit still reaches the right
    // set after the tabs are reordered.
    ActionUtil.ActionSet current = binding.sets.get(selectedIndex);
    for (String key : buttonKeys) {
      // With several sets, the switch gesture only cycles sets, so it gets no action row. Its
      // binding in each set is kept.
      if (binding.hasMultipleSets() && key.equals(binding.switchGesture)) continue;
      addTile(keyLabel(key), actionLabel(current.getTarget(key)), IconResolver.getGestureIconRes(key), () -> editAction(current, key));
    }

    // A second gesture is needed for switching. The cap of 8 matches the eight names in
    // addProfile, which indexes those names by the current set count.
    if (buttonKeys.size() > 1 && binding.sets.size() < 8) {
      String detail = binding.hasMultipleSets()
          ? "为这个按键增加一套功能"
          : keyLabel(ActionUtil.preferredKey(buttonKeys)) + "切换两套功能";
      addTile("＋ 添加一套", detail, R.drawable.ic_plus, this::onAddClick);
    }
    if (buttonKeys.size() == 1) {
      mainLayout.addView(ViewFactory.createSecondaryText(activity, "此输入只有一种手势，可绑定功能；没有额外手势用于切换多套。"));
    }
    if (binding.hasMultipleSets()) {
      addTile("试试切换", "当前演示：" + binding.sets.get(demoIndex).name + " · 只看操作效果，不执行功能", R.drawable.ic_play, this::onPreviewClick);
    }

    addTile(moreExpanded ? "收起更多设置" : "更多设置", "改名、切换手势、删除配置套、中断按键", R.drawable.ic_setting,
        this::toggleMore);
    if (moreExpanded) {
      addTile("修改套名", current.name, R.drawable.ic_setting, () -> onRenameClick(current));
      if (binding.hasMultipleSets()) {
        addTile("切换手势", keyLabel(binding.switchGesture), R.drawable.ic_click, this::onSwitchKeyClick);
        addTile("删除这套", current.name, R.drawable.ic_setting, () -> confirmDelete(current));
      }
      addTile("中断按键", binding.stopMac.isEmpty() ? "未设置 · 可选另一台设备的按键"
              : buttonStore.getDisplayName(binding.stopMac)
                  + " · "
                  + (DeviceConstants.isUlanziName(binding.stopMac)
                      ? DeviceConstants.localizeAction(binding.stopGesture)
                      : DeviceRepository.getActionLabel(binding.stopGesture)),
          R.drawable.ic_pause, this::onInterruptKeyClick);
      if (!binding.stopMac.isEmpty()) {
        addTile("中断哪些操作", binding.stopTarget.isEmpty() ? "本按键的全部操作" : keyLabel(binding.stopTarget),
            R.drawable.ic_pause, this::onInterruptClick);
        mainLayout.addView(ViewFactory.createSecondaryText(activity,
            "中断会取消所选操作的后续步骤，并停止它正在播放的车外音频；已完成的车控或应用动作不会撤销。"
                + "中断手势会专用于停止，不再同时执行原绑定。"));
      }
    }
    // Runs only on rebuilds after the dialog exists. Posting defers the call until mainLayout
    // processes its queued messages.
    if (dialog != null) {
      mainLayout.post(this::showPopup);
    }
  }

  private void toggleMore() {
    moreExpanded = !moreExpanded;
    refresh();
  }

  private void onAddClick() {
    startNewSet();
  }

  /**
   * The first added set turns a single set into several, so a switch gesture is picked with
   * preferredKey. Once several sets exist, a new set is simply appended.
   */
  private void startNewSet() {
    if (binding.hasMultipleSets()) {
      addProfile();
      return;
    }
    String switchKey = ActionUtil.preferredKey(buttonKeys);
    if (switchKey.isEmpty()) {
      showToast("没有可用的切换手势");
      return;
    }
    Runnable enableSwitch = () -> {
      binding.switchGesture = switchKey;
      addProfile();
    };
    // At this point only one set exists, so only set 0 can already use the chosen switch key. The
    // user must confirm before that binding stops firing.
    String previous = binding.sets.get(0).getTarget(switchKey);
    if (!previous.isEmpty()) {
      ViewFactory.showConfirmDialog(activity,
          "将此手势用于切换？",
          keyLabel(switchKey),
          "原功能“" + actionLabel(previous) + "”在多套配置期间不再触发；恢复单套后仍保留原绑定。",
          "用于切换",
          false,
          enableSwitch);
    } else {
      enableSwitch.run();
    }
  }

  private void onPreviewClick() {
    previewNext();
  }

  private void onRenameClick(ActionUtil.ActionSet current) {
    showRenameDialog(current);
  }

  private void onSwitchKeyClick() {
    showSwitchPicker();
  }

  private void confirmDelete(ActionUtil.ActionSet current) {
    ViewFactory.showConfirmDialog(activity, "删除这套配置？", current.name, "只删除此套绑定，功能和音频文件保留。", "删除", true, this::deleteProfile);
  }

  private void onInterruptKeyClick() {
    showDevicePicker();
  }

  private void onInterruptClick() {
    showInterruptOptions();
  }

  private void editAction(ActionUtil.ActionSet set, String key) {
    showActionMenu(set, key);
  }

  private void addTile(String title, String subtitle, int iconRes, Runnable onTap) {
    // The default empty-target subtitle from actionLabel is shortened in full-page rows. Tile rows
    // keep the full text and are the only place iconRes is used.
    String description = PageModeViews.usesFullPageLayout(activity) && "点选功能 · 可留空".equals(subtitle)
        ? "未绑定"
        : subtitle;
    if (PageModeViews.usesFullPageLayout(activity)) {
      PageModeViews.createMenuRow(activity, footerLayout, title, description, v -> runOnTap(onTap, v));
    } else {
      PageModeViews.addTileItem(activity,
          mainLayout,
          R.drawable.bg_tile_blue,
          iconRes,
          title,
          subtitle,
          v -> runOnSecondTap(onTap, v));
    }
  }

  private void showPopup() {
    ViewFactory.registerDialog(activity, dialog);
  }

  private void showActionMenu(ActionUtil.ActionSet set, String key) {
    PageModeViews.showSelectionDialog(activity, "这个手势要做什么？", keyLabel(key), new String[] { "从功能中心选择", AutomationStore.isAutomationTag(
        set.getTarget(key)) ? "编辑已绑定的自动化" : "连续执行多项／条件规则", "已有自动执行" }, (d, which) -> {
          if (which == 0) {
            showFunctionPicker(set, key);
          } else if (which == 1) {
            // An empty message means no conflict. Any other text blocks the rule editor until that
            // usage is cleared.
            String message = RuleDraftManager.conflictMessage(buttonStore,
                profileStore,
                deviceType,
                carModel,
                key,
                keyNames[0]);
            if (!message.isEmpty()) {
              showToast(message + "，请先解除占用");
              return;
            }
            // Read before the editor opens. Only an empty target or an existing automation tag is
            // replaced without asking the user first.
            String current = set.getTarget(key);
            Runnable bind = () -> ruleManager.openRuleEditor(activity,
                functionRegistry,
                current,
                carModel,
                buttonStore.getDisplayName(deviceType),
                key,
                null,
                value -> {
                  set.putTarget(key, value);
                  refresh();
                });
            if (current.isEmpty() || AutomationStore.isAutomationTag(current)) {
              bind.run();
            } else {
              ViewFactory.showConfirmDialog(activity,
                  "替换此手势原绑定？",
                  keyLabel(key),
                  "完成设备操作页的保存后才会替换；取消不影响原功能。",
                  "继续配置",
                  false,
                  bind);
            }
          } else {
            try {
              List<AutomationStore.Rule> rules = new ArrayList<>();
              // Reading the rules can throw. Any exception leads to the retry toast and leaves the
              // target unchanged.
              for (AutomationStore.Rule rule : new AutomationStore(activity).loadRules()) {
                if (rule.vehicle.equals(carModel)) {
                  rules.add(rule);
                }
              }
              if (rules.isEmpty()) {
                showToast("先到顶部“自动执行”新建并保存，再来绑定");
                return;
              }
              String[] names = new String[rules.size()];
              for (int i = 0; i < rules.size(); i++) {
                names[i] = rules.get(i).name;
              }
              PageModeViews.showSelectionDialog(activity,
                  "选择自动执行",
                  "按键直接运行，暂停时也可用；仍检查规则的限制",
                  names,
                  (ruleDialog, ruleIndex) -> {
                    // Stored with the same prefix that actionLabel recognises through
                    // isAutomationTag and strips to look up the rule.
                    set.putTarget(key, "automation:" + rules.get(ruleIndex).ruleId);
                    refresh();
                  });
            } catch (Exception error) {
              showToast("规则读取失败，请稍后重试");
            }
          }
        });
  }

  private void showFunctionPicker(ActionUtil.ActionSet set, String key) {
    // values and labels are parallel lists, and the picker's which index selects from both. The
    // entries starting with @ are markers handled in onPickerChosen or stored as they are.
    List<String> values = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    values.add("");
    labels.add("不执行");
    values.add("@audio");
    labels.add("＋ 创建音频 / 实时喊话");
    values.add("@mijia");
    labels.add("米家设备");
    values.add("@existing");
    labels.add("保留已有手势动作");
    for (var binding : functionRegistry.allBindings()) {
      // Hold-to-talk functions are offered only on the "long" key of a device for which
      // isKnobNavigable is true. onAudioChosen applies the same rule.
      if (FunctionFilter.isSelectedForCar(binding)
          && (!"outside_talk_hold".equals(binding.action)
              || "long".equals(key) && buttonStore.isKnobNavigable(deviceType))) {
        values.add("fn:" + binding.id);
        labels.add(binding.title);
      }
    }
    for (var combo : functionRegistry.loadCombos()) {
      values.add("combo:" + combo.id);
      labels.add("组合 · " + combo.title);
    }
    for (String command : new String[] {
        "PLAY_PAUSE", "PREV", "NEXT", "VOLUME_DOWN", "VOLUME_UP"
    }) {
      values.add(command);
      labels.add(DeviceRepository.describeCommand(command));
    }
    PageModeViews.showSelectionDialog(activity,
        set.name + " · " + keyLabel(key),
        "选择要执行的功能",
        labels.toArray(new String[0]),
        (d, which) -> onPickerChosen(values, set, key, d, which));
  }

  private void onPickerChosen(List<String> values, ActionUtil.ActionSet set, String key, DialogInterface d,
      int which) {
    // The two marker entries open a further picker on MainActivity. If the host activity is not a
    // MainActivity, nothing happens. Every other value, including "" and "@existing", is stored as
    // it is.
    if ("@mijia".equals(values.get(which))) {
      MainActivity main = ViewFactory.asMainActivity(activity);
      if (main != null) {
        main.showPicker(b -> onMijiaChosen(set, key, b));
      }
    } else if ("@audio".equals(values.get(which))) {
      MainActivity main = ViewFactory.asMainActivity(activity);
      if (main != null) {
        main.showAudioOptions(b -> onAudioChosen(key, set, b));
      }
    } else {
      set.putTarget(key, values.get(which));
      refresh();
    }
  }

  private void onMijiaChosen(ActionUtil.ActionSet set, String key, FunctionCatalog.Binding binding) {
    // This callback can arrive after the dialog has closed or the car model has changed. In either
    // case the result is dropped instead of changing a scene that will not be saved.
    if (dialog == null || !dialog.isShowing() || !carModel.equals(CarModels.getCurrent().id))
      return;
    set.putTarget(key, "fn:" + binding.id);
    refresh();
  }

  private void onAudioChosen(String key, ActionUtil.ActionSet set, FunctionCatalog.Binding binding) {
    // The audio flow has already created the function. A hold-to-talk function is refused on a
    // gesture other than "long" or on a device that is not knob-navigable, so the target stays
    // unchanged.
    if ("outside_talk_hold".equals(binding.action)
        && (!"long".equals(key) || !buttonStore.isKnobNavigable(deviceType))) {
      showToast("已保存喊话功能；按住说话只能绑定支持 GATT 的旋钮长按");
      return;
    }
    if (dialog == null || !dialog.isShowing() || !carModel.equals(CarModels.getCurrent().id))
      return;
    set.putTarget(key, "fn:" + binding.id);
    refresh();
  }

  private void addProfile() {
    String[] fallbackNames = { "第一套", "第二套", "第三套", "第四套", "第五套", "第六套", "第七套", "第八套" };
    // The count indexes the fallback names, so two existing sets give the third name. If a renamed
    // set already uses that name, the fallback becomes a numbered label instead, here ending in 3.
    String name = fallbackNames[binding.sets.size()];
    for (ActionUtil.ActionSet set : binding.sets) {
      if (set.name.equals(name)) {
        name = "新配置 " + (binding.sets.size() + 1);
        break;
      }
    }
    binding.sets.add(new ActionUtil.ActionSet(name));
    // Selects the new set so that its empty rows are shown right away.
    selectedIndex = binding.sets.size() - 1;
    refresh();
  }

  private void showSwitchPicker() {
    String[] labels = new String[buttonKeys.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = keyLabel(buttonKeys.get(i));
    }
    PageModeViews.showSelectionDialog(activity, "用哪个手势切换", "该手势在所有配置套中专用于切换", labels, (d, which) -> {
      String selectedKey = buttonKeys.get(which);
      boolean replace = false;
      for (ActionUtil.ActionSet set : binding.sets) {
        // Switching is blocked if any set binds the chosen key. Those bindings are kept but stop
        // firing, which is why the user must confirm.
        replace = replace || !set.getTarget(selectedKey).isEmpty();
      }
      Runnable switchKey = () -> {
        binding.switchGesture = selectedKey;
        refresh();
      };
      if (replace) {
        ViewFactory.showConfirmDialog(activity,
            "改为切换手势？",
            keyLabel(selectedKey),
            "此手势原来绑定的功能将暂停触发，绑定仍保留。",
            "用于切换",
            false,
            switchKey);
      } else {
        switchKey.run();
      }
    });
  }

  private void showDevicePicker() {
    List<String> macs = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    macs.add("");
    labels.add("不使用中断按键");
    for (DeviceRepository.DeviceInfo device : buttonStore.loadProfiles()) {
      macs.add(device.mac);
      labels.add(buttonStore.getDisplayName(device.mac));
    }
    PageModeViews.showSelectionDialog(activity, "选择中断设备", "可以选择另一台已绑定设备", labels.toArray(new String[0]), (d, which) -> {
      // Entry 0 is the no-interrupt option. It clears the device, the gesture and the target
      // together so no partial interrupt remains.
      if (which == 0) {
        binding.stopMac = "";
        binding.stopGesture = "";
        binding.stopTarget = "";
        refresh();
        return;
      }
      String mac = macs.get(which);
      List<String> allowed = ButtonActions.resolveActions(buttonStore, mac, new PeripheralProtocolStore(activity).getPreset(mac));
      List<String> gestures = new ArrayList<>();
      List<String> gestureLabels = new ArrayList<>();
      for (String gesture : allowed) {
        // deviceType is compared with a device mac here, so it acts as this device's id. On this
        // device, gestures in this button's own group are left out so a button cannot interrupt
        // itself.
        if (!mac.equals(deviceType) || !ActionUtil.buttonGroup(gesture).equals(buttonKey)) {
          gestures.add(gesture);
          gestureLabels.add(DeviceConstants.isUlanziName(mac)
              ? DeviceConstants.localizeAction(gesture)
              : DeviceRepository.getActionLabel(gesture));
        }
      }
      if (gestures.isEmpty()) {
        showToast("请选择另一按键或另一台设备");
        return;
      }
      PageModeViews.showSelectionDialog(activity,
          "选择中断手势",
          "此手势将专用于中断本按键的执行",
          gestureLabels.toArray(new String[0]),
          (gestureDialog,
              i) -> ViewFactory.showConfirmDialog(activity, "将此手势用于中断？", buttonStore.getDisplayName(mac)
                  + " · "
                  + gestureLabels.get(i), "启用本配置时，该手势不再同时执行原绑定。取消中断设置后恢复。", "用于中断", false, () -> {
                    // stopTarget is left as it was, so an earlier choice of which operations to
                    // interrupt survives a change of device.
                    binding.stopMac = mac;
                    binding.stopGesture = gestures.get(i);
                    refresh();
                  }));
    });
  }

  private void showInterruptOptions() {
    List<String> labels = new ArrayList<>();
    labels.add("本按键的全部操作");
    for (String key : buttonKeys) {
      labels.add(keyLabel(key));
    }
    PageModeViews.showSelectionDialog(activity, "中断哪些操作", "只影响此按键，不停止其他设备的播放", labels.toArray(new String[0]), (d, which) -> {
      // The offset of 1 accounts for the "all operations" entry at 0. An empty stopTarget means
      // every operation of this button.
      binding.stopTarget = which == 0 ? "" : buttonKeys.get(which - 1);
      refresh();
    });
  }

  private String keyLabel(String key) {
    return DeviceConstants.isUlanziName(deviceType) ? DeviceConstants.localizeAction(key) : DeviceRepository.getActionLabel(key);
  }

  private String actionLabel(String target) {
    // Automation tags are resolved first: the rule manager's name wins, then the automation store
    // lookup. A missing rule or a read failure gives a fixed message instead of an exception.
    if (AutomationStore.isAutomationTag(target)) {
      String name = ruleManager.getRuleName(target);
      if (!name.isEmpty()) {
        return "按键规则 · " + name;
      }
      try {
        // Skip the "automation:" prefix to get the rule id.
        AutomationStore.Rule rule = new AutomationStore(activity).findRule(target.substring(11));
        return rule == null ? "自动执行已删除，请重新选择" : "自动执行 · " + rule.name;
      } catch (Exception error) {
        return "自动执行暂不可读";
      }
    }
    if (target.isEmpty())
      return "点选功能 · 可留空";
    if ("@existing".equals(target))
      return "保留已有手势动作";
    if (DeviceRepository.isFunctionAction(target)) {
      var binding = functionRegistry.findBinding(target);
      return binding == null ? "功能已删除，请重新选择" : binding.title;
    }
    if (FunctionCatalog.isComboKey(target)) {
      var combo = functionRegistry.findCombo(FunctionCatalog.comboIdOf(target));
      return combo == null ? "组合已删除，请重新选择" : combo.title;
    }
    // Anything not matched above is treated as a raw media command name, such as those added by
    // showFunctionPicker.
    return DeviceRepository.describeCommand(target);
  }

  private void showRenameDialog(ActionUtil.ActionSet set) {
    EditText input = ViewFactory.createTextField(activity, "配置名称");
    input.setText(set.name);
    InputValidator.addLengthCheck(input, input, 1, 40, "请输入 1～40 个字的名称");
    ViewFactory.showDialog(activity,
        "修改套名",
        "例如：日常、趣味",
        input,
        "确定",
        "取消",
        () -> applyProfileName(input, set));
  }

  private boolean applyProfileName(EditText input, ActionUtil.ActionSet set) {
    // The trimmed text is checked again, so input made of spaces only is refused. Returning false
    // reports the rejection and leaves the name unchanged.
    String name = input.getText().toString().trim();
    if (name.isEmpty() || name.length() > 40) {
      showToast("请输入 1–40 个字的名称");
      return false;
    }
    set.name = name;
    refresh();
    return true;
  }

  private void deleteProfile() {
    // The set removed is the one being shown, and selection moves back to the first set.
    binding.sets.remove(selectedIndex);
    selectedIndex = 0;
    // Once a single set remains, the switch gesture is cleared so its key gets a normal row again
    // with its kept binding.
    if (!binding.hasMultipleSets()) {
      binding.switchGesture = "";
    }
    refresh();
  }

  private void previewNext() {
    // Cycles through the sets. With three sets, demo index 2 wraps to 0. refresh runs first so the
    // preview row shows the new name.
    demoIndex = (demoIndex + 1) % binding.sets.size();
    refresh();
    ActionUtil.ActionSet demo = binding.sets.get(demoIndex);
    StringBuilder actions = new StringBuilder("当前演示：").append(demo.name);
    for (String key : buttonKeys) {
      if (!key.equals(binding.switchGesture)) {
        actions.append("\n").append(keyLabel(key)).append(" → ").append(actionLabel(demo.getTarget(key)));
      }
    }
    // Read-only: the empty positive label and null callback leave only the back button, and
    // nothing is executed.
    ViewFactory.showDialog(activity,
        "切换演示",
        "只演示，未保存，也不会播放声音或执行车控",
        ViewFactory.createBodyText(activity, actions.toString()),
        "",
        "返回",
         null);
  }

  /**
   * Both tap adapters ignore the tapped view and run the action. Full-page rows use runOnTap and
   * tiles use runOnSecondTap.
   */
  private static void runOnTap(Runnable action, View ignored) {
    action.run();
  }

  private static void runOnSecondTap(Runnable action, View ignored) {
    action.run();
  }

  private void showToast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  static String checkSwitchConflict(Activity activity, DeviceRepository buttonStore, ActionConfig store, String deviceMac,
      String carModel, List<String> buttonKeys, String memoryKey) {
    // Runs three checks on every supported button of this device. It checks each stored scene with
    // checkBindingConflict, checks its interrupt gesture against menu shortcuts, device presence
    // and supported gestures, and scans every profile for clashes. The first failure message is
    // returned, and an empty string means no conflict.
    Map<String, List<String>> groups = ActionUtil.groupByButton(buttonKeys);
    for (String button : ButtonActions.filterSupported(store, carModel, buttonKeys)) {
      ActionUtil.GestureScene ring = store.directSet(carModel, button);
      // A missing scene for a supported button is treated as a read failure, not as an empty
      // configuration.
      if (ring == null) {
        return "按键配置读取失败，已保留原配置";
      }
      String error = checkBindingConflict(ring, groups.get(button), deviceMac);
      if (!error.isEmpty())
        return error;
      if (!ring.stopMac.isEmpty()) {
        // When the interrupt device is this device, the passed store and memoryKey are used
        // instead of the repository's copies.
        ActionConfig targetStore = ring.stopMac.equals(deviceMac) ? store
            : buttonStore.getDeviceOperation(ring.stopMac);
        String targetMemoryKey = ring.stopMac.equals(deviceMac) ? memoryKey
            : buttonStore.getTemporaryMenuWake(ring.stopMac);
        // In menu mode with no memory key, a gesture that carries a menu shortcut cannot also
        // serve as the interrupt.
        if ("menu".equals(targetStore.mode) && targetMemoryKey.isEmpty()
            && !targetStore.menuShortcut(carModel, ring.stopGesture).isEmpty()) {
          return "此手势已绑定菜单快捷功能，请先清空快捷功能或选择其他中断手势";
        }
        if (!buttonStore.hasDevice(ring.stopMac)
            || !ButtonActions.resolveActions(buttonStore,
                ring.stopMac,
                new PeripheralProtocolStore(activity).getPreset(ring.stopMac))
                .contains(ring.stopGesture)) {
          return "中断设备已移除或手势不支持，请重新选择";
        }
        for (DeviceRepository.DeviceInfo device : buttonStore.loadProfiles()) {
          ActionConfig profile = device.mac.equals(deviceMac) ? store
              : buttonStore.getDeviceOperation(device.mac);
          // Other devices count only in direct mode. This device is always checked through the
          // passed store.
          if (!device.mac.equals(deviceMac) && !"direct".equals(profile.mode)) {
            continue;
          }
          for (String candidate : ButtonActions.resolveBindings(buttonStore, device.mac, profile, carModel)) {
            ActionUtil.GestureScene other = profile.directSet(carModel, candidate);
            if (other == null) {
              continue;
            }
            if (device.mac.equals(ring.stopMac) && other.hasMultipleSets() && other.switchGesture.equals(ring.stopGesture)) {
              return "中断手势已用于切换配置，请选择其他手势";
            }
            // Skips the button's own scene so it is not reported as clashing with itself.
            if (device.mac.equals(deviceMac) && candidate.equals(button)) {
              continue;
            }
            if (ring.stopMac.equals(other.stopMac) && ring.stopGesture.equals(other.stopGesture)) {
              return "此中断手势已分配给其他按键，请先取消原中断设置";
            }
          }
        }
      }
    }
    // Reverse direction: finds scenes on any device that interrupt with a gesture of this device.
    // It rejects those whose gesture this device's scene for that gesture's button uses as its
    // switch gesture.
    for (DeviceRepository.DeviceInfo device : buttonStore.loadProfiles()) {
      ActionConfig profile = device.mac.equals(deviceMac) ? store
          : buttonStore.getDeviceOperation(device.mac);
      if (!device.mac.equals(deviceMac) && !"direct".equals(profile.mode)) {
        continue;
      }
      for (String button : ButtonActions.resolveBindings(buttonStore, device.mac, profile, carModel)) {
        ActionUtil.GestureScene ring = profile.directSet(carModel, button);
        if (ring != null && ring.stopMac.equals(deviceMac)) {
          ActionUtil.GestureScene existing = store.directSet(carModel, ActionUtil.buttonGroup(ring.stopGesture));
          if (existing != null && existing.hasMultipleSets() && existing.switchGesture.equals(ring.stopGesture)) {
            return "该切换手势已用于中断其他按键，请选择其他手势";
          }
        }
      }
    }
    return "";
  }

  static String checkBindingConflict(ActionUtil.GestureScene binding, List<String> buttonKeys, String active) {
    // The switch gesture must still be among the button's current keys, because the device's
    // gesture set may have changed since the scene was stored.
    if (binding.hasMultipleSets() && !buttonKeys.contains(binding.switchGesture)) {
      return "切换手势不受此设备支持，请重新选择";
    }
    if (!binding.stopTarget.isEmpty() && !buttonKeys.contains(binding.stopTarget)) {
      return "中断目标手势已改变，请重新选择";
    }
    // active is the editing device's id. The interrupt is refused when it falls in the same button
    // group as the first key, or in "device" when the key list is empty.
    if (binding.stopMac.equals(active) && ActionUtil.buttonGroup(binding.stopGesture).equals(
        buttonKeys.isEmpty() ? "device" : ActionUtil.buttonGroup(buttonKeys.get(0)))) {
      return "中断请使用另一按键或另一台设备";
    }
    return "";
  }
}
