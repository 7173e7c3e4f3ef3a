/*
 * Lays out a container's visible children in one column, each at its preferred size and at the
 * left inset plus hgap. preferredLayoutSize adds up the heights, with vgap above each child and
 * once more at the end, and takes the widest child. layoutContainer works out that same total
 * again to decide where the column starts. The minimum size is the preferred size.
 */
package dorrorel.src.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

// Stacks the visible components top to bottom at their preferred size; alignment 0 top, 1 center, 2 bottom.
public class VerticalFlowLayout implements LayoutManager
{
	int align;
	int hgap;
	int vgap;
	
	public VerticalFlowLayout(int align, int hgap, int vgap)
	{
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
	}
	
	@Override
	public void addLayoutComponent(String name, Component comp) {}
	
	@Override
	public void removeLayoutComponent(Component comp) {}
	
	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		// The height starts at vgap, and each child then adds its height plus one gap; e.g.
		// children 20 and 30 high with vgap 5 give 5 + 25 + 35 = 65 before insets.
		Dimension size = new Dimension(0, vgap);
		for(Component comp : parent.getComponents())
		{
			if(!comp.isVisible()) continue;
			Dimension pref = comp.getPreferredSize();
			size.width = Math.max(size.width, pref.width);
			size.height += pref.height + vgap;
		}
		Insets insets = parent.getInsets();
		// hgap is counted on both sides of the widest child.
		size.width += insets.left + insets.right + hgap * 2;
		size.height += insets.top + insets.bottom;
		return size;
	}
	
	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}
	
	@Override
	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		// The spare height is multiplied by align before halving; e.g. parent 200 high, preferred
		// 100, align 1 gives y = top + vgap + 50. When the parent is shorter than preferred, align
		// 1 or 2 starts the column above the top inset.
		int y = insets.top + vgap + (parent.getHeight() - preferredLayoutSize(parent).height) * align / 2;
		for(Component comp : parent.getComponents())
		{
			if(!comp.isVisible()) continue;
			Dimension pref = comp.getPreferredSize();
			// Children are never stretched, so a narrow child keeps its own width.
			comp.setBounds(insets.left + hgap, y, pref.width, pref.height);
			y += pref.height + vgap;
		}
	}
}
