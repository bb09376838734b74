/*
 * Drives the user and group picker fidm_selectuser. It opens with a UserAndGroupSelectData of
 * earlier choices and lists groups before users in userentry, with every row ticked. Rows are
 * added through the adduser and addusergroup pickers, and deluser drops the focused row. On OK it
 * returns the ticked rows as JSON, split again into users and groups. The helpers render rows as
 * entity:name and returned items as names, so results compare as strings.
 */
package kd.epm.far.formplugin.common.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.common.other.dto.UserAndGroupSelectData;
import kd.epm.far.business.common.other.dto.UserAndGroupSelectItem;
import kd.epm.far.formplugin.HostTestBase;

public class FidmSelectUserTest extends HostTestBase {

    /**
     * Saves a row that uses the same value as number and name, and returns its key.
     */
    private static long id(String entity, String name) {
        return DynamicObject.toLong(save(entity, "number", name, "name", name).getPkValue());
    }

    /**
     * etype names the source entity, bos_user or bos_usergroup, and eusers refers to the chosen
     * record.
     */
    private static String rows(FormView view) {
        return view.getModel().getEntryEntity("userentry").stream()
                .map(r -> r.getString("etype") + ":" + r.getDynamicObject("eusers").getString("name")).collect(Collectors.toList()).toString();
    }

    private static String names(List<UserAndGroupSelectItem> items) {
        return items.stream().map(UserAndGroupSelectItem::getName).collect(Collectors.toList()).toString();
    }

    /** Opens the picker of a toolbar item, ticks rows of its list and closes it. */
    private static void pick(FormView view, String item, int... rows) {
        Host.itemClick(view, item);
        // The opened picker is taken as the view's first child, and rows are indexes into that
        // picker's list.
        FormView picker = view.getChildren().values().iterator().next();
        Host.selectRows(picker, rows);
        picker.close();
    }

    @Test
    public void usersAndGroupsArePickedAndReturned() {
        long alice = id("bos_user", "Alice");
        id("bos_user", "Bob");
        long finance = id("bos_usergroup", "Finance");
        id("bos_usergroup", "Audit");
        UserAndGroupSelectData input = new UserAndGroupSelectData();
        input.getUsers().add(new UserAndGroupSelectItem(alice, "Alice"));
        input.getUserGourps().add(new UserAndGroupSelectItem(finance, "Finance"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_selectuser");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("formInputParam", JSON.toJSONString(input));
        FormView view = Host.open(param, Host.open("fidm_apphome", null));
        EntryGrid grid = view.getControl("userentry");
        // Groups come first: Finance precedes Alice, and both input rows start ticked.
        assertEquals("[bos_usergroup:Finance, bos_user:Alice]", rows(view));
        assertArrayEquals(new int[]{0, 1}, grid.getSelectRows());

        // Only Bob and Audit become new rows; they are appended after the existing ones, and every
        // row stays ticked.
        pick(view, "adduser", 1, 2);
        pick(view, "addusergroup", 1);
        assertEquals("[bos_usergroup:Finance, bos_user:Alice, bos_user:Bob, bos_usergroup:Audit]", rows(view));
        assertArrayEquals(new int[]{0, 1, 2, 3}, grid.getSelectRows());

        // deluser removes the clicked row, Alice at index 1; a second deluser with no row focused
        // only shows the select-a-row tip.
        Host.rowClick(view, "userentry", 1);
        Host.itemClick(view, "deluser");
        assertEquals("[bos_usergroup:Finance, bos_user:Bob, bos_usergroup:Audit]", rows(view));
        Host.itemClick(view, "deluser");
        assertTrue(view.getMessages().contains("tip: 请先选择操作数据行。"));

        // Only the ticked rows 1 and 2, Bob and Audit, are returned, so Finance is left out.
        Host.selectEntryRows(view, "userentry", 1, 2);
        Host.click(view, "btnok");
        UserAndGroupSelectData picked = JSON.parseObject((String) view.getReturnData(), UserAndGroupSelectData.class);
        assertEquals("[Bob]", names(picked.getUsers()));
        assertEquals("[Audit]", names(picked.getUserGourps()));
        assertTrue(view.isClosed());
    }
}
