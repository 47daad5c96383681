/*
 * Tree node that ties a button resource id to optional offsets and a selected flag. addChildren
 * links each child back to this node, so the tree can be walked both up and down. findButton looks
 * the id up inside a given view, and toString returns the resource entry name from the
 * application's resources.
 */
package com.hp.android.print.cropimage;

import android.view.View;
import android.widget.Button;

import com.hp.android.print.EprintApplication;

import java.util.ArrayList;
import java.util.List;

public class CropOptionNode {

    private CropOptionNode parent;
    private List<CropOptionNode> children;
    /**
     * -1 marks offsets that were not given; only the three-argument constructor sets them.
     */
    private int offsetX = -1;
    private int offsetY = -1;
    private final int resourceId;
    private boolean selected = false;


    public CropOptionNode(int id) {
        resourceId = id;
        children = new ArrayList<CropOptionNode>();
    }

    public CropOptionNode(int id, int offsetX, int offsetY) {
        this(id);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }


    public Button findButton(View parent) {
        return (Button) parent.findViewById(resourceId);
    }

    public CropOptionNode getParent() {
        return parent;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    /**
     * A node added to a second parent stays in the first parent's children list; only its parent
     * link moves.
     */
    public void addChildren(CropOptionNode... nodes) {
        for (CropOptionNode node : nodes) {
            node.parent = this;
            children.add(node);
        }
    }

    public int getOffsetX() {
        return offsetX;
    }
    
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public int getOffsetY() {
        return offsetY;
    }

    public List<CropOptionNode> getChildren() {
        return children;
    }
    
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return EprintApplication.getAppContext().getResources().getResourceEntryName(resourceId);
    }

    public boolean isSelected() {
        return selected;
    }
}
