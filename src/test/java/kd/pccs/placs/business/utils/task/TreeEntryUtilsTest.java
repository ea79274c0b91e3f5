/*
 * Checks TreeEntryUtils on the taskentity rows of a master-plan form. Upgrade and downgrade move a
 * row with its subtree and update pid, level and isleaf. A refusal adds a message to the view and
 * leaves the rows as they were. Every test builds the same five-row tree in a new form, with
 * parents linked through pid and depth held in level.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.openForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormView;
import kd.pccs.placs.common.enums.PlanTypeEnum;

import org.junit.jupiter.api.Test;

/**
 * Row moves on the task tree A > B > C, A > D, E of a master plan's task rows (rows 0 to 4).
 */
class TreeEntryUtilsTest {
    private static final String PLAN = "placs_masterplan";

    private static FormView tree() {
        FormView view = openForm(newObject(PLAN), null);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        // Each entry is name, parent name or 0 for a root, level and isleaf. Rows are in tree
        // order, so each subtree directly follows its root.
        Object[][] tree = {{"A", 0, 1, false}, {"B", "A", 2, false}, {"C", "B", 3, true}, {"D", "A", 2, true}, {"E", 0, 1, true}};
        for (Object[] node : tree) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            // The id is 100 plus the letter's character code, A giving 165. pid uses the same
            // formula, so assertNode can rebuild it from a letter.
            row.set("id", 100 + node[0].toString().charAt(0));
            row.set("name", node[0]);
            row.set("pid", node[1].equals(0) ? 0 : 100 + node[1].toString().charAt(0));
            row.set("level", node[2]);
            row.set("isleaf", node[3]);
            rows.add(row);
        }
        return view;
    }

    private static FormView treeAt(int currentRow) {
        FormView view = tree();
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("taskentity", currentRow);
        return view;
    }

    /** The tree less one row, the current row counted after the removal. */
    private static FormView treeWithout(int removedRow, int currentRow) {
        // Removing a row shifts later rows up, so currentRow indexes the shortened list.
        FormView view = tree();
        view.getModel().getEntryEntity("taskentity").remove(removedRow);
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("taskentity", currentRow);
        return view;
    }

    private static void assertNode(IDataModel model, int row, String parent, int level, boolean leaf) {
        // pid reads back as a long with 0 for a root, hence the boxing to Long. Level is compared
        // with compareTo, so a BigDecimal of another scale still matches.
        assertEquals(parent == null ? 0L : (Object) (long) (100 + parent.charAt(0)), model.getValue("pid", row), "pid");
        assertEquals(0, new BigDecimal(level).compareTo((BigDecimal) model.getValue("level", row)), "level");
        assertEquals(leaf, model.getValue("isleaf", row), "isleaf");
    }

    @Test
    void upgradeMovesTheRowAndItsSubtreeUpOneLevel() {
        FormView view = treeAt(1);
        TreeEntryUtils.upgradeRow(view, view.getModel(), new int[]{1}, PLAN, APP_ID);
        // B becomes a root and takes C up to level 2. A still has D, so it stays a non-leaf.
        assertNode(view.getModel(), 1, null, 1, false);
        assertNode(view.getModel(), 2, "B", 2, true);
        assertNode(view.getModel(), 0, null, 1, false);

        FormView onlyChild = treeAt(2);
        TreeEntryUtils.upgradeRow(onlyChild, onlyChild.getModel(), new int[]{2}, PLAN, APP_ID);
        // C moves from B to A at level 2, and B, having lost its only child, becomes a leaf.
        assertNode(onlyChild.getModel(), 2, "A", 2, true);
        assertNode(onlyChild.getModel(), 1, "A", 2, true);

        FormView root = treeAt(0);
        TreeEntryUtils.upgradeRow(root, root.getModel(), new int[]{0}, PLAN, APP_ID);
        TreeEntryUtils.upgradeRow(root, root.getModel(), new int[0], PLAN, APP_ID);
        // Both refusals are collected in order: one for the root, one for the empty selection.
        assertEquals(List.of("当前节点为根节点，无法升级。", "请先选中行。"), root.getMessages());
        assertNode(root.getModel(), 0, null, 1, false);
    }

    @Test
    void downgradeMovesTheRowUnderItsPrecedingSibling() {
        FormView view = treeAt(3);
        TreeEntryUtils.downgradeRow(view, view.getModel(), new int[]{3}, PLAN, APP_ID);
        // D goes under its preceding sibling B at level 3. B already had C, so it stays a
        // non-leaf.
        assertNode(view.getModel(), 3, "B", 3, true);
        assertNode(view.getModel(), 1, "A", 2, false);

        FormView subtree = treeAt(4);
        TreeEntryUtils.downgradeRow(subtree, subtree.getModel(), new int[]{4}, PLAN, APP_ID);
        // E's preceding root is A, so E becomes A's child at level 2 even though A's subtree lies
        // between them.
        assertNode(subtree.getModel(), 4, "A", 2, true);

        FormView first = treeAt(1);
        TreeEntryUtils.downgradeRow(first, first.getModel(), new int[]{1}, PLAN, APP_ID);
        assertEquals(List.of("该节点是本级节点的第一个节点，不允许降级。"), first.getMessages());
        assertNode(first.getModel(), 1, "A", 2, false);
    }

    @Test
    void deptPlanDecompositionTaskIsNotUpgradedOutOfAnImportedParent() {
        // A > B > C, E: B is A's only child.
        FormView view = treeWithout(3, 1);
        IDataModel model = view.getModel();
        model.setValue("relationtask", newObject("placs_task"), 0);
        model.setValue("belongplantype", newObject("placs_majortype", "plantype", PlanTypeEnum.DEPTFENJIEPLAN.getValue()), 1);
        // B's plan type marks it as a department decomposition task and A has a related task, so
        // in the dept plan the upgrade is refused. A keeps B and stays a non-leaf.
        TreeEntryUtils.upgradeRow(view, model, new int[]{1}, "placs_deptplan", APP_ID);
        assertEquals(List.of("当前分解任务的父级为引入任务，不允许升级。"), view.getMessages());
        assertNode(model, 0, null, 1, false);
        assertNode(model, 1, "A", 2, false);
    }

    @Test
    void refusedDowngradeLeavesTheWouldBeParentALeaf() {
        // A > B, A > D, E: D would go under the leaf B, an imported task of the dept plan.
        FormView view = treeWithout(2, 2);
        IDataModel model = view.getModel();
        model.setValue("isleaf", true, 1);
        model.setValue("relationtask", newObject("placs_task"), 1);
        // B is a leaf with a related task, so D may not go under it. B stays a leaf.
        TreeEntryUtils.downgradeRow(view, model, new int[]{2}, "placs_deptplan", APP_ID);
        assertEquals(List.of("该节点不能降级为引入任务的子级。"), view.getMessages());
        assertNode(model, 1, "A", 2, true);
        assertNode(model, 2, "A", 2, true);
    }

    @Test
    void rowsMoveOnlyAmongSiblings() {
        IDataModel model = tree().getModel();
        // Moving up needs a preceding sibling: D has B and E has A, while B is A's first child and
        // A is the first root.
        assertTrue(TreeEntryUtils.isAllowMoveUp(model, new int[]{3}, "taskentity"));
        assertTrue(TreeEntryUtils.isAllowMoveUp(model, new int[]{4}, "taskentity"));
        assertFalse(TreeEntryUtils.isAllowMoveUp(model, new int[]{1}, "taskentity"));
        assertFalse(TreeEntryUtils.isAllowMoveUp(model, new int[]{0}, "taskentity"));
        assertTrue(TreeEntryUtils.isAllowMoveDown(model, new int[]{1}, "taskentity"));
        assertTrue(TreeEntryUtils.isAllowMoveDown(model, new int[]{0}, "taskentity"));
        assertFalse(TreeEntryUtils.isAllowMoveDown(model, new int[]{3}, "taskentity"));
        assertFalse(TreeEntryUtils.isAllowMoveDown(model, new int[]{4}, "taskentity"));
        // B alone could move down, but E in the same selection cannot, and the whole selection is
        // refused.
        assertFalse(TreeEntryUtils.isAllowMoveDown(model, new int[]{1, 4}, "taskentity"));
    }

    @Test
    void selectedRowsComeWithAllTheirDescendants() {
        DynamicObjectCollection rows = tree().getModel().getEntryEntity("taskentity");
        // Selecting A brings B, C and D; selecting B and E adds only C, since E is a leaf.
        assertEquals(Set.of(0, 1, 2, 3), TreeEntryUtils.getAllChildRowIndex(new int[]{0}, rows));
        assertEquals(Set.of(1, 2, 4), TreeEntryUtils.getAllChildRowIndex(new int[]{1, 4}, rows));
    }
}
