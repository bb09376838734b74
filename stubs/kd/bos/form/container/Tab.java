package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Host stand-in: a tab control; its tabs are the declared items and the forms opened into it. */
public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<String> tabs = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<String> getTabs() {
        return tabs;
    }

    /** Adds a tab; the first one becomes the current tab. */
    public void addTab(String tabKey) {
        if (!tabs.contains(tabKey)) {
            tabs.add(tabKey);
        }
        if (currentTab == null) {
            currentTab = tabKey;
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Makes a tab current without telling the listeners, as when a form opens into it. */
    public void setCurrentTab(String tabKey) {
        addTab(tabKey);
        currentTab = tabKey;
    }

    /** Selects a tab and tells the listeners, as when the user picks it. */
    public void activateTab(String tabKey) {
        setCurrentTab(tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
