package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/** Host stand-in: hears a list creating the provider of its rows; it may set its own. */
public interface CreateListDataProviderListener {
    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
