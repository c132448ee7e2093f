/*
 * A grid container that lays children out in rows of equal-width cells and lets the user reorder
 * them by long-press drag and drop. A long click starts a platform drag carrying a DragState; this
 * grid's drag listener turns pointer positions into moves within childOrder, which measure and
 * layout read instead of the ViewGroup's own child order. Each reorder requests a layout, and
 * onLayout animates every child from its old to its new slot using a Choreographer frame loop. A
 * drop hands the ordered labels to the callback; if the drag ends without a successful save, the
 * order snapshot taken at the start is restored.
 */
package com.lanvevio.jiplus;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class BoundDeviceRow extends ViewGroup {
    /**
     * Durations in milliseconds, compared against differences of SystemClock.uptimeMillis in the
     * frame callback.
     */
    private static final long FADE_DURATION = 180;
    private static final long SETTLE_DURATION = 280;
    /**
     * saveOrder gets the labels in display order on drop, and any exception it throws is passed to
     * showError as its message; setDragActive is called with true after a drag starts and with
     * false in finishDrag.
     */
    interface SortCallback { void saveOrder(List<String> keys) throws Exception; void showError(String message); void setDragActive(boolean active); }
    /**
     * Sent as the drag's local state; grid identifies the owning instance so other grids can tell
     * the drag is not theirs.
     */
    static final class DragState { final String label;
    final String key;
    final View view;
    final BoundDeviceRow grid; DragState(String label,
            String key,
            View view,
            BoundDeviceRow grid) {
        this.label=label;
        this.key=key;
        this.view=view;
        this.grid=grid;
    }
}
    /**
     * Keyed by view identity, so two views that are equal still keep separate labels.
     */
    private final Map<View, String> labels=new IdentityHashMap<>();
    /**
     * Display order, kept apart from the ViewGroup child index; measure, layout and
     * updateDropPosition index it from 0 up to getChildCount, so it must hold exactly the views
     * added through addItem.
     */
    private final List<View> childOrder=new ArrayList<>();
    private final Map<View, MoveAnimation> moveAnims=new IdentityHashMap<>();
    private final Map<View, FadeAnimation> fadeAnims=new IdentityHashMap<>();
    private final int maxColumns;
    private final int gapPx;
    private final SortCallback callback;
    private int columns;
    private int minCellWidth;
    private boolean dragEnabled=true;
    /**
     * Set only by a successful drop; finishDrag skips restoring the snapshot when it is true.
     */
    private boolean orderSaved;
    private boolean pointerInside;
	/**
	 * Tells the next onLayout to record current positions first, so it can animate children from
	 * where they were drawn.
	 */
	private boolean reorderPending;
    private boolean frameScheduled;
    private DragState dragState;
    /**
     * Copy of childOrder taken at drag start; non-null only while a drag is running.
     */
    private List<View> orderSnapshot;
    /**
     * Pointer position in screen coordinates, also written by other grids through
     * dispatchDragEvent.
     */
    private float dragCenterX;
    private float dragCenterY;
    boolean crossDragEnabled;
    /**
     * Runs every 24 ms from drag start and stops reposting once dragState is cleared; finishDrag
     * also removes it.
     */
    private final Runnable autoScroller=new Runnable(){ public void run(){
        if(dragState==null) return;
        ScrollView scroll=findScrollParent();
        Rect visible=new Rect();
        int delta=0;
        // Scroll the enclosing ScrollView while the pointer is near its top or bottom edge
        if(pointerInside&&scroll!=null&&scroll.getGlobalVisibleRect(visible)){
            int edge=dp(64);
            // At density 2 the edge band is 128 px and each tick scrolls 24 px.
            if(dragCenterY<visible.top+edge) delta=-dp(12);
            else if(dragCenterY>visible.bottom-edge) delta=dp(12);
        }
        if(delta!=0){
            scroll.scrollBy(0,delta);
            int[] origin=new int[2];
            getLocationOnScreen(origin);
            // After scrolling, the unchanged screen position is converted back to local
            // coordinates, so the pointer now lies over a different child and the order can change
            // without the pointer moving.
            updateDropPosition(dragCenterX-origin[0],dragCenterY-origin[1]);
        }
        postDelayed(this,24);
    }};

    private final Choreographer.FrameCallback animationFrame=new Choreographer.FrameCallback(){ public void doFrame(long frameTimeNanos){
        long now=SystemClock.uptimeMillis();
        // Iterates a copy so finished entries can be removed from the map during the loop.
        for(MoveAnimation item:new ArrayList<>(moveAnims.values())){
            if(!moveAnims.containsKey(item.view)) continue;
            // Example: 140 ms after start the progress is 0.5, eased to about 0.646, leaving about
            // 35% of the starting offset.
            float progress=(now-item.startTime)/(float)SETTLE_DURATION;
            if(progress>=1f){
                item.view.setTranslationX(0f);
                item.view.setTranslationY(0f);
                moveAnims.remove(item.view);
            }
            else {
                float eased=easeOut(progress);
                item.view.setTranslationX(item.fromX*(1f-eased));
                item.view.setTranslationY(item.fromY*(1f-eased));
            }
        }
        for(FadeAnimation item:new ArrayList<>(fadeAnims.values())){
            if(!fadeAnims.containsKey(item.view)) continue;
            float progress=(now-item.startTime)/(float)FADE_DURATION;
            if(progress>=1f){
                item.view.setAlpha(item.toAlpha);
                fadeAnims.remove(item.view);
            }
            else item.view.setAlpha(item.fromAlpha+(item.toAlpha-item.fromAlpha)*easeOut(progress));
        }
        // The loop reposts itself while any animation remains; clearing frameScheduled lets
        // scheduleFrame start it again later.
        if(moveAnims.isEmpty()&&fadeAnims.isEmpty()) frameScheduled=false;
        else Choreographer.getInstance().postFrameCallback(this);
    }};

    private static final class MoveAnimation { final View view;
    final float fromX;
    final float fromY;
    final long startTime; MoveAnimation(View view, float fromX, float fromY, long startTime){ this.view=view;
        this.fromX=fromX;
        this.fromY=fromY;
        this.startTime=startTime; } }
    private static final class FadeAnimation { final View view;
    final float fromAlpha;
    final float toAlpha;
    final long startTime; FadeAnimation(View view, float fromAlpha, float toAlpha, long startTime){ this.view=view;
        this.fromAlpha=fromAlpha;
        this.toAlpha=toAlpha;
        this.startTime=startTime; } }

    private static float easeOut(float progress){
        // Clamps to 0..1 and returns 1 - (1 - t)^1.5, so it starts fast and slows into the end.
        float t=Math.max(0f,Math.min(1f,progress));
        return (float)(1.0-Math.pow(1.0-t,1.5));
    }

    /**
     * columns starts at maxColumns until onMeasure recomputes it; disabling clipping lets
     * translated or raised children draw beyond this view's bounds.
     */
    BoundDeviceRow(Context context,int columns,SortCallback callback){ super(context); this.columns=columns; this.maxColumns=columns; this.callback=callback; gapPx=dp(12); setClipChildren(false); setClipToPadding(false);
        setOnDragListener((v,event)->handleDrag(v,event)); }

    void setDragEnabled(boolean enabled){ dragEnabled=enabled; }
    void addItem(View view, String label){ labels.put(view,label); childOrder.add(view); addView(view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); }
    /**
     * A long click on target starts the drag with handle passed as the drag source view.
     */
    void bindDragSource(View target, View handle, String key){ target.setOnLongClickListener(v->startDrag(handle,key,v)); }
    /**
     * Converted to pixels here; onMeasure further scales it by the font scale.
     */
    void setMinCellWidth(int widthDp){ minCellWidth=dp(widthDp); requestLayout(); }

    // Tracks a drag owned by another grid while it passes over this one
    @Override public boolean dispatchDragEvent(DragEvent event){
        boolean handled=super.dispatchDragEvent(event);
        if(crossDragEnabled&&event.getLocalState() instanceof DragState){
            DragState state=(DragState)event.getLocalState();
            BoundDeviceRow owner=state.grid;
            // Only a drag whose owner has cross-drag off and whose current drag is this state gets
            // its pointer data updated.
            if(owner.crossDragEnabled||owner.dragState!=state) return handled;
            boolean inside=false;
            switch(event.getAction()){
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_LOCATION:
                    int[] origin=new int[2];
                    getLocationOnScreen(origin);
                    owner.dragCenterX=origin[0]+event.getX();
                    owner.dragCenterY=origin[1]+event.getY();
                    Rect visible=new Rect();
                    ScrollView scroll=owner.findScrollParent();
                    // Inside means within the visible rect of the owner's ScrollView, which is
                    // what the owner's autoScroller checks for.
                    inside=scroll!=null&&scroll.getGlobalVisibleRect(visible)&&visible.contains((int)owner.dragCenterX,(int)owner.dragCenterY);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    inside=false;
                    break;
                default:
                    return handled;
            }
            owner.pointerInside=inside;
        }
        return handled;
    }

    private boolean handleDrag(View row,DragEvent event){
        // Drags this grid did not start are refused, so only the owning grid reorders or saves.
        if(!(event.getLocalState() instanceof DragState)) return false;
        DragState state=(DragState)event.getLocalState();
        if(state.grid!=this) return false;
        switch(event.getAction()){
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
                pointerInside=true;
                int[] location=new int[2];
                getLocationOnScreen(location);
                dragCenterX=location[0]+event.getX();
                dragCenterY=location[1]+event.getY();
                updateDropPosition(event.getX(),event.getY());
                return true;
            case DragEvent.ACTION_DROP:
                try {
                    List<String> order=new ArrayList<>();
                    // Labels are read in the current reordered sequence and are the only data
                    // passed to saveOrder.
                    for(View child:currentOrder()) order.add(labels.get(child));
                    callback.saveOrder(order);
                    orderSaved=true;
                    // Confirmation is announced only after saveOrder returns without throwing.
                    announceForAccessibility("排序已保存");
                }
                catch(Exception error){ callback.showError(error.getMessage()); }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                pointerInside=false;
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private boolean startDrag(View source,String key,View handle){
        if(!dragEnabled) return false;
        // A drag already in progress swallows the long click without starting a second drag.
        if(dragState!=null) return true;
        DragState state=new DragState(labels.get(source),key,source,this);
        orderSnapshot=currentOrder();
        orderSaved=false;
        pointerInside=false;
        ClipData clip=ClipData.newPlainText("吉+场景排序",state.label);
        // API 24 and above use startDragAndDrop; older levels use startDrag with the same
        // arguments.
        boolean started=Build.VERSION.SDK_INT>=24
                ?source.startDragAndDrop(clip,new DragShadowBuilder(source),state,0)
                :source.startDrag(clip,new DragShadowBuilder(source),state,0);
        if(started){
            int[] start=new int[2];
            source.getLocationOnScreen(start);
            // Seeds the pointer position at the source's center, so autoScroller has a value
            // before the first location event.
            dragCenterX=start[0]+source.getWidth()/2f;
            dragCenterY=start[1]+source.getHeight()/2f;
            dragState=state;
            // Pending moves and fades are cleared and their end values applied before the dragged
            // view is dimmed to 0.35 and raised 8 dp.
            cancelMoves(true);
            cancelFades(true);
            for(View child:currentOrder()){ child.setAlpha(1f); child.setElevation(0f); }
            source.setAlpha(.35f);
            source.setElevation(dp(8));
            source.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            callback.setDragActive(true);
            post(autoScroller);
        }
        else orderSnapshot=null;
        return started;
    }
    private void endDrag(){ finishDrag(true); }

    // Restores the pre-drag order unless the drop was saved
    private void finishDrag(boolean save){
		removeCallbacks(autoScroller);
        View source=dragState==null?null:dragState.view;
        // Unless a drop was saved, the snapshot order is restored, and with save true the next
        // layout animates children back.
        if(orderSnapshot!=null&&!orderSaved){
            childOrder.clear();
            childOrder.addAll(orderSnapshot);
            reorderPending=save;
            requestLayout();
        }
        if(save&&source!=null){
            source.setElevation(0f);
            animateAlpha(source,1f);
        }
        else if(!save){
            reorderPending=false;
            cancelMoves(true);
            cancelFades(true);
            for(View child:currentOrder()){ child.setAlpha(1f); child.setElevation(0f); }
        }
        dragState=null;
        orderSnapshot=null;
        callback.setDragActive(false);
    }

    /**
     * Returns a copy, so callers can iterate while childOrder changes.
     */
    private List<View> currentOrder(){ List<View> list=new ArrayList<>(); list.addAll(childOrder); return list; }

    private void updateDropPosition(float x,float y){
        // Skipped while a layout is pending, because child bounds still show the old order until
        // onLayout runs.
        if(dragState==null||orderSnapshot==null||isLayoutRequested()) return;
        int from=childOrder.indexOf(dragState.view);
        int target=-1;
        for(int i=0;i<getChildCount();i++){
            View child=childOrder.get(i);
            // Example: a child 100 px tall at density 2 gets min(44, 18) = 18 px, so only the band
            // from 18 to 82 px matches.
            float deadZone=Math.min(dp(22),child.getHeight()*.18f);
            if(x>=child.getLeft()&&x<=child.getRight()&&y>=child.getTop()+deadZone&&y<=child.getBottom()-deadZone){
                target=i;
                break;
            }
        }
        if(from<0||target<0||from==target) return;
        // Example: [A,B,C,D] dragging A onto index 2 removes it to get [B,C,D], then inserts to
        // get [B,C,A,D].
        childOrder.remove(from);
        childOrder.add(target,dragState.view);
        reorderPending=true;
        requestLayout();
    }

    private ScrollView findScrollParent(){
        ViewParent parent=getParent();
        while(parent instanceof View){ if(parent instanceof ScrollView) return (ScrollView)parent; parent=parent.getParent(); }
        return null;
    }

    @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        int width=MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1000, cell 300, gap 36, font scale 1 gives (1000+36)/(300+36) = 3
        // columns, capped at maxColumns and at least 1.
        int nextColumns=minCellWidth==0?maxColumns:Math.max(1,Math.min(maxColumns,(width+gapPx)/(Math.round(minCellWidth*Math.max(1f,getResources().getConfiguration().fontScale))+gapPx)));
        columns=nextColumns;
        // With 3 columns: (1000 - 72) / 3 = 309 px per cell.
        int cellWidth=Math.max(1,(width-gapPx*(columns-1))/columns);
        int height=0;
        for(int start=0;start<getChildCount();start+=columns){
            int rowHeight=0;
            for(int i=start;i<Math.min(start+columns,getChildCount());i++){
                View child=childOrder.get(i);
                // Height is unconstrained, so each row is as tall as its tallest child.
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
                rowHeight=Math.max(rowHeight,child.getMeasuredHeight());
            }
            // The gap is added only between rows, not above the first one.
            height+=rowHeight+(start==0?0:gapPx);
        }
        setMeasuredDimension(width,resolveSize(height,heightMeasureSpec));
    }

    @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){
		Map<View, float[]> oldPositions = null;
        if(reorderPending){
            oldPositions=new IdentityHashMap<>();
            // getX and getY include the current translation, so an interrupted animation continues
            // from where the view is drawn.
            for(View item:currentOrder()) oldPositions.put(item,new float[]{item.getX(),item.getY()});
            reorderPending=false;
        }
        int width=(getWidth()-gapPx*(columns-1))/columns;
        int y=0;
        for(int start=0;start<getChildCount();start+=columns){
            int rowHeight=0;
            for(int i=start;i<Math.min(start+columns,getChildCount());i++) rowHeight=Math.max(rowHeight,childOrder.get(i).getMeasuredHeight());
            for(int i=start;i<Math.min(start+columns,getChildCount());i++){
                // Cells are placed left to right from x = 0, stepping width plus gap.
                int x=(i-start)*(width+gapPx);
                childOrder.get(i).layout(x,y,x+width,y+rowHeight);
            }
            y+=rowHeight+gapPx;
        }
        if(oldPositions!=null) for(View child:currentOrder()){
            float[] old=oldPositions.get(child);
			// The child is offset back to its old drawn spot and animates to zero translation at
			// its new slot.
			animateTranslation(child, old[0] - child.getLeft(), old[1] - child.getTop());
        }
    }

    /**
     * Any running drag is ended without animation, and all transforms are reset before the view
     * leaves the window.
     */
    @Override protected void onDetachedFromWindow(){ if(dragState!=null) finishDrag(false); reorderPending=false; removeCallbacks(autoScroller);
        Choreographer.getInstance().removeFrameCallback(animationFrame);
        frameScheduled=false;
        moveAnims.clear();
        fadeAnims.clear();
        for(View child:currentOrder()){
            child.setTranslationX(0f);
            child.setTranslationY(0f);
            child.setAlpha(1f);
            child.setElevation(0f);
        }
        super.onDetachedFromWindow(); }

    /**
     * Posts at most one frame callback at a time, and none if nothing is animating.
     */
    private void scheduleFrame(){ if(frameScheduled||(moveAnims.isEmpty()&&fadeAnims.isEmpty())) return; frameScheduled=true; Choreographer.getInstance().postFrameCallback(animationFrame); }
    /**
     * Offsets under half a pixel on both axes are snapped to zero instead of animated.
     */
    private void animateTranslation(View child,float fromX,float fromY){ if(Math.abs(fromX)<.5f&&Math.abs(fromY)<.5f){ moveAnims.remove(child); child.setTranslationX(0f); child.setTranslationY(0f); return; } child.setTranslationX(fromX); child.setTranslationY(fromY); moveAnims.put(child,new MoveAnimation(child,fromX,fromY,SystemClock.uptimeMillis())); scheduleFrame(); }
    /**
     * Fades differing by less than 0.02 alpha are applied at once.
     */
    private void animateAlpha(View child,float toAlpha){ float fromAlpha=child.getAlpha(); if(Math.abs(fromAlpha-toAlpha)<.02f){ fadeAnims.remove(child); child.setAlpha(toAlpha); return; } fadeAnims.put(child,new FadeAnimation(child,fromAlpha,toAlpha,SystemClock.uptimeMillis())); scheduleFrame(); }
    private void cancelMoves(boolean clearTransforms){ moveAnims.clear(); if(clearTransforms) for(View child:currentOrder()){ child.setTranslationX(0f); child.setTranslationY(0f); } }
    /**
     * When restoreAlpha is true, each pending fade jumps to its end value before the map is
     * cleared.
     */
    private void cancelFades(boolean restoreAlpha){ if(restoreAlpha) for(FadeAnimation item:fadeAnims.values()) item.view.setAlpha(item.toAlpha); fadeAnims.clear(); }
    /**
     * Converts density-independent units to whole pixels using the display density.
     */
    private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
}
