/*
 * Keeps a stack of scroll positions for a RecyclerView driven by a LinearLayoutManager, each being
 * the first visible item index plus its pixel offset. A caller reads the live position with
 * getRecyclerViewPosition, pushes it or overwrites the top entry, and later scrolls back with
 * setRecyclerViewToPosition, which applies the top entry. The stack is seeded with (0,0) and
 * reseeded when it is cleared or popped empty, so the top entry defaults to the start of the list.
 */
package scd.atools;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Stack;


class RecyclerViewPositionStore
{
    private final Stack<Position> mPositionStack;
    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;

    RecyclerViewPositionStore(RecyclerView recyclerView)
    {
        this.mRecyclerView = recyclerView;
        // The view must already have a LinearLayoutManager attached, otherwise this cast throws
        // ClassCastException.
        this.mLayoutManager = (LinearLayoutManager)(recyclerView.getLayoutManager());
        this.mPositionStack = new Stack<Position>();
        this.mPositionStack.add(new Position(0, 0));
    }

    public boolean isStackEmpty()
    {
        return mPositionStack.isEmpty();
    }
    
    public void clearStack()
    {
        mPositionStack.clear();
        mPositionStack.add(new Position(0, 0));
    }    

    public Position getPosition()
    {
        return (mPositionStack.size()==0) ? new Position(0, 0) : mPositionStack.get(mPositionStack.size()-1);
    }    

    public void addPosition(Position position)
    {
        mPositionStack.push(position);
    }
    
    public Position removePosition()
    {
        // Popping the lone seed entry returns (0,0) and puts a fresh seed back.
        Position position = mPositionStack.pop();
        if (mPositionStack.size() == 0) mPositionStack.add(new Position(0, 0));
        return position;
    }

    public void updatePosition(Position position)
    {
        // The index is valid because the stack always keeps at least one entry.
        mPositionStack.set(mPositionStack.size()-1, position);
    }
        
    public Position getRecyclerViewPosition()
    {
        int itemPosition = mLayoutManager.findFirstVisibleItemPosition();
        View v = mLayoutManager.getChildAt(0);
        // The offset is measured from the top padding, so a child top of 40 with padding 16 gives
        // 24; with no attached child it is 0.
        int itemTop = (v != null) ? v.getTop() - mLayoutManager.getPaddingTop() : 0;
        return new Position(itemPosition, itemTop);
    }

    public void setRecyclerViewToPosition()
    {

        Position position = getPosition();
        LinearLayoutManager lm = (LinearLayoutManager)(mRecyclerView.getLayoutManager());
        lm.scrollToPositionWithOffset(position.getItemPosition(), position.getItemTop());
    }    

    public int getFirstVisiblePosition(RecyclerView recyclerView)
    {
        return this.mLayoutManager.findFirstVisibleItemPosition();
    }
    
    public int getLastVisiblePosition(RecyclerView recyclerView)
    {
        return this.mLayoutManager.findLastVisibleItemPosition();
    }    

    public static class Position
    {
        private int mItemPosition, mItemTop;

        Position(int itemPosition, int itemTop)
        {
            this.mItemPosition = itemPosition;
            this.mItemTop = itemTop;
        }

        public int getItemPosition()
        {
            return mItemPosition;
        }

        public int getItemTop()
        {
            return mItemTop;
        }
    }
}
