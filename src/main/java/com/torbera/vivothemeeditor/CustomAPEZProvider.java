/*
 * Exposes the APEZProvider content provider under the fixed authority string returned by
 * getAuthority.
 */
package com.torbera.vivothemeeditor;

import com.android.vending.expansion.zipfile.APEZProvider;

public class CustomAPEZProvider extends APEZProvider {
    @Override
    public String getAuthority() {
        return "com.torbera.miuithemecreator.provider";
    }
}
