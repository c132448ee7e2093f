package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the dialogs and views for editing automation rules, their branches, conditions and
 * actions, and for sharing them.
 */
final class ActionStore {
    private boolean dirty;
    private boolean pendingApply;
    private String carModel;
    private RuleConsumer saveCallback;
    private DialogWrapper activeDialog;
    private DeviceRepository dialogHost;
    private LinearLayout rootLayout;
    private final Map<String,CardModel> actionCache=new HashMap<>();
    private final Set<String> seenKeys=new HashSet<>();
    private final Deque<DialogWrapper> dialogStack=new ArrayDeque<>();
    final Handler mainHandler=new Handler(Looper.getMainLooper());
    private final Map<String,TextView> labelViews=new HashMap<>();
    private final Map<String,TextView> valueViews;
    private final Map<String,TextView> labelViews2;
    private final Map<String,TextView> hintViews;
    private String logFilter;
    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;
    private final AutomationExecutor automationExecutor;

    interface TriggerCallback { void accept(RuleStore.PropertyRef ref); }

    private interface RuleConsumer{void apply(RuleStore.Rule rule) throws Exception;}

    private interface TextCallback{void onText(String text);}

    private static final class IndexHolder { final int index; IndexHolder(int v){index=v;} }

    private void chooseGroupLogic(ConditionNode node, Runnable onDone) {
        showChoiceDialog("这一组如何判断","只改变本组；下面的子组保留自己的判断方式",
                new String[]{"全部满足（且）","任一满足（或）"},
                (d,which)->applyGroupLogic(node,onDone,d,which));
    }

    private void cacheCard(RuleStore.Rule rule, CardModel card, Runnable onDone) {
        actionCache.put(rule.id,card);
        onDone.run();
    }

    private static boolean onImeDone(DialogWrapper d,TextView v,int a,KeyEvent e) {
        // Other editor actions return false so they keep their default handling. Done acts as a
        // click on the form's OK button, if one exists.
        if(a!=EditorInfo.IME_ACTION_DONE)return false;
        View b=d.findViewById(R.id.form_ok); return b!=null&&b.performClick();
    }

    private void addBranch(RuleStore.Rule rule, Runnable[] render) {
        // At most 16 branches are allowed. -1 below tells editBranch to create a new branch.
        if (rule.branches.size()>=16) {
            showToast("最多 16 个分支");
            return;
        }
        editBranch(rule,-1,render[0]);
    }

    private static void addAppChoice(List li,RuleStore.Rule r,boolean close,Runnable o,DialogInterface d,int which) {
        ResolveInfo c=(ResolveInfo)li.get(which);
        ActivityInfo info=c.activityInfo;
        // A close action stores only the package. A launch action stores the package and the
        // activity.
        r.actions.add(close?"app-close:"+info.packageName:ActionKeys.buildAppKey(info.packageName,info.name));
        o.run();
    }

    private void openRuleEditorFor(RuleStore.Rule rule) {
        openRuleEditor(rule);
    }

    private static void applyLargeScale(ZoomableView target) {
        target.setZoom(1.25F);
    }

    private void applyCondition2(RuleStore.Rule r,Runnable o,RuleStore.PropertyRef ref) {
        r.property=ref;
        // Only the "equals" type asks for a comparison. Other types finish once the property is
        // set.
        if ("equals".equals(r.type)) {
            buildConditionEditor(ref,"车辆状态达到什么条件",r.operator,r.value,r.value2,false,
                    s->applyLabels(r,o,s));
        } else {
            o.run();
        }
    }

    private void pickVehicleStatus(String title, String text, TriggerCallback o) {
        String model=CarSession.getCurrent().id;
        // This snapshot holds only the dialogs open before the search dialog, which
        // dismissOthersThen keeps.
        Set<DialogWrapper> keep=new HashSet<>(dialogStack);
        TriggerCallback f=p->dismissOthersThen(keep,o,p);
        LinearLayout l=ViewFactory.createColumn(activity);
        EditText s=ViewFactory.createTextField(activity,"例如空调、座椅");
        s.setText(title==null?"":title); l.addView(ViewFactory.createBodyText(activity,text)); l.addView(s,ViewFactory.createItemParams(activity,true)); addPasteIdRow(l,s);
        EvccLauncher.attachTo(activity,l);
        TextView h=ViewFactory.createBodyText(activity,"需要 EVCC 允许吉+读取车辆状态；只显示本次确实读到的项目。");
        l.addView(h); addTile(l,"去 EVCC 授权","在开放 API 页面允许吉+读取目录、读取属性和监听属性，返回后重新查询",()->openEvccAuthorization());
        // Arrays let the query callback change these values. pref[0] stays null until
        // showDialogTracked returns.
        boolean[] done={false};DialogWrapper[] pref={null};
        pref[0]=showDialogTracked("搜索本车状态",CarSession.getCurrent().displayName+" · EVCC 实时目录",l,"查询","返回",()->queryPropertyByName(h,s,done,model,pref,f));
    }

