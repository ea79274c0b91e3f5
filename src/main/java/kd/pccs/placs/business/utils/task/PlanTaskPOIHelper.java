/*
 * Builds binary .xls task sheets for export and reads uploaded sheets back as JSON rows for the
 * planning task import. exportExcel lays out a fixed header: row 0 holds a hash of the column
 * keys, row 1 holds the keys and row 2 the display names, with data from row 3. It attaches a
 * prompt and validation to each column through setTip, then stores the bytes in the temp file
 * cache and returns that URL. newInputExcelForTask reads the same layout back from the temp cache
 * and returns no rows unless the row-0 hash equals the caller's code. The three list setters have
 * to be called before exportExcel for the control level, major type and task type columns to get
 * dropdowns.
 */
package kd.pccs.placs.business.utils.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.utils.poi.POIHelper;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * 任务列表数据导入导出
 */
public class PlanTaskPOIHelper {

	private final static Log logger = LogFactory.getLog(PlanTaskPOIHelper.class);

	/**
	 * Values for the control level dropdown; null or empty makes setTip use the formula fallback
	 * for that column instead of a list.
	 */
	private List<String> controlLevelList;
	/**
	 * Values for the major type dropdown, with the same null or empty fallback in setTip.
	 */
	private List<String> majorTypeList;
	/**
	 * Values for the task type dropdown, with the same null or empty fallback in setTip.
	 */
	private List<String> taskTypeList;

