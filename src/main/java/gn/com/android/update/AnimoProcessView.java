/*
 * Draws a download progress bar: a stretched background, a foreground clipped to the downloaded
 * fraction, and a pulse bitmap that slides left to right across it. onDraw drives the animation
 * itself. While the download is running and unfinished it queues a PULSE_GOING message 10 ms
 * later. The handler moves the pulse 2 px and posts this view as a Runnable, and run()
 * invalidates, which calls onDraw again. Callers should set the total size with setNewFileSize
 * before reporting progress with setDownLoadSize, because the fraction divides by that total.
 */
package gn.com.android.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AnimoProcessView extends View implements Runnable {
	private String TAG="AnimoProcessView";
	private final int mPulseStep = 2;
	public AnimoProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case PULSE_GOING:
					// The pulse wraps back to its start once it passes the right edge. For
					// example, with a 40 px bitmap the start is -33; in a 300 px view, position
					// 265 gives 267 >= 267, so the next position is -33 again.
					mPulseLocation = (mPulseLocation + mPulseStep) >=getWidth()+mPulseInitialPos?mPulseInitialPos: mPulseLocation + mPulseStep;
					// Removing before posting keeps at most one pending redraw of this view in the
					// queue.
					mHandler.removeCallbacks(AnimoProcessView.this);
					mHandler.post(AnimoProcessView.this);
					break;
				case PULSE_PAUSE:
					mPulseLocation =  mPulseInitialPos;
					mHandler.removeCallbacks(AnimoProcessView.this);
					mHandler.post(AnimoProcessView.this);
					break;
				}

			}

		};
		initial(context);
	}

	private void initial(Context context) {
		mContext = context;
		mBgDrawable = context.getResources().getDrawable(R.drawable.zzzzz_gn_progress_bg_light);
		mProgressDrawable = context.getResources().getDrawable(R.drawable.zzzzz_gn_progress_primary_light);
		mPulseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pulse);
		// The pulse starts almost fully off the left edge with 7 px visible; a 40 px bitmap spans
		// x -33 to 7.
		mPulseInitialPos = -mPulseBitmap.getWidth()+7;
		Log.d(TAG, "mPulseInitialPos="+mPulseBitmap.getWidth()+"mPulseBitmap="+mPulseBitmap.getHeight());
		Log.d(TAG, "mPulseInitialPos="+mPulseInitialPos);
		mPulseHeight = mPulseBitmap.getHeight();
		mPaint.setAntiAlias(true);
		// This is only a starting value; onDraw recomputes mProgress from mPercent before drawing.
		mProgress = 0.7f;
		mPulseLocation = mPulseInitialPos;
	}
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	mBgDrawable.setCallback(null);
    	mProgressDrawable.setCallback(null);

		mPulseBitmap.recycle();
		mPulseBitmap = null;
    }
	public void setDownLoadSize(int size) {
		Log.d(TAG, "downsize = " + size);
		mDownLoadSize = size;
		// The float casts avoid integer division; 350 of 1000 gives 0.35.
		mPercent = (float) mDownLoadSize / (float) mTotalFileSize;
		mHandler.removeCallbacks(this);
		mHandler.post(this);
	}

	public void setNewFileSize(int size) {
		Log.d(TAG, "newFileSize = " + size);
		mTotalFileSize = size;
	}

	public void setIsPause(boolean isPause) {
		mPause = isPause;
	}

	protected void onDraw(Canvas canvas) {
		// For example, 0.35 of a 300 px view gives 106 px of filled bar; a zero fraction still
		// gives 1 px.
		mProgress = mPercent * getWidth() + 1;
		Rect rect = new Rect();
		// The drawable's previous bounds are saved and restored so that drawing at the view's size
		// leaves them unchanged.
		Rect oldrect  = mBgDrawable.getBounds();	
		mBgDrawable.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
		mBgDrawable.draw(canvas);
		mBgDrawable.setBounds(oldrect);
		oldrect  = mProgressDrawable.getBounds();
		if(mDownLoadSize == mTotalFileSize){ // download finished: fill the whole bar
			rect = new Rect(0, 0, getRight() - getLeft(), getBottom() - getTop());
		}else{
		    // The cast truncates the fractional pixel.
		    rect = new Rect(0, 0, (int) mProgress, getBottom() - getTop());
		}
		mProgressDrawable.setBounds(rect);
		mProgressDrawable.draw(canvas);
		mProgressDrawable.setBounds(oldrect);
		
		canvas.save();
		// The pulse is centred vertically by integer division; a 20 px view and a 10 px pulse give
		// an offset of 5.
		canvas.translate(mPulseLocation,(getHeight()-mPulseHeight)/2);
		canvas.drawBitmap(mPulseBitmap, 0, 0, null);
		canvas.restore();
		
		boolean isSdcardMounted = false;
		String sdcardstate = Environment.getExternalStorageState(); 
		if ((mPause == false ) && (mDownLoadSize != mTotalFileSize) ){
			// If neither the external storage nor the EMMC check reports mounted, no message is
			// queued. The animation then stops until setDownLoadSize posts another redraw.
			if (!sdcardstate.equals("mounted")) {
				isSdcardMounted = CommonHelper.checkEmmcMount(mContext);
				if(!isSdcardMounted){
					return ;
				}
			} 
				mHandler.sendEmptyMessageDelayed(PULSE_GOING, 10);
		} else {

			Log.d(TAG, "pause=" + mPause);
			// When paused or finished, the handler parks the pulse at its start and posts another
			// redraw. Each redraw sends this message again, so the view keeps redrawing with the
			// pulse parked.
			mHandler.sendEmptyMessage(PULSE_PAUSE);
		}
	}

	private static final int PULSE_PAUSE = 0;
	private static final int PULSE_GOING = 1;
	private Context mContext;
	private Paint mPaint = new Paint();
	private Drawable mBgDrawable;

	private Drawable mProgressDrawable;
	private Bitmap mPulseBitmap;

	private CommonHelper mHelper;

	private boolean mPause = false;
	private Handler mHandler;
	private float mProgress;

	private int mTotalFileSize, mDownLoadSize;

	private float mPulseLocation;
	private int mPulseInitialPos;
	private float mPercent;
	private int mPulseHeight;

	/**
	 * The view serves as the redraw Runnable so that removeCallbacks(this) can drop duplicate
	 * pending redraws.
	 */
	public void run() {
		postInvalidate();
	}
}
