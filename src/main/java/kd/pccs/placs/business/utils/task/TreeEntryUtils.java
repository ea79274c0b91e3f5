/*
 * Edits a task tree that is stored as a flat entry grid. Each row holds its own id, its parent id
 * in pid (0 at the top), a numeric level and an isleaf flag, and the code expects a row's
 * descendants to follow it as one unbroken block. upgradeRow and downgradeRow act on the grid's
 * current row: they check plan-specific rules and show a message or throw when a move is refused,
 * then rewrite pid and isleaf, shift level across the block found by findLastChildIndex, and
 * refresh the grid. isAllowMoveUp and isAllowMoveDown only report whether a selection of rows
 * sharing one parent has a sibling to move past. getAllChildRowIndex expands a selection to the
 * selected rows plus their descendants through a pid index, while insertRowObjToEntry and
 * setRowObj rebuild rows from row objects using an old-id-to-new-index map that the caller
 * supplies.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Static helpers with no state of their own; every method reads and writes through the model, view
 * or collection passed in.
 */
public class TreeEntryUtils {

    /**
     * insertRowObjToEntry compares its type argument only with UPGRADE and lowers the level by one
     * on a match; any other value, this one included, raises it by one.
     */
    private final static String DOWNGRADE = "downgrade";
    private final static String UPGRADE = "upgrade";

    /**
     * Private so the class is reached only through its static methods.
     */
    private TreeEntryUtils() {

    }

