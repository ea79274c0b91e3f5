/*
 * Exports the rows of one entry grid on a parent form to an Excel file, and imports such a file
 * back into that grid. Export loads the entry's writer format, adds a synthetic "parent" column to
 * it, and hands the grid rows to CommonDataExporter. Import runs in a fixed order:
 * importTemplateCheck hashes the expected column keys and fills entryIndexMap with each entry's
 * column span, parseExcelData turns sheet rows into JSON cell lists, and checkOutExcelData
 * validates them. Then either exportErrorData sends back an annotated copy, or importExcelData
 * rebuilds the grid. The params map, the cached parent view, formator and entryIndexMap are shared
 * across these steps.
 */
package kd.pccs.placs.business.excelimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.utils.MatcherUtils;
import kd.pccs.placs.common.utils.poi.POIHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 通用导入导出
 */
public class CommonImportAndExport implements ICommonImportAndExport {
    private static final Log logger = LogFactory.getLog(CommonImportAndExport.class);
    /**
     * Dates are parsed and checked with the current user's configured date pattern. The pattern is
     * read when the object is built, so construction needs a request context that has a user id.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat(InteServiceHelper
            .getUserFormat(Long.valueOf(RequestContext.get().getUserId())).getDateFormat().getDateFormat());
    /**
     * Accumulates the task parameters across calls. The keys read here are isExportData,
     * parentpageid, entitynumber, entryKey, url, appId and name; name holds the field key of the
     * name column.
     */
    public Map<String, Object> params = new HashMap<>();
    /**
     * Writer format of the configured entry, set by loadExportFormat at the start of each task. It
     * is null when the entity has no child format with that entry key.
     */
    public ExportWriterFormat formator;
    public IFormView parentView;

    /**
     * Maps each format name to its startIndex and endIndex, which are inclusive positions in a
     * parsed row, one lower than the sheet column. Only obtainColumnKeys fills it, so
     * importTemplateCheck must run before checkEntryIsNull, checkOutExcelData or importExcelData
     * look a name up.
     */
    public Map<String, Map<String, Integer>> entryIndexMap = new HashMap<>();
    private static final String STARTINDEX = "startIndex";
    private static final String ENDINDEX = "endIndex";

    /**
     * Merges the given params, loads the entry format and returns whatever the exporter's flush
     * gives for a file named by genDataExportFileName. isExportData must be present as a Boolean
     * because the cast is unboxed. When it is false, no grid rows are passed to the exporter.
     */
    @Override
    public String executeExportTask(Map<String, Object> params) throws KDException {
        this.params.putAll(params);
        boolean exportData = (Boolean) this.params.get("isExportData");
        this.formator = loadExportFormat();
        List<ExportWriterFormat> formats = new ArrayList<>(10);
        formats.add(this.formator);

        CommonDataExporter exporter =  new CommonDataExporter("sheet1", formats);
        String fileName = this.genDataExportFileName(LocalDate.now());
        if(exportData){
            this.exportData(exporter, formats);
        }
        return exporter.flush(fileName, 5000);
    }

    /**
     * Reads the rows named by entryKey from the parent view's model, so the export reflects what
     * that form currently holds rather than stored data.
     */
    public void exportData(CommonDataExporter exporter, List<ExportWriterFormat> formats) {
        DynamicObjectCollection mainData = this.getParentView().getModel().getEntryEntity(this.getEntryKey());
        exporter.exportData(mainData, formats, this.params);
    }

    /**
     * Resolves the parent view once from the session using parentpageid and then caches it. The
     * form controller's listener is registered only on that first resolution. While parentpageid
     * is blank it returns null and leaves the field unset, so a later call can try again.
     */
    public IFormView getParentView() {
        if (this.parentView == null) {
            String parentPageId = (String) this.params.get("parentpageid");
            if (StringUtils.isBlank(parentPageId)) {
                return null;
            }
            this.parentView = SessionManager.getCurrent().getView(parentPageId);
            IFormController srv = (IFormController) this.parentView.getService(IFormController.class);
            srv.registerListener();
        }
        return this.parentView;
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    public String getEntityNumber() {
        return (String) this.getParams().get("entitynumber");
    }

    public String getEntryKey() {
        return (String) this.getParams().get("entryKey");
    }

    /**
     * Fetches the entity's export writer formats, takes the first as the top level and searches
     * its direct children for the one named entryKey. When one is found, a "parent" field is
     * inserted at the second position of its fields and described as a single-column multilang
     * field. As a result, obtainColumnKeys emits a "parent" key, checkBashData validates it, and
     * dealBaseData resolves it into pid. The method returns null when no child matches.
     */
    public ExportWriterFormat loadExportFormat() {
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        String formatJson = metaService.getExportWriter(this.getEntityNumber(), 0L, null, null);
        List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
        ExportWriterFormat format = formats.get(0);
        ExportWriterFormat entryFormat = null;
        for (ExportWriterFormat subFormat : format.next) {
            if (subFormat.name.equals(this.getEntryKey())) {
                entryFormat = subFormat;
                break;
            }
        }
        if (entryFormat != null) {
            entryFormat.fields.add(1, "parent");
            //parent
            Map<String, Object> parentValue = new HashMap<>();
            parentValue.put("InputType", "multilang");
            parentValue.put("MustInput", "false");
            parentValue.put("DisplayName", ResManager.loadKDString("上级名称", "CommonImportAndExport_0", "pccs-placs-business"));
            // The parent column borrows the DataKey of the entry's name property, so the entry
            // format must have a "name" property.
            parentValue.put("DataKey", ((Map) entryFormat.properties.get("name")).get("DataKey"));
            parentValue.put("propName", "parent");
            entryFormat.properties.put("parent", parentValue);
            // flexColumn decides which sheet columns a field occupies. Giving parent exactly one
            // key keeps it a one-column field in every offset count.
            List<String> parentColumn = new ArrayList<String>(1);
            parentColumn.add("parent");
            entryFormat.flexColumn.put("parent", parentColumn);
            List<String> parentDisplay = new ArrayList<String>(1);
            parentDisplay.add(ResManager.loadKDString("上级名称", "CommonImportAndExport_0", "pccs-placs-business"));
            entryFormat.flexColumnDisplay.put("parent", parentDisplay);
            List<String> parentDesc = new ArrayList<String>(1);
            parentDesc.add(ResManager.loadKDString("文本", "CommonImportAndExport_1", "pccs-placs-business"));
            entryFormat.flexColumnDesc.put("parent", parentDesc);
        }

        return entryFormat;
    }

    /**
     * Builds the prefix, the display name and "_MMDD", then strips every character in the class
     * below. Example: a display name of "Plan A" on 5 March gives "Plan A_0305" after the prefix.
     * Because a plain space is also in the class, this becomes "PlanA_0305". The underscore
     * survives because it is not in the class.
     */
    public String genDataExportFileName(LocalDate now) {
        String fileName = ResManager.loadKDString("导出数据_", "CommonImportAndExport_2", "pccs-placs-business");
        fileName = fileName + this.formator.displayName;
        fileName =
                fileName +
                        String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        // The class mixes ASCII and full-width punctuation, so either form is removed from file
        // names.
        String regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%…… &*（）——+|{}【】‘；：”“’。，、？]";
        return fileName.replaceAll(regEx, "").replaceAll(" ", "_");
    }

