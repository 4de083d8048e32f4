package com.nortatec.android.mobileidvmw;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a row of a ListView sideways to dismiss it. Set it as the list's touch
 * listener and its makeScrollListener() as the list's scroll listener. Taps, long presses and
 * vertical scrolls are left to the list.
 */

public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private ListView m_lvList;											// The list whose rows are swiped.
	private DismissCallbacks m_oCallbacks;								// Told which rows may go and which went.
	private int m_iSlop;												// Distance a finger moves before it counts as a swipe.
	private int m_iMinFlingVelocity;									// Pixels per second for a fling.
	private int m_iMaxFlingVelocity;

	private boolean m_bPaused = false;									// True while the list scrolls.
	private boolean m_bSwiping = false;									// True while a row is being swiped.
	private float m_fDownX;
	private float m_fDownY;
	private int m_iDownPosition = ListView.INVALID_POSITION;			// Position of the touched row.
	private View m_oDownView = null;									// View of the touched row.
	private VelocityTracker m_oVelocityTracker = null;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration oConfig = ViewConfiguration.get(listView.getContext());
		m_iSlop = oConfig.getScaledTouchSlop();
		m_iMinFlingVelocity = oConfig.getScaledMinimumFlingVelocity();
		m_iMaxFlingVelocity = oConfig.getScaledMaximumFlingVelocity();
		m_lvList = listView;
		m_oCallbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				m_bPaused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float fDeltaX;
		float fDeltaY;

		switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
				reset();
				if (m_bPaused) {
					return false;
				}
				int iPosition = m_lvList.pointToPosition((int) event.getX(), (int) event.getY());
				if (iPosition != ListView.INVALID_POSITION && m_oCallbacks.canDismiss(iPosition)) {
					m_iDownPosition = iPosition;
					m_oDownView = m_lvList.getChildAt(iPosition - m_lvList.getFirstVisiblePosition());
					m_fDownX = event.getRawX();
					m_fDownY = event.getRawY();
					m_oVelocityTracker = VelocityTracker.obtain();
					m_oVelocityTracker.addMovement(event);
				}
				return false;

			case MotionEvent.ACTION_MOVE:
				if (m_oVelocityTracker == null || m_oDownView == null || m_bPaused) {
					break;
				}
				m_oVelocityTracker.addMovement(event);
				fDeltaX = event.getRawX() - m_fDownX;
				fDeltaY = event.getRawY() - m_fDownY;

				if (!m_bSwiping && Math.abs(fDeltaX) > m_iSlop && Math.abs(fDeltaY) < Math.abs(fDeltaX) / 2) {
					m_bSwiping = true;
					m_lvList.requestDisallowInterceptTouchEvent(true);

					// Cancel the list's own handling (pressed row, pending click and long press).
					MotionEvent oCancelEvent = MotionEvent.obtain(event);
					oCancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					m_lvList.onTouchEvent(oCancelEvent);
					oCancelEvent.recycle();
				}

				if (m_bSwiping) {
					m_oDownView.setTranslationX(fDeltaX);
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (m_oVelocityTracker == null) {
					break;
				}
				boolean bSwiping = m_bSwiping;
				boolean bDismiss = false;

				if (bSwiping) {
					m_oVelocityTracker.addMovement(event);
					m_oVelocityTracker.computeCurrentVelocity(1000);
					float fVelocityX = m_oVelocityTracker.getXVelocity();
					float fVelocityY = m_oVelocityTracker.getYVelocity();
					fDeltaX = event.getRawX() - m_fDownX;

					if (Math.abs(fDeltaX) > m_lvList.getWidth() / 3) {
						bDismiss = true;
					} else if (Math.abs(fVelocityX) >= m_iMinFlingVelocity && Math.abs(fVelocityX) <= m_iMaxFlingVelocity
							&& Math.abs(fVelocityY) < Math.abs(fVelocityX) && (fVelocityX < 0) == (fDeltaX < 0)) {
						bDismiss = true;
					}
				}

				int iDismissPosition = m_iDownPosition;
				reset();

				if (bDismiss) {
					m_oCallbacks.onDismiss(m_lvList, new int[] { iDismissPosition });
				}
				return bSwiping;

			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
		}

		return false;
	}

	private void reset() {
		if (m_oDownView != null) {
			m_oDownView.setTranslationX(0);
		}
		if (m_oVelocityTracker != null) {
			m_oVelocityTracker.recycle();
		}
		m_oVelocityTracker = null;
		m_oDownView = null;
		m_iDownPosition = ListView.INVALID_POSITION;
		m_bSwiping = false;
	}
}