	/**
	 * 导出时多任务放在一个JSONObject数组中
	 *
	 * @param fileName    文件名
	 * @param sheetName   表名
	 * @param header      表头数组
	 * @param columnKey   列标识数组
	 * @param mustFillColumn 必填列名称
	 * @param data        数据
	 * @return 导出文件的缓存url
	 */
	public String exportExcel(String fileName, String sheetName, String[] header, String[] columnKey, List<String> mustFillColumn, JSONArray data) {
		// HSSF writes the binary .xls format, which matches the .xls suffix added to the file name
		// further down.
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet(sheetName);
		//第0行存储列标识hash值，用于导入数据判断
		Row columnKeyHashRow = sheet.createRow(0);
		// Zero height hides the row in Excel while the hash stays readable for
		// newInputExcelForTask, which checks it before parsing any data.
		columnKeyHashRow.setHeight((short) 0);
		Cell columnKeyHashCell = columnKeyHashRow.createCell(0);
		// Only cell A1 is filled. newInputExcelForTask compares A1 with the code its caller
		// passes, so that code must come from the same key array in the same order for an import
		// to yield rows.
		columnKeyHashCell.setCellValue(POIHelper.stringArrayToHash(columnKey));
		//第1行存储列标识
		Row columnKeyRow = sheet.createRow(1);
		// This row is hidden like row 0. On import each cell is labelled with the key read from
		// this row at its column index.
		columnKeyRow.setHeight((short) 0);
		//第2行存储列名称
		Row nameRow = sheet.createRow(2);
		// 下拉选单
		// 基础资料和枚举值数据设置
		List<String> columnKeyList = Arrays.asList(columnKey);
		//标识
		int nameColumnIndex = columnKeyList.indexOf("name");
		// Each validation covers rows 3 to 1000, the data area under the three header rows, so
		// cells below row 1000 get no prompt or check. The column is the key's position in
		// columnKey, so the prompts follow the caller's column order.
		sheet.addValidationData(setTip("name", 3, 1000, nameColumnIndex, nameColumnIndex, ResManager.loadKDString("文本字符串", "PlanTaskPOIHelper_0", "pccs-placs-business")));
		//管控级别
		int controlLevelColumnIndex = columnKeyList.indexOf("controllevel");
		sheet.addValidationData(setTip("controllevel", 3, 1000, controlLevelColumnIndex, controlLevelColumnIndex, ResManager.loadKDString("管控级别基础资料，支持录入名称。", "PlanTaskPOIHelper_1", "pccs-placs-business")));
		//专业类型
		int majorTypeColumnIndex = columnKeyList.indexOf("majortype");
		sheet.addValidationData(setTip("majortype", 3, 1000, majorTypeColumnIndex, majorTypeColumnIndex, ResManager.loadKDString("专业类型基础资料，支持录入名称。", "PlanTaskPOIHelper_2", "pccs-placs-business")));
		//任务类型
		int taskTypeColumnIndex = columnKeyList.indexOf("tasktype");
		sheet.addValidationData(setTip("tasktype", 3, 1000, taskTypeColumnIndex, taskTypeColumnIndex, ResManager.loadKDString("任务类型基础资料，支持录入名称。", "PlanTaskPOIHelper_3", "pccs-placs-business")));
		//过程成果
		int achievementNodeColumnIndex = columnKeyList.indexOf("achievementnode");
		sheet.addValidationData(setTip("achievementnode", 3, 1000, achievementNodeColumnIndex, achievementNodeColumnIndex, ResManager.loadKDString("枚举值", "PlanTaskPOIHelper_4", "pccs-placs-business")));
		//前置任务（通过名称锁定前置任务）
		int preTaskColumnIndex = columnKeyList.indexOf("pretask");
		sheet.addValidationData(setTip("pretask", 3, 1000, preTaskColumnIndex, preTaskColumnIndex, ResManager.loadKDString("填写任务名称。注意：前置任务不能为上级任务，否则导入后会导致数据异常并报错。", "PlanTaskPOIHelper_19", "pccs-placs-business")));
		//逻辑关系
		int logicalColumnIndex = columnKeyList.indexOf("logical");
		sheet.addValidationData(setTip("logical", 3, 1000, logicalColumnIndex, logicalColumnIndex, ResManager.loadKDString("枚举值", "PlanTaskPOIHelper_4", "pccs-placs-business")));
		//上级任务
		int parentColumnIndex = columnKeyList.indexOf("parent");
		sheet.addValidationData(setTip("parent", 3, 1000, parentColumnIndex, parentColumnIndex, ResManager.loadKDString("任务名称", "PlanTaskPOIHelper_6", "pccs-placs-business")));
		//相对工期
		int relativeDurationColumnIndex = columnKeyList.indexOf("relativeduration");
		sheet.addValidationData(setTip("relativeduration", 3, 1000, relativeDurationColumnIndex, relativeDurationColumnIndex, ResManager.loadKDString("整数", "PlanTaskPOIHelper_14", "pccs-placs-business")));
		//绝对工期
		int absoluteDurationColumnIndex = columnKeyList.indexOf("absoluteduration");
		sheet.addValidationData(setTip("absoluteduration", 3, 1000, absoluteDurationColumnIndex, absoluteDurationColumnIndex, ResManager.loadKDString("正整数", "PlanTaskPOIHelper_15", "pccs-placs-business")));
		//获取当前用户的格式设置
		FormatObject formatObject = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
		// 获取到日期格式
		DateFormatObject dateFormat = formatObject.getDateFormat();
		//计划开始时间
		int planStartTimeColumnIndex = columnKeyList.indexOf("planstarttime");
		sheet.addValidationData(setTip("planstarttime", 3, 1000, planStartTimeColumnIndex, planStartTimeColumnIndex, String.format(ResManager.loadKDString("日期格式：%s", "PlanTaskPOIHelper_8", "pccs-placs-business"), dateFormat.getDateFormat())));
		//计划结束时间
		int planEndTimeColumnIndex = columnKeyList.indexOf("planendtime");
		sheet.addValidationData(setTip("planendtime", 3, 1000, planEndTimeColumnIndex, planEndTimeColumnIndex, String.format(ResManager.loadKDString("日期格式：%s", "PlanTaskPOIHelper_8", "pccs-placs-business"), dateFormat.getDateFormat())));
		//目标完成时间
		int aimFinishTimeColumnIndex = columnKeyList.indexOf("aimfinishtime");
		sheet.addValidationData(setTip("aimfinishtime", 3, 1000, aimFinishTimeColumnIndex, aimFinishTimeColumnIndex, String.format(ResManager.loadKDString("日期格式：%s", "PlanTaskPOIHelper_8", "pccs-placs-business"), dateFormat.getDateFormat())));
		//负责人
		int responsiblePersonColumnIndex = columnKeyList.indexOf("responsibleperson");
		sheet.addValidationData(setTip("responsibleperson", 3, 1000, responsiblePersonColumnIndex, responsiblePersonColumnIndex, ResManager.loadKDString("基础资料，支持录入名称。", "PlanTaskPOIHelper_9", "pccs-placs-business")));
		int responsiblePersonNumberColumnIndex = columnKeyList.indexOf("responsibleperson.number");
		sheet.addValidationData(setTip("responsibleperson.number", 3, 1000, responsiblePersonNumberColumnIndex, responsiblePersonNumberColumnIndex, ResManager.loadKDString("文本字符串", "PlanTaskPOIHelper_0", "pccs-placs-business")));
		//协办人
		int cooperationPersonColumnIndex = columnKeyList.indexOf("multicooperationperson");
		sheet.addValidationData(setTip("multicooperationperson", 3, 1000, cooperationPersonColumnIndex, cooperationPersonColumnIndex, ResManager.loadKDString("基础资料，支持录入名称，多协办人请用分号分隔。", "PlanTaskPOIHelper_16", "pccs-placs-business")));
		int cooperationPersonNumberColumnIndex = columnKeyList.indexOf("multicooperationperson.number");
		sheet.addValidationData(setTip("multicooperationperson.number", 3, 1000, cooperationPersonNumberColumnIndex, cooperationPersonNumberColumnIndex, ResManager.loadKDString("文本字符串，多协办人请用分号分隔。", "PlanTaskPOIHelper_20", "pccs-placs-business")));
		//负责部门
		int responsibleDeptColumnIndex = columnKeyList.indexOf("responsibledept");
		sheet.addValidationData(setTip("responsibledept", 3, 1000, responsibleDeptColumnIndex, responsibleDeptColumnIndex, ResManager.loadKDString("基础资料，支持录入名称。", "PlanTaskPOIHelper_9", "pccs-placs-business")));
		//协办部门
		int cooperationDeptColumnIndex = columnKeyList.indexOf("multicooperationdept");
		sheet.addValidationData(setTip("multicooperationdept", 3, 1000, cooperationDeptColumnIndex, cooperationDeptColumnIndex, ResManager.loadKDString("基础资料，支持录入名称，多协办部门请用分号分隔。", "PlanTaskPOIHelper_18", "pccs-placs-business")));
		//关联任务
		int relationTaskColumnIndex = columnKeyList.indexOf("relationtask");
		sheet.addValidationData(setTip("relationtask", 3, 1000, relationTaskColumnIndex, relationTaskColumnIndex, ResManager.loadKDString("请勿手动录入。", "PlanTaskPOIHelper_10", "pccs-placs-business")));
		// 隐藏列
		sheet.setColumnHidden(relationTaskColumnIndex, true);
		//ID
		int idColumnIndex = columnKeyList.indexOf("id");
		sheet.addValidationData(setTip("id", 3, 1000, idColumnIndex, idColumnIndex, ResManager.loadKDString("请勿手动录入。", "PlanTaskPOIHelper_10", "pccs-placs-business")));
		// 隐藏列
		sheet.setColumnHidden(idColumnIndex, true);

		// Each column gets its own style and font, because the font colour depends on whether the
		// column is mandatory. Column width is the header's UTF-8 byte length times two, in
		// 1/256-character units: a two-character Chinese header is 6 bytes, giving 3072, about 12
		// characters wide.
		for (int i = 0; i < header.length; i++) {
			CellStyle titleCellStyle = wb.createCellStyle();
			// 设置单元格内容水平居中
			titleCellStyle.setAlignment(HorizontalAlignment.CENTER);
			titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			// 添加单元格边框
			titleCellStyle.setBorderTop(BorderStyle.THIN);
			titleCellStyle.setBorderLeft(BorderStyle.THIN);
			titleCellStyle.setBorderRight(BorderStyle.THIN);
			titleCellStyle.setBorderBottom(BorderStyle.THIN);
			//设置单元格背景色
			titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

			// 设置列宽
			sheet.setColumnWidth(i, header[i].getBytes(StandardCharsets.UTF_8).length * 2 * 256);

			// 创建第1行列标识
			Cell columnKeyCell = columnKeyRow.createCell(i);
			columnKeyCell.setCellValue(columnKey[i]);
			// The key cell shares titleCellStyle with the name cell, so the font chosen further
			// down also colours this hidden row.
			columnKeyCell.setCellStyle(titleCellStyle);

			// 创建第2行列名称
			Cell nameCell = nameRow.createCell(i);
			// 设置模板单元格颜色与必录项标红
			titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

			Font headFont = wb.createFont();
			// Mandatory status is matched on the display header text, not on the column key, so
			// mustFillColumn must hold the same strings as header. A match turns the font red and
			// appends an asterisk, and the import later reads that asterisk as part of columnName.
			if(mustFillColumn != null && mustFillColumn.contains(header[i])) {
				headFont.setColor(IndexedColors.RED.getIndex()); //字体颜色
				nameCell.setCellValue(header[i] + "*");
			}else {
				headFont.setColor(IndexedColors.BLACK.getIndex());
				nameCell.setCellValue(header[i]);
			}
			titleCellStyle.setFont(headFont);
			nameCell.setCellStyle(titleCellStyle);
		}

		// All data cells share one bordered style, and the durations one more with the whole-number
		// format, since a binary workbook holds at most 4000 styles.
		HSSFCellStyle dataCellStyle = wb.createCellStyle();
		// 添加单元格边框
		dataCellStyle.setBorderTop(BorderStyle.THIN);
		dataCellStyle.setBorderLeft(BorderStyle.THIN);
		dataCellStyle.setBorderRight(BorderStyle.THIN);
		dataCellStyle.setBorderBottom(BorderStyle.THIN);
		HSSFCellStyle durationCellStyle = wb.createCellStyle();
		durationCellStyle.cloneStyleFrom(dataCellStyle);
		// Built-in format "0" shows the stored double as a whole number, so 3.0 displays as 3.
		durationCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0"));
		// Each element is either a JSONObject keyed by column key or a JSONArray of per-cell
		// objects in column order. An element of any other type leaves its sheet row created but
		// empty.
		if (data != null && !data.isEmpty()) {
			for (int i = 0; i < data.size(); i++) {
				// 第三行开始写数据
				nameRow = sheet.createRow(i + 3);
				if (data.get(i) instanceof JSONObject) {
					JSONObject jsonObject = data.getJSONObject(i);
					for (int j = 0; j < columnKey.length; j++) {
						HSSFCellStyle cellStyle = dataCellStyle;
						// 创建数据行格子
						Cell nameCell = nameRow.createCell(j);
						if (columnKey[j].equalsIgnoreCase("relativeduration") || columnKey[j].equalsIgnoreCase("absoluteduration")) {
							//相对工期和绝对工期按整数格式写入
							cellStyle = durationCellStyle;
							// Durations are stored as numbers, so the integer format and the
							// absoluteduration validation apply to them. The value goes through
							// toString first, so the string "5" is stored as 5.0.
							nameCell.setCellValue(Double.parseDouble(jsonObject.get(columnKey[j]).toString()));
						} else {
							// All other columns are stored as text. A key missing from the object
							// passes null to setCellValue.
							nameCell.setCellValue(jsonObject.get(columnKey[j]) == null ? null : jsonObject.get(columnKey[j]).toString());
						}
						nameCell.setCellStyle(cellStyle);
					}
				} else if (data.get(i) instanceof JSONArray) {
					JSONArray jsonArray = data.getJSONArray(i);
					for (int j = 0; j < jsonArray.size(); j++) {
						// Each element is re-parsed from its string form into an object that
						// carries cellValue and columnName. Element j fills column j, so the array
						// must follow the order of columnKey.
						JSONObject jsonObject = JSONObject.parseObject(jsonArray.get(j).toString());
						HSSFCellStyle cellStyle = dataCellStyle;
						// 创建数据行格子
						Cell nameCell = nameRow.createCell(j);
						if (columnKey[j].equalsIgnoreCase("relativeduration") || columnKey[j].equalsIgnoreCase("absoluteduration")) {
							// 工期只校验是否为数值，不写入单元格
							try {
								// getDoubleValue throws when the text is not a number. The
								// exception is logged with the column name and value, and the loop
								// moves on to the next column.
								jsonObject.getDoubleValue("cellValue");
							} catch (Exception ignored) {
								logger.info(String.format("“%s”列的数据“%s”不是数值类型。",
										jsonObject.get("columnName"), jsonObject.get("cellValue")));
							}
						} else {
							String cellValueStr = jsonObject.getString("cellValue");
							// Blank date values skip conversion and are written through the
							// plain-text branch.
							if (StringUtils.isNotBlank(cellValueStr) &&
									(columnKey[j].equalsIgnoreCase("planstarttime")
											|| columnKey[j].equalsIgnoreCase("planendtime")
											|| columnKey[j].equalsIgnoreCase("aimfinishtime"))) {
								// The value is first tried against the user's date pattern and
								// written unchanged if it parses. Otherwise epoch milliseconds are
								// formatted, and any other text is written as typed.
								SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.getDateFormat());
								//可以直接解析字符串，Json中可能是直接的日期格式字符串
								try {
									// SimpleDateFormat is lenient by default and does not need to
									// consume the whole string. Text with extra trailing
									// characters can therefore still count as parsed and be kept
									// as typed.
									sdf.parse(cellValueStr);
									nameCell.setCellValue(cellValueStr);
								} catch (ParseException ignored) {
									//说明是数字格式，计算其时间然后进行转换
									// 使用 format 方法将日期对象格式化为字符串
									nameCell.setCellValue(cellValueStr.matches("-?\\d+") ? sdf.format(new Date(Long.parseLong(cellValueStr))) : cellValueStr);
								}
							} else {
								nameCell.setCellValue(cellValueStr);
							}
						}
						nameCell.setCellStyle(cellStyle);
					}
				}

			}
		}

