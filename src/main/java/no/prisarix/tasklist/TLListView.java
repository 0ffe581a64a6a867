/*
 * A ListView that tells horizontal swipes apart from scrolling and clicks. onInterceptTouchEvent
 * records the down event and takes a mostly horizontal drag away from the rows as an item swipe.
 * onTouchEvent spots the same drag when the list already owns the touch. On release, a long,
 * mostly horizontal drag goes either to the item listener with the start row or to the edge
 * listener with only its direction.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class TLListView extends ListView {
	private MotionEvent downEvent = null;
	private OnItemSwipeListener itemSwipeListener = null;
	private BooleanCallback edgeSwipeListener = null;
	private int touchSlop = 0;
	private boolean swiping = false;
	private boolean horizontalSwipe = false;
	
	public TLListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public final void setItemSwipeListener(OnItemSwipeListener l) {
		itemSwipeListener = l;
	}
	
	public final void setEdgeSwipeListener(BooleanCallback l) {
		edgeSwipeListener = l;
	}
	
	@Override public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
    		        swiping = false;
    		        horizontalSwipe = false;
	                // A copy is kept because the framework reuses event objects; onTouchEvent also
	                // measures from this copy.
	                downEvent = MotionEvent.obtain(e);

	    		    break;
	    		    
	    	case MotionEvent.ACTION_MOVE:
	    		    if (!swiping) {
	    		    	float deltaX = e.getX() - downEvent.getX();
	    		    	float deltaY = e.getY() - downEvent.getY();
	    		 	    
	    		    	// a mostly horizontal drag beyond twice the touch slop starts an item swipe
	    		    	if (Math.abs(deltaX) > touchSlop * 2 && Math.abs(deltaY) < touchSlop * 2) {
	    		    		swiping = true;
	    		    		
	    		    		return true;
	    		    	}
	    		    }
	    		    else {
	    		    	return true;
	    		    }
	    		    
	    		    break;
		}
		
		return super.onInterceptTouchEvent(e);
	}
	
	@Override public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
    		case MotionEvent.ACTION_MOVE:
    		        // Reached when the list itself gets the move; such drags set horizontalSwipe
    		        // and go to the edge listener instead.
    		        if (!swiping && !horizontalSwipe) {
    		        	float deltaX = e.getX() - downEvent.getX();
    		        	float deltaY = e.getY() - downEvent.getY();
    		     	    
    		        	if (Math.abs(deltaX) > touchSlop * 2 && Math.abs(deltaY) < touchSlop * 2) {
    		        		horizontalSwipe = true;
    		        	}
    		        }
	    		    
	    		    break;

    		case MotionEvent.ACTION_UP:
		        if (swiping || horizontalSwipe) {
    		    	// Integer division: a 480-pixel list needs more than 120 pixels of horizontal
    		    	// travel.
    		    	float minFlingDelta = getWidth() / 4;
    		     	float deltaX = e.getX() - downEvent.getX();
    		     	float deltaY = e.getY() - downEvent.getY();
    		     		
    		        boolean farEnough = Math.abs(deltaX) > minFlingDelta;
    		        // Horizontal travel must exceed twice the vertical; zero vertical travel gives
    		        // infinity, which passes.
    		        boolean mostlyHorizontal = Math.abs(deltaX / deltaY) > 2f;
    		        
    		        if (farEnough && mostlyHorizontal) {
    		        	boolean rightSwipe = deltaX > 0;
    	
    		        	if (swiping) {
	    		        	// The row under the start point, or ListView.INVALID_POSITION when the
	    		        	// point is outside every row.
	    		        	int selectedItem = pointToPosition((int) downEvent.getX(), (int) downEvent.getY());
	    		        	
	    		        	if (itemSwipeListener != null)
	    		        		itemSwipeListener.onItemSwiped(selectedItem, rightSwipe);
    		        	}
    		        	else {
    		        		if (edgeSwipeListener != null)
    		        			edgeSwipeListener.onStateChanged(rightSwipe);
    		        	}
    		        }
    				
    				// Once a swipe began, the up event is consumed here whether or not it
    				// qualified.
    				return true;
    			}
	    		
    			break;
		}
		
		return super.onTouchEvent(e);
	}
}
