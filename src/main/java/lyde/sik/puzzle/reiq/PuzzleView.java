package lyde.sik.puzzle.reiq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * View that draws and takes touch input for the sliding tile puzzle game.
 * 
 */
class PuzzleView extends SurfaceView implements SurfaceHolder.Callback {
	
	// Number of rows and columns of pieces.
	private int mRows = 0;

	private int mColumns = 0;

	// Reference to the PuzzleThread
	private PuzzleThread mThread;
	
	// Puzzle pieces
	private PuzzlePiece[][] mPieces;
	
	private boolean mPreserveAspectRatio; 
	
	// Asset path of puzzle image
	private String mImage;
	
	// Game mode constants
	public final static int STATE_READY = 0;
	public final static int STATE_PLAYING = 1;
	public final static int STATE_FINISHED = 2;
	private int mState;
	
	// Context of puzzle view
	private Context mContext;
	
	// Piece of puzzle currently being dragged.
	private PuzzlePiece mCurrentPiece = null;
	private int mSelectedRow;
	private int mSelectedColumn;
	
	/**
	 * Runs the thread for the puzzle game.
	 * This is the main game loop.
	 */
	class PuzzleThread extends Thread {
		
		private static final String PUZZLEVIEW_STATE = "gs_PUZZLEVIEW_STATE";
		private static final String PUZZLEPIECE_ROW = "gs_PUZZLPIECE_ROW_";
		private static final String PUZZLEPIECE_COLUMN = "gs_PUZZLPIECE_COLUMN_";
		
		// Current height and width of surface area we have.
		private int mCanvasHeight = 1;
		private int mCanvasWidth = 1;
		
		private int mPieceWidth;
		private int mPieceHeight;
		
		// Offsets for screen locations.
		private int mXOffset = 0;
		private int mYOffset = 0;
		
		// Continue running this thread?
		private boolean mRun = false;
		
		// Current X and Y location on canvas.
		private int mX;
		private int mY;
		
		// The handle to our surface holder
		private SurfaceHolder mSurfaceHolder;
		
		public PuzzleThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
		}
		
		public void setRunning(boolean run) {
			mRun = run;
		}
		
		public SurfaceHolder getSurfaceHolder() {
			return mSurfaceHolder;
		}
		
		/**
		 * Dump game state to the provided Bundle.  Typically called when
		 * the Activity is being suspended.
		 * 
		 * @return Bundle with this view's state
		 */
		public Bundle saveState(Bundle map) {
			// The surface holder is the shared lock for the draw loop, touch handling and
			// resizing, so the pieces never change partway through a frame.
			synchronized (mSurfaceHolder) {
				if (map != null) {
					int piece_index = 0;
					if (mCurrentPiece != null) {
						// Put the dragged piece back into the cell it was lifted from, because
						// that cell is null while dragging and the loop below reads every cell.
						mPieces[mSelectedRow][mSelectedColumn] = mCurrentPiece;
					}
					map.putInt(PUZZLEVIEW_STATE, mState);
					for (int row = 0; row < mRows; row++) {
						for (int column = 0; column < mColumns; column++) {
							// Keys are numbered row-major, index = row * mColumns + column; with 3
							// columns, the cell at row 1, column 2 is saved as index 5.
							map.putInt(PUZZLEPIECE_ROW+piece_index, mPieces[row][column].mFinalRow);
							map.putInt(PUZZLEPIECE_COLUMN+piece_index, mPieces[row][column].mFinalColumn);
							piece_index++;
						}
					}
				}
			}
			return map;
		}
		
