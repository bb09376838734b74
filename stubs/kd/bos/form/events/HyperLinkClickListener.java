package kd.bos.form.events;

/** Host stand-in: hears hyperlink clicks. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
