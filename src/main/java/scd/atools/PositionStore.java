/*
 * Keeps a stack of list positions, each an item index with a top offset, and keeps a base entry of
 * (0, 0) at the bottom. The constructor, clearStack and removePosition re-add that entry whenever
 * the stack would otherwise be empty. Because of this, getPosition and updatePosition always have
 * a top element to work on.
 */
package scd.atools;

import java.util.Stack;

class PositionStore {
    private final Stack<Position> mPositionStack = new Stack<>();

    PositionStore() {
        mPositionStack.add(new Position(0, 0));
    }

    //Stack related
    public boolean isStackEmpty() {
        return mPositionStack.isEmpty();
    }

    public void clearStack() {
        mPositionStack.clear();
        mPositionStack.add(new Position(0, 0));
    }

    public Position getPosition() {
        if (mPositionStack.size() == 0) {
            return new Position(0, 0);
        } else {
            return mPositionStack.get(mPositionStack.size() - 1);
        }
    }

    public void addPosition(Position p) {
        mPositionStack.push(p);
    }

    /**
     * Popping the last entry re-adds (0, 0). For example, after one push, the first remove returns
     * the pushed position and the second returns the base entry, leaving a fresh (0, 0).
     */
    public Position removePosition() {
        Position p = mPositionStack.pop();
        if (mPositionStack.size() == 0) {
            mPositionStack.add(new Position(0, 0));
        }
        return p;
    }

    /**
     * Replaces the top entry, which can be the base entry; Position has no setters, so changes
     * always go through here.
     */
    public void updatePosition(Position position) {
        mPositionStack.set(mPositionStack.size() - 1, position);
    }

    public static class Position{
        private final int mItemPosition;
        private final int mItemTop;

        Position(int itemPosition, int itemTop){
            mItemPosition = itemPosition;
            mItemTop = itemTop;
        }

        public int getItemPosition() {
            return mItemPosition;
        }

        public int getItemTop() {
            return mItemTop;
        }
    }
}
