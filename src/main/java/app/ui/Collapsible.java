/*
 * Lets a caller ask whether something is collapsed and flip that state.
 */
package app.ui;

public interface Collapsible {
	public boolean isCollapsed();
	public void toggle();

}
