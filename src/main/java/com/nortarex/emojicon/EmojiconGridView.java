package com.nortarex.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.nortarex.emojicon.emoji.Emojicon;
import com.talratra.R;

/**
 * Grid of the emoji the emoji keyboard offers; a tap hands the emoji to the listener.
 */
public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private static final int[] CODE_POINTS = {
		0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
		0x1F60A, 0x1F60B, 0x1F60D, 0x1F60E, 0x1F60F, 0x1F610, 0x1F612, 0x1F614,
		0x1F618, 0x1F61B, 0x1F61C, 0x1F61E, 0x1F620, 0x1F622, 0x1F624, 0x1F62D,
		0x1F631, 0x1F633, 0x1F637, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F44B, 0x1F64F,
		0x2764, 0x1F494, 0x1F339, 0x1F382, 0x1F381, 0x2600, 0x1F319, 0x2B50
	};

	private OnEmojiconClickedListener onEmojiconClickedListener;

	public EmojiconGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String[] emojis = new String[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++)
			emojis[i] = new Emojicon(CODE_POINTS[i]).getEmoji();
		setAdapter(new ArrayAdapter<String>(context, R.layout.emojicon_item, emojis));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onEmojiconClickedListener != null)
					onEmojiconClickedListener.onEmojiconClicked(new Emojicon(CODE_POINTS[position]));
			}
		});
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		onEmojiconClickedListener = listener;
	}
}
