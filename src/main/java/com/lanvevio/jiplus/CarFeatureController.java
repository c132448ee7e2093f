package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.valrivex.evcc.evccapi.EvccActionRequest;
import com.valrivex.evcc.evccapi.EvccApiInfo;
import com.valrivex.evcc.evccapi.EvccCapability;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccSessionInfo;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import com.valrivex.evcc.evccapi.EvccVariableWriteRequest;
import com.valrivex.evcc.evccapi.EvccWriteRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarFeatureController {

  /**
   * Fixed property ids. The HVAC, light and drive-mode ids go to EVCC adjust and toggle calls and
   * to the reflective Car getters and setters. The info ids are read by identifyVehicle, and the
   * three VIN ids are matched against record descriptors' canonicalId in isVinProperty.
   */
  private static final int HVAC_POWER_PROPERTY_ID = 354419984;
  private static final int HVAC_FAN_PROPERTY_ID = 356517120;
  private static final int HVAC_TEMP_PROPERTY_ID = 358614275;
  private static final int INFO_VIN_PROPERTY_ID = 286261504;
  private static final int INFO_MAKE_PROPERTY_ID = 286261505;
  private static final int INFO_MODEL_PROPERTY_ID = 286261506;
  private static final int INFO_MODEL_YEAR_PROPERTY_ID = 289407235;
  private static final int VENDOR_VIN_PROPERTY_ID = 554729493;
  private static final int VENDOR_VIN_ALT_PROPERTY_ID = 561023692;
  private static final int HVAC_AC_PROPERTY_ID = 354419973;
  private static final int HAZARD_PROPERTY_ID = 289410579;
  private static final int FOG_LIGHTS_PROPERTY_ID = 289410578;
  private static final int DRIVE_MODE_PROPERTY_ID = 557871372;
  private static final int VENDOR_PROPERTY_ID = 561018168;
  /**
   * Area ids paired with the HVAC ids: HVAC_AREA_ID goes with power and fan, HVAC_TEMP_AREA_ID
   * with temperature. The light, hazard and drive-mode properties use area 0 throughout.
   */
  private static final int HVAC_AREA_ID = 5;
  private static final int HVAC_TEMP_AREA_ID = 1;
  /**
   * Per-step temperature change used by executeAction's HVAC_TEMP actions; e.g. HVAC_TEMP_DOWN
   * with mode 3 asks EVCC for -3 steps and, on fallback, changes the setpoint by -1.5.
   */
  private static final double TEMP_STEP = 0.5;

  private long lastInputScanMillis;
  /**
   * Set after the first findVolumeInputDevice pass, including one that failed, so the per-device
   * log lines are written only once.
   */
  private boolean inputDevicesScanned;
  /**
   * Receives playback commands from sendMusicCommand; set through setMediaListener. While it is
   * null, music commands are only logged.
   */
  private MediaListener mediaListener;
  /**
   * When set, playback-URI features are forwarded to it on the main thread instead of going
   * through sendMusicCommand.
   */
  private FeatureCallback featureCallback;
  /**
   * Told about ADB results of manual runs only; notifyAdbResult skips it for automatic runs.
   */
  private BiConsumer<FunctionCatalog.Binding, CarTaskRunner.CommandResult> adbResultListener;
  /**
   * Receives notifyResult messages for manual runs that have no result listener, alongside the
   * short toast.
   */
  private BiConsumer<FunctionCatalog.Binding, String> messageListener;
  /**
   * Guards the one-time dump of the car audio manager's class name, matching method names and zone
   * ids in logCarAudioState.
   */
  private boolean carAudioLogged;
  /**
   * Car connection created by getCarPropertyManager. It is disconnected before each new createCar
   * and again in shutdown.
   */
  private Object car;
  /**
   * Cached property manager; while it is null, getCarPropertyManager retries at most once every
   * 2.5 seconds.
   */
  private Object carPropertyManager;
  /**
   * Wall-clock time of the last connection attempt. It is set before the attempt, so failed
   * attempts are throttled as well.
   */
  private long lastCarConnectMillis;
  /**
   * Car connection for audio, kept by connectCarAudio and reused while isConnected reports true.
   * It is volatile because it is written on the main thread and read from other paths.
   */
  private volatile Object carAudioService;
  /**
   * Car audio manager obtained by connectCarAudio; every volume helper returns false or null while
   * it is null.
   */
  private volatile Object carAudioManager;
  /**
   * Both handlers post to the main looper. mainHandler is also the looper identity check in
   * connectCarAudio and the handler passed to createCar.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Handler postHandler = new Handler(Looper.getMainLooper());
  /**
   * Volume group last written, or chosen by logCarAudioState; -1 means none. tryAdjustCarVolume
   * and readCarVolume try it second, and refresh clears it.
   */
  private volatile int activeVolumeGroup = -1;
  /**
   * Description of the latest failure in getVolumeGroupRange, read back by logCarAudioState when a
   * group cannot be read.
   */
  private String lastCarError = "";
  /**
   * Selector lists keyed by owner, in insertion order; registerSelectors rebuilds the merged
   * subscription from every owner on each call.
   */
  private final Map<String, List<EvccPropertySelector>> subscriptions = new LinkedHashMap<>();
  private final Context context;
  private final SceneStepScheduler sunEdmsListener;
  private final EvcamMarker signalEmitter;
  private final FunctionCenter surCamX;
  private final AccountStore lightManager;
  private final StatusListener statusListener;
  /**
   * Channel for EVCC sessions, reads, writes and subscriptions. Most public methods delegate to
   * it, and its capability listener drives the start-up steps set in the constructor.
   */
  private final EvccClient evccClient;
  private final AppCloser diagStore;
  private final RecoveryController audioTask;
  /**
   * Started by startCarPolling and stopped by stopCarPolling, which the EVCC ready callback calls.
   */
  private final AdbGuardian pollingTask;
  private final VehicleStatusReader mediaTask;
  private final AikTvA8Session speechTask;
  private final MediaVolumeService volumeService;
  private final OutsideAudioController speakService;

  /**
   * Builds every helper from the application context rather than the caller's context. The
   * capability listener is attached and audioTask is started before evccClient.start is called,
   * and speechTask and volumeService are built afterwards.
   */
  public CarFeatureController(Context context, StatusListener statusListener, ResultListener resultListener) {
    this.context = context.getApplicationContext();
    sunEdmsListener = new SceneStepScheduler(this.context, this);
    signalEmitter = new EvcamMarker(this.context);
    surCamX = new FunctionCenter(this.context);
    lightManager = new AccountStore(this.context);
    this.statusListener = statusListener;
    evccClient = new EvccClient(this.context,
        new EvccClient.DiagnosticLog() {
          @Override
          public void log(String message) {
            CarFeatureController.this.log(message);
          }
        },
        new EvccClient.StatusListener() {
          @Override
          public void onStatus(String status, String error) {
            // The constructor's result listener may be null, in which case EVCC status changes are
            // dropped.
            ResultListener listener = resultListener;
            if (listener != null) listener.accept(status, error);
          }
        });
    diagStore = new AppCloser(this.context);
    evccClient.setCapabilityListener(new EvccClient.CapabilityListener() {
      @Override
      public void onReady(EvccApiInfo info, EvccSessionInfo session, List<EvccCapability> capabilities) {
        // On each ready session, logs the granted preset and capability count, caches the
        // capabilities, then identifies the vehicle, starts recovery and stops car polling, in
        // that order.
        log("EVCC \u4f1a\u8bdd\u5c31\u7eea: \u6388\u6743=" + (session == null ? "?" : session.preset)
            + " \u80fd\u529b=" + (capabilities == null ? 0 : capabilities.size()));
        // Each non-null capability becomes one JSON object with id, availability, reason and
        // required permission. An entry that fails to serialise is skipped rather than aborting
        // the list.
        JSONArray cached = new JSONArray();
        if (capabilities != null) {
          for (EvccCapability capability : capabilities) {
            if (capability == null) continue;
            try {
              cached.put(new JSONObject()
                  .put("id", capability.id).put("available", capability.available)
                  .put("reason", capability.reason).put("permission", capability.requiredPermission));
            } catch (Throwable ignore) {}
          }
        }
        // The list is saved even when capabilities is null, so the cache then holds an empty
        // array.
        new CapabilityStore(CarFeatureController.this.context).saveCapabilities(cached);
        identifyVehicle();
        startRecovery();
        stopCarPolling();
      }
    });
    audioTask = new RecoveryController(this.context, message -> log(message), evccClient);
    audioTask.start();
    pollingTask = new AdbGuardian(this.context, statusListener);
    mediaTask = new VehicleStatusReader(this.context);
    evccClient.start();
    // speechTask evaluates isEvccReady on every use rather than taking a snapshot of readiness
    // now.
    speechTask = new AikTvA8Session(this.context, message -> log(message), audioTask, () -> isEvccReady());
    volumeService = new MediaVolumeService(this.context,
        new MediaVolumeService.StatusListener() {
          @Override
          public void onStatus(String message) {
            CarFeatureController.this.log(message);
          }
        }, evccClient);
    speakService = new OutsideAudioController(this.context,
        new OutsideAudioController.Logger() {
          @Override
          public void log(String message) {
            CarFeatureController.this.log(message);
          }
        });
  }

  /**
   * Called by the ADB runner. The saved binding must still exist and still be a local ADB command
   * with the same command and options. It must also still belong to the current model, and the
   * binding-key availability captured at dispatch must still hold; any edit since dispatch makes
   * the run stale.
   */
  private boolean isFeatureStillValid(FunctionCatalog.Binding feature,
                                      EvccClient.Availability availability) {
    FunctionCatalog.Binding latest = new FunctionCatalog(context).findBinding(feature.id);
    return latest != null && AdbCommands.isLocalAdbCommand(latest.action)
        && feature.adbCommand.equals(latest.adbCommand)
        && feature.adbOptions.equals(latest.adbOptions)
        && FunctionFilter.belongsToCurrentModel(latest) && availability.isAvailable();
  }

  /**
   * Converts an EVCC value by taking the first non-null field in the order boolean, double, long,
   * string. A value with none of them becomes "", which compareValue then compares as text.
   */
  private Object toJavaValue(EvccValue value) {
    Boolean booleanValue = value.booleanValue;
    if (booleanValue != null) return booleanValue;
    Double doubleValue = value.doubleValue;
    if (doubleValue != null) return doubleValue;
    Long longValue = value.longValue;
    if (longValue != null) return longValue;
    String stringValue = value.stringValue;
    return stringValue == null ? "" : stringValue;
  }

  private void showToast(String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  /**
   * With a result listener, the message is the status, and on failure also the error (empty on
   * success). Without one, the text SpeechPrefs resolves for this feature is toasted unless it is
   * empty. Only manual runs reach adbResultListener.
   */
  private void notifyAdbResult(EvccClient.RuleResultListener finish, FunctionCatalog.Binding feature,
                               boolean automatic, CarTaskRunner.CommandResult result) {
    log("ADB \u6307\u4ee4\uff1a" + result.message);
    if (finish != null) {
      finish.onResult(result.message, result.isSuccess() ? "" : result.message);
    } else {
      String toast = SpeechPrefs.loadForRequest(context, feature).resolveText(result);
      if (!toast.isEmpty()) Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }
    if (!automatic) {
      BiConsumer<FunctionCatalog.Binding, CarTaskRunner.CommandResult> listener = adbResultListener;
      if (listener != null) listener.accept(feature, result);
    }
  }

  /** 米家属性走米家通道，其余属性照常交给后续读取链。 */
  private void readWithMiot(List<AutomationStore.PropertyRef> properties, boolean live,
                            EvccClient.PropertyBatchListener callback) {
    // Splits properties into MIOT ones and the rest, recording each one's original index so that
    // both replies land in the right slots of combined; e.g. for [A, m1, B], miotSlots is [1] and
    // otherSlots is [0, 2].
    List<AutomationStore.PropertyRef> miotProperties = new ArrayList<>();
    List<AutomationStore.PropertyRef> otherProperties = new ArrayList<>();
    List<Integer> miotSlots = new ArrayList<>();
    List<Integer> otherSlots = new ArrayList<>();
    for (int i = 0; i < properties.size(); i++) {
      if (EnergyCheck.isMiotConfig(properties.get(i))) {
        miotProperties.add(properties.get(i));
        miotSlots.add(i);
      } else {
        otherProperties.add(properties.get(i));
        otherSlots.add(i);
      }
    }
    // With no MIOT property, the whole list goes straight to the EVCC batch without the countdown.
    if (miotProperties.isEmpty()) {
      readPropertiesViaEvcc(properties, live, callback);
      return;
    }
    // The model and the DeviceSession id are captured now, so finishMiotRead can refuse results
    // that arrive after a model switch or a new session.
    String startedModel = CarModels.getCurrent().id;
    int startedGeneration = DeviceSession.getInstance(context).sessionId();
    List<EvccPropertyRecord> combined = new ArrayList<>(Collections.nCopies(properties.size(), null));
    // One-element arrays let the lambdas share a mutable countdown and token. pending starts at 2
    // when both channels run and at 1 when only MIOT runs, and finishMiotRead delivers when it
    // reaches 0.
    int[] pending = { otherProperties.isEmpty() ? 1 : 2 };
    EvccClient.ReadToken[] tokens = { null };
    Runnable finish = () -> finishMiotRead(pending, startedModel, startedGeneration, tokens, callback, combined);
    DeviceSession.getInstance(context).fetchStatusAsync(miotProperties,
        (rows, error) -> fillMiotRecords(miotSlots, combined, miotProperties, finish, rows, error));
    if (!otherProperties.isEmpty()) {
      // The EVCC reply stores its read token before counting down, so the final check can see
      // whether the property channel changed in the meantime.
      readPropertiesViaEvcc(otherProperties, live,
          (rows, error, token) -> storeRecordsAfterMiot(tokens, otherSlots, combined, finish, rows, error, token));
    }
  }

  private void runAdbCommand(FunctionCatalog.Binding feature, EvccClient.Availability availability,
                             EvccClient.RuleResultListener finish, boolean automatic) {
    // Hands the runner a validity check it evaluates itself, a toast callback and the result
    // handler; the final flag is true only for manual runs.
    CarTaskRunner.getInstance(context).run(feature.vehicleProfileId, feature.id, feature.adbCommand, feature.adbOptions,
        () -> isFeatureStillValid(feature, availability), evccClient,
        message -> showToast(message),
        result -> notifyAdbResult(finish, feature, automatic, result),
        !automatic);
  }

  /** 定位属性由定位通道填充，其余属性交给米家读取链。 */
  private void readWithLocation(List<AutomationStore.PropertyRef> properties, boolean live,
                                EvccClient.PropertyBatchListener callback) {
    // Same split as readWithMiot, except that the location tracker fills geo slots by scanning the
    // full list. No slot list is kept for geo properties, and the remaining properties continue to
    // readWithMiot.
    List<AutomationStore.PropertyRef> otherProperties = new ArrayList<>();
    List<Integer> otherSlots = new ArrayList<>();
    boolean hasLocation = false;
    for (int i = 0; i < properties.size(); i++) {
      if (GeoRules.isGeoProperty(properties.get(i))) {
        hasLocation = true;
      } else {
        otherProperties.add(properties.get(i));
        otherSlots.add(i);
      }
    }
    if (!hasLocation) {
      readWithMiot(properties, live, callback);
      return;
    }
    String startedModel = CarModels.getCurrent().id;
    List<EvccPropertyRecord> combined = new ArrayList<>(Collections.nCopies(properties.size(), null));
    // As in readWithMiot: 2 when geo and other properties both exist, 1 for geo only.
    // finishLocationRead fires once both replies have counted down.
    int[] pending = { otherProperties.isEmpty() ? 1 : 2 };
    EvccClient.ReadToken[] tokens = { null };
    Runnable finish = () -> finishLocationRead(pending, startedModel, tokens, callback, combined);
    LocationTracker.getInstance(context).requestFix(
        (snapshot, error) -> storeLocationResults(properties, combined, finish, snapshot, error));
    if (!otherProperties.isEmpty()) {
      readWithMiot(otherProperties, live,
          (rows, error, token) -> storeRecordsAfterLocation(tokens, otherSlots, combined, finish, rows, error, token));
    }
  }

  /** 经 Car 服务直写属性：指定值、映射、步进、取反依次尝试。 */
  private boolean writeCarProperty(FunctionCatalog.Binding feature, int mode) {
    // Without a property manager (never connected, or inside the 2.5 s retry wait), nothing is
    // written and the caller may fall back.
    Object manager = getCarPropertyManager();
    if (manager == null) return false;
    try {
      // The current value is read first because it decides the setter type and is the base for
      // mapping, stepping and toggling.
      Object current = getCarPropertyValue(manager, feature.propertyId, feature.areaId);
      String valueRaw = feature.writeValue == null ? "" : feature.writeValue.trim();
      // An empty fixed value is replaced by the next mapping entry after the current value. This
      // happens in mapping mode, or for an unedited binding that is drive mode by action or by
      // DriveModes.matchesCurrentMode.
      if (valueRaw.length() == 0
          && ("mapping".equals(FunctionCatalog.adjustmentMode(feature))
              || !feature.userEdited && ("DRIVE_MODE".equals(feature.action)
                  || DriveModes.matchesCurrentMode(feature.propertyId)))) {
        valueRaw = KeyValueList.parse(KeyValueList.mappingOf(feature))
            .nextValue(String.valueOf(current), mode);
      }
      if (valueRaw.length() > 0) {
        // parseValue yields only Boolean, Float or Integer, so the three branches pick the
        // matching typed setter. A parse failure throws into the catch, and the method returns
        // false.
        Object value = parseValue(valueRaw, current);
        if (value instanceof Boolean) {
          invokeReflect(manager, "setBooleanProperty",
              new Class<?>[] { int.class, int.class, boolean.class },
              feature.propertyId, feature.areaId, (Boolean) value);
        } else if (!(value instanceof Float) && !(value instanceof Double)) {
          invokeReflect(manager, "setIntProperty",
              new Class<?>[] { int.class, int.class, int.class },
              feature.propertyId, feature.areaId, ((Number) value).intValue());
        } else {
          invokeReflect(manager, "setFloatProperty",
              new Class<?>[] { int.class, int.class, float.class },
              feature.propertyId, feature.areaId, ((Number) value).floatValue());
        }
        log(feature.title + " \u56fa\u5b9a\u503c \u2192 " + value);
        return true;
      }
      // Volume-like bindings step from the current value, with mode 0 counted as one step up.
      if (FunctionCatalog.isVolumeLike(feature.action)) {
        if (mode == 0) mode = 1;
        if (current instanceof Float) {
          // Float stepping, e.g. current 22.0, step 0.5, mode -3 gives 20.5. Without configured
          // bounds, the temperature property is clamped to 16..32 and other float properties are
          // unbounded.
          float next = (Float) current + (float) (FunctionCatalog.stepValue(feature) * mode);
          Double low = FunctionCatalog.minValue(feature);
          Double high = FunctionCatalog.maxValue(feature);
          float min = low == null ? (feature.propertyId == HVAC_TEMP_PROPERTY_ID
              ? 16.0f : -Float.MAX_VALUE) : low.floatValue();
          float max = high == null ? (feature.propertyId == HVAC_TEMP_PROPERTY_ID
              ? 32.0f : Float.MAX_VALUE) : high.floatValue();
          if (next < min) next = min;
          if (next > max) next = max;
          invokeReflect(manager, "setFloatProperty",
              new Class<?>[] { int.class, int.class, float.class },
              feature.propertyId, feature.areaId, next);
          log(feature.title + " " + current + " \u2192 " + next);
          return true;
        }
        // Integer stepping treats a non-numeric current value as 0; e.g. old 7, step 1, mode 2
        // gives 9, which the fan property's default upper bound clamps to 8.
        int old = current instanceof Number ? ((Number) current).intValue() : 0;
        int next = (int) Math.round(FunctionCatalog.stepValue(feature) * mode) + old;
        Double low = FunctionCatalog.minValue(feature);
        Double high = FunctionCatalog.maxValue(feature);
        int min = low == null ? (feature.propertyId == HVAC_FAN_PROPERTY_ID
            ? 0 : Integer.MIN_VALUE) : (int) Math.round(low.doubleValue());
        int max = high == null ? (feature.propertyId == HVAC_FAN_PROPERTY_ID
            ? 8 : Integer.MAX_VALUE) : (int) Math.round(high.doubleValue());
        if (next < min) next = min;
        if (next > max) next = max;
        invokeReflect(manager, "setIntProperty",
            new Class<?>[] { int.class, int.class, int.class },
            feature.propertyId, feature.areaId, next);
        log(feature.title + " " + old + " \u2192 " + next);
        return true;
      }
      // Non-volume bindings whose current value is boolean are inverted.
      if (current instanceof Boolean) {
        boolean next = !(Boolean) current;
        invokeReflect(manager, "setBooleanProperty",
            new Class<?>[] { int.class, int.class, boolean.class },
            feature.propertyId, feature.areaId, next);
        log(feature.title + " \u2192 " + next);
        return true;
      }
      // Integer values toggle to 0 when non-zero and to 1 when zero, except for drive mode. For
      // drive mode, a fixed value is parsed and written as is; otherwise DriveModes.cycleMode
      // moves from the current mode by mode, with 0 counted as 1.
      if (current instanceof Integer || current instanceof Long) {
        int old = ((Number) current).intValue();
        int next;
        if (!"DRIVE_MODE".equals(feature.action) && feature.propertyId != DRIVE_MODE_PROPERTY_ID) {
          next = old != 0 ? 0 : 1;
        } else {
          String fixed = feature.writeValue;
          if (fixed != null && fixed.trim().length() > 0) {
            next = Integer.parseInt(feature.writeValue.trim());
          } else {
            next = DriveModes.cycleMode(old, mode == 0 ? 1 : mode);
          }
        }
        invokeReflect(manager, "setIntProperty",
            new Class<?>[] { int.class, int.class, int.class },
            feature.propertyId, feature.areaId, next);
        log(feature.title + " " + old + " \u2192 " + next);
        return true;
      }
    } catch (Throwable t) {
      log("\u5199 " + feature.title + " (" + feature.propertyId + "/" + feature.areaId + ") \u5931\u8d25: "
          + t.getMessage());
    }
    // Also reached when the current value has an unhandled type, such as null or a string, and no
    // fixed value or mapping applied.
    return false;
  }

  private void forwardToMediaListener(String action, String argument) {
    mediaListener.accept(action, argument);
  }

  /**
   * True only when the app is licensed, EVCC has all permissions, the current model is still
   * modelId, and the supplied readiness check passes.
   */
  private boolean isReadyFor(String modelId, BooleanSupplier readiness) {
    return LicenseManager.isLicensed(context) && evccClient.hasAllPermissions()
        && modelId.equals(CarModels.getCurrent().id) && BoolUtils.evaluate(readiness);
  }

  /**
   * Returns {current, max} for a volume group, trying the zone-less getters first and then the
   * forms taking zone 0. A max of 0 or less counts as unreadable. Every failure leaves its reason
   * in lastCarError, and a null current becomes 0.
   */
  private int[] getVolumeGroupRange(Object manager, int group) {
    try {
      Integer max = (Integer) manager.getClass()
          .getMethod("getGroupMaxVolume", int.class).invoke(manager, group);
      if (max == null || max <= 0) { lastCarError = "max=" + max; return null; }
      Integer cur = (Integer) manager.getClass()
          .getMethod("getGroupVolume", int.class).invoke(manager, group);
      return new int[] { cur == null ? 0 : cur, max };
    } catch (Throwable firstError) {
      lastCarError = describeError(firstError);
      try {
        Integer max = (Integer) manager.getClass()
            .getMethod("getGroupMaxVolume", int.class, int.class)
            .invoke(manager, 0, group);
        if (max == null || max <= 0) { lastCarError = "zoned max=" + max; return null; }
        Integer cur = (Integer) manager.getClass()
            .getMethod("getGroupVolume", int.class, int.class)
            .invoke(manager, 0, group);
        return new int[] { cur == null ? 0 : cur, max };
      } catch (Throwable zoneError) {
        lastCarError = describeError(zoneError);
        return null;
      }
    }
  }

  /**
   * When the binding no longer matches the current model, a model-switched message replaces any
   * error. Otherwise an error-free record is checked against the state rules (live) or the
   * selector rules, and any problem found becomes the error.
   */
  private static void reportFeatureRecord(FunctionCatalog.Binding feature, boolean live,
                                          EvccPropertySelector selector,
                                          EvccClient.PropertyRecordListener listener,
                                          EvccPropertyRecord record, String error) {
    if (!FunctionFilter.matchesCurrentModel(feature)) {
      error = "\u8f66\u578b\u5df2\u5207\u6362";
    }
    if (error == null) {
      String problem = live ? PropertyStateHelper.checkStateRecord(feature, record)
          : PropertyStateHelper.checkRecord(selector, record);
      if (!problem.isEmpty()) error = problem;
    }
    listener.onResult(record, error);
  }

  /**
   * Readiness given to speechTask: licence plus full EVCC permissions, without the model check of
   * isReadyFor.
   */
  private boolean isEvccReady() {
    return LicenseManager.isLicensed(context) && evccClient.hasAllPermissions();
  }

  /**
   * Tries getProperty and its getValue first, returning the property object itself when it has no
   * getValue. It then tries getIntProperty, getFloatProperty and getBooleanProperty in turn, and
   * only the last failure propagates.
   */
  private Object getCarPropertyValue(Object mgr, int property, int areaId) throws Exception {
    try {
      Object cpv = invokeReflect(mgr, "getProperty", new Class<?>[] { int.class, int.class }, property, areaId);
      if (cpv != null) {
        try { return cpv.getClass().getMethod("getValue").invoke(cpv); }
        catch (NoSuchMethodException ignored) { return cpv; }
      }
    } catch (Throwable ignored) {}
    try {
      return invokeReflect(mgr, "getIntProperty", new Class<?>[] { int.class, int.class }, property, areaId);
    } catch (Throwable ignored) {
      try {
        return invokeReflect(mgr, "getFloatProperty", new Class<?>[] { int.class, int.class }, property, areaId);
      } catch (Throwable ignore) {
        return invokeReflect(mgr, "getBooleanProperty", new Class<?>[] { int.class, int.class }, property, areaId);
      }
    }
  }

  /**
   * Unlicensed calls only log. A blank option key runs the binding unchanged with mode 0.
   * Otherwise a copy is run whose fixed value is the trimmed key, with payload "|".
   */
  private void writeOptionValue(FunctionCatalog.Binding feature, String optionKey, boolean automatic,
                                EvccClient.RuleResultListener finish) {
    if (!LicenseManager.isLicensed(context)) {
      log("\u5409+ \u672a\u6fc0\u6d3b\u6216\u8f66\u8f86\u4e0e\u6388\u6743\u4e0d\u4e00\u81f4\uff0c\u672c\u6b21\u64cd\u4f5c\u672a\u6267\u884c");
      return;
    }
    if (feature == null) return;
    String normalized = optionKey == null ? "" : optionKey.trim();
    if (normalized.length() == 0) {
      runFeatureWithResult(feature, 0, automatic, "", "|", finish);
      return;
    }
    int property = feature.propertyId;
    int propertyArea = feature.areaId;
    // A binding without its own property id takes the pair registered for its action key, when one
    // exists.
    if (property == 0) {
      int[] descriptor = FunctionCatalog.idPairForKey(feature.action);
      if (descriptor != null) { property = descriptor[0]; propertyArea = descriptor[1]; }
    }
    log("\u9009\u9879\u5199\u5165 " + feature.title + " raw=" + normalized + " propertyId=" + property
        + " areaId=" + propertyArea);
    runFeatureWithResult(withProperty(feature, normalized, property, propertyArea), 0, automatic, "", "|", finish);
  }

  private static void forwardPropertyList(EvccClient.PropertyListener listener, List<EvccPropertyRecord> rows,
                                          String error, EvccClient.ReadToken token) {
    listener.onResult(rows, error);
  }

  /**
   * The second call brings pending to 0. combined is delivered only if the model is unchanged, the
   * app is licensed, and the stored EVCC token is absent or still valid; otherwise the whole read
   * fails with a re-read message.
   */
  private void finishBundleRead(int[] pending, String startedModel, EvccClient.ReadToken[] carToken,
                                EvccClient.PropertyBatchListener callback, List<EvccPropertyRecord> combined) {
    if (--pending[0] != 0) return;
    if (startedModel.equals(CarModels.getCurrent().id) && LicenseManager.isLicensed(context)) {
      EvccClient.ReadToken token = carToken[0];
      if (token == null || token.isValid()) {
        callback.onResult(combined, null, carToken[0]);
        return;
      }
    }
    callback.onResult(null,
        "\u8f66\u578b\u3001\u6388\u6743\u6216\u5c5e\u6027\u901a\u9053\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6",
        null);
  }

  /**
   * Reads every selector as one EVCC batch. If any property asks for native status, the result
   * goes through mediaTask.readStatus before delivery.
   */
  private void readPropertiesViaEvcc(List<AutomationStore.PropertyRef> properties, boolean live,
                                     EvccClient.PropertyBatchListener callback) {
    // Selectors are built in list order, so the EVCC rows line up with properties by index for
    // onSyncResult's size check.
    List<EvccPropertySelector> selectors = new ArrayList<>();
    boolean nativeStatus = false;
    for (AutomationStore.PropertyRef property : properties) {
      selectors.add(property.toSelector());
      nativeStatus |= property.nativeStatus;
    }
    // Copied into an effectively final local for the lambda; true when at least one property asks
    // for native status.
    boolean resolveStatus = nativeStatus;
    EvccClient.PropertyBatchListener deliver =
        (rows, error, token) -> onSyncResult(resolveStatus, properties, callback, rows, error, token);
    evccClient.readBatch(selectors, true, live, deliver);
  }

  /**
   * Fills only the slots of properties JiListenPlaybackState owns, passing the query error into
   * each record. Other slots are left for the rest of the chain.
   */
  private static void storeBundleResults(List<AutomationStore.PropertyRef> properties,
                                         List<EvccPropertyRecord> out, Runnable finish,
                                         Bundle bundle, String error) {
    for (int i = 0; i < properties.size(); i++) {
      if (JiListenPlaybackState.isOwnProperty(properties.get(i))) {
        out.set(i, JiListenPlaybackState.buildRecord(properties.get(i), bundle, error));
      }
    }
    finish.run();
  }

  /**
   * Returns {current, max} of the music stream, or {0, 0} when there is no audio manager or the
   * call throws.
   */
  private int[] readStreamVolume() {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) return new int[] { 0, 0 };
    try {
      return new int[] { audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
          audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) };
    } catch (Throwable ignored) {
      return new int[] { 0, 0 };
    }
  }

  /**
   * The token is stored even on error. Rows are copied into their original slots only on success
   * with matching counts; otherwise those slots stay null and the countdown still advances.
   */
  private static void storeRecordsAfterBundle(EvccClient.ReadToken[] pendingToken, List<Integer> slots,
                                              List<EvccPropertyRecord> target, Runnable finish,
                                              List<EvccPropertyRecord> records, String error,
                                              EvccClient.ReadToken token) {
    pendingToken[0] = token;
    if (error == null && records != null && records.size() == slots.size()) {
      for (int i = 0; i < slots.size(); i++) target.set(slots.get(i), records.get(i));
    }
    finish.run();
  }

  /**
   * Formats a state record for display; an IllegalArgumentException from formatting becomes the
   * error. Whenever there is an error, the callback receives "" with it.
   */
  private static void reportStateValue(FunctionCatalog.Binding feature, ResponseCallback callback,
                                       EvccPropertyRecord record, String error) {
    String text;
    if (error == null) {
      try {
        text = PropertyStateHelper.formatState(feature, PropertyStateHelper.rawValue(record));
      } catch (IllegalArgumentException invalid) {
        error = invalid.getMessage();
        text = "";
      }
    } else {
      text = "";
    }
    if (callback != null) callback.accept(error == null ? text : "", error);
  }

  /**
   * Live reads report the raw value, or "" when there is an error or no record; a model switch
   * since the read turns into an error.
   */
  private static void reportLiveValue(FunctionCatalog.Binding feature, ResponseCallback callback,
                                      EvccPropertyRecord record, String error) {
    if (!FunctionFilter.belongsToCurrentModel(feature)) {
      error = "\u8f66\u578b\u5df2\u5207\u6362";
    }
    if (callback != null) {
      callback.accept(error == null && record != null ? PropertyStateHelper.rawValue(record) : "", error);
    }
  }

  private void writeStep(FunctionCatalog.Binding feature, int mode, boolean automatic) {
    runFeature(feature, mode, automatic, "");
  }

  /**
   * Accepts only initialised records whose record and value status are both OK or AVAILABLE, whose
   * id is a VIN property, and whose text normalises to a non-empty VIN. Rows normalising to X and
   * X give X, while X and Y fail with a mismatch error. No VIN yields "" and a message.
   */
  private static void reportVinResult(ResponseCallback callback, List<EvccPropertyRecord> rows, String error) {
    String vin = "";
    if (error == null && rows != null) {
      for (EvccPropertyRecord record : rows) {
        if (record == null || record.descriptor == null) continue;
        EvccValue value = record.value;
        if (value == null || !value.initialized
            || !"OK".equals(record.status) && !"AVAILABLE".equals(record.status)
            || !"OK".equals(record.value.status) && !"AVAILABLE".equals(record.value.status)
            || !isVinProperty(record.descriptor.canonicalId)) continue;
        String candidate = VinChecker.normalizeVin(recordText(record));
        if (candidate.isEmpty()) continue;
        if (!vin.isEmpty() && !vin.equals(candidate)) {
          callback.accept("", "VIN \u6765\u6e90\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9 EVCC");
          return;
        }
        vin = candidate;
      }
    }
    callback.accept(vin, vin.isEmpty() ? "\u6682\u672a\u53d6\u5f97\u6709\u6548 VIN" : error);
  }

  /**
   * The payload is the binding key followed by "|", so an empty key sends "|".
   */
  private void runFeature(FunctionCatalog.Binding feature, int mode, boolean automatic, String bindingKey) {
    runFeatureWithKey(feature, mode, automatic, bindingKey, bindingKey + "|");
  }

  /**
   * Same delivery rule as finishBundleRead, plus a check that the DeviceSession captured when the
   * read began is still the current one.
   */
  private void finishMiotRead(int[] pending, String startedModel, int startedGeneration,
                              EvccClient.ReadToken[] carToken,
                              EvccClient.PropertyBatchListener callback, List<EvccPropertyRecord> combined) {
    if (--pending[0] != 0) return;
    if (startedModel.equals(CarModels.getCurrent().id)
        && DeviceSession.getInstance(context).isCurrentSession(startedGeneration)
        && LicenseManager.isLicensed(context)) {
      EvccClient.ReadToken token = carToken[0];
      if (token == null || token.isValid()) {
        callback.onResult(combined, null, carToken[0]);
        return;
      }
    }
    callback.onResult(null,
        "\u8f66\u578b\u3001\u6388\u6743\u3001\u7c73\u5bb6\u767b\u5f55\u6216\u5c5e\u6027\u901a\u9053\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6",
        null);
  }

  private void runFeatureWithKey(FunctionCatalog.Binding feature, int mode, boolean automatic,
                                 String bindingKey, String payload) {
    runFeatureWithResult(feature, mode, automatic, bindingKey, payload, null);
  }

  /**
   * With a good reply, each MIOT slot gets its record in order. On an error or a count mismatch,
   * every slot gets a placeholder record stamped with the current time and a fixed error text, so
   * these slots are never left null.
   */
  private static void fillMiotRecords(List<Integer> slots, List<EvccPropertyRecord> target,
                                      List<AutomationStore.PropertyRef> properties, Runnable finish,
                                      List<?> records, String error) {
    for (int i = 0; i < slots.size(); i++) {
      target.set(slots.get(i), error == null && records != null && records.size() == slots.size()
          ? (EvccPropertyRecord) records.get(i)
          : EnergyCheck.buildRecord(properties.get(i), null, EnergyCheck.nowMillis(),
              "\u7c73\u5bb6\u72b6\u6001\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6"));
    }
    finish.run();
  }

  private static int[] resolveProperty(String action) {
    return FunctionCatalog.idPairForKey(action);
  }

  /**
   * Every manual, option and priority path funnels into executeFeature with keyStep false; only
   * dispatchFeature and the automatic runs pass true.
   */
  private void runFeatureWithResult(FunctionCatalog.Binding feature, int mode, boolean automatic,
                                    String bindingKey, String payload, EvccClient.RuleResultListener finish) {
    executeFeature(feature, mode, automatic, bindingKey, payload, finish, false);
  }

  /**
   * Same slot copy as storeRecordsAfterBundle, for the EVCC reply inside readWithMiot.
   */
  private static void storeRecordsAfterMiot(EvccClient.ReadToken[] pendingToken, List<Integer> slots,
                                            List<EvccPropertyRecord> target, Runnable finish,
                                            List<EvccPropertyRecord> records, String error,
                                            EvccClient.ReadToken token) {
    pendingToken[0] = token;
    if (error == null && records != null && records.size() == slots.size()) {
      for (int i = 0; i < slots.size(); i++) target.set(slots.get(i), records.get(i));
    }
    finish.run();
  }

  /**
   * Returns the count from the zone-less getter, else from the zone-0 form, else 0; a count of 0
   * or less counts as missing.
   */
  private static int getVolumeGroupCount(Object manager) {
    try {
      Integer count = (Integer) manager.getClass().getMethod("getVolumeGroupCount").invoke(manager);
      if (count != null && count > 0) return count;
    } catch (Throwable ignored) {}
    try {
      Integer count = (Integer) manager.getClass().getMethod("getVolumeGroupCount", int.class).invoke(manager, 0);
      if (count != null && count > 0) return count;
    } catch (Throwable ignored) {}
    return 0;
  }

  /**
   * Branches run in a fixed order, and each one returns. Message-only actions, manual toggle
   * warnings, legacy say actions and stop actions come before the licence check. Everything else
   * needs a licence plus a special action kind, full EVCC permissions, or a readable cabin
   * feature.
   */
  private void executeFeature(FunctionCatalog.Binding feature,
                              int mode,
                              boolean automatic,
                              String bindingKey,
                              String payload,
                              final EvccClient.RuleResultListener finish,
                              boolean keyStep) {
    // Both start as the caller's values; carFeature is replaced only for the Car-service fallback,
    // and listener only for drive-mode result tracking.
    FunctionCatalog.Binding carFeature = feature;
    EvccClient.RuleResultListener listener = finish;
    if (feature != null && BroadcastPolicy.isMessageOnly(feature.action)) {
      notifyResult(feature, BroadcastPolicy.message(context, feature.action), finish, automatic);
      return;
    }
    boolean stepped = false;
    // A manual toggle stops here when BroadcastPolicy returns a pending-toggle warning.
    if (feature != null && !automatic && BroadcastPolicy.isToggle(feature.action)) {
      String warning = BroadcastPolicy.requestBackgroundStop(context);
      if (warning != null) {
        notifyResult(feature, warning, finish, false);
        return;
      }
    }
    // Legacy actions never reach the licence check. Only "say-stop-talk:" does any work (it stops
    // all audio) and reports an empty error; every other legacy action reports its notice as an
    // error.
    if (feature != null && BroadcastPolicy.isLegacyAction(feature.action)) {
      String result;
      if ("say-stop-talk:".equals(feature.action)) {
        stopAllAudio();
        result = "\u5df2\u505c\u6b62\u6240\u6709\u97f3\u9891";
      } else {
        result = "\u65e7\u7248 Say \u558a\u8bdd\u65b9\u5f0f\u5df2\u79fb\u9664\uff0c\u8bf7\u5728 Say \u529f\u80fd\u4e2d\u91cd\u65b0\u6dfb\u52a0\u201cSay \u5f00\u59cb\u558a\u8bdd\u201d\u548c\u201cSay \u505c\u6b62\u558a\u8bdd\u201d\uff0c\u518d\u91cd\u65b0\u7ed1\u5b9a\u3002";
      }
      log(result);
      if (finish != null) {
        finish.onResult(result, !"say-stop-talk:".equals(feature.action) ? result : "");
      } else if (!automatic) {
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
      }
      return;
    }
    // Stop actions also run before the licence check, so they work without a licence.
    if (feature != null && AudioFunctions.isStopAction(feature.action)) {
      if ("audio_stop_all".equals(feature.action)) stopAllAudio();
      else stopSpeak();
      return;
    }
    if (!LicenseManager.isLicensed(context)) {
      log("\u5409+ \u672a\u6fc0\u6d3b\u6216\u8f66\u8f86\u4e0e\u6388\u6743\u4e0d\u4e00\u81f4\uff0c\u672c\u6b21\u64cd\u4f5c\u672a\u6267\u884c");
      if (finish != null) finish.onResult("", "\u5409+ \u6388\u6743\u672a\u5c31\u7eea");
      return;
    }
    // The feature passes when it is a playback, say, local ADB or EVA action, when EVCC has all
    // permissions, or when isCabinFeature accepts it. A null feature can pass only through the
    // permission test and then returns at once.
    if (feature != null && (PlaybackUri.isKnown(feature.action) || BroadcastPolicy.isSayAction(feature.action)
        || AdbCommands.isLocalAdbCommand(feature.action) || ReadyChecker.isEvaAction(feature.action))
        || evccClient.hasAllPermissions() || isCabinFeature(feature)) {
      if (feature == null) return;
      // These three gates cover every kind below: the cloud version must still be usable, the
      // binding must belong to the current model, and an EVCC property must have been confirmed
      // writable.
      if (!CloudCatalog.isUsable(context, feature)) {
        log("\u4e91\u7aef\u529f\u80fd\u7248\u672c\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u529f\u80fd\uff1a"
            + feature.title);
        if (finish != null) finish.onResult("", "\u529f\u80fd\u7248\u672c\u5df2\u53d8\u5316");
        return;
      }
      if (!FunctionFilter.belongsToCurrentModel(feature)) {
        log((feature.catalogBacked
            ? "\u8be5\u4e91\u7aef\u529f\u80fd\u5df2\u4e0b\u67b6\u6216\u8d44\u6599\u5df2\u53d8\u5316\uff0c\u5df2\u505c\u7528\uff1a"
            : "\u8be5\u529f\u80fd\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b\uff0c\u8bf7\u4ece\u672c\u8f66\u578b\u70b9\u9009\u8f66\u63a7\u91cd\u65b0\u6dfb\u52a0\uff1a")
            + feature.title);
        if (finish != null) finish.onResult("", "\u529f\u80fd\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b");
        return;
      }
      if (FunctionFilter.isEvccProperty(feature) && !feature.capabilityWritable) {
        log("\u8be5\u5c5e\u6027\u672a\u786e\u8ba4\u53ef\u5199\uff1a" + feature.title);
        if (finish != null) finish.onResult("", "\u8be5\u5c5e\u6027\u4e0d\u53ef\u5199");
        return;
      }
      if (ReadyChecker.isEvaAction(feature.action)) {
        // EVA and ADB work is posted to the main thread with the binding-key availability captured
        // now, so a rebinding before the post runs still cancels it.
        EvccClient.Availability availability = availabilityFor(bindingKey);
        postHandler.post(() -> sendEvaFeature(feature, availability, finish));
        return;
      }
      if (AdbCommands.isLocalAdbCommand(feature.action)) {
        EvccClient.Availability availability = availabilityFor(bindingKey);
        postHandler.post(() -> runAdbCommand(feature, availability, finish, automatic));
        return;
      }
      // When nothing blocks and a request is needed, only manual runs may start one; automatic
      // runs are refused with a message.
      if (BroadcastPolicy.isSayAction(feature.action)) {
        String blockReason = BroadcastPolicy.blockReason(context, feature.action);
        if (blockReason.isEmpty() && BroadcastPolicy.needsRequest(feature.action)) {
          if (automatic) {
            notifyResult(feature,
                "Say \u5f00\u59cb\u558a\u8bdd\u548c\u558a\u8bdd\u5f00\u5173\u8bf7\u4f7f\u7528\u6309\u952e\u6216\u529f\u80fd\u4e2d\u5fc3\uff0c\u6682\u4e0d\u652f\u6301\u81ea\u52a8\u6267\u884c",
                finish, true);
            return;
          }
          long requestId;
          // requestToggle or requestStart may throw, which is reported as a failed request. A
          // returned id of 0 ends here with a fixed notice instead of starting audio.
          try {
            requestId = BroadcastPolicy.isToggle(feature.action)
                ? BroadcastPolicy.requestToggle(context, payload)
                : BroadcastPolicy.requestStart(payload);
          } catch (RuntimeException ignored) {
            notifyResult(feature, "\u65e0\u6cd5\u53d1\u9001 Say \u505c\u6b62\u8bf7\u6c42\uff0c\u8bf7\u91cd\u8bd5", finish, false);
            return;
          }
          if (requestId == 0L) {
            notifyResult(feature, "\u5df2\u8bf7\u6c42 Say \u505c\u6b62\u558a\u8bdd", finish, false);
            return;
          }
          EvccClient.Availability checkedAvailability = availabilityFor(bindingKey);
          // 先停掉正在播放的音频，再在回调里确认功能仍有效后启动喊话
          speakService.stopThen(new OutsideAudioController.PlaybackCallback() {
            @Override
            public void onDone() {
              // After current audio stops, the request must still be pending. The binding,
              // licence, availability, model and cloud version must also still match; otherwise
              // the request is cancelled and a message says so.
              if (!BroadcastPolicy.isPending(requestId)) {
                notifyResult(feature, "Say \u558a\u8bdd\u8bf7\u6c42\u5df2\u53d6\u6d88", finish, true);
                return;
              }
              FunctionCatalog.Binding current = new FunctionCatalog(context).findBinding(feature.id);
              if (LicenseManager.isLicensed(context) && checkedAvailability.isAvailable() && current != null
                  && feature.action.equals(current.action) && FunctionFilter.belongsToCurrentModel(current)
                  && CloudCatalog.isUsable(context, current)) {
                // The block reason is read again because it may have changed while audio was
                // stopping. A non-empty reason cancels the request and is reported instead of
                // starting.
                String reason = BroadcastPolicy.blockReason(context, feature.action);
                if (!reason.isEmpty()) BroadcastPolicy.cancel(requestId);
                notifyResult(feature, reason.isEmpty() ? BroadcastPolicy.start(context, requestId) : reason,
                    finish, false);
                return;
              }
              BroadcastPolicy.cancel(requestId);
              notifyResult(feature,
                  "\u529f\u80fd\u6216\u6388\u6743\u72b6\u6001\u5df2\u53d8\u5316\uff0cSay \u558a\u8bdd\u672a\u542f\u52a8",
                  finish, false);
            }

            @Override
            public void onStopped() {}

            @Override
            public void onError(String message) {
              // A request that was still pending is reported as a manual result, with a toast and
              // messageListener. One already gone is reported as automatic, so no toast is shown.
              boolean wasPending = BroadcastPolicy.isPending(requestId);
              BroadcastPolicy.cancel(requestId);
              notifyResult(feature, message, finish, !wasPending);
            }
          });
          return;
        }
        // Say actions that need no request, or that are blocked, only report a message: the block
        // reason when there is one.
        notifyResult(feature, blockReason.isEmpty()
            ? BroadcastPolicy.message(context, feature.action) : blockReason, finish, automatic);
        return;
      }
      // Playback URIs are manual only. With a featureCallback the binding goes to it; otherwise
      // the command goes to the media listener.
      if (PlaybackUri.isKnown(feature.action)) {
        if (automatic) {
          log("\u5409\u542c\u4e92\u8054\u8bf7\u4f7f\u7528\u6309\u952e\u6216\u97f3\u4e50\u5361\u7247");
          return;
        }
        if (featureCallback != null) {
          postHandler.post(() -> forwardFeatureEvent(feature, bindingKey));
        } else {
          sendMusicCommand(feature.action, bindingKey);
        }
        return;
      }
      if (MediaVolumeAction.isMediaVolumeAction(feature.action)) {
        // A malformed media-volume action throws from parse; its message goes to the result
        // listener, or to the log when there is none.
        try {
          volumeService.applyVolumeAdjust(MediaVolumeAction.parse(feature.action), availabilityFor(bindingKey), finish);
        } catch (Exception invalid) {
          String text = invalid.getMessage();
          if (finish != null) finish.onResult("", text);
          else log(text);
        }
        return;
      }
      if (MeshDeviceModel.hasMijiaPrefix(feature.action)) {
        // Actions with this prefix run through DeviceSession once permission is ready, checked
        // against an unchanged binding and the captured availability.
        EvccClient.Availability checkedAvailability = availabilityFor(bindingKey);
        runAfterPermission(feature.action, () -> isFeatureUnchanged(feature, checkedAvailability),
            (status, reason) -> notifyCallback(finish, automatic, status, reason));
        return;
      }
      if (StateStepper.isSpecialKey(feature.action)) {
        // Special keys are queued on speechTask with a validity check bound to the binding key's
        // availability.
        speechTask.enqueueOperation(feature.action, mode, feature.writeValue,
            availabilityFor(bindingKey)::isAvailable, feature.id);
        return;
      }
      if ("cabin_audio_play".equals(feature.action)) {
        speakService.playCabin(feature.id, payload);
        return;
      }
      if (AudioFunctions.isOutsideTalkAction(feature.action)) {
        // Hold-to-talk cannot start from here. The explanation goes to the result listener, or to
        // a long toast posted on the main thread.
        if ("outside_talk_hold".equals(feature.action)) {
          log("\u6309\u4f4f\u8bf4\u8bdd\u9700\u8981 GATT \u5df2\u8fde\u63a5\uff0c\u5e76\u7ed1\u5b9a\u5230\u652f\u6301\u6309\u4e0b/\u677e\u5f00\u7684\u65cb\u94ae\u957f\u6309\u76f4\u8fbe");
          if (finish != null) {
            finish.onResult("",
                "\u6309\u4f4f\u8bf4\u8bdd\u9700\u8981 GATT \u5df2\u8fde\u63a5\uff0c\u5e76\u7ed1\u5b9a\u5230\u652f\u6301\u6309\u4e0b/\u677e\u5f00\u7684\u65cb\u94ae\u957f\u6309\u76f4\u8fbe");
          } else {
            new Handler(Looper.getMainLooper()).post(() -> showToastNow(
                "\u6309\u4f4f\u8bf4\u8bdd\u9700\u8981 GATT \u5df2\u8fde\u63a5\uff0c\u5e76\u7ed1\u5b9a\u5230\u652f\u6301\u6309\u4e0b/\u677e\u5f00\u7684\u65cb\u94ae\u957f\u6309\u76f4\u8fbe"));
          }
          return;
        }
        // The callback is built only when there is a result listener; reported ensures that
        // listener gets at most one result even if several of these methods are called.
        AtomicBoolean reported = new AtomicBoolean();
        speakService.talk(feature.id, feature.action, payload,
            finish == null ? null : new OutsideAudioController.PlaybackCallback() {
              @Override
              public void onDone() {
                if (reported.compareAndSet(false, true)) finish.onResult("\u558a\u8bdd\u64cd\u4f5c\u5df2\u5b8c\u6210", null);
              }

              @Override
              public void onStopped() {
                if (reported.compareAndSet(false, true)) finish.onResult("\u558a\u8bdd\u64cd\u4f5c\u5df2\u5b8c\u6210", null);
              }

              @Override
              public void onError(String error) {
                if (reported.compareAndSet(false, true)) finish.onResult("", error);
              }
            });
        return;
      }
      if (ActionNames.isPlayAction(feature.action)) {
        speakService.play(feature.id, payload);
        return;
      }
      if (ActionNames.isStopAction(feature.action)) {
        speakService.stopOutside();
        log("\u5df2\u8bf7\u6c42\u505c\u6b62\u8f66\u5916\u97f3\u9891");
        return;
      }
      if ("LINGSHI_MARK".equals(feature.action)) {
        // Manual runs always toast. Automatic runs toast when toast settings allow it for the
        // current model, and a result other than SENT is toasted either way.
        showLingshiMark(!automatic || ToastSettings.isToastEnabled(context, CarModels.getCurrent().id));
        return;
      }
      if (FunctionCenter.isKnownAction(feature.action)) {
        sendCommandAndToast(feature.action,
            !automatic || ToastSettings.isToastEnabled(context, CarModels.getCurrent().id));
        return;
      }
      // A result starting with a fixed prefix counts as success (null error); any other text is
      // passed back as the error.
      if (AccountStore.isSupportedAction(feature.action)) {
        String result = lightManager.applyAction(feature.action, mode);
        log(AccountStore.actionLabel(feature.action) + "\uff1a" + result);
        if (finish != null) {
          finish.onResult("", !result.startsWith("\u5df2\u5411") ? result : null);
        }
        return;
      }
      if ("FOG_STROBE".equals(feature.action)) {
        // The strobe runs only for a binding on the fog property with area 0; any other binding
        // only logs.
        if (feature.propertyId == FOG_LIGHTS_PROPERTY_ID && feature.areaId == 0) {
          evccClient.strobeFog(feature, readinessFor(bindingKey));
          return;
        }
        log("\u96fe\u706f\u7206\u95ea\u5c5e\u6027\u914d\u7f6e\u5df2\u53d8\u5316\uff0c\u8bf7\u4ece\u672c\u8f66\u578b\u76ee\u5f55\u91cd\u65b0\u6dfb\u52a0");
        return;
      }
      // Generic property path: bindings without a property id borrow the pair registered for the
      // action.
      int property = feature.propertyId;
      int area = feature.areaId;
      if (property == 0) {
        int[] p = FunctionCatalog.idPairForKey(feature.action);
        if (p != null) {
          property = p[0];
          area = p[1];
        }
      }
      String optionMap = FunctionCatalog.adjustmentMode(feature);
      String valueMode = KeyValueList.mappingOf(feature);
      String fixedValue = feature.writeValue == null ? "" : feature.writeValue.trim();
      // Drive-mode bindings use mapping mode unless the user edited them into something other than
      // an options control. A non-empty fixed value always makes the write mode "step".
      String stepMode = (property == DRIVE_MODE_PROPERTY_ID || "DRIVE_MODE".equals(feature.action))
          && (!feature.userEdited || "options".equals(FunctionCatalog.controlType(feature)))
          ? "mapping" : optionMap;
      String writeMode = fixedValue.length() > 0 ? "step" : stepMode;

      // VOLUME_UP always goes up and VOLUME_DOWN always down, while VOLUME follows the sign of
      // mode. The size is |mode|, or 1 for mode 0; e.g. VOLUME_DOWN with mode 3 sends -3, and
      // VOLUME_UP with mode -2 sends +2.
      if (isVolumeKey(feature.action)) {
        int direction = mode < 0 ? -1 : 1;
        int magnitude = mode == 0 ? 1 : Math.abs(mode);
        int step = "VOLUME_DOWN".equals(feature.action) ? -1 : direction;
        int delta = "VOLUME_UP".equals(feature.action) ? 1 : step;
        EvccClient.Availability checkedAvailability = availabilityFor(bindingKey);
        volumeService.setVolume(feature, delta * magnitude,
            () -> isVolumeFeatureValid(checkedAvailability, feature), finish);
        return;
      }

      if (property != 0) {
        FunctionCatalog.Binding scoped = withProperty(feature, fixedValue, property, area);
        String kind = featureKindFor(feature.action, property);
        // A key step on a step-repeatable binding is marked stepped, which turns a toggle write
        // into an analog one.
        if (keyStep && ButtonDirectionCodec.canStepRepeat(feature, false)) {
          stepped = true;
        }
        String writeKind = stepped && "toggle".equals(kind) ? "analog" : kind;
        double step = FunctionCatalog.stepValue(feature);
        // Bounds are dropped whenever a fixed value is written.
        Double min = fixedValue.length() > 0 ? null : FunctionCatalog.minValue(feature);
        Double max = fixedValue.length() > 0 ? null : FunctionCatalog.maxValue(feature);
        // Drive-mode bindings get their result listener from sunEdmsListener, so the EVCC write
        // reports through it.
        if (DriveSoundChecker.isDriveMode(feature)) {
          listener = sunEdmsListener.createCallback(feature, availabilityFor(bindingKey), finish);
        }
        boolean written;
        if (listener == null) {
          written = evccClient.writeAction(scoped, writeKind, mode, fixedValue,
              step, min, max, writeMode, feature.unit, valueMode);
        } else {
          written = evccClient.writeActionWithResult(scoped, writeKind, mode, fixedValue,
              step, min, max, writeMode, feature.unit, valueMode, listener);
        }
        // A successful EVCC write ends here. A failed key step reports a changed session instead
        // of falling back.
        if (written) return;
        if (stepped) {
          log("\u6309\u952e\u8c03\u8282\u672a\u63d0\u4ea4\uff1aEVCC \u4f1a\u8bdd\u5df2\u53d8\u5316");
          if (finish != null) finish.onResult("", "EVCC \u4f1a\u8bdd\u5df2\u53d8\u5316");
          return;
        }
      }
      // When EVCC did not take the write, automatic runs stop here, and EVCC-backed or state
      // features stop with a not-ready result. Only other manual features reach the direct Car
      // service.
      if (automatic && property != 0) {
        log("\u81ea\u52a8\u6267\u884c\u672a\u63d0\u4ea4\uff1aEVCC \u5c1a\u672a\u8fde\u63a5\uff0c\u7b49\u5f85\u6062\u590d\u540e\u65b0\u7684\u89e6\u53d1\u4e8b\u4ef6");
        return;
      }
      if (property != 0 && (FunctionFilter.isEvccProperty(feature) || PropertyStateHelper.isStateFeature(feature))) {
        log("EVCC \u5c1a\u672a\u8fde\u63a5\uff0c\u672a\u5411\u5176\u4ed6\u6765\u6e90\u56de\u9000\uff1a" + feature.title
            + " source=" + feature.source);
        if (finish != null) finish.onResult("", "EVCC \u4f1a\u8bdd\u672a\u5c31\u7eea");
        return;
      }

      // Writes a copy carrying the resolved property pair. A fixed value or mapping that fails to
      // write is not replaced by a default toggle.
      if (property != 0) {
        if (feature.propertyId != property || feature.areaId != area) {
          carFeature = withProperty(feature, fixedValue, property, area);
        }
        if (writeCarProperty(carFeature, mode)) {
          if (finish != null) finish.onResult("", "\u5df2\u63d0\u4ea4\uff0c\u5f53\u524d\u6863\u4f4d\u5f85\u786e\u8ba4");
          return;
        }
        if (fixedValue.length() > 0 || valueMode.trim().length() > 0) {
          log("\u5199\u5165\u5931\u8d25\uff1a" + feature.title
              + " \u7684\u6307\u5b9a\u503c/\u6620\u5c04\u65e0\u6cd5\u6267\u884c\uff0c\u672a\u66f4\u6539\u4e3a\u9ed8\u8ba4\u5207\u6362\u52a8\u4f5c");
          if (finish != null) finish.onResult("", "\u6863\u4f4d\u5199\u5165\u5931\u8d25");
          return;
        }
      }
      // EVCC adjusts first, using the binding's bounds or 16..32 by default; the direct fallback
      // clamps to 16..32. E.g. HVAC_TEMP_DOWN with mode 2 and step 0.5 gives delta -2, and a
      // direct change of -1.0.
      if ("HVAC_TEMP".equals(feature.action) || "HVAC_TEMP_UP".equals(feature.action)
          || "HVAC_TEMP_DOWN".equals(feature.action)) {
        int direction = mode < 0 ? -1 : 1;
        int magnitude = mode == 0 ? 1 : Math.abs(mode);
        int signed = "HVAC_TEMP_DOWN".equals(feature.action) ? -1 : direction;
        signed = "HVAC_TEMP_UP".equals(feature.action) ? 1 : signed;
        double step = FunctionCatalog.stepValue(feature);
        Double min = FunctionCatalog.minValue(feature);
        Double max = FunctionCatalog.maxValue(feature);
        Double low = min == null ? Double.valueOf(16.0) : min;
        Double high = max == null ? Double.valueOf(32.0) : max;
        int delta = signed * magnitude;
        if (evccClient.adjustProperty(HVAC_TEMP_PROPERTY_ID, HVAC_TEMP_AREA_ID,
            feature.title, "temperature", delta, "", step, low, high)) return;
        adjustTemperature((float) (delta * step));
        return;
      }
      // EVCC defaults to bounds 0..9. The fallback multiplies delta by the step rounded to at
      // least 1; e.g. delta -2 with step 2 asks for -4.
      if ("HVAC_FAN".equals(feature.action) || "HVAC_FAN_UP".equals(feature.action)
          || "HVAC_FAN_DOWN".equals(feature.action)) {
        int direction = mode < 0 ? -1 : 1;
        int magnitude = mode == 0 ? 1 : Math.abs(mode);
        int signed = "HVAC_FAN_DOWN".equals(feature.action) ? -1 : direction;
        signed = "HVAC_FAN_UP".equals(feature.action) ? 1 : signed;
        double step = FunctionCatalog.stepValue(feature);
        Double min = FunctionCatalog.minValue(feature);
        Double max = FunctionCatalog.maxValue(feature);
        Double low = min == null ? Double.valueOf(0.0) : min;
        Double high = max == null ? Double.valueOf(9.0) : max;
        int delta = signed * magnitude;
        if (evccClient.adjustProperty(HVAC_FAN_PROPERTY_ID, HVAC_AREA_ID,
            feature.title, "fan", delta, "", step, low, high)) return;
        adjustFanSpeed(delta * (int) Math.max(1L, Math.round(step)));
        return;
      }
      // A fixed value with no property to receive it is only logged.
      if (fixedValue.length() > 0) {
        log("\u9009\u9879\u5199\u5165\u672a\u63d0\u4ea4 " + feature.title + " raw=" + fixedValue);
        return;
      }
      // Scales mode by the step, keeping at least one unit; e.g. mode -3 with step 2 becomes -6,
      // and mode 0 with step 0.2 becomes 1.
      if (FunctionCatalog.isVolumeLike(feature.action)) {
        int direction = mode < 0 ? -1 : 1;
        mode = (int) Math.max(1L, Math.round(Math.abs(mode != 0 ? mode : 1)
            * FunctionCatalog.stepValue(feature))) * direction;
      }
      executeActionWithDefault(feature.action, mode);
      return;
    }
    // Reached when the entry test failed: not a special action, no full EVCC permissions, and not
    // a readable cabin feature.
    log("\u8f66\u8f86\u5c5e\u6027\u901a\u9053\u6216 EVCC \u6743\u9650\u672a\u5c31\u7eea\uff0c\u672c\u6b21\u529f\u80fd\u672a\u6267\u884c");
    if (finish != null) finish.onResult("", "\u8f66\u8f86\u5c5e\u6027\u901a\u9053\u672a\u5c31\u7eea");
  }

  /**
   * Same delivery rule as finishBundleRead, for the location stage.
   */
  private void finishLocationRead(int[] pending, String startedModel, EvccClient.ReadToken[] carToken,
                                  EvccClient.PropertyBatchListener callback, List<EvccPropertyRecord> combined) {
    if (--pending[0] != 0) return;
    if (startedModel.equals(CarModels.getCurrent().id) && LicenseManager.isLicensed(context)) {
      EvccClient.ReadToken token = carToken[0];
      if (token == null || token.isValid()) {
        callback.onResult(combined, null, carToken[0]);
        return;
      }
    }
    callback.onResult(null,
        "\u8f66\u578b\u3001\u6388\u6743\u6216\u5c5e\u6027\u901a\u9053\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6",
        null);
  }

  /**
   * Returns the volume group for an audio usage, trying the zone-less form and then zone 0; a
   * negative or failed lookup gives -1.
   */
  private static int getVolumeGroupIdForUsage(Object manager, int usage) {
    try {
      Integer group = (Integer) manager.getClass().getMethod("getVolumeGroupIdForUsage", int.class)
          .invoke(manager, usage);
      if (group != null && group >= 0) return group;
    } catch (Throwable ignored) {}
    try {
      Integer group = (Integer) manager.getClass().getMethod("getVolumeGroupIdForUsage", int.class, int.class)
          .invoke(manager, 0, usage);
      if (group != null && group >= 0) return group;
    } catch (Throwable ignored) {}
    return -1;
  }

  private void sendMusicCommand(String action, String argument) {
    // The media listener is called on the main thread; without one the command is only logged.
    if (mediaListener != null) postHandler.post(() -> forwardToMediaListener(action, argument));
    else log("\u5409\u542c\u4e92\u8054\u6682\u672a\u5c31\u7eea");
  }

  /**
   * Builds a record for every geo property from the same location fix, error included, then counts
   * down.
   */
  private static void storeLocationResults(List<AutomationStore.PropertyRef> properties,
                                           List<EvccPropertyRecord> out, Runnable finish,
                                           GeoRules.GeoTarget snapshot, String error) {
    for (int i = 0; i < properties.size(); i++) {
      if (GeoRules.isGeoProperty(properties.get(i))) {
        out.set(i, GeoRules.buildRecord(properties.get(i), snapshot, error));
      }
    }
    finish.run();
  }

  private void showLingshiMark() { showLingshiMark(true); }

  private static void storeRecordsAfterLocation(EvccClient.ReadToken[] pendingToken, List<Integer> slots,
                                                List<EvccPropertyRecord> target, Runnable finish,
                                                List<EvccPropertyRecord> records, String error,
                                                EvccClient.ReadToken token) {
    pendingToken[0] = token;
    if (error == null && records != null && records.size() == slots.size()) {
      for (int i = 0; i < slots.size(); i++) target.set(slots.get(i), records.get(i));
    }
    finish.run();
  }

  /**
   * Picks the stream with the largest maximum volume from a fixed list. Ties keep the earlier
   * stream, and music is the default when every lookup fails.
   */
  private static int findLoudestStream(AudioManager audioManager) {
    int[] streams = new int[] {
        AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM,
        AudioManager.STREAM_ACCESSIBILITY
    };
    int best = AudioManager.STREAM_MUSIC;
    int bestMax = -1;
    for (int i = 0; i < streams.length; i++) {
      try {
        int max = audioManager.getStreamMaxVolume(streams[i]);
        if (max > bestMax) { bestMax = max; best = streams[i]; }
      } catch (Throwable ignore) {}
    }
    return best;
  }

  /**
   * The result is always logged; the toast is skipped only when force is false and the mark was
   * SENT.
   */
  private void showLingshiMark(final boolean force) {
    final EvcamMarker.MarkResult result = signalEmitter.sendMark();
    log(result.message);
    if (!force && result == EvcamMarker.MarkResult.SENT) return;
    postHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Native-status resolution may continue only while all of these hold: the same session object is
   * current (compared by identity), it grants "property.read", EVCC has all permissions, the app
   * is licensed, and the read token is valid.
   */
  private boolean canReadSession(EvccSessionInfo observed, EvccClient.ReadToken token) {
    return isAllPermissionsGranted() && observed == getSessionInfo() && observed != null
        && observed.grantedPermissions.contains("property.read")
        && LicenseManager.isLicensed(context) && token != null && token.isValid();
  }

  /**
   * Tries the configured group, then the last active group, then the usage-1 group, then every
   * other group below max(group count, 8), skipping groups already tried. The first group with a
   * readable range and a successful write wins.
   */
  private boolean tryAdjustCarVolume(int direction) {
    Object manager = carAudioManager;
    if (manager == null) return false;
    int configured = new DeviceRepository(context).getVolumeGroupId();
    if (configured >= 0 && adjustCarVolumeGroup(manager, configured, direction)) return true;
    if (activeVolumeGroup >= 0 && activeVolumeGroup != configured
        && adjustCarVolumeGroup(manager, activeVolumeGroup, direction)) return true;
    int mediaGroup = getVolumeGroupIdForUsage(manager, 1);
    if (mediaGroup >= 0 && mediaGroup != configured && mediaGroup != activeVolumeGroup
        && adjustCarVolumeGroup(manager, mediaGroup, direction)) return true;
    int probe = Math.max(getVolumeGroupCount(manager), 8);
    for (int group = 0; group < probe; group++) {
      if (group != configured && group != activeVolumeGroup && group != mediaGroup
          && adjustCarVolumeGroup(manager, group, direction)) return true;
    }
    return false;
  }

  /**
   * Delivers resolved records only while the read token is valid; otherwise the batch fails with a
   * re-read message.
   */
  private static void finishStatusRead(EvccClient.ReadToken token,
                                       EvccClient.PropertyBatchListener callback,
                                       List<EvccPropertyRecord> records, String error) {
    if (token != null && token.isValid()) {
      callback.onResult(records, error, token);
    } else {
      callback.onResult(null, "\u5c5e\u6027\u901a\u9053\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6", null);
    }
  }

  /**
   * Records go through mediaTask.readStatus only when some property asked for native status and
   * the batch came back whole with no error. That step is checked against the session observed
   * now; otherwise records are delivered unchanged.
   */
  private void onSyncResult(boolean resolveStatus, List<AutomationStore.PropertyRef> original,
                            EvccClient.PropertyBatchListener callback, List<EvccPropertyRecord> records,
                            String readError, EvccClient.ReadToken token) {
    if (resolveStatus && readError == null && records != null && records.size() == original.size()) {
      EvccSessionInfo observedSession = getSessionInfo();
      mediaTask.readStatus(original, records,
          () -> canReadSession(observedSession, token),
          (resolved, resolveError) -> finishStatusRead(token, callback, resolved, resolveError));
      return;
    }
    callback.onResult(records, readError, token);
  }

  /**
   * Direct group writes are tried before the blind fallback. On the main thread this runs
   * directly. From another thread it posts, waits at most 280 ms, and returns whatever has been
   * set by then; only the posted path checks the licence.
   */
  private boolean adjustCarVolumeBlocking(int direction) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return tryAdjustCarVolume(direction) || blindAdjustCarVolume(direction);
    }
    boolean[] adjusted = new boolean[1];
    CountDownLatch latch = new CountDownLatch(1);
    postHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          if (!LicenseManager.isLicensed(context)) return;
          adjusted[0] = tryAdjustCarVolume(direction) || blindAdjustCarVolume(direction);
        } finally {
          latch.countDown();
        }
      }
    });
    try {
      latch.await(280L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ignored) {}
    return adjusted[0];
  }

  private void showShortToast(String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  private void notifyResult(FunctionCatalog.Binding feature,
                            String message,
                            EvccClient.RuleResultListener finish,
                            boolean automatic) {
    // Always logs. With a result listener, a message starting with the same prefix as the
    // requestId-0 notice carries an empty error, and any other message is both status and error.
    // Without one, manual runs notify messageListener and show a short toast; automatic runs only
    // log.
    log(message);
    if (finish != null) {
      finish.onResult(message, message.startsWith("\u5df2\u8bf7\u6c42") ? "" : message);
    } else if (!automatic) {
      BiConsumer<FunctionCatalog.Binding, String> listener = messageListener;
      if (listener != null) listener.accept(feature, message);
      new Handler(Looper.getMainLooper()).post(() -> showShortToast(message));
    }
  }

  private void sendSurCamCommand(String action) {
    sendCommandAndToast(action, true);
  }

  private void log(String message) {
    StatusListener listener = statusListener;
    if (listener != null) listener.accept(message);
  }

  /**
   * Logs "description: result" and shows a long toast unless force is false and the result is
   * SENT.
   */
  private void sendCommandAndToast(String action, final boolean force) {
    final FunctionCenter.Result2 result = surCamX.sendCommand(action);
    final String message = DeviceRepository.describeCommand(action) + "\uff1a" + result.message;
    log(message);
    if (!force && result == FunctionCenter.Result2.SENT) return;
    postHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Sends a down and an up key event with the same timestamp; without an audio manager only the
   * log line is written.
   */
  private void pulseMediaKey(int keyCode) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    long now = SystemClock.uptimeMillis();
    KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
    KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0);
    if (audioManager != null) {
      audioManager.dispatchMediaKeyEvent(down);
      audioManager.dispatchMediaKeyEvent(up);
    }
    log("\u5a92\u4f53\u952e " + keyCode);
  }

  /** 反射取得 CarPropertyManager；失败后 2.5 秒内不再重试。 */
  private Object getCarPropertyManager() {
    // Only a null manager triggers a new attempt. lastCarConnectMillis is updated before the
    // attempt, so failed attempts also start the wait.
    if (carPropertyManager != null) return carPropertyManager;
    long now = System.currentTimeMillis();
    if (now - lastCarConnectMillis < 2500L) return null;
    lastCarConnectMillis = now;
    try {
      Class<?> carClazz = Class.forName("android.car.Car");
      try {
        // The previous connection is disconnected before a new one is created, and a createCar
        // failure leaves car null.
        disconnectCar(car);
        car = carClazz.getMethod("createCar", Context.class).invoke(null, this.context);
      } catch (Throwable ignored) {
        car = null;
      }
      if (car == null) {
        log("Car.createCar \u8fd4\u56de null\uff08\u65e0 android.car \u6216\u6743\u9650\u4e0d\u8db3\uff09");
        return null;
      }
      // Connects when isConnected is false or not a boolean. When isConnected does not exist,
      // connect is tried directly and its failure is ignored.
      try {
        Object connected = carClazz.getMethod("isConnected").invoke(car);
        if (!(connected instanceof Boolean) || !(Boolean) connected) {
          carClazz.getMethod("connect").invoke(car);
        }
      } catch (NoSuchMethodException ignored) {
        try { carClazz.getMethod("connect").invoke(car); } catch (Throwable ignore) {}
      }
      // The service name comes from Car.PROPERTY_SERVICE when that field exists, else "property".
      String svc = "property";
      try {
        Object v = carClazz.getField("PROPERTY_SERVICE").get(null);
        if (v instanceof String) svc = (String) v;
      } catch (Throwable ignore) {}
      carPropertyManager = carClazz.getMethod("getCarManager", String.class).invoke(car, svc);
      if (carPropertyManager == null) log("\u62ff\u4e0d\u5230 CarPropertyManager");
      else log("CarPropertyManager \u5c31\u7eea");
    } catch (Throwable t) {
      log("Car \u670d\u52a1\u4e0d\u53ef\u7528: " + t.getClass().getSimpleName() + " " + t.getMessage());
      carPropertyManager = null;
    }
    return carPropertyManager;
  }

  /**
   * Returns the first non-virtual device whose lower-cased name contains one of a fixed set of
   * fragments; failing that, the first device with every SOURCE_KEYBOARD bit. It returns 0 when
   * there is none or enumeration throws.
   */
  private int findVolumeInputDevice() {
    try {
      int[] ids = InputDevice.getDeviceIds();
      int fallback = 0;
      for (int i = 0; i < ids.length; i++) {
        InputDevice device = InputDevice.getDevice(ids[i]);
        if (device == null) continue;
        boolean virtual = false;
        try { virtual = device.isVirtual(); } catch (Throwable ignore) {}
        if (!inputDevicesScanned) {
          log("\u8f93\u5165\u8bbe\u5907 id=" + ids[i] + " name=" + device.getName()
              + " sources=0x" + Integer.toHexString(device.getSources())
              + " virtual=" + virtual);
        }
        if (virtual) continue;
        String name = device.getName() == null ? "" : device.getName().toLowerCase();
        int sources = device.getSources();
        if (name.indexOf("vol") >= 0 || name.indexOf("gpio") >= 0
            || name.indexOf("key") >= 0 || name.indexOf("lynk") >= 0
            || name.indexOf("flyme") >= 0 || name.indexOf("knob") >= 0
            || name.indexOf("qpnp") >= 0) {
          inputDevicesScanned = true;
          return ids[i];
        }
        if (fallback == 0 && (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
          fallback = ids[i];
        }
      }
      inputDevicesScanned = true;
      return fallback;
    } catch (Throwable t) {
      log("\u679a\u4e3e\u8f93\u5165\u8bbe\u5907\u5931\u8d25: " + describeError(t));
      inputDevicesScanned = true;
      return 0;
    }
  }

  /**
   * Parses according to the current value's type. Booleans accept true, false, 1 or 0 (words
   * case-insensitive); floats must be finite; integer types go through Integer.valueOf, so "1.5"
   * throws. A blank value, or a null or unknown current type, throws IllegalArgumentException.
   */
  private static Object parseValue(String raw, Object current) {
    String text = raw == null ? "" : raw.trim();
    if (text.length() == 0) throw new IllegalArgumentException("\u6307\u5b9a\u503c\u4e0d\u80fd\u4e3a\u7a7a");
    if (current instanceof Boolean) {
      if ("true".equalsIgnoreCase(text) || "1".equals(text)) return Boolean.TRUE;
      if ("false".equalsIgnoreCase(text) || "0".equals(text)) return Boolean.FALSE;
      throw new IllegalArgumentException(
          "\u5e03\u5c14\u5c5e\u6027\u53ea\u63a5\u53d7 true\u3001false\u30011 \u6216 0\uff1a" + text);
    }
    if (current instanceof Float || current instanceof Double) {
      float value = Float.parseFloat(text);
      if (Float.isNaN(value) || Float.isInfinite(value))
        throw new IllegalArgumentException("\u6d6e\u70b9\u5c5e\u6027\u8981\u6c42\u6709\u9650\u6570\u5b57\uff1a" + text);
      return Float.valueOf(value);
    }
    if (current instanceof Integer || current instanceof Long
        || current instanceof Short || current instanceof Byte) return Integer.valueOf(text);
    throw new IllegalArgumentException(
        "\u65e0\u6cd5\u786e\u8ba4\u5c5e\u6027\u7c7b\u578b\uff0c\u62d2\u7edd\u5199\u5165\u6307\u5b9a\u503c\uff1a" + text);
  }

  /** 绑定键为空时始终可用；否则要求绑定与激活状态都未变化。 */
  private EvccClient.Availability availabilityFor(final String selected) {
    // Takes the enabled revision, and for a non-empty key the binding revision, at call time;
    // isAvailable later compares the live revisions against these snapshots.
    final DeviceRepository vehicle = new DeviceRepository(context);
    final boolean bound = selected != null && selected.length() > 0;
    final long binding = bound ? vehicle.getBindingRevision(selected) : 0L;
    final long enabled = vehicle.getEnabledRevision();
    return new EvccClient.Availability() {
      @Override
      public boolean isAvailable() {
        return !bound || vehicle.isEnabled() && vehicle.getEnabledRevision() == enabled
            && vehicle.matchesBindingRevision(selected, binding);
      }
    };
  }

  /**
   * The binding's availability under isReadyFor (licence, EVCC permissions, the car of now), which
   * a running fog strobe checks before every flip.
   */
  private EvccClient.Availability readinessFor(String bindingKey) {
    String modelId = CarModels.getCurrent().id;
    EvccClient.Availability availability = availabilityFor(bindingKey);
    return () -> isReadyFor(modelId, availability::isAvailable);
  }

  /**
   * For a step-repeatable binding whose action normalises to a different key name, returns a copy
   * with the normalised action; otherwise returns the same binding. The original is never
   * modified.
   */
  static FunctionCatalog.Binding resolveAliasBinding(FunctionCatalog.Binding feature, boolean stepped) {
    if (!ButtonDirectionCodec.canStepRepeat(feature, stepped)) return feature;
    String action = ButtonDirectionCodec.normalizeKeyName(feature.action);
    if (action.equals(feature.action)) return feature;
    FunctionCatalog.Binding copy = withProperty(feature, feature.writeValue, feature.propertyId, feature.areaId);
    copy.action = action;
    return copy;
  }

  /**
   * A null reading counts as 1, and the result is clamped to 0..9; e.g. current 8 with delta 3
   * writes 9.
   */
  private void adjustFanSpeed(int delta) {
    Object manager = getCarPropertyManager();
    if (manager == null) return;
    try {
      Integer current = (Integer) invokeReflect(manager, "getIntProperty",
          new Class<?>[] { int.class, int.class }, HVAC_FAN_PROPERTY_ID, HVAC_AREA_ID);
      int target = Math.max(0, Math.min(9, (current == null ? 1 : current) + delta));
      invokeReflect(manager, "setIntProperty",
          new Class<?>[] { int.class, int.class, int.class },
          HVAC_FAN_PROPERTY_ID, HVAC_AREA_ID, target);
      log("\u98ce\u901f " + current + " \u2192 " + target);
    } catch (Throwable t) {
      log("\u5199 HVAC_FAN_SPEED \u5931\u8d25: " + t.getMessage());
    }
  }

  /**
   * A null reading counts as 22, and the result is clamped to 16..32; e.g. 31.5 plus 1.0 writes
   * 32.
   */
  private void adjustTemperature(float delta) {
    Object manager = getCarPropertyManager();
    if (manager == null) return;
    try {
      Float current = (Float) invokeReflect(manager, "getFloatProperty",
          new Class<?>[] { int.class, int.class }, HVAC_TEMP_PROPERTY_ID, HVAC_TEMP_AREA_ID);
      float target = (current == null ? 22f : current) + delta;
      if (target < 16f) target = 16f;
      if (target > 32f) target = 32f;
      invokeReflect(manager, "setFloatProperty",
          new Class<?>[] { int.class, int.class, float.class },
          HVAC_TEMP_PROPERTY_ID, HVAC_TEMP_AREA_ID, target);
      log("\u7a7a\u8c03\u6e29\u5ea6 " + current + " \u2192 " + target);
    } catch (Throwable t) {
      log("\u5199 HVAC_TEMPERATURE_SET \u5931\u8d25: " + t.getMessage());
    }
  }

  /**
   * Numbers are compared with gt, gte, lt, lte or neq against expected parsed as double; null or
   * any other comparison means equality. If that parse fails, the value is compared as text
   * instead. Booleans compare with expected read as true only for "true" or "1", and everything
   * else compares as text, ignoring case.
   */
  private boolean compareValue(Object current, String comparison, String expected) {
    if (comparison == null) comparison = "eq";
    try {
      if (current instanceof Number) {
        double value = ((Number) current).doubleValue();
        double target = Double.parseDouble(expected);
        if ("gt".equals(comparison)) return value > target;
        if ("gte".equals(comparison)) return value >= target;
        if ("lt".equals(comparison)) return value < target;
        if ("lte".equals(comparison)) return value <= target;
        if ("neq".equals(comparison)) return value != target;
        return value == target;
      }
    } catch (Throwable ignored) {
    }
    if (current instanceof Boolean) {
      boolean target = "true".equalsIgnoreCase(expected) || "1".equals(expected);
      boolean value = Boolean.TRUE.equals(current);
      return "neq".equals(comparison) ? value != target : value == target;
    }
    boolean equal = String.valueOf(current).equalsIgnoreCase(
        expected == null ? "" : expected.trim());
    return "neq".equals(comparison) ? !equal : equal;
  }

  /**
   * Returns the first non-blank of the string, display and raw values, trimmed, or "" when none
   * exists.
   */
  private static String recordText(EvccPropertyRecord record) {
    if (record == null || record.value == null) return "";
    String stringValue = record.value.stringValue;
    if (stringValue != null && stringValue.trim().length() > 0) return record.value.stringValue.trim();
    String displayValue = record.value.displayValue;
    if (displayValue != null && displayValue.trim().length() > 0) return record.value.displayValue.trim();
    String rawValue = record.value.rawValue;
    return rawValue == null ? "" : rawValue.trim();
  }

  /**
   * Must run on the main looper, so calls from other threads are re-posted there. A cached
   * connection is reused unless isConnected reports false or a non-boolean, in which case the
   * connection and the manager are both dropped and rebuilt.
   */
  private void connectCarAudio(boolean logServices) {
    if (Looper.myLooper() != mainHandler.getLooper()) {
      mainHandler.post(new Runnable() {
        @Override public void run() { connectCarAudio(logServices); }
      });
      return;
    }
    try {
      Class<?> carClazz = Class.forName("android.car.Car");
      Object carInstance = carAudioService;
      boolean stale = false;
      if (carInstance != null) {
        try {
          Object connected = carClazz.getMethod("isConnected").invoke(carInstance);
          stale = !(connected instanceof Boolean) || !(Boolean) connected;
        } catch (Throwable ignored) {}
      }
      if (stale) { carInstance = null; carAudioManager = null; }
      if (carInstance == null) {
        try {
          // createCar with a handler is tried first, then the one-argument form.
          carInstance = carClazz.getMethod("createCar", Context.class, Handler.class)
              .invoke(null, context, mainHandler);
        } catch (NoSuchMethodException ignored) {
          carInstance = carClazz.getMethod("createCar", Context.class).invoke(null, context);
        }
        if (carInstance == null) {
          log("Car.createCar \u8fd4\u56de null\uff08\u65e0 android.car \u6216\u5c1a\u672a\u8fde\u4e0a\u8f66\u670d\u52a1\uff09");
          carAudioService = null; carAudioManager = null; return;
        }
        try {
          Object connected = carClazz.getMethod("isConnected").invoke(carInstance);
          if (!(connected instanceof Boolean) || !(Boolean) connected)
            carClazz.getMethod("connect").invoke(carInstance);
        } catch (NoSuchMethodException ignored) {
          try { carClazz.getMethod("connect").invoke(carInstance); } catch (Throwable ignore) {}
        }
        carAudioService = carInstance;
      }
      // The service name comes from Car.AUDIO_SERVICE when present, else "audio".
      String serviceName = "audio";
      try {
        Object value = carClazz.getField("AUDIO_SERVICE").get(null);
        if (value instanceof String) serviceName = (String) value;
      } catch (Throwable ignored) {}
      Object manager;
      try {
        manager = carClazz.getMethod("getCarManager", String.class).invoke(carInstance, serviceName);
      } catch (Throwable managerError) {
        log("\u62ff\u4e0d\u5230 CarAudioManager: " + describeError(managerError));
        carAudioManager = null; return;
      }
      if (manager == null) {
        log("CarAudioManager \u4e3a null\uff08\u53ef\u80fd\u7f3a\u5c11 CAR_CONTROL_AUDIO_VOLUME\uff09");
        carAudioManager = null; return;
      }
      // The volume permission is only logged; the manager is kept either way.
      int granted = this.context.checkCallingOrSelfPermission("android.car.permission.CAR_CONTROL_AUDIO_VOLUME");
      log("\u6743\u9650 CAR_CONTROL_AUDIO_VOLUME=" + (granted == PackageManager.PERMISSION_GRANTED
          ? "\u5df2\u6388\u4e88" : "\u672a\u6388\u4e88"));
      carAudioManager = manager;
      // The state dump is posted, so it runs after connectCarAudio has returned.
      if (logServices) postHandler.post(new Runnable() {
        @Override public void run() { logCarAudioState(manager); }
      });
    } catch (Throwable t) {
      carAudioManager = null;
      log("CarAudio \u8fde\u63a5\u5931\u8d25: " + describeError(t));
    }
  }

  /**
   * Injects |direction| volume-key presses (at least one) through InputManager.injectInputEvent
   * with mode 0. Each press is a down and an up 20 ms later, tagged with the device from
   * findVolumeInputDevice. A false reply to either event stops and returns false; e.g. direction
   * -2 sends two VOLUME_DOWN presses.
   */
  private boolean injectVolumeKey(int direction) {
    int keyCode = direction >= 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
    int steps = Math.max(1, Math.abs(direction));
    int deviceId = findVolumeInputDevice();
    try {
      Class<?> clazz = Class.forName("android.hardware.input.InputManager");
      Object inputManager = clazz.getMethod("getInstance").invoke(null);
      Method inject = clazz.getMethod("injectInputEvent", InputEvent.class, int.class);
      for (int i = 0; i < steps; i++) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0,
            0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD);
        long upTime = now + 20L;
        KeyEvent up = new KeyEvent(upTime, upTime, KeyEvent.ACTION_UP, keyCode, 0,
            0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD);
        Boolean downInjected = (Boolean) inject.invoke(inputManager, down, 0);
        Boolean upInjected = (Boolean) inject.invoke(inputManager, up, 0);
        if (downInjected != null && !downInjected) {
          log("injectInputEvent \u8fd4\u56de false device=" + deviceId);
          return false;
        }
        if (upInjected != null && !upInjected) return false;
      }
      log("\u5df2\u6ce8\u5165\u97f3\u91cf\u952e " + (direction >= 0 ? "VOLUME_UP" : "VOLUME_DOWN") + " x" + steps
          + " device=" + deviceId);
      return true;
    } catch (Throwable t) {
      log("\u6ce8\u5165\u97f3\u91cf\u952e\u5931\u8d25: " + describeError(t));
      return false;
    }
  }

  /**
   * Copies a binding with a new property id, area id and fixed value, carrying over its scope,
   * catalog, mapping, capability, action and ADB option fields.
   */
  private static FunctionCatalog.Binding withProperty(FunctionCatalog.Binding feature, String fixedValue,
                                                          int propertyId, int areaId) {
    FunctionCatalog.Binding copy = new FunctionCatalog.Binding(feature.id, feature.title, feature.action,
        propertyId, areaId, feature.source, fixedValue, feature.step, feature.controlMode, feature.minValue,
        feature.maxValue, feature.displayStyle, feature.controlWidth, feature.controlHeight, feature.controlTextSize,
        feature.controlTrackHeight);
    FunctionFilter.copyScope(feature, copy);
    copy.sourceRecordId = feature.sourceRecordId;
    copy.catalogRevision = feature.catalogRevision;
    copy.catalogKey = feature.catalogKey;
    copy.readMapping = feature.readMapping;
    copy.unit = feature.unit;
    copy.mapping = feature.mapping;
    copy.userEdited = feature.userEdited;
    copy.readPropertySource = feature.readPropertySource;
    copy.propertySource = feature.propertySource;
    copy.capabilityAccess = feature.capabilityAccess;
    copy.capabilityAccess = feature.capabilityAccess;
    copy.capabilityWritable = feature.capabilityWritable;
    copy.writeOnly = feature.writeOnly;
    copy.verifiedAt = feature.verifiedAt;
    copy.verifiedBy = feature.verifiedBy;
    copy.capabilityDataType = feature.capabilityDataType;
    copy.extra = feature.extra;
    copy.action = feature.action;
    copy.adbOptions = feature.adbOptions;
    return copy;
  }

  /**
   * Works on area 0. A null reading counts as 0, and DriveModes.cycleMode chooses the target from
   * the old mode and delta.
   */
  private void stepDriveMode(int delta) {
    Object manager = getCarPropertyManager();
    if (manager == null) return;
    try {
      Integer current = (Integer) invokeReflect(manager, "getIntProperty",
          new Class<?>[] { int.class, int.class }, DRIVE_MODE_PROPERTY_ID, 0);
      int old = current == null ? 0 : current;
      int value = DriveModes.cycleMode(old, delta);
      invokeReflect(manager, "setIntProperty",
          new Class<?>[] { int.class, int.class, int.class },
          DRIVE_MODE_PROPERTY_ID, 0, value);
      log("\u9a7e\u9a76\u6a21\u5f0f " + old + "(" + DriveModes.modeName(old)
          + ") \u2192 " + value + "(" + DriveModes.modeName(value) + ")");
    } catch (Throwable t) {
      log("\u5199 DM_FUNC_DRIVE_MODE_SELECT \u5931\u8d25: " + t.getMessage());
    }
  }

  /**
   * Calls a public method by name and exact parameter types; an exception thrown by the method
   * itself arrives wrapped in InvocationTargetException.
   */
  private static Object invokeReflect(Object target, String name, Class<?>[] types, Object... args) throws Exception {
    return target.getClass().getMethod(name, types).invoke(target, args);
  }

  /** Disconnects a car connection made by Car.createCar; null or a failing disconnect is ignored. */
  static void disconnectCar(Object target) {
    // Uses reflection, so any object with a public no-argument disconnect method works.
    if (target == null) return;
    try {
      target.getClass().getMethod("disconnect").invoke(target);
    } catch (Throwable ignored) {}
  }

  /**
   * The class name, the volume-related method names and the zone ids are logged only on the first
   * call. Every call logs the group count, the usage mappings and the range of each group below
   * max(count, 8).
   */
  private void logCarAudioState(Object manager) {
    if (!carAudioLogged) {
      carAudioLogged = true;
      log("CarAudio \u7c7b=" + manager.getClass().getName());
      StringBuilder summary = new StringBuilder();
      for (Method method : manager.getClass().getMethods()) {
        String name = method.getName();
        if (name == null) continue;
        String lower = name.toLowerCase();
        if (lower.indexOf("volume") < 0 && lower.indexOf("group") < 0
            && lower.indexOf("zone") < 0 && lower.indexOf("usage") < 0
            && lower.indexOf("audio") < 0) continue;
        if (summary.length() > 0) summary.append(',');
        summary.append(name);
      }
      log("CarAudio \u65b9\u6cd5 " + summary);
      try {
        log("CarAudio getAudioZoneIds=" + manager.getClass().getMethod("getAudioZoneIds").invoke(manager));
      } catch (Throwable t) {
        log("CarAudio getAudioZoneIds \u5931\u8d25: " + describeError(t));
      }
    }
    int groups = getVolumeGroupCount(manager);
    int mediaGroup = getVolumeGroupIdForUsage(manager, 1);
    int configured = new DeviceRepository(context).getVolumeGroupId();
    log("CarAudio \u5c31\u7eea groups=" + groups + " \u5a92\u4f53\u7ec4=" + mediaGroup + " \u7528\u6237\u6307\u5b9a="
        + (configured < 0 ? "\u81ea\u52a8" : String.valueOf(configured)));
    int[] mediaUsages = new int[] { 1, 12, 5, 4, 2 };
    String[] mediaUsageNames = new String[] {
        "\u5a92\u4f53", "\u5bfc\u822a", "\u901a\u77e5", "\u95f9\u949f", "\u901a\u8bdd" };
    for (int i = 0; i < mediaUsages.length; i++) {
      int group = getVolumeGroupIdForUsage(manager, mediaUsages[i]);
      if (group >= 0) log("CarAudio usage " + mediaUsageNames[i] + " \u2192 \u7ec4 " + group);
    }
    int probe = Math.max(groups, 8);
    for (int group = 0; group < probe; group++) {
      int[] range = getVolumeGroupRange(manager, group);
      if (range == null) {
        log("\u97f3\u91cf\u7ec4 " + group + " \u4e0d\u53ef\u8bfb: " + lastCarError);
        continue;
      }
      log("\u97f3\u91cf\u7ec4 " + group + " cur=" + range[0] + " max=" + range[1]);
      // The first readable group with max > 0 becomes active only when none is set; a configured
      // group, or else the usage-1 group, then overrides it.
      if (range[1] > 0 && activeVolumeGroup < 0) activeVolumeGroup = group;
    }
    if (configured >= 0) activeVolumeGroup = configured;
    else if (mediaGroup >= 0) activeVolumeGroup = mediaGroup;
    log(activeVolumeGroup >= 0
        ? "\u97f3\u91cf\u5c06\u5199\u5165\u7ec4 " + activeVolumeGroup
        : "\u672a\u53d1\u73b0 max>0 \u7684\u97f3\u91cf\u7ec4\uff0c\u62e7\u65cb\u94ae\u65f6\u4f1a\u518d\u8bd5\u4e00\u904d\u5e76\u56de\u9000 AudioManager");
  }

  private boolean setGroupVolume(Object manager, int group, int value) {
    return trySetGroupVolume(manager, group, value, true);
  }

  /**
   * Unwraps InvocationTargetException to its cause, so logs show the method's own error as
   * "SimpleName: message".
   */
  private static String describeError(Throwable error) {
    if (error == null) return "unknown";
    Throwable source = error;
    if (source instanceof InvocationTargetException
        && ((InvocationTargetException) source).getCause() != null)
      source = ((InvocationTargetException) source).getCause();
    String message = source.getMessage();
    return source.getClass().getSimpleName() + (message == null ? "" : ": " + message);
  }

  /**
   * Tries setGroupVolume(group, value, 1), then the zone form with zone 0; verbose decides whether
   * each failure is logged.
   */
  private boolean trySetGroupVolume(Object manager, int group, int value, boolean verbose) {
    try {
      manager.getClass().getMethod("setGroupVolume",
          int.class, int.class, int.class).invoke(manager, group, value, 1);
      return true;
    } catch (Throwable first) {
      if (verbose) log("setGroupVolume(" + group + ") \u5931\u8d25: " + describeError(first));
      try {
        manager.getClass().getMethod("setGroupVolume",
            int.class, int.class, int.class, int.class)
            .invoke(manager, 0, group, value, 1);
        return true;
      } catch (Throwable zoneError) {
        if (verbose) log("setGroupVolume(zone, " + group + ") \u5931\u8d25: " + describeError(zoneError));
        return false;
      }
    }
  }

  private static boolean isVinProperty(long property) {
    return property == INFO_VIN_PROPERTY_ID || property == VENDOR_VIN_PROPERTY_ID
        || property == VENDOR_VIN_ALT_PROPERTY_ID;
  }

  /**
   * Only the three exact volume action names count as volume keys.
   */
  private static boolean isVolumeKey(String bindingValue) {
    return "VOLUME".equals(bindingValue)
        || "VOLUME_UP".equals(bindingValue) || "VOLUME_DOWN".equals(bindingValue);
  }

  private void runQueued(Runnable operation) { volumeService.runOnWorker(operation); }

  private void onEvaResult(JSONObject args, String message) {
    log(message.isEmpty() ? "EVA \u5df2\u786e\u8ba4\u64cd\u4f5c" : message);
  }

  /**
   * Temperature and fan are chosen by property id, drive by the drive-mode property or action, and
   * analog for volume-like actions; everything else is a toggle.
   */
  private static String featureKindFor(String action, int propertyId) {
    if (propertyId == HVAC_TEMP_PROPERTY_ID) return "temperature";
    if (propertyId == HVAC_FAN_PROPERTY_ID) return "fan";
    if (propertyId != DRIVE_MODE_PROPERTY_ID && !"DRIVE_MODE".equals(action)) {
      if (FunctionCatalog.isVolumeLike(action)) return "analog";
      return "toggle";
    }
    return "drive";
  }

  private void sendEvaCommand(String action) {
    ReadyChecker.performAction(context, action, (args, message) -> onEvaResult(args, message));
  }

  private void forwardFeatureEvent(FunctionCatalog.Binding feature, String message) {
    featureCallback.accept(feature.action, message, feature);
  }

  /**
   * Works on area 0, with a null reading counted as 0. E.g. 0x101 becomes 0x100 and 0x100 becomes
   * 0x101; without that bit, 5 becomes 0 and 0 becomes 1.
   */
  private void toggleFogLights() {
    Object manager = getCarPropertyManager();
    if (manager == null) return;
    try {
      Integer current = (Integer) invokeReflect(manager, "getIntProperty",
          new Class<?>[] { int.class, int.class }, FOG_LIGHTS_PROPERTY_ID, 0);
      int old = current == null ? 0 : current;
      int value;
      // 0x100 位存在时只翻转最低位，保留其余状态
      if ((old & 0x100) != 0) {
        value = (old & 1) == 0 ? old | 1 : old & ~1;
      } else {
        value = old != 0 ? 0 : 1;
      }
      invokeReflect(manager, "setIntProperty",
          new Class<?>[] { int.class, int.class, int.class },
          FOG_LIGHTS_PROPERTY_ID, 0, value);
      log("\u96fe\u706f " + current + " \u2192 " + value);
    } catch (Throwable t) {
      log("\u5199 FOG_LIGHTS_SWITCH \u5931\u8d25: " + t.getMessage());
    }
  }

  /**
   * True when the saved binding still exists with the same action, belongs to the current model,
   * and the captured availability still holds.
   */
  private boolean isFeatureUnchanged(FunctionCatalog.Binding feature,
                                     EvccClient.Availability checker) {
    FunctionCatalog.Binding latest = new FunctionCatalog(context).findBinding(feature.id);
    return latest != null && feature.action.equals(latest.action)
        && FunctionFilter.belongsToCurrentModel(latest) && checker.isAvailable();
  }

  /** 系统 Bundle 属性单独读取，其余属性交给定位读取链。 */
  private void readPropertyRefs(List<AutomationStore.PropertyRef> properties, boolean live,
                                EvccClient.PropertyBatchListener callback) {
    // Playback-state properties are answered by one JiListenPlaybackState query, while the others
    // travel on through location, MIOT and EVCC. Slot indexes keep the final list in the caller's
    // order.
    if (properties.stream().noneMatch(JiListenPlaybackState::isOwnProperty)) {
      readWithLocation(properties, live, callback);
      return;
    }
    List<AutomationStore.PropertyRef> otherProperties = new ArrayList<>();
    List<Integer> otherSlots = new ArrayList<>();
    for (int i = 0; i < properties.size(); i++) {
      if (!JiListenPlaybackState.isOwnProperty(properties.get(i))) {
        otherProperties.add(properties.get(i));
        otherSlots.add(i);
      }
    }
    String startedModel = CarModels.getCurrent().id;
    List<EvccPropertyRecord> combined = new ArrayList<>(Collections.nCopies(properties.size(), null));
    // As in the other stages, pending is 2 when other properties exist and 1 otherwise.
    int[] pending = { otherProperties.isEmpty() ? 1 : 2 };
    EvccClient.ReadToken[] tokens = { null };
    Runnable finish = () -> finishBundleRead(pending, startedModel, tokens, callback, combined);
    JiListenPlaybackState.queryState(context,
        (bundle, error) -> storeBundleResults(properties, combined, finish, bundle, error));
    if (!otherProperties.isEmpty()) {
      readWithLocation(otherProperties, live,
          (rows, error, token) -> storeRecordsAfterBundle(tokens, otherSlots, combined, finish, rows, error, token));
    }
  }

  /**
   * Works on area 0: a null or 0 reading writes 1, anything else writes 0.
   */
  private void toggleHazards() {
    Object manager = getCarPropertyManager();
    if (manager == null) return;
    try {
      Integer current = (Integer) invokeReflect(manager, "getIntProperty",
          new Class<?>[] { int.class, int.class }, HAZARD_PROPERTY_ID, 0);
      int value = current == null || current == 0 ? 1 : 0;
      invokeReflect(manager, "setIntProperty",
          new Class<?>[] { int.class, int.class, int.class },
          HAZARD_PROPERTY_ID, 0, value);
      log("\u53cc\u95ea " + current + " \u2192 " + value);
    } catch (Throwable t) {
      log("\u5199 HAZARD_LIGHTS_SWITCH \u5931\u8d25: " + t.getMessage());
    }
  }

  private void notifyCallback(EvccClient.RuleResultListener finish, boolean automatic,
                              String status, String error) {
    // Logs the error when there is one, else the status. Manual runs without a listener show a
    // long toast of the same text.
    log(error == null ? status : error);
    if (finish != null) {
      finish.onResult(status, error);
    } else if (!automatic) {
      Toast.makeText(context, error != null ? error : status, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns {current, max} for the first readable group, in the same order as tryAdjustCarVolume.
   * It returns null without a manager or when no group is readable.
   */
  private int[] readCarVolume() {
    Object manager = carAudioManager;
    if (manager == null) return null;
    int configured = new DeviceRepository(context).getVolumeGroupId();
    if (configured >= 0) {
      int[] range = getVolumeGroupRange(manager, configured);
      if (range != null) return range;
    }
    if (activeVolumeGroup >= 0) {
      int[] range = getVolumeGroupRange(manager, activeVolumeGroup);
      if (range != null) return range;
    }
    int mediaGroup = getVolumeGroupIdForUsage(manager, 1);
    if (mediaGroup >= 0) {
      int[] range = getVolumeGroupRange(manager, mediaGroup);
      if (range != null) return range;
    }
    int probe = Math.max(getVolumeGroupCount(manager), 8);
    for (int group = 0; group < probe; group++) {
      int[] range = getVolumeGroupRange(manager, group);
      if (range != null) return range;
    }
    return null;
  }

  /**
   * Tries the power property as a boolean first. If that throws, it toggles the property as an
   * integer between 0 and 1, and when both fail both errors are logged.
   */
  private void togglePower() {
    Object manager = getCarPropertyManager();
    if (manager == null) return;
    try {
      Boolean current = (Boolean) invokeReflect(manager, "getBooleanProperty",
          new Class<?>[] { int.class, int.class }, HVAC_POWER_PROPERTY_ID, HVAC_AREA_ID);
      boolean value = current == null || !current;
      invokeReflect(manager, "setBooleanProperty",
          new Class<?>[] { int.class, int.class, boolean.class },
          HVAC_POWER_PROPERTY_ID, HVAC_AREA_ID, value);
      log("\u7a7a\u8c03\u7535\u6e90 \u2192 " + value);
    } catch (Throwable t) {
      try {
        Object current = invokeReflect(manager, "getIntProperty",
            new Class<?>[] { int.class, int.class }, HVAC_POWER_PROPERTY_ID, HVAC_AREA_ID);
        int now = current instanceof Number ? ((Number) current).intValue() : 0;
        int next = now == 0 ? 1 : 0;
        invokeReflect(manager, "setIntProperty",
            new Class<?>[] { int.class, int.class, int.class },
            HVAC_POWER_PROPERTY_ID, HVAC_AREA_ID, next);
        log("\u7a7a\u8c03\u7535\u6e90\uff08Int32 \u517c\u5bb9\uff09 " + now + " \u2192 " + next);
      } catch (Throwable inner) {
        log("\u5199 HVAC_POWER_ON \u5931\u8d25: Bool=" + describeError(t)
            + " Int32=" + describeError(inner));
      }
    }
  }

  private void showToastNow(String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Flips the music stream's mute state and shows the system volume UI.
   */
  private void toggleMute() {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) return;
    boolean muted = !audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
        muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
        AudioManager.FLAG_SHOW_UI);
    log("\u9759\u97f3 \u2192 " + muted);
  }

  /**
   * The availability captured at dispatch must still hold, and the binding must still belong to
   * the model and be usable in the cloud catalog.
   */
  private boolean isVolumeFeatureValid(EvccClient.Availability availability, FunctionCatalog.Binding feature) {
    return availability.isAvailable() && FunctionFilter.belongsToCurrentModel(feature)
        && CloudCatalog.isUsable(context, feature);
  }

  /** 逐组盲写音量，读不到上限时按 30 估算。 */
  private boolean blindAdjustCarVolume(int direction) {
    Object manager = carAudioManager;
    if (manager == null) return false;
    // The manager's own adjust/nudge methods come first. The group walk then starts at the
    // configured group and wraps over eight, e.g. start 5 tries 5, 6, 7, 0..4; an unreadable group
    // counts as current 0, and the first successful write becomes the active group.
    if (adjustVolumeByMethod(manager, direction)) return true;
    int configured = new DeviceRepository(context).getVolumeGroupId();
    int start = configured >= 0 ? configured : 0;
    for (int i = 0; i < 8; i++) {
      int group = (start + i) % 8;
      int[] range = getVolumeGroupRange(manager, group);
      int cur = range == null ? 0 : range[0];
      int max = range == null ? 30 : Math.max(30, range[1]);
      int next = Math.max(0, Math.min(max, cur + direction));
      if (trySetGroupVolume(manager, group, next, false)) {
        activeVolumeGroup = group;
        log("\u8f66\u673a\u97f3\u91cf\u7ec4(\u76f2\u5199) " + group + " " + cur + " \u2192 " + next);
        return true;
      }
    }
    return false;
  }

  /**
   * Runs a bare action name rather than a binding. The licence, EVA and playback checks come
   * before the permission check, so EVA and playback actions need only the licence.
   */
  private void executeAction(String action, int mode, String extra) {
    if (!LicenseManager.isLicensed(context)) {
      log("\u5409+ \u672a\u6fc0\u6d3b\u6216\u8f66\u8f86\u4e0e\u6388\u6743\u4e0d\u4e00\u81f4\uff0c\u672c\u6b21\u64cd\u4f5c\u672a\u6267\u884c");
      return;
    }
    if (ReadyChecker.isEvaAction(action)) {
      postHandler.post(() -> sendEvaCommand(action));
      return;
    }
    if (PlaybackUri.isKnown(action)) {
      sendMusicCommand(action, extra);
      return;
    }
    if (!evccClient.hasAllPermissions()) {
      log("EVCC \u5168\u90e8\u6743\u9650\u672a\u5c31\u7eea\uff0c\u672c\u6b21\u64cd\u4f5c\u672a\u6267\u884c");
      return;
    }
    // Dispatcher actions and special keys run before the per-model allow list is checked.
    if (ActionDispatcher.isKnownAction(action)) {
      log(ActionDispatcher.performAction(context, action));
      return;
    }
    if (StateStepper.isSpecialKey(action)) {
      speechTask.enqueueOperationWithoutKey(action, mode, "", availabilityFor(extra)::isAvailable);
      return;
    }
    if (!FunctionFilter.isActionAllowed(action)) {
      log("\u5f53\u524d\u8f66\u578b\u8bf7\u4f7f\u7528\u70b9\u9009\u8f66\u63a7\u4e2d\u7684\u4e13\u5c5e\u529f\u80fd");
      return;
    }
    try {
      // targetSteps is |mode|, with 0 counted as 1. The _UP and _DOWN actions apply it with a
      // fixed sign, while plain HVAC_TEMP and HVAC_FAN pass mode itself to EVCC and count 0 as 1
      // only in the fallback.
      int targetSteps = mode == 0 ? 1 : Math.abs(mode);
      String message;
      if ("NONE".equals(action)) {
        message = "\u52a8\u4f5c=\u65e0";
      } else if ("LINGSHI_MARK".equals(action)) {
        showLingshiMark();
        return;
      } else if (FunctionCenter.isKnownAction(action)) {
        sendSurCamCommand(action);
        return;
      } else if (AccountStore.isSupportedAction(action)) {
        message = AccountStore.actionLabel(action) + "\uff1a" + lightManager.applyAction(action, mode);
      } else if ("VOLUME".equals(action)) {
        volumeService.setVolume(null, mode != 0 ? mode : 1, availabilityFor(extra), null);
        return;
      } else if ("VOLUME_UP".equals(action)) {
        volumeService.setVolume(null, targetSteps, availabilityFor(extra), null);
        return;
      } else if ("VOLUME_DOWN".equals(action)) {
        volumeService.setVolume(null, -targetSteps, availabilityFor(extra), null);
        return;
      } else if ("MUTE".equals(action)) {
        toggleMute();
        return;
      } else if ("PLAY_PAUSE".equals(action)) {
        pulseMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        return;
      } else if ("NEXT".equals(action)) {
        pulseMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        return;
      } else if ("PREV".equals(action)) {
        pulseMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        return;
      } else if ("HVAC_TEMP".equals(action)) {
        if (evccClient.adjustProperty(HVAC_TEMP_PROPERTY_ID, HVAC_TEMP_AREA_ID,
            "\u7a7a\u8c03\u6e29\u5ea6", "temperature", mode, "", TEMP_STEP, 16.0, 32.0)) return;
        adjustTemperature((float) ((mode != 0 ? mode : 1) * TEMP_STEP));
        return;
      } else if ("HVAC_TEMP_UP".equals(action)) {
        if (evccClient.adjustProperty(HVAC_TEMP_PROPERTY_ID, HVAC_TEMP_AREA_ID,
            "\u7a7a\u8c03\u6e29\u5ea6", "temperature", targetSteps, "", TEMP_STEP, 16.0, 32.0)) return;
        adjustTemperature((float) (targetSteps * TEMP_STEP));
        return;
      } else if ("HVAC_TEMP_DOWN".equals(action)) {
        if (evccClient.adjustProperty(HVAC_TEMP_PROPERTY_ID, HVAC_TEMP_AREA_ID,
            "\u7a7a\u8c03\u6e29\u5ea6", "temperature", -targetSteps, "", TEMP_STEP, 16.0, 32.0)) return;
        adjustTemperature((float) (targetSteps * -TEMP_STEP));
        return;
      } else if ("HVAC_FAN".equals(action)) {
        if (evccClient.adjustProperty(HVAC_FAN_PROPERTY_ID, HVAC_AREA_ID,
            "\u7a7a\u8c03\u6863\u4f4d", "fan", mode, "", 1.0, 0.0, 9.0)) return;
        adjustFanSpeed(mode != 0 ? mode : 1);
        return;
      } else if ("HVAC_FAN_UP".equals(action)) {
        if (evccClient.adjustProperty(HVAC_FAN_PROPERTY_ID, HVAC_AREA_ID,
            "\u7a7a\u8c03\u6863\u4f4d", "fan", targetSteps, "", 1.0, 0.0, 9.0)) return;
        adjustFanSpeed(targetSteps);
        return;
      } else if ("HVAC_FAN_DOWN".equals(action)) {
        if (evccClient.adjustProperty(HVAC_FAN_PROPERTY_ID, HVAC_AREA_ID,
            "\u7a7a\u8c03\u6863\u4f4d", "fan", -targetSteps, "", 1.0, 0.0, 9.0)) return;
        adjustFanSpeed(-targetSteps);
        return;
      } else if ("HVAC_POWER".equals(action)) {
        if (evccClient.toggleProperty(HVAC_POWER_PROPERTY_ID, HVAC_AREA_ID,
            "\u7a7a\u8c03\u7535\u6e90", "toggle", 0)) return;
        togglePower();
        return;
      } else if ("DRIVE_MODE".equals(action)) {
        // 已保存功能中唯一匹配者优先，其次是云端目录中的唯一配方
        Iterator<FunctionCatalog.Binding> iterator = new FunctionCatalog(context).allBindings().iterator();
        FunctionCatalog.Binding drive = null;
        while (iterator.hasNext()) {
          FunctionCatalog.Binding item = iterator.next();
          // A saved binding qualifies when it belongs to the current model, has a positive
          // property id, is drive mode by action or native name, and carries a mapping; a second
          // qualifying binding clears drive and ends the loop.
          if (!CarModels.getCurrent().id.equals(item.vehicleProfileId) || item.propertyId <= 0
              || !"DRIVE_MODE".equals(item.action) && !"DM_FUNC_DRIVE_MODE_SELECT".equals(item.nativeName)) {
            continue;
          }
          String options = item.mapping;
          if (options == null || options.isEmpty()) continue;
          if (drive != null) {
            drive = null;
            break;
          }
          drive = item;
        }
        FunctionCatalog.Binding resolved = null;
        // The catalog is searched only when no single saved binding was found. A second catalog
        // match breaks out with resolved still null, so the action resolves only from exactly one
        // saved binding or exactly one catalog entry.
        catalog: {
          if (drive == null) {
            for (CarControl.ControlItem item : new CarControl(context).getItems()) {
              if ("DM_FUNC_DRIVE_MODE_SELECT".equals(item.nativeName) && !item.mapping.isEmpty()) {
                if (drive != null) break catalog;
                drive = CarControl.toControl(item, "", false, "");
              }
            }
          }
          resolved = drive;
        }
        if (resolved == null) {
          log("\u9a7e\u9a76\u6a21\u5f0f\u7f3a\u5c11\u660e\u786e\u7684\u5df2\u4fdd\u5b58\u6216\u4e91\u7aef\u914d\u65b9\uff0c\u8bf7\u540c\u6b65\u540e\u9009\u62e9\u5177\u4f53\u529f\u80fd");
          return;
        }
        // Runs as a manual binding, with mode 0 counted as 1 and extra as its binding key.
        runFeature(resolved, mode != 0 ? mode : 1, false, extra);
        return;
      } else if ("HAZARD".equals(action)) {
        if (evccClient.toggleProperty(HAZARD_PROPERTY_ID, 0,
            "\u53cc\u95ea", "toggle", 0)) return;
        toggleHazards();
        return;
      } else if ("FOG_STROBE".equals(action)) {
        // Built on the spot with an empty id. Its availability depends only on extra and on
        // isReadyFor (readinessFor).
        FunctionCatalog.Binding strobe = new FunctionCatalog.Binding("",
            "\u96fe\u706f\u7206\u95ea", "FOG_STROBE", FOG_LIGHTS_PROPERTY_ID, 0, "AUTO");
        strobe.vehicleProfileId = CarModels.getCurrent().id;
        strobe.nativeName = "FOG_LIGHTS_SWITCH";
        strobe.capabilityDataType = "Int32";
        strobe.capabilityAccess = "RW";
        strobe.mapping = "0=\u5173;1=\u5f00";
        evccClient.strobeFog(strobe, readinessFor(extra));
        return;
      } else if ("FOG".equals(action)) {
        if (evccClient.toggleProperty(FOG_LIGHTS_PROPERTY_ID, 0,
            "\u96fe\u706f", "toggle", 0)) return;
        toggleFogLights();
        return;
      } else {
        message = "\u672a\u77e5\u52a8\u4f5c " + action;
      }
      log(message);
    } catch (Throwable t) {
      log("\u6267\u884c\u5931\u8d25 " + action + ": " + t);
    }
  }

  private void onEvaConfirmed(EvccClient.RuleResultListener finish, JSONObject args, String error) {
    // An empty error means success; without a listener, the toast shows the success text or the
    // error.
    log(error.isEmpty() ? "EVA \u5df2\u786e\u8ba4\u64cd\u4f5c" : error);
    if (finish != null) {
      finish.onResult(!error.isEmpty() ? "" : "EVA \u5df2\u786e\u8ba4\u64cd\u4f5c", error);
    } else {
      Toast.makeText(context, error.isEmpty() ? "EVA \u5df2\u786e\u8ba4\u64cd\u4f5c" : error,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Needs a readable range with max > 0, clamps cur+direction to 0..max, and makes the group
   * active on success; e.g. cur 5, max 30, direction -7 writes 0.
   */
  private boolean adjustCarVolumeGroup(Object manager, int group, int direction) {
    int[] range = getVolumeGroupRange(manager, group);
    if (range == null || range[1] <= 0) return false;
    int next = Math.max(0, Math.min(range[1], range[0] + direction));
    if (!setGroupVolume(manager, group, next)) return false;
    activeVolumeGroup = group;
    log("\u8f66\u673a\u97f3\u91cf\u7ec4 " + group + " " + range[0] + " \u2192 " + next + " (max=" + range[1] + ")");
    return true;
  }

  private void sendEvaFeature(FunctionCatalog.Binding feature,
                              EvccClient.Availability availability, EvccClient.RuleResultListener finish) {
    // Revalidates on the main thread before sending. If the availability, the saved binding, its
    // action or the model no longer match, nothing is sent and finish is not called.
    FunctionCatalog.Binding current = new FunctionCatalog(context).findBinding(feature.id);
    if (availability.isAvailable() && current != null && feature.action.equals(current.action)
        && FunctionFilter.belongsToCurrentModel(current)) {
      ReadyChecker.performAction(context, feature.action, (args, error) -> onEvaConfirmed(finish, args, error));
    }
  }

  /** 尝试车机自带的 adjust/nudge 音量接口。 */
  private boolean adjustVolumeByMethod(Object manager, int direction) {
    // Only methods whose lower-cased name contains "volume" and also "adjust" or "nudge" are
    // considered. The first with an (int) or (int, int) signature is called once per step with +1
    // or -1, and the two-argument form gets the active group or the configured group (at least 0).
    // A method that throws is logged and the scan continues.
    Method[] methods = manager.getClass().getMethods();
    int delta = direction >= 0 ? 1 : -1;
    int steps = Math.max(1, Math.abs(direction));
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      String name = method.getName();
      Class<?>[] types = method.getParameterTypes();
      if (name == null || name.toLowerCase().indexOf("volume") < 0) continue;
      if (name.toLowerCase().indexOf("adjust") < 0 && name.toLowerCase().indexOf("nudge") < 0) continue;
      try {
        if (types.length == 1 && types[0] == int.class) {
          for (int s = 0; s < steps; s++) method.invoke(manager, delta);
          log("CarAudio." + name + "(\u0394) \u5df2\u8c03\u7528");
          return true;
        }
        if (types.length == 2 && types[0] == int.class && types[1] == int.class) {
          int group = activeVolumeGroup >= 0 ? activeVolumeGroup
              : Math.max(0, new DeviceRepository(context).getVolumeGroupId());
          for (int s = 0; s < steps; s++) method.invoke(manager, group, delta);
          log("CarAudio." + name + "(group=" + group + ", \u0394) \u5df2\u8c03\u7528");
          return true;
        }
      } catch (Throwable t) {
        log("CarAudio." + name + " \u5931\u8d25: " + describeError(t));
      }
    }
    return false;
  }

  void runAutomatic(FunctionCatalog.Binding feature, String payload) {
    runAutomaticWithResult(feature, payload, null);
  }

  /**
   * Special actions (A8 level, volume) are answered before the model check. After it come, in
   * order, state features, continuous light commands, EVCC properties and live reads, then plain
   * reads by property id or action key.
   */
  public void readFeatureValue(FunctionCatalog.Binding feature,
                               boolean live,
                               ResponseCallback callback) {
    if (feature == null) {
      if (callback != null) callback.accept("", "\u65e0\u529f\u80fd");
      return;
    }
    if ("AIKTV_A8_LEVEL".equals(feature.action)) {
      if (!FunctionFilter.belongsToCurrentModel(feature)) {
        if (callback != null) callback.accept("", "\u8be5\u529f\u80fd\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b");
        return;
      }
      speechTask.readLevelAsync(callback);
      return;
    }
    if ("VOLUME".equals(feature.action) || "VOLUME_UP".equals(feature.action)
        || "VOLUME_DOWN".equals(feature.action)) {
      if (!FunctionFilter.belongsToCurrentModel(feature)) {
        if (callback != null) callback.accept("", "\u8be5\u529f\u80fd\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b");
        return;
      }
      volumeService.readVolume(false, callback);
      return;
    }
    if (!FunctionFilter.belongsToCurrentModel(feature)) {
      if (callback != null) callback.accept("", "\u8be5\u529f\u80fd\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b");
      return;
    }
    if (PropertyStateHelper.isStateFeature(feature)) {
      readPropertyRecord(feature, true, (record, error) -> reportStateValue(feature, callback, record, error));
      return;
    }
    if (EffectSettings.isContinuousCommand(feature.action)) {
      if (callback != null) {
        callback.accept(String.valueOf(lightManager.getModeValue(feature.action)),
            lightManager.hasConnectedDevice() ? null : "\u706f\u672a\u8fde\u63a5");
      }
      return;
    }
    if (FunctionFilter.isEvccProperty(feature)) {
      evccClient.readFeature(FunctionFilter.selectorOf(feature), live, new EvccClient.PropertyResultListener() {
        @Override
        public void onResult(EvccClient.ReadResult readResult, String error) {
          // Reports the raw value. A model switch, or a problem checkRecord finds (told whether
          // the result was cached), becomes the error, and a record without a value yields a fixed
          // hint.
          EvccPropertyRecord record = readResult == null ? null : readResult.record;
          if (!FunctionFilter.belongsToCurrentModel(feature)) {
            error = "\u8f66\u578b\u5df2\u5207\u6362";
          }
          if (error == null) {
            String problem = FunctionFilter.checkRecord(feature, record, readResult != null && readResult.cached);
            if (problem.length() > 0) error = problem;
          }
          ResponseCallback target = callback;
          if (target == null) return;
          if (error == null && record != null) {
            EvccValue value = record.value;
            if (value != null) {
              String rawValue = value.rawValue;
              target.accept(rawValue != null ? rawValue : "", null);
              return;
            }
          }
          target.accept("", error == null
              ? "\u8be5\u5c5e\u6027\u65e0\u53ef\u8bfb\u5f53\u524d\u503c\uff0c\u8bf7\u70b9\u9009\u5177\u4f53\u6863\u4f4d"
              : error);
        }
      });
      return;
    }
    // Live reads need a property pair from the binding or from its action; without one they fall
    // through to the plain reads below.
    if (live) {
      int[] parsed;
      if (feature.propertyId != 0) {
        parsed = new int[] { feature.propertyId, feature.areaId };
      } else {
        parsed = resolveProperty(feature.action);
      }
      if (parsed != null) {
        evccClient.readLive(new EvccPropertySelector(parsed[0], "AUTO", parsed[1]), true,
            (record, error) -> reportLiveValue(feature, callback, record, error));
        return;
      }
    }
    if (feature.propertyId != 0) {
      readPropertyValue(feature.propertyId, feature.areaId, callback);
      return;
    }
    int[] parsed = resolveProperty(feature.action);
    if (parsed != null) {
      readPropertyValue(parsed[0], parsed[1], callback);
      return;
    }
    if (callback != null) callback.accept("", "\u8be5\u529f\u80fd\u65e0\u53ef\u8bfb\u5f53\u524d\u503c");
  }

  void runAutomaticWithResult(FunctionCatalog.Binding feature, String payload,
                              EvccClient.RuleResultListener finish) {
    // AccountStore actions start from step 0 and all others from 1 before
    // ButtonDirectionCodec.resolveStep adjusts the value; automatic runs use no binding key.
    int step = feature != null && AccountStore.isSupportedAction(feature.action) ? 0 : 1;
    executeFeature(resolveAliasBinding(feature, false), ButtonDirectionCodec.resolveStep(feature, step, false),
        true, "", payload, finish, true);
  }

  public void readVin(ResponseCallback callback) {
    List<EvccPropertySelector> selectors = new ArrayList<>();
    // Reads the three VIN sources together at area 0 in AUTO_PRIORITY mode; reportVinResult
    // requires them to agree.
    selectors.add(new EvccPropertySelector(Long.valueOf(INFO_VIN_PROPERTY_ID), "", "AUTO",
        Integer.valueOf(0), "AUTO_PRIORITY"));
    selectors.add(new EvccPropertySelector(Long.valueOf(VENDOR_VIN_PROPERTY_ID), "", "AUTO",
        Integer.valueOf(0), "AUTO_PRIORITY"));
    selectors.add(new EvccPropertySelector(Long.valueOf(VENDOR_VIN_ALT_PROPERTY_ID), "", "AUTO",
        Integer.valueOf(0), "AUTO_PRIORITY"));
    evccClient.readAll(selectors, (rows, error) -> reportVinResult(callback, rows, error));
  }

  public void writeProperties(List<EvccWriteRequest> requests, EvccClient.BatchWriteCallback callback) {
    evccClient.write(requests, callback);
  }

  /**
   * Automatic option writes have no result listener and skip the toasts and listeners kept for
   * manual runs.
   */
  public void writeOptionAutomatic(FunctionCatalog.Binding feature, String optionKey) {
    writeOptionValue(feature, optionKey, true, null);
  }

  public void writeVariable(EvccVariableWriteRequest request,
                                    EvccClient.WriteCallback callback) {
    evccClient.writeVariable(request, callback);
  }

  void dispatchFeature(FunctionCatalog.Binding feature, int mode, String bindingKey, String payload,
                       EvccClient.RuleResultListener finish) {
    // Bindings that cannot step-repeat take the ordinary manual path. Step-repeatable ones are
    // normalised and run with keyStep true, which can turn toggle writes into analog ones.
    if (!ButtonDirectionCodec.canStepRepeat(feature, false)) {
      if (finish == null) runManual(feature, mode, bindingKey, payload);
      else runManualWithResult(feature, mode, bindingKey, payload, finish);
      return;
    }
    executeFeature(resolveAliasBinding(feature, false), ButtonDirectionCodec.resolveStep(feature, mode, false),
        false, bindingKey, payload, finish, true);
  }

  public void performAction(EvccActionRequest request, EvccClient.ActionCallback callback) {
    evccClient.runAction(request, callback);
  }

  void readFeatureFromCarOrEvcc(FunctionCatalog.Binding feature, ResponseCallback callback) {
    // Volume bindings are read here with the flag true, whereas readFeatureValue passes false;
    // everything else goes through readFeatureValue with the binding's live preference.
    if (feature != null && ("VOLUME".equals(feature.action) || "VOLUME_UP".equals(feature.action)
        || "VOLUME_DOWN".equals(feature.action))) {
      if (!FunctionFilter.belongsToCurrentModel(feature)) {
        if (callback != null) callback.accept("", "\u8be5\u529f\u80fd\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b");
        return;
      }
      volumeService.readVolume(true, callback);
      return;
    }
    readFeatureValue(feature, callback);
  }

  public void startEvccAction(String program) {
    if (program != null && program.trim().length() != 0) {
      // The action id is "startx-" plus the current time in milliseconds, with an empty JSON
      // object as arguments; the result is only logged.
      evccClient.runAction(new EvccActionRequest("startx-" + System.currentTimeMillis(), program.trim(), "{}", false),
          new EvccClient.ActionCallback() {
            @Override
            public void onResult(EvccOperationResult result, String error) {
              log(error != null && error.length() > 0
                  ? "EVCC \u52a8\u4f5c\u5931\u8d25: " + error
                  : "EVCC \u52a8\u4f5c\u5df2\u63d0\u4ea4: " + program);
            }
          });
      return;
    }
    log("EVCC \u52a8\u4f5c ID \u4e3a\u7a7a");
  }

  public void runShell(EvccShellRequest request, EvccClient.ShellCallback callback) {
    evccClient.runShell(request, callback);
  }

  public void readPropertyValue(final int property, final int area, final ResponseCallback callback) {
    // Property 0 fails at once. Otherwise the display value is preferred, and the raw value is
    // used when display is empty.
    if (property == 0) {
      if (callback != null) callback.accept("", "\u65e0\u5c5e\u6027");
      return;
    }
    evccClient.readProperty(property, area, new EvccClient.PropertyRecordListener() {
      @Override
      public void onResult(EvccPropertyRecord record, String error) {
        if (error == null && record != null) {
          EvccValue value = record.value;
          if (value != null) {
            String display = value.displayValue;
            if (display == null || display.length() == 0) display = record.value.rawValue;
            if (callback != null) callback.accept(display != null ? display : "", null);
            return;
          }
        }
        if (callback != null) callback.accept("", error == null ? "\u65e0\u503c" : error);
      }
    });
  }

  public void applyOption(FunctionCatalog.Binding feature, String optionKey) {
    writeOptionValue(feature, optionKey, false, null);
  }

  public void readVariable(String key, ResponseCallback callback) {
    evccClient.readVariable(key, new EvccClient.VariableRecordListener() {
      @Override
      public void onResult(EvccVariableRecord record, String error) {
        EvccValue value;
        String text;
        // Prefers the display value, then the raw value; the error is passed through even when
        // some text was found.
        if (record != null && (value = record.value) != null) {
          text = value.displayValue;
        } else {
          text = "";
        }
        if ((text == null || text.length() == 0) && record != null) {
          EvccValue fallback = record.value;
          if (fallback != null) text = fallback.rawValue;
        }
        if (callback != null) callback.accept(text != null ? text : "", error);
      }
    });
  }

  void writeOptionWithResult(FunctionCatalog.Binding feature, String optionKey,
                             EvccClient.RuleResultListener finish) {
    writeOptionValue(feature, optionKey, false, finish);
  }

  public void executeFeatureOnPriority(FunctionCatalog.Binding feature, int mode, String bindingKey) {
    runFeature(feature, mode, false, bindingKey);
  }

  void runManual(FunctionCatalog.Binding feature, int mode, String bindingKey, String payload) {
    runFeatureWithKey(feature, mode, false, bindingKey, payload);
  }

  public void refresh() {
    // Forgets the chosen volume group so the next adjustment searches again, then refreshes the
    // volume service.
    activeVolumeGroup = -1;
    volumeService.refresh();
  }

  void runManualWithResult(FunctionCatalog.Binding feature, int mode, String bindingKey, String payload,
                           EvccClient.RuleResultListener finish) {
    runFeatureWithResult(feature, mode, false, bindingKey, payload, finish);
  }

  /** 读取 VIN、品牌、车型与年款并保存到本地。 */
  public void identifyVehicle() {
    List<EvccPropertySelector> selectors = new ArrayList<>();
    int[] vehicleProperties = new int[] {
        INFO_VIN_PROPERTY_ID, INFO_MAKE_PROPERTY_ID, INFO_MODEL_PROPERTY_ID,
        INFO_MODEL_YEAR_PROPERTY_ID, VENDOR_VIN_PROPERTY_ID, VENDOR_VIN_ALT_PROPERTY_ID
    };
    for (int i = 0; i < vehicleProperties.length; i++) {
      selectors.add(new EvccPropertySelector(Long.valueOf(vehicleProperties[i]), "",
          "AUTO", Integer.valueOf(0), "AUTO_PRIORITY"));
    }
    // Reads without stale sources. Among OK or AVAILABLE rows, the last VIN row that yields a VIN
    // wins, and make, model and year each take the last non-empty text.
    evccClient.readSelectors(selectors, false, new EvccClient.PropertyListener() {
      @Override
      public void onResult(List<EvccPropertyRecord> rows, String error) {
        String vin17 = "";
        String brand = "";
        String model = "";
        String year = "";
        if (rows != null) {
          for (int i = 0; i < rows.size(); i++) {
            EvccPropertyRecord row = rows.get(i);
            if (row == null || row.descriptor == null) continue;
            if (!"OK".equals(row.status) && !"AVAILABLE".equals(row.status)) continue;
            long property = row.descriptor.canonicalId;
            String text = recordText(row);
            if (isVinProperty(property)) {
              String vin = DeviceRepository.extractVin(text);
              if (vin.length() > 0) vin17 = vin;
            } else if (property == INFO_MAKE_PROPERTY_ID && text.length() > 0) brand = text;
            else if (property == INFO_MODEL_PROPERTY_ID && text.length() > 0) model = text;
            else if (property == INFO_MODEL_YEAR_PROPERTY_ID && text.length() > 0) year = text;
          }
        }
        DeviceRepository vehicle = new DeviceRepository(context);
        // Nothing is saved or logged when VIN, make and model are all empty. Only the last four
        // VIN characters are logged.
        if (vin17.length() == 0 && brand.length() == 0 && model.length() == 0) return;
        vehicle.setVehicleInfo(vin17, brand, model, year);
        String suffix = vin17.length() >= 4 ? vin17.substring(vin17.length() - 4) : "";
        log("\u5df2\u8bc6\u522b\u8f66\u8f86 " + vehicle.getVehicleTitle()
            + (suffix.length() > 0 ? " VIN\u5c3e\u53f7 " + suffix : ""));
      }
    });
  }

  public void executeActionNow(String featureId, int mode, String extra) {
    executeAction(featureId, mode, extra);
  }

  /** 合并各来源登记的属性选择器（按来源/ID/名称/区域/解析方式去重）后统一订阅。 */
  public synchronized void registerSelectors(String owner, List<EvccPropertySelector> selectors,
                                             EvccClient.WriteCallback callback) {
    // The owner's earlier list is replaced wholesale. In the merge, a duplicate key keeps its
    // first position but takes the later selector object, and the merged list replaces the whole
    // EVCC subscription.
    subscriptions.put(owner, new ArrayList<>(selectors));
    Map<String, EvccPropertySelector> merged = new LinkedHashMap<>();
    for (List<EvccPropertySelector> list : subscriptions.values()) {
      for (EvccPropertySelector selector : list) {
        merged.put(selector.source + "/" + selector.id + "/" + selector.name
            + "/" + selector.areaId + "/" + selector.resolutionMode, selector);
      }
    }
    evccClient.subscribe(new ArrayList<>(merged.values()), callback);
  }

  public void subscribeProperties(List<EvccPropertySelector> selectors, EvccClient.WriteCallback callback) {
    // Diagnostics use the owner key "diagnostics", so a new call replaces only the previous
    // diagnostics selectors and keeps other owners' selectors.
    registerSelectors("diagnostics", selectors, callback);
  }

  public void subscribeVariables(List<String> scopes, EvccClient.WriteCallback callback) {
    evccClient.readConfigs(scopes, callback);
  }

  public void readProperty(EvccPropertySelector selector, EvccClient.PropertyRecordListener callback) {
    evccClient.readSelector(selector, callback);
  }

  EvccClient getEvccClient() { return evccClient; }

  public void reconnect() { evccClient.connect(); }

  void runAfterPermission(String action, BooleanSupplier readiness, DeviceSession.Callback<String> result) {
    // The model id is captured now, and DeviceSession.controlAsync gets a readiness check
    // combining it with licence, permissions and the caller's check.
    String id = CarModels.getCurrent().id;
    DeviceSession.getInstance(context).controlAsync(action, () -> isReadyFor(id, readiness), result);
  }

  void startCarPolling() {
    AdbGuardian guardian = pollingTask;
    if (guardian != null) guardian.start();
  }

  /**
   * The operation runs on the volume service's worker once EVCC reports ready.
   */
  public void runOnEvcc(Runnable operation) { evccClient.runWhenReady(() -> runQueued(operation)); }

  public void subscribeStatus(EvccClient.ShellCallback callback) { evccClient.subscribeStatus(callback); }

  String getSayStatus() { return speakService.status(); }

  public void subscribeEvents(EvccClient.ShellCallback callback) { evccClient.subscribeEvents(callback); }

  void requestPermission(AutomationPropertyAction permission, boolean required,
                         BooleanSupplier status, EvccClient.WriteCallback callback) {
    evccClient.requestPermission(permission, required, status, callback);
  }

  void setAdbResultListener(BiConsumer<FunctionCatalog.Binding, CarTaskRunner.CommandResult> listener) {
    adbResultListener = listener;
  }

  public void readVariableValue(String key, EvccClient.WriteCallback callback) {
    evccClient.readVariableValue(key, callback);
  }

  void setAudioListener(BiConsumer<String, String> listener) { speechTask.setResultListener(listener); }

  void runWithResult(FunctionCatalog.Binding feature, int mode, EvccClient.RuleResultListener finish) {
    runFeatureWithResult(feature, mode, false, "", "|", finish);
  }

  MediaVolumeService getClient() { return volumeService; }

  void setSpeechLogListener(Consumer<String> listener) { speechTask.setStatusListener(listener); }

  void startRecovery() {
    RecoveryController controller = audioTask;
    if (controller != null) controller.start();
  }

  boolean isCabinFeature(FunctionCatalog.Binding feature) {
    // Requires the binding's own property id, an action that is NONE or maps to a property pair,
    // not a volume key or FOG_STROBE, and a selector EVCC can read. Such bindings pass
    // executeFeature's entry test without full permissions.
    return feature != null && feature.propertyId != 0
        && ("NONE".equals(feature.action) || FunctionCatalog.idPairForKey(feature.action) != null)
        && !isVolumeKey(feature.action)
        && !"FOG_STROBE".equals(feature.action)
        && evccClient.canRead(FunctionFilter.selectorOf(feature));
  }

  public void subscribeChanges(EvccClient.StateChangeLog callback) { evccClient.setStateChangeListener(callback); }

  void stopCarPolling() {
    AdbGuardian guardian = pollingTask;
    if (guardian != null) guardian.stop();
  }

  boolean hasEvccSession() { return evccClient.hasSession(); }

  boolean isConnected() { return evccClient.isConnected(); }

  boolean isSessionConnected() { return evccClient.hasSession(); }

  /** True while the EVCC session is ready to answer reads and deliver subscribed events. */
  boolean isChannelReady() { return evccClient.isConnected(); }

  boolean hasFullPropertyAccess() { return evccClient.hasAllPermissions(); }

  public void subscribeOutput(EvccClient.PropertyEventListener listener) {
    evccClient.setOutputListener(listener);
  }

  public void shutdown() {
    // Releases the ADB runner, say requests and every helper, then clears the audio handles and
    // disconnects the property connection.
    CarTaskRunner.getInstance(context).release();
    BroadcastPolicy.stopAll(context);
    diagStore.cancelAll();
    sunEdmsListener.stop();
    pollingTask.release();
    mediaTask.release();
    speechTask.releaseAsync();
    audioTask.release();
    lightManager.release();
    evccClient.release();
    volumeService.release();
    speakService.release();
    carAudioManager = null;
    carAudioService = null;
    disconnectCar(car);
    car = null;
    carPropertyManager = null;
  }

  boolean canRead(EvccPropertySelector selector) {
    return evccClient.canRead(selector);
  }

  public void subscribeFlag(EvccClient.ShellListener listener) { evccClient.setFlagListener(listener); }

  Runnable probeApp(String packageName, Callbacks.BoolSupplier listener, Callbacks.StringConsumer callback) {
    return diagStore.scheduleClose(packageName, listener, callback);
  }

  public void subscribeHandler(EvccClient.SourceStateListener listener) { evccClient.setHandlerListener(listener); }

  String getAppStatus(String packageName) {
    return diagStore.checkReady(packageName);
  }

  public boolean isPropertyReady(String property) { return evccClient.hasCapability(property); }

  public void subscribeEvent(EvccClient.VariableEventListener callback) { evccClient.setEventListener(callback); }

  void playSource(String source, AudioFunctions.ChannelSetting item, OutsideAudioController.PlaybackCallback callback) {
    speakService.playSource(source, item, callback);
  }

  void setFeatureCallback(FeatureCallback listener) {
    featureCallback = listener;
  }

  public void playClip(String source, AudioRouteManager.AudioRoute clip, OutsideAudioController.PlaybackCallback callback) {
    speakService.playClip(source, clip, callback);
  }

  void setMediaListener(MediaListener listener) {
    mediaListener = listener;
  }

  public void readPropertyRecord(FunctionCatalog.Binding feature, boolean live,
                                 EvccClient.PropertyRecordListener listener) {
    // A model mismatch fails at once. Live reads use the state selector through readLive, others
    // the binding's selector through readSelector, and both results go through
    // reportFeatureRecord.
    if (!FunctionFilter.matchesCurrentModel(feature)) {
      listener.onResult(null, "\u8f66\u578b\u5df2\u5207\u6362");
      return;
    }
    EvccPropertySelector selector;
    if (live) {
      selector = PropertyStateHelper.stateSelector(feature);
    } else {
      selector = FunctionFilter.selectorOf(feature);
    }
    EvccPropertySelector chosen = selector;
    EvccClient.PropertyRecordListener checked =
        (record, error) -> reportFeatureRecord(feature, live, chosen, listener, record, error);
    if (live) {
      evccClient.readLive(selector, true, checked);
    } else {
      evccClient.readSelector(selector, checked);
    }
  }

  void playSourceClip(AudioFunctions.ChannelSetting item, AudioRouteManager.AudioRoute clip,
                      OutsideAudioController.PlaybackCallback callback) {
    speakService.playSourceClip(item, clip, callback);
  }

  void setMessageListener(BiConsumer<FunctionCatalog.Binding, String> listener) {
    messageListener = listener;
  }

  AccountStore getLightController() {
    return lightManager;
  }

  public void readState(String key, EvccClient.WriteCallback callback) {
    evccClient.readState(key, callback);
  }

  boolean isReady() {
    return evccClient.isReady();
  }

  void notifyTalkStart(FunctionCatalog.Binding feature, String previousAction) {
    // Starts outside talk only for a hold-to-talk binding that is licensed, on the current model
    // and usable in the cloud catalog; previousAction is passed along.
    if (feature != null && "outside_talk_hold".equals(feature.action)
        && LicenseManager.isLicensed(context) && FunctionFilter.belongsToCurrentModel(feature)
        && CloudCatalog.isUsable(context, feature)) {
      speakService.startTalk(feature.id, "outside_talk_start", previousAction);
    }
  }

  boolean isEvccSelectorReadable(EvccPropertySelector selector) {
    // Readable when EVCC holds every permission or can read this particular selector.
    return evccClient.hasAllPermissions() || evccClient.canRead(selector);
  }

  /** Stops outside audio and talk only. */
  void stopOutsideAudio() { speakService.stopOutside(); }

  public void stopAllAudio() {
    // Stops say requests, invalidates sunEdmsListener, calls LogSink.stopAll and stops outside
    // audio.
    BroadcastPolicy.stopAll(context);
    sunEdmsListener.invalidate();
    LogSink.stopAll();
    speakService.stopOutside();
  }

  boolean checkPlugin(FunctionCatalog.Binding feature, String playlist) {
    return sunEdmsListener.matchesLastValue(feature, playlist);
  }

  public boolean isAllPermissionsGranted() { return evccClient.hasAllPermissions(); }

  public void subscribeQuery(EvccClient.DirectoryListener callback) { evccClient.queryDirectories(callback); }

  public void resume() { evccClient.resume(); }

  public void subscribeRecords(EvccClient.DirectoryListener callback) { evccClient.readDescriptors(callback); }

  public void queryProperties(String root, boolean recursive, EvccClient.PropertyListener callback) {
    evccClient.list(root, recursive, "DIRECTORY", Integer.MAX_VALUE, callback);
  }

  public void stopSpeak() {
    BroadcastPolicy.stopAll(context);
    speakService.stopSpeech();
  }

  /** Stops the playback or talk started from key (a knob's "mac|" prefix or a stored request). */
  void speakWithText(String key) { speakService.stopFor(key); }

  /** Closes the app of an "app-close:" action; the returned Runnable releases the wait unreported. */
  Runnable createRunnable(String action, Callbacks.BoolSupplier valid, Callbacks.StringConsumer finish) {
    return diagStore.scheduleClose(action, valid, finish);
  }

  void subscribeCarCheck(Consumer<String> callback) { audioTask.setListener(callback); }

  public void listLiveDirectory(String root, boolean recursive, boolean filtered, int maxDepth,
                                EvccClient.PropertyListener callback) {
    evccClient.list(root, recursive, filtered ? "LIVE_FULL_SCAN" : "DIRECTORY", maxDepth, callback);
  }

  void stopSayThen(OutsideAudioController.PlaybackCallback callback) {
    BroadcastPolicy.stopAll(context);
    speakService.stopThen(callback);
  }

  public void checkProperty(int property, int areaId, String comparison, String expected,
                            BoolResultCallback callback) {
    // Reports whether the value matches, with "value comparison expected" as the detail. A missing
    // value or an error reports false with a message.
    evccClient.readProperty(property, areaId, new EvccClient.PropertyRecordListener() {
      @Override
      public void onResult(EvccPropertyRecord record, String error) {
        if (error == null && record != null) {
          EvccValue value = record.value;
          if (value != null) {
            Object current = toJavaValue(value);
            boolean matched = compareValue(current, comparison, expected);
            if (callback != null) callback.onResult(matched, current + " " + comparison + " " + expected);
            return;
          }
        }
        if (callback != null) callback.onResult(false, error == null ? "EVCC \u5c5e\u6027\u65e0\u503c" : error);
      }
    });
  }

  public void listDefaultDirectory(String root, boolean recursive, boolean filtered,
                                   EvccClient.PropertyListener callback) {
    listLiveDirectory(root, recursive, filtered, Integer.MAX_VALUE, callback);
  }

  void stopOtherAudio(String keep) {
    // Stops say requests and outside audio except for those belonging to keep.
    BroadcastPolicy.stopOthers(context, keep);
    speakService.stopOthers(keep);
  }

  public List<EvccCapability> getCapabilities() { return evccClient.capabilities(); }

  public void querySourceStates(EvccClient.SourceStatesCallback callback) { evccClient.readSourceStates(callback); }

  public void stopCabinAudio() {
    BroadcastPolicy.stopAll(context);
    speakService.stopCabin();
  }

  public void queryVariables(EvccClient.VariablesCallback callback) { evccClient.listVariables(callback); }

  void stopOtherSpeech(String keep) {
    BroadcastPolicy.stopOthers(context, keep);
    speakService.stopOtherSpeech(keep);
  }

  public EvccSessionInfo getSessionInfo() { return evccClient.session(); }

  void readGroupedProperties(List<AutomationStore.PropertyRef> properties, boolean live,
                         EvccClient.PropertyListener listener) {
    // Runs the full read chain and drops the read token before forwarding the rows and the error.
    readPropertyRefs(properties, live, (rows, error, token) -> forwardPropertyList(listener, rows, error, token));
  }

  public String getPresetName() { return evccClient.presetName(); }

  public String getConnectionStatus() { return evccClient.statusText(); }

  /**
   * Answers synchronously with the EVCC status text and no error.
   */
  public void queryStatus(TextCallback callback) { callback.onResult(getConnectionStatus(), null); }

  public void applyControl(FunctionCatalog.Binding feature, int mode) {
    runFeature(feature, mode, false, "");
  }

  public void readSelectors(List<EvccPropertySelector> selectors, boolean staleSource,
                            EvccClient.PropertyListener callback) {
    evccClient.readSelectors(selectors, staleSource, callback);
  }

  public void executeActionWithDefault(String featureId, int mode) {
    executeAction(featureId, mode, "");
  }

  public void readSelectorsNoFlag(List<EvccPropertySelector> selectors, EvccClient.PropertyListener callback) {
    evccClient.readSelectorsQuick(selectors, callback);
  }

  public void readVariableRecord(String key, EvccClient.VariableRecordListener callback) {
    evccClient.readVariable(key, callback);
  }

  public void runAutomaticDefault(FunctionCatalog.Binding feature) {
    runAutomatic(feature, "|");
  }

  public void readFeatureValue(FunctionCatalog.Binding feature, ResponseCallback callback) {
    // The live flag comes from the binding's own preference.
    readFeatureValue(feature, FunctionCatalog.prefersLive(feature), callback);
  }

  interface FeatureCallback {
    void accept(String action, String rawArgument, FunctionCatalog.Binding target);
  }

  interface MediaListener {
    void accept(String action, String rawArgument);
  }

  public interface StatusListener {
    void accept(String message);
  }

  public interface ResultListener {
    void accept(String status, String errorOrEmpty);
  }

  /** A read's value ("" when none) and its error (null when none). */
  public interface ReadCallback {
    void onResult(String value, String error);
  }

  public interface ResponseCallback extends ReadCallback {
    /**
     * Implementers supply accept, and onResult forwards to it, so a ResponseCallback also serves
     * as a ReadCallback.
     */
    void accept(String valueOrEmpty, String errorOrNull);

    @Override
    default void onResult(String value, String error) { accept(value, error); }
  }

  public interface BoolResultCallback {
    void onResult(boolean matched, String detail);
  }

  public interface TextCallback {
    void onResult(String text, String error);
  }
}
