/*
 * Where a component sits in a ScaleLayout, in the coordinates of the layout's reference size.
 */
package layoutmanager;

import java.awt.Rectangle;

public class ScaleConstraints extends Rectangle {

	public ScaleConstraints(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
}