    /**
     * Moves the current row one level up so that it becomes a sibling of its former parent.
     * selRows is only checked for being empty; the row that moves is the grid's current row index.
     * Every refusal comes before the first write, so an early return leaves the grid unchanged.
     * Example: row 3 at level 3, whose parent P at row 2 has pid G, gets pid G, and it and each of
     * its descendants lose one level.
     */
    public static void upgradeRow(IFormView view, IDataModel model, int[] selRows, String entityId, String appId) {
        if (selRows.length <= 0) {
            view.showMessage(ResManager.loadKDStringExt("请先选中行。", "TreeEntryUtils_10", "pccs-placs-business"));
            return;
        }
        //获取选中分录行索引
        int beginSeq = model.getEntryCurrentRowIndex("taskentity");

        //控制根节点且控制一级节点不能升级
        int level = ((BigDecimal) model.getValue("level", beginSeq)).intValue();
        // A level 1 row has no parent to move above, so the move is refused here.
        if (level == 1) {
            view.showMessage(ResManager.loadKDStringExt("当前节点为根节点，无法升级。", "TreeEntryUtils_13", "pccs-placs-business"));
            return;
        }

        DynamicObject currentRow = model.getEntryRowEntity("taskentity", beginSeq);

        //若为专项计划且节点由主项计划引入，不允许升级
        String formId = view.getFormShowParameter().getFormId();
        // This check keys on the form id rather than entityId and applies only to the special plan
        // form. A row with relationtask set keeps its position.
        if ((appId +"_specialplan").equals(formId) && currentRow.getDynamicObject("relationtask") != null) {
            view.showMessage(ResManager.loadKDStringExt("当前节点由主项计划引入，不允许升级。", "TreeEntryUtils_14", "pccs-placs-business"));
            return;
        }

        //获取当前节点最后一个子孙节点
        int endSeq = findLastChildIndex(beginSeq, model);
        String parentTaskId = currentRow.getString("pid");

        //判断父节点是否是主项任务，如果是，不允许升级
        for (int i = beginSeq - 1; i >= 0; i--) {
            DynamicObject seqTask = model.getEntryRowEntity("taskentity", i);
            String pid = seqTask.getString("pid");
            // Walks upward to the parent row. A parent that is not top-level (its pid is not "0")
            // and carries a relationtask blocks the move; a top-level parent with a relationtask
            // does not.
            if (parentTaskId.equals(seqTask.getPkValue().toString()) && !pid.equals("0") && seqTask.getDynamicObject("relationtask") != null) {
                view.showMessage(ResManager.loadKDStringExt("上级节点为主项任务，不允许升级。", "TreeEntryUtils_3", "pccs-placs-business"));
                return;
            }
        }

        int parentTaskIndex = -1;
        String grandpaId = null;
        boolean parentBecomesLeaf = false;
        // Second upward walk to the parent row. It records the parent's index and the grandparent
        // id, and checks whether the parent keeps another child. The sibling scan runs from the
        // row after the parent to the end of the grid and skips only the moving row; the moving
        // row's descendants have a different pid and do not count. Example: parent at row 2,
        // moving row at 3, rows 4 and 5 its children, and no other row with the parent's id as
        // pid, so parentBecomesLeaf is true.
        for (int i = beginSeq - 1; i >= 0; i--) {
            DynamicObject entry = model.getEntryRowEntity("taskentity", i);
            String curTaskId = entry.getString("id");
            if (StringUtils.equals(curTaskId, parentTaskId)) {
                boolean hasOtherChild = false;
                //查找同级节点，是否存在
                DynamicObjectCollection tasks = model.getEntryEntity("taskentity");
                int index = i + 1;
                for (; index < tasks.size(); index++) {
                    if (index != beginSeq && tasks.get(index).getString("pid").equals(parentTaskId)) {
                        hasOtherChild = true;
                        break;
                    }
                }
                parentBecomesLeaf = !hasOtherChild;
                parentTaskIndex = i;
                grandpaId = entry.getString("pid");
                break;
            }
        }

        //查找祖父节点的下标
        int grandpaIndex = -1;
        for (int i = parentTaskIndex - 1; i >= 0; i--) {
            DynamicObject entry = model.getEntryRowEntity("taskentity", i);
            String curTaskId = entry.getString("id");
            if (StringUtils.equals(curTaskId, grandpaId)) {
                grandpaIndex = i;
                break;
            }

        }
        // Department plan only, and only when the parent row was found: a row whose plan type is
        // DEPTFENJIEPLAN cannot leave a parent that has a relationtask.
        if (StringUtils.equalsIgnoreCase(entityId, appId + "_" + "deptplan") && parentTaskIndex != -1) {
            if (StringUtils.equalsIgnoreCase(entityId, appId+ "_" + "deptplan")) {
                DynamicObject relationTask = (DynamicObject) model.getValue("relationtask", parentTaskIndex);
                DynamicObject plantype = currentRow.getDynamicObject("belongplantype");
                if (relationTask != null && plantype != null && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                    // 当前节点是分解计划并且父级为引入任务，不允许升级
                    view.showMessage(ResManager.loadKDStringExt("当前分解任务的父级为引入任务，不允许升级。", "TreeEntryUtils_15", "pccs-placs-business"));
                    return;
                }
            }
        }
        // Writes start here; isleaf is set directly on the parent's row entity, not through
        // setValue.
        if (parentBecomesLeaf) {
            //无其他同级节点，修改父亲节点为叶子节点，
            model.getEntryRowEntity("taskentity", parentTaskIndex).set("isleaf", true);
        }
        // Re-read so that the pid change lands on the row now at beginSeq. A null grandpaId means
        // no parent row was found above, and the row then gets pid 0. When the parent was
        // top-level, grandpaId is that parent's pid, so the row takes the same top-level pid.
        currentRow = model.getEntryRowEntity("taskentity", beginSeq);
        // 更改当前节点的父节点
        currentRow.set("pid", grandpaId == null ? 0 : grandpaId);
        // 更改所有子节点的层级
        for (int i = beginSeq; i <= endSeq; i++) {
            DynamicObject entry = model.getEntryRowEntity("taskentity", i);
            // endSeq was found before any edit, so this covers exactly the moved row and its
            // block. Example: rows 3 to 5 at levels 3, 4, 4 become 2, 3, 3. Descendants keep their
            // pid, so only their depth changes.
            model.setValue("level", entry.getBigDecimal("level").subtract(BigDecimal.ONE), i);
        }
        // 更新model cache, 刷新页面
        model.updateEntryCache(model.getEntryEntity("taskentity"));
        // pid and isleaf were set straight on the row entities, so the entry cache is rewritten
        // from the collection before the grid is redrawn.
        view.updateView("taskentity");
    }


