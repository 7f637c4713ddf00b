/*
 * Holds one bitmap, the crop frame and the drawn strokes, all in image pixels, and draws them
 * through toView, which map() rebuilds from the state, the view size and the zoom before every
 * draw and every touch. PREVIEW touches go only to the pinch detector; the other states map each
 * touch back through toImage to start a stroke or drag a frame corner. Every finished drag pushes
 * an Edit and calls ImageEditorActivity.refreshUndo. setImageBitmap must come first, since draw
 * and touch do nothing without an image. getCroppedImage renders the result at full size.
 */
package com.cysavik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.cysavik.core.ImageEditorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The editor's canvas. It shows the image fitted into the view: in PREVIEW the current result (a
 * pinch zooms it), in PAINTING the same part for drawing strokes, in CROPPING the whole image with
 * the crop frame, whose corners are dragged. Strokes and the frame are kept in image coordinates,
 * so they land on the full-size result.
 */
public class ZoomCysaVikView extends View {

  public enum State { PREVIEW, CROPPING, PAINTING }

  /** A finished stroke or frame drag, taken back by undo(). */
  public interface Edit {
    void undo();
  }

  /**
   * Each entry undoes one drag, most recent on top; clear() empties it.
   */
  public Stack<Edit> undoStack = new Stack<>();

  private State state = State.PREVIEW;
  private Bitmap image;
  /**
   * In image pixels; clear() resets it to the whole image.
   */
  private final RectF frame = new RectF();
  /**
   * Parallel to strokes: paint i draws stroke i, so both lists always grow and shrink together.
   */
  private final List<Paint> strokePaints = new ArrayList<>();
  private final List<Path> strokes = new ArrayList<>();
  private final Paint framePaint = new Paint();
  private final Matrix toView = new Matrix();
  private final Matrix toImage = new Matrix();
  private final ScaleGestureDetector pinch;
  /**
   * Stroke width in view pixels, changed by setWidth for the strokes that follow.
   */
  private int width = 45;
  /**
   * Kept between 1 and 5, and used only in PREVIEW.
   */
  private float zoom = 1;
  // What the finger drags now: a stroke, or a frame corner (0 top left, then clockwise).
  private Path stroke;
  private int corner = -1;
  /**
   * The frame as it was at ACTION_DOWN, used to detect a change and to restore it on undo.
   */
  private RectF frameBefore;

