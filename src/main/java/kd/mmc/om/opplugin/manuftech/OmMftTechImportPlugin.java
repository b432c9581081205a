/*
 * Limits batch import of this bill so an import can only update existing records matched by
 * primary key, and only in a narrow set of entry quantity fields. The default settings choose
 * override mode, lock one more UI panel and offer the primary key as the only match field.
 * beforeSave then screens each bill. A bill is removed and counted as failed if it has a non-draft
 * status, a false initial-bill flag, or throws any error. Surviving bills lose every header field
 * except id and billstatus, and every entry field outside the allowed quantity list.
 */
package kd.mmc.om.opplugin.manuftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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

public class OmMftTechImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(OmMftTechImportPlugin.class);

    /**
     * 指定字段重复数据默认处理方式为覆盖
     * <p>
     * 子类可重写修改
     * </p>
     */
    @Override
    public String getDefaultImportType() {
        // Rows that match an existing record on the key fields override it by default.
        return ImportStartData.ImportStartTypeEnum.OVERRIDE.getType();
    }

    /**
     * 工艺路线 整字段锁定
     */
    @Override
    public List<String> getDefaultLockUIs() {
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        // Appends to the parent's default list, so the base class's locked controls stay locked.
        defaultLockUIs.add("flexpanelap6");

        return defaultLockUIs;
    }

    /**
     * 如果需要修改默认的重复数据处理方式，则需要重写此方法，并返回需配置的参照重复记录的字段列表
     * <p>
     * 子类可按需重写修改
     * </p>
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // The list holds only the primary key, so duplicates can be matched on no other field. Its
        // label is a localized resource string.
        items.add(0, new ComboItem(new LocaleString(
                ResManager.loadKDString("内码", "OmMftTechImportPlugin_0", "mmc-om-opplugin", new Object[0])), entityType.getPrimaryKey().getName()));
        return items;
    }

    /**
     * 获取默认的关键字段
     * <p>
     * 子类可重写修改
     * </p>
     */
    @Override
    public String getDefaultKeyFields() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // Agrees with getOverrideFieldsConfig, which offers the same primary key field.
        return entityType.getPrimaryKey().getName();
    }



    /**
     * 导入前处理代码
     * <p>
     * 子类可重写修改
     * </p>
     *
     * @param billdatas 导入数据
     * @param logger    日志辅助类
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base handling runs before these checks.
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        billLoop:
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills stay in the list untouched.
            if (!bill.isEmpty()) {
                try {
                    int startIndex = bill.getStartIndex();
                    JSONObject data = bill.getData();
                    // 处理每行数据
                    ImportEntityMapping mapping = bill.getEntityMapping();
                    // Each mapped column is checked in turn. The first failing check removes the
                    // whole bill, not just the column.
                    for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                        // 取值
                        String fieldKey = col.getKey();
                        ImportEntityMapping.ColInfo colInfo = col.getValue();
                        String displayName = colInfo.getDisplayName();
                        colInfo.getProperty();
                        Object val = data.get(fieldKey);
                        // 处理数据
                        // 不能直接导入非暂存状态的单据
                        if ("billstatus".equals(fieldKey) && !"A".equals(val)) {
                            // Only the draft status value A passes. Any other value, including an
                            // empty cell, rejects the bill, and the message names the column's
                            // display name.
                            logger.log(startIndex, String.format(ResManager.loadKDString("%1$s填写不正确，不允许直接导入非暂存状态的单据，请修改后重新导入。"
                                    , "OmMftTechImportPlugin_1", "mmc-om-opplugin", new Object[0]), displayName));
                            // 移除此行数据
                            it.remove();
                            logger.fail();
                            // All of the bill's rows are counted: start index 5 and end index 7
                            // give 3.
                            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            // Jumping to the outer loop stops checking further columns and skips
                            // entry pruning for the removed bill.
                            continue billLoop;
                        }

                        // 不允许导入非初始化的单据
                        if ("isinitbill".equals(fieldKey) && Boolean.FALSE.equals(val)) {
                            // Only an explicit false rejects the bill; a null value passes this
                            // check.
                            logger.log(startIndex, ResManager.loadKDString("不允许导入非初始化的单据。"
                                    , "OmMftTechImportPlugin_2", "mmc-om-opplugin", new Object[0]));
                            // 移除此行数据
                            it.remove();
                            logger.fail();
                            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            continue billLoop;
                        }

                        // 移除不允许修改的头部字段
                        List<String> unModifyHeaderFieldKey = getUnModifyHeaderFieldKey();
                        if (unModifyHeaderFieldKey.contains(fieldKey)) {
                            data.remove(fieldKey);
                        }



                    }

                    // 处理分录中不允许修改的字段
                    removeOtherData(data, "oprentryentity");
                    removeOtherData(data, "proentryentity");


                } catch (Throwable throwable) {
                    // Any error, including a failed cast in removeOtherData, drops the bill and
                    // counts it as failed instead of stopping the import. The stack trace is
                    // logged only when the system parameter allows it.
                    log.error(throwable);
                    // 导入异常输出日志明细或者进度
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        logger.log(bill.getStartIndex(), throwable);
                    } else {
                        logger.log(bill.getStartIndex(),
                                ResManager.loadKDString("数据包校验出现异常，请查看日志分析。"
                                        , "OmMftTechImportPlugin_3", "mmc-om-opplugin", new Object[0]));
                    }

                    // 移除此行数据
                    it.remove();
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                }
            }
        }
    }

    // 移除 不允许修改的字段
    private void removeOtherData(JSONObject data, String entryKey) {
        // The list is filled once per call, so keys found in earlier rows are also removed from
        // later rows. Removing a key a row lacks changes nothing.
        List<String> removeKeys = new ArrayList<>(16);
        // A bill without this entry has nothing to remove. The cast fails if the value is not a
        // JSONArray.
        JSONArray entryArray = (JSONArray) data.get(entryKey);
        if (entryArray == null) {
            return;
        }
        for (Object entryObj : entryArray) {
            JSONObject opr = (JSONObject) entryObj;
            Set<String> keys = opr.keySet();
            // 获取要移除的字段集合
            for (String key : keys) {
                // 不在可修改字段中的都移除
                if (!(getModifyFieldKey().contains(key))) {
                    removeKeys.add(key);
                }
            }
            // JSONOBJECT需要先操作集合，后续再在原始属性里进行删除
            for (String removeKey : removeKeys) {
                opr.remove(removeKey);
            }
        }
    }

    /**
     * 工艺路线头部不允许修改的字段
     */
    private List<String> getUnModifyHeaderFieldKey() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // Starts from every field key the entity type declares.
        Set<String> allHeaderFields = entityType.getFields().keySet();

        // 除id、单据状态外的头部字段都不允许修改
        List<String> fieldKeys = new ArrayList<>(allHeaderFields);
        // id and billstatus are kept. id locates the record being overridden, and billstatus, when
        // present, has already passed the draft check.
        fieldKeys.remove("id");
        fieldKeys.remove("billstatus");
        return fieldKeys;
    }


    /**
     * 工序可修改的字段
     */
    private List<String> getModifyFieldKey() {
        // Besides id, only these quantity totals stay in entry rows; every other entry field is
        // dropped from the import data.
        List<String> fieldKeys = new ArrayList<>();
        fieldKeys.add("id");
        fieldKeys.add("oprtotalinqty");
        fieldKeys.add("oprtotaloutqty");
        fieldKeys.add("oprtotalqualifiedqty");
        fieldKeys.add("oprtotalreceiveqty");
        fieldKeys.add("oprtotalwasteqty");
        fieldKeys.add("oprtotalmaterialqty");
        fieldKeys.add("oprtotalreworkqty");
        fieldKeys.add("oprrepairedqty");
        return fieldKeys;
    }

}
