/*
 * Pairs a piece's bitmap with the row and column it occupies in the solved grid.
 */
package lyde.sik.puzzle.reiq;

import android.graphics.Bitmap;

public class PuzzlePiece {
    public Bitmap mBitmap;

    public int mFinalRow;

    public int mFinalColumn;

    PuzzlePiece(Bitmap bitmap, int finalRow, int finalColumn) {
        mBitmap = bitmap;
        mFinalRow = finalRow;
        mFinalColumn = finalColumn;
    }
}
