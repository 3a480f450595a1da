/*
 * Extends WebView so other code can follow its scrolling: each scroll change first runs WebView's
 * own handling, then passes the new horizontal and vertical offsets to the one callback set, if
 * any.
 */
package at.brarirex.arztsuche.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll changes to the callback set on it.
 */
public class BrarirexWebView extends WebView
{
	private OnScrollChangedCallback mOnScrollChangedCallback;

	public BrarirexWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null)
		{
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback)
	{
		// Replaces any earlier callback; passing null stops the reports.
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	public interface OnScrollChangedCallback
	{
		void onScroll(int l, int t);
	}
}