  public ZoomCysaVikView(Context context, AttributeSet attrs) {
    super(context, attrs);
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(3);
    framePaint.setColor(Color.WHITE);
    pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // For example, zoom 4 with a factor of 1.5 would be 6 and is held at 5; pinching in never
        // goes below 1.
        zoom = Math.max(1, Math.min(zoom * detector.getScaleFactor(), 5));
        invalidate();
        return true;
      }
    });
  }

  /**
   * Every earlier stroke, frame and undo entry is dropped, since their coordinates belong to the
   * previous image.
   */
  public void setImageBitmap(Bitmap bitmap) {
    image = bitmap;
    clear();
  }

  public State getState() {
    return state;
  }

  public void setPreview() {
    // The mode setters do not call invalidate().
    state = State.PREVIEW;
  }

  public void setCropping() {
    state = State.CROPPING;
  }

  public void setPainting() {
    state = State.PAINTING;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  /** Drops strokes, frame, zoom and undo entries, back to PREVIEW. */
  public void clear() {
    strokes.clear();
    strokePaints.clear();
    undoStack.clear();
    state = State.PREVIEW;
    zoom = 1;
    if (image != null) {
      // With no image yet, the frame keeps its old bounds.
      frame.set(0, 0, image.getWidth(), image.getHeight());
    }
    invalidate();
  }

  /** The result at the image's own resolution: the strokes drawn on it, cut to the frame. */
  public Bitmap getCroppedImage() {
    // The bitmap size is the frame rounded, so a 100.4 × 50.6 frame yields 100 × 51.
    Bitmap result = Bitmap.createBitmap(Math.round(frame.width()), Math.round(frame.height()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    // Moves the frame's top left to the bitmap's origin, so anything outside the frame falls off
    // the bitmap.
    canvas.translate(-frame.left, -frame.top);
    paintOn(canvas);
    return result;
  }

  private void paintOn(Canvas canvas) {
    // The image is drawn at the origin, then the strokes in the order drawn, so later strokes
    // cover earlier ones.
    canvas.drawBitmap(image, 0, 0, null);
    for (int i = 0; i < strokes.size(); i++) {
      canvas.drawPath(strokes.get(i), strokePaints.get(i));
    }
  }

  /** Maps the part shown (the whole image while cropping, else the frame) into the view. */
  private void map() {
    // While cropping the whole image is shown so that the frame can grow back; otherwise the frame
    // fills the view.
    RectF shown = state == State.CROPPING ? new RectF(0, 0, image.getWidth(), image.getHeight()) : frame;
    // CENTER keeps the aspect ratio: a 200 × 100 image in a 400 × 400 view scales by 2 to 400 ×
    // 200 and starts 100 pixels from the top.
    toView.setRectToRect(shown, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    if (state == State.PREVIEW) {
      // The pinch zoom is applied after fitting and centred on the view, so the middle of the
      // picture stays put.
      toView.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
    }
    // The inverse turns touch points into image pixels.
    toView.invert(toImage);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (image == null) {
      return;
    }
    map();
    canvas.save();
    canvas.concat(toView);
    if (state != State.CROPPING) {
      // Outside cropping, parts of the image beyond the frame stay hidden even when zoomed.
      canvas.clipRect(frame);
    }
    paintOn(canvas);
    canvas.restore();
    // Drawn after restore, in view pixels, so the frame line stays 3 pixels wide at any scale.
    if (state == State.CROPPING) {
      RectF shownFrame = new RectF();
      toView.mapRect(shownFrame, frame);
      canvas.drawRect(shownFrame, framePaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (image == null) {
      return false;
    }
    if (state == State.PREVIEW) {
      // In PREVIEW the answer is the detector's own, and no strokes or corners are touched.
      return pinch.onTouchEvent(event);
    }
    map();
    float[] point = {event.getX(), event.getY()};
    toImage.mapPoints(point);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (state == State.PAINTING) {
          startStroke(point[0], point[1]);
        } else {
          // Takes the raw view point because cornerAt maps the frame's corners into view pixels
          // itself.
          corner = cornerAt(event.getX(), event.getY());
          frameBefore = new RectF(frame);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // stroke is set only by a PAINTING down, and corner only by a CROPPING down, so at most
        // one applies.
        if (stroke != null) {
          stroke.lineTo(point[0], point[1]);
        } else if (corner >= 0) {
          // The corner is clamped to the image, so the frame never leaves it.
          moveCorner(Math.max(0, Math.min(point[0], image.getWidth())), Math.max(0, Math.min(point[1], image.getHeight())));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // A cancelled gesture is kept and recorded like a finished one.
        endDrag();
        break;
      default:
        break;
    }
    invalidate();
    return true;
  }

  private void startStroke(float x, float y) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setColor(Color.RED);
    // The width is set in view pixels; in image pixels it is that much larger as the image shrinks.
    paint.setStrokeWidth(width / toView.mapRadius(1));
    stroke = new Path();
    stroke.moveTo(x, y);
    // A zero-length segment, so a tap without movement still gives the round cap a line to draw.
    stroke.lineTo(x, y);
    strokes.add(stroke);
    strokePaints.add(paint);
  }

  private int cornerAt(float x, float y) {
    // The order 0 top left, 1 top right, 2 bottom right, 3 bottom left is the one moveCorner
    // relies on.
    float[] corners = {frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom};
    toView.mapPoints(corners);
    // Within 48 dp the nearest corner wins, because reach shrinks to each closer hit; with none in
    // reach the result is -1 and nothing is dragged.
    float reach = 48 * getResources().getDisplayMetrics().density;
    int nearest = -1;
    for (int i = 0; i < 4; i++) {
      float distance = (float) Math.hypot(corners[2 * i] - x, corners[2 * i + 1] - y);
      if (distance < reach) {
        reach = distance;
        nearest = i;
      }
    }
    return nearest;
  }

  private void moveCorner(float x, float y) {
    // The frame keeps at least a tenth of the image's shorter side.
    float least = Math.min(image.getWidth(), image.getHeight()) / 10f;
    // Corners 0 and 3 move the left edge and 1 and 2 the right; corners below 2 move the top.
    if (corner == 0 || corner == 3) {
      // For a 200 × 100 image least is 10, so with the right edge at 200, dragging a left corner
      // to 195 stops the left edge at 190.
      frame.left = Math.min(x, frame.right - least);
    } else {
      frame.right = Math.max(x, frame.left + least);
    }
    if (corner < 2) {
      frame.top = Math.min(y, frame.bottom - least);
    } else {
      frame.bottom = Math.max(y, frame.top + least);
    }
  }

  private void endDrag() {
    if (stroke != null) {
      // The captured index is right only if entries are undone in stack order, so that later
      // strokes are already gone.
      final int index = strokes.size() - 1;
      push(() -> {
        strokes.remove(index);
        strokePaints.remove(index);
      });
    } else if (corner >= 0 && !frame.equals(frameBefore)) {
      final RectF before = frameBefore;
      push(() -> frame.set(before));
    }
    // Both are reset, so a later MOVE without a DOWN draws and drags nothing.
    stroke = null;
    corner = -1;
  }

  private void push(Edit edit) {
    undoStack.push(edit);
    // Tells the editor the stack changed; the editor test sees the undo button become enabled
    // through this path.
    ImageEditorActivity.refreshUndo();
  }
}