    /**
     * Moves the current row one level down under its nearest earlier sibling, found by
     * findLastSameParentTask, which becomes its parent. As in upgradeRow, selRows is only checked
     * for being empty. Some refusals here throw KDBizException instead of showing a message. The
     * last row of the block is marked isleaf before the plan checks run, because in a contiguous
     * block that row has no children after it. Example: sibling S at row 4, its children at rows 5
     * and 6, and the current row at 7; the current row gets pid S, and it and its descendants gain
     * one level.
     */
    public static void downgradeRow(IFormView view, IDataModel model, int[] selRows, String entityId, String appId) {
        if (selRows.length <= 0) {
            view.showMessage(ResManager.loadKDStringExt("请先选中行", "TreeEntryUtils_0", "pccs-placs-business"));
            return;
        }
        // 获取选中分录行索引
        int beginSeq = model.getEntryCurrentRowIndex("taskentity");

        // 判断当前节点是否是本级的第一个节点
        boolean isFirstNode = checkFirstNode(beginSeq, view, model);
        // A row with no earlier sibling has nothing to go under. checkFirstNode has already shown
        // the message, so this method only returns.
        if (isFirstNode) {
            return;
        }

        // 获取当前节点最后一个子孙节点
        int endSeq = findLastChildIndex(beginSeq, model);

        // 最后一个子孙节点设为叶子节点
        model.setValue("isleaf", true, endSeq);
        // 父节点获取
        String parentTaskId = model.getEntryRowEntity("taskentity", beginSeq).getString("pid");
        // 查找和上级节点相同的节点
        DynamicObject parentTask = findLastSameParentTask(beginSeq, parentTaskId, model);

        //若为专项计划且所选节点由主项计划引入，不允许降级
        String formId = view.getFormShowParameter().getFormId();
        DynamicObject currentRow = model.getEntryRowEntity("taskentity", beginSeq);
        if ((appId +"_specialplan").equals(formId) && currentRow.getDynamicObject("relationtask") != null) {
            view.showMessage(ResManager.loadKDStringExt("当前节点由主项计划引入，不允许降级。", "TreeEntryUtils_16", "pccs-placs-business"));
            return;
        }

        // 判断上级节点类型,限制明细任务引入的
        if (parentTask != null && (appId +"_majorplan").equals(formId)) {
            // 获取上级节点的计划类型,判断上级节点是否明细任务引入
            DynamicObject belongPlanType = parentTask.getDynamicObject("belongplantype");
            // Major plan form only: a new parent that is not marked isleaf and whose plan type is
            // MAINPLAN is refused by throwing, which aborts the whole operation. The parent row
            // must carry a belongplantype object for this check.
            boolean isleaf = parentTask.getBoolean("isleaf");
            //上级节点为明细任务的计划类型为"1"时
            if (!isleaf && PlanTypeEnum.MAINPLAN.getValue().equals(belongPlanType.getString("plantype"))) {
                throw new KDBizException(ResManager.loadKDString("降级的上级节点为非明细主项任务，请重新选择。", "TreeEntryUtils_17", "pccs-placs-business"));
            }
        }
        // Special plan form only: a new parent linked to a relationtask that is not a leaf is
        // refused the same way.
        if (parentTask != null && (appId + "_specialplan").equals(formId)) {
            DynamicObject relationTask = parentTask.getDynamicObject("relationtask");
            if (relationTask != null && !relationTask.getBoolean("isleaf")) {
                throw new KDBizException(ResManager.loadKDString("降级的上级节点为非明细主项任务，请重新选择。", "TreeEntryUtils_17", "pccs-placs-business"));
            }
        }
        // 设置新的父节点属性
        // 1. 查找上级节点的下标
        int parentIndex = 0;
        // parentIndex starts at 0 and is only ever set to a non-negative index, so every
        // parentIndex >= 0 test below holds. When parentTask is null or its id is not found, row 0
        // is used.
        for (int i = (beginSeq - 1); i >= 0; i--) {
            DynamicObject entry = model.getEntryRowEntity("taskentity", i);
            String curTaskId = entry.getPkValue().toString();
            if (parentTask != null && curTaskId.equals(parentTask.getString("id"))) {
                parentIndex = i;
            }
        }
        // 如果是主项计划并且所降级的上级节点是关联节点不能降级
        if(StringUtils.equals(entityId,MetaDataUtil.getEntityId(appId,"masterplan"))
                && parentIndex >= 0 ){
            // Master plan only, with the entity id taken from MetaDataUtil rather than built by
            // concatenation. A new parent with a nonzero prechangetask_id is checked in the
            // database: all task ids that share its sourcetask are gathered, and the move is
            // refused if any special plan has relatedmastertask among them.
            long preChangeTaskId = model.getEntryRowEntity("taskentity", parentIndex).getLong("prechangetask_id");
            //判断上级节点是否关联节点
            if(preChangeTaskId != 0){
                long sourceTaskId = model.getEntryRowEntity("taskentity", parentIndex).getLong("sourcetask_id");
                Set<Long> taskIdSet = new HashSet<>(16);
                // Reads only the id of each task record in this app whose sourcetask equals the
                // parent row's sourcetask_id.
                DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(appId,"task"),
                        "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTaskId)});

                for(DynamicObject sameSourceTask : sameSourceTaskCol){
                    taskIdSet.add(sameSourceTask.getLong("id"));
                }
                QFilter relatedMasterTaskFilter = new QFilter("relatedmastertask", "in", taskIdSet);
                DynamicObject specPlan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(appId,"specialplan"), "id", new QFilter[]{relatedMasterTaskFilter});
                if (specPlan != null ) {
                    view.showMessage(ResManager.loadKDStringExt("该节点无法降级为子级，因为它被用作关联任务。", "TreeEntryUtils_18", "pccs-placs-business"));
                    return;
                }
            }
        }
        // Department plan only: a row cannot go under a parent that has a relationtask. After this
        // check, plans other than the department plan clear the new parent's pretask and logical
        // before it gains children.
        if (StringUtils.equalsIgnoreCase(entityId, appId + "_" + "deptplan") && parentIndex >= 0 ) {
            Object relationTask = model.getValue("relationtask", parentIndex);
            if(relationTask != null) {
                view.showMessage(ResManager.loadKDStringExt("该节点不能降级为引入任务的子级。", "TreeEntryUtils_12", "pccs-placs-business"));
                return;
            }
        }
        // 部门计划不清空上级节点的前置任务和逻辑关系
        if (!StringUtils.equalsIgnoreCase(entityId, appId + "_" + "deptplan")) {
            // 2. 上级节点的前置任务置空
            model.setValue("pretask", null, parentIndex);
            // 3. 上级节点的逻辑关系置空
            model.setValue("logical", null, parentIndex);
        }
        // 当前选中节点，父节点变成上一个同级节点
        Object parentTaskPkId = parentTask.getPkValue();
        // The previous sibling's primary key becomes the new pid. A null key ends the method
        // before pid, isleaf and levels change, but the isleaf and pretask/logical writes made
        // above stay.
        if (parentTaskPkId == null) {
            return;
        }

