/*
 * Runs the model list's vectorize button end to end on the in-memory host. A consolidation model
 * with dimension members is saved, then a non-administrator is refused and an administrator
 * confirms. The test then checks the exported member text file, the status window's progress
 * ticks, a rebuild that replaces the stored repository record, and the failed state once that
 * record's file is deleted. The helpers open the model list from the app home, read a view's
 * newest message and find the status child window by its entity id. The single test depends on
 * switching the current user id in RequestContext between steps.
 */
package kd.epm.far.formplugin.common.model;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ModelVectorTest extends HostTestBase {

    /**
     * Opens the fidm_model list under the far app as a new main tab, with the app home view opened
     * first and passed in as its parent.
     */
    private FormView openModels() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_model");
        param.setAppId("far");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return Host.open(param, Host.open("far_apphome", null));
    }

    /**
     * Returns the newest message, since messages are appended in order; a view with no messages
     * makes get(-1) throw IndexOutOfBoundsException.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Searches the list's child views for the status window and returns null when none is open, so
     * callers that dereference it rely on the vectorize action having opened one.
     */
    private static FormView status(FormView list) {
        return list.getChildren().values().stream().filter(c -> "far_vc_status".equals(c.getEntityId())).findFirst().orElse(null);
    }

    /**
     * The cast assumes the control keyed "status" in the status window is a Label.
     */
    private static String tip(FormView status) {
        return ((Label) status.getControl("status")).getText();
    }

    /** A consolidation model with 12 entities and 5 accounts: 17 chunks of text. */
    private static long modelWithMembers() {
        long model = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "Group", "apptype", "2", "status", "1",
                "modeltype", DisModelTypeEnum.CM.getType()).getPkValue());
        long entity = DynamicObject.toLong(save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "ENT",
                "membermodel", "bcm_entitymembertree", "dseq", 1).getPkValue());
        long account = DynamicObject.toLong(save("bcm_dimension", "model", model, "number", "Account", "shortnumber", "ACC",
                "membermodel", "bcm_accountmembertree", "dseq", 2).getPkValue());
        // Entity members are saved before the accounts, which is why the first exported line is
        // expected to mention "Entity 0".
        for (int i = 0; i < 12; i++) {
            save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "E" + i, "name", "Entity " + i);
        }
        for (int i = 0; i < 5; i++) {
            save("bcm_accountmembertree", "model", model, "dimension", account, "number", "A" + i, "name", "Account " + i);
        }
        return model;
    }

    @Test
    public void theModelIsHandedToTheRepositoryItsProgressWatchedAndRebuilt() throws Exception {
        long model = modelWithMembers();
        // User 2 is a non-administrator who holds only a data permission row on the model, and
        // that is not enough to vectorize it: the click ends in the refusal tip.
        save("bos_user", "id", 2L, "isadmin", false);
        save("perm_userdimobj", "user", 2L, "entitynum", "fidm_model", "dimobjid", model);
        RequestContext.get().setCurrUserId(2L);
        FormView refused = openModels();
        Host.selectRows(refused, 0);
        Host.itemClick(refused, "btn_vc");
        assertEquals("tip: 您不是该体系管理员，无法操作。", last(refused));

        // Back as user 1 the button is visible, the click asks for confirmation, and confirming
        // writes exactly one fidm_vector_model record.
        RequestContext.get().setCurrUserId(1L);
        FormView list = openModels();
        assertEquals(Boolean.TRUE, list.getVisible().get("btn_vc"));
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_vc");
        assertEquals("confirm: 确认是否向量化该体系模型？该过程为异步任务，处理完成后才可以使用。", last(list));
        Host.confirm(list, true);

        List<DynamicObject> vectors = Store.query("fidm_vector_model", null);
        assertEquals(1, vectors.size());
        long repo = vectors.get(0).getLong("vectorid");
        // fileurl stores the path wrapped in JSON array brackets and quotes; stripping [, ] and "
        // leaves a path relative to the cache file folder.
        String url = vectors.get(0).getString("fileurl").replaceAll("[\\[\\]\"]", "");
        List<String> lines = Files.readAllLines(new File(CacheFactory.fileFolder(), url).toPath(), Charset.defaultCharset());
        assertEquals(17, lines.size());
        assertTrue(lines.get(0).contains("Entity 0"));

        // 10 chunks a status query: created (0 of 17), running (10 of 17), then available
        FormView watch = status(list);
        assertEquals(Boolean.TRUE, watch.getVisible().get("processing"));
        // Rebuilding while the repository is still processing is refused with a tip instead of a
        // confirmation.
        Host.click(watch, "btn_rebuild");
        assertEquals("tip: 任务正在处理中，请稍后再试。", last(watch));
        // This tick polls the status again and brings it to available, with a full progress bar
        // and the success icon shown.
        Host.tick(watch, "progressbarap");
        assertEquals("当前可用。", tip(watch));
        assertEquals(100, ((ProgressBar) watch.getControl("progressbarap")).getPercent());
        assertEquals(Boolean.TRUE, watch.getVisible().get("success"));
        watch.close();

        // with a repository the status window opens at once; rebuilding replaces the repository
        Host.itemClick(list, "btn_vc");
        watch = status(list);
        Host.click(watch, "btn_rebuild");
        // On an available repository, rebuild closes the status window and raises its confirmation
        // on the list view.
        assertTrue(watch.isClosed());
        assertEquals("confirm: 重建向量化模型预计耗时较长，是否继续？", last(list));
        Host.confirm(list, true);
        vectors = Store.query("fidm_vector_model", null);
        assertEquals(1, vectors.size());
        // There is still one vector record and one gai_repo_info row, but with a new vector id, so
        // the rebuild replaced the repository rather than adding a second one.
        assertNotEquals(repo, vectors.get(0).getLong("vectorid"));
        assertEquals(1, Store.query("gai_repo_info", null).size());
        assertEquals(Boolean.TRUE, status(list).getVisible().get("processing"));

        // a repository whose file is gone fails, and the later ticks keep the failed icon
        new File(CacheFactory.fileFolder(), vectors.get(0).getString("fileurl").replaceAll("[\\[\\]\"]", "")).delete();
        // Two ticks are run so that the check covers the state after the failure has already been
        // reported once.
        Host.tick(status(list), "progressbarap");
        Host.tick(status(list), "progressbarap");
        assertEquals(Boolean.TRUE, status(list).getVisible().get("failed"));
    }
}
