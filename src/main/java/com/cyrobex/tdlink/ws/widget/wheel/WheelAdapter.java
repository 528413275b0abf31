package com.cyrobex.tdlink.ws.widget.wheel;

/**
 * Wheel adapter interface.
 * <p>Wheel adapters provide data to {@link WheelView}.
 */
public interface WheelAdapter {

    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Get a wheel item by index.
     * @param index the item index
     * @return the wheel item text
     */
    String getItem(int index);

    /**
     * Get a maximum length of the items.
     * @return the maximum length of the items.
     */
    int getMaximumLength();

}
