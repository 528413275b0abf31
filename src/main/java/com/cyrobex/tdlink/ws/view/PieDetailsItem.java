package com.cyrobex.tdlink.ws.view;

/**
 * @function: The class is data model of PieView
 *
 * @see {@link PieView}
 *
 */
public class PieDetailsItem {

    public String label; // The label
    public double count; // The count of label
    /**
     * These are plain public fields with no checks. percent is not derived from count here, so
     * callers must keep the two consistent.
     */
    public double percent; // The count in percent of label
    public int color; // The color of label

}
