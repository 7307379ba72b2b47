/*
 * Splash and consent screen. onCreate applies the saved language and measures the display. It
 * stores the screen's short and long sides in dp and a 4:3 flag on RobotApplication, then picks a
 * background image by language and aspect ratio. If the "privacy" preference is unset, it shows a
 * dialog that back and outside taps cannot dismiss, with links to PrivacyActivity; agreeing saves
 * the flag and opens MainActivity, while refusing just finishes. Once consent is saved, later
 * launches skip the dialog and open MainActivity after a two-second delay. The static helpers
 * build a centered full-width dialog and read raw screen pixels.
 */
package com.zennolor.robot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.robot.log.Logger;

import java.util.Locale;

public class IndexActivity extends Activity {
    private static final String TAG = "zfzn";
    /**
     * Assigned when the consent dialog is built, before either button listener can run; both
     * listeners dismiss it through this field.
     */
    Dialog dialog;
    /**
     * The link offsets in onCreate count back from the end of privacy_content_zn, so its closing
     * phrase and the two bracketed titles must keep their exact lengths.
     */
    public String privacy_title_zn = "《用户协议》和《隐私政策》";
    public String privacy_content_zn = "本协议是由用户与示例科技就所提供的产品及服务所订立的协议。为保障您的权益，请您在使用我司所提供的产品及服务之前，仔细阅读本协议，包括免除或者限制我司的免责条款及对用户的权利限制条款。如果您进入我司应用页面，确认已经阅读、同意本协议的条款。详情可点击《用户协议》与《隐私政策》了解更多信息。";
    /**
     * The English link offsets likewise count back from the end of privacy_content_en, so its
     * ending must keep the same characters.
     */
    public String privacy_title_en = "《Privacy terms》and《user license agreement》";
    public String privacy_content_en = "This agreement is made by and between the user and Example Tech on the products and services provided. To protect your rights and interests, please read this Agreement carefully before using the products and services provided by our company.More information can be found in the《privacy terms》and《user license agreement》.";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout and its resources are inflated under the chosen
        // locale.
        setLanguage();
        setContentView(R.layout.activity_index);
        //得到当前屏幕的像素尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;      //屏幕密度（0.75 / 1.0 / 1.5）
        int densityDPI = dm.densityDpi;  //屏幕密度dpi（120 / 160 / 240）

        //屏幕宽度算法:屏幕宽度（像素）/屏幕密度
        int screenWidthDP = (int)(width / density);        //屏幕宽度(dp)
        // Dividing by density converts pixels to dp and the cast drops the fraction, e.g. 1920 px
        // at density 2.0 gives 960 dp.
        int screenHeightDP = (int)(height / density);      //屏幕高度(dp)
        Logger.d("zfzn","width="+width+", height="+height);
        Logger.d("zfzn","screenWidthDP="+screenWidthDP+", screenHeightDP="+screenHeightDP+", densityDpi="+densityDPI);
        // Storing the shorter side as small width and the longer as big width makes both values
        // independent of orientation, e.g. a 1080x1920 portrait screen at density 3.0 stores 360
        // and 640.
        if(screenWidthDP > screenHeightDP){  //当前是否是横屏模式
            ((RobotApplication)getApplication()).setSmallWidth(screenHeightDP);
            ((RobotApplication)getApplication()).setBigWidth(screenWidthDP);
        }else {//是竖屏模式
            ((RobotApplication)getApplication()).setSmallWidth(screenWidthDP);
            ((RobotApplication)getApplication()).setBigWidth(screenHeightDP);
        }

        // Exact integer test for a 4:3 width-to-height pixel ratio, e.g. 1024x768 gives 3072 on
        // both sides; every other size, including 768x1024, takes the else branch.
        if(height*4 == width*3){
            ((RobotApplication)getApplication()).setScreenwl43(true);
            SharedPreferences pref = getSharedPreferences("kidsrobot", MODE_PRIVATE);
            // A missing "language" key reads as false and selects the Chinese images; true selects
            // the English ones with the _e suffix.
            boolean language = pref.getBoolean("language",false);
            if(!language)
                findViewById(R.id.index_bg).setBackgroundResource(R.drawable.init43);
            else
                findViewById(R.id.index_bg).setBackgroundResource(R.drawable.init43_e);
        }
        else{
            SharedPreferences pref = getSharedPreferences("kidsrobot", MODE_PRIVATE);
            boolean language = pref.getBoolean("language",false);
            if(!language)
                findViewById(R.id.index_bg).setBackgroundResource(R.drawable.init);
            else
                findViewById(R.id.index_bg).setBackgroundResource(R.drawable.init_e);
            ((RobotApplication)getApplication()).setScreenwl43(false);
        }

