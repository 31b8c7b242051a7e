/*
 * Stand-in for the map balloon library (com.readystatesoftware.mapviewballoons), which no registry
 * serves: a balloon with title and snippet above a tapped map item, inflated from the app's
 * R.layout.balloon_overlay.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Oy_Mittelberg.R;

/**
 * The balloon itself. Its bottom padding lifts it above the marker; the close button hides it.
 */
public class BalloonOverlayView extends FrameLayout {

	private final TextView title;
	private final TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(10, 0, 10, balloonBottomOffset);
		LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this, true);
		title = (TextView) findViewById(R.id.balloon_item_title);
		snippet = (TextView) findViewById(R.id.balloon_item_snippet);
		findViewById(R.id.close_img_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setVisibility(GONE);
			}
		});
	}

	public void setData(com.google.android.maps.OverlayItem item) {
		show(item.getTitle(), item.getSnippet());
	}

	public void setData(org.osmdroid.views.overlay.OverlayItem item) {
		show(item.getTitle(), item.getSnippet());
	}

	// An empty title or snippet takes no room.
	private void show(String titleText, String snippetText) {
		title.setText(titleText);
		title.setVisibility(titleText == null || titleText.length() == 0 ? GONE : VISIBLE);
		snippet.setText(snippetText);
		snippet.setVisibility(snippetText == null || snippetText.length() == 0 ? GONE : VISIBLE);
	}
}
