/*
 * Builds small pieces of card UI in code: square icon views, two-line info rows with an icon on
 * the left, and a card background color picked from the theme. Sizes are given in dp and turned
 * into pixels by dpToPx before they reach layout params or padding. Icons come from IconDrawable,
 * which draws one of a fixed set of vector shapes chosen by a string key on a 48-unit grid. An
 * unknown key draws a plus sign, and the drawable always reports itself as translucent.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CardViews {
    /**
     * dpToPx multiplies by the display density and rounds, so 24dp at density 2.75 becomes 66px.
     * createIconView makes a square icon of the given dp size whose layout params are LinearLayout
     * ones, so it must be added to a LinearLayout. The icon is hidden from accessibility services
     * because it is decorative next to its text.
     */
    static int dpToPx(Context context,float value){return Math.round(value*context.getResources().getDisplayMetrics().density);}static ImageView createIconView(Context context,String icon,int color,int dp){ImageView view=new ImageView(context);view.setImageDrawable(new IconDrawable(icon,color));view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);view.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context,dp),dpToPx(context,dp)));return view;}
    /**
     * The first state entry matches enabled views and the empty state set matches every other
     * state, with the same color in both. The text therefore keeps its color when the view is
     * disabled.
     */
    static void setTextColorPair(TextView view,int color){view.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_enabled},new int[0]},new int[]{color,color}));}
    /**
     * Builds an icon followed by a vertical column with a bold title and an optional secondary
     * detail line. detail must be non-null; an empty detail adds no view, so the row shows the
     * title alone. The column gets width 0 with weight 1, so it takes all width left after the
     * icon, sitting 18dp to the icon's right. The detail sits 5dp below the title.
     */
    static LinearLayout createInfoRow(Context context,String icon,int color,String title,String detail,int iconDp){LinearLayout row=new LinearLayout(context);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(createIconView(context,icon,color,iconDp));LinearLayout column=new LinearLayout(context);column.setOrientation(LinearLayout.VERTICAL);TextView titleView=new TextView(context);titleView.setText(title);MenuRowStyler.applyTextSize(titleView,R.dimen.car_text_body);titleView.setTypeface(null,Typeface.BOLD);titleView.setTextColor(context.getResources().getColor(R.color.text));column.addView(titleView);if(!detail.isEmpty()){TextView detailView=new TextView(context);detailView.setText(detail);MenuRowStyler.applyTextSize(detailView,R.dimen.car_text_secondary);setTextColorPair(detailView,context.getResources().getColor(R.color.text_secondary));detailView.setPadding(0,dpToPx(context,5),0,0);column.addView(detailView);}LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);params.leftMargin=dpToPx(context,18);row.addView(column,params);return row;}
    /**
     * Only the red channel of the theme card color is checked. If card resolves to 0xFF202124, red
     * is 0x20 = 32, below 128, so card_inner is used. A color with red of 128 or more gets the
     * fixed light color instead.
     */
    static int chooseCardColor(Context context){int resolved=context.getResources().getColor(R.color.card);int red=Color.red(resolved);return red<128?context.getResources().getColor(R.color.card_inner):0xFFF5F7FA;}
    // Icons are drawn on a 48x48 grid scaled to the drawable bounds.
    static final class IconDrawable extends Drawable{final String icon;final int color;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final Path path=new Path();IconDrawable(String icon,int color){this.icon=icon;this.color=color;}@Override public void draw(Canvas canvas){canvas.save();canvas.translate(getBounds().left,getBounds().top);canvas.scale(getBounds().width()/48f,getBounds().height()/48f);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3.2f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);switch(icon){case "speaker":paint.setStyle(Paint.Style.FILL);path.reset();path.moveTo(7,18);path.lineTo(14,18);path.lineTo(24,9);path.lineTo(24,39);path.lineTo(14,30);path.lineTo(7,30);path.close();canvas.drawPath(path,paint);paint.setStyle(Paint.Style.STROKE);canvas.drawArc(23,12,39,36,-65,130,false,paint);canvas.drawArc(22,5,49,43,-65,130,false,paint);break;case "car":canvas.drawRoundRect(5,19,43,36,4,4,paint);drawPolyline(canvas,10,19,14,9,34,9,39,19);drawPolyline(canvas,8,35,8,40);drawPolyline(canvas,40,35,40,40);drawPolyline(canvas,11,26,16,26);drawPolyline(canvas,32,26,37,26);break;case "touch":canvas.drawArc(8,1,30,23,145,245,false,paint);path.reset();path.moveTo(17,30);path.lineTo(17,12);path.cubicTo(17,7,23,7,23,12);path.lineTo(23,25);path.cubicTo(23,20,28,20,28,25);path.cubicTo(28,21,33,22,33,27);path.cubicTo(33,24,38,25,38,29);path.lineTo(38,35);path.cubicTo(38,43,32,46,25,44);path.cubicTo(20,43,18,39,15,35);path.lineTo(9,27);path.cubicTo(6,22,11,19,14,24);path.close();canvas.drawPath(path,paint);break;case "clock":canvas.drawCircle(24,24,19,paint);drawPolyline(canvas,24,12,24,25,32,25);break;case "stop":case "play":paint.setStyle(Paint.Style.FILL);canvas.drawCircle(24,24,21,paint);paint.setColor(0xFFFFFFFF);if(icon.equals("stop")){canvas.drawRoundRect(13,21,35,27,3,3,paint);}else{path.reset();path.moveTo(19,13);path.lineTo(34,24);path.lineTo(19,35);path.close();canvas.drawPath(path,paint);}break;case "logic":drawPolyline(canvas,24,8,11,30);drawPolyline(canvas,24,8,37,30);canvas.drawCircle(24,8,4,paint);canvas.drawCircle(10,35,5,paint);canvas.drawCircle(38,35,5,paint);break;case "park":canvas.drawCircle(24,24,14,paint);canvas.drawArc(3,3,45,45,140,80,false,paint);canvas.drawArc(3,3,45,45,-40,80,false,paint);paint.setStyle(Paint.Style.FILL);paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));paint.setTextSize(23f);canvas.drawText("P",17,32,paint);break;case "more":paint.setStyle(Paint.Style.FILL);canvas.drawCircle(10,24,3.5f,paint);canvas.drawCircle(24,24,3.5f,paint);canvas.drawCircle(38,24,3.5f,paint);break;default:drawPolyline(canvas,24,8,24,40);drawPolyline(canvas,8,24,40,24);break;}canvas.restore();}void drawPolyline(Canvas canvas,float...points){path.reset();path.moveTo(points[0],points[1]);for(int i=2;i<points.length;i+=2){path.lineTo(points[i],points[i+1]);}canvas.drawPath(path,paint);}@Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
    /**
     * Shared ARGB accent colors, all fully opaque since the top byte is 0xFF.
     */
    static final int colorPrimary=0xFF2F80FF,colorInfo=0xFF00AAA4,colorSuccess=0xFF38B747,colorWarning=0xFFFF6663,colorSecondary=0xFF805BDB;
}