        TextView logo_bg = (TextView)findViewById(R.id.index_logo_bg);
        SharedPreferences pref = getSharedPreferences("kidsrobot", MODE_PRIVATE);
        // Only the agree button writes this flag, so the dialog appears on every launch until the
        // user agrees.
        boolean privacyAccepted = pref.getBoolean("privacy",false);
        if(!privacyAccepted)
        {
            View view = View.inflate(this, R.layout.dialog_privacy, null);
            TextView dialog_privacy_content = (TextView)view. findViewById(R.id.dialog_privacy_content);
            TextView dialog_privacy_title = (TextView)view.findViewById(R.id.dialog_privacy_title);
            final ImageView iv_cancel = (ImageView)view.findViewById(R.id.iv_cancel);
            final ImageView iv_confirm = (ImageView)view.findViewById(R.id.iv_confirm);
            // Passing null makes ShowDialog build a new dialog; its cancelable settings are
            // overridden further down before show.
            dialog = ShowDialog(IndexActivity.this, view, null);
            view.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refusing closes the dialog and the activity without saving anything, so the
                    // next launch asks again.
                    dialog.cancel();
                    finish();
                }
            });
            view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    SharedPreferences pref = getSharedPreferences("kidsrobot", MODE_PRIVATE);
                    // apply writes to disk asynchronously, but later reads in this process already
                    // see the new value.
                    pref.edit().putBoolean("privacy",true).apply();
                    Intent intent = new Intent(IndexActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            //判断当前语言中英文
            SharedPreferences pref2 = getSharedPreferences("kidsrobot", MODE_PRIVATE);
            boolean language = pref2.getBoolean("language",false);
            if(!language)
            {
                SpannableStringBuilder spannable = new SpannableStringBuilder(privacy_content_zn);
                // Offsets count back from the end: the last 7 chars are the phrase after the
                // second title. So length-13..length-7 covers 《隐私政策》 (6 chars), the separator sits
                // at length-14, and length-20..length-14 covers 《用户协议》.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), privacy_content_zn.length() -20, privacy_content_zn.length() -14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")),privacy_content_zn.length()-13,privacy_content_zn.length()-7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans open PrivacyActivity. The boolean extra "privacy" is true for the
                // user agreement link and false for the privacy policy link, and underlines are
                // turned off so the links show only as blue text.
                ClickableSpan userAgreementSpan = new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        Intent intent = new Intent(IndexActivity.this,PrivacyActivity.class);
                        intent.putExtra("privacy",true);
                        startActivity(intent);
                    }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };
                ClickableSpan privacyPolicySpan= new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        Intent intent = new Intent(IndexActivity.this,PrivacyActivity.class);
                        intent.putExtra("privacy",false);
                        startActivity(intent);
                    }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };
                spannable.setSpan(userAgreementSpan, privacy_content_zn.length() - 20, privacy_content_zn.length() -14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(privacyPolicySpan,privacy_content_zn.length()-13,privacy_content_zn.length()-7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what makes the ClickableSpans react to taps; the
                // transparent highlight hides the tap selection color.
                dialog_privacy_content.setMovementMethod(LinkMovementMethod.getInstance());
                dialog_privacy_content.setText(spannable);
                dialog_privacy_content.setHighlightColor(getResources().getColor(android.R.color.transparent));
                dialog_privacy_title.setText(privacy_title_zn);
            }
            else
            {
                // English mode also swaps the button images for English versions.
                iv_cancel.setImageResource(R.drawable.diagree_en);
                iv_confirm.setImageResource(R.drawable.agree_en);
                SpannableStringBuilder spannable = new SpannableStringBuilder(privacy_content_en);
                // length-43..length-28 is "《privacy terms》" (15 chars). It is followed by "and" (3
                // chars). The second range, "《user license agreement》" (24 chars), runs up to just before
                // the final full stop.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), privacy_content_en.length() -43, privacy_content_en.length() -28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")),privacy_content_en.length()-25,privacy_content_en.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ClickableSpan userAgreementSpan = new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        Intent intent = new Intent(IndexActivity.this,PrivacyActivity.class);
                        intent.putExtra("privacy",true);
                        startActivity(intent);
                    }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };
                ClickableSpan privacyPolicySpan= new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        Intent intent = new Intent(IndexActivity.this,PrivacyActivity.class);
                        intent.putExtra("privacy",false);
                        startActivity(intent);
                    }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };
                // The English text names the privacy terms first, so privacyPolicySpan (extra
                // false) covers the first range and userAgreementSpan (extra true) the second.
                spannable.setSpan(privacyPolicySpan, privacy_content_en.length() - 43, privacy_content_en.length() -28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(userAgreementSpan,privacy_content_en.length()-25,privacy_content_en.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialog_privacy_content.setMovementMethod(LinkMovementMethod.getInstance());
                dialog_privacy_content.setText(spannable);
                dialog_privacy_title.setText(privacy_title_en);
                dialog_privacy_content.setHighlightColor(getResources().getColor(android.R.color.transparent));
            }
            // Overrides the cancelable defaults set in ShowDialog, so back and outside taps cannot
            // dismiss the dialog and only the two buttons close it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else
        {
            // Splash delay posted on the logo view; after 2000 ms it moves on to MainActivity and
            // closes this screen.
            logo_bg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back during the splash finished this activity: MainActivity stays closed.
                    if (isFinishing()) {
                        return;
                    }
                    Intent intent = new Intent(IndexActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * Maps the saved "language" flag to Locale.CHINESE (false or missing) or Locale.ENGLISH
     * (true), setting both the process-wide default locale and this activity's resource
     * configuration.
     */
    private void setLanguage(){
        SharedPreferences pref = getSharedPreferences("kidsrobot", MODE_PRIVATE);
        boolean language = pref.getBoolean("language",false);
        if(!language)
        {
            Locale.setDefault(Locale.CHINESE);
            // 更新配置
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = Locale.CHINESE;
            getResources().updateConfiguration(configuration,
                    getResources().getDisplayMetrics());
        }
        else
        {
            Locale.setDefault(Locale.ENGLISH);
            // 更新配置
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = Locale.ENGLISH;
            getResources().updateConfiguration(configuration,
                    getResources().getDisplayMetrics());
        }
    }

    /**
     * Returns mdialog unchanged if it is already showing. Otherwise it builds a new untitled
     * dialog around the given view, centered, full width and as tall as its content; the caller
     * still has to call show.
     */
    public static Dialog ShowDialog(Context context, View view, Dialog mdialog ){
        if(mdialog!=null&&mdialog.isShowing()){
            return mdialog;
        }
        //自己定义的style
        mdialog = new Dialog(context,R.style.Theme_Light_FullScreenDialogAct);
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //点击可以取消显示
        mdialog.setCancelable(true);
        //点击dialog外部是否关闭dialog
        mdialog.setCanceledOnTouchOutside(true);
        //设置dialog出现的位置
        mdialog.getWindow().setGravity(Gravity.CENTER);
        mdialog.setContentView(view);
        WindowManager.LayoutParams params = mdialog.getWindow()
                .getAttributes();
        //编辑宽度和高度
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mdialog.getWindow().setLayout(params.width,params.height);
        return mdialog;
    }

    // 获取屏幕宽高
    public static int[] getDeviceWH(Context context) {
        // Index 0 holds the width and index 1 the height, both in raw pixels of the default
        // display.
        int[] wh = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        wh[0] = dm.widthPixels;  // 宽度
        wh[1] =dm.heightPixels;   //高度
        return wh;
    }

    /*
    * 获取屏幕宽度
    * */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /*
             * 获取屏幕高度
            * */
    public  static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
