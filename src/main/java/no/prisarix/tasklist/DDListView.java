/*
 * Adds drag-and-drop reordering to a ListView. A touch down on a row copies that row into a bitmap
 * and shows it in a floating window. Moves then slide that window with the finger while rows are
 * resized: the source row collapses and the row at the drop target expands. On release the window
 * is removed, the listener gets the source and target positions, and all rows return to normal
 * height. The two touch handlers share touchOffset, rawYOffset, the positions and dragView, so a
 * drag is only handled after onInterceptTouchEvent has set them up.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DDListView extends ListView {
  
  private WindowManager windowManager;
  private Bitmap dragBitmap;
  private ImageView dragView = null;
  private Marker dragAdapter;
  private IntPairCallback dragListener;
  private boolean dragEnabled = false;
  
  /**
   * Distance from the touched row's top to the finger, so the floating copy keeps the same grip
   * point while it moves.
   */
  private int touchOffset;
  /**
   * Difference between screen Y and list Y at the touch, used to place the floating window in
   * screen coordinates.
   */
  private int rawYOffset;
  private int sourcePosition; // where the drag started
  private int targetPosition; // where the drag currently is
  private WindowManager.LayoutParams dragLayoutParams;
  /**
   * normalHeight is what every row is restored to; expandedHeight opens the gap at the drop
   * target.
   */
  private int normalHeight;
  private int normalHalfHeight;
  private int expandedHeight;
  /**
   * Scratch rectangle reused by hit tests, so no Rect is allocated per move event.
   */
  private Rect dragRect = new Rect();

  public DDListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Resources res = getResources();
    normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
    normalHalfHeight = normalHeight / 2;
    expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
  }
  
  /**
   * Maps a point to an adapter position by scanning visible children from last to first for one
   * whose hit rectangle contains it; returns -1 when none does.
   */
  private int findPositionAt(int x, int y) {
    // Above the list top it probes one row height lower and returns the row before that, e.g. with
    // 60 px rows y = -20 probes y = 40, and if that is position 3 the result is 2.
    if (y < 0) {
      // Try one block above
      int parentPos = findPositionAt(x, y + normalHeight);
      if (parentPos > 0) return parentPos - 1;
    }
    Rect chRect = dragRect;
    for (int i = getChildCount() - 1; i >= 0; i--) {
      getChildAt(i).getHitRect(chRect);
      if(chRect.contains(x, y)) {
        return getFirstVisiblePosition() + i;
      }
    }
    return -1;
  }

  
  /**
   * Does nothing when no drag is active; the image is detached from the view before its bitmap is
   * recycled, so the view never draws freed pixels.
   */
  private void releaseDragView() {
    if (dragView != null) {
      WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      wm.removeView(dragView);
      dragView.setImageDrawable(null);
      dragView = null;
    }
    if (dragBitmap != null) {
      dragBitmap.recycle();
      dragBitmap = null;
    }
  }
  

  /**
   * Set the listener that is told when a dragged item is dropped.
   * @param listener The listener
   */
  public final void setDragListener(IntPairCallback listener) {
    dragListener = listener;
  }
  
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean res = false;
    // Dragging starts only when dragAdapter or dragListener is set; otherwise touches go straight
    // to the ListView.
    if ((dragAdapter != null) || (dragListener != null)) {
      switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
          int x = (int) ev.getX();
          int y = (int) ev.getY();
          // Only a touch in the left two thirds starts a drag, e.g. x below 320 on a 480 px wide
          // list; touches further right keep normal list handling.
          dragEnabled = (x < (getWidth() * 2) / 3);
          if (dragEnabled) {
            int itemnumber = pointToPosition(x, y);
            if (itemnumber != INVALID_POSITION) {
              // Get item view:
              ViewGroup item = (ViewGroup) getChildAt(itemnumber - getFirstVisiblePosition());
              touchOffset = y - item.getTop();
              rawYOffset = (int) ev.getRawY() - y;
              
              // Copy the drawing cache into a separate bitmap
              item.setDrawingCacheEnabled(true);
              Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
              item.setDrawingCacheEnabled(false);
              
              // Clears any floating copy left from an earlier drag before a new one is made.
              releaseDragView();
              
              WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
              layoutParams.gravity = Gravity.TOP;
              layoutParams.x = 0;
              layoutParams.y = y - touchOffset + rawYOffset;
              layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
              layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
              // The floating window takes neither focus nor touches, so moves keep reaching this
              // list, and it may be placed anywhere on screen by raw Y.
              layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
              layoutParams.format = PixelFormat.TRANSLUCENT;
              layoutParams.windowAnimations = 0;
              dragLayoutParams = layoutParams;
              


              Context context = getContext();
              ImageView v = new ImageView(context);
              int backGroundColor = context.getResources().getColor(R.color.clLightBg);
              v.setBackgroundColor(backGroundColor);
              v.setImageBitmap(bitmap);      

              dragBitmap = bitmap;

              windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
              windowManager.addView(v, layoutParams);
              dragView = v;

              targetPosition = itemnumber;
              sourcePosition = targetPosition;
              // Returns at once for this down event, skipping the superclass check.
              return false;
            }
          }
          break;
      }
    }
    if (!res) res = super.onInterceptTouchEvent(ev);
    return res;
  }

  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean res;
    // Falls back to normal list behaviour unless a drag was set up by onInterceptTouchEvent.
    if (((dragAdapter == null) && (dragListener == null)) || (dragView == null) || !dragEnabled) {
      res = super.onTouchEvent(ev);
    }
    else {
      res = true;
      int action = ev.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
          int x = (int) ev.getX();
          int y = (int) ev.getY();
          // The floating copy tracks the finger: its top stays touchOffset above it, shifted by
          // rawYOffset into screen terms.
          dragLayoutParams.y = y - touchOffset + rawYOffset;
          windowManager.updateViewLayout(dragView, dragLayoutParams);
          // The probe point is half a row above the top of the dragged copy, e.g. finger y 250
          // with touchOffset 20 and half height 30 probes y 200.
          y = y - touchOffset - normalHalfHeight;
          int tp = findPositionAt(0, y);
          if (tp >= 0) {
            // A row at or above the source means dropping after it, so source 5 over row 2 targets
            // 3; a row below the source is the target itself, and above the list with no row found
            // the target is 0.
            if (tp <= sourcePosition) tp++;
          }
          else if (y < 0) {
            tp = 0;
          }
          // Rows are resized only on the first event and when the target changes, not on every
          // move.
          if ((tp >= 0) && ((action == MotionEvent.ACTION_DOWN) || (tp != targetPosition))) {
            targetPosition = tp;
            int itmNbr = targetPosition - getFirstVisiblePosition();
            // The gap row is the target's child index, one further down when moving below the
            // source, because the collapsed source row still sits in the child list.
            if (targetPosition > sourcePosition) itmNbr++;

            View srcView = getChildAt(sourcePosition - getFirstVisiblePosition());
                
            int i = 0;
            while (true) {
              View item = getChildAt(i);
              if (item != null) {
                int height = this.normalHeight;
                int visibility = View.VISIBLE;
                // The source row is hidden but keeps its height while the target is its own place,
                // and shrinks to 1 px once the target is elsewhere.
                if (item.equals(srcView)) {
                  if (targetPosition == sourcePosition) {
                    visibility = View.INVISIBLE;
                  }
                  else height = 1;
                }
                else if ((i == itmNbr) && (targetPosition < getCount() - 1)) {
                  height = expandedHeight;
                }
                ViewGroup.LayoutParams params = item.getLayoutParams();

                params.height = height;
                item.setLayoutParams(params);
                item.setVisibility(visibility);
              }
              else break;
              i++;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          Rect r = dragRect;
          this.dragView.getDrawingRect(r);
          releaseDragView();
          
          // The listener gets (source, target) only for a target inside the adapter's range; the
          // floating window is removed either way.
          if ((dragListener != null) && (targetPosition >= 0) && (targetPosition < getCount())) {
            dragListener.onValueChanged(sourcePosition, targetPosition);
          }
          int i = 0;
          while (true) {
            View item = getChildAt(i);
            // Rows shrinking back to normalHeight can leave room for more children, so layout runs
            // once more to add them; the loop ends when none appears.
            if (item == null) {
              layoutChildren();
              item = getChildAt(i);
              if (item == null) break;
            }
            ViewGroup.LayoutParams params = item.getLayoutParams();
            params.height = normalHeight;
            item.setLayoutParams(params);
            item.setVisibility(View.VISIBLE);
            i++;
          }

          break;
      }
    }
    return res;
  }
}