		if (StringUtils.isBlank(fileName)) {
			// Without a name, the current millisecond count is used as the file name. A given name
			// always has .xls appended, so callers pass it without an extension.
			fileName = System.currentTimeMillis() + ".xls";
		} else {
			fileName += ".xls";
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// A write failure is only logged. The bytes saved below may then be empty or partial,
			// and a URL is still returned.
			wb.write(os);
		} catch (IOException e) {
			logger.error(e);
		}
		byte[] content = os.toByteArray();
		InputStream in = new ByteArrayInputStream(content);
		// 存储导出数据返回url
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
		try {
			// The workbook is closed only after its bytes have been captured. The cached copy does
			// not depend on it.
			wb.close();
		} catch (IOException e) {
			logger.error(e);
		}
		return url;
	}

	/**
	 * Builds one validation for the given cell range: a dropdown list, an integer range or a
	 * formula constraint. Every validation gets the same error box, and an input prompt when tip
	 * is non-null. The key alone selects the constraint, so any key not listed below gets the
	 * formula fallback.
	 */
	public HSSFDataValidation setTip(String key, int firstRow, int lastRow, int firstCol, int lastCol, String tip) {
		//校验作用的单元格范围
		CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
		DVConstraint dvConstraint = null;
		switch (key) {
			case "achievementnode":
				//是否设置为过程成果
				String[] dataArray = new String[]{DefaultEnum.YES.getName(), DefaultEnum.NO.getName()};
				// Dropdown of the yes and no names from DefaultEnum. Other text typed into the
				// cell brings up the error box.
				dvConstraint = DVConstraint.createExplicitListConstraint(dataArray);
				break;
			case "logical":
				//逻辑关系
				String[] logicalDataArray = new String[]{LogicalEnum.START_START.getName(),
						LogicalEnum.START_FINISH.getName(),
						LogicalEnum.FINISH_START.getName(),
						LogicalEnum.FINISH_FINISH.getName()};
				// Dropdown of the four LogicalEnum names, covering the start/finish pairings.
				dvConstraint = DVConstraint.createExplicitListConstraint(logicalDataArray);
				break;
			case "controllevel":
				// This reads the list given to setControlLevelList. A null or empty list leaves
				// dvConstraint null.
				List<String> controlLevelDataList = getControlLevelList();
				if (controlLevelDataList != null && !controlLevelDataList.isEmpty()) {
					dvConstraint = DVConstraint.createExplicitListConstraint(controlLevelDataList.toArray(new String[controlLevelDataList.size()]));
				}
				break;
			case "majortype":
				List<String> majorTypeDataList = getMajorTypeList();
				if (majorTypeDataList != null && !majorTypeDataList.isEmpty()) {
					dvConstraint = DVConstraint.createExplicitListConstraint(majorTypeDataList.toArray(new String[majorTypeDataList.size()]));
				}
				break;
			case "tasktype":
				List<String> taskTypeDataList = getTaskTypeList();
				if (taskTypeDataList != null && !taskTypeDataList.isEmpty()) {
					dvConstraint = DVConstraint.createExplicitListConstraint(taskTypeDataList.toArray(new String[taskTypeDataList.size()]));
				}
				break;
			case "absoluteduration":
				// 整数，介于上下限之间
				dvConstraint = DVConstraint.createNumericConstraint(DVConstraint.ValidationType.INTEGER, DVConstraint.OperatorType.BETWEEN, "0", "1000000000");
				break;
			// Unlisted keys, and list keys with no values, reach the null check below with no
			// constraint. HSSFDataValidation needs one, so a custom formula constraint is used and
			// the prompt box can still be attached.
			default:
				// do nothing
		}
		// 没有列表
		if (dvConstraint == null) {
			//使用自定义公式约束
			dvConstraint = DVConstraint.createCustomFormulaConstraint("BB1");
		}
		//自定义错误提示信息对象
		HSSFDataValidation dataValidation = new HSSFDataValidation(addressList, dvConstraint);
		dataValidation.createErrorBox(ResManager.loadKDString("错误提示","PlanTaskPOIHelper_11","pccs-placs-business"), ResManager.loadKDString("输入的格式不符合规范，请重新输入。","PlanTaskPOIHelper_21","pccs-placs-business"));
		// In HSSF, false keeps the in-cell arrow visible, so list constraints show as dropdowns.
		dataValidation.setSuppressDropDownArrow(false);
		if (tip != null) {
			//自定义提示信息  
			dataValidation.createPromptBox(ResManager.loadKDString("输入提示","PlanTaskPOIHelper_13","pccs-placs-business"), tip);
		}
		// The prompt shows when the cell is selected. With a null tip no prompt box was created,
		// so nothing appears.
		dataValidation.setShowPromptBox(true);
		return dataValidation;
	}

	/**
	 * Opens the file at url through the attachment file service rather than the temp cache. It
	 * reads the first sheet as .xls and returns the distinct non-empty strings in row 0. In a
	 * sheet written by exportExcel, that row holds only the key hash in A1. A blank url or an
	 * IOException gives an empty set.
	 */
	public static Set<String> getHeadByExcel(String url) {
		Set<String> headKeys = new HashSet<>();
		if (StringUtils.isNotBlank(url)) {
			FileService service = FileServiceFactory.getAttachmentFileService();
			InputStream in = service.getInputStream(url);
			try {
				POIFSFileSystem fs = new POIFSFileSystem(in);
				HSSFWorkbook wb = new HSSFWorkbook(fs);

				HSSFSheet sheet = wb.getSheetAt(0);
				HSSFRow columnKeyRow = sheet.getRow(0);
				int columnNum = columnKeyRow.getLastCellNum();
				for (int i = 0; i < columnNum; i++) {
					// Forcing each cell to STRING lets numeric cells be read as text instead of
					// failing in getStringCellValue.
					columnKeyRow.getCell(i).setCellType(CellType.STRING);
					String headkey = columnKeyRow.getCell(i).getStringCellValue();
					if(!"".equals(columnKeyRow.getCell(i).getStringCellValue())){
						headKeys.add(headkey);
					}
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return headKeys;
	}

	/**
	 * Returns one JSONArray per non-empty data row, each holding one object per column with
	 * "columnKey", "columnName" and "cellValue". An empty URL, a file with no data rows or a hash
	 * mismatch gives an empty array. Any exception is logged and an empty array is returned.
	 */
	public JSONArray newInputExcelForTask(String url, String columnHashCode) {
		JSONArray jsonArray = new JSONArray();
		if (StringUtils.isNotBlank(url)) {
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			InputStream in = cache.getInputStream(url);
			try {
				// WorkbookFactory detects the format, so both .xls and .xlsx uploads can be opened
				// here.
				Workbook wb = WorkbookFactory.create(in);
				Sheet sheet = wb.getSheetAt(0);
				int rowNum = sheet.getLastRowNum();
				// getLastRowNum is zero-based, so 2 or less means only the hash, key and name rows
				// exist and there is nothing to import.
				if (rowNum <= 2) {
					return jsonArray;
				}
				Row columnKeyRow = sheet.getRow(1);
				Row headerRow = sheet.getRow(2);

				Row columnKeyHashRow = sheet.getRow(0);
				// A1 is forced to text so the hash is compared as a string, even if the cell was
				// stored as a number.
				columnKeyHashRow.getCell(0).setCellType(CellType.STRING);
				String columnKeyHashCellValue = columnKeyHashRow.getCell(0).getStringCellValue();
				if (StringUtils.equals(columnKeyHashCellValue, columnHashCode)) {
					// The column count comes from the key row. getLastCellNum is one past the last
					// index, so keys in columns A to H give 8.
					int columnNum = columnKeyRow.getLastCellNum();
					// Rows 3 through rowNum inclusive hold data; for example, five task rows end
					// at index 7. Rows that were never created come back null and add no entry.
					for (int j = 3; j <= rowNum; j++) {
						JSONArray jsonRow = new JSONArray();
						Row iRow = sheet.getRow(j);
						if (iRow != null) {
							for (int i = 0; i < columnNum; i++) {
								JSONObject jsonObject = new JSONObject();
								Cell columnKeyRowCell = columnKeyRow.getCell(i);
								Cell headRowCell = headerRow.getCell(i);
								//列标识和列名称单元格统一按字符串读取
								columnKeyRowCell.setCellType(CellType.STRING);
								headRowCell.setCellType(CellType.STRING);
								// 拼接解析出的列标识
								jsonObject.put("columnKey", columnKeyRowCell.getStringCellValue());
								// 拼接解析出的列名称
								jsonObject.put("columnName", headRowCell.getStringCellValue());
								Cell cell = iRow.getCell(i);
								if (cell != null) {
									// Numeric cells with a date format come back as a Date, and
									// other numbers as a Double. Text dates, like those written by
									// exportExcel, come back as strings from the branch below.
									if (cell.getCellType() == CellType.NUMERIC) {
										cell.setCellType(CellType.NUMERIC);
										if (DateUtil.isCellDateFormatted(cell)) {
											jsonObject.put("cellValue", cell.getDateCellValue());
										} else {
											jsonObject.put("cellValue", cell.getNumericCellValue());
										}
									} else {
										// Any other cell type is forced to text before it is read.
										cell.setCellType(CellType.STRING);
										jsonObject.put("cellValue", cell.getStringCellValue());
									}
								} else {
									// A missing cell still gets an entry with a null cellValue, so
									// every row array holds exactly columnNum objects.
									jsonObject.put("cellValue", null);
								}
								jsonRow.add(jsonObject);
							}
							jsonArray.add(jsonRow);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e);
				// No rows come back from a file that could not be read whole.
				jsonArray.clear();
			}
		}
		return jsonArray;
	}

	public List<String> getControlLevelList() {
		return controlLevelList;
	}

	/**
	 * This list feeds the control level dropdown in setTip. Set it before calling exportExcel.
	 */
	public void setControlLevelList(List<String> controlLevelList) {
		this.controlLevelList = controlLevelList;
	}

	public List<String> getMajorTypeList() {
		return majorTypeList;
	}

	/**
	 * This list feeds the major type dropdown in setTip. Set it before calling exportExcel.
	 */
	public void setMajorTypeList(List<String> majorTypeList) {
		this.majorTypeList = majorTypeList;
	}

	public List<String> getTaskTypeList() {
		return taskTypeList;
	}

	/**
	 * This list feeds the task type dropdown in setTip. Set it before calling exportExcel.
	 */
	public void setTaskTypeList(List<String> taskTypeList) {
		this.taskTypeList = taskTypeList;
	}
}
