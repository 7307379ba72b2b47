/*
 * Robolectric tests for the saved-project list and the example list. saveProjects writes a
 * snapshot JPEG and a database row for each project, the way the programming screen saves them.
 * Each test then builds a list activity and idles the main looper so the pager fills its pages.
 * The page helper finds an attached page by the name in its first slot. Assertions cover paging,
 * rounded Glide thumbnails, the edit-mode delete dialog, and the intents a tap starts, including
 * the channel filter on examples.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.zennolor.robot.entity.ScratchItem;
import com.zennolor.robot.sqlite.ScratchDbAdapter;
import com.zennolor.robot.utils.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Saved projects, examples. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchListsTest {

    /**
     * The Robolectric application, used as the Context for the database adapter and the snapshot
     * paths, and cast to RobotApplication to set the channel.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves projects as the programming screen does: a snapshot JPEG and a scratch_history.db row. */
    private String[] saveProjects(int count) throws Exception {
        // Paths are returned in insertion order, so images[i] is the file of project work<i> and
        // tests can check whether it still exists after a delete.
        String[] images = new String[count];
        // open() returns the adapter itself, so the chain yields an opened adapter; it must stay
        // open for every addScratch and is closed once after the loop.
        ScratchDbAdapter db = new ScratchDbAdapter(app).open();
        for (int i = 0; i < count; i++) {
            // The index in the file name gives every project its own snapshot file, so deleting
            // one project's image can be checked without touching the others.
            images[i] = ImageUtil.getFilePath(app, "snapshot") + "/scratch_snapshot_" + i + ".jpg";
            // A solid blue ARGB bitmap is fully opaque, so a transparent pixel in the thumbnail
            // later can only come from corner rounding.
            Bitmap snapshot = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            snapshot.eraseColor(Color.BLUE);
            // try-with-resources closes the stream before the database row that points at the file
            // is written.
            try (FileOutputStream out = new FileOutputStream(images[i])) {
                snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Name "work"+i and content "<xml>"+i+"</xml>" are the exact values the tap test later
            // expects back in the intent extras.
            db.addScratch(new ScratchItem("work" + i, "<xml>" + i + "</xml>", images[i], null));
        }
        db.close();
        return images;
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper without moving the clock forward,
        // so pager and adapter work posted during setup takes effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Glide decodes on its own threads and posts back to the main looper. */
    private static Bitmap awaitThumbnail(ImageView image) throws InterruptedException {
        // Polls at most 100 times with a 50 ms sleep, about 5 seconds in all, idling on each pass
        // so Glide's posted result is delivered; if no GlideBitmapDrawable arrives by then, the
        // cast below fails the test.
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        return ((GlideBitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The attached pager page whose first slot shows that name, or null. */
    private static View page(ViewPager pager, String firstName) {
        // Only children the pager has attached are searched, so a page it has not instantiated
        // yields null even when its projects exist.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The match is on the text of the name0 slot alone, so two pages starting with the
            // same name would return the first attached one.
            if (((TextView) page.findViewById(R.id.name0)).getText().toString().equals(firstName)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Seven projects give two pages: the first page shows work0 through work5 in slots
     * name0..name5, and the second holds only work6, so its second slot history1 is invisible.
     */
    @Test
    public void projectsArePagedWithRoundedThumbnailsAndATapReopensOne() throws Exception {
        String[] images = saveProjects(7);
        ScratchProjectListActivity list = Robolectric.buildActivity(ScratchProjectListActivity.class).setup().get();
        idle();
        ViewPager pager = list.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // There is one pagination indicator view per pager page, so this count follows the page
        // count.
        assertEquals(2, ((LinearLayout) list.findViewById(R.id.pageination_container)).getChildCount());
        assertEquals(View.GONE, list.findViewById(R.id.no_data).getVisibility());

        View firstPage = page(pager, "work0");
        assertEquals("work5", ((TextView) firstPage.findViewById(R.id.name5)).getText().toString());
        assertEquals(View.INVISIBLE, page(pager, "work6").findViewById(R.id.history1).getVisibility());
        ImageView image = firstPage.findViewById(R.id.image0);

        // The corner pixel must be fully transparent and the centre pixel opaque, which shows the
        // thumbnail is rounded and not a plain copy of the opaque snapshot.
        Bitmap thumb = awaitThumbnail(image);
        assertEquals(0, Color.alpha(thumb.getPixel(0, 0)));
        assertEquals(255, Color.alpha(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)));

        // Outside edit mode a thumbnail tap opens the programming screen with page_type 100 and
        // the project's id, name, content and image path, then finishes the list.
        image.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewControlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(100, open.getIntExtra("page_type", -1));
        // The id is the string "1" because work0 is the first row saved in this test.
        assertEquals("1", open.getStringExtra("projectId"));
        assertEquals("work0", open.getStringExtra("projectName"));
        assertEquals("<xml>0</xml>", open.getStringExtra("projectContent"));
        assertEquals(images[0], open.getStringExtra("projectImg"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void editModeDeletesTheProjectAndItsImageOnlyAfterConfirm() throws Exception {
        String[] images = saveProjects(2);
        // The edit-mode flag is passed as the string "true", not as a boolean extra.
        Intent intent = new Intent(app, ScratchProjectListActivity.class).putExtra("onEditMode", "true");
        ScratchProjectListActivity list = Robolectric.buildActivity(ScratchProjectListActivity.class, intent).setup().get();
        idle();
        ViewPager pager = list.findViewById(R.id.viewpager);
        View delete = page(pager, "work0").findViewById(R.id.delete_layout0);
        // In edit mode the delete overlay of each filled slot is visible.
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("work0", ((TextView) dialog.findViewById(R.id.delete_title_tv)).getText().toString());
        // Cancelling only closes the dialog; the snapshot file is still on disk afterwards.
        dialog.findViewById(R.id.delete_cancel_tv).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new File(images[0]).exists());

        // In edit mode a thumbnail tap shows the delete dialog again and starts no activity.
        page(pager, "work0").findViewById(R.id.image0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.delete_confirm_tv).performClick();
        // Idling lets the work posted after confirm run, namely the toast and the pager rebuild,
        // before the checks.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(list.getString(R.string.scratch_history_delete_success), ShadowToast.getTextOfLatestToast());
        // Only the deleted project's snapshot is removed; work1's file stays.
        assertFalse(new File(images[0]).exists());
        assertTrue(new File(images[1]).exists());
        ScratchDbAdapter db = new ScratchDbAdapter(app).open();
        List<ScratchItem> left = db.fetchAllScratch();
        db.close();
        assertEquals(1, left.size());
        assertEquals("work1", left.get(0).getName());
        // After the rebuild work1 moves into the first slot, edit mode still shows its delete
        // overlay, the now-empty second slot is invisible, and no page starts with work0.
        View rebuilt = page(pager, "work1");
        assertEquals(View.VISIBLE, rebuilt.findViewById(R.id.delete_layout0).getVisibility());
        assertEquals(View.INVISIBLE, rebuilt.findViewById(R.id.history1).getVisibility());
        assertNull(page(pager, "work0"));
    }

    @Test
    public void exampleTapOpensItInProgrammingAndPlayOpensItsVideo() {
        // With the default channel the examples fill two pages.
        ScratchExampleListActivity examples = Robolectric.buildActivity(ScratchExampleListActivity.class).setup().get();
        idle();
        ViewPager pager = examples.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The view tagged with the integer 1 opens PlayVideoActivity with type 1 and leaves the
        // example list open.
        pager.findViewWithTag(1).performClick();
        Intent video = shadowOf(examples).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("type", -1));
        assertFalse(examples.isFinishing());

        // The view tagged with an example's string resource id opens the programming screen with
        // page_type 3 and finishes the list.
        pager.findViewWithTag(R.string.example_avod).performClick();
        Intent open = shadowOf(examples).getNextStartedActivity();
        assertEquals(WebViewControlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("page_type", -1));
        assertTrue(examples.isFinishing());
    }

    @Test
    public void channel90001LeavesFourExamples() {
        ((RobotApplication) app).setChannelNo("90001");
        // The channel is set on the application before the activity is built, so channel 90001
        // already applies when the list is filled: the math-control and hand examples and the view
        // tagged 4 are missing, while four examples stay visible over two pages.
        ScratchExampleListActivity examples = Robolectric.buildActivity(ScratchExampleListActivity.class).setup().get();
        idle();
        ViewPager pager = examples.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNull(pager.findViewWithTag(R.string.example_math_control));
        assertNull(pager.findViewWithTag(R.string.example_hand));
        assertNull(pager.findViewWithTag(4));
        for (int name : new int[]{R.string.example_app_apply, R.string.example_move_normal,
                R.string.example_move_turn, R.string.example_avod}) {
            assertEquals(View.VISIBLE, pager.findViewWithTag(name).getVisibility());
        }
    }
}
