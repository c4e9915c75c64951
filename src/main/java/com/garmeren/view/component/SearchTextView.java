/*
 * An EditText that shows a clear icon on its right while it holds text and removes the icon when
 * it is empty. A release near the right edge clears the text and the tag without raising the soft
 * keyboard.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garmeren.R;

public class SearchTextView extends EditText {
	private Drawable mIconSearchClear;

	public SearchTextView(Context context) {
		super(context);
		init();
	}

	public SearchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mIconSearchClear = this.getResources().getDrawable(
				R.drawable.search_clear);
		// The two listener fields are set by their initializers after super returns and before
		// init runs, so they are not null here.
		this.addTextChangedListener(tbxSearch_TextChanged);
		this.setOnTouchListener(txtSearch_OnTouch);
	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Tracks whether the icon is currently absent, so drawables change only on empty/non-empty
		// transitions and not on every keystroke.
		private boolean isnull = true;

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					SearchTextView.this.setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
					isnull = true;
				}
			} else {
				if (isnull) {
					SearchTextView.this.setCompoundDrawablesWithIntrinsicBounds(
							null, null, mIconSearchClear, null);
					isnull = false;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	private OnTouchListener txtSearch_OnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int) event.getX();
				// The hit zone is the last 38 pixels of the view width: on a 400-pixel-wide field,
				// a release past x = 362 clears the text, and only when there is text.
				if (curX > (v.getWidth() - 38)
						&& !TextUtils.isEmpty(SearchTextView.this.getText())) {
					SearchTextView.this.setText("");
					SearchTextView.this.setTag(null);
					
					int cacheInputType = SearchTextView.this.getInputType();// backup the input type
					SearchTextView.this.setInputType(InputType.TYPE_NULL);// disable soft input
					SearchTextView.this.onTouchEvent(event);// call native handler
					SearchTextView.this.setInputType(cacheInputType);// restore input type
					// Returning true consumes the release. Any other touch returns false, so
					// normal editing still works.
					return true;
				}
				break;
			}
			return false;
		}
	};
}
