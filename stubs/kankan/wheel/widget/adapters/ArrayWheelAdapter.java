// Stand-in for kankan's ArrayWheelAdapter (kankan.wheel.widget.adapters): the items of a WheelView from an array.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Each array element is one wheel item, shown as its toString(); a null array means no items.
 */
public class ArrayWheelAdapter<T> {

	private final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/** The label of item index, "" for a null element, null outside the range. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		if (item == null) {
			return "";
		}
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