    private void selectTab(String tab) {
        logFilter=tab;
        for (Map.Entry<String,TextView> e:hintViews.entrySet()) {
            boolean sel=e.getKey().equals(tab);
            // Only the selected tab gets accent styling. The others fall back to the ghost
            // background and the normal text colour.
            e.getValue().setBackgroundResource(sel?ThemeColors.getButtonBackground(ViewFactory.themedContext(activity)):R.drawable.bg_btn_ghost);
            e.getValue().setTextColor(sel?ThemeColors.getOnAccentColor(ViewFactory.themedContext(activity)):ViewFactory.themedContext(activity).getResources().getColor(R.color.text));
        }
        refreshLog(true);
    }

    private String conditionText(RuleStore.Condition condition) {
        return describeCondition(condition);
    }

    // Renders the evaluation result of a condition tree; cursor[0] walks the records in leaf order.
    private void renderEvaluation(LinearLayout layout, ConditionNode node, List<EvccPropertyRecord> records, int[] cursor, int depth, ConditionEvaluator.Context context) {
        // Warn is kept for a result of -1 (unknown); only 1 and 0 change the colour.
        int color=R.color.warn;
        if (node.condition!=null) {
            // Each leaf takes the next record and advances the cursor, so records must be in the
            // same leaf order as the tree.
            EvccPropertyRecord record=records.get(cursor[0]++);
            int result=ConditionEvaluator.evaluate(node.condition,record,context);
            String detail;
            if (result==-1) {
                detail=ConditionEvaluator.explainUnknown(node.condition,record);
            } else {
                detail="当前值："+formatRecordValue(record);
            }
            // Long explanations are cut to 180 characters plus an ellipsis.
            if (detail.length()>180) {
                detail=detail.substring(0,180)+"…";
            }
            LinearLayout card=ViewFactory.createColumn(activity);
            card.setBackgroundResource(R.drawable.bg_card_inner);
            int pad=ViewFactory.dpToPx(activity,14);
            card.setPadding(pad,pad,pad,pad);
            TextView title=ViewFactory.createBodyText(activity,ConditionResults.label(result)+" · "+describeCondition(node.condition));
            Resources resources=activity.getResources();
            if (result==1) {
                color=R.color.ok;
            } else if (result==0) {
                color=R.color.danger;
            }
            title.setTextColor(resources.getColor(color));
            card.addView(title);
            card.addView(ViewFactory.createSecondaryText(activity,detail));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
            params.leftMargin=ViewFactory.dpToPx(activity,depth*14);
            params.topMargin=ViewFactory.dpToPx(activity,8);
            params.bottomMargin=ViewFactory.dpToPx(activity,8);
            layout.addView(card,params);
            return;
        }
        // A group reads its leaves' records without moving the cursor; the child recursion below
        // moves it. For example, with the cursor at 2 and 3 leaves, the group evaluates
        // subList(2,5), and the children then take records 2, 3 and 4.
        int size=node.leaves().size();
        int start=cursor[0];
        int result=ConditionEvaluator.evaluateGroup(node,records.subList(start,size+start),context);
        TextView title=ViewFactory.createBodyText(activity,
                indentPrefix(depth)+(node.anyOf?"任一满足":"全部满足")+"："+ConditionResults.label(result));
        Resources resources=activity.getResources();
        if (result==1) {
            color=R.color.ok;
        } else if (result==0) {
            color=R.color.danger;
        }
        title.setTextColor(resources.getColor(color));
        layout.addView(title);
        for (ConditionNode child:node.children) {
            renderEvaluation(layout,child,records,cursor,depth+1,context);
        }
    }

    private static boolean applyBranchName(EditText s,RuleStore.Branch b,Runnable o) {
        String v=s.getText().toString().trim();
        // The trimmed name must be 1 to 100 characters. The return value reports whether it was
        // accepted.
        if(!v.isEmpty()&&v.length()<=100){b.name=v;o.run();return true;}
        s.setError("请填写 1～100 个字");
        return false;
    }

    private static void setGroupCondition(ConditionNode node, Runnable onDone, RuleStore.Condition condition) {
        node.condition=condition;
        onDone.run();
    }

    private void cacheCardAfterSave(RuleStore.Rule rule, CardModel card, Runnable onDone) {
        withRuleSaved(rule,()->cacheCard(rule,card,onDone));
    }

