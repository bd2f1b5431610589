/*
 * Holds a label, path, description and url for one item, and only the label can be read back.
 */
package com.torbera.vivothemeeditor;

class ItemInfo {
    private String label, path, description, url;

    void setUrl(String url) {
        this.url = url;
    }

    void setDescription(String description) {
        this.description = description;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setPath(String path) {
        this.path = path;
    }
}
