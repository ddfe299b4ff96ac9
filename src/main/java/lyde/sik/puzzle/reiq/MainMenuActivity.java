/*
 * Shows the images bundled in the assets "puzzles" folder as a strip of thumbnails under a large
 * preview, and starts a puzzle from the image the user picks. Tapping a thumbnail stores its index
 * in selectedImage and swaps the preview. Tapping the preview opens a difficulty dialog, and the
 * choice becomes the grid size sent to PuzzleActivity along with the image's asset path. The
 * file-name array loaded in onCreate is shared by the adapter, the click handlers and the dialog,
 * so its order defines every position. The selection survives recreation through the saved
 * instance state, and the options menu opens settings and outside pages.
 */
package lyde.sik.puzzle.reiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.admob.android.ads.AdManager;

import java.io.IOException;
import java.io.InputStream;

public class MainMenuActivity extends Activity implements ViewSwitcher.ViewFactory {
    private static final String ARTIST_HOMEPAGE = "http://artist-homepage.example";
    /**
     * Every asset path is built as this folder, a slash, then a file name taken from imageFiles.
     */
    private static final String PUZZLES_DIRECTORY = "puzzles";

    /**
     * Id passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_DIFFICULTY = 1;

    private static final String SELECTED_IMAGE = "SELECTED_IMAGE";

    /**
     * File names in the order the asset listing returns them; gallery positions and selectedImage
     * both index into this array.
     */
    private String[] imageFiles;

    private Gallery gallery;
    private ImageSwitcher imageSwitcher;

    /**
     * Index of the image in the preview, or -1 for none; onCreate replaces -1 with 0 on a fresh
     * start, or with the saved value on restore.
     */
    private int selectedImage = -1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdManager.setTestDevices(new String[]{"emulator"});

        setContentView(R.layout.mainmenu);

        try {
            // Loaded before the gallery adapter is attached, because getCount reads this array's
            // length.
            imageFiles = getResources().getAssets().list(PUZZLES_DIRECTORY);
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        // setFactory builds the switcher's child views through makeView, so it must run before any
        // image is set below.
        imageSwitcher.setFactory(this);

        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));

        imageSwitcher.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With no image chosen there is nothing to play, so the tap is ignored.
                if (selectedImage != -1) {
                    showDialog(DIALOG_DIFFICULTY);
                }
            }

        });

        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this));

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View v, int position, long id) {
                try {
                    // Tapping the image already shown skips the reload and the slide animation.
                    if (position != selectedImage) {
                        selectedImage = position;
                        InputStream stream = getResources().getAssets()
                                .open(PUZZLES_DIRECTORY + "/" + imageFiles[selectedImage]);
                        // Decodes the full-size asset for the preview; the stream is closed right
                        // after decoding because the bitmap no longer depends on it.
                        Drawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(stream));
                        stream.close();
                        imageSwitcher.setImageDrawable(drawable);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });

        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState, then scrolls the gallery back to
            // it and reloads the preview without waiting for a click.
            selectedImage = savedInstanceState.getInt(SELECTED_IMAGE);

            if (selectedImage != -1) {
                gallery.setSelection(selectedImage);
                try {
                    InputStream stream = getResources().getAssets().open(
                            PUZZLES_DIRECTORY + "/" + imageFiles[selectedImage]);
                    Drawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(stream));
                    stream.close();
                    imageSwitcher.setImageDrawable(drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A fresh start previews the first listed image, so the difficulty dialog can be
            // reached without touching the gallery.
            selectedImage = 0;

            gallery.setSelection(selectedImage);
            try {
                InputStream stream = getResources().getAssets()
                        .open(PUZZLES_DIRECTORY + "/" + imageFiles[selectedImage]);
                Drawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(stream));
                stream.close();
                imageSwitcher.setImageDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the platform for an id passed to showDialog; an unknown id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_DIFFICULTY:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_difficulty);
            // No item is preselected (-1), and picking one fires DifficultySelectedListener at
            // once, because there is no confirm button.
            builder.setSingleChoiceItems(R.array.difficulty, -1, new DifficultySelectedListener());
            dialog = builder.create();
            break;
        }

        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets a recreated activity show the same image; onCreate reads this value back.
        outState.putInt(SELECTED_IMAGE, selectedImage);
    }

    /**
     * Builds each view the ImageSwitcher alternates between: a black background, with the image
     * scaled to fit whole inside a frame-filling view.
     */
    public View makeView() {
        ImageView view = new ImageView(MainMenuActivity.this);
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Feeds the gallery one thumbnail per entry of imageFiles, and uses the position as both the
     * item and its id.
     */
    private class ImageAdapter extends BaseAdapter {
        private int itemBackground;
        private Context context;

        public ImageAdapter(Context c) {
            context = c;

            // Reads the theme's gallery item background once, so every thumbnail gets the same
            // frame; the attribute array is recycled right after.
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
            itemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
            a.recycle();
        }

        public int getCount() {
            return imageFiles.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Creates a new view and decodes the asset on every call instead of reusing convertView,
         * so scrolling reloads images.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = new ImageView(context);

            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Each thumbnail sits in a fixed 128 by 160 cell, and CENTER_INSIDE shrinks larger
            // images to fit without cropping.
            view.setLayoutParams(new Gallery.LayoutParams(128, 160));
            view.setBackgroundResource(itemBackground);

            try {
                InputStream stream = context.getResources().getAssets()
                        .open(PUZZLES_DIRECTORY + "/" + imageFiles[position]);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // If the image fails to decode, the cell shows only its background.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    private final class DifficultySelectedListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int item) {
            // Maps the chosen item to pieces per side: item 0 gives 3, a 3 by 3 grid of 9 pieces,
            // and item 3 gives 6, a 6 by 6 grid of 36; any other index keeps 3.
            int difficulty = 3;
            switch (item) {
            case 0:
                difficulty = 3;
                break;
            case 1:
                difficulty = 4;
                break;
            case 2:
                difficulty = 5;
                break;
            case 3:
                difficulty = 6;
                break;
            }

            Intent intent = new Intent().setClass(MainMenuActivity.this, PuzzleActivity.class);
            // Sends the asset path rather than a bitmap, so the puzzle screen loads the image
            // itself; rows and columns get the same value, which makes the grid square.
            intent.putExtra(PuzzleActivity.INTENT_IMAGE, PUZZLES_DIRECTORY + "/" + imageFiles[selectedImage]);
            intent.putExtra(PuzzleActivity.INTENT_ROWS, difficulty);
            intent.putExtra(PuzzleActivity.INTENT_COLUMNS, difficulty);
            startActivity(intent);

            // Closes the dialog so it is no longer showing when the user returns from the puzzle.
            dialog.cancel();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other item falls through to the superclass.
        switch (item.getItemId()) {
        case R.id.preferences:
            Intent settingsIntent = new Intent().setClass(this, PuzzlePreferenceActivity.class);
            startActivity(settingsIntent);

            return true;
        case R.id.more_games:
            Intent marketIntent = new Intent();
            marketIntent.setAction(Intent.ACTION_VIEW);
            // Opens a store search for the publisher's other apps through a view intent on a
            // market URI.
            marketIntent.setData(Uri.parse("market://search?q=pub:\"Example Publisher\""));
            startActivity(marketIntent);

            return true;
        case R.id.homepage:
            Intent homepageIntent = new Intent();
            homepageIntent.setAction(Intent.ACTION_VIEW);
            homepageIntent.setData(Uri.parse(ARTIST_HOMEPAGE));
            startActivity(homepageIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
