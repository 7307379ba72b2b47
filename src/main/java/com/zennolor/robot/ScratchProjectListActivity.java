/*
 * Shows the saved Scratch projects from the local database as a paged grid, six per page, inside a
 * ViewPager with a page indicator above it. The list is read once in onCreate. fillViews turns it
 * into one inflated page view per six items, VerticalAdapter serves those views to the pager, and
 * setupViews redraws the indicator from sumPage and pageIndex. An edit toggle switches taps from
 * opening a project in WebViewControlActivity to asking whether to delete it. Each delete removes
 * the database row, the list entry and the image file, then rebuilds the pages.
 */
package com.zennolor.robot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zennolor.robot.entity.ScratchItem;
import com.zennolor.robot.log.Logger;
import com.zennolor.robot.sqlite.ScratchDbAdapter;
import com.zennolor.robot.utils.GlideRoundTransform;
import com.zennolor.robot.utils.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//Scratch历史项目列表
public class ScratchProjectListActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "zfzn";
    private int sumPage = 0;//列表总页数
    private int pageIndex = 0;//当前页索引

    /**
     * Must match the six slots (history0..history5) in the page layouts, since fillViews picks a
     * slot by index modulo this value.
     */
    private final int onePageSize = 6;
    /**
     * Corner radius handed to GlideRoundTransform for every thumbnail.
     */
    private final int roundCornerDp = 15;

    private TextView no_data;
    private ScratchDbAdapter db;
    /**
     * In-memory copy of the database rows. Every page is built from it, and deletions update it
     * directly instead of re-reading the table.
     */
    private ArrayList<ScratchItem> scratchItemList;

    private ViewPager mViewPager;
    private VerticalAdapter mAdapter;
    /**
     * Holds one inflated page per six items. The same list object is given to VerticalAdapter, so
     * clearing or refilling it here changes what the adapter serves.
     */
    private List<View> verticalViews = new ArrayList<View>();

    private TextView scratch_history_edit;

    /**
     * Steps run in order: load the data, wire the buttons, build the pages, attach the adapter,
     * draw the indicator, and finally apply any edit mode passed in the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch_history_list);
        db = new ScratchDbAdapter(this);

        // The adapter is opened only for this one read and closed right away. The delete handler
        // reopens it the same way.
        db.open();
        scratchItemList = new ArrayList<>();
        scratchItemList = db.fetchAllScratch();
        db.close();

        // 关闭按钮
        findViewById(R.id.exit_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RobotApplication) getApplication()).playAudio("click.mp3");
                        finish();
                    }
                }
        );
        // 编辑按钮
        scratch_history_edit = (TextView) findViewById(R.id.scratch_history_edit);
        scratch_history_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");

                // Each tap flips the mode and the button image. The pages are then rebuilt,
                // because the delete overlays' visibility is only set when views are inflated.
                if (!isOnEditMode) {
                    isOnEditMode = true;
                    scratch_history_edit.setBackgroundResource(R.drawable.scratch_history_edit_finish);
                } else {
                    isOnEditMode = false;
                    scratch_history_edit.setBackgroundResource(R.drawable.scratch_history_edit);
                }
                // fillViews rebuilds verticalViews first. notifyDataSetChanged then makes the
                // pager drop its old pages, and setupViews redraws the indicator for the new page
                // count.
                fillViews();
                mAdapter.notifyDataSetChanged();
                setupViews();
            }
        });

        no_data = (TextView) findViewById(R.id.no_data);

        // Container that ImageUtil.DrawPageIndicator fills with indicator views.
        mPaginationContainer = (LinearLayout) findViewById(R.id.pageination_container);
        // 设置ViewPager相关
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // 根据分页填充数据
        fillViews();

        // 设置事件监听
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position= " + position);
                // Kept so setupViews can highlight the current page after a swipe.
                pageIndex = position;
                setupViews();
            }
        });
        // The adapter is created after the first fillViews, so it starts with the full page list.
        mAdapter = new VerticalAdapter(verticalViews);
        mViewPager.setAdapter(mAdapter);

        setupViews();
        // 从外部带参数跳入，直接进入可编辑状态
        String onEditMode = getIntent().getStringExtra("onEditMode");
        // This runs after setAdapter. The simulated click calls mAdapter.notifyDataSetChanged,
        // which needs the adapter to exist. Any other value, or no extra at all, leaves normal
        // mode.
        if("true".equals(onEditMode)) {
            scratch_history_edit.callOnClick();
        }
    }

    /**
     * While true, taps on a thumbnail or its overlay open the delete dialog instead of the
     * project, and each page shows its delete overlays.
     */
    private boolean isOnEditMode = false;

    private LinearLayout mPaginationContainer;

    /*
     * 根据分页填充数据
     */
    private void fillViews() {
        // Both the backing list and the pager's child views are cleared, so a rebuild never keeps
        // stale pages.
        verticalViews.clear();
        mViewPager.removeAllViews();
        // Ceiling division. For example, 13 items give 13 / 6 = 2 plus 1 for the remainder of 1,
        // so 3 pages. 12 items give exactly 2.
        sumPage = scratchItemList.size() / onePageSize + (scratchItemList.size() % onePageSize == 0 ? 0 : 1);
        // With no items, no pages are added and the empty-state text is shown. Tapping that text
        // closes the screen.
        if (scratchItemList.size() == 0) {
            no_data.setVisibility(View.VISIBLE);
            no_data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    finish();
                }
            });
        } else {
            no_data.setVisibility(View.GONE);
            View layout = null;
            // Item i goes to page i / 6 and slot i % 6. Slot 0 inflates a new page, and slots 1 to
            // 5 fill the page inflated last. The list order therefore decides page order.
            for (int i = 0; i < scratchItemList.size(); ++i) {
                if (i % onePageSize == 0) {
                    // Chooses between two page layouts by the application's screen check. Both
                    // must define the same slot ids.
                    if (((RobotApplication)getApplication()).isScreenwl43()) {
                        layout = getLayoutInflater().inflate(R.layout.history_pager_item43, null);
                    } else {
                        layout = getLayoutInflater().inflate(R.layout.history_pager_item, null);
                    }
                    layout.findViewById(R.id.history0).setVisibility(View.VISIBLE);

                    RelativeLayout deleteLayout = (RelativeLayout) layout.findViewById(R.id.delete_layout0);

                    if (isOnEditMode) {
                        deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                    }
                    // The overlay and the thumbnail both carry the ScratchItem under
                    // glide_index_tag. onClick and showDelAlert read the item from there, not from
                    // a position.
                    deleteLayout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    deleteLayout.setOnClickListener(this);

                    ImageView image0 = (ImageView) layout.findViewById(R.id.image0);
                    image0.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    image0.setOnClickListener(this);
                    // A long press always offers deletion, in or out of edit mode.
                    image0.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDelAlert(v);
                            return true;
                        }
                    });

                    // Loads the thumbnail from the item's image path, cropped and rounded. If it
                    // fails, the error drawable is shown instead.
                    Glide.with(this).load(scratchItemList.get(i).getImg_url())
                            .centerCrop().bitmapTransform(new GlideRoundTransform(this, roundCornerDp))
                            .error(R.drawable.history_image_fail_selector).into(image0);

                    ((TextView) layout.findViewById(R.id.name0)).setText(scratchItemList.get(i).getName());
                } else if (i % onePageSize == 1) {
                    layout.findViewById(R.id.history1).setVisibility(View.VISIBLE);

                    RelativeLayout deleteLayout = (RelativeLayout) layout.findViewById(R.id.delete_layout1);

                    if (isOnEditMode) {
                        deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                    }
                    deleteLayout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    deleteLayout.setOnClickListener(this);

                    ImageView image1 = (ImageView) layout.findViewById(R.id.image1);
                    image1.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    image1.setOnClickListener(this);
                    image1.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDelAlert(v);
                            return true;
                        }
                    });

                    Glide.with(this).load(scratchItemList.get(i).getImg_url())
                            .centerCrop().bitmapTransform(new GlideRoundTransform(this, roundCornerDp))
                            .error(R.drawable.history_image_fail_selector).into(image1);

                    ((TextView) layout.findViewById(R.id.name1)).setText(scratchItemList.get(i).getName());
                } else if (i % onePageSize == 2) {
                    layout.findViewById(R.id.history2).setVisibility(View.VISIBLE);

                    RelativeLayout deleteLayout = (RelativeLayout) layout.findViewById(R.id.delete_layout2);

                    if (isOnEditMode) {
                        deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                    }
                    deleteLayout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    deleteLayout.setOnClickListener(this);

                    ImageView image2 = (ImageView) layout.findViewById(R.id.image2);
                    image2.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    image2.setOnClickListener(this);
                    image2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDelAlert(v);
                            return true;
                        }
                    });

                    Glide.with(this).load(scratchItemList.get(i).getImg_url())
                            .centerCrop().bitmapTransform(new GlideRoundTransform(this, roundCornerDp))
                            .error(R.drawable.history_image_fail_selector).into(image2);

                    ((TextView) layout.findViewById(R.id.name2)).setText(scratchItemList.get(i).getName());
                } else if (i % onePageSize == 3) {
                    layout.findViewById(R.id.history3).setVisibility(View.VISIBLE);

                    RelativeLayout deleteLayout = (RelativeLayout) layout.findViewById(R.id.delete_layout3);

                    if (isOnEditMode) {
                        deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                    }
                    deleteLayout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    deleteLayout.setOnClickListener(this);

                    ImageView image3 = (ImageView) layout.findViewById(R.id.image3);
                    image3.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    image3.setOnClickListener(this);
                    image3.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDelAlert(v);
                            return true;
                        }
                    });

                    Glide.with(this).load(scratchItemList.get(i).getImg_url())
                            .centerCrop().bitmapTransform(new GlideRoundTransform(this, roundCornerDp))
                            .error(R.drawable.history_image_fail_selector).into(image3);

                    ((TextView) layout.findViewById(R.id.name3)).setText(scratchItemList.get(i).getName());
                } else if (i % onePageSize == 4) {
                    layout.findViewById(R.id.history4).setVisibility(View.VISIBLE);

                    RelativeLayout deleteLayout = (RelativeLayout) layout.findViewById(R.id.delete_layout4);

                    if (isOnEditMode) {
                        deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                    }
                    deleteLayout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    deleteLayout.setOnClickListener(this);

                    ImageView image4 = (ImageView) layout.findViewById(R.id.image4);
                    image4.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    image4.setOnClickListener(this);
                    image4.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDelAlert(v);
                            return true;
                        }
                    });

                    Glide.with(this).load(scratchItemList.get(i).getImg_url())
                            .centerCrop().bitmapTransform(new GlideRoundTransform(this, roundCornerDp))
                            .error(R.drawable.history_image_fail_selector).into(image4);

                    ((TextView) layout.findViewById(R.id.name4)).setText(scratchItemList.get(i).getName());
                } else if (i % onePageSize == 5) {
                    layout.findViewById(R.id.history5).setVisibility(View.VISIBLE);

                    RelativeLayout deleteLayout = (RelativeLayout) layout.findViewById(R.id.delete_layout5);

                    if (isOnEditMode) {
                        deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                    }
                    deleteLayout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    deleteLayout.setOnClickListener(this);

                    ImageView image5 = (ImageView) layout.findViewById(R.id.image5);
                    image5.setTag(R.id.glide_index_tag, scratchItemList.get(i));
                    image5.setOnClickListener(this);
                    image5.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDelAlert(v);
                            return true;
                        }
                    });

                    Glide.with(this).load(scratchItemList.get(i).getImg_url())
                            .centerCrop().bitmapTransform(new GlideRoundTransform(this, roundCornerDp))
                            .error(R.drawable.history_image_fail_selector).into(image5);

                    ((TextView) layout.findViewById(R.id.name5)).setText(scratchItemList.get(i).getName());
                }

                // The page is added once, when it is created. Later slots change the same view
                // object, so they show up without being added again.
                if (i % onePageSize == 0) {
                    verticalViews.add(layout);
                }
            }

        }
    }

    /*
     * 绘制页面顶部分页
     */
    private void setupViews() {
        // The indicator is drawn only when there is more than one page. Clearing the container
        // first means a single page, or none, leaves it empty.
        int activeColor = getResources().getColor(R.color.nav_regular);
        int normalColor = getResources().getColor(R.color.page_indicator_regular);
        mPaginationContainer.removeAllViews();
        // 检查页数是否正常  
        if (pageIndex < 0) {
            pageIndex = 1;
        }
        if (sumPage < 0) {
            sumPage = 1;
        }

        Log.i(TAG, "DrawPageIndicator, pageIndex=" + pageIndex + ", sumPage=" + sumPage);
        if (sumPage > 1) {
            ImageUtil.DrawPageIndicator(mPaginationContainer, pageIndex, sumPage,
                    activeColor, normalColor);
        }

    }

    /*
     * ViewPager适配器
     */
    class VerticalAdapter extends PagerAdapter{

        /**
         * This is the activity's verticalViews list itself, so getCount follows every rebuild.
         */
        private List<View> mListViews;

        /**
         * Number of pages still to report as POSITION_NONE after the last notifyDataSetChanged.
         */
        private int mChildCount = 0;

        public VerticalAdapter(List<View> mListViews) {

            this.mListViews = mListViews;// 构造方法，参数是各页的View

        }

        /**
         * Records the current page count before the pager re-queries positions. Each existing page
         * is then reported as gone.
         */
        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        /**
         * During a refresh, the first mChildCount queries return POSITION_NONE, so the pager
         * removes those pages and instantiates them again from the rebuilt list. Later queries use
         * the default answer.
         */
        @Override
        public int getItemPosition(Object object) {
            if ( mChildCount > 0) {
                mChildCount --;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (position <= 0 || position < mListViews.size()) {
                ((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
            }
        }

        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }

        /**
         * Attaches the prebuilt page view and returns the view itself as the page key, which is
         * what isViewFromObject compares against.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(mListViews.get(position), 0);// 添加页卡

            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Shared handler for thumbnails and delete overlays. The overlay is GONE outside edit mode, so
     * its clicks arrive only while editing.
     */
    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        ScratchItem tag = (ScratchItem) v.getTag(R.id.glide_index_tag);

        // Opens the project with its id, name, content and image path as extras, using page type
        // 100, and closes this list.
        if(!isOnEditMode) {
            Intent it = new Intent(this, WebViewControlActivity.class);
            it.putExtra("page_type", 100);
            it.putExtra("projectId", "" + tag.getId());
            it.putExtra("projectName", tag.getName());
            it.putExtra("projectContent", tag.getContent());
            it.putExtra("projectImg", tag.getImg_url());
            startActivity(it);
            finish();
        } else {
            showDelAlert(v);
        }
    }

    /*
     * 删除Scratch项目记录的提示框
     */
    private void showDelAlert(View v) {
        // The item comes from the tag set in fillViews, so the dialog always refers to the item
        // that was tapped.
        final ScratchItem scratchItem = (ScratchItem) v.getTag(R.id.glide_index_tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(ScratchProjectListActivity.this, R.layout.dialog_delete, null);
        TextView delete_title_tv = (TextView) view.findViewById(R.id.delete_title_tv);
        TextView delete_content_tv = (TextView) view.findViewById(R.id.delete_content_tv);

        delete_title_tv.setText(scratchItem.getName());
        delete_content_tv.setText(getString(R.string.scratch_history_delete));

        // The custom view is set after create, and both buttons close the dialog through this
        // final reference.
        final AlertDialog alertDialog = builder.create();
        alertDialog.setView(view);

        // 删除button
        view.findViewById(R.id.delete_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list and the views change only when the database reports success. A failed
                // delete leaves everything in place and shows the failure toast.
                db.open();
                boolean isSuccess = db.deleteScratch(scratchItem.getId());
                db.close();
                if (isSuccess) {// 删除成功

                    // Removes the item from memory, then follows the same rebuild order as the
                    // edit toggle: rebuild pages, refresh the adapter, redraw the indicator.
                    scratchItemList.remove(scratchItem);
                    fillViews();
                    mAdapter.notifyDataSetChanged();
                    setupViews();
                    // 删除历史图片
                    File f = new File(scratchItem.getImg_url());
                    // The image path is treated as a local file, and it is deleted only if it
                    // exists as a regular file. The result of the delete is not checked.
                    if (f.exists() && f.isFile()) {
                        f.delete();
                    }
                    Toast.makeText(ScratchProjectListActivity.this, getResources().getString(R.string.scratch_history_delete_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ScratchProjectListActivity.this, getResources().getString(R.string.scratch_history_delete_fail), Toast.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });

        // 取消button
        view.findViewById(R.id.delete_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Back and outside taps are disabled, so only the confirm or cancel button can close the
        // dialog.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Only logs. The database adapter is already closed after each use, so there is nothing left
     * to release here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