        //更改当前节点的父节点
        DynamicObject entryRowEntiry = model.getEntryRowEntity("taskentity", beginSeq);
        entryRowEntiry.set("pid", parentTaskPkId);
        // The new parent now has a child, so it is no longer a leaf.
        model.setValue("isleaf", false, parentIndex);

        // 更改所有子节点的层级
        for (int i = endSeq; i >= beginSeq; i--) {
            // Walks the block from its end back to the moved row and adds one level to each row.
            // Example: rows 7 to 9 at levels 2, 3, 3 become 3, 4, 4.
            DynamicObject curRowEntiry = model.getEntryRowEntity("taskentity", i);
            model.setValue("level", curRowEntiry.getBigDecimal("level").add(BigDecimal.ONE), i);
        }

        // 更新model cache, 刷新页面
        model.updateCache();
        // pid was set straight on the row entity, so the model cache is refreshed before the grid
        // is redrawn.
        view.updateView("taskentity");

    }

    /**
     * 判断是不是可以移动下
     */
    public static boolean isAllowMoveDown(IDataModel dataModel, int[] selectRows, String entryId) {
        // Takes the highest selected index. Moving down is allowed only when that row is not the
        // last row, when some row below it has the same pid (a later sibling, however many
        // descendant rows sit in between), and when every selected row shares that pid. Example:
        // selected rows 2 and 3 with pid P, rows 4 and 5 children of row 3, and row 6 with pid P
        // gives true.
        boolean bAllowMove = true;
        int maxRow = Integer.MIN_VALUE;
        for (int i : selectRows) {
            if (maxRow < i) {
                maxRow = i;
            }
        }
        int rowCount = dataModel.getEntryRowCount(entryId);
        if (maxRow >= rowCount - 1) {
            //最后一行
            bAllowMove = false;
        } else {
            bAllowMove = false;
            //下方存在与最下面一行pid相同的行时，才可以移动
            Object pid = dataModel.getEntryRowEntity(entryId, maxRow).get("pid");
            int j = 1;
            // The scan ends on the first sibling found or when the model gives null for the next
            // index.
            while (dataModel.getEntryRowEntity(entryId, maxRow + j) != null) {
                if (pid.equals(dataModel.getEntryRowEntity(entryId, maxRow + j).get("pid"))) {
                    bAllowMove = true;
                    break;
                }
                j++;
            }

            // Any selected row with a different pid turns the result to false, even after a
            // sibling was found below.
            for (int i : selectRows) {
                Object compPid = dataModel.getEntryRowEntity(entryId, i).get("pid");
                if (!pid.equals(compPid)) {
                    //选中行不属于同一父节点，不可以移动
                    bAllowMove = false;
                }
            }
            return bAllowMove;
        }
        return bAllowMove;
    }

    /**
     * 判断是不是可以移动上
     */
    public static boolean isAllowMoveUp(IDataModel dataModel, int[] selectRows, String entryId) {
        // Takes the lowest selected index. Row 0 cannot move up. Otherwise every selected row must
        // share that row's pid, and a pid other than "0" is compared with the primary key of the
        // row directly above; a match gives false.
        boolean bAllowMove = true;
        int minRow = Integer.MAX_VALUE;
        for (int i : selectRows) {
            if (minRow > i) {
                minRow = i;
            }

        }
        if (minRow <= 0) {
            //第一行不可以上移
            bAllowMove = false;
        } else {
            Object pid = dataModel.getEntryRowEntity(entryId, minRow).get("pid");
            for (int i : selectRows) {
                Object compPid = dataModel.getEntryRowEntity(entryId, i).get("pid");
                if (!pid.equals(compPid)) {
                    //选中行不属于同一父节点，不可以移动
                    bAllowMove = false;
                }
            }

            //上一行为父节点时，不可移动
            if (pid != null && !pid.toString().equals("0") && pid.toString().equals(dataModel.getEntryRowEntity(entryId, minRow - 1).getPkValue())) {
                bAllowMove = false;
            }

        }
        return bAllowMove;
    }

    // 寻找beginSeq最后一个子孙节点
    private static int findLastChildIndex(int beginSeq, IDataModel model) {
        // Returns the index of the last row in beginSeq's block. It keeps a set of the ids reached
        // so far and moves down while the next row's pid is in the set, adding that row's id; the
        // first row outside the set ends the walk. Example: row 3 has id A, row 4 has pid A and id
        // B, row 5 has pid B, and row 6 has pid X, so the result is 5. For the last row, or a row
        // with no child directly after it, the result is beginSeq.
        int endSeq = beginSeq;

        int rowCount = model.getEntryRowCount("taskentity") - 1; // 最后一行数据的序列号
        if (beginSeq < rowCount) {
            Long thisTaskId = model.getEntryRowEntity("taskentity", beginSeq).getLong("id");
            Set<Long> parents = new HashSet<Long>();
            parents.add(thisTaskId);

            for (; endSeq < rowCount; ) {
                endSeq++;
                DynamicObject nextRow = model.getEntryRowEntity("taskentity", endSeq);
                Long nextRowTaskParentId = nextRow.getLong("pid");
                if (parents.contains(nextRowTaskParentId)) {
                    parents.add(model.getEntryRowEntity("taskentity", endSeq).getLong("id"));
                } else {
                    // Steps back off the first row outside the block. If the walk reaches the last
                    // row without a break, endSeq stays at the last index.
                    endSeq--;
                    break;
                }
            }
        }

        return endSeq;
    }

    /**
     * 填充指定行数据
     *
     * @param rowObj 需要赋值行数据对象
     * @param seq    设值行号
     */
    private static void setRowObj(DynamicObject rowObj, int seq, IFormView view, String entityId, String appId) {
        // Copies the fields of rowObj into grid row seq, choosing the field list by entityId: one
        // list for the department plan, and the same list for master and special plans. Any other
        // entityId writes nothing. The values are written between beginInit and endInit, and each
        // field is then refreshed in the view one by one.
        IDataModel model = view.getModel();
        //部门计划和其他计划的字段不同，分别赋值
        if (StringUtils.equalsIgnoreCase(entityId, appId + "_" + "deptplan")) {
            model.beginInit();
            model.setValue("level", rowObj.getBigDecimal("level"), seq);
            model.setValue("isleaf", rowObj.getBoolean("isleaf"), seq);
            model.setValue("tasknametx", rowObj.getString("tasknametx"), seq);
            model.setValue("taskcontrolleveltx", rowObj.getDynamicObject("taskcontrolleveltx"), seq);
            model.setValue("taskstarttimetx", rowObj.getDate("taskstarttimetx"), seq);
            model.setValue("taskendtimetx", rowObj.getDate("taskendtimetx"), seq);
            model.setValue("taskmubiaotx", rowObj.getDate("taskmubiaotx"), seq);
            model.setValue("tasktimepctx", rowObj.getBigDecimal("tasktimepctx"), seq);
            model.setValue("taskjdgqtx", rowObj.getBigDecimal("taskjdgqtx"), seq);
            model.setValue("respersontx", rowObj.getDynamicObject("respersontx"), seq);
            model.setValue("resdepttx", rowObj.getDynamicObject("resdepttx"), seq);
            model.setValue("coopersontx", rowObj.getDynamicObject("coopersontx"), seq);
            model.setValue("coodepttx", rowObj.getDynamicObject("coodepttx"), seq);
            model.setValue("belongplantype", rowObj.get("belongplantype"), seq);
            model.setValue("completionstatus", rowObj.get("completionstatus"), seq);
            model.setValue("majortype", rowObj.get("majortype"), seq);
            model.setValue("percent", rowObj.get("percent"), seq);
            model.setValue("prechangetask", rowObj.get("prechangetask"), seq);
            model.setValue("relationtask", rowObj.get("relationtask"), seq);
            model.setValue("taskprojecttx", rowObj.get("taskprojecttx"), seq);
            model.setValue("tasksource", rowObj.get("tasksource"), seq);
            model.setValue("sourcetask", rowObj.get("sourcetask"), seq);
            model.setValue("tasktype", rowObj.get("tasktype"), seq);
            model.setValue("taskversion", rowObj.get("taskversion"), seq);
            model.endInit();
            view.updateView("tasknametx", seq);//设置任务名称
            view.updateView("taskcontrolleveltx", seq);//设置任务级别
            view.updateView("taskstarttimetx", seq);//设置开始时间
            view.updateView("taskendtimetx", seq);//设置任务结束
            view.updateView("taskmubiaotx", seq);
            view.updateView("tasktimepctx", seq);//设置工期
            view.updateView("taskjdgqtx", seq);//设置节点工期
            view.updateView("respersontx", seq);//设置负责人
            view.updateView("resdepttx", seq);//设置责任部门
            view.updateView("coopersontx", seq);//设置配合人
            view.updateView("coodepttx", seq);//设置协同部门
            view.updateView("belongplantype", seq);//设置所属计划类型
            view.updateView("taskprojecttx", seq);//设置关联项目
            view.updateView("tasksource", seq);//设置任务来源
            view.updateView("taskversion", seq);//设置任务版本
            view.updateView("tasksourcetx", seq);//设置任务来源文本
        } else if (StringUtils.equalsIgnoreCase(entityId, appId + "_" + "masterplan")) {
            model.beginInit();
            model.setValue("name", rowObj.getString("name"), seq);
            model.setValue("number", rowObj.getString("number"), seq);
            model.setValue("controllevel", rowObj.getDynamicObject("controllevel"), seq);
            model.setValue("specialtype", rowObj.getDynamicObject("specialtype"), seq);
            model.setValue("tasktype", rowObj.getDynamicObject("tasktype"), seq);
            model.setValue("absoluteduration", rowObj.getBigDecimal("absoluteduration"), seq);
            model.setValue("pretask", rowObj.getDynamicObject("pretask"), seq);
            model.setValue("logical", rowObj.getString("logical"), seq);
            model.setValue("level", rowObj.getBigDecimal("level"), seq);
            model.setValue("isleaf", rowObj.getBoolean("isleaf"), seq);
            model.setValue("relativeduration", rowObj.getBigDecimal("relativeduration"), seq);
            model.setValue("planstarttime", rowObj.getDate("planstarttime"), seq);
            model.setValue("planendtime", rowObj.getDate("planendtime"), seq);
            model.setValue("aimfinishtime", rowObj.getDate("aimfinishtime"), seq);
            model.setValue("comptimedeviation", rowObj.getBigDecimal("comptimedeviation"), seq);
            model.setValue("responsibleperson", rowObj.getDynamicObject("responsibleperson"), seq);
            model.setValue("responsibledept", rowObj.getDynamicObject("responsibledept"), seq);
            model.setValue("cooperationperson", rowObj.getDynamicObject("cooperationperson"), seq);
            model.setValue("cooperationdept", rowObj.getDynamicObject("cooperationdept"), seq);
            model.endInit();
            view.updateView("name", seq);
            view.updateView("number", seq);
            view.updateView("controllevel", seq);
            view.updateView("tasktype", seq);
            view.updateView("specialtype", seq);
            view.updateView("absoluteduration", seq);
            view.updateView("pretask", seq);
            view.updateView("logical", seq);
            view.updateView("relativeduration", seq);
            view.updateView("planstarttime", seq);
            view.updateView("planendtime", seq);
            view.updateView("aimfinishtime", seq);
            view.updateView("comptimedeviation", seq);
            view.updateView("responsibleperson", seq);
            view.updateView("responsibledept", seq);
            view.updateView("cooperationperson", seq);
            view.updateView("cooperationdept", seq);
            view.updateView("name", seq);
            view.updateView("level", seq);
        } else if (StringUtils.equalsIgnoreCase(entityId, appId + "_" + "specialplan")) {
            model.beginInit();
            model.setValue("name", rowObj.getString("name"), seq);
            model.setValue("number", rowObj.getString("number"), seq);
            model.setValue("controllevel", rowObj.getDynamicObject("controllevel"), seq);
            model.setValue("specialtype", rowObj.getDynamicObject("specialtype"), seq);
            model.setValue("tasktype", rowObj.getDynamicObject("tasktype"), seq);
            model.setValue("absoluteduration", rowObj.getBigDecimal("absoluteduration"), seq);
            model.setValue("pretask", rowObj.getDynamicObject("pretask"), seq);
            model.setValue("logical", rowObj.getString("logical"), seq);
            model.setValue("level", rowObj.getBigDecimal("level"), seq);
            model.setValue("isleaf", rowObj.getBoolean("isleaf"), seq);
            model.setValue("relativeduration", rowObj.getBigDecimal("relativeduration"), seq);
            model.setValue("planstarttime", rowObj.getDate("planstarttime"), seq);
            model.setValue("planendtime", rowObj.getDate("planendtime"), seq);
            model.setValue("aimfinishtime", rowObj.getDate("aimfinishtime"), seq);
            model.setValue("comptimedeviation", rowObj.getBigDecimal("comptimedeviation"), seq);
            model.setValue("responsibleperson", rowObj.getDynamicObject("responsibleperson"), seq);
            model.setValue("responsibledept", rowObj.getDynamicObject("responsibledept"), seq);
            model.setValue("cooperationperson", rowObj.getDynamicObject("cooperationperson"), seq);
            model.setValue("cooperationdept", rowObj.getDynamicObject("cooperationdept"), seq);
            model.endInit();
            view.updateView("name", seq);
            view.updateView("number", seq);
            view.updateView("controllevel", seq);
            view.updateView("tasktype", seq);
            view.updateView("specialtype", seq);
            view.updateView("absoluteduration", seq);
            view.updateView("pretask", seq);
            view.updateView("logical", seq);
            view.updateView("relativeduration", seq);
            view.updateView("planstarttime", seq);
            view.updateView("planendtime", seq);
            view.updateView("aimfinishtime", seq);
            view.updateView("comptimedeviation", seq);
            view.updateView("responsibleperson", seq);
            view.updateView("responsibledept", seq);
            view.updateView("cooperationperson", seq);
            view.updateView("cooperationdept", seq);
            view.updateView("name", seq);
            view.updateView("level", seq);
        }
    }

    /**
     * 在指定位置插入分录行对象
     */
    private static void insertRowObjToEntry(List<DynamicObject> rowObjsList, String type, IFormView view, String entityId, String appId,
                                            Map<String, Integer> oldIdAndNewIndexMap) {
        // Inserts the rows of rowObjsList into the grid from last to first. Each row is inserted
        // at the index that oldIdAndNewIndexMap holds for its old pid, and a row whose parent has
        // no entry is skipped. UPGRADE lowers each row's level by one, any other type raises it by
        // one, and setRowObj then writes the row's fields.
        IDataModel model = view.getModel();
        // A null or empty list changes nothing.
        if (rowObjsList == null || rowObjsList.isEmpty()) {
            return;
        }
        int size = rowObjsList.size();
        for (int i = size - 1; i >= 0; i--) {//反向遍历保证树结构不乱
            DynamicObject insertRow = rowObjsList.get(i);
            String pid = insertRow.getString("pid");
            Integer parentRowIndex = oldIdAndNewIndexMap.get(pid);
            if (parentRowIndex == null) {
                continue;//该子节点处在要移动的节点外或者该父节点新增不成功，不插入
            }
            int insertIndex = model.insertEntryRow("taskentity", parentRowIndex);
            //更改旧id及其在分录的新索引的映射关系
            String oldIndex = insertRow.getPkValue().toString();
            // Maps the row's old primary key to its new index so that rows handled later can be
            // placed under it. The caller's map is changed in place.
            oldIdAndNewIndexMap.put(oldIndex, insertIndex);
            if (StringUtils.equals(UPGRADE, type)) {
                // The level is changed on the row object itself before setRowObj copies it into
                // the grid.
                insertRow.set("level", insertRow.getInt("level") - 1);
            } else {
                insertRow.set("level", insertRow.getInt("level") + 1);
            }
            //部门计划和其他计划字段不同，赋值方式不同
            setRowObj(insertRow, insertIndex, view, entityId, appId);
        }
    }

    // 判断当前节点是否为本级的第一个节点，是则提示并返回true，反之返回false
    private static boolean checkFirstNode(int index, IFormView view, IDataModel model) {
        // Returns true after showing a message when the row has no earlier sibling, meaning it is
        // row 0 or the row directly above is its parent. Any other index, a negative one included,
        // gives false.
        int beginSeq = index;
        // 当前节点是第一行，不允许降级，不用继续判断
        if (beginSeq == 0) {
            view.showMessage(ResManager.loadKDStringExt("该节点是本级节点的第一个节点，不允许降级。", "TreeEntryUtils_8", "pccs-placs-business"));
            return true;
        } else {
            // 上一行为父节点时，当前节点是本级第一个节点
            if (beginSeq > 0) {
                DynamicObject curRowObj = model.getEntryRowEntity("taskentity", beginSeq);
                String parentTaskId = curRowObj.getString("pid");
                DynamicObject preRowObj = model.getEntryRowEntity("taskentity", (beginSeq - 1));
                if (parentTaskId.equals(preRowObj.getPkValue().toString())) {
                    view.showMessage(ResManager.loadKDStringExt("该节点是本级节点的第一个节点，不允许降级。", "TreeEntryUtils_8", "pccs-placs-business"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 向上查找和上级节点相同的节点
     */
    private static DynamicObject findLastSameParentTask(int beginSeq, String parentTaskId, IDataModel model) {
        // Returns the nearest row above beginSeq whose pid equals parentTaskId, or null when there
        // is none. Rows between siblings belong to the earlier sibling's subtree and carry other
        // pids, so the scan passes over them.
        for (int i = beginSeq - 1; i >= 0; i--) {
            String pid = model.getEntryRowEntity("taskentity", i).getString("pid");
            if (pid.equals(parentTaskId)) {
                return model.getEntryRowEntity("taskentity", i);
            }
        }
        return null;
    }

    /**
     * 根据选择节点,查询处所有子级节点下标
     *
     * @param selectRows  选择的分录行
     * @param entryEntity 计划任务分录
     * @return 所有子级节点的分录下标
     */
    public static Set<Integer> getAllChildRowIndex(int[] selectRows, DynamicObjectCollection entryEntity) {
        // The result always holds every selected index, plus the indices of rows reached by
        // following pid links from the selected rows. One pass builds a map from each row's pid
        // text to the indices of the rows carrying it. Lookups then use primary key values, so a
        // child is found when its pid matches its parent's key as a map key. The sets absorb
        // duplicates when one selected row lies inside another's subtree.
        HashSet<Integer> childSet = new HashSet<>();
        //key 父级id value:子级行下标
        Map<Object, Set<Integer>> parentToChildIndex = new HashMap<>();
        HashSet<Object> selectEntryIds = new HashSet<>();
        for (int i : selectRows) {
            //获取选中行id
            Object entryId = entryEntity.get(i).getPkValue();
            selectEntryIds.add(entryId);
            childSet.add(i);
        }
        //key 父级id value:子级行下标
        int i = 0;
        for (DynamicObject entryRow : entryEntity) {
            // Several rows with the same parent share one index set under that parent's key.
            Object pid = entryRow.getString("pid");
            if (!parentToChildIndex.containsKey(pid)) {
                parentToChildIndex.put(pid, new HashSet<>());
            }
            parentToChildIndex.get(pid).add(i);
            i++;
        }

        // Each selected id is expanded separately; the recursion adds every row found beneath it.
        for (Object entryId : selectEntryIds) {
            //根据key值得到id集合
            addChildRowIndex(entryId, childSet, parentToChildIndex, entryEntity, selectEntryIds);
        }
        return childSet;
    }

    /**
     * 将子级加入childSet,并迭代将子级的子级加入childSet
     */
    private static void addChildRowIndex(Object pkValue, HashSet<Integer> childSet, Map<Object, Set<Integer>> parentToChildIndex, DynamicObjectCollection entryEntity, HashSet<Object> selectEntryIds) {
        // Adds every row filed under pkValue and descends into each one. A child that is itself
        // selected is added but not descended into here, because the loop in getAllChildRowIndex
        // expands it.
        Set<Integer> childEntryIndexSet = parentToChildIndex.get(pkValue);
        if (childEntryIndexSet != null) {
            for (Integer index : childEntryIndexSet) {
                //将子孙行下标加入结果集
                childSet.add(index);
                DynamicObject deleteRow = entryEntity.get(index);
                //是否为选中行,若是,将在外层循环中处理
                if (!selectEntryIds.contains(deleteRow.getPkValue())) {
                    addChildRowIndex(deleteRow.getPkValue(), childSet, parentToChildIndex, entryEntity, selectEntryIds);
                }
            }
        }
    }
}
