// Stand-in for kankan's WheelView (kankan.wheel.widget): a scrolling item picker, built on the framework's NumberPicker.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Shows the adapter's items in a NumberPicker (not wrapping around). Item indexes start at 0; a
 * change of the current item, by scrolling or by setCurrentItem, is reported to the changing
 * listeners.
 */
public class WheelView extends FrameLayout {

	private final NumberPicker picker;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private ArrayWheelAdapter<?> viewAdapter;
	private int visibleItems = 5;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		picker = new NumberPicker(context);
		// Picking only: the number field inside the picker is not editable by keyboard.
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker p, int oldVal, int newVal) {
				notifyChangingListeners(oldVal, newVal);
			}
		});
		addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setViewAdapter(null);
	}

	/**
	 * Replaces the items; the current item goes back to the first one (without a change report).
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		viewAdapter = adapter;
		int count = getItemsCount();
		String[] labels;
		if (count == 0) {
			labels = new String[] { "" };
		} else {
			labels = new String[count];
			for (int i = 0; i < count; i++) {
				CharSequence text = adapter.getItemText(i);
				labels[i] = text == null ? "" : text.toString();
			}
		}
		// Displayed values must never be shorter than the range, so clear them before resizing.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(labels.length - 1);
		picker.setDisplayedValues(labels);
		picker.setValue(0);
		picker.setWrapSelectorWheel(false);
	}

	/**
	 * Number of items the wheel is meant to show at once. Kept for callers; the NumberPicker always
	 * draws the current item with one neighbour above and below.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
	}

	public int getCurrentItem() {
		return getItemsCount() == 0 ? 0 : picker.getValue();
	}

	/**
	 * Selects item index; an index outside 0..count-1 is ignored. The listeners hear of the change.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (index < 0 || index >= count) {
			return;
		}
		int old = picker.getValue();
		if (old != index) {
			picker.setValue(index);
			notifyChangingListeners(old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}
}
