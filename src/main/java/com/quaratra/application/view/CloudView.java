/*
 * A compound row view that inflates a layout into itself with a title, a subtitle, a main icon and
 * a second icon. Its setters write straight to those child views. Each constructor runs init
 * first, so the child references exist before any setter is called.
 */
package com.quaratra.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.R;

public class CloudView extends RelativeLayout {
    private TextView header;
    private TextView description;
    private ImageView cloudIcon;
    private ImageView icon;

    public CloudView(Context context) {
        super(context);
        init();
    }

    /**
     * icon is a drawable resource and titleId is a string resource, both applied after inflation.
     */
    public CloudView(Context context, int id, int icon, int titleId) {
        super(context);
        init();
        // The cloud id is the view's own id, so clicks and lookups by id find it.
        setId(id);
        this.cloudIcon.setImageResource(icon);
        this.header.setText(context.getResources().getString(titleId));
    }

    public CloudView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CloudView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with this as root attaches the layout's children to this view, so the
        // findViewById calls below search only this row.
        inflate(getContext(), R.layout.adapter_cloud_item, this);
        header = findViewById(R.id.title);
        description = findViewById(R.id.description);
        cloudIcon = findViewById(R.id.cloud_icon);
        icon = findViewById(R.id.icon);
    }

    public void setCloudIcon(int resourceId) {
        cloudIcon.setImageResource(resourceId);
    }

    public void setTitle(String title) {
        header.setText(title);
    }

    public void setSubTitle(String subTitle) {
        description.setText(subTitle);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden subtitle takes no space in the layout.
     */
    public void hideSubTitle(boolean hide) {
        if (hide) {
            description.setVisibility(GONE);
        } else {
            description.setVisibility(VISIBLE);
        }
    }

    public void setSubTitleColor(int color) {
        description.setTextColor(color);
    }

    public void setIcon(int resourceId) {
        icon.setImageResource(resourceId);
    }
}
