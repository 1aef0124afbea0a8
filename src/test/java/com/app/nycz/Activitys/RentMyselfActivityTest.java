/*
 * Robolectric tests of the screen where a person edits their own listing. They cover loading the
 * profile, saving age, height and price one at a time or together on back, picking or taking a
 * picture that is scaled and uploaded, deleting a picture, and the sample-size rule. The
 * MediaStoreImages shadow and the Gallery provider map a file path to a content uri and back, so
 * the screen can resolve what it is handed to a file.
 */
package com.app.nycz.Activitys;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.app.nycz.AppTest;
import com.app.nycz.Comment.Comment;
import com.app.nycz.R;
import com.app.nycz.Model.ImgInfo;

import com.app.nycz.Util.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Applies the shadow to every test in the class, so MediaStore.Images.Media.insertImage answers
 * with a gallery uri.
 */
@Config(shadows = RentMyselfActivityTest.MediaStoreImages.class)
public class RentMyselfActivityTest extends AppTest {
    /** The media store's part: a picture is filed in the gallery under its own path. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreImages {
        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            return "content://gallery" + imagePath;
        }
    }

    /** The gallery's part: a media row naming a picture's file by the uri's path, with no file for no path. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {uri.getPath().isEmpty() ? null : uri.getPath()});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds the screen and waits for exactly one more answer than before, the profile load that
     * creating the screen starts.
     */
    private RentMyselfActivity open(Intent intent) throws Exception {
        int n = answers();
        RentMyselfActivity rent = Robolectric.buildActivity(RentMyselfActivity.class, intent).setup().get();
        answered(n + 1);
        return rent;
    }

    /**
     * Reads a stored field back from the server through the user-info request under the current
     * token, at account.user.<key>. A save is then checked where it landed, not on screen.
     */
    private static String held(String key) throws Exception {
        return new JSONObject(HttpUtils.sendGet(Comment.userinfo_URL, Collections.singletonMap("token", Comment.token)))
                .getJSONObject("account").getJSONObject("user").getString(key);
    }

