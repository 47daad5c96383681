package com.hp.android.print.file;

import java.io.Serializable;

/**
 * Named entry with an icon in the file browser. Natural order is by name, ignoring case.
 */
public class FileNode implements Serializable, Comparable<Object> {
    private static final long serialVersionUID = 4740485237894413736L;
    private String name;
    private String path;
    private int iconId;
    private boolean selected;

    /**
     * Get the path to the node.
     * 
     * @return the path to the node.
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the path to the node.
     * 
     * @param path the path to the node.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Set if the node is selected.
     * 
     * @param selected the selected status.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Set the icon of the node.
     * 
     * @param iconId the drawable resource id of the node's icon.
     */
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Get the icon of the node.
     * 
     * @return the drawable resource id of the node's icon.
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * Set the name of the node.
     * 
     * @param name the name of the node.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the name of the node.
     * 
     * @return the name of the node.
     */
    public String getName() {
        return name;
    }

    /**
     * Throws ClassCastException for anything that is not a FileNode. It throws
     * NullPointerException if either name is null. The icon is ignored.
     */
    @Override
    public int compareTo(Object arg0) {
        FileNode that = (FileNode) arg0;
        return this.name.compareToIgnoreCase(that.getName());
    }

    /**
     * Determine if this object is selected.
     * 
     * @return {@code true} if this object is selected, {@code false} if
     * otherwise.
     */
    public boolean isSelected() {
        return selected;
    }
}
