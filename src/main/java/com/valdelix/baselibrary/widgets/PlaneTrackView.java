/*
 * Records a finger-drawn path and replays it as a plane flying along it. onTouchEvent draws each
 * stroke segment into an alpha-only overlay bitmap and samples points about 10 px apart into
 * pointQueue. On release, playRunnable takes one point every 40 ms and hands it to the handler,
 * which turns it into ballOffset from the view centre and redraws the plane there. Every second
 * point sets direction to a 44 px vector along the path, which getXV and getYV map into the maxX
 * and maxY ranges. Once the queue is empty, a reset message restores the plane after a delay
 * chosen by level, and onDraw wipes the overlay.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PlaneTrackView extends View {

    /**
     * View centre in px, set in onSizeChanged; the plane's offset and the heading are both
     * measured from it.
     */
    private int[] center = new int[2];
    /**
     * Heading vector in px, with x to the right and y upward; replay sets it from point pairs and
     * getXV/getYV read it.
     */
    private int[] direction = {0, 0};
    private int viewHeight;
    private int viewWidth;
    private int ballSize;
    /**
     * Half of ballSize, set in onSizeChanged; setXV/setYV scale to it and clampDirection caps the
     * heading's length at it.
     */
    private int maxRadius;
    /**
     * Plane position relative to center with y upward; onDraw subtracts the y part because screen
     * y grows downward.
     */
    private int[] ballOffset = {0, 0};

    private Context context;

    private class TrackPoint {
        float x;
        float y;
    }

    /**
     * First point of the pair that playRunnable uses to compute direction; endPoint holds the
     * second.
     */
    private TrackPoint startPoint = new TrackPoint();

    private TrackPoint endPoint = new TrackPoint();

    /**
     * Output range of getXV/getYV; the centre value is maxX / 2 in integer division, which is 127
     * for 255.
     */
    private int maxX = 255;
    private int maxY = 255;

    private boolean isTouchDown = false;

    /**
     * Alternates 0 and 1 in playRunnable to pair queued points; it is reset to 0 when the queue
     * runs dry.
     */
    private int step = 0;

    /**
     * Previous touch position, which starts the next overlay line and the next run of sampled
     * points.
     */
    private float lastX;

    private float lastY;

    /**
     * Path length in whole px since the last sampling; the compound assignment truncates each
     * added float.
     */
    private int distance = 0;

    /**
     * Picks the delay before the reset message: level 1 sends it at once, and levels 2 to 5 add
     * 500 ms per step; other values send no reset.
     */
    private int level = 1;

    final int STATE_NONE = 0;
    final int STATE_DRAWING = 1;
    final int STATE_PLAYING = 2;
    /**
     * The plane is drawn only in STATE_PLAYING, which handler message 1 sets and playRunnable
     * clears when the queue empties.
     */
    private int state = STATE_NONE;

    public PlaneTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Plane side in px; onSizeChanged scales the bitmap to a square of this size.
        ballSize = ViewUtils.dpToPx(context, 40);
        if (ballBitmap == null) {
            ballBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane_track);
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public float getXV() {
        // Maps direction back to the maxX range: with maxX 255, a direction[0] of -20 gives -20 +
        // 127 = 107.
        return direction[0] + maxX / 2;
    }

    public void setXV(int xv) {
        // Inverse of getXV in integer math: with maxX 255 and maxRadius 60, xv 255 gives 128 * 60
        // / 127 = 60 and xv 0 gives -60. Before onSizeChanged, maxRadius is 0, so every value
        // yields 0.
        direction[0] = (xv - maxX / 2) * maxRadius / (maxX / 2);
    }

    public float getYV() {
        return direction[1] + maxY / 2;
    }

    public void setYV(int yv) {
        direction[1] = (yv - maxY / 2) * maxRadius / (maxY / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewHeight = h;
        viewWidth = w;
        maxRadius = ballSize / 2;
        if (ballBitmap != null) {
            // Replaces the plane bitmap with a ballSize square copy; later size changes rescale
            // that copy to the same size.
            ballBitmap = scaleBitmap(ballBitmap, ballSize, ballSize);
        }
        center[0] = viewWidth / 2;
        center[1] = viewHeight / 2;
    }

    private Canvas trackCanvas = null;
    private Bitmap trackBitmap = null;
    private Paint trackPaint = null;

    @Override
    protected void onDraw(Canvas canvas) {
        // Top-left corner that centres the plane on center plus ballOffset: center (200,300),
        // offset (50,40) and ballSize 40 give (230,240), so the plane is centred on (250,260).
        int ballX = (center[0] - ballSize / 2 + ballOffset[0]);
        int ballY = (center[1] - ballSize / 2 - ballOffset[1]);
        if (trackBitmap != null && trackPaint != null) {
            // The overlay is ALPHA_8, so the canvas paints it in trackPaint's colour, blue.
            canvas.drawBitmap(trackBitmap, 0, 0, trackPaint);
        }
        if (state == STATE_PLAYING) {
            canvas.drawBitmap(ballBitmap, ballX, ballY, null);
        }
        // With nothing left to replay, the stroke is erased; the clearing comes after this frame's
        // overlay draw, so it shows from the next frame.
        if (pointQueue.isEmpty() && trackCanvas != null) {
            trackCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        super.onDraw(canvas);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int currentX = (int) event.getX();
        int currentY = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new stroke discards any points of the previous one that have not yet been
            // replayed.
            if (!pointQueue.isEmpty()) {
                pointQueue.clear();
            }
            state = STATE_DRAWING;
            this.lastX = event.getX();
            this.lastY = event.getY();
            // The overlay is made once, on the first touch, at the size from onSizeChanged, and
            // later touches reuse it.
            if (trackBitmap == null) {
                trackBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ALPHA_8);
                trackCanvas = new Canvas(trackBitmap);
                trackPaint = new Paint();
                trackPaint.setColor(Color.BLUE);
                trackPaint.setStrokeWidth(10f);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Replay runs on the handler's thread, one point per run; an earlier replay's chain
            // stops first, so only one drains the queue.
            handler.removeCallbacks(playRunnable);
            handler.post(playRunnable);
            isTouchDown = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float stopX = event.getX();
            float stopY = event.getY();
            if (trackCanvas != null) {
                trackCanvas.drawLine(lastX, lastY, stopX, stopY, trackPaint);
            }

            // Length of this move segment in px.
            float distanceInterval = (float) Math.sqrt(Math.pow(stopX - lastX, 2) + Math.pow(stopY - lastY, 2));
            //统计距离
            distance += distanceInterval;
            // Moves of 4, 4 and 4 px leave distance at 4, 8, then 12, so the third move samples n
            // = 1 point; a single 25 px move from zero samples n = 2.
            if (distance >= 10) {

                int n = distance / 10;
                // Unit direction of this segment; distanceInterval is above 0 here because
                // distance was below 10 before this move added to it.
                float sin = (stopY - lastY) / distanceInterval, cos = (stopX - lastX) / distanceInterval;
                //每隔10个像素取一个点
                for (int i = 0; i < n; i++) {
                    TrackPoint point = new TrackPoint();
                    // Points start at the segment start and step 10 px along it, so a move from
                    // (0,0) to (25,0) with n = 2 yields (0,0) and (10,0); the cast truncates only
                    // lastX.
                    point.x = (int) lastX + (cos * 10 * i);
                    point.y = (int) lastY + (sin * 10 * i);
                    try {
                        // Once the queue holds 5000 points, further ones are skipped, so put never
                        // blocks here.
                        if (pointQueue.remainingCapacity() != 0) {
                            pointQueue.put(point);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Any remainder past the last whole 10 px is discarded rather than carried into
                // the next move.
                distance = 0;
            }
            //更新点
            lastX = stopX;
            lastY = stopY;

            if (isTouchDown) {
                // Points the heading from the centre to the finger, with y flipped so that up is
                // positive.
                direction[0] = currentX - center[0];
                direction[1] = center[1] - currentY;
            }
        }
        // Redraws after every event so the overlay shows each new segment.
        invalidate();
        return true;
    }

    /**
     * Scales direction down to length maxRadius when it is longer: (30,40) with maxRadius 20 has
     * length 50 and becomes (12,16). Shorter vectors are kept.
     */
    public void clampDirection() {
        if (Math.pow(direction[0], 2) + Math.pow(direction[1], 2) > Math.pow(maxRadius, 2)) {
            float abs = (float) Math.sqrt(Math.pow(direction[0], 2) + Math.pow(direction[1], 2));
            direction[0] = (int) ((direction[0] / abs) * maxRadius);
            direction[1] = (int) ((direction[1] / abs) * maxRadius);
        }
        invalidate();
    }

    public int getMaxY() {
        return maxY;
    }

    public void setMaxY(int max) {
        maxY = max;
    }

    public int getMaxX() {
        return maxX;
    }

    public void setMaxX(int max) {
        maxX = max;
    }

    /**
     * Built with no Looper argument, so messages run on the thread that created the view; message
     * 1 carries a TrackPoint to fly to, and message 3 resets the plane and heading.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The offset is taken from center with y flipped: center (200,300) and point
                    // (250,260) give (50,40), which onDraw turns back into that screen point.
                    TrackPoint point = (TrackPoint) msg.obj;
                    //setOffset
                    ballOffset[0] = (int) (point.x - center[0]);
                    ballOffset[1] = (int) (center[1] - point.y);
                    state = STATE_PLAYING;
                    invalidate();
                    break;
                case 3:
                    // playRunnable has already set state to STATE_NONE, so the plane stays hidden;
                    // this re-centres the offsets and clears the heading.
                    ballOffset[0] = 0;
                    ballOffset[1] = 0;
                    direction[0] = 0;
                    direction[1] = 0;
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The capacity of 5000 caps how many sampled points a stroke can queue.
     */
    final BlockingQueue<TrackPoint> pointQueue = new LinkedBlockingQueue<>(5000);
    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // The queue is drained, so the replay ends here and the runnable does not repost
            // itself.
            if (pointQueue.isEmpty()) {
                state = STATE_NONE;
                step = 0;
                Message msg = new Message();
                msg.what = 3;
                switch (level) {
                    case 1:
                        handler.sendMessage(msg);
                        break;

                    case 2:
                        handler.sendMessageDelayed(msg, 500);
                        break;

                    case 3:
                        handler.sendMessageDelayed(msg, 1000);
                        break;

                    case 4:
                        handler.sendMessageDelayed(msg, 1500);
                        break;

                    case 5:
                        handler.sendMessageDelayed(msg, 2000);
                        break;
                }
            } else {
                TrackPoint point = pointQueue.poll();
                if (step == 0) {
                    startPoint = point;
                } else if (step == 1) {
                    endPoint = point;
                    // The second point of a pair sets direction to a 44 px vector along the pair,
                    // with y flipped upward: start (0,10) and end (0,0) give sin 1 and cos 0, so
                    // (0,44). If the two points coincide, the division yields NaN and the int
                    // casts give 0.
                    float distance = (float) Math.sqrt(Math.pow(endPoint.x - startPoint.x, 2) + Math.pow(endPoint.y - startPoint.y, 2));
                    float sin = (startPoint.y - endPoint.y) / distance, cos = (endPoint.x - startPoint.x) / distance;
                    direction[0] = (int) (44 * cos);
                    direction[1] = (int) (44 * sin);
                }

                step++;
                if (step > 1) {
                    step = 0;
                }
                Message msg = new Message();
                msg.obj = point;
                msg.what = 1;
                handler.sendMessage(msg);
                // Reschedules itself, so one point is replayed every 40 ms until the queue is
                // empty.
                handler.postDelayed(this, 40);
            }
        }
    };


    private Bitmap ballBitmap;
    /**
     * 画笔对象
     */
    private Paint paint;


    /**
     * 缩放Bitmap图片
     *
     * @param bitmap    原图
     * @param newWidth  新的宽度
     * @param newHeight 新的高度
     * @return Bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Each axis is scaled separately, so the aspect ratio is not kept: 80x40 to 40x40 uses 0.5
        // and 1.0. The last argument turns on filtering.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = (float) newWidth / (float) width;
        float scaleHeight = (float) newHeight / (float) height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                true);
    }
}
