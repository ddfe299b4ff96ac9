/*
 * Robolectric tests that start PuzzleActivity with an asset path and grid size, then give its
 * PuzzleView a 480x800 size by calling surfaceChanged directly and play it with raw touch events.
 * The board is read two ways: the piece order from the bundle the view's thread saves, and the
 * pixels from invoking the private doDraw onto an off-screen bitmap. Those pixels are compared
 * with the asset scaled as the view should scale it. cellX and cellY turn a cell index into a
 * touch point on the swapped axes the class comment describes, and the tests combine them into
 * shuffles, swaps, a full solve, a drag in progress and a recreation.
 */
package lyde.sik.puzzle.reiq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Plays the puzzle that the main menu's difficulty dialog starts: a 120x160 image on a 480x800
 * surface, 3x3. The code puts a cell's row on the x axis and its column on the y axis.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleActivityTest {
    private static final int SIZE = 3;
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;
    // Proportions kept: the image is scaled by 4 to 480x640 and centred 80 pixels down.
    private static final int Y_OFFSET = 80;
    /**
     * 480 / 3 rows laid across x.
     */
    private static final int PIECE_WIDTH = 160;
    /**
     * 640 / 3 with integer division: three pieces cover 639 of the 640 scaled rows.
     */
    private static final int PIECE_HEIGHT = 213;

    /**
     * Set by start and read by scaledImage, so scaledImage is only valid after start.
     */
    private String image;

    private ActivityController<PuzzleActivity> start() throws Exception {
        return start(SIZE, SIZE);
    }

    private ActivityController<PuzzleActivity> start(int rows, int columns) throws Exception {
        // Always the first listed asset, the same one the main menu previews first.
        image = "puzzles/" + RuntimeEnvironment.getApplication().getAssets().list("puzzles")[0];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class)
                .putExtra(PuzzleActivity.INTENT_IMAGE, image)
                .putExtra(PuzzleActivity.INTENT_ROWS, rows)
                .putExtra(PuzzleActivity.INTENT_COLUMNS, columns);
        return Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
    }

    private static PuzzleView sizedView(Activity activity) {
        PuzzleView view = activity.findViewById(R.id.puzzle);
        // Under Robolectric no real surface reports a size, so it is given here; every layout
        // number in these tests assumes 480x800.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        return view;
    }

    private Bitmap scaledImage(int width, int height) throws Exception {
        Bitmap original = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open(image));
        // Filtered scaling to the view's size; assertBoard demands exact pixels, so it relies on
        // the view scaling the same way.
        return Bitmap.createScaledBitmap(original, width, height, true);
    }

    private static void touch(PuzzleView view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static int cellX(int cell) {
        // cell / SIZE is the row, placed along x: cell 5 gives row 1, so x = 160 + 80 = 240.
        return cell / SIZE * PIECE_WIDTH + PIECE_WIDTH / 2;
    }

    private static int cellY(int cell) {
        // cell % SIZE is the column, placed along y: cell 5 gives column 2, so y = 80 + 426 + 106
        // = 612.
        return Y_OFFSET + cell % SIZE * PIECE_HEIGHT + PIECE_HEIGHT / 2;
    }

    /** The first touch shuffles; its release starts play. */
    private static void shuffleAndPlay(PuzzleView view) {
        touch(view, MotionEvent.ACTION_DOWN, cellX(0), cellY(0));
        touch(view, MotionEvent.ACTION_UP, cellX(0), cellY(0));
    }

    private static void drag(PuzzleView view, int fromCell, int toX, int toY) {
        // The piece under the DOWN point is expected in the cell under the UP point, with a single
        // MOVE in between.
        touch(view, MotionEvent.ACTION_DOWN, cellX(fromCell), cellY(fromCell));
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** For each cell, row * SIZE + column, the piece it holds, as the saved state lists them. */
    private static int[] order(PuzzleView view) {
        // The gs_ keys are the thread's own save keys, so renaming them there breaks this helper.
        Bundle state = view.getThread().saveState(new Bundle());
        int[] order = new int[SIZE * SIZE];
        for (int cell = 0; cell < order.length; cell++) {
            // Each cell stores its piece's home row and column; row * SIZE + column makes one
            // number, so a solved board reads 0 to 8.
            order[cell] = state.getInt("gs_PUZZLPIECE_ROW_" + cell) * SIZE
                    + state.getInt("gs_PUZZLPIECE_COLUMN_" + cell);
        }
        return order;
    }

    /** One frame of the draw loop, onto a bitmap (the surface's canvas is null under Robolectric). */
    private static Bitmap draw(PuzzleView view) throws Exception {
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // doDraw is private; reflection calls it with a canvas over a plain bitmap, bypassing the
        // surface lock.
        Method doDraw = PuzzleView.PuzzleThread.class.getDeclaredMethod("doDraw", Canvas.class);
        doDraw.setAccessible(true);
        doDraw.invoke(view.getThread(), new Canvas(frame));
        return frame;
    }

    /** Asserts that a piece-sized area of the frame at (x, y) shows the given piece of the scaled image. */
    private static void assertShowsPiece(Bitmap frame, int x, int y, Bitmap scaled, int piece) {
        // Piece size from the scaled image: 160x213 with kept proportions, 160x266 when stretched
        // to 800.
        int width = scaled.getWidth() / SIZE;
        int height = scaled.getHeight() / SIZE;
        int[] shown = new int[width * height];
        int[] expected = new int[width * height];
        frame.getPixels(shown, 0, width, x, y, width, height);
        // The source follows the same swapped axes: piece / SIZE selects the x strip, piece % SIZE
        // the y strip.
        scaled.getPixels(expected, 0, width, piece / SIZE * width, piece % SIZE * height, width, height);
        assertArrayEquals("piece " + piece, expected, shown);
    }

    private static void assertBoard(Bitmap frame, Bitmap scaled, int yOffset, int[] order) {
        int width = scaled.getWidth() / SIZE;
        int height = scaled.getHeight() / SIZE;
        for (int cell = 0; cell < order.length; cell++) {
            // Cell positions match cellX and cellY without the half-piece centring, shifted down
            // by yOffset.
            assertShowsPiece(frame, cell / SIZE * width, yOffset + cell % SIZE * height, scaled, order[cell]);
        }
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return pixels;
    }

    /**
     * Each cell holds the piece whose home it is.
     */
    private static final int[] SOLVED = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    @Test
    public void imageIsCutIntoPiecesKeepingItsProportionsOrStretchedPerThePreference() throws Exception {
        Bitmap frame = draw(sizedView(start().get()));
        // Kept proportions: 120x160 times 4 is 480x640, leaving 80-pixel bands above and below.
        assertBoard(frame, scaledImage(WIDTH, 640), Y_OFFSET, SOLVED);
        // The middle of the top band must be opaque black.
        assertEquals(0xFF000000, frame.getPixel(WIDTH / 2, Y_OFFSET / 2));

        // commit() writes before returning, so the next start reads false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("puzzle.preserve.ratio", false).commit();
        // Stretched to the full 480x800 surface, drawn from the top with no offset.
        assertBoard(draw(sizedView(start().get())), scaledImage(WIDTH, HEIGHT), 0, SOLVED);

        // 3 rows across x and 4 columns down y: 160x200 pieces, with a grid line at each column edge.
        PuzzleView uneven = sizedView(start(SIZE, SIZE + 1).get());
        Bitmap solved = draw(uneven);
        // Before play no grid is drawn, so the whole solved frame equals the stretched image.
        assertArrayEquals(pixels(scaledImage(WIDTH, HEIGHT)), pixels(solved));
        uneven.setState(PuzzleView.STATE_PLAYING);
        // y = 600 is the edge between the third and fourth columns, 3 * 200, so only the grid
        // drawn in PLAYING can change that pixel.
        assertNotEquals(solved.getPixel(10, 600), draw(uneven).getPixel(10, 600));
    }

    @Test
    public void firstTouchShufflesDragsSwapAndBackBeforeSolvingGivesNoResult() throws Exception {
        PuzzleActivity activity = start().get();
        PuzzleView view = sizedView(activity);

        // The shuffle happens on DOWN while the state is still READY; play starts only on release.
        touch(view, MotionEvent.ACTION_DOWN, cellX(0), cellY(0));
        assertEquals(PuzzleView.STATE_READY, view.getState());
        int[] shuffled = order(view);
        assertFalse(Arrays.equals(SOLVED, shuffled));
        touch(view, MotionEvent.ACTION_UP, cellX(0), cellY(0));
        assertEquals(PuzzleView.STATE_PLAYING, view.getState());

        drag(view, 0, cellX(1), cellY(1));
        // Dropping cell 0's piece on cell 1 swaps those two entries and leaves the rest as they
        // were.
        int[] swapped = shuffled.clone();
        swapped[0] = shuffled[1];
        swapped[1] = shuffled[0];
        assertArrayEquals(swapped, order(view));

        // Dropped above the grid, in the margin of the kept proportions: the piece goes back.
        drag(view, 0, WIDTH / 2, 10);
        assertArrayEquals(swapped, order(view));
        // y = 790 is past the grid's lower edge, 80 + 639 = 719.
        drag(view, 0, WIDTH / 2, HEIGHT - 10);
        assertArrayEquals(swapped, order(view));

        // Back before solving must finish with RESULT_CANCELED.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void bringingEveryPieceHomeSolvesThePuzzleAndBackReturnsOk() throws Exception {
        PuzzleActivity activity = start().get();
        PuzzleView view = sizedView(activity);
        shuffleAndPlay(view);

        assertEquals(PuzzleView.STATE_PLAYING, view.getState());
        // Selection sort by drags: for each home cell in order, find where its piece sits and drag
        // it there; earlier homes are already right, so a swap only moves unsolved pieces.
        for (int home = 0; home < SIZE * SIZE; home++) {
            int[] order = order(view);
            int at = 0;
            while (order[at] != home) {
                at++;
            }
            drag(view, at, cellX(home), cellY(home));
        }

        assertArrayEquals(SOLVED, order(view));
        assertEquals(PuzzleView.STATE_FINISHED, view.getState());
        // Solving must show the puzzle_solved toast.
        assertEquals(activity.getString(R.string.puzzle_solved), ShadowToast.getTextOfLatestToast());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void drawLoopDrawsTheGridWhilePlayingAndTheDraggedPieceUnderTheFinger() throws Exception {
        PuzzleView view = sizedView(start().get());
        shuffleAndPlay(view);
        int[] order = order(view);

        Bitmap playing = draw(view);
        // First column edge: 80 + 213 = 293.
        int lineY = Y_OFFSET + PIECE_HEIGHT;
        view.setState(PuzzleView.STATE_FINISHED);
        // In FINISHED no grid is drawn, so the line pixel at x = 10 must differ from the playing
        // frame.
        assertNotEquals(draw(view).getPixel(10, lineY), playing.getPixel(10, lineY));
        view.setState(PuzzleView.STATE_PLAYING);

        touch(view, MotionEvent.ACTION_DOWN, cellX(0), cellY(0));
        touch(view, MotionEvent.ACTION_MOVE, 300, 500);
        Bitmap dragging = draw(view);
        // The lifted piece's home cell is drawn black while it is dragged.
        assertEquals(0xFF000000, dragging.getPixel(cellX(0), cellY(0)));
        // The dragged piece is centred on the finger: at (300, 500) its top-left is (220, 394).
        assertShowsPiece(dragging, 300 - PIECE_WIDTH / 2, 500 - PIECE_HEIGHT / 2, scaledImage(WIDTH, 640), order[0]);
    }

    @Test
    public void recreationKeepsStateAndPieceOrderAndCutsThePiecesAgain() throws Exception {
        ActivityController<PuzzleActivity> controller = start();
        PuzzleView view = sizedView(controller.get());
        shuffleAndPlay(view);
        // Swaps the first and last cells so the order reflects a drag as well as the shuffle.
        drag(view, 0, cellX(SIZE * SIZE - 1), cellY(SIZE * SIZE - 1));
        int[] order = order(view);

        // The new view is sized again, as the new activity's surface would report its size anew.
        PuzzleView recreated = sizedView(controller.recreate().get());

        assertEquals(PuzzleView.STATE_PLAYING, recreated.getState());
        assertArrayEquals(order, order(recreated));
        // READY drops the grid lines, so a frame matching the order shows the pieces were cut
        // again for the new view.
        recreated.setState(PuzzleView.STATE_READY);
        assertBoard(draw(recreated), scaledImage(WIDTH, 640), Y_OFFSET, order);
    }
}
