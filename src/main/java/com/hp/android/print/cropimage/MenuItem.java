/*
 * A node in a menu tree keyed by a view resource id. addSubMenu links children to their parent,
 * and buildForView finds the matching Button in a given view. toString returns the resource entry
 * name through the application context. The container and view index stay -1 unless the
 * three-argument constructor supplies them.
 */
package com.hp.android.print.cropimage;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.hp.android.print.EprintApplication;

import java.util.ArrayList;
import java.util.List;

public class MenuItem {

    private final int resource;
    private List<MenuItem> subMenu;
    private int subMenuContainer = -1;
    private int viewIndex = -1;
    private boolean hasItemClick = false;
    private MenuItem parent;

    public interface OnMenuItemClick {
        public void onClick(MenuItem item);
    }

    public MenuItem(int res) {
        this.resource = res;
        this.subMenu = new ArrayList<MenuItem>();

    }


    public MenuItem(int res, int container, int index) {
        this(res);
        this.subMenuContainer = container;
        this.viewIndex = index;
    }

    public MenuItem getParent() {
        return this.parent;
    }


    /**
     * Each child's parent is overwritten with this item, and adding the same item twice lists it
     * twice.
     */
    public void addSubMenu(MenuItem... subs) {
        for (MenuItem s : subs) {
            s.parent = this;
            this.subMenu.add(s);
        }
    }

    public int getSubMenuContainer() {
        return subMenuContainer;
    }

    public boolean hasSubMenu() {
        return !this.subMenu.isEmpty();
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public Button buildForView(View parent) {
        return (Button) parent.findViewById(this.resource);
    }

    public List<MenuItem> getSubMenu() {
        return this.subMenu;
    }

    public int getResource() {
        return resource;
    }

    @Override
    public String toString() {
        Resources r = EprintApplication.getAppContext().getResources();
        // getResourceEntryName throws Resources.NotFoundException when the id has no resource.
        String name = r.getResourceEntryName(resource);
        return name;
    }

    public boolean hasItemClick() {
        return this.hasItemClick;
    }


    public void willHaveClickEvent(boolean willHaveClickEvent) {
        this.hasItemClick = willHaveClickEvent;
    }
}
