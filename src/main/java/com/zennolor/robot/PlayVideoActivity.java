/*
 * Full-screen detail activity that plays one of two remote videos with a matching cover image,
 * chosen by the integer "type" extra. onCreate reads the extra before initVideoBuilderMode, which
 * asks getGSYVideoOptionBuilder for its options, so the index is known before the URLs are picked.
 * The player view comes from the layout. Its title, back and start buttons are hidden, and
 * playback starts at once without user input.
 */
package com.zennolor.robot;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class PlayVideoActivity extends GSYBaseActivityDetail<StandardGSYVideoPlayer> {

    StandardGSYVideoPlayer detailPlayer;
    /**
     * The host comes from the application singleton, whose onCreate sets it before any activity's
     * fields are initialized.
     */
    private String[] videoUrl = {"http://" + RobotApplication.getInstance().getServerHost() + ":8098/mobile/1.mp4","http://" + RobotApplication.getInstance().getServerHost() + ":8098/mobile/2.mp4"};
    private String[] imgUrl = {"http://" + RobotApplication.getInstance().getServerHost() + ":8098/mobile/1.jpg","http://" + RobotApplication.getInstance().getServerHost() + ":8098/mobile/2.jpg"};
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        if (getIntent()!=null){
            type = getIntent().getIntExtra("type",0);
            Log.d("type",""+type);
        }

        detailPlayer = (StandardGSYVideoPlayer) findViewById(R.id.detail_player);

        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getBackButton().setVisibility(View.GONE);

        initVideoBuilderMode();

        detailPlayer.getStartButton().setVisibility(View.GONE);
        detailPlayer.startPlayLogic();

    }

    @Override
    public StandardGSYVideoPlayer getGSYVideoPlayer() {
        return detailPlayer;
    }

    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        ImageView imageView = new ImageView(this);
        // type%2 picks the pair: type 0 or 2 gives the first video and image, and type 1 or 3
        // gives the second.
        loadCover(imageView, imgUrl[type%2]);
        return new GSYVideoOptionBuilder()
                .setThumbImageView(imageView)
                .setUrl(videoUrl[type%2])
                .setCacheWithPlay(true)
                .setVideoTitle(" ")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1);
    }

    /**
     * Left empty, so the full-screen control triggers no extra handling here.
     */
    @Override
    public void clickForFullScreen() {

    }

    @Override
    public boolean getDetailOrientationRotateAuto() {
        return true;
    }

    private void loadCover(ImageView imageView, String url) {
        // The placeholder shows until the image loads, and it stays in place if loading fails.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //图片占位显示
        imageView.setImageResource(R.drawable.play_default);
        Glide.with(this)
                .load(url)
                .centerCrop()
                //图片加载失败显示
                .error(R.drawable.play_default)
                .into(imageView);
    }
    public void back(View view) {
        onBackPressed();
    }
}
