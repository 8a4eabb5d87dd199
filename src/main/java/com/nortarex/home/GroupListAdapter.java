package com.nortarex.home;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.nortarex.models.Group;
import com.talratra.R;

import java.util.ArrayList;

/**
 * Rows of the home screen's services tab: service groups with their members as children.
 * Group ids are reported negated, which is how the context menu tells a group row from a child.
 */
public class GroupListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<Group> groups;
	private LayoutInflater inflater;

	public GroupListAdapter(Context context, ArrayList<Group> groups) {
		this.context = context;
		this.groups = groups;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void navToContactPortal(Group group) {
		ContactListAdapter.navToPortal(context, group.getNumber(), null);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return -groups.get(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return bind(groups.get(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return bind(groups.get(groupPosition).getChildList().get(childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View bind(Group group, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_list_item, parent, false);
		}
		TextView avatar = (TextView) convertView.findViewById(R.id.home_item_avatar);
		if (group.getAvatar() != null) {
			avatar.setText("");
			avatar.setBackground(new BitmapDrawable(context.getResources(), group.getAvatar()));
		} else {
			group.setDefAvatar(avatar);
		}
		convertView.setPadding(group.getLevel() * 30, 0, 0, 0);
		ContactListAdapter.bindTexts(convertView, group.getName(), group.getLastMessageSummary(), group.getUnReadMessageCount());
		return convertView;
	}
}
