/*
 * Builds the dialogs for sending one catalog function to another head unit and for importing one
 * received from a friend. shareFunction turns a stored binding, the current car model and the
 * cached system version into share text, then offers a server-issued short code, an offline QR
 * code, clipboard copy or a send intent. showImportDialog accepts pasted share JSON or a short
 * code, resolving codes through a background POST. Both import paths end in showImportPreview,
 * which checks the vehicle and looks for duplicates before appending a new binding and notifying
 * the callback. The busy flag is shared by both network paths and is only cleared on the UI
 * thread.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Only busy changes after construction; every view is built fresh each time a dialog opens, so no
 * widget outlives its dialog here.
 */
final class ShareImporter {

    /**
     * Receives the outcome of a confirmed preview: openExisting when an equivalent function is
     * already stored, saveImported only after the new binding has been appended.
     */
    interface ImportCallback {
        void openExisting(FunctionCatalog.Binding existing);
        void saveImported(FunctionCatalog.Binding entry);
    }

    private final MainActivity activity;
    private final Context context;
    private final FunctionCatalog functionStore;
    private final ImportCallback callback;
    // Set while a short-code request is running.
    private boolean busy;

    ShareImporter(MainActivity activity, FunctionCatalog functionStore, ImportCallback callback) {
        this.activity=activity;
        // Views are created from the themed context so colors and dimensions follow the theme,
        // while dialogs, clipboard access and UI-thread hops go through the activity.
        context=ThemeColors.themedContext(activity);
        this.functionStore=functionStore;
        this.callback=callback;
    }

    void importFromUri(Uri uri) {
        if(uri==null) return;
        // The whole URI string is parsed as a share; any exception is shown as an error message
        // and no preview opens.
        try { showImportPreview(ShareChecker.parseShare(uri.toString())); }
        catch(Exception e) { activity.showMessage("二维码内容无法读取",e.getMessage(),MainActivity.MessageLevel.ERROR); }
    }

