// Stand-in for kankan's OnWheelChangedListener (kankan.wheel.widget): told when a WheelView's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/**
	 * @param wheel    the wheel whose item changed
	 * @param oldValue the previous item index
	 * @param newValue the new item index
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