    private void showSceneNameDialog(EditText name,RuleStore.Rule r,TextView l,View v) {
        LinearLayout layout=ViewFactory.createColumn(activity);
        EditText s=ViewFactory.createTextField(activity,"场景名称"); s.setText(name.getText());
        s.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
        s.setSelection(s.length());layout.addView(s,ViewFactory.createItemParams(activity,true));
        InputValidator.addLengthCheck(layout,s,1,Integer.MAX_VALUE,"请填写场景名称");
        // A new or unsaved rule, or one with a save callback, saves its name with the scene.
        // Otherwise the name is saved at once.
        String hint=saveCallback!=null||r.revision<=0L ? "起一个一眼能看懂的名字，随新场景或设备配置保存":"完成后立即保存名称，其他编辑仍需保存场景";
        DialogWrapper d=showDialog2("场景名称",hint,layout,"完成","取消",()->saveSceneName(s,r,name,l));
        if(d!=null){SoftInputFocuser.attach(d,s); s.setOnEditorActionListener((t,a,e)->onImeDone(d,t,a,e));}
    }

    private void renderBranches(LinearLayout layout, RuleStore.Rule rule, Runnable[] render) {
        layout.removeAllViews();
        String mode=rule.runAllBranches?"执行所有满足的分支":"只执行首个满足的分支";
        addTile(layout,"分支执行方式",mode,()->chooseBranchMode(rule,render));
        addTile(layout,"主动作的用途",
                rule.finalActions?"分支结束后统一执行":"所有分支均不满足时执行",()->chooseUsageMode(rule,render));
        for (int i=0;i<rule.branches.size();i++) {
            RuleStore.Branch branch=rule.branches.get(i);
            View tile=ViewFactory.inflateMenuRow(activity,R.drawable.bg_tile_blue,R.drawable.ic_click,
                    (i+1)+" · "+branch.name,describeBranch(branch));
            layout.addView(tile,ViewFactory.createItemParams(activity,false));
            int index=i;
            tile.setOnClickListener(v->showBranchMenu(branch,rule,index,render,v));
            // Long press starts a drag. Each tile's drop listener receives its own index as the
            // reorder target.
            tile.setOnLongClickListener(v->startBranchDrag(index,v));
            tile.setOnDragListener((v,event)->handleReorderDrop(rule,index,render,v,event));
        }
        addTile(layout,"＋ 添加分支条件","每个分支可配置多个条件和动作",()->addBranch(rule,render));
    }

    private boolean onRuleLongPress(RuleStore.Rule rule, Runnable onDone) {
        showRuleActions(rule,onDone);
        return true;
    }

    private void openRuleEditorChecked(RuleStore.Rule rule) {
        runAfterCheck(rule,()->openRuleEditorFor(rule));
    }

    // Hides the hint when the container is too narrow to show it beside the content.
    private static void updateHintVisibility(TextView hint, FrameLayout container, LinearLayout content, int gap, View v, int left, int top,
            int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // For example, a 600 px container, 400 px content, a 150 px hint and a 10 px gap give 580
        // < 600, so the hint shows. INVISIBLE keeps the hint's space in the layout.
        hint.setVisibility(container.getWidth()>content.getWidth()+hint.getMeasuredWidth()+gap*3?View.VISIBLE:View.INVISIBLE);
    }

    private static void setTimeFromChoice(EditText a,EditText b,DialogInterface d,int w){
        // w indexes this fixed list, so it must be 0..6. Each entry must be "HH:MM": "07:00" sets
        // "07" and "00".
        final String time=(new String[]{"06:00","07:00","08:00","09:00","12:00","18:00","20:00"})[w];
        a.setText(time.substring(0,2)); b.setText(time.substring(3));
    }

    private void pickAutomationToRun(RuleStore.Rule rule, Runnable onDone) {
        try {
            List<RuleStore.Rule> others=new ArrayList<>();
            for (RuleStore.Rule other:ruleStore.rulesFor(rule.vehicle)) {
                // The current rule is left out so it cannot be chosen to run itself.
                if (!other.id.equals(rule.id)) {
                    others.add(other);
                }
            }
            if (others.isEmpty()) {
                showToast("还没有其他自动执行，先保存另一条再来选择");
                return;
            }
            int size=others.size();
            // names[i] matches others.get(i), which is the index addRunAutomation receives as
            // which.
            String[] names=new String[size];
            for (int i=0;i<size;i++) {
                names[i]=others.get(i).name;
            }
            showChoiceDialog("选择自动执行",
                    "运行它的动作，仍会检查它的执行条件；无需等待它的时间或状态触发",
                    names,(d,which)->addRunAutomation(rule,others,onDone,d,which));
        } catch (Exception e) {
            showToast("暂时读不到规则，请稍后重试");
        }
    }