    /**
     * The DONE editor action is what makes the screen save that field.
     */
    private static void action(RentMyselfActivity rent, int id, String text) {
        type(rent, id, text);
        ((TextView) rent.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The profile fills age, height and price, and the grid has two tiles: the add tile and the
     * one picture already uploaded. A numeric price saves. For height, "tall" is refused with
     * update_failed, and the server still holds 170.
     */
    @Test
    public void profileLoadsAndAFieldSavesOnTheKeyboardAction() throws Exception {
        Comment.token = join("13812345678", 25, 170, 300);
        upload(Comment.token, 0, 0);
        RentMyselfActivity rent = open(null);
        View form = rent.getWindow().getDecorView();
        assertEquals("25 170 300", text(form, R.id.old_text) + " " + text(form, R.id.height_text) + " " + text(form, R.id.price_text));
        assertEquals(2, ((GridView) rent.findViewById(R.id.grid_view)).getAdapter().getCount());
        action(rent, R.id.price_text, "120");
        until(() -> toastIs(R.string.update_success));
        assertEquals("120", held("price"));
        action(rent, R.id.height_text, "tall");
        until(() -> toastIs(R.string.update_failed));
        assertEquals("170", held("height"));
    }

    /**
     * With a token already set, rent_myself_btn's intent builds this screen. Back returns
     * RESULT_OK and brings three more answers with no toast. Home, handed that OK, reloads once,
     * and its row shows the new age and price.
     */
    @Test
    public void backSavesAllThreeQuietlyAndTheHomeListShowsThem() throws Exception {
        Comment.token = join("13812345678", 25, 170, 300);
        HomeActivity home = home(0, 0);
        tap(home.findViewById(R.id.rent_myself_btn));
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        RentMyselfActivity rent = open(started.intent);
        type(rent, R.id.old_text, "40");
        type(rent, R.id.price_text, "99");
        int n = answers();
        rent.findViewById(R.id.back_btn).performClick();
        assertEquals(RESULT_OK, shadowOf(rent).getResultCode());
        answered(n + 3);
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(home).receiveResult(started.intent, RESULT_OK, shadowOf(rent).getResultIntent());
        answered(n + 4);
        assertEquals("40岁 99" + home.getString(R.string.price_item), text(row(home, 0), R.id.old) + " " + text(row(home, 0), R.id.price));
    }

    /** Touches the add tile and the chooser's item; returns what that started. */
    private static IntentForResult choose(RentMyselfActivity rent, int item) {
        GridView grid = rent.findViewById(R.id.grid_view);
        // Tile 0 is the add tile. Its add_photo button opens a chooser in which item 0 takes a
        // picture and item 1 picks one, as the two tests below assert.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.add_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The provider is registered under the authority gallery, so the uris handed back resolve
        // through Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        return shadowOf(rent).getNextStartedActivityForResult();
    }

    /**
     * A uri with no path fails with upload_failed. A 1200x1600 PNG uploads at 400 px wide, and the
     * home row then shows that one picture in its scroll view's strip.
     */
    @Test
    public void aPickedPictureIsScaledDownAndUploadedAndItsTileDeletes() throws Exception {
        Comment.token = join("13812345678", 25, 170, 300);
        RentMyselfActivity rent = open(null);
        GridView grid = rent.findViewById(R.id.grid_view);
        IntentForResult pick = choose(rent, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(rent).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.parse("content://gallery")));
        assertTrue(toastIs(R.string.upload_failed));
        File pic = File.createTempFile("big", ".png");
        ImageIO.write(new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB), "png", pic);
        shadowOf(rent).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + pic.getPath())));
        until(() -> toastIs(R.string.upload_success));
        assertEquals(2, grid.getAdapter().getCount());
        URL served = new URL(((ImgInfo) grid.getAdapter().getItem(1)).getImageUrl());
        assertEquals(400, ImageIO.read(served).getWidth()); // 1200 / calculateInSampleSize 3

        HomeActivity home = home(0, 0);
        assertEquals(1, ((ViewGroup) ((ViewGroup) row(home, 0).findViewById(R.id.home_scrollview)).getChildAt(0)).getChildCount());

        // deletePic(99, 1) ends in delete_failed. The tile's own delete button then succeeds and
        // leaves only the add tile.
        rent.deletePic(99, 1);
        until(() -> toastIs(R.string.delete_failed));
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.delete_btn).performClick();
        until(() -> toastIs(R.string.delete_success));
        assertEquals(1, grid.getAdapter().getCount());
    }

    /**
     * Capture needs mounted external storage. The test writes a 600x800 JPEG at the EXTRA_OUTPUT
     * path, and a result with no data intent is still enough for the upload to succeed.
     */
    @Test
    public void aTakenPictureGoesThroughTheMediaStoreAndIsUploaded() throws Exception {
        Comment.token = join("13812345678", 25, 170, 300);
        RentMyselfActivity rent = open(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentForResult take = choose(rent, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(rent).receiveResult(take.intent, RESULT_OK, null);
        until(() -> toastIs(R.string.upload_success));
        assertEquals(2, ((GridView) rent.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    /**
     * Each case is checked against a 480x640 request. 1000x600 rounds to 2 and 1 and gives 1,
     * although its width is too large. 960x1280 gives 2 and 2. 2000x3000 rounds 4.17 and 4.69 to 4
     * and 5 and gives 4. 1200x1600 has ratios of 2.5 and is expected to give 3.
     */
    @Test
    public void inSampleSizeIsTheSmallerRoundedRatioOnceEitherSideIsTooLarge() {
        int[][] cases = {{480, 640, 1}, {1000, 600, 1}, {960, 1280, 2}, {2000, 3000, 4}, {1200, 1600, 3}};
        for (int[] c : cases) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.outWidth = c[0];
            o.outHeight = c[1];
            assertEquals(c[0] + "x" + c[1], c[2], RentMyselfActivity.calculateInSampleSize(o, 480, 640));
        }
    }
}
