package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Host stand-in: hears a list's columns being created; it may change them. */
public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
