/*
 * A single no-argument callback, OnInitValue; each implementer decides what it sets up.
 */
package com.cyrobex.interfaces;

public interface HomeFragmentBaseListener {
    void OnInitValue();
}
