/*
 * Lets the user draw and edit a polygon of up to 8 vertices over the view, kept in pixels in
 * polygonPointList with a matching hit box per vertex in polygonRectList. Taps add vertices
 * through the gesture detector, drags move the vertex whose box was hit, and setDefaultPolygon
 * loads preset shapes; each change calls resetPath, which rebuilds the closed Path and sets
 * hasIntersection when edges cross, then invalidate. onDraw reloads the vertices from
 * HumanDetectSetFragment.polygonArr, in 0..10000 region units, whenever the view size changes, and
 * savePoints writes them back in the same units.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.velleno.vstream.R;
import com.velleno.vstream.fragment.device.HumanDetectSetFragment;

import java.util.ArrayList;
import java.util.List;

public class LuPolygonAreaCoverView extends View implements View.OnTouchListener {

    private static final String TAG = "PolygonArea";

    /**
     * Canvas of the draw in progress; set by initData so doDraw can use it, and meaningful only
     * during onDraw.
     */
    private Canvas mCanvas;

    private Paint mPaint;

    private Paint m_clearPaint;

    GestureDetectorCompat gesture;

    public int mViewHeight;    //视图高
    public int mViewWidth;    //视图宽

    Context m_context;

    /**
     * Set by resetPath when two non-adjacent edges cross; doDraw then paints red instead of blue
     * and savePoints refuses to save.
     */
    public boolean hasIntersection = false;

    /**
     * Size of the first vertex icon, used for every vertex's hit box and draw offset so each icon
     * is centred on its vertex.
     */
    float bitmapWidth = 0;
    float bitmapHeight = 0;

    /**
     * Last touch position during a drag; each move adds the delta from it to the dragged vertex.
     */
    PointF beginPoint = new PointF();

    /**
     * The two lists are kept in step by index: entry i of polygonRectList is the hit box of vertex
     * i, and vertex i is drawn with pointBitmap[i].
     */
    List<PointF> polygonPointList = new ArrayList<PointF>();
    List<RectF> polygonRectList = new ArrayList<RectF>();

    //顶点图标
    Bitmap[] pointBitmap = new Bitmap[8];

    /**
     * Vertex and hit box being dragged, set on ACTION_DOWN when a box is hit and cleared on up or
     * cancel; they are the list entries themselves, so moves edit the lists in place.
     */
    PointF currentPoint;
    RectF currentRect;

    public LuPolygonAreaCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // m_context is still unset here, so the detector is built without a context
        gesture = new GestureDetectorCompat(m_context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // At most 8 vertices, one per icon in pointBitmap.
                if(polygonPointList.size() >= 8){
                    Toast.makeText(m_context, R.string.polygon_area_too_many, Toast.LENGTH_SHORT).show();
                } else {
                    PointF newPoint = new PointF(e.getX(), e.getY());
                    polygonPointList.add(newPoint);
                    // The hit box is the icon rectangle centred on the tap, e.g. a 40x40 icon at
                    // (100,200) gives (80,180)-(120,220).
                    polygonRectList.add(new RectF(newPoint.x - bitmapWidth / 2, newPoint.y - bitmapHeight / 2, newPoint.x + bitmapWidth / 2, newPoint.y + bitmapHeight / 2));
                    resetPath();
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        m_context = context;
        context.getResources().getDisplayMetrics();

        m_clearPaint = new Paint();
        m_clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));

        pointBitmap[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_1);
        pointBitmap[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_2);
        pointBitmap[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_3);
        pointBitmap[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_4);
        pointBitmap[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_5);
        pointBitmap[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_6);
        pointBitmap[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_7);
        pointBitmap[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_solid_8);
        // The first icon's size is used for all vertices.
        this.bitmapWidth = pointBitmap[0].getWidth();
        this.bitmapHeight = pointBitmap[0].getHeight();

        // Touches go to onTouch, which feeds the gesture detector first.
        setOnTouchListener(this);
    }
    @Override
    protected void onDraw(Canvas canvas){
        // initData must run before doDraw: it sets mCanvas and, on the first draw, creates mPaint
        // and the path that resetPath and doDraw use.
        clearView(canvas);
        initData(canvas);
        doDraw();

        super.onDraw(canvas);
    }

    //清屏
    private void clearView(Canvas canvas){
        canvas.drawPaint(m_clearPaint);
    }

    //初始化画笔，尺寸变化时重新载入顶点
    private void initData(Canvas canvas) {
        mCanvas = canvas;

        if(mPaint == null) {
            mPaint = new Paint();
            path = new Path();
        }

        // Both sizes start at 0, so the first draw of a non-empty view also enters here; any
        // unsaved edits are replaced by polygonArr whenever the size changes.
        if(mViewHeight != this.getHeight() || mViewWidth != this.getWidth()) {
            mViewHeight = this.getHeight();
            mViewWidth = this.getWidth();
            polygonPointList.clear();
            polygonRectList.clear();
            // Conversion uses the size just stored, so the same region points scale to the new
            // view.
            for(int nIndex = 0; nIndex < HumanDetectSetFragment.polygonArr.size(); nIndex++) {
                PointF newPoint = convertPintFromRegion(HumanDetectSetFragment.polygonArr.get(nIndex));
                polygonPointList.add(newPoint);
                polygonRectList.add(new RectF(newPoint.x - bitmapWidth / 2, newPoint.y - bitmapHeight / 2, newPoint.x + bitmapWidth / 2, newPoint.y + bitmapHeight / 2));
            }
            resetPath();
        }
    }

    public void doDraw() {
        mPaint.setStrokeWidth(5f);

        if(polygonPointList.size() > 0) {
            // Fill first in a translucent colour (alpha 0x33), then the outline in the opaque
            // colour, red while edges cross and blue otherwise.
            mPaint.setColor(Color.parseColor(hasIntersection?"#33FF0000":"#332D85F7"));
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mCanvas.drawPath(path, mPaint);

            mPaint.setColor(Color.parseColor(hasIntersection?"#FF0000":"#2D85F7"));
            mPaint.setStyle(Paint.Style.STROKE);
            mCanvas.drawPath(path, mPaint);
        }

        for(int nIndex = 0; nIndex < polygonPointList.size(); nIndex++){
            PointF pt = polygonPointList.get(nIndex);
            // Vertex i uses icon i, which is why the vertex count is capped at the 8 icons.
            Bitmap point_bitmap = pointBitmap[nIndex];
            mCanvas.drawBitmap(point_bitmap, pt.x - bitmapWidth / 2, pt.y - bitmapHeight / 2, mPaint);
        }
    }

    Path path;
    /**
     * Rebuilds the closed path through the vertices in list order and recomputes hasIntersection.
     * With fewer than 4 vertices no two edges are non-adjacent, so nothing is flagged; once a
     * crossing is found the checks stop but the path is still completed.
     */
    void resetPath(){
        hasIntersection = false;
        path.reset();
        int nCount = polygonPointList.size();
        for(int nIndex = 0; nIndex < nCount; nIndex++){
            PointF pt = polygonPointList.get(nIndex);
            if(nIndex == 0)
                path.moveTo(pt.x, pt.y);
            else
                path.lineTo(pt.x, pt.y);

            if(nIndex == nCount - 1) {
                pt = polygonPointList.get(0);
                path.lineTo(pt.x, pt.y);
            }

            if(hasIntersection || nCount < 4) continue;

            // Edge nIndex runs to the next vertex, with the last vertex wrapping to vertex 0.
            int nEndPoint = (nIndex + 1) >= nCount ? nIndex + 1 - nCount : nIndex + 1;
            // Tests edge nIndex against later edges that share no vertex with it, breaking when
            // the candidate wraps round to touch it. For 4 vertices this checks edge 0-1 against
            // 2-3 and edge 1-2 against 3-0; for 5 it covers all five non-adjacent pairs.
            for(int nNext = nIndex; nNext + 2 < nCount; nNext++ ){
                int nNext1 = nNext + 2;
                int nNext2 = nNext + 3;
                if(nNext1 >= nCount){
                    nNext1 -= nCount;
                }
                if(nNext2 >= nCount){
                    nNext2 -= nCount;
                }
                if(nNext2 == nIndex || nNext2 == nEndPoint){
                    break;
                }
                if(hasIntersection) break;

                // Only a result of 1 counts; 0 (zero-length or parallel) and -1 (lines meet
                // outside the segments) do not.
                hasIntersection = getIntersection(polygonPointList.get(nIndex), polygonPointList.get(nEndPoint), polygonPointList.get(nNext1), polygonPointList.get(nNext2)) == 1;
            }
        }
    }

    /**
     * Returns false with a toast when there are fewer than 3 vertices or edges cross; otherwise
     * replaces polygonArr with the vertices in region units and returns true.
     */
    public boolean savePoints(){
        if(polygonPointList.size() < 3){
            Toast.makeText(m_context, R.string.polygon_area_no_enough, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(hasIntersection){
            Toast.makeText(m_context, R.string.polygon_is_overlap, Toast.LENGTH_SHORT).show();
            return false;
        }

        HumanDetectSetFragment.polygonArr.clear();
        for(int nIndex = 0; nIndex < polygonPointList.size(); nIndex++) {
            HumanDetectSetFragment.polygonArr.add(convertPintToRegion(polygonPointList.get(nIndex)));
        }
        return true;
    }

    public static final int LuPolygonAreaCoverView_defalt_0 = 0;
    public static final int LuPolygonAreaCoverView_defalt_3 = 3;
    public static final int LuPolygonAreaCoverView_defalt_4 = 4;
    public static final int LuPolygonAreaCoverView_defalt_5 = 5;
    public static final int LuPolygonAreaCoverView_defalt_6 = 6;
    public static final int LuPolygonAreaCoverView_defalt_7 = 7;
    public static final int LuPolygonAreaCoverView_defalt_8 = 8;
    /**
     * Replaces the polygon with a preset of 3 to 8 vertices, or clears it for 0 or any other
     * count, using the size stored by the last draw. top uses integer division, so a 1000x800 view
     * (or 805 high) gives top 100, top3 300 and top5 500, and the 4-vertex preset is the rectangle
     * (250,100)-(750,700).
     */
    public void setDefaultPolygon(int polygonCount){
        float top = mViewHeight / 8;
        float top3 = top * 3;
        float top5 = top * 5;
        int left = mViewWidth / 8;
        polygonPointList.clear();
        switch (polygonCount){
            case LuPolygonAreaCoverView_defalt_0:
                break;
            case LuPolygonAreaCoverView_defalt_3:
                polygonPointList.add(new PointF(mViewWidth/2, top));
                polygonPointList.add(new PointF(mViewWidth * 3/4, mViewHeight - top));
                polygonPointList.add(new PointF(mViewWidth * 1/4, mViewHeight - top));
                break;
            case LuPolygonAreaCoverView_defalt_4:
                polygonPointList.add(new PointF(mViewWidth * 1/4, top));
                polygonPointList.add(new PointF(mViewWidth * 3/4, top));
                polygonPointList.add(new PointF(mViewWidth * 3/4, mViewHeight - top));
                polygonPointList.add(new PointF(mViewWidth * 1/4, mViewHeight - top));
                break;
            case LuPolygonAreaCoverView_defalt_5:
                polygonPointList.add(new PointF(mViewWidth/2, top));
                polygonPointList.add(new PointF(mViewWidth * 3/4, top3));
                polygonPointList.add(new PointF(mViewWidth * 4/6, mViewHeight - top));
                polygonPointList.add(new PointF(mViewWidth * 2/6, mViewHeight - top));
                polygonPointList.add(new PointF(mViewWidth * 1/4, top3));
                break;
            case LuPolygonAreaCoverView_defalt_6:
                // Preset 6 is an L shape and preset 8 a T shape: concave outlines whose edges do
                // not cross.
                polygonPointList.add(new PointF(mViewWidth * 1/4, mViewHeight * 1/4));
                polygonPointList.add(new PointF(mViewWidth * 3/4, mViewHeight * 1/4));
                polygonPointList.add(new PointF(mViewWidth * 3/4, mViewHeight * 2/4));
                polygonPointList.add(new PointF(mViewWidth * 2/4, mViewHeight * 2/4));
                polygonPointList.add(new PointF(mViewWidth * 2/4, mViewHeight * 3/4));
                polygonPointList.add(new PointF(mViewWidth * 1/4, mViewHeight * 3/4));
                break;
            case LuPolygonAreaCoverView_defalt_7:
                polygonPointList.add(new PointF(mViewWidth/2, top));
                polygonPointList.add(new PointF(mViewWidth * 3/4, top3));
                polygonPointList.add(new PointF(mViewWidth * 3/4, top5));
                polygonPointList.add(new PointF(mViewWidth * 4/6, mViewHeight - top));
                polygonPointList.add(new PointF(mViewWidth * 2/6, mViewHeight - top));
                polygonPointList.add(new PointF(mViewWidth * 1/4, top5));
                polygonPointList.add(new PointF(mViewWidth * 1/4, top3));
                break;
            case LuPolygonAreaCoverView_defalt_8:
                polygonPointList.add(new PointF(mViewWidth * 1/5, mViewHeight * 1/4));
                polygonPointList.add(new PointF(mViewWidth * 4/5, mViewHeight * 1/4));
                polygonPointList.add(new PointF(mViewWidth * 4/5, mViewHeight * 2/4));
                polygonPointList.add(new PointF(mViewWidth * 3/5, mViewHeight * 2/4));
                polygonPointList.add(new PointF(mViewWidth * 3/5, mViewHeight * 3/4));
                polygonPointList.add(new PointF(mViewWidth * 2/5, mViewHeight * 3/4));
                polygonPointList.add(new PointF(mViewWidth * 2/5, mViewHeight * 2/4));
                polygonPointList.add(new PointF(mViewWidth * 1/5, mViewHeight * 2/4));
                break;
            default:
                break;
        }
        // Hit boxes are rebuilt from scratch so they match the new points by index.
        polygonRectList.clear();
        for(int nIndex = 0; nIndex < polygonPointList.size(); nIndex++) {
            PointF point = polygonPointList.get(nIndex);
            polygonRectList.add(new RectF(point.x - bitmapWidth / 2, point.y - bitmapHeight / 2, point.x + bitmapWidth / 2, point.y + bitmapHeight / 2));
        }
        resetPath();
        invalidate();
    }

    /**
     * Maps region units (0..10000 across the view) to pixels with integer arithmetic: x 5000 on a
     * 1080-pixel width gives 540.
     */
    public PointF convertPintFromRegion(Point pointToConvert){
        PointF pointF = new PointF();
        pointF.x = (pointToConvert.x * mViewWidth / 10000);
        pointF.y = (pointToConvert.y * mViewHeight / 10000);
        return pointF;
    }
    /**
     * Inverse mapping, truncated to int: 540.0 on a 1080-pixel width gives 5000, and 541.3 gives
     * 5012.
     */
    public Point convertPintToRegion(PointF pointToConvert){
        Point point = new Point();
        point.x = ((int)(pointToConvert.x * 10000/ mViewWidth));
        point.y = ((int)(pointToConvert.y * 10000/ mViewHeight));
        return point;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Single taps are handled by the detector, which adds a vertex, and return here before the
        // switch sees them.
        if(this.gesture.onTouchEvent(motionEvent))
            return true;

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                currentPoint = null;
                currentRect = null;
                // Picks the first vertex whose hit box, enlarged around it, contains the touch; if
                // none matches, the drag does nothing.
                for(int nIndex = 0; nIndex < polygonRectList.size(); nIndex++) {
                    RectF rect = polygonRectList.get(nIndex);
                    RectF rectBigger = new RectF(rect);
                    rectBigger.left -= rectBigger.width() / 2;
                    rectBigger.top -= rectBigger.height() / 2;
                    rectBigger.right += rectBigger.width() / 2;
                    rectBigger.bottom += rectBigger.height() / 2;
                    if(rectBigger.contains(motionEvent.getX(), motionEvent.getY())) {
                        currentPoint = polygonPointList.get(nIndex);
                        currentRect = rect;
                        break;
                    }
                }
            // ACTION_DOWN falls through to here with endPoint equal to beginPoint, so the selected
            // vertex does not move but is clamped and redrawn.
            case MotionEvent.ACTION_MOVE:
                if(currentPoint == null) {
                    break;
                }
                else {
                    PointF endPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                    currentPoint.x += endPoint.x - beginPoint.x;
                    currentPoint.y += endPoint.y - beginPoint.y;
                    // Clamping keeps the vertex inside the view so it stays reachable and maps to
                    // region units within 0..10000.
                    if(currentPoint.x < 0) {
                        currentPoint.x = 0;
                    }
                    else if(currentPoint.x > mViewWidth) {
                        currentPoint.x = mViewWidth;
                    }
                    if(currentPoint.y < 0) {
                        currentPoint.y = 0;
                    }
                    else if(currentPoint.y > mViewHeight) {
                        currentPoint.y = mViewHeight;
                    }
                    currentRect.left = currentPoint.x - bitmapWidth / 2;
                    currentRect.top = currentPoint.y - bitmapHeight / 2;
                    currentRect.right = currentPoint.x + bitmapWidth / 2;
                    currentRect.bottom = currentPoint.y + bitmapHeight / 2;
                    // The next move measures its delta from this event.
                    beginPoint = endPoint;
                    resetPath();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case  MotionEvent.ACTION_UP:
                // Releasing drops the selection and recomputes, so the final position is checked
                // for crossings.
                currentPoint = null;
                currentRect = null;
                resetPath();
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Tests whether segments pt1a-pt1b and pt2a-pt2b cross after truncating coordinates to int: 0
     * when either has zero length or they are parallel, 1 when the crossing point of their lines
     * lies within both segments' x and y ranges (endpoints included), -1 otherwise.
     */
    private static int getIntersection(PointF pt1a, PointF pt1b, PointF pt2a, PointF pt2b) {
        Point pt1_a = new Point((int) pt1a.x, (int) pt1a.y);
        Point pt1_b = new Point((int) pt1b.x, (int) pt1b.y);
        Point pt2_a = new Point((int) pt2a.x, (int) pt2a.y);
        Point pt2_b = new Point((int) pt2b.x, (int) pt2b.y);

        Point result = new Point(0, 0);

        if (Math.abs(pt1_a.y - pt1_b.y) + Math.abs(pt1_a.x - pt1_b.x)
                + Math.abs(pt2_a.y - pt2_b.y) + Math.abs(pt2_a.x - pt2_b.x) == 0) {
            return 0;
        }

        if (Math.abs(pt1_a.y - pt1_b.y) + Math.abs(pt1_a.x - pt1_b.x) == 0) {
            return 0;
        }

        if (Math.abs(pt2_a.y - pt2_b.y) + Math.abs(pt2_a.x - pt2_b.x) == 0) {
            return 0;
        }

        if ((pt1_b.y - pt1_a.y) * (pt2_a.x - pt2_b.x) - (pt1_b.x - pt1_a.x) * (pt2_a.y - pt2_b.y) == 0) {
            return 0;
        }

        // Solves the two line equations in long arithmetic and truncates to int. For (0,0)-(10,10)
        // and (0,10)-(10,0), x is -1000/-200 = 5 and y is 1000/200 = 5, inside both ranges, so the
        // result is 1.
        result.x = (int) (((long) (pt1_b.x - pt1_a.x) * (pt2_a.x - pt2_b.x) * (pt2_a.y - pt1_a.y) - (long) pt2_a.x * (pt1_b.x - pt1_a.x) * (pt2_a.y - pt2_b.y) + (long) pt1_a.x * (pt1_b.y - pt1_a.y) * (pt2_a.x - pt2_b.x))
                / ((long) (pt1_b.y - pt1_a.y) * (pt2_a.x - pt2_b.x) - (long) (pt1_b.x - pt1_a.x) * (pt2_a.y - pt2_b.y)));
        result.y = (int) (((long) (pt1_b.y - pt1_a.y) * (pt2_a.y - pt2_b.y) * (pt2_a.x - pt1_a.x) - (long) pt2_a.y * (pt1_b.y - pt1_a.y) * (pt2_a.x - pt2_b.x) + (long) pt1_a.y * (pt1_b.x - pt1_a.x) * (pt2_a.y - pt2_b.y))
                / ((long) (pt1_b.x - pt1_a.x) * (pt2_a.y - pt2_b.y) - (long) (pt1_b.y - pt1_a.y) * (pt2_a.x - pt2_b.x)));
        // A product of at most 0 means the coordinate lies between the two endpoints.
        if ((result.x - pt1_a.x) * (result.x - pt1_b.x) <= 0 && (result.x - pt2_a.x) * (result.x - pt2_b.x) <= 0
                && (result.y - pt1_a.y) * (result.y - pt1_b.y) <= 0 && (result.y - pt2_a.y) * (result.y - pt2_b.y) <= 0) {//线段相交
            return 1;
        }
        return -1;//线段不相交
    }
}
