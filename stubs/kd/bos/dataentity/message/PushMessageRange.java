package kd.bos.dataentity.message;

/** Host stand-in: the pages a pushed message reaches. */
public enum PushMessageRange {
    RootPage, Page
}