    private void showShareDialog(RuleStore.Rule r) {
        try {
            String payload=AutomationShareCodec.buildShare(r,store,ruleStore,k->describeAction(k));
            LinearLayout layout=ViewFactory.createColumn(activity); layout.addView(ViewFactory.createBodyText(activity,"二维码和“复制 JSON”包含同一份完整规则。用手机识别车机二维码并复制 JSON，再传到另一台车机粘贴导入。全程不上传吉+服务器。"));
            // encodeText runs first, so a payload too large for one QR code throws before any view
            // is added. The side is the screen height minus 260 dp, clamped to the range 260–560
            // dp. For example, 1080 px at density 1 gives min(560, 820) = 560, and 480 px gives
            // max(260, 220) = 260.
            try{QrCodeEncoder.encodeText(payload); QrCodeView qr=new QrCodeView(ViewFactory.themedContext(activity)); qr.setContent(payload); qr.setContentDescription(r.name+"自动执行分享二维码"); int available=activity.getResources().getDisplayMetrics().heightPixels-ViewFactory.dpToPx(activity,260); int size=Math.max(ViewFactory.dpToPx(activity,260),Math.min(ViewFactory.dpToPx(activity,560),available)); LinearLayout.LayoutParams qp=new LinearLayout.LayoutParams(size,size); qp.gravity=Gravity.CENTER_HORIZONTAL;qp.topMargin=ViewFactory.dpToPx(activity,14);layout.addView(qr,qp);}catch(IllegalArgumentException tooLarge){layout.addView(ViewFactory.createBodyText(activity,"规则较大，无法放入单张二维码。请使用下方“复制 JSON”分享，完整条件和分支都会保留。"));}
            layout.addView(ViewFactory.createSecondaryText(activity,"不包含本地规则 ID、开启状态、运行记录、排序分组、车辆 VIN、安装标识、授权或 EVCC 凭据。接收后会生成新 ID，并保持暂停。"));
            ScrollView scroll=new ScrollView(ViewFactory.themedContext(activity));scroll.addView(layout);
            showDialog2("分享自动执行 · "+r.name,"二维码 / JSON · 完全离线",scroll,"复制 JSON","关闭",()->copyJson(payload));
        } catch(Exception e){ showToast("暂时无法分享："+(e.getMessage()==null?"规则内容无效":e.getMessage())); }
    }

    public static void refreshSummary(ActionStore s,TextView name,RuleStore.Rule rule,TextView status,TextView summary){
        s.bindRuleViews(name,rule,status,summary);
    }

    private TextView createSecondaryText(String h){TextView t=ViewFactory.createSecondaryText(activity,h);t.setTextColor(activity.getResources().getColor(R.color.text_secondary));return t;}

    private void editBranch(RuleStore.Rule rule, int index, Runnable onDone) {
        RuleStore.Branch branch;
        if (index<0) {
            branch=BranchUtils.newBranch(rule);
        } else {
            branch=rule.branches.get(index);
        }
        // The rule is held in a one-element array so the editor callbacks can replace it.
        RuleStore.Rule[] workingCopy={BranchUtils.ruleForBranch(rule,branch)};
        LinearLayout form=ViewFactory.createColumn(activity);
        EditText nameField=ViewFactory.createTextField(activity,"分支名称");
        // An unnamed branch is given the next position as its default name. With 3 branches this
        // is "条件分支 4", even when an existing unnamed branch is edited.
        nameField.setText(branch.name.isEmpty()?"条件分支 "+(rule.branches.size()+1):branch.name);
        form.addView(nameField);
        LinearLayout editor=ViewFactory.createColumn(activity);
        form.addView(editor);
        Runnable[] render={null};
        (render[0]=()->renderBranchEditor(editor,index,workingCopy,render,rule)).run();
        InputValidator.addLengthCheck(form,nameField,1,100,"分支名称请填写 1～100 个字");
        showFormDialog(index<0?"添加分支":"编辑分支","原条件、动作与顺序已带入",form,"完成","取消",
                ()->applyBranchEdit(nameField,workingCopy,index,rule,onDone));
    }

    private void saveVoiceAction(String prefix, String action, String keyword, TextCallback cb) {
        try {
            // The keyword is cut to 160 characters. Parsing the built string checks it before the
            // callback receives it; a failure only shows a toast.
            String cfg=new AutomationSpec(prefix,action,keyword.length()>160?keyword.substring(0,160):keyword).toConfigString();
            AutomationSpec.parse(cfg);
            cb.onText(cfg);
        } catch(Exception e){ showToast("无法保存吉听动作，请重新选择"); }
    }

    private void showRenameBranch(RuleStore.Branch b,Runnable o) {
        LinearLayout l=ViewFactory.createColumn(activity); EditText s=ViewFactory.createTextField(activity,"分支名称");
        s.setText(b.name);l.addView(s); InputValidator.addLengthCheck(l,s,1,100,"请填写 1～100 个字的分支名称");
        showDialog2("重命名分支","只改名称，保存场景后生效",l,"完成","取消",()->applyBranchName(s,b,o));
    }
}
