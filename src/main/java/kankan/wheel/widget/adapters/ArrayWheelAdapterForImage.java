package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapterForImage<T> extends AbstractWheelImageAdapter{

	private T[] items;
	
	public ArrayWheelAdapterForImage(Context context, T[] items) {
        super(context);
        
        this.items = items;
	}

	// Gets items count
	@Override
	public int getItemsCount() {
	    return items.length;
	}
	    
    // Gets an image id for the specified index, or 0 if none
	@Override
	protected int getImageId(int index) {
	    // Out-of-range indexes also return 0 rather than throwing.
	    if (index >= 0 && index < items.length) {
	    	T value = items[index];
	    	// Only Integer elements are used as image ids; any other type, or a null element,
	    	// falls through to 0.
	    	if (value instanceof Integer) {
	    		return (Integer) value;
	    	}
		}
	    return 0;
    }

}