		/**
		 * Restores game state from the indicated Bundle.  Typically called
		 * when the Activity is being restored after having been previously
		 * destroyed.
		 * 
		 * @param savedState Bundle containing the game state
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
				mState = savedState.getInt(PUZZLEVIEW_STATE);
				int piece_index = 0;
				for (int row = 0; row < mRows; row++) {
					for (int column = 0; column < mColumns; column++) {
						int piece_row = savedState.getInt(PUZZLEPIECE_ROW+piece_index);
						int piece_column = savedState.getInt(PUZZLEPIECE_COLUMN+piece_index);
						// Restored pieces have no bitmap until setSurfaceSize cuts them again.
						// setDimensions must already have run with the same rows and columns, or
						// the keys will not line up.
						mPieces[row][column] = new PuzzlePiece(null, piece_row, piece_column);
						piece_index++;
					}
				}
			}
		}
		
		@Override
		public void run() {
			while (mRun) {
				Canvas canvas = null;
				try {
					canvas = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {
						doDraw(canvas);
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
			    }
			}
		}
		
		/**
		 * Draws the pieces at their current positions on the canvas.  While
		 * playing, also draws grid lines so that the user knows where to
		 * place the piece being moved, and draws the dragged piece under
		 * the finger.
		 */
		private void doDraw(Canvas canvas) {
			synchronized (mSurfaceHolder) {
				// Draw black background
				canvas.drawColor(Color.BLACK);
				
				Bitmap pieceBitmap;
				
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				for (int i = 0; i < mRows; i++) {
					for (int j = 0; j < mColumns; j++) {
						if (mPieces[i][j] != null) {
							pieceBitmap = mPieces[i][j].mBitmap;
							if (pieceBitmap != null) {
								// The first array index sets the horizontal position, which
								// matches how touches map x to a row.
								canvas.drawBitmap(pieceBitmap, i*mPieceWidth + mXOffset, j*mPieceHeight + mYOffset, p);
							}
						}
					}
				}

				if (mState == STATE_PLAYING) {
					for (int i = 1; i < mColumns; i++) {
						canvas.drawLine(0, i*mPieceHeight + mYOffset, mCanvasWidth, i*mPieceHeight + mYOffset, p);
					}
					for (int i = 1; i < mRows; i++) {
						canvas.drawLine(i*mPieceWidth + mXOffset, 0, i*mPieceWidth + mXOffset, mCanvasHeight, p);
					}
				}
				
				if (mCurrentPiece != null) {
					pieceBitmap = mCurrentPiece.mBitmap;
					// Drawn after the grid lines and centred on the finger so it appears on top of
					// the board.
					canvas.drawBitmap(pieceBitmap, mX-mPieceWidth/2, mY-mPieceHeight/2, p);
				}
			}
		}
		
		/* Called when the surface dimensions change; rescales the image and cuts the pieces. */
		public void setSurfaceSize(int width, int height) {
			// Synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				mCanvasWidth = width;
				mCanvasHeight = height;

				Bitmap puzzle = null;
				try {
					 InputStream stream = mContext.getResources().getAssets().open(mImage);
					 puzzle = BitmapFactory.decodeStream(stream);
					 stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				int puzzle_height = puzzle.getHeight();
				int puzzle_width = puzzle.getWidth();
				if (mPreserveAspectRatio) {
					double widthScale = (double) mCanvasWidth / puzzle_width;
					double heightScale = (double) mCanvasHeight / puzzle_height;

					double scale = Math.min(widthScale, heightScale);

					puzzle_height = (int) (puzzle_height * scale);
					puzzle_width = (int) (puzzle_width * scale);
					puzzle = Bitmap.createScaledBitmap(puzzle, puzzle_width, puzzle_height, true);
				} else {
					puzzle = Bitmap.createScaledBitmap(puzzle, mCanvasWidth, mCanvasHeight, true);
					puzzle_height = mCanvasHeight;
					puzzle_width = mCanvasWidth;
				}
				// This centres the scaled image. For example, a 480x800 canvas and a 400x600 image
				// with aspect ratio kept gives a scale of min(1.2, 1.33) = 1.2, so the image is
				// 480x720 and mYOffset is 40.
				mXOffset = (mCanvasWidth - puzzle_width) / 2;
				mYOffset = (mCanvasHeight - puzzle_height)  / 2;
				
				// Integer division leaves a leftover strip at the right and bottom edges; 480 / 7
				// is 68 with 4 pixels unused.
				mPieceWidth = puzzle_width / mRows;
				mPieceHeight = puzzle_height / mColumns;
					
				// Create each puzzle piece bitmap.
				for (int i = 0; i < mRows; i++) {
					for (int j = 0; j < mColumns; j++) {
						PuzzlePiece piece = mPieces[i][j];
						if (piece == null)
							piece = mCurrentPiece;
						// Each piece is cut from its solved position, not its current cell, so its
						// image travels with it when the cells are shuffled.
						piece.mBitmap = Bitmap.createBitmap(puzzle, puzzle_width / mRows * piece.mFinalRow, puzzle_height / mColumns * piece.mFinalColumn, puzzle_width / mRows, puzzle_height / mColumns); 
					}
				}	
			}
		}
			
		/**
		 * Handles motion events so that the user can move pieces around
		 * the screen.
		 * 
		 * @param event Motion event from the touch device.
		 */
		public boolean doTouchEvent(MotionEvent event) {
			switch (mState) {
				case STATE_READY:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Shuffle pieces, but make shuffling proportional to the number of rows and columns.
						synchronized (mSurfaceHolder) {
							// Ten swaps per piece, e.g. 160 for a 4x4 grid. Either end of a swap
							// may be the same cell.
							int random_steps = mRows * mColumns * 10;
							for (int i = 0; i < random_steps; i++) {
								int src_row = (int)(Math.random() * mRows);
								int src_col = (int)(Math.random() * mColumns);
								PuzzlePiece temp = mPieces[src_row][src_col];
								int dst_row = (int)(Math.random() * mRows);
								int dst_col = (int)(Math.random() * mColumns);
								mPieces[src_row][src_col] = mPieces[dst_row][dst_col];
								mPieces[dst_row][dst_col] = temp;
							}
						}
					}
					// The game switches to playing only when the shuffling touch is released, so
					// that same touch's down event is not taken as a pick-up.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						mState = STATE_PLAYING;					
					}
				break;
				
