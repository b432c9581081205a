/*
 * Batch import plugin for replenishment lists. It fixes the import type to whole-template
 * override, matched only on the primary key, and locks panel flexpanelap6. In beforeSave, each
 * non-empty bill is rejected when billstatus is not "A" or isinitbill is false. For bills that
 * pass, header fields other than id and billstatus are stripped from the data, and standqty is
 * stripped from every stockentry row. Existing rows whose sourcetype is not "B" also lose
 * materialid and qtytype. A rejected or failing bill is removed from the batch and all of its rows
 * are counted as failed.
 */
package kd.mmc.om.opplugin.stock.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 委外组件-补货清单导入插件:
 * 1.暂存状态才可引入
 * 2.导入类型限定：模板整体覆盖
 * 3.校验：只可以引入已初始化的单据；覆盖导入以内码为依据
 */
public class OmStockImportPlugin extends BatchImportPlugin {

    /**
     * Used only in beforeSave's catch block to record the exception for a failing bill.
     */
    private static Log log = LogFactory.getLog(OmStockImportPlugin.class);

    /**
     * 默认引入方式：模板整体覆盖
     */
    @Override
    public String getDefaultImportType() {
        return ImportStartData.ImportStartTypeEnum.OVERRIDE.getType();
    }

    /**
     * 锁定面板flexpanelap6
     * @return 锁定的控件
     */
    @Override
    public List<String> getDefaultLockUIs() {
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        defaultLockUIs.add("flexpanelap6");
        return defaultLockUIs;
    }

