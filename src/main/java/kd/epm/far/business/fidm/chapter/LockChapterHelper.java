/*
 * Takes and releases the edit lock of a chapter through MutexServiceHelper, and remembers in the
 * page cache which chapter this page holds. A page calls lockChapter when it opens a chapter for
 * editing and releaseChapter when it leaves it. Release acts only when the cache names that same
 * chapter, so a page that could only view the chapter does not release another user's lock.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.mutex.MutexServiceHelper;

/**
 * Locks of chapters for editing, by editor (the namespace: fidm_webdesign, fidm_webreport_edit):
 * one user edits a chapter at a time (edit locks of fidm_chapter in the namespace's group). The
 * page keeps the chapter it locked under "curlockedchapter".
 */
public class LockChapterHelper {

    public static final int LOCKED = 1;

    public static final int LOCK_FAILED = 2;

    private static final String CUR_LOCKED = "curlockedchapter";

    /** Locks the chapter for the signed-in user: LOCKED, or LOCK_FAILED with a tip naming the holder. */
    public static int lockChapter(String namespace, IPageCache pageCache, String chapterId, List<String> tips) {
        if (!MutexServiceHelper.request(chapterId, DisclosureChapterHelper.ENTITY, namespace)) {
            // On failure, the holder's user id is looked up so the tip can show a name. If the
            // user row is missing, the raw id is shown, and with no lock info an empty name is
            // shown.
            Map<String, String> holder = MutexServiceHelper.getLockInfo(chapterId, DisclosureChapterHelper.ENTITY, namespace);
            DynamicObject user = holder == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(holder.get("userid")), "bos_user");
            tips.add(String.format(ResManager.loadKDString("章节正在被“%s”编辑，当前只能查看。", "LockChapterHelper_0", "epm-far-business"),
                    user == null ? (holder == null ? "" : holder.get("userid")) : user.getString("name")));
            return LOCK_FAILED;
        }
        // Stored only after the lock is granted, which is what lets releaseChapter act. Locking
        // another chapter overwrites this entry.
        pageCache.put(CUR_LOCKED, chapterId);
        return LOCKED;
    }

    /** Releases the page's lock of the chapter. */
    public static void releaseChapter(String namespace, IPageCache pageCache, String chapterId) {
        // Returns without releasing anything when this page never locked the chapter.
        if (chapterId == null || chapterId.isEmpty() || !chapterId.equals(pageCache.get(CUR_LOCKED))) {
            return;
        }
        MutexServiceHelper.release(chapterId, DisclosureChapterHelper.ENTITY, namespace);
        pageCache.remove(CUR_LOCKED);
    }
}