				case STATE_PLAYING:
					mX = (int)event.getX();
					mY = (int)event.getY();
					
					// Synchronized to make sure these all change atomically
					synchronized (mSurfaceHolder) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// User touched down inside puzzle so select the piece.
							if ( (mX >= mXOffset) && (mY >= mYOffset) &&
								(mX < mCanvasWidth  - mXOffset) && (mY < mCanvasHeight - mYOffset)) {
								mSelectedRow = (mX - mXOffset) / mPieceWidth;
								mSelectedColumn = (mY - mYOffset) / mPieceHeight;	
										
								// A touch in the leftover edge strip divides to an index one past
								// the grid, so indices are clamped back into range.
								if (mSelectedRow < 0)
									mSelectedRow = 0;
								if (mSelectedRow >= mRows)
									mSelectedRow = mRows - 1;
								if (mSelectedColumn < 0)
									mSelectedRow = 0;
								if (mSelectedColumn >= mColumns)
									mSelectedColumn = mColumns - 1;
										
								mCurrentPiece = mPieces[mSelectedRow][mSelectedColumn];
								// The lifted cell stays null until the piece is dropped, so doDraw
								// draws that piece only under the finger.
								mPieces[mSelectedRow][mSelectedColumn] = null;
							}
						}			
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (mCurrentPiece != null) {
								int row = (mX - mXOffset) / mPieceWidth;
								int column = (mY - mYOffset) / mPieceHeight;
										
								if ( (mX >= mXOffset) && (mY >= mYOffset) && (row < mRows) && (column < mColumns)) {
									// Swap the piece under the finger into the vacated origin
									// cell. Dropping onto the origin itself just puts the piece
									// back.
									mPieces[mSelectedRow][mSelectedColumn] = mPieces[row][column];
									mPieces[row][column] = mCurrentPiece;
									mCurrentPiece = null;
										
									// Check whether every piece is in its correct space
									boolean finished = true;
									// The solved check runs only after a drop inside the grid.
									for (int i = 0; i < mRows; i++) {
										for (int j = 0; j < mColumns; j++) {
											if ( (mPieces[i][j].mFinalRow != i) ||
												  (mPieces[i][j].mFinalColumn != j)) {
												finished = false;
											}
										}
									}
										
									// Check if puzzle finished.
									if (finished) {
										Toast.makeText(mContext, R.string.puzzle_solved, Toast.LENGTH_LONG).show();
										mState = STATE_FINISHED;
									}

									// Piece dropped outside the grid so put it back where it came from.
								} else {
									mPieces[mSelectedRow][mSelectedColumn] = mCurrentPiece;
									mCurrentPiece = null;									
								}
							}
						}
					}
				break;
				
				case STATE_FINISHED:
				default:
			}	
			return true;
		}
	}
	
	/** The state of the game. One of STATE_READY, STATE_PLAYING or STATE_FINISHED */
	public int getState() {
		return mState;
	}

	/**
	 * Sets the game mode.
	 * 
	 * @param state one of the STATE_* constants
	 */
	public void setState(int state) {
		this.mState = state;
	}
	
	public PuzzleThread getThread() {
		return mThread;
	}
	
	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		// create thread
		mThread = new PuzzleThread(getHolder());
		
		// Register SurfaceHolder.Callback
		getHolder().addCallback(this);
		
		// make the view focusable so it can handle events
		setFocusable(true);
	}
	
	/**
	 * Passes touch events to the thread so it can handle them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mThread.doTouchEvent(event);
	}
	
	/* Callback invoked when the surface is created or recreated. */
	public void surfaceCreated(SurfaceHolder holder) {
	    // start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		if (mThread.getState() == Thread.State.TERMINATED) {
			mThread = new PuzzleThread(getHolder());
			mThread.setRunning(true);
			mThread.start();
		} else {
			mThread.setRunning(true);
			mThread.start();
		}
	}
	
	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mThread.setSurfaceSize(width, height);     
	}

	/* Callback invoked when the Surface has been destroyed and must no longer
	 * be touched.  WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		mThread.setRunning(false);
		// Interruptions are ignored and join is retried, so this never returns while the thread
		// can still draw.
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void setImage(String image) {
		mImage = image;
	}
	
	public void setPreserveAspectRatio(boolean preserve) {
		mPreserveAspectRatio = preserve;
	}
	
	public void setDimensions(int rows, int columns) {
		mRows = rows;
		mColumns = columns;

		// Every cell starts holding the piece that belongs there, i.e. the solved layout. This
		// must run before setSurfaceSize or restoreState.
		mPieces = new PuzzlePiece[mRows][mColumns];
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				mPieces[i][j] = new PuzzlePiece(null, i, j);
			}
		}
	}
}
