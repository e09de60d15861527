package widgets;

import java.util.ArrayList;

import solver.LinearSystem;

/**
 * Defines the interface for what can hold widgets
 *
 */
public abstract class WidgetContainer extends ConstraintWidget {

	public ArrayList children = new ArrayList();

	public WidgetContainer() {
		super();
	}

	/**
	 * Remove a widget from this container
	 *
	 * @param widget
	 */
	public void removeChild(ConstraintWidget widget) {
		children.remove(widget);
		widget.w0(null);
	}

	/**
	 * Only the list is cleared; unlike removeChild, w0 is not called on the children.
	 */
	public void removeAllChildren() {
		children.clear();
	}

	/**
	 * Remove all children and reset the widget
	 */
	@Override
	public void reset() {
		children.clear();
		super.reset();
	}

	/**
	 * Add a widget to this container
	 *
	 * @param widget
	 */
	public void add(ConstraintWidget widget) {
		// Any previous parent must be a WidgetContainer. w0(this) must run after removeChild,
		// which calls w0(null); in the other order the widget would be left with null.
		children.add(widget);
		if (widget.G() != null) {
			WidgetContainer previousParent =  (WidgetContainer) widget.G();
			previousParent.removeChild(widget);
		}
		widget.w0(this);
	}

	/**
	 * Add this container and all of its children to the Solver
	 *
	 * @param system
	 */
	@Override
	public void addToSolver(LinearSystem system) {
		// The container goes into the solver before its children, which follow in list order.
		super.addToSolver(system);
		int count = children.size();
		for (int i = 0; i < count; i++) {
			ConstraintWidget widget = (ConstraintWidget) children.get(i);
			widget.addToSolver(system);
		}
	}

	/**
	 * Update all of the child widgets.
	 */
	public abstract void updateChildren();
}
