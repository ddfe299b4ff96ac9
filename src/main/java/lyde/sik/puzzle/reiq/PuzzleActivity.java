/*
 * Runs the puzzle screen. It reads the grid size and the image's asset path from the launching
 * intent's extras, then configures the PuzzleView with these values and the aspect-ratio
 * preference, which defaults to true, and marks the view ready. On save and restore, game state is
 * passed to and from the view's thread. The back key closes the screen.
 */
package lyde.sik.puzzle.reiq;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

public class PuzzleActivity extends Activity {
    public static final String INTENT_IMAGE = "com.example.puzzle.image";
    public static final String INTENT_ROWS = "com.example.puzzle.rows";
    public static final String INTENT_COLUMNS = "com.example.puzzle.columns";

    private PuzzleView mPuzzleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.puzzle);

        mPuzzleView = (PuzzleView) findViewById(R.id.puzzle);

        Intent intent = getIntent();
        // Rows and columns are read separately, though the main menu always sends the same value
        // for both.
        mPuzzleView.setDimensions(intent.getExtras().getInt(INTENT_ROWS), intent.getExtras().getInt(INTENT_COLUMNS));
        mPuzzleView.setImage(intent.getExtras().getString(INTENT_IMAGE));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPuzzleView.setPreserveAspectRatio(prefs.getBoolean("puzzle.preserve.ratio", true));

        mPuzzleView.setState(PuzzleView.STATE_READY);

        if (savedInstanceState != null) {
            // Runs only on recreation, after the view has been set up from the intent and the
            // preference.
            mPuzzleView.getThread().restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mPuzzleView.getThread().saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only STATE_FINISHED sets RESULT_OK; otherwise the result is left unchanged.
            if (mPuzzleView.getState() == PuzzleView.STATE_FINISHED) {
                // set the result for a caller expecting one
                Intent data = new Intent();
                setResult(RESULT_OK, data);
            }

            finish();

            return true;
        }

        // Returning false for every other key leaves the event to default handling.
        return false;
    }
}
