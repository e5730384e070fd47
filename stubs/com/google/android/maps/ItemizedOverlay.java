// Stand-in for Google Maps API v1 (com.google.android.maps.ItemizedOverlay): draws the default marker
// at each item's point and turns a tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable m_defaultMarker;
	private final ArrayList<Item> m_items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		m_defaultMarker = defaultMarker;
	}

	/** Puts the bottom centre of the drawable's bounds on (0, 0) and returns the same drawable. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		if (balloon != null) {
			int w = balloon.getIntrinsicWidth();
			int h = balloon.getIntrinsicHeight();
			balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads size() and createItem(i) again; the index of an item is its index here. */
	protected final void populate() {
		m_items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			m_items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing in this stub, whereas the Maps API v1 ItemizedOverlay
		// draws each marker's shadow in it.
		if (shadow || m_defaultMarker == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pt = new Point();
		for (Item item : m_items) {
			projection.toPixels(item.getPoint(), pt);
			drawAt(canvas, m_defaultMarker, pt.x, pt.y, false);
		}
	}

	/** The last drawn (topmost) marker whose bounds hold the tap gets it. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (m_defaultMarker == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pt = new Point();
		for (int i = m_items.size() - 1; i >= 0; i--) {
			projection.toPixels(m_items.get(i).getPoint(), pt);
			if (m_defaultMarker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
