package kd.pccs.placs.business.excelimport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;

/**
 * 通用导入导出
 */
public interface ICommonImportAndExport {

    /**
     * 导出分录模板（isExportData为true时带数据），返回临时文件地址
     */
    String executeExportTask(Map<String, Object> params) throws KDException;

    /**
     * 导入分录，数据有误时下载导入结果并返回null
     */
    DynamicObjectCollection executeImportTask(Map<String, Object> params);
}