    void shareFunction(final FunctionCatalog.Binding source) {
        if(busy||source==null) return;
        // The binding is looked up again by id, so the share is built from what the store
        // currently holds; an id that is no longer stored or not shareable ends with an info
        // message.
        final FunctionCatalog.Binding entry=functionStore.findBinding(source.id);
        if(!ShareChecker.isShareable(entry)) {
            activity.showInfo("好友直传","此功能当前不可用或动作类型不支持分享。"); return;
        }
        try {
            JSONObject profile=CloudCatalog.loadCachedCatalog(activity,CarModels.getCurrent().id);
            // Without a cached catalog for the current car model the version is empty, and the car
            // card then shows no version suffix.
            String systemVersion=profile==null?"":profile.optString("systemVersion","");
            final String payload=ShareChecker.buildShareText(entry,CarModels.getCurrent(),systemVersion);
            // The server receives payload, while qrPayload, its JSON form, feeds the QR code,
            // clipboard copy and send intent; parsing payload back gives the same preview fields a
            // receiver will see.
            final String qrPayload=ShareChecker.toShareJson(payload);
            ShareChecker.ShareInfo preview=ShareChecker.parseShare(payload);
            LinearLayout box=createColumn();
            box.addView(createTextView("用手机扫描二维码并复制 JSON，在接收车机「导入分享」里粘贴。也可直接输入短分享码。",false));
            TextView car_card=createTextView("好友直传 · 未经审核\n车型："+(preview.isEmptyShare()?"通用功能":preview.vehicleName)+(preview.systemVersion.length()==0?"":" · "+preview.systemVersion),false);
            car_card.setGravity(Gravity.CENTER_HORIZONTAL);
            addCard(box,car_card);
            final TextView code=createTextView("短分享码尚未生成",true);
            code.setGravity(Gravity.CENTER);
            code.setTextSize(TypedValue.COMPLEX_UNIT_SP,28);
            addCard(box,code);
            final TextView hint=createTextView("点击下方按钮即可生成，无需扫码。需要联网，有效期 30 天。",false);
            hint.setGravity(Gravity.CENTER);
            addCard(box,hint);
            final TextView create=createButton("生成短分享码");
            addCard(box,create);
            // busy is checked again here because the share dialog stays open and the button can be
            // tapped repeatedly; setting it and disabling the button before the thread starts
            // prevents a second request.
            create.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                if(busy) return;
                busy=true;create.setEnabled(false);create.setText("正在生成…");
                new Thread(new Runnable(){public void run(){
                    try {
                        JSONObject request=new JSONObject().put("payload",payload);
                        final JSONObject response=new JSONObject(AppInfo.postJson(activity,"/api/function-shares/create",request.toString()));
                        activity.runOnUiThread(new Runnable(){public void run(){
                            // busy is cleared before the window check so that a dialog closed
                            // mid-request does not leave the importer locked.
                            busy=false;if(activity.isFinishing()||!create.isAttachedToWindow())return;
                            create.setEnabled(true);create.setText("重新生成短分享码");
                            String shortCode=response.optString("code","");
                            code.setText(shortCode.length()==0?"短分享码生成失败":shortCode);
                            // expiresAt is read as seconds and converted to milliseconds for Date;
                            // a missing field or 0 falls back to the hint without an expiry time.
                            long expires=response.optLong("expiresAt",0)*1000L;
                            hint.setText(expires>0?"有效至 "+new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).format(new Date(expires))+" · 仅临时中转，不进入审核":"短码已生成 · 仅临时中转，不进入审核");
                            // The code is copied only when the server returned a non-empty one.
                            if(shortCode.length()>0)copyToClipboard("吉+ 好友分享码",shortCode,"分享码已复制");
                        }});
                    }catch(Exception e){
                        activity.runOnUiThread(new Runnable(){public void run(){
                            busy=false;if(activity.isFinishing()||!create.isAttachedToWindow())return;
                            // Any failure in the request or JSON parsing re-enables the button
                            // with retry text and shows the mapped message in the hint line.
                            create.setEnabled(true);create.setText("重试生成短分享码");hint.setText(ShortCodeErrorMessages.toUserMessage(e,true));
                        }});
                    }
                }},"StartX-friend-share-create").start();
            }});
            View qr=createButton("查看离线二维码"); addCard(box,qr);
            qr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){showOfflineQrCode(qrPayload);}});
            View copyJson=createButton("复制分享 JSON"); addCard(box,copyJson);
            copyJson.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                copyToClipboard("吉+ 功能分享 JSON",qrPayload,"分享 JSON 已复制");
            }});
            View send=createButton("发送分享 JSON"); addCard(box,send);
            send.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT,"吉+ 功能好友直传").putExtra(Intent.EXTRA_TEXT,qrPayload);
                // If no chooser can be started, the user is pointed to copying the JSON instead.
                try{activity.startActivity(Intent.createChooser(intent,"发送给车友"));}
                catch(Exception e){activity.showMessage("无法发送","可复制分享 JSON后再发送给车友。",MainActivity.MessageLevel.ERROR);}
            }});
            ScrollView scroller=new ScrollView(context); scroller.addView(box);
            // No confirm button and no callback are passed, so the dialog offers only closing.
            activity.buildFormDialog("好友直传 · "+entry.title,"手机扫码复制 JSON / 短分享码",scroller,null,"关闭",null);
        } catch(Exception e) {
            activity.showMessage("无法分享",e.getMessage(),MainActivity.MessageLevel.ERROR);
        }
    }

    void showImportDialog() {
        if(busy) return;
        LinearLayout box=createColumn();
        box.addView(createTextView("用手机扫描车友的分享二维码，复制扫码得到的完整 JSON，再到这里粘贴。读取后先预览，再由你确认新增。",false));
        // A one-element array lets the anonymous callbacks reach the dialog, which is only
        // assigned after buildFormDialog returns.
        final AlertDialog[] pending=new AlertDialog[1];
        final EditText input=new EditText(context);
        input.setHint("粘贴手机扫码得到的 JSON，也可输入 10 位短分享码");
        input.setMinLines(4);input.setMaxLines(7);
        input.setGravity(Gravity.TOP|Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTextColor(colorOf(R.color.text));
        input.setHintTextColor(colorOf(R.color.text_hint));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX,getDimen(R.dimen.car_text_body));
        input.setBackgroundResource(R.drawable.bg_card_inner);
        input.setPadding(dpToPx(20),dpToPx(16),dpToPx(20),dpToPx(16));
        addCard(box,input);
        View paste=createButton("粘贴扫码 JSON / 分享码"); addCard(box,paste);
        paste.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            ClipboardManager manager=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text=null;
            ClipData data=manager==null?null:manager.getPrimaryClip();
            // Only the first clip item is used, coerced to text so non-text clips still yield a
            // string or nothing.
            if(data!=null&&data.getItemCount()>0) text=data.getItemAt(0).coerceToText(activity);
            if(text==null||text.length()==0) activity.showInfo("剪贴板为空","请先复制手机扫码得到的完整 JSON 或短分享码。");
            else input.setText(text);
        }});
        final TextView error=createTextView("好友直传内容未经平台审核；导入后默认不绑定设备、不加入悬浮层。",false);
        addCard(box,error);
        InputValidator.addLengthCheck(box,input,1,Integer.MAX_VALUE,"请粘贴完整 JSON 或输入分享码");
        pending[0]=activity.buildFormDialog("导入好友分享","只新增单个功能，不覆盖已有配置",box,"读取并预览","取消",new MainActivity.ActionCallback(){
            public boolean check(){
                String value=input.getText().toString().trim();
                if(value.length()==0) { error.setText("请粘贴手机扫码得到的完整 JSON，或输入短分享码。"); return false; }
                // Share-looking input is parsed locally; on success this code dismisses the dialog
                // itself before opening the preview, so check returns false in both outcomes.
                if(ShareChecker.looksLikeShare(value)) {
                    try { ShareChecker.ShareInfo share=ShareChecker.parseShare(value); pending[0].dismiss(); showImportPreview(share); }
                    catch(Exception e){ error.setText("无法读取分享 JSON 或离线内容，请确认复制完整且未修改。\n"+e.getMessage()); }
                    return false;
                }
                // For example "abcd-efgh 23" becomes "ABCDEFGH23", which then passes the
                // ten-character check.
                final String code=normalizeCode(value);
                // Short codes are 10 characters without easily confused letters and digits.
                if(!code.matches("[2-9A-HJ-KM-NP-TV-Z]{10}")) {
                    error.setText("请粘贴完整的分享 JSON，或核对短分享码的 10 位字母和数字。");
                    return false;
                }
                // The confirm button is disabled while the request runs so check cannot start a
                // second fetch; it is re-enabled only on failure.
                busy=true; error.setText("正在读取短分享码…");
                final TextView ok=(TextView)pending[0].findViewById(R.id.form_ok);
                if(ok!=null) ok.setEnabled(false);
                new Thread(new Runnable(){public void run(){
                    try{
                        JSONObject request=new JSONObject().put("code",code);
                        // Any exception from the request, the response JSON or parseShare on the
                        // payload field lands in the catch below.
                        final ShareChecker.ShareInfo share=ShareChecker.parseShare(new JSONObject(AppInfo.postJson(activity,"/api/function-shares/get",request.toString())).optString("payload",""));
                        activity.runOnUiThread(new Runnable(){public void run(){
                            // If the import dialog was closed while the request ran, the fetched
                            // share is dropped instead of opening a preview.
                            busy=false; if(activity.isFinishing()||pending[0]==null||!pending[0].isShowing())return;
                            pending[0].dismiss(); showImportPreview(share);
                        }});
                    }catch(final Exception e){
                        activity.runOnUiThread(new Runnable(){public void run(){
                            busy=false; if(activity.isFinishing()||pending[0]==null||!pending[0].isShowing())return;
                            if(ok!=null)ok.setEnabled(true); error.setText(ShortCodeErrorMessages.toUserMessage(e,false));
                        }});
                    }
                }},"StartX-friend-share-get").start();
                return false;
            }
        });
    }

    private void showImportPreview(final ShareChecker.ShareInfo share) {
        if(share==null||activity.isFinishing()) return;
        LinearLayout box=createColumn();
        // This result decides which buttons and text appear; the confirm handler checks it again
        // because the car model can change while the preview is open.
        boolean allowed=ShareChecker.isEmptyOrCurrentVehicle(share);
        // Vehicle-bound shares without a name fall back to the vehicle id.
        String carName=share.isEmptyShare()?"通用功能":share.vehicleName.length()>0?share.vehicleName:share.vehicleId;
        StringBuilder summary=new StringBuilder()
            .append("来源：好友直传 · 未经审核")
            .append("\n分享车型：").append(carName)
            .append("\n当前车型：").append(CarModels.getCurrent().name);
        if(share.systemVersion.length()>0) summary.append("\n分享车机版本：").append(share.systemVersion);
        box.addView(createTextView(summary.toString(),false));
        JSONObject function=share.function;
        // controlMode "slider" and "options" get their own labels; any other value, including a
        // missing one, is shown as a direct action.
        String mode="slider".equals(function.optString("controlMode"))?"连续调节":"options".equals(function.optString("controlMode"))?"档位选择":"直接动作";
        StringBuilder details=new StringBuilder()
            .append("功能：").append(share.title())
            .append("\n控制方式：").append(mode)
            .append("\n属性 ID：").append(share.propertyId()==0?"系统动作":String.valueOf(share.propertyId()))
            .append("\nArea ID：").append(share.areaId());
        if(function.optString("mapping").length()>0) details.append("\n档位映射：").append(function.optString("mapping"));
        // A negative buttonDirection reads as decrease, zero or positive as increase, with step
        // defaulting to "1".
        if(function.has("buttonDirection")) details.append("\n按键每次：").append(function.optInt("buttonDirection")<0?"减少 ":"增加 ").append(function.optString("step","1"));
        // The range line appears when either bound is present, so one side may print empty.
        if(function.optString("minValue").length()>0||function.optString("maxValue").length()>0) {
            details.append("\n范围：").append(function.optString("minValue")).append(" ～ ").append(function.optString("maxValue"))
                .append("，步进 ").append(function.optString("step","1"));
        }
        box.addView(applyCardLayout(createTextView(details.toString(),false)));
        // A matching stored function turns the confirm button into one that opens it, so nothing
        // is written twice.
        final FunctionCatalog.Binding existing=ShareChecker.findMatchingFunction(functionStore,share);
        // The category dropdown is pre-selected from the title, action and capability category;
        // its row is shown only when a new entry can be saved, where its current choice becomes
        // the menu category.
        final ActionDialogs forDropdown=new ActionDialogs(activity,functionStore,
            ActionDialogs.guessCategory(share.title(),function.optString("action"),function.optString("capabilityCategory")));
        if(allowed&&existing==null) box.addView(applyCardLayout(forDropdown.row));
        final TextView result=createTextView(!allowed?"车型不一致，不能导入。请先切换到分享所对应的车型后再重新打开。":existing!=null?"本机已有参数相同的功能，不会重复写入或覆盖。":"导入只会新增功能；默认不绑定设备、不加入悬浮层，也不会立即执行车控。请进入功能库核对后再配置。",false);
        result.setTextColor(colorOf(allowed?R.color.text_secondary:R.color.danger));
        box.addView(applyCardLayout(result));
        ScrollView scroller=new ScrollView(context); scroller.addView(box);
        // For a mismatched vehicle both the confirm label and the callback are null, leaving only
        // cancel.
        activity.buildFormDialog("导入预览 · "+share.title(),"好友直传不是平台审核或实车验证",scroller,!allowed?null:existing!=null?"打开已有功能":"确认新增",
            "取消",!allowed?null:new MainActivity.ActionCallback(){public boolean check(){
                if(existing!=null){callback.openExisting(existing);return true;}
                if(!ShareChecker.isEmptyOrCurrentVehicle(share)){result.setText("车型已变化，请重新导入。");return false;}
                try {
                    FunctionCatalog.Binding entry=ShareChecker.buildFunctionFromShare(share,functionStore.newFunctionId());
                    entry.menuCategory=forDropdown.getCategoryName();
                    // When appending fails the dialog stays open with an error text and
                    // saveImported is not called.
                    if(!functionStore.appendBinding(entry)){result.setText("未能保存功能；现有功能库保持不变，请检查存储后重试。");return false;}
                    callback.saveImported(entry);
                    activity.showMessage("已加入功能库","“"+entry.title+"”来自好友直传，未经审核。请自行核对车型、版本，并配置设备与操作。",MainActivity.MessageLevel.SUCCESS);
                    return true;
                }catch(Exception e){result.setText(e.getMessage());return false;}
            }});
    }

    private void showOfflineQrCode(String payload) {
        try {
            LinearLayout body=createColumn();
            body.addView(createTextView("用手机扫码并复制完整 JSON，再到接收车机「功能广场 → 导入分享」里粘贴，点击「读取并预览」。",false));
            QrCodeView view=new QrCodeView(context); view.setContent(payload);
            // The code gets the screen height minus 240dp, clamped between 220dp and 430dp; at
            // density 1 an 800px screen gives 560, capped to 430, while a 400px screen gives 160,
            // raised to 220.
            int available=context.getResources().getDisplayMetrics().heightPixels-dpToPx(240);
            int size=Math.max(dpToPx(220),Math.min(dpToPx(430),available));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(size,size);
            params.gravity=Gravity.CENTER_HORIZONTAL; params.topMargin=dpToPx(12);
            body.addView(view,params);
            ScrollView scroller=new ScrollView(context); scroller.addView(body);
            activity.buildFormDialog("离线二维码","完整功能数据 · 无需联网",scroller,null,"返回分享",null);
        } catch(IllegalArgumentException e) {
            activity.showInfo("内容超出二维码容量","请生成短分享码，或复制分享 JSON发送给车友。");
        }
    }

    private void copyToClipboard(String label,String text,String message) {
        ClipboardManager manager=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service produces an error message instead of a toast.
        if(manager==null) activity.showMessage("无法复制","系统剪贴板暂不可用。",MainActivity.MessageLevel.ERROR);
        else {manager.setPrimaryClip(ClipData.newPlainText(label,text));Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();}
    }

    /**
     * accent picks the primary text color in bold; otherwise the secondary color in regular
     * weight.
     */
    private TextView createTextView(String text, boolean accent) {
        TextView view=new TextView(context);
        view.setText(text);
        view.setTextColor(colorOf(accent?R.color.text:R.color.text_secondary));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,getDimen(R.dimen.car_text_body));
        if(accent) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Buttons are focusable text views with a card background and at least 72dp height, so they
     * can be reached without touch.
     */
    private TextView createButton(String text) {
        TextView view=createTextView(text,true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dpToPx(72));
        view.setPadding(dpToPx(20),dpToPx(8),dpToPx(20),dpToPx(8));
        view.setBackgroundResource(R.drawable.bg_card_inner);
        view.setFocusable(true);
        return view;
    }

    private void addCard(LinearLayout parent, View child) {
        parent.addView(applyCardLayout(child));
    }

    /**
     * The same view is returned so callers can pass it straight to addView; each call replaces any
     * earlier layout params with full width and a 16dp top margin.
     */
    private View applyCardLayout(View child) {
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin=dpToPx(16);
        child.setLayoutParams(params);
        return child;
    }

    private LinearLayout createColumn() {
        LinearLayout column=new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private int colorOf(int resId) {
        return context.getResources().getColor(resId);
    }

    private int getDimen(int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 13dp at density 1.5 gives
        // 19.5 + 0.5 = 20px.
        return (int)(dp*context.getResources().getDisplayMetrics().density+0.5f);
    }

    private static String normalizeCode(String value) {
        // Null becomes an empty string; uppercasing with Locale.US keeps letters such as "i" from
        // changing under device locales, and all whitespace and hyphen runs are removed.
        return value!=null?value.toUpperCase(Locale.US).replaceAll("[\\s-]+",""):"";
    }
}
