package com.nortarex.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.talratra.R;

/**
 * Emoji keyboard: a popup laid over the soft keyboard, of the keyboard's height, holding an
 * emoji grid and a backspace button.
 */
public class EmojiconsPopup extends PopupWindow {

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);
		void onKeyboardClose();
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	private View rootView;
	private EmojiconGridView gridView;
	private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
	private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private boolean isOpened = false;
	private boolean pendingOpen = false;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		View view = LayoutInflater.from(context).inflate(R.layout.emojicons_popup, null);
		gridView = (EmojiconGridView) view.findViewById(R.id.emojicons_grid);
		view.findViewById(R.id.emojicons_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiconBackspaceClickedListener != null)
					onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Watches the root view's layout: when the visible frame shrinks by more than a quarter of
	 * the screen the soft keyboard is open and the popup takes its height.
	 */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				int keyBoardHeight = screenHeight - r.bottom;
				if (keyBoardHeight > screenHeight / 4) {
					setHeight(keyBoardHeight);
					if (!isOpened && onSoftKeyboardOpenCloseListener != null)
						onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
					isOpened = true;
					if (pendingOpen) {
						pendingOpen = false;
						showAtBottom();
					}
				} else {
					if (isOpened && onSoftKeyboardOpenCloseListener != null)
						onSoftKeyboardOpenCloseListener.onKeyboardClose();
					isOpened = false;
				}
			}
		});
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		onSoftKeyboardOpenCloseListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		gridView.setOnEmojiconClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		onEmojiconBackspaceClickedListener = listener;
	}

	public boolean isKeyBoardOpen() {
		return isOpened;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	// shows the popup as soon as the soft keyboard has opened
	public void showAtBottomPending() {
		if (isKeyBoardOpen())
			showAtBottom();
		else
			pendingOpen = true;
	}
}
