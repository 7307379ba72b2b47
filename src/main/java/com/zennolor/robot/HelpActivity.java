/*
 * Shows help images for either the control screen or the programming screen, fetched from the
 * app's server. onCreate picks one of four JSON config URLs from the "control" and "language"
 * intent extras, shows the progress bar and starts HelpAsyncTask to download the text on a
 * background thread. onPostExecute parses it, takes the comma-separated image URLs in the object's
 * "zh" field and hands them to showView, which adds one Glide-loaded ImageView per URL to
 * mLinearLayout, sized from the measurements printWH made. An empty, unparsable or field-less
 * response hides the progress bar and shows the no-data text instead.
 */
package com.zennolor.robot;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity {

    PhotoView[] mImageViews;
    private ViewPager mViewPager;
    /**
     * False selects the _zh config file and true the _en one; both come from the "language" extra.
     */
    private boolean isLanguage = false;
    private boolean isControl = false;
    private ProgressBar mProgressBar;
    private TextView mNotDataTv;
    /**
     * Written in onCreate before the task starts, then read by doInBackground on the worker
     * thread.
     */
    private String mUrl = "";
    /**
     * mScreenHigh and screenWidth are set by printWH and give the image size for showView.
     */
    private int mScreenHigh;
    private int screenWidth;
    private LinearLayout mLinearLayout;
    private RelativeLayout mRelativeLayout;
    /**
     * Raw display width, used when the help consists of a single image.
     */
    private int xWidth;
    /**
     * Built while the activity is constructed, so RobotApplication.getInstance() must already
     * return the application with its server host.
     */
    private String[] control_en = { "http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/control-help_1_en.png"
    };
    private String[] control_zh = {"http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/control-help_1_zh.png"
    };
    private String[] program_en = { "http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/program_help_1_en.png",
            "http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/program_help_2_en.png",
            "http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/program_help_3_en.png",
    };
    private String[] program_zh = {"http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/program_help_1_zh.png",
            "http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/program_help_2_zh.png",
            "http://" + RobotApplication.getInstance().getServerHost() + ":8080/image/program_help_3_zh.png",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Must run before any showView call, since it fills in the sizes the images use.
        printWH();
        // Missing extras default to false, which selects the Chinese programming config.
        if (getIntent() != null) {
            isLanguage = getIntent().getBooleanExtra("language", false);
            isControl = getIntent().getBooleanExtra("control", false);
        }
        mProgressBar = findViewById(R.id.help_bar);
        mNotDataTv = findViewById(R.id.help_not_data);
        mViewPager = findViewById(R.id.help_page);
        mLinearLayout = findViewById(R.id.help_view);
        if (isControl) {
            if (!isLanguage) {
                mUrl = "http://" + RobotApplication.getInstance().getServerHost() + ":8080/peizhi/control_zh.json";
            } else {
                mUrl = "http://" + RobotApplication.getInstance().getServerHost() + ":8080/peizhi/control_en.json";
            }
        } else {
            if (!isLanguage) {
                mUrl = "http://" + RobotApplication.getInstance().getServerHost() + ":8080/peizhi/program_zh.json";
            } else {
                mUrl = "http://" + RobotApplication.getInstance().getServerHost() + ":8080/peizhi/program_en.json";
            }
        }
        // The bar stays visible until onPostExecute hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        new HelpAsyncTask().execute();
    }

    private void printWH() {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        manager.getDefaultDisplay().getSize(outSize);
        xWidth = outSize.x;
        // Float.valueOf keeps the division fractional; with int operands a 720-pixel height would
        // give 0.
        float heightScale = Float.valueOf(outSize.y) / 1080;
        // Example: height 720 gives scale 0.667, so mScreenHigh is about 720 and screenWidth about
        // 1280, a 16:9 width matching the screen height.
        mScreenHigh = (int) (1080 * heightScale);
        screenWidth = (int) (heightScale * 1920);
        Log.d("LookHeight", heightScale + "---" + mScreenHigh + "---" + screenWidth);
        Log.d("LookHeight", getResources().getDimension(R.dimen.language_w) + "---");
    }

    public void back(View v) {
        finish();
    }

    /**
     * Every image gets its own copy of mLinearLayout's LayoutParams, so the container keeps its
     * own size. A single image uses the full screen width, and several use the scaled 1920 width.
     */
    private void showView(String[] image) {
        ImageView mHelpImg;
        for (String s : image) {
            mHelpImg = new ImageView(this);
            mHelpImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.LayoutParams imgParams = new ViewGroup.LayoutParams(mLinearLayout.getLayoutParams());
            imgParams.height = mScreenHigh;
            // One image fills the screen width; several each take the 16:9 width derived from the
            // height.
            if (image.length == 1) {
                imgParams.width = xWidth;
            } else {
                imgParams.width = screenWidth;
            }
            mHelpImg.setLayoutParams(imgParams);
            // The same drawable serves as placeholder and error image, so a failed load still
            // shows a picture.
            Glide.with(this).load(s).error(R.drawable.ic_help_defalut)
                    .centerCrop().placeholder(R.drawable.ic_help_defalut)
                    .into(mHelpImg);
            mLinearLayout.addView(mHelpImg);
        }
    }

    /**
     * One PhotoView per URL; each is stored by position so destroyItem removes the same view that
     * instantiateItem added.
     */
    private void showViewPage(final String[] urls) {
        mImageViews = new PhotoView[urls.length];
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                PhotoView photo = new PhotoView(HelpActivity.this);
                mImageViews[position] = photo;
                try {
                    // Load errors are swallowed, so the page is still added with its placeholder.
                    Glide.with(HelpActivity.this).load(urls[position]).
                            centerCrop().error(R.drawable.play_default)
                            .placeholder(R.drawable.play_default).into(photo);
                } catch (Exception e) {

                }
                container.addView(photo, ViewPager.LayoutParams.WRAP_CONTENT,
                        ViewPager.LayoutParams.WRAP_CONTENT);
                return photo;
            }

            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // instantiateItem returns the view itself as the page key, so identity is the
                // match.
                return view == o;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(mImageViews[position]);
            }
        };
        mViewPager.setAdapter(mPagerAdapter);
    }

    public class HelpAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The buffer is returned even after a failure, so an empty string tells onPostExecute
            // there is no data.
            StringBuffer sb = new StringBuffer();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Charset", "utf-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setUseCaches(true);
                connection.setInstanceFollowRedirects(true);
                // Only the connect timeout is set; reading has no timeout of its own.
                connection.setConnectTimeout(5000);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream, "utf-8"));
                    String line = null;
                    // readLine strips line breaks, so lines are joined with no separator, which
                    // leaves JSON valid.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                } else {
                    System.out.println("接口连接失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Returning from finally hands back whatever was read, including an empty string
                // after an exception.
                return sb.toString();
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("测试", "--" + s);
            mProgressBar.setVisibility(View.GONE);
            JSONObject mObject = null;
            if (!TextUtils.isEmpty(s)) {

                try {
                    // Three shapes are accepted: an array whose first object is used, an object
                    // after a byte-order mark, or a plain object; anything else leaves mObject
                    // null.
                    if (s.startsWith("[")) {
                        JSONArray mArray = new JSONArray(s);
                        // An empty array leaves mObject null and shows the no-data text.
                        if (mArray.length() > 0) {
                            mObject = mArray.getJSONObject(0);
                        }
                    } else if (s.startsWith("\ufeff{")) {
                        mObject = new JSONObject(s);
                    } else if (s.startsWith("{")) {
                        mObject = new JSONObject(s);
                    }
                    if (mObject == null) {
                        mNotDataTv.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (!mObject.isNull("zh")) {
                        String zh = mObject.getString("zh");
                        // Example: "a.png,b.png" yields two URLs and two images at the 16:9 width;
                        // spaces around commas are not trimmed.
                        String[] imgs = zh.split(",");
                        showView(imgs);
                    } else {
                        mNotDataTv.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Malformed JSON or a failed getString shows the no-data text rather than
                    // crashing.
                    e.printStackTrace();
                    mNotDataTv.setVisibility(View.VISIBLE);
                }
            } else {
                mNotDataTv.setVisibility(View.VISIBLE);
            }
        }
    }
}
