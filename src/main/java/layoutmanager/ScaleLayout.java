/*
 * Lays out components at the bounds given by their ScaleConstraints, scaled by the ratio of the
 * container's size to the reference size the constraints were written for.
 */
package layoutmanager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child at its stored rectangle, scaled by the container's size over the reference
 * size, so a panel drawn at one size stretches to fill its container; a rectangle is kept for each
 * component from add to remove.
 */
public class ScaleLayout implements LayoutManager2 {

	private final Dimension referenceSize;
	private final Map<Component, Rectangle> constraints = new HashMap<>();

	public ScaleLayout(Dimension referenceSize) {
		this.referenceSize = referenceSize;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constr) {
		if (constr instanceof Rectangle) {
			// A copy, so later changes to the caller's rectangle don't move the component;
			// constraints of other types are ignored.
			constraints.put(comp, new Rectangle((Rectangle) constr));
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public void layoutContainer(Container parent) {
		// A width of 800 over a reference width of 400 gives sx 2.0, so x 10 and width 50 become
		// 20 and 100; a reference side of zero leaves that axis unscaled.
		double sx = referenceSize.width > 0 ? (double) parent.getWidth() / referenceSize.width : 1.0;
		double sy = referenceSize.height > 0 ? (double) parent.getHeight() / referenceSize.height : 1.0;
		for (Component comp : parent.getComponents()) {
			Rectangle r = constraints.get(comp);
			// Children added without a Rectangle keep whatever bounds they already had.
			if (r != null) {
				comp.setBounds((int) Math.round(r.x * sx), (int) Math.round(r.y * sy),
						(int) Math.round(r.width * sx), (int) Math.round(r.height * sy));
			}
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(referenceSize);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(0, 0);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
