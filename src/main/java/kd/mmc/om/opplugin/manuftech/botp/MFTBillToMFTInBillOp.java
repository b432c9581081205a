/*
 * Conversion plugin that completes the om_processreport bills built by a BOTP conversion.
 * afterBuildDrawFilter limits the source rows that can be drawn to the target bill's org.
 * afterConvert makes two passes over every target bill. writeOtherProduct sets the book date and
 * appends work-order output rows of product type A or B to each summary entry. writeRepSubentry
 * then appends the routing's actual resource rows and fills their actual quantity through
 * runFormula. Both passes skip rows already linked by source id, and a missing report date, work
 * order entry or operation entry id aborts the conversion with a KDBizException.
 */
package kd.mmc.om.opplugin.manuftech.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>自定义转换插件，生成om_processreport单据</p>
 */
public class MFTBillToMFTInBillOp extends AbstractConvertPlugIn {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(MFTBillToMFTInBillOp.class);

    /**
     * This and the following overrides through afterCreateLink have empty bodies, so the plugin
     * adds no logic at those conversion stages.
     */
    @Override
    public void initVariable(InitVariableEventArgs args) {

    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs args) {
        
    }

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs args) {

    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs args) {

    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs args) {

    }

    @Override
    public void beforeCreateTarget(BeforeCreateTargetEventArgs args) {

    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs args) {

    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs args) {

    }

    @Override
    public void beforeCreateLink(BeforeCreateLinkEventArgs args) {

    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs args) {

    }

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs args) {
        // 只转换目标单组织的单据
        DynamicObject targetDataEntity = args.getTargetDataEntity();
        // With no org on the target, no plugin filter is set, so drawing is not limited by org.
        DynamicObject org = targetDataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        // Only source rows whose org primary key equals the target bill's org can be drawn.
        QFilter qFilter = new QFilter("org","=", org.getPkValue());
        args.setPlugFilter(qFilter);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs args) {
        //获取转换后的目标单数据包
        ExtendedDataEntitySet set = args.getTargetExtDataEntitySet();
        //根据单据标识获取单据的数据包
        ExtendedDataEntity[] dataEntitys = set.FindByEntityKey("om_processreport");
        
        // Order matters: writeOtherProduct runs first, so the book date and output rows it writes
        // are already on the report that runFormula later clones for formula evaluation, and a
        // missing report date fails before any resource rows are added.
        writeOtherProduct(dataEntitys);
        writeRepSubentry(dataEntitys);
    }

    /**
     * 顺产和联产品逻辑处理 - 根据工单获取联产品行 - 写入汇报单联产品产出分录
     * @param dataEntitys
     */
    private void writeOtherProduct(ExtendedDataEntity[] dataEntitys){
        //循环施工汇报单列表
        for(int i=0;i<dataEntitys.length;i++){
            ExtendedDataEntity dataEntity = dataEntitys[i];
            //从单据数据包中获取真正的单据数据
            DynamicObject obj = dataEntity.getDataEntity();
            // The report date is required because the book date is derived from it.
            Date reportdate = obj.getDate("reportdate");
            if(reportdate == null){
                ErrorCode ec=new ErrorCode("reportdate", ResManager.loadKDString("汇报时间为空", "MFTBillToMFTInBillOp_2", "mmc-om-opplugin",
                        new Object[0]));
                throw new KDBizException(ec);
            }
            // The book date is computed by the helper from the report date and the org id of the
            // same bill.
            obj.set("bookdate", DateChangeProHelper.getBookDate(reportdate, obj.getLong("org.id")));
            //获取施工汇报单的汇总分录
            DynamicObjectCollection sumEntrys = obj.getDynamicObjectCollection("sumentry");
            //循环汇总分录
            for(DynamicObject entry : sumEntrys){
                //声明要写入的联产品数据列表，用于处理顺产品与订单联产品地一对多
                List<DynamicObject> otherproductentrys = new ArrayList<>();
                //根据工单分录ID获取工单的联产品产出和合格信息
                DynamicObject mftorderentry = entry.getDynamicObject("manufactureentryid");

                // Every summary entry must point to a work order entry, because its output rows
                // are looked up through it.
                if (mftorderentry == null) {
                    ErrorCode ec = new ErrorCode("manufactureentryid",
                        ResManager.loadKDString("工单分录行为空。", "MFTBillToMFTInBillOp_0", "mmc-om-opplugin", new Object[0]));
                    throw new KDBizException(ec);
                }
                // The filter finds the work order that owns this entry.
                QFilter filter = new QFilter("treeentryentity.id", "=", mftorderentry.getPkValue());
                //获取此分录所在的工单
                DynamicObject mftOrder = BusinessDataServiceHelper.loadSingle("om_mftorder", "id", new QFilter[] { filter });
                mftOrder = BusinessDataServiceHelper.loadSingle(mftOrder.getPkValue(), "om_mftorder");
                //获取工单的生产分录
                for(DynamicObject mftOrderEntry : mftOrder.getDynamicObjectCollection("treeentryentity")){
                    // The summary entry's operation is read on each pass; when it is null, no
                    // order entry qualifies and no output rows are added.
                    DynamicObject opra = entry.getDynamicObject("opra");
                    //分录类型为联产品 和顺序产品
                    if(("A".equals(mftOrderEntry.get("producttype")) || "B".equals(mftOrderEntry.get("producttype")))
                            //分录产出工序等于施工汇报单的工序
                            && null != opra && opra.getPkValue().equals(mftOrderEntry.get("outputoperation_id"))){
                        Object pid = mftOrderEntry.get("pid");
                        //父分录等于工单汇报单的父汇报分录
                        if(pid != null && pid.equals(entry.getDynamicObject("manufactureentryid").getPkValue())){
                            otherproductentrys.add(mftOrderEntry);
                        }
                    }
                }
                //循环联产品列表
                for(int k=0;k<otherproductentrys.size();k++){
                    DynamicObject orderObj = otherproductentrys.get(k);
                    //获取汇报单联产品产出分录
                    DynamicObjectCollection otherproductEntry = entry.getDynamicObjectCollection("otherproductentity");
                    boolean ishaveorderObj = false;
                    for (int j = 0; j < otherproductEntry.size(); j++) {
                        // An existing output row is matched by comparing the order entry id as a
                        // string with srcorderentryid2, so converting the same entry again adds no
                        // duplicate.
                        if (orderObj.getPkValue().toString().equals(otherproductEntry.get(j).getString("srcorderentryid2"))) {
                            ishaveorderObj = true;
                            break;
                        }
                    }
                    if(!ishaveorderObj){
                        DynamicObject dynamicObject = otherproductEntry.addNew();
                        // Seq follows the rows already in the collection.
                        dynamicObject.set("seq", otherproductEntry.size());
                        dynamicObject.set("outputtype2", orderObj.get("producttype"));
                        dynamicObject.set("material2", orderObj.get("material"));
                        dynamicObject.set("completqty2", orderObj.get("qty"));
                        // The qualified quantity starts equal to the order quantity, the same
                        // value as the completed quantity.
                        dynamicObject.set("qualifyqty2", orderObj.get("qty"));
                        dynamicObject.set("batchno2", orderObj.get("batchno"));
                        dynamicObject.set("srcorderid2", mftOrder.getPkValue().toString());
                        dynamicObject.set("srcorderentryid2", orderObj.getPkValue().toString());
                        dynamicObject.set("inwarehouseorg2", orderObj.getDynamicObject("inwardept"));
                        dynamicObject.set("ownertype2", "bos_org");
                        dynamicObject.set("warehouse2", orderObj.get("warehouse"));
                        dynamicObject.set("produceunit2", orderObj.get("unit"));

                        // The material master id is passed to each unit conversion below.
                        long material = orderObj.getDynamicObject("material").getDynamicObject("masterid")
                            .getLong("id");
                        // Each quantity comes from the summary entry and goes through
                        // UnitConvertHelper.calculateNewQty with the output row's unit id, the
                        // summary entry's oprunit id and the material master id, using a fresh
                        // StringBuilder each time.
                        dynamicObject.set("receiveqty2",
                            UnitConvertHelper.calculateNewQty(entry.getBigDecimal("receiveqty"),
                                orderObj.getDynamicObject("unit").getLong("id"), 
                                entry.getDynamicObject("oprunit").getLong("id"),
                                material, new StringBuilder()));
                        dynamicObject.set("workwasteqty2",
                            UnitConvertHelper.calculateNewQty(entry.getBigDecimal("workwasteqty"),
                                orderObj.getDynamicObject("unit").getLong("id"),
                                entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));
                        dynamicObject.set("scrapqty2",
                            UnitConvertHelper.calculateNewQty(entry.getBigDecimal("scrapqty"),
                                orderObj.getDynamicObject("unit").getLong("id"),
                                entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));
                        dynamicObject.set("junkqty2", 
                            UnitConvertHelper.calculateNewQty(entry.getBigDecimal("junkqty"),
                                orderObj.getDynamicObject("unit").getLong("id"),
                                entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));
                        dynamicObject.set("repairqty2",
                            UnitConvertHelper.calculateNewQty(entry.getBigDecimal("repairqty"),
                                orderObj.getDynamicObject("unit").getLong("id"),
                                entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));
                        // The rework quantity is taken from checkreworkqty, not from a field named
                        // reworkqty.
                        dynamicObject.set("reworkqty2",
                            UnitConvertHelper.calculateNewQty(entry.getBigDecimal("checkreworkqty"),
                                orderObj.getDynamicObject("unit").getLong("id"),
                                entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));

                        DynamicObject inwardDept = orderObj.getDynamicObject("inwardept");
                        // 获取供货组织，如果有，设置为入货组库存货主
                        List<Long> fromOrg = OrgUnitServiceHelper.getFromOrgs("05", (Long)inwardDept.getPkValue(), "10");
                        // When no org is returned and the inward department has fisinventory
                        // unset, inwarconsigner2 stays empty.
                        if (fromOrg != null && fromOrg.size() != 0) {
                            dynamicObject.set("inwarconsigner2", BusinessDataServiceHelper.loadSingleFromCache(fromOrg.get(0), "bos_org"));
                        } else if (inwardDept.getBoolean("fisinventory")) {
                            // 如果自身可承担存货核算，设置自身为供货方
                            dynamicObject.set("inwarconsigner2", inwardDept);
                        }
                    }
                }
            }
        }
    }

    /**
     * 写入汇报实际资源分录
     * @param dataEntitys
     */
    private void writeRepSubentry(ExtendedDataEntity[] dataEntitys){
        //循环施工汇报单列表
        for(int i=0;i<dataEntitys.length;i++){
            ExtendedDataEntity dataEntity = dataEntitys[i];
            //从单据数据包中获取真正的单据数据
            DynamicObject obj = dataEntity.getDataEntity();
            //获取施工汇报单的汇总分录
            DynamicObjectCollection sumEntrys = obj.getDynamicObjectCollection("sumentry");
            for(DynamicObject entry : sumEntrys){
                //根据生产汇报单的汇总分录中获取工艺路线分录ID
                String oprentryid = entry.getString("oprentryid");
                // A blank operation entry id stops the conversion, because the routing cannot be
                // found without it.
                if (StringUtils.isBlank(oprentryid)) {
                    ErrorCode ec = new ErrorCode("oprentryid", ResManager.loadKDString("工序计划工序分录ID为空。", "MFTBillToMFTInBillOp_1", "mmc-om-opplugin", new Object[0]));
                    throw new KDBizException(ec);
                }
                // Long.valueOf throws NumberFormatException when the id is not numeric.
                QFilter filter = new QFilter("oprentryentity.id", "=", Long.valueOf(oprentryid));
                //获取此工艺路线分录的单据头，获取工艺路线单号
                DynamicObject manftech = BusinessDataServiceHelper.loadSingle("om_mfttechnics", "id", new QFilter[] { filter });
                manftech = BusinessDataServiceHelper.loadSingle(manftech.getPkValue(), "om_mfttechnics");
                //获取工艺路线的工艺路线分录
                for(DynamicObject manftechEntry : manftech.getDynamicObjectCollection("oprentryentity")){
                    // Only the operation entry whose primary key string equals the summary entry's
                    // oprentryid supplies resource rows.
                    if(manftechEntry.getPkValue().toString().equals(entry.getString("oprentryid"))){
                        //获取工艺路线分录的实际资源分录
                        DynamicObjectCollection actSubentrys = manftechEntry.getDynamicObjectCollection("actsubentryentity");
                        //获取汇报单的实际资源分录
                        DynamicObjectCollection repSubentrys = entry.getDynamicObjectCollection("repsubentryentity");
                        
                        // Each routing resource row is added at most once per summary entry,
                        // matched through the sourceid stored on the report row.
                        for(int index=0;index<actSubentrys.size();index++){
                            //判断汇报实际资源分录是否有对应关系
                            boolean ishaveRepObj = false;

                            for(int j=0;j<repSubentrys.size();j++){
                                if(actSubentrys.get(index).getPkValue().toString().equals(repSubentrys.get(j).getString("sourceid"))){
                                    ishaveRepObj = true;
                                    break;
                                }
                            }

                            //如果没有对应的汇报实际资源分录则新增
                            if(!ishaveRepObj){
                                //往 生产汇报单的实际资源分录 塞值
                                DynamicObject repSubentry = repSubentrys.addNew();
                                // Activity, resource and formula are copied first because
                                // runFormula reads the formula from this new row.
                                repSubentry.set("repactivity", actSubentrys.get(index).get("actactivity"));
                                repSubentry.set("represources", actSubentrys.get(index).get("actresources"));
                                repSubentry.set("actstandardformula", actSubentrys.get(index).get("actstandardformula1"));
                                //基本数量默认等于工艺路线实际资源数量
                                repSubentry.set("repbaseqty", actSubentrys.get(index).get("actqty"));
                                // runFormula reads this row's parent summary entry and report, so
                                // the row must already be attached by addNew; any exception is
                                // swallowed and repactualqty keeps its default.
                                try {
                                    repSubentry.set("repactualqty", runFormula(repSubentry));
                                } catch (Exception e) {}
                                //汇报开始时间等于工艺路线实际资源的计划开始时间
                                repSubentry.set("repactualbegintime", actSubentrys.get(index).get("actplanbegintime"));
                                //汇报结束时间等于工艺路线实际资源的计划结束时间
                                repSubentry.set("repactualfinishtime", actSubentrys.get(index).get("actplanfinishtime"));
                                //汇报实际资源分录与工艺路线实际资源分录的对应关系
                                repSubentry.set("sourceid", actSubentrys.get(index).getPkValue().toString());
                                // Seq follows the rows already in the collection.
                                repSubentry.set("seq", repSubentrys.size());
                            }

                        }
                        
                    }
                }
            }
        }
    }

    /**
     * Evaluates the row's standard formula and returns its result, or null when there is no
     * formula object, the formula text is blank, or evaluation throws RunFormulaException.
     */
    private Object runFormula(DynamicObject repentry) {
        Object result = null;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        if (null != actstandardformula) {
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return null;
            }

            Map<String, Object> varValues = new HashMap<>(8);
            // The formula sees a copy of the report that holds only this resource row, so it
            // evaluates against one row instead of the whole bill.
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            // The summary entry and the row are cloned, so replacing the clone's resource
            // collection leaves the real target rows untouched.
            DynamicObject sumentry = (DynamicObject)OrmUtils.clone((DynamicObject)repentry.getParent(), false, true);
            repentrys.add((DynamicObject)OrmUtils.clone(repentry, false, true));
            sumentry.set("repsubentryentity", repentrys);
            // The report is cloned from the row's grandparent, which exists only while the row
            // sits inside a summary entry of a report.
            DynamicObject cloneProcessReport = (DynamicObject)OrmUtils.clone((IDataEntityBase)((DynamicObject)repentry.getParent()).getParent(), false, true);
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            // The clone's other summary entries are removed, leaving exactly one summary entry
            // with one resource row.
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(sumentry);
            // The formula refers to the report through the variable name om_processreport.
            varValues.put("om_processreport", cloneProcessReport);

            try {
                // The custom functions are registered before every run so the formula can call
                // them.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
                result = FormulaEngine.runFormula(formulaStr, varValues);
            } catch (RunFormulaException exp) {
                // The formula text and the variables are logged, and the method returns null.
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
            }
        }

        return result;
    }

}
