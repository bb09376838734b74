package kd.bos.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * Host stand-in: the start. It plays the platform and the user's browser: loads records into the
 * store, opens a form (the disclosure app home by default) and reads one command a line.
 * Arguments: [--data FILE.json] [FORM_ID].
 */
public class Console {
    private static final String HELP = String.join("\n",
            "open FORM [app=APP] [NAME=VALUE ...]  open a form from the current one (into the home's tabs)",
            "list ENTITY [app=APP]                 open the list of a bill or base-data entity",
            "set FIELD VALUE [ROW]                 set a field (a base-data field takes the id; '' an empty text), of an entry row",
            "addrow ENTRY | delrow ENTRY N [N ...] add a row to an entry | delete rows of an entry",
            "tick KEY                              one tick of a started progress bar",
            "click KEY | item KEY                  click a button | a toolbar item",
            "tab CONTROL KEY                       select a tab",
            "node TREE ID | check TREE ID [ID ...] click a tree node | tick (or untick) tree nodes",
            "custom CONTROL EVENT [ARGS]           a custom control's event (ARGS: the rest of the line)",
            "row ENTRY N [N ...]                   click row N (from 0) of an entry | tick several rows",
            "select N [N ...] | link N FIELD [ENTRY] select rows of a list | click a row's hyperlink (of a list, or an entry)",
            "search CONTROL TEXT                   enter a text in a search box",
            "upload CONTROL PATH                   upload a local file to an attachment panel",
            "f7 FIELD                              list what a base-data field's picker offers",
            "pick FIELD ID                         pick a row (by id) in a base-data field's picker",
            "cell ENTRY N FIELD                    click a field's cell in row N of an entry",
            "confirm yes|no                        answer the confirm box",
            "op KEY                                run an operation (save, delete)",
            "show                                  show the current form",
            "forms | switch PAGEID|FORM            list the open forms | make one current (by page or form id)",
            "close                                 close the current form",
            "user ID                               act as another user",
            "rows ENTITY                           list the stored rows of an entity",
            "help | quit");

    private FormView current;

