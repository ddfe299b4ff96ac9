/*
 * Robolectric tests that launch whatever activity the manifest registers for MAIN/LAUNCHER and
 * drive its gallery, image switcher, difficulty dialog and options menu with real view and dialog
 * calls. The puzzle list is read from the assets folder "puzzles", and the preview is compared
 * pixel for pixel with the decoded asset, so the tests rely on the gallery keeping the asset
 * listing's order. Started activities are never run: their Intents are taken from the shadow
 * activity's queue. The preference screen is the one exception, and it is built separately from
 * the recorded Intent. Native graphics mode gives decoded bitmaps real pixels, so sameAs compares
 * actual image content.
 */
package lyde.sik.puzzle.reiq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.admob.android.ads.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {

    /** Builds the activity that the manifest names for MAIN/LAUNCHER, as the launcher would. */
    private ActivityController<? extends Activity> launch() throws Exception {
        // setPackage limits resolution to this app, so a launcher activity from another installed
        // package can't be picked.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("lyde.sik.puzzle.reiq");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        // Loading the class by the resolved name means the manifest entry, not a hard-coded class,
        // decides what starts; the first test then checks it is MainMenuActivity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so views are attached and
        // laid out before any test touches them.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private static String[] puzzles(Activity activity) throws Exception {
        // Index 0 of this listing is taken as the first gallery cell and the initial preview.
        return activity.getAssets().list("puzzles");
    }

    private static Bitmap asset(Activity activity, String file) throws Exception {
        // Full-size decode of the asset, used as the reference the preview bitmap must match
        // exactly.
        return BitmapFactory.decodeStream(activity.getAssets().open("puzzles/" + file));
    }

    /** The image last set on a switcher stands on its next view (see BUILD-NOTES). */
    private static Drawable preview(Activity activity) {
        ImageSwitcher switcher = activity.findViewById(R.id.switcher);
        // The cast holds only while the switcher's factory makes ImageView children.
        return ((ImageView) switcher.getNextView()).getDrawable();
    }

    private static Bitmap previewBitmap(Activity activity) {
        return ((BitmapDrawable) preview(activity)).getBitmap();
    }

    /**
     * Brings the position to the gallery's centre, as a fling would, and taps it there (a tap
     * on a cell off centre starts a scroll that Robolectric's frozen clock never ends).
     */
    private static void clickGallery(Activity activity, int position) {
        Gallery gallery = activity.findViewById(R.id.gallery);
        // setSelection leaves layout work pending on the main looper; idling it lets
        // getSelectedView return the centred cell.
        gallery.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = gallery.getSelectedView();
        // getLeft and the other edges are relative to the gallery, which is where the events are
        // dispatched, so this is the cell's centre, e.g. a cell from 100 to 300 gives x = 200.
        float x = (cell.getLeft() + cell.getRight()) / 2f;
        float y = (cell.getTop() + cell.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at one point 10 ms apart read as a single tap, not a fling or long press.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void startShowsEveryPuzzleImageAndPreviewsTheFirst() throws Exception {
        Activity activity = launch().get();

        assertTrue(activity instanceof MainMenuActivity);
        String[] files = puzzles(activity);
        // A second image is needed so the click test has a choice that differs from the initial
        // preview.
        assertTrue(files.length >= 2);
        Gallery gallery = activity.findViewById(R.id.gallery);
        assertEquals(files.length, gallery.getAdapter().getCount());
        // Before any click, the first listed asset is the preview.
        assertTrue(previewBitmap(activity).sameAs(asset(activity, files[0])));
        // Each cell closes the asset stream it decodes: the asset manager counts what is open, and
        // the first cell also opens the cell background's resources, which stay cached.
        AssetManager assets = activity.getResources().getAssets();
        gallery.getAdapter().getView(0, null, gallery);
        // mNumRefs is private, so it is read by reflection; a stream left open by the second
        // getView would raise it by one and fail the equality below.
        int open = ReflectionHelpers.getField(assets, "mNumRefs");
        gallery.getAdapter().getView(0, null, gallery);
        assertEquals(open, (int) ReflectionHelpers.getField(assets, "mNumRefs"));

        // AdManager here is the stub, whose static field keeps what the activity passed to
        // setTestDevices during launch.
        Field devices = AdManager.class.getDeclaredField("testDevices");
        devices.setAccessible(true);
        assertArrayEquals(new String[]{"emulator"}, (String[]) devices.get(null));
    }

    @Test
    public void galleryClickPreviewsTheImageAndTheChoiceSurvivesRecreation() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        String second = puzzles(activity)[1];

        // Picks position 1 through a tap, as a user would, so the item-click handler, not just
        // selection, changes the preview.
        clickGallery(activity, 1);
        Drawable shown = preview(activity);
        assertTrue(previewBitmap(activity).sameAs(asset(activity, second)));

        clickGallery(activity, 1);
        // The very same Drawable object must remain, so tapping the image already shown may not
        // load it again.
        assertSame(shown, preview(activity));

        // recreate() destroys the activity and builds a new one from its saved instance state, so
        // both the preview and the gallery position must be saved and restored.
        Activity recreated = controller.recreate().get();
        assertNotSame(activity, recreated);
        assertTrue(previewBitmap(recreated).sameAs(asset(recreated, second)));
        assertEquals(1, ((Gallery) recreated.findViewById(R.id.gallery)).getSelectedItemPosition());
    }

    @Test
    public void difficultyChoiceStartsThePuzzleWithTheImageAndGridSize() throws Exception {
        Activity activity = launch().get();
        String first = puzzles(activity)[0];
        // Row i must start an (i + 3) by (i + 3) puzzle, e.g. row 2, "5x5", gives 5 rows and 5
        // columns.
        String[] expectedItems = {"3x3", "4x4", "5x5", "6x6"};

        for (int item = 0; item < expectedItems.length; item++) {
            // Each round opens a new dialog by clicking the preview; getLatestDialog returns the
            // one just shown.
            activity.findViewById(R.id.switcher).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ListAdapter items = dialog.getListView().getAdapter();
            assertEquals(expectedItems.length, items.getCount());
            assertEquals(expectedItems[item], items.getItem(item));

            // One item click must both dismiss the dialog and start the puzzle.
            shadowOf(dialog).clickOnItem(item);

            assertFalse(dialog.isShowing());
            // getNextStartedActivity removes the Intent from the shadow's queue, so each round
            // sees only its own start.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PuzzleActivity.class.getName(), started.getComponent().getClassName());
            // The extra is the asset path, "puzzles/" plus the file name, which PuzzleActivity
            // opens itself.
            assertEquals("puzzles/" + first, started.getStringExtra(PuzzleActivity.INTENT_IMAGE));
            assertEquals(item + 3, started.getIntExtra(PuzzleActivity.INTENT_ROWS, 0));
            assertEquals(item + 3, started.getIntExtra(PuzzleActivity.INTENT_COLUMNS, 0));
        }
    }

    @Test
    public void preferencesItemOpensTheScreenWhoseCheckboxStoresTheRatioChoice() throws Exception {
        Activity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzlePreferenceActivity.class.getName(), started.getComponent().getClassName());

        // The shadow only records the start, so the screen is built here from the recorded Intent
        // to test what it stores.
        PuzzlePreferenceActivity preferences = Robolectric.buildActivity(PuzzlePreferenceActivity.class, started)
                .setup().get();
        CheckBoxPreference ratio = (CheckBoxPreference) preferences.findPreference("puzzle.preserve.ratio");
        // Read before any click, so it shows the XML default, checked.
        assertTrue(ratio.isChecked());
        assertEquals(preferences.getString(R.string.preferences_preserve_ratio_title), ratio.getTitle());
        assertEquals(preferences.getString(R.string.preferences_preserve_ratio_on), ratio.getSummaryOn());
        assertEquals(preferences.getString(R.string.preferences_preserve_ratio_off), ratio.getSummaryOff());

        // Item 0 of the list toggles the checkbox; this assumes the ratio checkbox is the first
        // entry on the screen.
        preferences.getListView().performItemClick(null, 0, 0);

        assertFalse(ratio.isChecked());
        // With true as the fallback, reading false proves that false was written, not that the key
        // is absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(preferences)
                .getBoolean("puzzle.preserve.ratio", true));
    }

    /**
     * Launches a fresh activity, picks the menu item and expects a VIEW Intent whose data string
     * equals the address exactly.
     */
    private void assertMenuItemViews(int item, String address) throws Exception {
        Activity activity = launch().get();

        shadowOf(activity).clickMenuItem(item);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(address, started.getDataString());
    }

    @Test
    public void moreGamesItemStartsAStoreSearch() throws Exception {
        // Compared verbatim, so the market scheme, the pub: prefix and the quotes must all match.
        assertMenuItemViews(R.id.more_games, "market://search?q=pub:\"Example Publisher\"");
    }

    @Test
    public void homepageItemOpensTheArtistsHomepage() throws Exception {
        assertMenuItemViews(R.id.homepage, "http://artist-homepage.example");
    }
}
