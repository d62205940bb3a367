/*
 * Binds a list of NavDropDownItem titles to one row layout for a drop-down navigation control. The
 * closed control shows only the selected item's title with its icon hidden, while each open row
 * indents its icon further by its position. Row views are reused when given and inflated only when
 * null. The views found last are kept in the txtTitle and imgIcon fields, which each call
 * overwrites.
 */
package com.quaratra.application.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.R;
import com.quaratra.application.model.NavDropDownItem;

import java.util.ArrayList;

public class TitleNavigationAdapter extends BaseAdapter {

    /**
     * The context is used to inflate rows and to read dimensions and colors. The list is kept as
     * passed in, so its size and items are read at the time of each call.
     */
    private Context context;
    private ArrayList<NavDropDownItem> navDropDownItem;
    private TextView txtTitle;
    private ImageView imgIcon;

    public TitleNavigationAdapter(Context context, ArrayList<NavDropDownItem> navDropDownItem) {
        this.navDropDownItem = navDropDownItem;
        this.context = context;
    }

    @Override
    public int getCount() {
        return navDropDownItem.size();
    }

    @Override
    public Object getItem(int position) {
        return navDropDownItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, so every view it holds must be set again below and not
        // only on first inflate.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_spinner_list_item, null);
        }
        imgIcon = convertView.findViewById(R.id.imgIcon);
        imgIcon.setVisibility(View.GONE);

        txtTitle = convertView.findViewById(R.id.txtTitle);
        txtTitle.setText(navDropDownItem.get(position).getTitle());


        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_spinner_list_item, null);
        }
        // getDimension returns pixels as a float, which the cast truncates. For example, with a
        // start of 16 px, position 2 gets a left margin of 32 and top and bottom margins of 16, so
        // deeper rows step right.
        int padding = (int) context.getResources().getDimension(R.dimen.navigation_arrow_margin_start);
        int paddingEnd = (int) context.getResources().getDimension(R.dimen.navigation_arrow_margin_end);

        imgIcon = convertView.findViewById(R.id.imgIcon);
        txtTitle = convertView.findViewById(R.id.txtTitle);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding * position, padding, paddingEnd, padding);
        imgIcon.setLayoutParams(params);
        txtTitle.setText(navDropDownItem.get(position).getTitle());
        txtTitle.setTextColor(context.getResources().getColor(R.color.ccColorTextPrimaryBlack));
        return convertView;
    }
}