    public static void main(String[] args) throws Exception {
        String form = "fidm_apphome";
        Store.save(userRow(1L, "administrator", true));
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                Store.loadJson(new String(Files.readAllBytes(new File(args[++i]).toPath()), StandardCharsets.UTF_8));
            } else {
                form = args[i];
            }
        }
        Console console = new Console();
        console.current = Host.open(form, null);
        console.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if ("quit".equals(line)) {
                break;
            }
            System.out.println("> " + line);
            try {
                console.run(line.split("\\s+"));
                console.follow();
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            console.print();
        }
    }

    private static DynamicObject userRow(long id, String name, boolean admin) {
        DynamicObject user = Store.newObject("bos_user");
        user.set("id", id);
        user.set("number", name);
        user.set("name", name);
        user.set("isadmin", admin);
        return user;
    }

    /** As in the browser, a dialog that opened is acted on until it closes; a closed form gives way to its parent. */
    private void follow() {
        while (current.isClosed() && current.getParentView() != null) {
            current = (FormView) current.getParentView();
        }
        for (boolean found = true; found; ) {
            found = false;
            for (FormView child : current.getChildren().values()) {
                if (!child.isClosed() && child.getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                    current = child;
                    found = true;
                }
            }
        }
    }

    private void run(String[] cmd) {
        switch (cmd[0]) {
            case "list":
            case "open":
                FormShowParameter param = new FormShowParameter();
                if ("list".equals(cmd[0])) {
                    param = new kd.bos.list.ListShowParameter();
                    ((kd.bos.list.ListShowParameter) param).setBillFormId(cmd[1]);
                } else {
                    param.setFormId(cmd[1]);
                }
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                for (int i = 2; i < cmd.length; i++) {
                    String[] kv = cmd[i].split("=", 2);
                    if ("app".equals(kv[0])) {
                        param.setAppId(kv[1]);
                    } else if ("form".equals(kv[0]) && param instanceof kd.bos.list.ListShowParameter) {
                        param.setFormId(kv[1]);
                    } else if (kv[0].startsWith("style.")) {
                        // a parameter of the place the form opens in (a home page card's cardId)
                        param.getOpenStyle().getCustParam().put(kv[0].substring(6), kv[1]);
                    } else {
                        // a value in braces is an object of fields (JSON without spaces), one in
                        // single quotes the text between them, true or false a flag, digits ending in L a number (long),
                        // one in brackets a list (JSON without spaces)
                        param.setCustomParam(kv[0], kv[1].startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(kv[1])
                                : kv[1].startsWith("[") ? (Object) com.alibaba.fastjson.JSON.parseArray(kv[1])
                                : kv[1].matches("\\d+L") ? (Object) Long.valueOf(kv[1].substring(0, kv[1].length() - 1))
                                : kv[1].startsWith("'") ? kv[1].substring(1, kv[1].length() - 1)
                                : "true".equals(kv[1]) || "false".equals(kv[1]) ? Boolean.valueOf(kv[1]) : kv[1]);
                    }
                }
                FormView opened = Host.open(param, current);
                current = opened == null ? current : opened;
                break;
            case "set":
                // a value in single quotes is the text between them ('' an empty text)
                String value = cmd.length > 2 && cmd[2].matches("'.*'") ? cmd[2].substring(1, cmd[2].length() - 1) : cmd.length > 2 ? cmd[2] : null;
                if (cmd.length > 3) {
                    Host.setValue(current, cmd[1], value, Integer.parseInt(cmd[3]));
                } else {
                    Host.setValue(current, cmd[1], value);
                }
                break;
            case "pick":
                Host.pick(current, cmd[1], cmd[2]);
                break;
            case "cell":
                Host.cellClick(current, cmd[1], Integer.parseInt(cmd[2]), cmd[3]);
                break;
            case "delrow":
                Host.deleteEntryRows(current, cmd[1], java.util.Arrays.stream(cmd).skip(2).mapToInt(Integer::parseInt).toArray());
                break;
            case "search":
                Host.search(current, cmd[1], cmd.length > 2 ? String.join(" ", java.util.Arrays.copyOfRange(cmd, 2, cmd.length)) : "");
                break;
            case "upload":
                Host.upload(current, cmd[1], cmd[2]);
                break;
            case "addrow":
                Host.addEntryRow(current, cmd[1]);
                break;
            case "tick":
                Host.tick(current, cmd[1]);
                break;
            case "click":
                Host.click(current, cmd[1]);
                break;
            case "item":
                Host.itemClick(current, cmd[1]);
                break;
            case "tab":
                Host.selectTab(current, cmd[1], cmd[2]);
                break;
            case "node":
                Host.treeNodeClick(current, cmd[1], cmd[2]);
                break;
            case "check":
                Host.treeNodeCheck(current, cmd[1], java.util.Arrays.copyOfRange(cmd, 2, cmd.length));
                break;
            case "custom":
                Host.customEvent(current, cmd[1], cmd[2], cmd.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(cmd, 3, cmd.length)) : null);
                break;
            case "row":
                if (cmd.length > 3) {
                    Host.selectEntryRows(current, cmd[1], java.util.Arrays.stream(cmd).skip(2).mapToInt(Integer::parseInt).toArray());
                } else {
                    Host.rowClick(current, cmd[1], Integer.parseInt(cmd[2]));
                }
                break;
            case "select":
                Host.selectRows(current, java.util.Arrays.stream(cmd).skip(1).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                if (cmd.length > 3) {
                    Host.hyperLink(current, cmd[3], Integer.parseInt(cmd[1]), cmd[2]);
                } else {
                    Host.hyperLink(current, Integer.parseInt(cmd[1]), cmd[2]);
                }
                break;
            case "confirm":
                Host.confirm(current, "yes".equalsIgnoreCase(cmd[1]));
                break;
            case "op":
                Host.run(current, () -> Host.invokeOperation(current, cmd[1]));
                break;
            case "f7":
                Host.f7(current, cmd[1]).forEach(r -> System.out.println("  " + r.getPkValue() + " " + r.getString("number") + " " + r.getString("name")));
                break;
            case "show":
                show();
                break;
            case "forms":
                Host.views().forEach((id, v) -> System.out.println("  " + id + (v == current ? " *" : "")));
                break;
            case "switch":
                FormView found = Host.findView(cmd[1]);
                for (FormView v : Host.views().values()) {
                    found = found == null && v.getEntityId().equals(cmd[1]) ? v : found;
                }
                if (found == null) {
                    throw new IllegalArgumentException("no open form " + cmd[1]);
                }
                current = found;
                break;
            case "close":
                FormView parent = (FormView) current.getParentView();
                current.close();
                current = parent == null || !current.isClosed() ? current : parent;
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(cmd[1]));
                break;
            case "rows":
                Store.query(cmd[1], null).forEach(r -> System.out.println("  " + r));
                break;
            default:
                System.out.println(HELP);
        }
    }

    private void show() {
        System.out.println("  form " + current.getEntityId() + " (" + current.getPageId() + ")" + (current.isClosed() ? " closed" : ""));
        if (current.getModel() != null) {
            for (IDataEntityProperty p : current.getModel().getDataEntityType().getProperties()) {
                Object v = current.getModel().getValue(p.getName());
                if (v instanceof List) {
                    System.out.println("  " + p.getName() + ":");
                    ((List<?>) v).forEach(r -> System.out.println("    " + (r instanceof DynamicObject ? ((DynamicObject) r).values() : r)));
                } else {
                    System.out.println("  " + p.getName() + " = " + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                }
            }
        }
        if (current.getControl(Host.LIST_KEY) instanceof kd.bos.list.BillList) {
            System.out.println("  list:");
            System.out.println("    columns: " + ((kd.bos.list.BillList) current.getControl(Host.LIST_KEY)).getListColumns().stream()
                    .filter(c -> ((kd.bos.list.ListColumn) c).getVisible() != 0).map(kd.bos.list.IListColumn::getListFieldKey)
                    .collect(java.util.stream.Collectors.joining(", ")));
            ((kd.bos.list.BillList) current.getControl(Host.LIST_KEY)).getPageData().forEach(r -> System.out.println("    " + r.values()));
        }
        for (String key : current.getMeta().controlKeys()) {
            Object control = current.getControl(key);
            if (control instanceof kd.bos.form.control.Label) {
                System.out.println("  " + key + ": " + ((kd.bos.form.control.Label) control).getText());
            } else if (control instanceof kd.bos.form.control.ProgressBar) {
                System.out.println("  " + key + ": " + ((kd.bos.form.control.ProgressBar) control).getPercent() + "%");
            } else if (control instanceof kd.bos.ext.form.control.CustomControl) {
                System.out.println("  " + key + ": " + ((kd.bos.ext.form.control.CustomControl) control).getData());
            } else if (control instanceof kd.bos.form.control.TreeView) {
                System.out.println("  " + key + " tree:");
                showNodes((kd.bos.form.control.TreeView) control, ((kd.bos.form.control.TreeView) control).getNodes(), "    ");
            }
        }
        print(current.getEnabled(), "enabled");
        print(current.getVisible(), "visible");
        current.getMessages().forEach(m -> System.out.println("  shown " + m));
    }

    /** The nodes, depth first: id, parent, text, and whether the node is focused or ticked. */
    private static void showNodes(kd.bos.form.control.TreeView tree, List<kd.bos.entity.tree.TreeNode> nodes, String indent) {
        Map<String, Object> focus = tree.getTreeState().getFocusNode();
        for (kd.bos.entity.tree.TreeNode n : nodes == null ? java.util.Collections.<kd.bos.entity.tree.TreeNode>emptyList() : nodes) {
            System.out.println(indent + n.getId() + " (parent " + n.getParentid() + ") " + n.getText()
                    + (focus != null && n.getId().equals(focus.get("id")) ? " [focus]" : "")
                    + (tree.getTreeState().getCheckedNodeIds().contains(n.getId()) ? " [ticked]" : ""));
            showNodes(tree, n.getChildren(), indent + "  ");
        }
    }

    private static void print(Map<String, Boolean> state, String name) {
        state.forEach((k, v) -> System.out.println("  " + k + " " + name + " " + v));
    }

    private void print() {
        List<String> shown = Host.takeShown();
        shown.forEach(s -> System.out.println("< " + s));
        if (current == null) {
            System.out.println("< no form is open");
        }
    }
}