    /**
     * Runs the template check, parsing and validation, then either the error export or the
     * rebuild. When any row has an error, the annotated workbook is offered for download and null
     * is returned, leaving the grid untouched. Otherwise the rebuilt grid collection is returned.
     * A wrong template or an unreadable file ends the task with a KDBizException before any
     * validation.
     */
    @Override
    public DynamicObjectCollection executeImportTask(Map<String, Object> param) {
        this.params.putAll(param);
        this.formator = loadExportFormat();
        List<ExportWriterFormat> formats = new ArrayList<>(10);
        formats.add(this.formator);

        String url = (String) this.params.get("url");
        String appId = (String) this.params.get("appId");
        // This must come before the checks below. Besides comparing column keys, it fills
        // entryIndexMap through getColumnKeys.
        this.importTemplateCheck(formats, url);
        JSONArray data = this.parseExcelData(url);
        JSONArray errorData = new JSONArray();
        boolean hasError = this.checkOutExcelData(this.formator, data, errorData);
        if (hasError) {
            this.exportErrorData(url, errorData);
            return null;
        }
        return this.importExcelData(this.formator, data, appId);
    }

    /**
     * Replaces every row of the parent grid with entries built from the parsed rows. A row whose
     * entry columns are filled starts a new entry. The rows that follow with empty entry columns
     * only continue it, and each filled sub-entry block becomes one sub-entry row. Entry ids are
     * taken from entryIds by the row that starts the entry, and sub-entry ids from subEntryIds by
     * the row they came from. Entries get the parent form's primary key as their parent.
     */
    public DynamicObjectCollection importExcelData(ExportWriterFormat format, JSONArray data, String appId) {
        ORM orm = ORM.create();
        //二级偏移量
        int startRow = 0;
        int startColumn = 0;
        int currentNum = 0;
        int temNum = 0;
        int preOffset = 0;
        int temOffset = 0;
        int lastOffset = 0;
        // getParentView must be called first, because the next line reads the parentView field
        // directly. Casting the primary key to Long assumes a long key.
        Long parentid = (Long) this.getParentView().getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entrysdt = this.parentView.getModel().getEntryEntity(this.getEntryKey());
        // Existing rows are dropped here. dealBaseData looks up parent names only among entries
        // already added below, so a parent must appear on an earlier row to be linked.
        entrysdt.clear();
        DynamicObject entry = null;
        DynamicObject subEntry = null;
        // Holds one id per parsed row, indexed by row, so continuation rows leave their slot
        // unused.
        long[] entryIds = orm.genLongIds(entrysdt.getDynamicObjectType(), data.size());
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> dataMap = this.getDataMap(JSONArray.parseArray(data.get(i).toString()));
            entry = new DynamicObject(entrysdt.getDynamicObjectType());
            // preOffset is 0 here because it is reset at the end of each pass. Values are looked
            // up by column key, so the offset only counts columns and does not choose cells.
            preOffset = this.createEntrysData(entry, parentid, entryIds[i], preOffset, format, dataMap, entrysdt);
            temOffset = preOffset;
            if (format.next.size() > 0) {
                for (ExportWriterFormat subFormat : format.next) {
                    // Every sub-entry format starts scanning at the entry's own row, because the
                    // first sub-entry row shares its sheet row with the entry.
                    currentNum = i;
                    DynamicObjectCollection subEntrysdt = entry.getDynamicObjectCollection(subFormat.name);
                    long[] subEntryIds = orm.genLongIds(subEntrysdt.getDynamicObjectType(), data.size());
                    for (int j = currentNum; j < data.size(); j++) {
                        JSONArray column = JSONArray.parseArray(data.get(j).toString());
                        Map<String, Object> subDataMap = getDataMap(column);
                        // An empty sub-entry block ends this sub-entry list. currentNum is still
                        // advanced, so the entry row itself counts as consumed.
                        if (checkEntryIsNull(subFormat.name, column)) {
                            currentNum++;
                            break;
                        }
                        subEntry = new DynamicObject(subEntrysdt.getDynamicObjectType());
                        preOffset =
                                this.createEntrysData(subEntry, entryIds[i], subEntryIds[j], this.entryIndexMap.get(subFormat.name).get(STARTINDEX), subFormat, subDataMap, subEntrysdt);
                        subEntrysdt.add(subEntry);
                        currentNum++;
                        // Scanning stops before a row whose entry columns are filled, since that
                        // row starts the next entry. Example: rows 0 (entry A, sub a1), 1 (empty
                        // entry, sub a2) and 2 (entry B, sub b1) give A with a1 and a2, and the
                        // scan stops with currentNum at 2.
                        if (currentNum < data.size()) {
                            JSONArray mainData = JSONArray.parseArray(data.get(currentNum).toString());
                            if (!checkEntryIsNull(format.name, mainData)) {
                                break;
                            }
                        }
                    }

                    // currentNum - 1 is the last row consumed by this sub-entry list, and temNum
                    // keeps the largest value over all sub-entry formats. In the example above it
                    // becomes 1.
                    if (currentNum - 1 > temNum) {
                        temNum = currentNum - 1;
                    }
                    currentNum = startRow;
                }
                if (temNum > startRow) {
                    startRow = temNum;
                }
                // The loop's i++ then moves to the row after the last consumed one. In the
                // example, i becomes 1, so the next pass starts at row 2 with entry B. For an
                // entry without sub-entries, the empty check has already advanced currentNum by
                // one, so i becomes the entry's own row.
                i = currentNum = startRow;
            }
            preOffset = 0;
            entrysdt.add(entry);
        }
        return entrysdt;
    }

    /**
     * A row counts as empty for a block when every cell from startIndex to endIndex, both included,
     * has a null or empty cellValue. The name must have an entry in entryIndexMap.
     */
    public boolean checkEntryIsNull(String name, JSONArray rowData) {
        // A numeric cell, even 0, counts as filled, because its value's text is never empty.
        return rowData.subList(entryIndexMap.get(name).get(STARTINDEX), entryIndexMap.get(name).get(ENDINDEX) + 1).stream().allMatch(it -> JSON.parseObject(it.toString()).get("cellValue") == null
                || StringUtils.isEmpty(JSON.parseObject(it.toString()).get("cellValue").toString()));
    }

    /**
     * Maps each cell's columnKey to its raw cellValue. When two cells share a key the later one
     * wins, and a cell without a key is stored under null.
     */
    @NotNull
    public Map<String, Object> getDataMap(JSONArray data) {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        for (Object column : data) {
            JSONObject jObject = JSONObject.parseObject(column.toString());
            String columnKey = jObject.getString("columnKey");
            Object cellValueObject = jObject.get("cellValue");
            dataMap.put(columnKey, cellValueObject);
        }
        return dataMap;
    }

    /**
     * 日期列先按long值解析，失败时再按用户日期格式解析。
     */
    public int createEntrysData(DynamicObject entry, Long parentid, Long entryId, int offset, ExportWriterFormat format, Map<String, Object> dataMap,
                                DynamicObjectCollection entrysdt) {
        // Sets id and parent, then fills every field of the format from dataMap by column key. It
        // returns offset advanced by one for each column the fields occupy. id and pid fields are
        // skipped but still counted, and split-column types are handed to dealBaseData, which does
        // its own counting.
        entry.set("id", entryId);
        entry.setParent(parentid);

        try
        {
            // Any exception from setting isleaf is only logged, so filling continues. dealBaseData
            // later clears the flag on rows that are named as a parent.
            entry.set("isleaf", true);
        } catch (Exception e) {
            logger.error(e);
        }
        for (int i = 0; i < format.fields.size(); i++) {
            String fieldName = format.fields.get(i);
            Map<String, Object> property = (Map) format.properties.get(fieldName);
            Object inputType = null;
            if (property != null) {
                inputType = property.get("InputType");
                if (!"id".equals(inputType) && !"pid".equals(inputType)) {
                    // Options are strings split on " # ": the text before it is what the cell
                    // holds, and the text after it is stored. Example: option "x # y" turns cell
                    // "x" into "y", while a cell matching no option stores null. Options without
                    // the separator are ignored, and if none has it the raw cell value is stored.
                    if ((inputType instanceof JSONArray)) {
                        Object value = dataMap.get(fieldName);
                        Map<String, String> comboPropData = new HashMap<>(10);
                        ((JSONArray) inputType).forEach(e -> {
                            if (e.toString().split(" # ").length > 1) {
                                comboPropData.put(e.toString().split(" # ", -1)[0], e.toString().split(" # ", -1)[1]);
                            }
                        });
                        if (comboPropData.size() > 0) {
                            entry.set(fieldName, comboPropData.get(value));
                        } else {
                            entry.set(fieldName, value);
                        }
                    } else if (("date".equals(inputType)) && (dataMap.get(fieldName) != null) && (!"".equals(dataMap.get(fieldName)))) {
                        Date planStartTime = new Date();
                        try {
                            planStartTime.setTime(Long.parseLong(dataMap.get(fieldName).toString()));
                        } catch (NumberFormatException e) {
                            try {
                                planStartTime = this.sdf.parse(dataMap.get(fieldName).toString());
                            } catch (ParseException e1) {
                                logger.info(String.format("Excel中导入的日期“%s”格式不正确。", dataMap.get(fieldName).toString()));
                            }
                        }
                        entry.set(fieldName, planStartTime);
                    } else {
                        // These types span one or more sheet columns and advance offset
                        // themselves, so continue skips the shared increment below.
                        if (("basedata".equals(inputType)) || ("flex".equals(inputType)) || ("largetext".equals(inputType)) || ("multilang".equals(inputType))) {
                            offset = dealBaseData(entry, format, property, fieldName, offset, inputType, dataMap, entrysdt);
                            continue;
                        }

                        // Other types get the raw cell value as parseExcelData produced it: a
                        // Date, a Double or a String.
                        entry.set(fieldName, dataMap.get(fieldName));
                    }
                }
            }
            offset++;
        }

        return offset;
    }


    //处理基础资料的类型
    public int dealBaseData(DynamicObject entry, ExportWriterFormat format, Map<String, Object> property, String fieldName, int offset, Object inputType,
                            Map<String, Object> dataMap, DynamicObjectCollection entrysdt) {
        // Resolves a split-column field from the row, sets it on entry, and returns offset
        // advanced by the columns the field spans. multilang fields always count one column. For
        // parent, pid becomes the key of an already-added entry whose name field equals the cell,
        // and that entry's isleaf is cleared; pid is null when nothing matches. Other multilang
        // fields take the first flex column's value.
        ORM orm = ORM.create();
        //从字段获得列名
        List<String> splitCols = format.flexColumn.get(fieldName);
        //多语言字段
        if ("multilang".equals(inputType)) {
            //列表头是上级
            if (("parent".equals(fieldName)) && StringUtils.isNotBlank(dataMap.get(fieldName))) {
                Long pid = null;
                //按名称匹配已导入的行作为上级
                for (DynamicObject dt : entrysdt) {
                    // The name field key comes from params "name". Every match overwrites pid, so
                    // with duplicate names the last of the earlier rows wins.
                    if ((dataMap.get(fieldName).equals(dt.getString(this.params.get("name").toString())))) {
                        pid = Long.parseLong(dt.getPkValue().toString());
                        dt.set("isleaf", false);
                    }
                }
                entry.set("pid", pid);
                //其他多语言字段
            } else if (!"parent".equals(fieldName)) {
                entry.set(fieldName, dataMap.get(splitCols.get(0)));

            }
            offset++;
            return offset;
        }


        // Every multi-select lookup below also requires enable to equal DefaultEnum.YES.
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());

        String entityName = null;

        //判断字段是否是多选基础资料类型
        if ((entry.getDataEntityType().getProperties().get(fieldName) instanceof MulBasedataProp)) {
            //多个基础资料列
            entityName = ((MulBasedataProp) entry.getDataEntityType().getProperties().get(fieldName)).getBaseEntityId();
            // Flex column keys have the form field.sub, and the part after the dot selects number
            // or name. A cell may hold several values separated by an ASCII or a full-width
            // semicolon.
            if (splitCols != null) {
                String numberStr = "";
                String nameStr = "";
                for (int j = 0; j < splitCols.size(); j++) {
                    if ("number".equals(splitCols.get(j).split("\\.")[1])) {
                        numberStr = (dataMap.get(splitCols.get(j)) != null) ? MatcherUtils.getActualValue(dataMap.get(splitCols.get(j)).toString()) : "";
                    } else if ("name".equals(splitCols.get(j).split("\\.")[1])) {
                        nameStr = (dataMap.get(splitCols.get(j)) != null) ? MatcherUtils.getActualValue(dataMap.get(splitCols.get(j)).toString()) : "";
                    }
                    offset++;
                }
                String[] numberStrs = StringUtils.isNotBlank(numberStr) ? numberStr.split(";|；") : new String[0];
                String[] nameStrs = StringUtils.isNotBlank(nameStr) ? nameStr.split(";|；") : new String[0];

                //多个基础资料数据集合
                DynamicObjectCollection baseDataList = new DynamicObjectCollection();
                List<Object> pkValueList = new ArrayList<>();
                // Numbers drive the lookup when present, each paired with the name at the same
                // position if there is one; otherwise names are used alone. Example: numbers
                // "A1;A2" with the name "N1" look up (A1, N1) and then A2 alone. A record that is
                // found twice is added only once.
                if (numberStrs.length > 0) {
                    for (int i = 0; i < numberStrs.length; i++) {
                        QFilter nameFilter = null;
                        QFilter numberFilter = new QFilter("number", "=", numberStrs[i]);
                        if ((nameStrs.length > i) && (StringUtils.isNotBlank(nameStrs[i]))) {
                            nameFilter = new QFilter("name", "=", nameStrs[i]);
                        }
                        // A value with no enabled match is dropped without an error here.
                        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name", new QFilter[] { nameFilter, numberFilter, enableFilter });
                        if ((baseData != null) && (!pkValueList.contains(baseData.getPkValue()))) {
                            baseDataList.add(baseData);
                            pkValueList.add(baseData.getPkValue());
                        }
                    }
                } else {
                    for (int i = 0; i < nameStrs.length; i++) {
                        QFilter nameFilter = new QFilter("name", "=", nameStrs[i]);
                        QFilter numberFilter = null;
                        if ((numberStrs.length > i) && (StringUtils.isNotBlank(numberStrs[i]))) {
                            numberFilter = new QFilter("number", "=", numberStrs[i]);
                        }
                        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name", new QFilter[] { nameFilter, numberFilter, enableFilter });
                        if ((baseData != null) && (!pkValueList.contains(baseData.getPkValue()))) {
                            baseDataList.add(baseData);
                            pkValueList.add(baseData.getPkValue());
                        }
                    }
                }
                //将数据集合转换成指定的类型对象

                DynamicObjectCollection dataBases = entry.getDynamicObjectCollection(fieldName);
                DynamicObjectType dt = dataBases.getDynamicObjectType();
                dataBases.clear();
                for (DynamicObject data : baseDataList) {
                    DynamicObject dataRow = new DynamicObject(dt);
                    dataRow.set("pkid", orm.genLongId(dt));
                    dataRow.set("fbasedataid", data);
                    dataRow.set("fbasedataid_id", data.getPkValue());
                    dataBases.add(dataRow);
                }
            }
            //单个基础资料列
        } else {

            // For a single base data field, every filled split column becomes one equality filter
            // at its own position in filters, and empty columns leave a null slot. If no column is
            // filled, no lookup is made and the field is left as it was.
            entityName = ((BasedataProp) entry.getDataEntityType().getProperties().get(fieldName)).getBaseEntityId();
            QFilter filter = null;
            QFilter[] filters = new QFilter[splitCols.size()];
            boolean arrayFlag = false;
            if (splitCols != null) {
                for (int j = 0; j < splitCols.size(); j++) {
                    if (StringUtils.isNotBlank(dataMap.get(splitCols.get(j)))) {
                        filter = new QFilter(splitCols.get(j).split("\\.")[1], "=", dataMap.get(splitCols.get(j)));
                        filters[j] = filter;
                        arrayFlag = true;
                    }
                    offset++;
                }
            }
            DynamicObject[] baseDataArr = null;
            if (arrayFlag) {
                baseDataArr = BusinessDataServiceHelper.load(entityName, "id,number,name", filters);
            }
            // pretask keeps the pretask.name text instead of a loaded record. Other fields take
            // the first loaded record. checkBashData already reports any filled field without a
            // match, and import only runs when no errors were found.
            if (("pretask".equals(fieldName)) && (baseDataArr != null)) {
                String nameFlag = "pretask.name";
                entry.set(fieldName, dataMap.get(nameFlag));
            } else if (baseDataArr != null) {
                entry.set(fieldName, baseDataArr[0]);
            }
        }
        return offset;
    }



    /**
     * Writes each row's result into column 0 of the uploaded workbook: the key in row 2, the
     * caption in row 3, and messages from row 4 on. errorData is read by position, with one entry
     * per present sheet row and the message at index 0.
     */
    public void exportErrorData(String url, JSONArray errorData) {
        // The workbook written here is the uploaded file, so the user gets their own data back
        // with a result column added. Column 0, which parseExcelData skips, is unhidden and used
        // for that column.
        String newUrl = null;
        try {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);
            XSSFWorkbook xWb = new XSSFWorkbook(in);
            XSSFSheet sheet = xWb.getSheetAt(0);

            // The header key and caption come from the first row's result cell. Every result cell
            // carries the same key and caption.
            JSONArray errorColumnHead = JSONArray.parseArray(errorData.get(0).toString());
            JSONObject columnHeadValue = JSONObject.parseObject(errorColumnHead.get(0).toString());
            String columnHeadKey = columnHeadValue.getString("columnKey");
            String columnHeadName = columnHeadValue.getString("columnName");
            XSSFRow columnKeyRow = sheet.getRow(2);

            Font headFont = xWb.createFont();
            headFont.setColor(IndexedColors.RED.getIndex());
            CellStyle headCellStyle = xWb.createCellStyle();
            headCellStyle.setFont(headFont);
            int index = 0;
            sheet.setColumnHidden(0, false);
            Cell columnKeyCell = columnKeyRow.createCell(index);
            columnKeyCell.setCellValue(columnHeadKey);
            columnKeyCell.setCellStyle(headCellStyle);
            XSSFRow headRow = sheet.getRow(3);
            Cell headCell = headRow.createCell(index);
            headCell.setCellValue(columnHeadName);
            headCell.setCellStyle(headCellStyle);

            // parseExcelData skips absent rows, so each message goes to the next present row.
            int rowIndex = 4;
            // checkOutExcelData adds a result for error-free rows too, so the i-th result belongs
            // to the i-th present row.
            for (int i = 0; i < errorData.size(); i++) {
                JSONArray errorColumn = JSONArray.parseArray(errorData.get(i).toString());
                JSONObject columnValue = JSONObject.parseObject(errorColumn.get(0).toString());
                String cellValue = columnValue.getString("cellValue");
                while (sheet.getRow(rowIndex) == null) {
                    rowIndex++;
                }
                XSSFRow iRow = sheet.getRow(rowIndex++);
                Font font = xWb.createFont();
                font.setColor(IndexedColors.RED.getIndex());
                CellStyle cellStyle = xWb.createCellStyle();
                cellStyle.setFont(font);
                Cell columnCell = iRow.createCell(index);
                columnCell.setCellValue(cellValue);
                columnCell.setCellStyle(cellStyle);
                // The width is reset for every message, so the last message decides the final
                // column width.
                sheet.setColumnWidth(0, calcColumnWidth(cellValue, 0));
            }
            // flush closes the workbook. If reading or writing fails, newUrl stays null and that
            // null is passed to download.
            newUrl = flush(xWb, ResManager.loadKDString("导入结果", "CommonImportAndExport_3", "pccs-placs-business"), 5000);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        this.parentView.download(newUrl);
    }

    /**
     * Widths are in 1/256 of a character. Counting GBK bytes treats a CJK character as two, and 12
     * is added as padding; the other term is 0 whenever defColWidth is 0. Example: "数据无误。" is 10
     * GBK bytes, giving 256 * 22 = 5632. The result is capped at 51200, which is 200 characters.
     */
    private static int calcColumnWidth(String caption, int defColWidth) {
        boolean fallback = false;
        int colWidth;
        try {
            colWidth = Math.max(256 * defColWidth / 8 * 2, 256 * (caption.getBytes("GBK").length + 12));
        } catch (UnsupportedEncodingException ex) {
            // When GBK is unavailable, the bytes of the platform default charset are used with 8
            // of padding instead.
            colWidth = 256 * (caption.getBytes().length + 8);
        }

        return Math.min(colWidth, 51200);
    }

    /**
     * Writes the workbook to a temporary .xlsx file, uploads it to the temp file cache as
     * fileName.xlsx for timeoutSecond, and returns its full URL. Streams are closed with close
     * failures added as suppressed, as try-with-resources would do. The workbook is closed on
     * every path, so callers must not use it afterwards. An IOException comes back wrapped in a
     * RuntimeException.
     */
    public String flush(XSSFWorkbook wb, String fileName, int timeoutSecond) {
        try {
            Throwable workbookError = null;
            String result;
            try {
                File temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
                OutputStream fos = new FileOutputStream(temp);
                Throwable writeError = null;
                try {
                    wb.write(fos);
                } catch (Throwable t) {
                    writeError = t;
                    throw t;
                } finally {
                    if (fos != null) {
                        if (writeError != null) {
                            try {
                                fos.close();
                            } catch (Throwable closeError) {
                                writeError.addSuppressed(closeError);
                            }
                        } else {
                            fos.close();
                        }
                    }
                }
                FileInputStream inputStream = new FileInputStream(temp);
                Throwable saveError = null;
                try {
                    result = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName + ".xlsx", inputStream, timeoutSecond);
                } catch (Throwable t) {
                    saveError = t;
                    throw t;
                } finally {
                    if (inputStream != null) {
                        if (saveError != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                saveError.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                    // The local file is removed once its upload is done.
                    temp.delete();
                }
            } catch (Throwable t) {
                workbookError = t;
                throw t;
            } finally {
                if (wb != null) {
                    if (workbookError != null) {
                        try {
                            wb.close();
                        } catch (Throwable closeError) {
                            workbookError.addSuppressed(closeError);
                        }
                    } else {
                        wb.close();
                    }
                }
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    //判断导入数据是否有错误
    public boolean checkOutExcelData(ExportWriterFormat format, JSONArray data, JSONArray errorData) {
        // Validates every parsed row and appends one result per row to errorData: a single
        // errorinfo cell whose cellValue either says the row is fine or lists its messages. Entry
        // columns are checked only when filled, and each sub-entry block likewise, so a
        // continuation row is judged by its sub-entry cells alone. Returns true if any row has a
        // message.
        boolean hasError = false;
        int preOffset = 0;
        int temCount = 0;
        DynamicObjectCollection entrysdt = this.getParentView().getModel().getEntryEntity(this.getEntryKey());
        DynamicObject entry = null;
        DynamicObject subEntry = null;
        for (int i = 0; i < data.size(); i++) {
            JSONArray column = (JSONArray) data.get(i);
            Map<String, Object> dataMap = getDataMap(column);
            JSONArray errorColumn = new JSONArray();
            JSONArray errorMsg = new JSONArray();
            JSONObject errorInfo = new JSONObject();
            errorInfo.put("columnKey", "errorinfo");
            errorInfo.put("columnName", ResManager.loadKDString("导入失败提示信息", "CommonImportAndExport_4", "pccs-placs-business"));
            // entry and subEntry are never saved. They only supply the entity type whose
            // properties tell checkBashData whether a field is single or multi-select base data.
            entry = new DynamicObject(entrysdt.getDynamicObjectType());
            if (!this.checkEntryIsNull(format.name, column)) {
                preOffset =
                        this.checkData(i, entry, format, this.entryIndexMap.get(format.name).get(STARTINDEX), column, errorMsg, dataMap, data);
            }
            if (format.next.size() > 0) {
                for (ExportWriterFormat subFormat : format.next) {
                    DynamicObjectCollection subEntrysdt = entry.getDynamicObjectCollection(subFormat.name);
                    subEntry = new DynamicObject(subEntrysdt.getDynamicObjectType());
                    if (checkEntryIsNull(subFormat.name, column)){
                        continue;
                    }
                    preOffset =
                            this.checkData(i, subEntry, subFormat, this.entryIndexMap.get(subFormat.name).get(STARTINDEX), column, errorMsg, dataMap, data);
                }
            }

            if (errorMsg.size() > 0) {
                // The message list is inserted as its JSON array text, for example ["a","b"].
                errorInfo.put("cellValue", String.format(ResManager.loadKDString("数据有误：%s。", "CommonImportAndExport_27", "pccs-placs-business"), errorMsg));
                hasError = true;
            } else {
                errorInfo.put("cellValue", ResManager.loadKDString("数据无误。", "CommonImportAndExport_28", "pccs-placs-business"));
            }
            errorColumn.add(0, errorInfo);
            errorData.add(errorColumn);
        }
        return hasError;
    }

    /**
     * Walks the format's fields and reads the cell at offset for each one, so offset must start at
     * the format's startIndex and its counting must match obtainColumnKeys. Unlike in
     * createEntrysData, a miscount here reads the wrong cell. Messages are added to errorMsg, and
     * the return value is the offset after the last column.
     */
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset, JSONArray column, JSONArray errorMsg, Map<String, Object> dataMap,
                         JSONArray data) {
        for (int i = 0; i < format.fields.size(); i++) {
            String fieldName = format.fields.get(i);
            Map<String, Object> property = (Map) format.properties.get(fieldName);

            // The cell is read before the property check, so fields without a property still take
            // and count one column.
            JSONObject columnValue = column.getJSONObject(offset);
            String cellValue = columnValue.getString("cellValue");
            String columnKey = columnValue.getString("columnKey");

            Object inputType = null;
            boolean mustInput = false;
            if (property != null) {
                inputType = property.get("InputType");
                // Only a Boolean true counts as mandatory; a string "true" would not. The
                // synthetic parent column sets "false" as a string.
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                if ((mustInput) && (StringUtils.isEmpty(cellValue))) {
                    errorMsg.add(String.format(ResManager.loadKDString("请填写必填项：“%s”。", "CommonImportAndExport_29", "pccs-placs-business"), property.get("DisplayName")));
                }
                // A duplicate name is reported only on the later row. For each row k, the scan
                // stops at the first cell with the same key and value, and the error is raised
                // when k comes before the current row. Example: if rows 0 and 3 are both named T1,
                // row 3 fails and row 0 passes.
                if("name".equals(fieldName)){
                    searchRows:
                    for (int k = 0; k < data.size(); k++) {
                        JSONArray jsonArray = data.getJSONArray(k);
                        for (int j = 0; j < jsonArray.size(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            if(columnKey.equals(jsonObject.getString("columnKey"))){
                                String  name = jsonObject.getString("cellValue");
                                if(name != null && name.equals(cellValue)){
                                    if(index>k){
                                        errorMsg.add(ResManager.loadKDString("任务名称重复，请输入不同的任务名称。", "CommonImportAndExport_30", "pccs-placs-business"));
                                        break searchRows;
                                    }else{
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
                if ((!"id".equals(inputType)) && (!"pid".equals(inputType))) {
                    if ((inputType instanceof JSONArray)) {
                        Map<String, String> comboPropData = new HashMap<>(10);
                        ((JSONArray) inputType)
                                .forEach(
                                        e -> {
                                            if (e.toString().split(" # ").length > 1) {
                                                comboPropData.put(e.toString().split(" # ", -1)[0], e.toString().split(" # ", -1)[1]);
                                            }
                                        });
                        // A blank cell, or a field whose options lack " # ", passes. Otherwise the
                        // cell must equal the text before " # " in some option.
                        if ((comboPropData.size() > 0) && (comboPropData.get(cellValue) == null) && (StringUtils.isNotBlank(cellValue))) {
                            errorMsg.add(String.format(ResManager.loadKDString("“%s”匹配不到下拉选项。", "CommonImportAndExport_25", "pccs-placs-business"), cellValue));
                        }
                    } else if ("date".equals(inputType)) {
                        // A text cell must parse with the user's pattern. A date-formatted cell is
                        // held as a Date and passes through the cast below if its text does not
                        // parse. Anything that fits neither is reported.
                        if (!StringUtils.isEmpty(cellValue)) {
                            try {
                                this.sdf.parse(cellValue);
                            } catch (Exception e1) {
                                try {
                                    Date cellValueD = (Date) columnValue.get("cellValue");
                                    this.sdf.format(cellValueD);
                                } catch (Exception e2) {
                                    errorMsg.add(String.format(ResManager.loadKDString("“%s”格式有误,请输入日期类型。", "CommonImportAndExport_31", "pccs-placs-business"),
                                            property.get("DisplayName")));
                                }
                            }
                        }
                    } else if (!"datetime".equals(inputType)) {
                        // datetime values are not checked. The decimal pattern must match the
                        // whole text: "12.5" and "-3" pass, while ".5" and "1,000" fail. Null
                        // cells are skipped.
                        if ("decimal".equals(inputType)) {
                            if (cellValue != null) {
                                String reg = "^(-?\\d+)(\\.\\d+)?";
                                if (!cellValue.matches(reg)) {
                                    errorMsg.add(String.format(ResManager.loadKDString("“%s”格式有误,请输入数字类型。", "CommonImportAndExport_16", "pccs-placs-business"),
                                            property.get("DisplayName")));
                                }
                            }
                        } else if ("basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType) || "largetext".equals(inputType)) {
                            // These types span several columns, and checkBashData advances offset
                            // itself, so continue skips the shared increment.
                            offset = checkBashData(entry, format, property, fieldName, offset, inputType, errorMsg, dataMap, data);
                            continue;
                        }
                    }
                }
            }
            offset++;
        }
        return offset;
    }

    /**
     * Validates a split-column field and returns offset advanced by the columns it spans. For
     * parent, the name must differ from the row's own name and must appear as a name in some row
     * of the file. Multi-select base data is looked up value by value among enabled records.
     * Single base data is looked up with all its filled columns at once, except pretask, which
     * must match a name in the file.
     */
    public int checkBashData(DynamicObject entry, ExportWriterFormat format, Map<String, Object> property, String fieldName, int offset, Object inputType,
                             JSONArray errorMsg, Map<String, Object> dataMap, JSONArray data) {
        List<String> splitCols = format.flexColumn.get(fieldName);
        List<String> splitDisplay = format.flexColumnDisplay.get(fieldName);
        if ("multilang".equals(inputType)){
            // Only a field whose first flex column is "parent" is checked. Other multilang fields
            // return one column here without any check.
            if ((("parent".equals(splitCols.get(0)))) &&(StringUtils.isNotBlank(dataMap.get(splitCols.get(0))))){
                String parentName = dataMap.get(fieldName).toString();
                // The row's own name is read from the first flex column of the field named by
                // params "name".
                String nameFlag = format.flexColumn.get(this.params.get("name").toString()).get(0);
                if (parentName.equals(dataMap.get(nameFlag))){
                    errorMsg.add(ResManager.loadKDString("上级名称不能与本身名称相同。", "CommonImportAndExport_26", "pccs-placs-business"));
                } else{
                    boolean exist = false;
                    // The whole file is searched, whatever the position of the matching row.
                    for (Object jsonData:data) {
                        JSONArray column = (JSONArray)jsonData;
                        Map<String, Object> jsonDataMap = getDataMap(column);
                        if (parentName.equals(jsonDataMap.get(nameFlag))){
                            exist=true;
                        }
                    }
                    if (!exist){
                        errorMsg.add(String.format(ResManager.loadKDString("上级名称“%s”不存在。", "CommonImportAndExport_11", "pccs-placs-business"), parentName));
                    }
                }
            }
            offset++;
            return offset;
        }
        JSONArray baseDataInfo = new JSONArray();
        JSONObject baseInfo = null;

        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());

        String entityName = null;

        //判断字段是否是多选基础资料类型
        if( entry.getDataEntityType().getProperties().get(fieldName) instanceof MulBasedataProp) {
            //多个基础资料列
            entityName = ((MulBasedataProp) entry.getDataEntityType().getProperties().get(fieldName)).getBaseEntityId();
            if (splitCols != null) {
                String numberStr = "";
                String nameStr = "";
                for (int j = 0; j < splitCols.size(); j++) {
                    if ("number".equals(splitCols.get(j).split("\\.")[1])) {
                        numberStr = dataMap.get(splitCols.get(j)) != null? MatcherUtils.getActualValue(dataMap.get(splitCols.get(j)).toString()) : null;
                    }else if ("name".equals(splitCols.get(j).split("\\.")[1])) {
                        nameStr = dataMap.get(splitCols.get(j))!=null? MatcherUtils.getActualValue(dataMap.get(splitCols.get(j)).toString()) : null;
                    }
                    offset++;
                }

                // Names drive the check when present, each paired with the number at the same
                // position if there is one; numbers are checked alone only when no name is given.
                // The messages use display 0 for the number and display 1 for the name, so the
                // flex columns are expected in number, name order.
                if (StringUtils.isNotBlank(nameStr)) {
                    String[] nameStrs = nameStr.split(";|；");
                    String[] numberStrs = new String[]{};
                    if(StringUtils.isNotBlank(numberStr)) {
                        numberStrs = numberStr.split(";|；");
                    }
                    for (int i = 0; i < nameStrs.length; i++) {
                        QFilter nameFilter = new QFilter("name", "=", nameStrs[i]);
                        QFilter numberFilter = null;
                        if(numberStrs.length > i && StringUtils.isNotBlank(numberStrs[i])){
                            numberFilter = new QFilter("number", "=", numberStrs[i]);
                        }
                        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name", new QFilter[] { nameFilter, numberFilter,enableFilter });
                        // When a number exists at the same position, the message names both
                        // values. Otherwise it names only the name's display text and value.
                        if(baseData == null && numberStrs.length > i && numberStrs[i] != null && nameStrs[i] != null) {
                            errorMsg.add(String.format(ResManager.loadKDString("系统不存在“%1$s”=“%2$s”,“%3$s”=“%4$s”的基础资料。", "CommonImportAndExport_19", "pccs-placs-business"),
                                    splitDisplay.get(0), numberStrs[i],splitDisplay.get(1), nameStrs[i]));
                        } else if (baseData == null) {
                            errorMsg.add(String.format(ResManager.loadKDString("系统不存在“%1$s”=“%2$s”的基础资料。", "CommonImportAndExport_20", "pccs-placs-business"),
                                    splitDisplay.get(1), nameStrs[i]));
                        }
                    }
                } else if (StringUtils.isEmpty(nameStr) && StringUtils.isNotBlank(numberStr)) {

                    String[] numberStrs = numberStr.split(";|；");
                    for (int i = 0; i < numberStrs.length; i++) {
                        QFilter numberFilter = new QFilter("number", "=", numberStrs[i]);
                        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name", new QFilter[] { numberFilter,enableFilter });
                        if(baseData == null) {
                            errorMsg.add(String.format(ResManager.loadKDString("系统不存在“%1$s”=“%2$s”的基础资料。", "CommonImportAndExport_20", "pccs-placs-business"),
                                    splitDisplay.get(0), numberStrs[i]));
                        }
                    }
                }
            }
        }else {
            entityName = ((BasedataProp) entry.getDataEntityType().getProperties().get(fieldName)).getBaseEntityId();
            QFilter filter = null;
            // Each filled column adds one filter and one name/value pair to baseDataInfo, and
            // these pairs supply the message text below.
            QFilter[] filters = new QFilter[splitCols.size()];
            if (splitCols != null) {
                for (int j = 0; j < splitCols.size(); j++) {
                    baseInfo = new JSONObject();
                    if (StringUtils.isNotBlank(dataMap.get(splitCols.get(j)))) {
                        baseInfo.put("name", splitDisplay.get(j));
                        baseInfo.put("value", dataMap.get(splitCols.get(j)));
                        baseDataInfo.add(baseInfo);
                        filter = new QFilter(splitCols.get(j).split("\\.")[1], "=", dataMap.get(splitCols.get(j)));
                        filters[j] = filter;
                    }
                    offset++;
                }
            }
            DynamicObject[] baseDataArr = BusinessDataServiceHelper.load(entityName, "number,name", filters);
            String nameFlag = "pretask.name";
            // pretask is compared with the task names in the file, not with loaded records.
            if ((StringUtils.equals("pretask",fieldName)) && (dataMap.get(nameFlag) != null)) {
                boolean exist = false;
                String taskNameFlag = format.flexColumn.get(this.params.get("name").toString()).get(0);
                for (Object jsonData:data) {
                    JSONArray column = (JSONArray)jsonData;
                    Map<String, Object> jsonDataMap = getDataMap(column);
                    if (dataMap.get(nameFlag).equals(jsonDataMap.get(taskNameFlag))){
                        exist=true;
                    }
                }
                if(!exist) {
                    errorMsg.add(String.format(ResManager.loadKDString("不存在“%1$s”为“%2$s”的数据。", "CommonImportAndExport_32", "pccs-placs-business"),
                            ((JSONObject) baseDataInfo.get(0)).get("name"), ((JSONObject) baseDataInfo.get(0)).get("value")));
                }
            } else if ((baseDataArr.length < 1) && (baseDataInfo.size() > 1) && (!StringUtils.equals("pretask",fieldName))) {
                errorMsg.add(String.format(ResManager.loadKDString("系统不存在“%1$s”=“%2$s”,“%3$s”=“%4$s”的基础资料。", "CommonImportAndExport_19", "pccs-placs-business"),
                        ((JSONObject)baseDataInfo.get(0)).get("name"), ((JSONObject)baseDataInfo.get(0)).get("value"), ((JSONObject)baseDataInfo.get(1)).get("name"), ((JSONObject)baseDataInfo.get(1)).get("value")));
            }
            else if ((baseDataArr.length < 1) && (baseDataInfo.size() == 1) && (!StringUtils.equals("pretask",fieldName))) {
                errorMsg.add(String.format(ResManager.loadKDString("系统不存在“%1$s”=“%2$s”的基础资料。", "CommonImportAndExport_20", "pccs-placs-business"),
                        ((JSONObject)baseDataInfo.get(0)).get("name"), ((JSONObject)baseDataInfo.get(0)).get("value")));
            }
        }

        return offset;
    }

    /**
     * Row 2 holds column keys, row 3 captions, and data starts at row 4. Sheet column 0 is
     * skipped, so element k of a parsed row is sheet column k + 1, which matches the entryIndexMap
     * offsets. Absent rows are skipped. A file that cannot be read fails the import.
     */
    public JSONArray parseExcelData(String url) {
        // Each present row becomes a list of cells carrying columnKey, columnName and cellValue.
        // The column count comes from the key row, so cells beyond it are ignored, and the header
        // cells are forced to text. Date-formatted numeric cells yield a Date, other numbers a
        // Double, absent cells null, and the rest their string value.
        JSONArray jsonArray = new JSONArray();
        if (StringUtils.isNotBlank(url)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            try (InputStream in = cache.getInputStream(url); XSSFWorkbook xWb = new XSSFWorkbook(in)) {
                XSSFSheet sheet = xWb.getSheetAt(0);
                int rowNum = sheet.getLastRowNum();
                // getLastRowNum is zero-based, so data is read only when a row at index 4 exists.
                // A shorter sheet gives an empty array.
                if (rowNum > 3) {
                    XSSFRow columnKeyRow = sheet.getRow(2);
                    XSSFRow headRow = sheet.getRow(3);
                    int columnNum = columnKeyRow.getLastCellNum();
                    for (int j = 4; j <= rowNum; j++) {
                        JSONArray jsonRow = new JSONArray();
                        XSSFRow iRow = sheet.getRow(j);
                        if (iRow != null) {
                            for (int i = 1; i < columnNum; i++) {
                                JSONObject jsonObject = new JSONObject();
                                Cell columnKeyRowCell = columnKeyRow.getCell(i);
                                Cell headRowCell = headRow.getCell(i);
                                headRowCell.setCellType(CellType.STRING);
                                jsonObject.put("columnKey", columnKeyRowCell.getStringCellValue());
                                jsonObject.put("columnName", headRowCell.getStringCellValue());
                                Cell cell = iRow.getCell(i);
                                if (cell != null) {
                                    if (cell.getCellType() == CellType.NUMERIC) {
                                        if (DateUtil.isCellDateFormatted(cell)) {
                                            jsonObject.put("cellValue", cell.getDateCellValue());
                                        } else {
                                            jsonObject.put("cellValue", cell.getNumericCellValue());
                                        }
                                    } else {
                                        // A cell whose type has no string value, such as a
                                        // boolean, makes this call throw, and the catch turns that
                                        // into the upload error.
                                        jsonObject.put("cellValue", cell.getStringCellValue());
                                    }
                                } else {
                                    jsonObject.put("cellValue", null);
                                }
                                jsonRow.add(jsonObject);
                            }
                            jsonArray.add(jsonRow);
                        }
                    }
                    return jsonArray;
                }
                return jsonArray;
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(ResManager.loadKDString("导入文件有误，请重新上传文件。", "CommonImportAndExport_15", "pccs-placs-business"));
            }
        }
        return jsonArray;
    }

    /**
     * Rejects the upload unless the hash of the sheet's row-2 keys equals the hash of the keys
     * derived from the format, so the names and order of every column must match the template.
     * Building the expected keys also fills entryIndexMap.
     */
    public void importTemplateCheck(List<ExportWriterFormat> formats, String url) {
        String srcHashCode = srcColumnHashCode(formats);
        String excelColumnHashCode = getExcelColumnHashCode(url);
        if (!StringUtils.equals(excelColumnHashCode, srcHashCode)) {
            throw new KDBizException(ResManager.loadKDString("模板不正确，请下载正确的模板。", "CommonImportAndExport_33", "pccs-placs-business"));
        }
    }

    /**
     * Reads every key cell of row 2 from column 0 on, storing null for absent cells, and hashes
     * the result. A blank url or a download failure raises a business error. Any other failure is
     * only logged, and the method then returns the hash of what was read, or null if reading never
     * reached the key array.
     */
    public String getExcelColumnHashCode(String url) {
        String excelColumnHashCode = null;
        String[] columnKey = null;
        if (StringUtils.isNotBlank(url)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            try (InputStream in = cache.getInputStream(url); XSSFWorkbook xWb = new XSSFWorkbook(in)) {
                XSSFSheet sheet = xWb.getSheetAt(0);
                XSSFRow columnKeyRow = sheet.getRow(2);
                int columnNum = columnKeyRow.getLastCellNum();
                columnKey = new String[columnNum];
                for (int i = 0; i < columnNum; i++) {
                    Cell columnKeyRowCell = columnKeyRow.getCell(i);
                    columnKey[i] = (columnKeyRowCell != null ? columnKeyRowCell.getStringCellValue() : null);
                }
            } catch (Exception e) {
                logger.error(e);
                if  (e instanceof KDException && ((KDException) e).getErrorCode() != null
                        && (("bos.downloadFailed").equals((((KDException)e).getErrorCode().getCode())))){
                    throw new KDBizException(ResManager.loadKDString("导入文件有误，请重新上传文件。", "CommonImportAndExport_15", "pccs-placs-business"));
                }
            }
            if (columnKey != null) {
                excelColumnHashCode = POIHelper.stringArrayToHash(columnKey);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请上传“导入文件”。", "CommonImportAndExport_34", "pccs-placs-business"));
        }
        return excelColumnHashCode;
    }

    /**
     * Uses the same hashing helper as getExcelColumnHashCode, so the two hashes can be compared
     * directly.
     */
    public String srcColumnHashCode(List<ExportWriterFormat> formats) {
        String[] columnKey = getColumnKeys(formats);
        return POIHelper.stringArrayToHash(columnKey);
    }

    /**
     * Lays out the expected columns of all formats one after another, with each format followed by
     * its sub-entries. The null inserted at the front stands for sheet column 0, which the data
     * parser skips. Index k here is therefore sheet column k, while the entryIndexMap offsets stay
     * one lower.
     */
    public String[] getColumnKeys(List<ExportWriterFormat> formats) {
        List<String> columnKeys = new ArrayList<>(10);
        int headOffset = 0;
        for (ExportWriterFormat format : formats) {
            headOffset = obtainColumnKeys(format, headOffset, columnKeys);
        }
        columnKeys.add(0, null);
        return columnKeys.toArray(new String[columnKeys.size()]);
    }

    /**
     * Appends this format's column keys, records its inclusive span in entryIndexMap, then lets
     * each sub-entry format continue from the next offset. It returns the offset after the last
     * column. Example: fields a (text) and b (basedata with flex columns b.number and b.name),
     * plus a sub-entry with c and d, give keys a, b.number, b.name, c, d. The entry's span is 0..2
     * and the sub-entry's is 3..4.
     */
    private int obtainColumnKeys(ExportWriterFormat format, int preOffset, List<String> columnKey) {

        //定义一个子单据在主表（或父单据）中的偏移量范围
        Map<String, Integer> index = new HashMap<String, Integer>();
        index.put(STARTINDEX, preOffset);
        int offset = preOffset;
        for (int i = 0; i < format.fields.size(); i++) {
            String fieldName = format.fields.get(i);
            Map<String, Object> property = (Map) format.properties.get(fieldName);
            Object inputType = null;
            if (property != null) {
                inputType = property.get("InputType");
                if (("id".equals(inputType)) || ("pid".equals(inputType))) {
                    // For id and pid fields, each dot in the key is replaced by an underscore.
                    fieldName = fieldName.replace('.', '_');
                } else if (("basedata".equals(inputType)) || ("flex".equals(inputType)) || ("multilang".equals(inputType)) || ("largetext".equals(inputType))) {
                    offset = splitColumnKey(format, property, fieldName, offset, columnKey);
                    continue;
                }
            }
            columnKey.add(fieldName);
            offset++;
        }
        // A format with no fields gets an endIndex one below its startIndex, an empty span that
        // checkEntryIsNull always treats as empty.
        index.put(ENDINDEX, offset - 1);
        entryIndexMap.put(format.name, index);
        for (ExportWriterFormat subFormat : format.next) {
            offset = obtainColumnKeys(subFormat, offset, columnKey);
        }
        return offset;
    }

    /**
     * Adds a split field's flex column keys and advances offset by their count; a field with no
     * flex columns adds nothing. A multilang field contributes only its first flex column, which
     * is why createEntrysData and checkData count one column for it.
     */
    static int splitColumnKey(ExportWriterFormat format, Map<String, Object> property, String fieldName, int offset, List<String> columnKey) {
        List<String> splitCols = format.flexColumn.get(fieldName);
        if ("multilang".equals(property.get("InputType"))) {
            splitCols = new ArrayList<>();
            List<String> multilang = format.flexColumn.get(fieldName);
            splitCols.add(multilang.get(0));
        }

        if (splitCols != null) {
            for (int j = 0; j < splitCols.size(); j++) {
                columnKey.add(splitCols.get(j));
                offset++;
            }
        }
        return offset;
    }

}