    /**
     * 重写获取模板整体覆盖的导入配置Key-value，使模板整体覆盖只能用内码
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // The list holds a single option, the primary key, so the user cannot pick any other field
        // to match override rows on.
        List<ComboItem> items = new ArrayList<>();
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // The label is loaded from resource OmStockImportPlugin_0, and the value is the primary
        // key property name of the bill's main entity type.
        items.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "OmStockImportPlugin_0", "mmc-om-opplugin", new Object[0])), entityType.getPrimaryKey().getName()));
        return items;
    }

    /**
     * 默认以主键作为匹配字段
     */
    @Override
    public String getDefaultKeyFields() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // This agrees with getOverrideFieldsConfig, so the default and the only selectable key
        // field are the same.
        return entityType.getPrimaryKey().getName();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // An explicit Iterator is needed because rejected bills are dropped with it.remove()
        // during the loop; a for-each loop would throw ConcurrentModificationException.
        Iterator<ImportBillData> it = billdatas.iterator();
        while(it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills are skipped without checks and stay in the list.
            if (!bill.isEmpty()) {
                try {
                    int startIndex = bill.getStartIndex();
                    JSONObject data = bill.getData();
                    ImportEntityMapping mapping = bill.getEntityMapping();
                    Iterator<Map.Entry<String, ImportEntityMapping.ColInfo>> colIterator = mapping.getCols().entrySet().iterator();
                    // 单据已被移除时不再继续处理，避免重复移除
                    boolean removed = false;

                    // The removed flag ends the column scan after the first rejection, so a bill
                    // is removed from the iterator and counted as failed only once.
                    while(colIterator.hasNext() && !removed) {
                        Map.Entry<String, ImportEntityMapping.ColInfo> col = colIterator.next();
                        String fieldKey = col.getKey();
                        ImportEntityMapping.ColInfo colInfo = col.getValue();
                        String displayName = colInfo.getDisplayName();
                        colInfo.getProperty();
                        Object val = data.get(fieldKey);
                        if ("billstatus".equals(fieldKey)) {
                            // Anything other than exactly "A", including a missing value, rejects
                            // the whole bill.
                            if(!"A".equals(val)){
                                logger.log(startIndex, String.format(ResManager.loadKDString("%1$s填写不正确，不允许直接导入非暂存状态的单据，请修改后重新导入。", "OmStockImportPlugin_1", "mmc-om-opplugin", new Object[0]), displayName));
                                it.remove();
                                logger.fail();
                                // Every row the bill spans is marked, for example startIndex 5 and
                                // endIndex 8 give 4 rows.
                                logger.signTotalRow((bill.getEndIndex() - bill.getStartIndex()) + 1);
                                removed = true;
                            }
                        }
                        if (!removed && "isinitbill".equals(fieldKey)) {
                            // Only an explicit false rejects the bill; a missing isinitbill value
                            // passes.
                            if(Boolean.FALSE.equals(val)){
                                logger.log(startIndex, ResManager.loadKDString("不允许导入未初始化的单据。", "OmStockImportPlugin_2", "mmc-om-opplugin", new Object[0]));
                                it.remove();
                                logger.fail();
                                logger.signTotalRow((bill.getEndIndex() - bill.getStartIndex()) + 1);
                                removed = true;
                            }
                        }
                        // The status checks above read val before this removal, so isinitbill can
                        // be validated and then stripped. id and billstatus are absent from the
                        // list, so they stay in the data and drive the key match and status.
                        if (this.getUnModifyHeaderFieldKey().contains(fieldKey)) {
                            data.remove(fieldKey);
                        }
                    }
                    if (removed) {
                        continue;
                    }
                    //补货清单单据体映射
                    ImportEntityMapping stockEntryMapping = mapping.getEntries().get("stockentry");
                    // 获取补货清单单据的单据体所有行
                    JSONArray rows = data.getJSONArray("stockentry");
                    // A bill without rows keeps its stripped header and is passed on for saving.
                    if(rows == null || rows.isEmpty()){
                        continue;
                    }
                    // 遍历补货清单单据的所有单据体行数据
                    Iterator<Object> iterator = rows.iterator();
                    while(iterator.hasNext()){
                        //补货清单
                        JSONObject dataObj = (JSONObject)iterator.next();
                        //通用属性控制
                        for (Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols().entrySet()) {
                            String fieldKey = col.getKey();
                            // standqty is dropped from every row, whether new or existing.
                            if (this.getUnModifyCommStockEntryFieldKey().contains(fieldKey)) {
                                dataObj.remove(fieldKey);
                            }
                        }
                        // 判断补货清单分录行是否新增
                        Object entryId = dataObj.get("id");
                        boolean isAddNew = true; // 只有不存在id才是新增
                        // A row counts as existing only when it carries a non-empty id; any other
                        // row is treated as new and keeps materialid and qtytype.
                        if(entryId != null && StringUtils.isNotEmpty(entryId.toString())){
                            isAddNew = false;
                        }

                        // 已有分录行且来源类型不为B时，不允许修改物料和数量类型
                        if(isAddNew == false){
                            Object sourcetype = dataObj.get("sourcetype");
                            // A missing sourcetype also differs from "B", so such existing rows
                            // lose materialid and qtytype as well.
                            if(!"B".equals(sourcetype)){
                                for (Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols().entrySet()) {
                                    String fieldKey = col.getKey();
                                    if (this.getUnModifyStockEntryFieldKey().contains(fieldKey)) {
                                        dataObj.remove(fieldKey);
                                    }
                                }
                            }
                        }

                    }

                } catch (Throwable throwable) {
                    // Any exception affects only the current bill: it is logged and then removed
                    // and counted like a rejected bill. SystemParamServiceHelper.isShowStackTrace
                    // decides whether the import log shows the exception itself or the fixed
                    // message OmStockImportPlugin_3.
                    log.error(throwable);
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        logger.log(bill.getStartIndex(), throwable);
                    } else {
                        logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "OmStockImportPlugin_3", "mmc-om-opplugin", new Object[0]));
                    }
                    it.remove();
                    logger.fail();
                    logger.signTotalRow((bill.getEndIndex() - bill.getStartIndex()) + 1);
                }
            }
        }
    }

    /**
     * 不允许修改引入的单据头字段：除单据id和状态外的表头字段均不允许修改
     * @return 不允许修改的表头字段
     */
    public List<String> getUnModifyHeaderFieldKey() {
        // 获取单据实体
        String billFormId = this.getBillFormId();
        // The list is rebuilt from entity metadata on each call, taking every field key of the
        // main entity type.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        Set<String> allHeaderFields = entityType.getFields().keySet();
        List<String> fieldKeys = new ArrayList<>(allHeaderFields);
        // Removing id and billstatus keeps the matching key and the status that was just checked
        // in the imported data.
        fieldKeys.remove("id");
        fieldKeys.remove("billstatus");
        return fieldKeys;
    }

    /**
     * 已有单据体行不允许修改的字段
     * @return 不允许修改的单据体字段
     */
    public List<String> getUnModifyStockEntryFieldKey() {
        // These two fields stay fixed on existing rows whose sourcetype is not "B".
        List<String> fieldKeys = new ArrayList<>(16);
        //物料
        fieldKeys.add("materialid");
        //数量类型
        fieldKeys.add("qtytype");
        return fieldKeys;
    }

    /**
     * 单据体通用
     * @return 不允许修改的单据体字段
     */
    public List<String> getUnModifyCommStockEntryFieldKey() {
        // These fields are removed from every imported row, whether new or existing.
        List<String> fieldKeys = new ArrayList<>(16);
        //标准数量
        fieldKeys.add("standqty");
        return fieldKeys;
    }
}
